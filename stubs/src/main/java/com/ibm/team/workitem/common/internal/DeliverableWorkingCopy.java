// Stand-in for the work item common layer: the deliverables (releases) of a project area, as the server has them.
package com.ibm.team.workitem.common.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.ItemProfile;

public class DeliverableWorkingCopy {

    private final List<IDeliverable> fDeliverables;

    private DeliverableWorkingCopy(List<IDeliverable> deliverables) {
        fDeliverables = deliverables;
    }

    public static DeliverableWorkingCopy resolveWorkingCopy(ICommonServiceContext context, IProjectArea projectArea, IProgressMonitor monitor)
            throws TeamRepositoryException {
        IAuditableCommon common = context.getService(IAuditableCommon.class);
        List<IDeliverable> deliverables = new ArrayList<IDeliverable>();
        for (IDeliverable deliverable : common.resolveAuditables(WorkItemQueries.all(common, IDeliverable.ITEM_TYPE).toList(monitor),
                ItemProfile.<IDeliverable> createFullProfile(IDeliverable.ITEM_TYPE), monitor)) {
            if (projectArea.sameItemId((IItemHandle) PropertyUtil.get(deliverable, "projectArea"))) { //$NON-NLS-1$
                deliverables.add(deliverable);
            }
        }
        return new DeliverableWorkingCopy(deliverables);
    }

    public List<IDeliverable> getDeliverables() {
        return fDeliverables;
    }
}
