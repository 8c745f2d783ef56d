// Stand-in for the work item common layer: finds the workflows of project areas (from their process configuration).
package com.ibm.team.workitem.common.internal.workflow;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.WorkItemTypeManager;

public class WorkflowManager {

    private final WorkItemTypeManager fTypeManager;

    public WorkflowManager(WorkItemTypeManager typeManager) {
        fTypeManager = typeManager;
    }

    // The id of the workflow the category's work item types follow (null if none); the flag is not used.
    public String getWorkflowIdForCategory(IProjectAreaHandle projectArea, String category, boolean flag, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return fTypeManager.getConfiguration(projectArea, monitor).getWorkflowId(category);
    }

    // The workflow of that id (null if none); the flag is not used.
    public WorkflowInfo getWorkflowInfo(IProjectAreaHandle projectArea, String workflowId, boolean flag, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return fTypeManager.getConfiguration(projectArea, monitor).getWorkflow(workflowId);
    }
}
