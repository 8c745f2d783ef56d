// Stand-in for the work item common layer: a workflow read from the process configuration (states, actions, resolutions).
package com.ibm.team.workitem.common.internal.workflow;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public class WorkflowInfo implements IWorkflowInfo {

    private final String fId;
    private final String fInitialState;
    private final Map<String, String> fStateNames = new LinkedHashMap<String, String>();
    private final Map<String, String> fResolutionNames = new LinkedHashMap<String, String>();

    private WorkflowInfo(String id, String initialState) {
        fId = id;
        fInitialState = initialState;
    }

    // <workflow id initialState> with <state id name/> and <resolution id name/> children
    public static WorkflowInfo read(IProcessConfigurationElement workflow) {
        WorkflowInfo result = new WorkflowInfo(workflow.getAttribute("id"), workflow.getAttribute("initialState")); //$NON-NLS-1$ //$NON-NLS-2$
        for (IProcessConfigurationElement child : workflow.getChildren()) {
            if ("state".equals(child.getName())) { //$NON-NLS-1$
                result.fStateNames.put(child.getAttribute("id"), child.getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
            } else if ("resolution".equals(child.getName())) { //$NON-NLS-1$
                result.fResolutionNames.put(child.getAttribute("id"), child.getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return result;
    }

    // The workflows as one: a state or resolution is named as in the first workflow that has it.
    public static WorkflowInfo combine(Collection<WorkflowInfo> workflows) {
        WorkflowInfo result = new WorkflowInfo(null, null);
        for (WorkflowInfo workflow : workflows) {
            for (Map.Entry<String, String> state : workflow.fStateNames.entrySet()) {
                if (!result.fStateNames.containsKey(state.getKey())) {
                    result.fStateNames.put(state.getKey(), state.getValue());
                }
            }
            for (Map.Entry<String, String> resolution : workflow.fResolutionNames.entrySet()) {
                if (!result.fResolutionNames.containsKey(resolution.getKey())) {
                    result.fResolutionNames.put(resolution.getKey(), resolution.getValue());
                }
            }
        }
        return result;
    }

    public String getId() {
        return fId;
    }

    // the initial state, the first state when the workflow names none
    public Identifier<IState> getInitialState() {
        String state = fInitialState != null ? fInitialState : fStateNames.isEmpty() ? null : fStateNames.keySet().iterator().next();
        return state != null ? Identifier.create(IState.class, state) : null;
    }

    public String getStateName(Identifier<IState> state) {
        return state != null ? fStateNames.get(state.getStringIdentifier()) : null;
    }

    public String getResolutionName(Identifier<IResolution> resolution) {
        return resolution != null ? fResolutionNames.get(resolution.getStringIdentifier()) : null;
    }
}
