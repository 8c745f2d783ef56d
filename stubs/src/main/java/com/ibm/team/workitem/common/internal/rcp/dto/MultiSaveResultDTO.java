// Stand-in for the work item common layer: the server's answer to a save of several items.
package com.ibm.team.workitem.common.internal.rcp.dto;

import java.util.List;

import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.model.impl.ModelObject;

public class MultiSaveResultDTO extends ModelObject {

    MultiSaveResultDTO() {
    }

    public List<SaveResultDTO> getSaveResults() {
        return list("saveResults"); //$NON-NLS-1$
    }

    // true when some saved item was stale; the reconcile reports then carry the incoming states
    public boolean isConflictingUpdate() {
        return Boolean.TRUE.equals(get("conflictingUpdate")); //$NON-NLS-1$
    }

    public void setConflictingUpdate(boolean value) {
        set("conflictingUpdate", Boolean.valueOf(value)); //$NON-NLS-1$
    }

    public IReconcileReport[] getReconcileReports() {
        List<IReconcileReport> reports = list("reconcileReports"); //$NON-NLS-1$
        return reports.toArray(new IReconcileReport[reports.size()]);
    }

    public List<IReconcileReport> getReconcileReportList() {
        return list("reconcileReports"); //$NON-NLS-1$
    }
}
