// Stand-in for the work item common layer: the base of the work item access (types, attributes, workflows, saves).
package com.ibm.team.workitem.common.internal;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.WorkItemTypeManager.ProjectConfiguration;
import com.ibm.team.workitem.common.internal.model.Attachment;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveResultDTO;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.PermissionContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.internal.workflow.WorkflowInfo;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public abstract class WorkItemCommon implements IWorkItemCommon {

    private static final String SAVE_WORK_ITEM = "Save Work Item"; //$NON-NLS-1$

    private final ICommonServiceContext fServiceContext;
    private final WorkItemTypeManager fTypeManager = new WorkItemTypeManager(this);
    private final WorkflowManager fWorkflowManager = new WorkflowManager(fTypeManager);
    private final WorkItemConfiguration fConfiguration = new WorkItemConfiguration();

    public WorkItemCommon(ICommonServiceContext serviceContext) {
        fServiceContext = serviceContext;
    }

    public static String getSaveWorkItemName() {
        return SAVE_WORK_ITEM;
    }

    protected ICommonServiceContext getServiceContext() {
        return fServiceContext;
    }

    public IAuditableCommon getAuditableCommon() {
        return fServiceContext.getService(IAuditableCommon.class);
    }

    public WorkflowManager getWorkflowManager() {
        return fWorkflowManager;
    }

    public WorkItemTypeManager getWorkItemTypeManager() {
        return fTypeManager;
    }

    public WorkItemConfiguration getWorkItemConfiguration() {
        return fConfiguration;
    }

    // Every save of this layer goes through here; a client runs it under process control.
    protected MultiSaveResultDTO save(String operationName, final MultiSaveParameterDTO parameter, IProgressMonitor monitor) throws TeamRepositoryException {
        return fServiceContext.callCancelableService(new ServiceRunnable<MultiSaveResultDTO>() {
            @Override
            public MultiSaveResultDTO run() throws TeamRepositoryException {
                return fServiceContext.getService(IWorkItemRepositoryService.class).save(parameter);
            }
        }, monitor);
    }

    public boolean areAdditionalSaveParametersSupported(IProgressMonitor monitor) {
        // the save parameter transfer object carries them
        return true;
    }

    public URL resolveURL(URL url, IProgressMonitor monitor) throws TeamRepositoryException {
        return url;
    }

    // The first category of the work item's project area whose team area (defaultTeamArea) has the item's creator as a member; null if none.
    public ICategoryHandle guessCategory(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException {
        IAuditableCommon common = getAuditableCommon();
        List<ICategory> categories = common.resolveAuditables(WorkItemQueries.all(common, ICategory.ITEM_TYPE).toList(monitor),
                ItemProfile.<ICategory> createFullProfile(ICategory.ITEM_TYPE), monitor);
        for (ICategory category : categories) {
            IAuditableHandle teamArea = (IAuditableHandle) PropertyUtil.get(category, "defaultTeamArea"); //$NON-NLS-1$
            if (teamArea != null && workItem.getProjectArea().sameItemId((IAuditableHandle) PropertyUtil.get(category, ICategory.PROJECT_AREA_PROPERTY))) {
                for (IContributorHandle member : common.resolveAuditable(teamArea, ItemProfile.<IProcessArea> createFullProfile(ITeamArea.ITEM_TYPE), monitor).getMembers()) {
                    if (member.sameItemId(workItem.getCreator())) {
                        return (ICategoryHandle) category.getItemHandle();
                    }
                }
            }
        }
        return null;
    }

    // Work items belong to the process area of their project area (categories name no team areas here).
    public IProcessAreaHandle findProcessArea(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException {
        return workItem.getProjectArea();
    }

    // --- work item types

    public IWorkItemType findWorkItemType(IProjectAreaHandle projectArea, String workItemTypeId, IProgressMonitor monitor) throws TeamRepositoryException {
        return fTypeManager.getConfiguration(projectArea, monitor).getWorkItemType(workItemTypeId);
    }

    public List<IWorkItemType> findWorkItemTypes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        return fTypeManager.getConfiguration(projectArea, monitor).getWorkItemTypes();
    }

    public IWorkItemType findCachedWorkItemType(IProjectAreaHandle projectArea, String workItemTypeId) {
        ProjectConfiguration configuration = fTypeManager.getCachedConfiguration(projectArea);
        return configuration != null ? configuration.getWorkItemType(workItemTypeId) : null;
    }

    public List<IWorkItemType> findCachedWorkItemTypes(IProjectAreaHandle projectArea) {
        ProjectConfiguration configuration = fTypeManager.getCachedConfiguration(projectArea);
        return configuration != null ? configuration.getWorkItemTypes() : new ArrayList<IWorkItemType>();
    }

    // The types of the process area's project area; with an old workflow, those that follow the same workflow.
    public String[] findAvailableWorkItemTypes(IProcessAreaHandle processArea, String oldWorkflowId, IProgressMonitor monitor)
            throws TeamRepositoryException {
        IProjectAreaHandle projectArea;
        if (processArea instanceof IProjectAreaHandle) {
            projectArea = (IProjectAreaHandle) processArea;
        } else {
            IProcessArea area = getAuditableCommon().resolveAuditable(processArea, ItemProfile.createFullProfile(processArea.getItemType()), monitor);
            projectArea = area.getProjectArea();
        }
        ProjectConfiguration configuration = fTypeManager.getConfiguration(projectArea, monitor);
        List<String> result = new ArrayList<String>();
        for (IWorkItemType type : configuration.getWorkItemTypes()) {
            if (oldWorkflowId == null || oldWorkflowId.equals(configuration.getWorkflowId(type.getCategory()))) {
                result.add(type.getIdentifier());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    // --- attributes

    public IAttribute findAttribute(IProjectAreaHandle projectArea, String attributeId, IProgressMonitor monitor) throws TeamRepositoryException {
        if (!fTypeManager.getConfiguration(projectArea, monitor).getAttributes().containsKey(attributeId)) {
            return null;
        }
        return getAuditableCommon().resolveAuditables(Collections.singletonList(attributeHandle(projectArea, attributeId)), IAttribute.FULL_PROFILE, monitor)
                .get(0);
    }

    // the attributes of the project area known to the server
    public List<IAttribute> findAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        List<IAttributeHandle> handles = new ArrayList<IAttributeHandle>();
        for (String attributeId : fTypeManager.getConfiguration(projectArea, monitor).getAttributes().keySet()) {
            handles.add(attributeHandle(projectArea, attributeId));
        }
        List<IAttribute> result = new ArrayList<IAttribute>(getAuditableCommon().resolveAuditables(handles, IAttribute.FULL_PROFILE, monitor));
        result.removeAll(Collections.singleton(null));
        return result;
    }

    public List<IAttributeHandle> findBuiltInAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        List<IAttributeHandle> result = new ArrayList<IAttributeHandle>();
        for (Map.Entry<String, Boolean> attribute : fTypeManager.getConfiguration(projectArea, monitor).getAttributes().entrySet()) {
            if (attribute.getValue().booleanValue()) {
                result.add(attributeHandle(projectArea, attribute.getKey()));
            }
        }
        return result;
    }

    public IAttribute findCachedAttribute(IProjectAreaHandle projectArea, String attributeId) {
        ProjectConfiguration configuration = fTypeManager.getCachedConfiguration(projectArea);
        if (configuration == null || !configuration.getAttributes().containsKey(attributeId)) {
            return null;
        }
        return getAuditableCommon().findCachedAuditable(attributeHandle(projectArea, attributeId), IAttribute.FULL_PROFILE);
    }

    // null when the attributes of the project area are not cached
    public List<IAttribute> findCachedAttributes(IProjectAreaHandle projectArea) {
        ProjectConfiguration configuration = fTypeManager.getCachedConfiguration(projectArea);
        if (configuration == null) {
            return null;
        }
        List<IAttribute> result = new ArrayList<IAttribute>();
        for (String attributeId : configuration.getAttributes().keySet()) {
            IAttribute attribute = getAuditableCommon().findCachedAuditable(attributeHandle(projectArea, attributeId), IAttribute.FULL_PROFILE);
            if (attribute == null) {
                return null;
            }
            result.add(attribute);
        }
        return result;
    }

    private IAttributeHandle attributeHandle(IProjectAreaHandle projectArea, String attributeId) {
        return (IAttributeHandle) getAuditableCommon().createAuditableHandle(IAttribute.ITEM_TYPE,
                WorkItemTypeManager.getAttributeItemId(projectArea, attributeId), null);
    }

    // --- workflows

    public IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException {
        return workflow(fTypeManager.getConfiguration(workItem.getProjectArea(), monitor), workItem.getWorkItemType());
    }

    public IWorkflowInfo findCachedWorkflowInfo(IWorkItem workItem) {
        ProjectConfiguration configuration = fTypeManager.getCachedConfiguration(workItem.getProjectArea());
        return configuration != null ? workflow(configuration, workItem.getWorkItemType()) : null;
    }

    public IWorkflowInfo findCachedCombinedWorkflowInfos(IProjectAreaHandle projectArea) {
        ProjectConfiguration configuration = fTypeManager.getCachedConfiguration(projectArea);
        return configuration != null ? configuration.getCombinedWorkflow() : WorkflowInfo.combine(Collections.<WorkflowInfo> emptyList());
    }

    private static WorkflowInfo workflow(ProjectConfiguration configuration, String workItemTypeId) {
        IWorkItemType type = configuration.getWorkItemType(workItemTypeId);
        return type != null ? configuration.getWorkflow(configuration.getWorkflowId(type.getCategory())) : null;
    }

    // --- enumerations: the enumeration whose id is the attribute's type

    public IEnumeration<? extends ILiteral> resolveEnumeration(IAttributeHandle attribute, IProgressMonitor monitor) throws TeamRepositoryException {
        IAttribute resolved = getAuditableCommon().resolveAuditable(attribute, IAttribute.FULL_PROFILE, monitor);
        return fTypeManager.getConfiguration(resolved.getProjectArea(), monitor).getEnumeration(resolved.getAttributeType());
    }

    public IEnumeration<? extends ILiteral> findCachedEnumeration(IAttributeHandle attribute) {
        IAttribute cached = attribute instanceof IAttribute ? (IAttribute) attribute : getAuditableCommon().findCachedAuditable(attribute,
                IAttribute.FULL_PROFILE);
        ProjectConfiguration configuration = cached != null ? fTypeManager.getCachedConfiguration(cached.getProjectArea()) : null;
        return configuration != null ? configuration.getEnumeration(cached.getAttributeType()) : null;
    }

    // --- creating and saving

    // A new work item of the type, in the initial state of its workflow, created by the current user; all its properties are loaded.
    public IWorkItem createWorkItem(IWorkItemType workItemType, IProgressMonitor monitor) throws TeamRepositoryException {
        IWorkItem created = (IWorkItem) IWorkItem.ITEM_TYPE.createItem();
        IWorkItem workItem = created.isWorkingCopy() ? created : (IWorkItem) created.getWorkingCopy();
        EObject object = (EObject) workItem;
        for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
            if (feature.getEContainingClass() != RepositoryPackage.eINSTANCE.getItemHandle() && !feature.isDerived() && !object.eIsSet(feature)) {
                object.eSet(feature, feature.isMany() ? new ArrayList<Object>((List<?>) object.eGet(feature)) : object.eGet(feature));
            }
        }
        ((ItemHandle) workItem).setOrigin(getAuditableCommon().getOrigin());
        ((WorkItem) workItem).setProjectArea(workItemType.getProjectArea());
        workItem.setContextId(workItemType.getProjectArea().getItemId());
        PropertyUtil.set(workItem, IWorkItem.TYPE_PROPERTY, workItemType.getIdentifier());
        workItem.setCreator(getAuditableCommon().getUser());
        PropertyUtil.set(workItem, IWorkItem.CREATION_DATE_PROPERTY, new Timestamp(System.currentTimeMillis()));
        WorkflowInfo workflow = workflow(fTypeManager.getConfiguration(workItemType.getProjectArea(), monitor), workItemType.getIdentifier());
        Identifier<?> initialState = workflow != null ? workflow.getInitialState() : null;
        if (initialState != null) {
            PropertyUtil.set(workItem, IWorkItem.STATE_PROPERTY, initialState.getStringIdentifier());
        }
        return workItem;
    }

    public IAttachment createAttachment(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        IAttachment created = (IAttachment) IAttachment.ITEM_TYPE.createItem();
        Attachment attachment = (Attachment) (created.isWorkingCopy() ? created : created.getWorkingCopy());
        ((ItemHandle) attachment).setOrigin(getAuditableCommon().getOrigin());
        attachment.setProjectArea(projectArea);
        attachment.setCreator(getAuditableCommon().getUser());
        attachment.setCreationDate(new Timestamp(System.currentTimeMillis()));
        PermissionContext.setDefault(attachment);
        return attachment;
    }

    public IAttachment saveAttachment(IAttachment attachment, IProgressMonitor monitor) throws TeamRepositoryException {
        MultiSaveParameterDTO parameter = RcpFactory.eINSTANCE.createMultiSaveParameterDTO();
        parameter.getSaveParameters().add(Utils.createSaveParameter(EMFHelper.copy(attachment), null, null, Collections.<String> emptySet()));
        MultiSaveResultDTO result = save(getSaveWorkItemName(), parameter, monitor);
        Utils.checkSaveResult(getAuditableCommon().getOrigin(), result);
        SaveResultDTO saveResult = result.getSaveResults().get(0);
        if (saveResult.getStatus() != null && saveResult.getStatus().getSeverity() == IStatus.ERROR) {
            throw new TeamRepositoryException(saveResult.getStatus().getMessage(), saveResult.getStatus().getException());
        }
        IAuditable saved = saveResult.getUpdatedState();
        Utils.detachItems(result);
        return (IAttachment) ((AuditableCommon) getAuditableCommon()).update(Collections.singletonList(saved), monitor).get(0);
    }
}
