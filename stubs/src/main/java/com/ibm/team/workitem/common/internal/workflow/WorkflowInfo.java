// Stand-in for the work item common layer: a workflow read from the process configuration (states, actions, resolutions).
package com.ibm.team.workitem.common.internal.workflow;

import java.util.Arrays;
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
    private final Map<String, String> fStateGroups = new LinkedHashMap<String, String>();
    private final Map<String, IProcessConfigurationElement> fActions = new LinkedHashMap<String, IProcessConfigurationElement>();

    private WorkflowInfo(String id, String initialState) {
        fId = id;
        fInitialState = initialState;
    }

    // <workflow id initialState> with <state id name group/>, <action id name targetState resolution? from?/> and <resolution id name/> children
    public static WorkflowInfo read(IProcessConfigurationElement workflow) {
        WorkflowInfo result = new WorkflowInfo(workflow.getAttribute("id"), workflow.getAttribute("initialState")); //$NON-NLS-1$ //$NON-NLS-2$
        for (IProcessConfigurationElement child : workflow.getChildren()) {
            if ("state".equals(child.getName())) { //$NON-NLS-1$
                result.fStateNames.put(child.getAttribute("id"), child.getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
                result.fStateGroups.put(child.getAttribute("id"), child.getAttribute("group")); //$NON-NLS-1$ //$NON-NLS-2$
            } else if ("action".equals(child.getName())) { //$NON-NLS-1$
                result.fActions.put(child.getAttribute("id"), child); //$NON-NLS-1$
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

    // the group of a state: "open", "inprogress" or "closed"
    public String getStateGroup(String state) {
        return fStateGroups.get(state);
    }

    // the action's <action> element if the workflow has it and it can be taken in the state (all states if it names none)
    public IProcessConfigurationElement getAction(String action, String state) {
        IProcessConfigurationElement element = action != null ? fActions.get(action) : null;
        String from = element != null ? element.getAttribute("from") : null; //$NON-NLS-1$
        return from == null || Arrays.asList(from.split("\\s+")).contains(state) ? element : null; //$NON-NLS-1$
    }
}
