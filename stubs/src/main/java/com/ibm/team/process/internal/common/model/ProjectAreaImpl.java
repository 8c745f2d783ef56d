// Stand-in for the process model: the EMF implementation of project areas.
package com.ibm.team.process.internal.common.model;

import java.util.List;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;

public class ProjectAreaImpl extends ProcessAreaImpl implements IProjectArea {

    @Override
    public IProjectAreaHandle getProjectArea() {
        IProjectAreaHandle projectArea = super.getProjectArea();
        return projectArea != null ? projectArea : (IProjectAreaHandle) getItemHandle();
    }

    public boolean isInitialized() {
        return Boolean.TRUE.equals(get("initialized")); //$NON-NLS-1$
    }

    public void setInitialized(boolean initialized) {
        set("initialized", initialized); //$NON-NLS-1$
    }

    public IDevelopmentLineHandle[] getDevelopmentLines() {
        List<IDevelopmentLineHandle> lines = list("developmentLines"); //$NON-NLS-1$
        return lines.toArray(new IDevelopmentLineHandle[lines.size()]);
    }

    public void addDevelopmentLine(IDevelopmentLineHandle developmentLine) {
        checkMutable();
        list("developmentLines").add(developmentLine); //$NON-NLS-1$
    }

    public IDevelopmentLineHandle getProjectDevelopmentLine() {
        return (IDevelopmentLineHandle) get("projectDevelopmentLine"); //$NON-NLS-1$
    }

    public void setProjectDevelopmentLine(IDevelopmentLineHandle developmentLine) {
        set("projectDevelopmentLine", developmentLine); //$NON-NLS-1$
    }

    public ITeamAreaHierarchy getTeamAreaHierarchy() {
        return (ITeamAreaHierarchy) get("teamAreaHierarchy"); //$NON-NLS-1$
    }

    public void setTeamAreaHierarchy(ITeamAreaHierarchy hierarchy) {
        set("teamAreaHierarchy", hierarchy); //$NON-NLS-1$
    }
}
