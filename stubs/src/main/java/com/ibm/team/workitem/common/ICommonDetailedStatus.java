// Stand-in for the work item common layer: a status with a description and the process operation report.
package com.ibm.team.workitem.common;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.process.common.advice.IOperationReport;

public interface ICommonDetailedStatus extends IStatus {

    String getDescription();

    IOperationReport getOperationReport();
}
