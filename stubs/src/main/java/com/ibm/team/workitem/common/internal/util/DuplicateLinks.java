// Stand-in for the work item common layer: the work items a save touches through added or removed duplicate links.
package com.ibm.team.workitem.common.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.workitem.common.internal.SaveParameter;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;

public class DuplicateLinks {

    // The other ends of the duplicate links created or deleted by the save; they are saved along with it.
    public List<IWorkItemHandle> computeAffectedWorkItems(SaveParameter parameter) {
        ItemHandleAwareHashSet<IWorkItemHandle> result = new ItemHandleAwareHashSet<IWorkItemHandle>();
        if (parameter.getNewReferences() instanceof WorkItemReferences) {
            WorkItemReferences references = (WorkItemReferences) parameter.getNewReferences();
            collect(parameter, references.getCreatedLinks(), result);
            collect(parameter, references.getDeletedLinks(), result);
        }
        return new ArrayList<IWorkItemHandle>(result);
    }

    private void collect(SaveParameter parameter, Collection<? extends ILink> links, ItemHandleAwareHashSet<IWorkItemHandle> result) {
        for (ILink link : links) {
            if (!WorkItemLinkTypes.DUPLICATE_WORK_ITEM.equals(link.getLinkTypeId())) {
                continue;
            }
            for (IReference end : new IReference[] { link.getSourceRef(), link.getTargetRef() }) {
                if (end != null && end.isItemReference() && ((IItemReference) end).getReferencedItem() instanceof IWorkItemHandle
                        && !((IItemReference) end).getReferencedItem().sameItemId(parameter.getNewState())) {
                    result.add((IWorkItemHandle) ((IItemReference) end).getReferencedItem());
                }
            }
        }
    }
}
