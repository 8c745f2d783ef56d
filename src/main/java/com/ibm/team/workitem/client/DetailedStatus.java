package com.ibm.team.workitem.client;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.workitem.common.internal.CommonDetailedStatus;
import com.ibm.team.workitem.common.internal.util.WorkItemProcessUtils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

public class DetailedStatus extends CommonDetailedStatus implements IDetailedStatus {
	
	public static final IDetailedStatus OK_STATUS = new DetailedStatus(org.eclipse.core.runtime.IStatus.OK, "com.ibm.team.workitem.common", 0, Status.OK_STATUS.getMessage(), null);
	
	/**
	 * 
	 * @param severity
	 * @param pluginID
	 * @param code
	 * @param message
	 * @param description
	 * @param exception
	 */
	public DetailedStatus(int severity, String pluginID, int code, String message, String description, Throwable exception) {
		super(severity, pluginID, code, message, description, exception);
	}
	
	/**
	 * 
	 * @param severity
	 * @param pluginID
	 * @param code
	 * @param message
	 * @param exception
	 */
	public DetailedStatus(int severity, String pluginID, int code, String message, Throwable exception) {
		super(severity, pluginID, code, message, exception);
	}
	
	/**
	 * A new status created based on an existing status
	 * @param status status used to create this status
	 */
	public DetailedStatus(final IStatus status) {
		super(status);
	}
	
	/**
	 * A new status created based on an existing status and operation report.
	 * @param status status used to create this status
	 * @param operationReport operation report used to create this status
	 */
	public DetailedStatus(IStatus status, IOperationReport operationReport) {
		super(status, operationReport);
	}

	/**
	 * Creates a new IDetailedStatus from the specified exception.  If the cause of the exception
	 * is a CoreException with a status we just preserve its status. For a TeamOperationCanceledException
	 * whose report holds an error, we return an error status with that error's summary and description.
	 * Otherwise we return a cancel status for canceled operations, or an error status, with the specified message.
	 */
	public static IDetailedStatus createFromException(String message, Throwable x) {
		// A CoreException cause with a status wins over everything else, so its original severity
		// and code are kept even for cancellations.
		if (x.getCause() instanceof CoreException && ((CoreException) x.getCause()).getStatus() != null) {
			return new DetailedStatus(((CoreException) x.getCause()).getStatus());
		}
		
		// A canceled team operation whose report holds an error is reported as ERROR with the
		// report's text, not as CANCEL, and the given message is ignored.
		if (x instanceof TeamOperationCanceledException) {
			IOperationReport report = ((TeamOperationCanceledException) x).getReport();
			IReportInfo i = WorkItemProcessUtils.getFirstErrorInfo(report);
			if (i != null) {
				return new DetailedStatus(IStatus.ERROR, "com.ibm.team.workitem.common", 2, i.getSummary(), i.getDescription(), x);
			}
		}
		// Only OperationCanceledException maps to CANCEL; every other throwable, including a
		// TeamOperationCanceledException without an error in its report, becomes ERROR with code
		// 2.
		int severity;
		if (x instanceof OperationCanceledException) {
			severity = IStatus.CANCEL;
		} else {
			severity = IStatus.ERROR;
		}
		return new DetailedStatus(severity, "com.ibm.team.workitem.common", 2, message, x);
	}

}
