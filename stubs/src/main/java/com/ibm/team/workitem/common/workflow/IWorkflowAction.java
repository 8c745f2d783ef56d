// SKELETON
package com.ibm.team.workitem.common.workflow;

public interface IWorkflowAction {
}
