// Stand-in for the work item common layer: its plug-in (logging under its id).
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.workitem.common.internal.util.Utils;

public class WorkItemCommonPlugin {

    public static final String PLUGIN_ID = "com.ibm.team.workitem.common"; //$NON-NLS-1$

    private WorkItemCommonPlugin() {
    }

    public static void log(String message, Exception e) {
        Utils.log(PLUGIN_ID, message, e);
    }
}
