// Stand-in for the team server: the process service (process items of the item store; process configuration, roles, advisors from data.xml).
package com.ibm.team.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.ProcessConfigurationData;
import com.ibm.team.process.internal.common.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.Role;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * A process area's {@code <configuration>} in data.xml holds, besides {@code <configuration-data>}: in a project area the
 * role definitions {@code <role id name>} with their {@code <permission operation actions>}; in any process area the role
 * assignments {@code <member userId roles>} and the advisors {@code <advisor operation id ...>} of its operations.
 */
public class ProcessService implements IProcessService {
    private static final String CONFIGURATION_DATA = "configuration-data"; //$NON-NLS-1$
    private static final String OPERATION = "operation"; //$NON-NLS-1$

    private final Server fServer;

    public ProcessService(Server server) {
        fServer = server;
    }

    public IAuditableHandle[] findAllItems(IItemType itemType) {
        List<IAuditableHandle> result = new ArrayList<IAuditableHandle>();
        for (IItem item : fServer.fetchAll(itemType, Collections.<String> emptyList())) {
            if (fServer.canRead(item.getItemId())) {
                result.add((IAuditableHandle) Server.itemHandle(item));
            }
        }
        return result.toArray(new IAuditableHandle[result.size()]);
    }

    public IProcessConfigurationData getProjectConfigurationData(IProjectAreaHandle projectArea, String configurationPointId) {
        for (DataElement data : children(projectArea.getItemId(), CONFIGURATION_DATA)) {
            if (configurationPointId.equals(data.getAttribute("id"))) { //$NON-NLS-1$
                return new ProcessConfigurationData(configurationPointId, elements(data.getChildren()));
            }
        }
        return null;
    }

    public IRole[] getRoles(IProcessAreaHandle processArea) {
        return roles(children(projectAreaId(processArea), "role")); //$NON-NLS-1$
    }

    public IRole[] getContributorRoles(IContributorHandle contributor, IProcessAreaHandle processArea) {
        return roles(assignedRoles(contributor, processArea));
    }

    public String[] getPermittedActions(IContributorHandle contributor, IProcessAreaHandle processArea, String operationId) {
        Set<String> result = new LinkedHashSet<String>();
        for (DataElement role : assignedRoles(contributor, processArea)) {
            for (DataElement permission : role.getChildren()) {
                if (operationId.equals(permission.getAttribute(OPERATION))) {
                    result.addAll(words(permission.getAttribute("actions"))); //$NON-NLS-1$
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public IProcessConfigurationElement[] getAdvisors(IProcessAreaHandle processArea, String operationId) {
        for (UUID areaId : Arrays.asList(processArea.getItemId(), projectAreaId(processArea))) {
            List<DataElement> advisors = new ArrayList<DataElement>();
            for (DataElement advisor : children(areaId, "advisor")) { //$NON-NLS-1$
                if (operationId.equals(advisor.getAttribute(OPERATION))) {
                    advisors.add(advisor);
                }
            }
            if (!advisors.isEmpty()) {
                return elements(advisors);
            }
        }
        return new IProcessConfigurationElement[0];
    }

    public IProcessItem[] save(IProcessItem[] items) throws TeamRepositoryException {
        IProcessItem[] result = new IProcessItem[items.length];
        synchronized (fServer) {
            for (int i = 0; i < items.length; i++) {
                result[i] = (IProcessItem) fServer.save(items[i]);
            }
        }
        return result;
    }

    /** Public contexts, project areas and contexts the server does not know are readable by all; team areas and access groups by their members. */
    boolean canRead(UUID contextId, IContributorHandle user) {
        IItem context = contextId == null ? null : fServer.fetchCurrent(contextId, null);
        for (IItem group : contextId == null || context != null ? Collections.<IItem> emptyList() : fServer.fetchAll(IAccessGroup.ITEM_TYPE, null)) {
            if (contextId.equals(((IAccessGroup) group).getGroupContextId())) {
                context = group;
            }
        }
        if (!(context instanceof ITeamArea || context instanceof IAccessGroup)) {
            return true;
        }
        for (Object member : (List<?>) ((EObject) context).eGet(((EObject) context).eClass().getEStructuralFeature("members"))) { //$NON-NLS-1$
            if (user != null && ((IItemHandle) member).sameItemId(user)) {
                return true;
            }
        }
        return false;
    }

    // the role definitions assigned to the contributor in the process area
    private List<DataElement> assignedRoles(IContributorHandle contributor, IProcessAreaHandle processArea) {
        IContributor user = (IContributor) fServer.fetchCurrent(contributor.getItemId(), null);
        List<String> roleIds = new ArrayList<String>();
        for (DataElement member : children(processArea.getItemId(), "member")) { //$NON-NLS-1$
            if (user != null && user.getUserId().equals(member.getAttribute("userId"))) { //$NON-NLS-1$
                roleIds.addAll(words(member.getAttribute("roles"))); //$NON-NLS-1$
            }
        }
        List<DataElement> result = new ArrayList<DataElement>();
        for (DataElement role : children(projectAreaId(processArea), "role")) { //$NON-NLS-1$
            if (roleIds.contains(role.getAttribute("id"))) { //$NON-NLS-1$
                result.add(role);
            }
        }
        return result;
    }

    private UUID projectAreaId(IProcessAreaHandle processArea) {
        IItem area = fServer.fetchCurrent(processArea.getItemId(), null);
        return area instanceof IProcessArea ? ((IProcessArea) area).getProjectArea().getItemId() : processArea.getItemId();
    }

    private List<DataElement> children(UUID processAreaId, String name) {
        DataElement configuration = fServer.getProcessConfiguration(processAreaId);
        List<DataElement> result = new ArrayList<DataElement>();
        for (DataElement child : configuration == null ? Collections.<DataElement> emptyList() : configuration.getChildren()) {
            if (child.getName().equals(name)) {
                result.add(child);
            }
        }
        return result;
    }

    private static IRole[] roles(List<DataElement> definitions) {
        IRole[] result = new IRole[definitions.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Role(definitions.get(i).getAttribute("id"), definitions.get(i).getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result;
    }

    private static List<String> words(String value) {
        return value == null || value.trim().isEmpty() ? Collections.<String> emptyList() : Arrays.asList(value.trim().split("\\s+")); //$NON-NLS-1$
    }

    private static IProcessConfigurationElement[] elements(List<DataElement> data) {
        List<IProcessConfigurationElement> result = new ArrayList<IProcessConfigurationElement>();
        for (DataElement d : data) {
            ProcessConfigurationElement element = new ProcessConfigurationElement(d.getName());
            for (java.util.Map.Entry<String, String> attribute : d.getAttributes().entrySet()) {
                element.setAttribute(attribute.getKey(), attribute.getValue());
            }
            for (IProcessConfigurationElement child : elements(d.getChildren())) {
                element.addChild(child);
            }
            element.setCharacterData(d.getCharacterData());
            result.add(element);
        }
        return result.toArray(new IProcessConfigurationElement[result.size()]);
    }
}
