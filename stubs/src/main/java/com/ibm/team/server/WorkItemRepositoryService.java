// Stand-in for the team server: the work item service (saves: numbers, stale checks, workflow actions, links, attachments; deletes; newer states).
package com.ibm.team.server;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.WorkItemTypeManager;
import com.ibm.team.workitem.common.internal.WorkItemTypeManager.ConfigurationSource;
import com.ibm.team.workitem.common.internal.WorkItemTypeManager.ProjectConfiguration;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.internal.workflow.WorkflowInfo;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;

public class WorkItemRepositoryService implements IWorkItemRepositoryService {
    private static final String SAVE_OPERATION = "com.ibm.team.workitem.operation.workItemSave"; //$NON-NLS-1$

    private final Server fServer;

    public WorkItemRepositoryService(Server server) {
        fServer = server;
    }

    // All or nothing: stale items are reported with their current states, a refused workflow action fails the save.
    public MultiSaveResultDTO save(MultiSaveParameterDTO parameter) throws TeamRepositoryException {
        MultiSaveResultDTO result = RcpFactory.eINSTANCE.createMultiSaveResultDTO();
        synchronized (fServer) {
            for (SaveParameterDTO saveParameter : parameter.getSaveParameters()) {
                IAuditable item = saveParameter.getItem();
                UUID basis = ((Auditable) item).getWorkingCopyPredecessor() != null ? ((Auditable) item).getWorkingCopyPredecessor() : item.getStateId();
                final IItem current = basis != null ? fServer.fetchCurrent(item.getItemId(), null) : null;
                if (current != null && !current.getStateId().equals(basis)) {
                    result.getReconcileReportList().add((IReconcileReport) () -> (IAuditable) current);
                }
            }
            if (!result.getReconcileReportList().isEmpty()) {
                result.setConflictingUpdate(true);
                return result;
            }
            List<EObject> states = new ArrayList<EObject>();
            for (SaveParameterDTO saveParameter : parameter.getSaveParameters()) {
                EObject state = Server.copy((EObject) saveParameter.getItem());
                if (state instanceof IWorkItem && saveParameter.getWorkflowAction() != null) {
                    takeAction(state, saveParameter.getWorkflowAction());
                }
                states.add(state);
            }
            ILinkService links = (ILinkService) fServer.getService(ILinkService.class);
            for (int i = 0; i < states.size(); i++) {
                SaveParameterDTO saveParameter = parameter.getSaveParameters().get(i);
                number((IItem) states.get(i));
                for (IAttachment attachment : saveParameter.getAttachments()) {
                    number(attachment);
                }
                SaveResultDTO saveResult = RcpFactory.eINSTANCE.createSaveResultDTO();
                saveResult.setUpdatedState((IAuditable) fServer.save((IItem) states.get(i)));
                saveResult.setStatus(Status.OK_STATUS);
                for (IAttachment attachment : saveParameter.getAttachments()) {
                    saveResult.getUpdatedAttachments().add((IAttachment) fServer.save(attachment));
                }
                for (Object link : saveParameter.getDeletedLinks()) {
                    fServer.delete(((ILink) link).getItemId());
                    history().linkChanged((ILink) link, false);
                }
                for (Object link : saveParameter.getCreatedLinks()) {
                    comment((ILink) link, saveParameter.getAttachments());
                    history().linkChanged((ILink) fServer.save((IItem) link), true);
                }
                IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(saveResult.getUpdatedState());
                saveResult.getUpdatedLinks().addAll(Arrays.asList(links.findLinks(null, new IReference[] { reference })));
                result.getSaveResults().add(saveResult);
            }
        }
        return result;
    }

    // The link's references to the saved attachments are commented "<number>: <name>" (new ones got their number just now).
    private static void comment(ILink link, List<IAttachment> attachments) {
        for (IReference end : new IReference[] { link.getSourceRef(), link.getTargetRef() }) {
            for (IAttachment attachment : attachments) {
                if (end.isItemReference() && attachment.sameItemId(((IItemReference) end).getReferencedItem())) {
                    ((Reference) end).setComment(WorkItemLinkTypes.createAttachmentReference(attachment).getComment());
                }
            }
        }
    }

    // New work items and attachments get the next number of their kind.
    private void number(IItem item) {
        if (item.isNewItem() && (item instanceof IWorkItem || item instanceof IAttachment)) {
            Server.set((EObject) item, IWorkItem.ID_PROPERTY, item instanceof IWorkItem ? fServer.nextWorkItemNumber() : fServer.nextAttachmentNumber());
        }
    }

    // Moves the work item to the action's target state; a resolving action (one naming a resolution) sets the resolution
    // unless the item has one, a target state outside the "closed" group clears it.
    private void takeAction(EObject state, String action) throws TeamRepositoryException {
        IWorkItem workItem = (IWorkItem) state;
        ProjectConfiguration configuration = configuration(fServer, workItem.getProjectArea());
        IWorkItemType type = configuration.getWorkItemType(workItem.getWorkItemType());
        WorkflowInfo workflow = type != null ? configuration.getWorkflow(configuration.getWorkflowId(type.getCategory())) : null;
        String current = (String) state.eGet(state.eClass().getEStructuralFeature(IWorkItem.STATE_PROPERTY));
        IProcessConfigurationElement element = workflow != null ? workflow.getAction(action, current) : null;
        if (element == null) {
            throw new TeamRepositoryException("The action '" + action + "' cannot be taken in the state '" + current + "' of work item " //$NON-NLS-1$ //$NON-NLS-2$
                    + workItem.getId());
        }
        String target = element.getAttribute("targetState"); //$NON-NLS-1$
        Server.set(state, IWorkItem.STATE_PROPERTY, target);
        if (!"closed".equals(workflow.getStateGroup(target))) { //$NON-NLS-1$
            Server.set(state, IWorkItem.RESOLUTION_PROPERTY, null);
            Server.set(state, IWorkItem.RESOLUTION_DATE_PROPERTY, null);
            Server.set(state, IWorkItem.RESOLVER_PROPERTY, null);
        } else if (element.getAttribute("resolution") != null) { //$NON-NLS-1$
            String resolution = (String) state.eGet(state.eClass().getEStructuralFeature(IWorkItem.RESOLUTION_PROPERTY));
            if (resolution == null || resolution.length() == 0) {
                Server.set(state, IWorkItem.RESOLUTION_PROPERTY, element.getAttribute("resolution")); //$NON-NLS-1$
            }
            Server.set(state, IWorkItem.RESOLUTION_DATE_PROPERTY, new Timestamp(System.currentTimeMillis()));
            Server.set(state, IWorkItem.RESOLVER_PROPERTY, fServer.currentUser());
        }
    }

    private static ProjectConfiguration configuration(Server server, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        return WorkItemTypeManager.read(projectArea, source(server, projectArea));
    }

    private static ConfigurationSource source(Server server, IProjectAreaHandle projectArea) {
        IProcessService process = (IProcessService) server.getService(IProcessService.class);
        return id -> process.getProjectConfigurationData(projectArea, id);
    }

    // Stores the attribute items of the project area's process configuration (when the data file is loaded).
    static void saveAttributes(Server server, IProjectAreaHandle projectArea, IContributorHandle modifiedBy) throws TeamRepositoryException {
        for (IProcessConfigurationElement element : WorkItemTypeManager.elements(source(server, projectArea), WorkItemTypeManager.ATTRIBUTES, "attribute")) { //$NON-NLS-1$
            String id = element.getAttribute("id"); //$NON-NLS-1$
            IAttribute attribute = (IAttribute) IAttribute.ITEM_TYPE.createItem();
            EObject object = (EObject) attribute;
            Server.set(object, "itemId", WorkItemTypeManager.getAttributeItemId(projectArea, id)); //$NON-NLS-1$
            Server.set(object, "identifier", id); //$NON-NLS-1$
            Server.set(object, "displayName", element.getAttribute("name") != null ? element.getAttribute("name") : id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String type = element.getAttribute("type"); //$NON-NLS-1$
            Server.set(object, "attributeType", type != null ? type : WorkItemAttributes.BUILT_IN_ATTRIBUTE_TYPES.get(id)); //$NON-NLS-1$
            Server.set(object, "projectArea", Server.itemHandle(projectArea)); //$NON-NLS-1$
            Server.set(object, "contextId", projectArea.getItemId()); //$NON-NLS-1$
            String dependsOn = element.getAttribute("dependsOn"); //$NON-NLS-1$
            for (String dependency : dependsOn != null ? dependsOn.trim().split("\\s+") : new String[0]) { //$NON-NLS-1$
                attribute.getDependencies().add(
                        (IAttribute) IAttribute.ITEM_TYPE.createItemHandle(WorkItemTypeManager.getAttributeItemId(projectArea, dependency), null));
            }
            List<String> rules = new ArrayList<String>();
            for (IProcessConfigurationElement rule : element.getChildren()) { // <calculated when="value of the dependency" value="value"/>
                rules.add(rule.getAttribute("when") + "=" + rule.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            Server.set(object, "calculatedValues", rules); //$NON-NLS-1$
            server.save(attribute, modifiedBy);
        }
    }

    // The current state, unless the handle names it already.
    public IAuditable fetchNewer(IAuditableHandle handle, String[] properties) throws TeamRepositoryException {
        if (!fServer.canRead(handle.getItemId())) {
            throw new PermissionDeniedException("You may not read the item " + handle.getItemId()); //$NON-NLS-1$
        }
        IItem current = fServer.fetchCurrent(handle.getItemId(), properties != null ? Arrays.asList(properties) : null);
        if (current == null) {
            throw new ItemNotFoundException("The server does not have the item " + handle.getItemId()); //$NON-NLS-1$
        }
        return current.getStateId().equals(handle.getStateId()) ? null : (IAuditable) current;
    }

    public IAuditable[] fetchAnyNewer(IAuditableHandle[] handles, String[] properties) throws TeamRepositoryException {
        IAuditable[] result = new IAuditable[handles.length];
        for (int i = 0; i < handles.length; i++) {
            result[i] = fetchNewer(handles[i], properties);
        }
        return result;
    }

    // Per item: deleted with its links if the user may (the "delete" action of the work item save operation in its project area).
    public StatusResultDTO[] deleteWorkItems(IWorkItemHandle[] workItems) throws TeamRepositoryException {
        IProcessService process = (IProcessService) fServer.getService(IProcessService.class);
        StatusResultDTO[] result = new StatusResultDTO[workItems.length];
        synchronized (fServer) {
            for (int i = 0; i < workItems.length; i++) {
                IWorkItem current = (IWorkItem) fServer.fetchCurrent(workItems[i].getItemId(), null);
                result[i] = RcpFactory.eINSTANCE.createStatusResultDTO();
                if (current == null) {
                    result[i].setSeverity(IStatus.ERROR);
                    result[i].setMessage("The server does not have the work item " + workItems[i].getItemId()); //$NON-NLS-1$
                } else if (!Arrays.asList(process.getPermittedActions(fServer.currentUser(), current.getProjectArea(), SAVE_OPERATION)).contains("delete")) { //$NON-NLS-1$
                    result[i].setSeverity(IStatus.ERROR);
                    result[i].setMessage("You may not delete work item " + current.getId()); //$NON-NLS-1$
                } else {
                    deleteWithLinks(current);
                    result[i].setSeverity(IStatus.OK);
                }
            }
        }
        return result;
    }

    public void deleteAttachments(IAttachmentHandle[] attachments) throws TeamRepositoryException {
        synchronized (fServer) {
            for (IAttachmentHandle attachment : attachments) {
                deleteWithLinks(attachment);
            }
        }
    }

    private void deleteWithLinks(IItemHandle item) throws TeamRepositoryException {
        IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(item);
        for (ILink link : ((ILinkService) fServer.getService(ILinkService.class)).findLinks(null, new IReference[] { reference })) {
            fServer.delete(link.getItemId());
            history().linkChanged(link, false);
        }
        fServer.delete(item.getItemId());
    }

    private WorkItemHistoryService history() {
        return (WorkItemHistoryService) fServer.getService(IWorkItemHistoryService.class);
    }

    public MultiSaveResultDTO updateWorkItemAttributes(IWorkItemHandle[] workItems) throws TeamRepositoryException {
        MultiSaveResultDTO result = RcpFactory.eINSTANCE.createMultiSaveResultDTO();
        synchronized (fServer) {
            for (IWorkItemHandle handle : workItems) {
                IWorkItem workItem = (IWorkItem) fetchNewer((IAuditableHandle) handle.getItemType().createItemHandle(handle.getItemId(), null), null);
                boolean changed = false;
                for (Map.Entry<String, Boolean> attribute : configuration(fServer, workItem.getProjectArea()).getAttributes().entrySet()) {
                    UUID attributeId = WorkItemTypeManager.getAttributeItemId(workItem.getProjectArea(), attribute.getKey());
                    if (!attribute.getValue() && workItem.getCustomAttributes().stream().noneMatch(custom -> custom.getItemId().equals(attributeId))) {
                        workItem.getCustomAttributes().add((IAttributeHandle) IAttribute.ITEM_TYPE.createItemHandle(attributeId, null));
                        changed = true;
                    }
                }
                if (changed) {
                    SaveResultDTO saveResult = RcpFactory.eINSTANCE.createSaveResultDTO();
                    saveResult.setUpdatedState((IAuditable) fServer.save(workItem));
                    saveResult.setStatus(Status.OK_STATUS);
                    result.getSaveResults().add(saveResult);
                }
            }
        }
        return result;
    }

    // The attachment's content facts, in java.util.Properties form (see AttachmentContentInfo).
    public String getAttachmentContentInfo(UUID uuid) throws TeamRepositoryException, IOException {
        byte[] bytes = AttachmentContentService.content(fServer, uuid);
        try {
            return "hash=" + String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes))) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public String getConfigurationManagementUriByLinkType(String projectAreaItemId, String itemId, String linkTypeId) throws TeamRepositoryException {
        return getConfigurationUrisForWorkItemForLinkTypes(projectAreaItemId, itemId, new String[] { linkTypeId })[0];
    }

    public String[] getConfigurationUrisForWorkItemForLinkTypes(String projectAreaItemId, String itemId, String[] linkTypeIds)
            throws TeamRepositoryException {
        IWorkItem workItem = (IWorkItem) fetchNewer((IAuditableHandle) IWorkItem.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null), null);
        IItem category = workItem.getCategory() != null ? fServer.fetchCurrent(workItem.getCategory().getItemId(), null) : null;
        String categoryName = category != null ? (String) ((EObject) category).eGet(((EObject) category).eClass().getEStructuralFeature("name")) : null; //$NON-NLS-1$
        List<IProcessConfigurationElement> mappings = oslcMappings(projectArea(projectAreaItemId));
        String[] result = new String[linkTypeIds.length];
        for (int i = 0; i < linkTypeIds.length; i++) {
            result[i] = ""; //$NON-NLS-1$
            for (IProcessConfigurationElement mapping : mappings) {
                if (linkTypeIds[i].equals(mapping.getAttribute("linkType")) && fits(mapping.getAttribute("workItemType"), workItem.getWorkItemType()) //$NON-NLS-1$ //$NON-NLS-2$
                        && fits(mapping.getAttribute("category"), categoryName)) { //$NON-NLS-1$
                    result[i] = mapping.getAttribute("configuration"); //$NON-NLS-1$
                    break;
                }
            }
        }
        return result;
    }

    private static boolean fits(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    private static IProjectAreaHandle projectArea(String itemId) {
        return (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
    }

    private List<IProcessConfigurationElement> oslcMappings(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        return WorkItemTypeManager.elements(source(fServer, projectArea), "com.ibm.team.workitem.configuration.oslcLinkTypeMappings", "mapping"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean hasOSLCLinkTypeMappings(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        return !oslcMappings(projectArea).isEmpty();
    }

    // <useUserSelectedConfigurationContext value="true"/> in the project area's global configuration settings
    public boolean isUseUserSelectedConfigurationContextEnabled(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        for (IProcessConfigurationElement setting : WorkItemTypeManager.elements(source(fServer, projectArea),
                "com.ibm.team.workitem.configuration.globalConfiguration", "useUserSelectedConfigurationContext")) { //$NON-NLS-1$ //$NON-NLS-2$
            return Boolean.parseBoolean(setting.getAttribute("value")); //$NON-NLS-1$
        }
        return false;
    }
}
