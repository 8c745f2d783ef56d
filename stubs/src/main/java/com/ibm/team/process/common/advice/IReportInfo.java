// Stand-in for the process advice layer: one finding of an operation report (severity as in IStatus).
package com.ibm.team.process.common.advice;

public interface IReportInfo {

    int getSeverity();

    String getSummary();

    String getDescription();
}
