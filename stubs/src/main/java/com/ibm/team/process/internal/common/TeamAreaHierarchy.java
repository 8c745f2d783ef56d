// Stand-in for the process common layer: the team area hierarchy of a project area.
package com.ibm.team.process.internal.common;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

public class TeamAreaHierarchy implements ITeamAreaHierarchy {

    private final Map<UUID, ITeamAreaHandle> fTeamAreas = new LinkedHashMap<UUID, ITeamAreaHandle>();
    private final Map<UUID, ITeamAreaHandle> fParents = new LinkedHashMap<UUID, ITeamAreaHandle>();
    private final Map<UUID, IDevelopmentLineHandle> fDevelopmentLines = new LinkedHashMap<UUID, IDevelopmentLineHandle>();

    // a top-level team area working on the given development line (may be null)
    public void addRoot(ITeamAreaHandle teamArea, IDevelopmentLineHandle developmentLine) {
        fTeamAreas.put(teamArea.getItemId(), teamArea);
        if (developmentLine != null) {
            fDevelopmentLines.put(teamArea.getItemId(), developmentLine);
        }
    }

    public void addChild(ITeamAreaHandle parent, ITeamAreaHandle child) {
        fTeamAreas.put(child.getItemId(), child);
        fParents.put(child.getItemId(), parent);
    }

    public ITeamAreaHandle getParent(ITeamAreaHandle teamArea) {
        return fParents.get(teamArea.getItemId());
    }

    public ITeamAreaHandle[] getTeamAreas() {
        return fTeamAreas.values().toArray(new ITeamAreaHandle[fTeamAreas.size()]);
    }

    public IDevelopmentLineHandle getDevelopmentLine(ITeamAreaHandle teamArea) {
        ITeamAreaHandle root = teamArea;
        for (ITeamAreaHandle parent = getParent(root); parent != null; parent = getParent(root)) {
            root = parent;
        }
        return fDevelopmentLines.get(root.getItemId());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TeamAreaHierarchy)) {
            return false;
        }
        TeamAreaHierarchy other = (TeamAreaHierarchy) obj;
        return fTeamAreas.keySet().equals(other.fTeamAreas.keySet()) && ids(fParents).equals(ids(other.fParents))
                && ids(fDevelopmentLines).equals(ids(other.fDevelopmentLines));
    }

    @Override
    public int hashCode() {
        return fTeamAreas.keySet().hashCode();
    }

    private static Map<UUID, UUID> ids(Map<UUID, ? extends IItemHandle> map) {
        Map<UUID, UUID> result = new LinkedHashMap<UUID, UUID>();
        for (Map.Entry<UUID, ? extends IItemHandle> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getItemId());
        }
        return result;
    }
}
