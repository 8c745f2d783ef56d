// Stand-in for the team server: the enumeration service (enumerations are items of the item store, one project area each).
package com.ibm.team.server;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.IEnumerationService;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationHandle;

public class EnumerationService implements IEnumerationService {

    private final Server fServer;

    public EnumerationService(Server server) {
        fServer = server;
    }

    public Enumeration[] resolveEnumerations(IProjectAreaHandle projectArea) {
        List<Enumeration> result = new ArrayList<Enumeration>();
        for (IItem item : fServer.fetchAll(Enumeration.ITEM_TYPE, null)) {
            if (((Enumeration) item).getProjectArea().sameItemId(projectArea)) {
                item.protect();
                result.add((Enumeration) item);
            }
        }
        return result.toArray(new Enumeration[result.size()]);
    }

    // An enumeration's identifier names it within its project area.
    public void save(Enumeration enumeration) throws TeamRepositoryException {
        synchronized (fServer) {
            if (enumeration.getIdentifier() == null || enumeration.getProjectArea() == null) {
                throw new TeamRepositoryException("An enumeration needs an identifier and a project area"); //$NON-NLS-1$
            }
            for (Enumeration other : resolveEnumerations(enumeration.getProjectArea())) {
                if (!other.sameItemId(enumeration) && other.getIdentifier().equals(enumeration.getIdentifier())) {
                    throw new TeamRepositoryException("The project area already has an enumeration " + enumeration.getIdentifier()); //$NON-NLS-1$
                }
            }
            fServer.save(enumeration);
        }
    }

    public void delete(EnumerationHandle enumeration) throws TeamRepositoryException {
        fServer.delete(enumeration.getItemId());
    }
}
