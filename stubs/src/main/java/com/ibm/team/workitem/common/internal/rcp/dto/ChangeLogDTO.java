// Stand-in for the work item common layer: one entry of a work item's history, as HTML.
package com.ibm.team.workitem.common.internal.rcp.dto;

import com.ibm.team.repository.common.model.impl.ModelObject;

public class ChangeLogDTO extends ModelObject {

    ChangeLogDTO() {
    }

    public String getHtmlContent() {
        return (String) get("htmlContent"); //$NON-NLS-1$
    }

    public void setHtmlContent(String htmlContent) {
        set("htmlContent", htmlContent); //$NON-NLS-1$
    }
}
