// Stand-in for the work item common layer: the server's answer for one deleted item.
package com.ibm.team.workitem.common.internal.rcp.dto;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.model.impl.ModelObject;

public class StatusResultDTO extends ModelObject {

    StatusResultDTO() {
    }

    public int getSeverity() {
        Integer severity = (Integer) get("severity"); //$NON-NLS-1$
        return severity != null ? severity.intValue() : 0;
    }

    public void setSeverity(int severity) {
        set("severity", Integer.valueOf(severity)); //$NON-NLS-1$
    }

    public String getMessage() {
        return (String) get("message"); //$NON-NLS-1$
    }

    public void setMessage(String message) {
        set("message", message); //$NON-NLS-1$
    }

    public IOperationReport getOperationReport() {
        return (IOperationReport) get("operationReport"); //$NON-NLS-1$
    }

    public void setOperationReport(IOperationReport report) {
        set("operationReport", report); //$NON-NLS-1$
    }
}
