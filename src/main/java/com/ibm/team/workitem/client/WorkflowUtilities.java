package com.ibm.team.workitem.client;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Utility methods for working with work item workflows.
 */
public class WorkflowUtilities {

    /**
     * Finds the workflow info for the work item through its repository's work item client.
     * 
     * @param workItem
     * @param monitor
     * @return IWorkflowInfo source of workflow information, or <code>null</code> if none can be found
     */

    public static IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // A work item with no repository origin yields null instead of an exception.
        ITeamRepository repository = (ITeamRepository) workItem.getOrigin();
        if (repository != null) {
            IWorkItemClient workItemclient = (IWorkItemClient) repository.getClientLibrary(IWorkItemClient.class);
            // A repository without the work item client library also yields null.
            if (workItemclient != null) {
                return workItemclient.findWorkflowInfo(workItem, monitor);
            }
        }
        return null;
    }
    

    /**
     * Returns cached workflow info for the work item, if some is available.
     * @param workItem
     * @return IWorkflowInfo
     */
    public static IWorkflowInfo findCachedWorkflowInfo(IWorkItem workItem) {
        // Same lookup as findWorkflowInfo, but without a monitor, so only cached information is
        // returned.
        ITeamRepository repository = (ITeamRepository) workItem.getOrigin();
        if (repository != null) {
            IWorkItemClient workItemclient = (IWorkItemClient) repository.getClientLibrary(IWorkItemClient.class);
            if (workItemclient != null)
                return workItemclient.findCachedWorkflowInfo(workItem);
        }
        return null;
    }
}
