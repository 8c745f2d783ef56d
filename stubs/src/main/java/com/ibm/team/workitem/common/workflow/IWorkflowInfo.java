// Stand-in for the work item workflow API: a workflow of a project area (its states, actions and resolutions).
package com.ibm.team.workitem.common.workflow;

import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;

public interface IWorkflowInfo {

    String getStateName(Identifier<IState> state);

    String getResolutionName(Identifier<IResolution> resolution);
}
