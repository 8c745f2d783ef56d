// Stand-in for the process model: the EMF implementation of process attachments.
package com.ibm.team.process.internal.common.model;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

public class ProcessAttachmentImpl extends AuditableImpl implements IProcessAttachment {

    static {
        ProcessPackage.eINSTANCE.getClass();
    }

    public String getPath() {
        return (String) get("path"); //$NON-NLS-1$
    }

    public IProjectAreaHandle getProjectArea() {
        return (IProjectAreaHandle) get("projectArea"); //$NON-NLS-1$
    }

    public void setProjectArea(IProjectAreaHandle projectArea) {
        set("projectArea", projectArea); //$NON-NLS-1$
    }

    public IContent getContent() {
        return (IContent) get("content"); //$NON-NLS-1$
    }

    public void setContent(IContent content) {
        set("content", content); //$NON-NLS-1$
    }
}
