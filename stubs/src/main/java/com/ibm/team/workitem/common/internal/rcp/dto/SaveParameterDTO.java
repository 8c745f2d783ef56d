// Stand-in for the work item common layer: what is sent to save one item (the item, its link changes, attachments).
package com.ibm.team.workitem.common.internal.rcp.dto;

import java.util.List;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.model.impl.ModelObject;
import com.ibm.team.workitem.common.model.IAttachment;

public class SaveParameterDTO extends ModelObject {

    SaveParameterDTO() {
    }

    public IAuditable getItem() {
        return (IAuditable) get("item"); //$NON-NLS-1$
    }

    public void setItem(IAuditable item) {
        set("item", item); //$NON-NLS-1$
    }

    public String getWorkflowAction() {
        return (String) get("workflowAction"); //$NON-NLS-1$
    }

    public void setWorkflowAction(String workflowAction) {
        set("workflowAction", workflowAction); //$NON-NLS-1$
    }

    public List<String> getAdditionalSaveParameters() {
        return list("additionalSaveParameters"); //$NON-NLS-1$
    }

    public List<IAttachment> getAttachments() {
        return list("attachments"); //$NON-NLS-1$
    }

    // the links (ILink) the save creates and deletes
    public List<Object> getCreatedLinks() {
        return list("createdLinks"); //$NON-NLS-1$
    }

    public List<Object> getDeletedLinks() {
        return list("deletedLinks"); //$NON-NLS-1$
    }
}
