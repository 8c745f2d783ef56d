// Stand-in for the work item common layer: a status with a description and the process operation report.
package com.ibm.team.workitem.common.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.workitem.common.ICommonDetailedStatus;

public class CommonDetailedStatus extends Status implements ICommonDetailedStatus {

    private final String fDescription;
    private final IOperationReport fOperationReport;

    public CommonDetailedStatus(int severity, String pluginId, int code, String message, String description, Throwable exception) {
        super(severity, pluginId, code, message, exception);
        fDescription = description;
        fOperationReport = null;
    }

    public CommonDetailedStatus(int severity, String pluginId, int code, String message, Throwable exception) {
        this(severity, pluginId, code, message, null, exception);
    }

    public CommonDetailedStatus(IStatus status) {
        this(status, null);
    }

    public CommonDetailedStatus(IStatus status, IOperationReport operationReport) {
        super(status.getSeverity(), status.getPlugin(), status.getCode(), status.getMessage(), status.getException());
        fDescription = status instanceof ICommonDetailedStatus ? ((ICommonDetailedStatus) status).getDescription() : null;
        fOperationReport = operationReport;
    }

    public String getDescription() {
        return fDescription;
    }

    public IOperationReport getOperationReport() {
        return fOperationReport;
    }
}
