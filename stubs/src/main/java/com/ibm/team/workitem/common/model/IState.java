// Stand-in for the work item common model: a workflow state (used as the type of state identifiers).
package com.ibm.team.workitem.common.model;

public interface IState {
}
