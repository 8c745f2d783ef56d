// Stand-in for the process client layer: the process services of a repository (items by the item manager, lists and saves by the server).
package com.ibm.team.process.internal.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import com.ibm.team.process.client.IAccessGroupClientService;
import com.ibm.team.process.client.IClientProcess;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public class ProcessClientService implements IProcessInternalClientService, IProcessItemService, IAccessGroupClientService {

    private final IClientLibraryContext fContext;

    public ProcessClientService(IClientLibraryContext context) {
        fContext = context;
    }

    IProcessService getService() {
        return (IProcessService) fContext.getServiceInterface(IProcessService.class);
    }

    public IOperationReport execute(ProcessRunnable runnable, String operationName, IProgressMonitor monitor) throws TeamRepositoryException {
        IOperationReport report = runnable.run(monitor);
        if (report != null && report.getSeverity() >= IStatus.ERROR) {
            throw new TeamOperationCanceledException(operationName, report);
        }
        return report;
    }

    public IProcessArea findProcessArea(URI areaURI, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException {
        try {
            Location location = Location.location(areaURI);
            IItemType type = location.getItemType();
            UUID itemId = location.getItemId();
            if (itemId != null && (IProjectArea.ITEM_TYPE.equals(type) || ITeamArea.ITEM_TYPE.equals(type))) {
                return (IProcessArea) fetch(type.createItemHandle(itemId, null), properties, monitor);
            }
        } catch (TeamRepositoryException e) {
            // not an item location: the URI ends with the area's item id or name
        } catch (IllegalArgumentException e) {
            // the same
        }
        String path = areaURI.getPath() != null ? areaURI.getPath() : areaURI.getSchemeSpecificPart();
        while (path.endsWith("/")) { //$NON-NLS-1$
            path = path.substring(0, path.length() - 1);
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        for (IProcessArea area : findProcessAreas(null, null, ALL_PROPERTIES, monitor)) {
            if (segment.equals(area.getItemId().getUuidValue()) || segment.equals(area.getName())) {
                return (IProcessArea) fetch(area, properties, monitor);
            }
        }
        return null;
    }

    public IClientProcess getClientProcess(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = processArea instanceof IProjectArea ? (IProjectAreaHandle) processArea.getItemHandle() : processArea.getProjectArea();
        return new ClientProcess(this, projectArea);
    }

    public IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributors, IProcessArea processArea, String[] roleIds, IProgressMonitor monitor) throws TeamRepositoryException {
        List<IContributorHandle> result = new ArrayList<IContributorHandle>();
        for (IContributorHandle contributor : contributors) {
            for (IRole role : getService().getContributorRoles(contributor, processArea)) {
                if (Arrays.asList(roleIds).contains(role.getId())) {
                    result.add(contributor);
                    break;
                }
            }
        }
        return result.toArray(new IContributorHandle[result.size()]);
    }

    IContributorHandle getUser() {
        return fContext.teamRepository().loggedInContributor();
    }

    public List<IProjectArea> findAllProjectAreas(Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException {
        List<IProjectArea> result = new ArrayList<IProjectArea>();
        for (IAuditableHandle handle : getService().findAllItems(IProjectArea.ITEM_TYPE)) {
            result.add((IProjectArea) fetch(handle, properties, monitor));
        }
        return result;
    }

    public List<IProcessArea> findProcessAreas(IContributorHandle user, IProjectAreaHandle projectArea, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException {
        List<? extends IAuditableHandle> projectAreas = projectArea != null ? Arrays.asList(projectArea) : Arrays.asList(getService().findAllItems(IProjectArea.ITEM_TYPE));
        List<IProcessArea> result = new ArrayList<IProcessArea>();
        for (IAuditableHandle handle : projectAreas) {
            IProjectArea project = (IProjectArea) fetch(handle, ALL_PROPERTIES, monitor);
            List<IProcessArea> areas = new ArrayList<IProcessArea>();
            areas.add(project);
            ITeamAreaHierarchy hierarchy = project.getTeamAreaHierarchy();
            if (hierarchy != null) {
                for (ITeamAreaHandle teamArea : hierarchy.getTeamAreas()) {
                    areas.add((IProcessArea) fetch(teamArea, ALL_PROPERTIES, monitor));
                }
            }
            for (IProcessArea area : areas) {
                if (user == null || isMember(area, user)) {
                    result.add(properties == ALL_PROPERTIES || properties == null ? area : (IProcessArea) fetch(area, properties, monitor));
                }
            }
        }
        return result;
    }

    private static boolean isMember(IProcessArea area, IContributorHandle user) {
        for (IContributorHandle member : area.getMembers()) {
            if (member.sameItemId(user)) {
                return true;
            }
        }
        return false;
    }

    public IProcessDefinition findProcessDefinition(String processId, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException {
        for (IAuditableHandle handle : getService().findAllItems(IProcessDefinition.ITEM_TYPE)) {
            IProcessDefinition definition = (IProcessDefinition) fetch(handle, ALL_PROPERTIES, monitor);
            if (processId.equals(definition.getProcessId())) {
                return (IProcessDefinition) fetch(handle, properties, monitor);
            }
        }
        return null;
    }

    public IProjectArea initialize(IProjectArea projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        IProjectArea workingCopy = (IProjectArea) projectArea.getWorkingCopy();
        workingCopy.setInitialized(true);
        return (IProjectArea) save(workingCopy, monitor);
    }

    public IDevelopmentLine getDevelopmentLine(ITeamArea teamArea, IProgressMonitor monitor) throws TeamRepositoryException {
        IProjectArea projectArea = (IProjectArea) fetch(teamArea.getProjectArea(), ALL_PROPERTIES, monitor);
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        IDevelopmentLineHandle line = hierarchy != null ? hierarchy.getDevelopmentLine(teamArea) : null;
        if (line == null) {
            line = projectArea.getProjectDevelopmentLine();
        }
        return line != null ? (IDevelopmentLine) fetch(line, ALL_PROPERTIES, monitor) : null;
    }

    public IIteration[] getCurrentIterations(IDevelopmentLineHandle developmentLine, IProgressMonitor monitor) throws TeamRepositoryException {
        IDevelopmentLine line = (IDevelopmentLine) fetch(developmentLine, ALL_PROPERTIES, monitor);
        List<IIteration> result = new ArrayList<IIteration>();
        for (IIterationHandle current = line.getCurrentIteration(); current != null;) {
            IIteration iteration = (IIteration) fetch(current, ALL_PROPERTIES, monitor);
            result.add(0, iteration);
            current = iteration.getParent();
        }
        return result.toArray(new IIteration[result.size()]);
    }

    public IProcessItem save(IProcessItem item, IProgressMonitor monitor) throws TeamRepositoryException {
        return save(new IProcessItem[] { item }, monitor)[0];
    }

    public IProcessItem[] save(IProcessItem[] items, IProgressMonitor monitor) throws TeamRepositoryException {
        IProcessItem[] saved = getService().save(items);
        List<?> shared = fContext.teamRepository().itemManager().applyItemUpdates(Arrays.asList(saved));
        IProcessItem[] result = new IProcessItem[saved.length];
        for (int i = 0; i < saved.length; i++) {
            result[i] = shared != null && shared.get(i) != null ? (IProcessItem) shared.get(i) : saved[i];
        }
        return result;
    }

    // the access groups whose name matches the filter ('*' matches any text; null or empty matches all)
    public IAccessGroup[] getAccessGroups(String nameFilter, int maxResults, IProgressMonitor monitor) throws TeamRepositoryException {
        Pattern pattern = nameFilter == null || nameFilter.length() == 0 ? null
                : Pattern.compile(Pattern.quote(nameFilter).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE); //$NON-NLS-1$ //$NON-NLS-2$
        List<IAccessGroup> result = new ArrayList<IAccessGroup>();
        for (IAccessGroup group : findAllAccessGroups(monitor)) {
            if ((maxResults <= 0 || result.size() < maxResults) && (pattern == null || (group.getName() != null && pattern.matcher(group.getName()).matches()))) {
                result.add(group);
            }
        }
        return result.toArray(new IAccessGroup[result.size()]);
    }

    public IAccessGroup getAccessGroupForGroupContextId(UUID groupContextId, IProgressMonitor monitor) throws TeamRepositoryException {
        for (IAccessGroup group : findAllAccessGroups(monitor)) {
            if (groupContextId.equals(group.getGroupContextId())) {
                return group;
            }
        }
        return null;
    }

    private List<IAccessGroup> findAllAccessGroups(IProgressMonitor monitor) throws TeamRepositoryException {
        List<IAccessGroup> result = new ArrayList<IAccessGroup>();
        for (IAuditableHandle handle : getService().findAllItems(IAccessGroup.ITEM_TYPE)) {
            result.add((IAccessGroup) fetch(handle, ALL_PROPERTIES, monitor));
        }
        return result;
    }

    // the complete item for ALL_PROPERTIES (or null or none), else the item with the given properties
    IItem fetch(IItemHandle handle, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException {
        IItemManager itemManager = fContext.teamRepository().itemManager();
        if (properties == null || properties.isEmpty() || properties == ALL_PROPERTIES) {
            return itemManager.fetchCompleteItem(handle, IItemManager.DEFAULT, monitor);
        }
        return itemManager.fetchPartialItem(handle, IItemManager.DEFAULT, properties, monitor);
    }
}
