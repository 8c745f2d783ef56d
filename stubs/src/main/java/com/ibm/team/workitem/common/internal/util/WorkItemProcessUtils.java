// Stand-in for the work item common layer: helpers for process operation reports.
package com.ibm.team.workitem.common.internal.util;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;

public class WorkItemProcessUtils {

    public static IReportInfo getFirstErrorInfo(IOperationReport report) {
        if (report == null) {
            return null;
        }
        for (IReportInfo info : report.getInfos()) {
            if (info.getSeverity() >= IStatus.ERROR) {
                return info;
            }
        }
        return null;
    }
}
