// Stand-in for the work item workflow API: a workflow action (used as the type of action identifiers).
package com.ibm.team.workitem.common.workflow;

public interface IWorkflowAction {
}
