// Stand-in for the team server: the work item template service (templates per project area; instances are new work items).
package com.ibm.team.server;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.IWorkItemTemplateService;
import com.ibm.team.workitem.common.internal.WorkItemTypeManager;
import com.ibm.team.workitem.common.internal.WorkItemTypeManager.ProjectConfiguration;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplate;
import com.ibm.team.workitem.common.internal.template.xml.XMLTemplateParser;
import com.ibm.team.workitem.common.internal.workflow.WorkflowInfo;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;

public class WorkItemTemplateService implements IWorkItemTemplateService {

    private final Server fServer;
    // project area id -> template id -> {content, creator, modified}
    private final Map<UUID, Map<String, Object[]>> fTemplates = new HashMap<UUID, Map<String, Object[]>>();

    public WorkItemTemplateService(Server server) {
        fServer = server;
    }

    private Map<String, Object[]> templates(IProjectAreaHandle projectArea) {
        return fTemplates.computeIfAbsent(projectArea.getItemId(), id -> new LinkedHashMap<String, Object[]>());
    }

    private Object[] template(String id, IProjectAreaHandle projectArea) throws ItemNotFoundException {
        Object[] template = templates(projectArea).get(id);
        if (template == null) {
            throw new ItemNotFoundException("The project area has no template " + id); //$NON-NLS-1$
        }
        return template;
    }

    public synchronized String createTemplateIdentifier(IProjectAreaHandle projectArea) {
        int n = templates(projectArea).size() + 1;
        while (templates(projectArea).containsKey("template" + n)) { //$NON-NLS-1$
            n++;
        }
        return "template" + n; //$NON-NLS-1$
    }

    public void createTemplate(Object[] templateDescriptor) throws TeamRepositoryException {
        importTemplate2((String) templateDescriptor[2], false, (IProjectAreaHandle) templateDescriptor[1]);
    }

    public synchronized void importTemplate2(String content, boolean override, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        String id = new XMLTemplateParser(projectArea, null).parseTemplate(content).getId();
        if (!override && templates(projectArea).containsKey(id)) {
            throw new TeamRepositoryException("The project area already has a template " + id); //$NON-NLS-1$
        }
        templates(projectArea).put(id, new Object[] { content, fServer.currentUser(), new Timestamp(System.currentTimeMillis()) });
    }

    public synchronized void removeTemplate(String id, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        template(id, projectArea);
        templates(projectArea).remove(id);
    }

    public synchronized Object[] getTemplate(String id, IProjectAreaHandle projectArea) {
        return templates(projectArea).containsKey(id) ? record(id, projectArea) : null;
    }

    // id, project area, name, description, creator, modified (templates made through the client have no name or description)
    private Object[] record(String id, IProjectAreaHandle projectArea) {
        Object[] template = templates(projectArea).get(id);
        return new Object[] { id, Server.itemHandle(projectArea), null, null, Server.itemHandle((IItemHandle) template[1]),
                new Timestamp(((Timestamp) template[2]).getTime()) };
    }

    public synchronized Object[] getAvailableTemplates3(IProjectAreaHandle projectArea) {
        List<Object> result = new ArrayList<Object>();
        for (String id : templates(projectArea).keySet()) {
            result.addAll(Arrays.asList(record(id, projectArea)));
        }
        return result.toArray();
    }

    public synchronized String resolveTemplate(String id, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        return (String) template(id, projectArea)[0];
    }

    // New work items in the initial state of their type's workflow, numbered in order, each variable setting its attribute.
    public int[] instantiateTemplate(String id, Object[] variablesAndParameters, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        Object[] variables = (Object[]) variablesAndParameters[0];
        String content = resolveTemplate(id, projectArea);
        synchronized (fServer) {
            List<IWorkItem> workItems = ((WorkItemTemplate) new XMLTemplateParser(projectArea, null).parseTemplate(content)).getWorkItems();
            int[] result = new int[workItems.size()];
            for (int i = 0; i < result.length; i++) {
                EObject workItem = (EObject) workItems.get(i);
                for (int v = 0; v < variables.length; v += 2) {
                    EStructuralFeature feature = workItem.eClass().getEStructuralFeature((String) variables[v]);
                    // else a custom attribute: one of the project area's attributes
                    IAttribute custom = feature != null ? null : (IAttribute) fServer.fetchCurrent(WorkItemTypeManager.getAttributeItemId(projectArea, (String) variables[v]), null);
                    if (feature != null) {
                        workItem.eSet(feature, stored(variables[v + 1]));
                    } else if (custom != null) {
                        ((IWorkItem) workItem).setValue(custom, variables[v + 1]);
                    } else {
                        throw new TeamRepositoryException("A work item has no attribute " + variables[v]); //$NON-NLS-1$
                    }
                }
                Server.set(workItem, IWorkItem.PROJECT_AREA_PROPERTY, Server.itemHandle(projectArea));
                Server.set(workItem, "contextId", projectArea.getItemId()); //$NON-NLS-1$
                Server.set(workItem, IWorkItem.CREATOR_PROPERTY, fServer.currentUser());
                Server.set(workItem, IWorkItem.CREATION_DATE_PROPERTY, new Timestamp(System.currentTimeMillis()));
                Server.set(workItem, IWorkItem.STATE_PROPERTY, initialState(projectArea, ((IWorkItem) workItem).getWorkItemType()));
                Server.set(workItem, IWorkItem.ID_PROPERTY, result[i] = fServer.nextWorkItemNumber());
                fServer.save((IWorkItem) workItem);
            }
            return result;
        }
    }

    private static Object stored(Object value) {
        if (value instanceof IItemHandle) {
            return Server.itemHandle((IItemHandle) value);
        }
        if (value instanceof Identifier) {
            return ((Identifier<?>) value).getStringIdentifier();
        }
        return value instanceof XMLString ? ((XMLString) value).getXMLText() : value;
    }

    private String initialState(final IProjectAreaHandle projectArea, String typeId) throws TeamRepositoryException {
        final IProcessService process = (IProcessService) fServer.getService(IProcessService.class);
        ProjectConfiguration configuration = WorkItemTypeManager.read(projectArea, id -> process.getProjectConfigurationData(projectArea, id));
        IWorkItemType type = configuration.getWorkItemType(typeId);
        WorkflowInfo workflow = type != null ? configuration.getWorkflow(configuration.getWorkflowId(type.getCategory())) : null;
        return workflow != null && workflow.getInitialState() != null ? workflow.getInitialState().getStringIdentifier() : null;
    }
}
