// Stand-in for the work item common layer: the access context items are readable in.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.workitem.common.model.IAttachment;

public class PermissionContext {

    // An attachment is by default readable like its project area: the context of a process area is its item id.
    public static void setDefault(IAttachment attachment) {
        attachment.setContextId(attachment.getProjectArea() != null ? attachment.getProjectArea().getItemId() : null);
    }
}
