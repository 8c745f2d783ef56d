// Stand-in for the work item common layer: display text of work items.
package com.ibm.team.workitem.common.text;

import com.ibm.team.workitem.common.model.IWorkItem;

public class WorkItemTextUtilities {

    public static String getWorkItemText(IWorkItem workItem) {
        String summary = workItem.getHTMLSummary() != null ? workItem.getHTMLSummary().getPlainText() : ""; //$NON-NLS-1$
        return workItem.getId() + ": " + summary; //$NON-NLS-1$
    }
}
