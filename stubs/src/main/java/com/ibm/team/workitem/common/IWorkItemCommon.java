// Stand-in for the work item common layer: work item access shared by client and server (types, attributes, workflows, enumerations).
package com.ibm.team.workitem.common;

import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public interface IWorkItemCommon {

    IAuditableCommon getAuditableCommon();

    WorkflowManager getWorkflowManager();

    IWorkItemType findWorkItemType(IProjectAreaHandle projectArea, String workItemTypeId, IProgressMonitor monitor) throws TeamRepositoryException;

    List<IWorkItemType> findWorkItemTypes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException;

    IWorkItemType findCachedWorkItemType(IProjectAreaHandle projectArea, String workItemTypeId);

    // empty when the types of the project area are not cached
    List<IWorkItemType> findCachedWorkItemTypes(IProjectAreaHandle projectArea);

    String[] findAvailableWorkItemTypes(IProcessAreaHandle processArea, String oldWorkflowId, IProgressMonitor monitor) throws TeamRepositoryException;

    IAttribute findAttribute(IProjectAreaHandle projectArea, String attributeId, IProgressMonitor monitor) throws TeamRepositoryException;

    List<IAttribute> findAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException;

    List<IAttributeHandle> findBuiltInAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException;

    IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException;

    // null when the workflow of the work item is not cached
    IWorkflowInfo findCachedWorkflowInfo(IWorkItem workItem);

    // all cached workflows of the project area as one
    IWorkflowInfo findCachedCombinedWorkflowInfos(IProjectAreaHandle projectArea);

    IEnumeration<? extends ILiteral> resolveEnumeration(IAttributeHandle attribute, IProgressMonitor monitor) throws TeamRepositoryException;

    // null when the enumeration is not cached
    IEnumeration<? extends ILiteral> findCachedEnumeration(IAttributeHandle attribute);

    IProcessAreaHandle findProcessArea(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException;

    ICategoryHandle guessCategory(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException;

    IWorkItemReferences resolveWorkItemReferences(IWorkItemHandle workItem, IProgressMonitor monitor) throws TeamRepositoryException;

    List<IWorkItemReferences> resolveWorkItemReferences(Collection<IWorkItem> workItems, IProgressMonitor monitor) throws TeamRepositoryException;

    IAttachment createAttachment(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException;

    IAttachment saveAttachment(IAttachment attachment, IProgressMonitor monitor) throws TeamRepositoryException;

    URL resolveURL(URL url, IProgressMonitor monitor) throws TeamRepositoryException;

    boolean areAdditionalSaveParametersSupported(IProgressMonitor monitor);
}
