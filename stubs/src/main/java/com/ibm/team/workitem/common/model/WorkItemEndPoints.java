// Stand-in for the work item common model: the link ends a work item's references are filed under.
package com.ibm.team.workitem.common.model;

import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;

public class WorkItemEndPoints {

    /** The attachments of a work item: target ends of attachment links (the work item is the source). */
    public static final IEndPointDescriptor ATTACHMENT = ILinkTypeRegistry.INSTANCE.getLinkType(WorkItemLinkTypes.ATTACHMENT).getTargetEndPointDescriptor();

    private WorkItemEndPoints() {
    }
}
