// Stand-in for the work item common layer: the server's answer for one saved item.
package com.ibm.team.workitem.common.internal.rcp.dto;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.model.impl.ModelObject;
import com.ibm.team.workitem.common.model.IAttachment;

public class SaveResultDTO extends ModelObject {

    SaveResultDTO() {
    }

    public IAuditable getUpdatedState() {
        return (IAuditable) get("updatedState"); //$NON-NLS-1$
    }

    public void setUpdatedState(IAuditable updatedState) {
        set("updatedState", updatedState); //$NON-NLS-1$
    }

    public List<IAttachment> getUpdatedAttachments() {
        return list("updatedAttachments"); //$NON-NLS-1$
    }

    public List<ILink> getUpdatedLinks() {
        return list("updatedLinks"); //$NON-NLS-1$
    }

    public IStatus getStatus() {
        return (IStatus) get("status"); //$NON-NLS-1$
    }

    public void setStatus(IStatus status) {
        set("status", status); //$NON-NLS-1$
    }

    public IOperationReport getOperationReport() {
        return (IOperationReport) get("operationReport"); //$NON-NLS-1$
    }

    public void setOperationReport(IOperationReport report) {
        set("operationReport", report); //$NON-NLS-1$
    }
}
