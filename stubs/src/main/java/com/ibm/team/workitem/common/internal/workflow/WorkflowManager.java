// SKELETON
package com.ibm.team.workitem.common.internal.workflow;

public class WorkflowManager {
}
