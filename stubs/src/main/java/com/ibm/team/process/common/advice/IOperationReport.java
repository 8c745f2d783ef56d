// Stand-in for the process advice layer: the findings of the advisors of one operation.
package com.ibm.team.process.common.advice;

import java.util.List;

public interface IOperationReport {

    String getOperationId();

    // the highest severity among the findings (IStatus.OK when there are none)
    int getSeverity();

    List<IReportInfo> getInfos();
}
