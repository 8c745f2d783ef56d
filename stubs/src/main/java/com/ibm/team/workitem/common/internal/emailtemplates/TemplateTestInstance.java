// Stand-in for the work item common layer: an e-mail template to try out on a work item.
package com.ibm.team.workitem.common.internal.emailtemplates;

import com.ibm.team.workitem.common.model.IWorkItemHandle;

public class TemplateTestInstance {

    private final String fTemplate;
    private final IWorkItemHandle fWorkItem;

    public TemplateTestInstance(String template, IWorkItemHandle workItem) {
        fTemplate = template;
        fWorkItem = workItem;
    }

    public String getTemplate() {
        return fTemplate;
    }

    public IWorkItemHandle getWorkItem() {
        return fWorkItem;
    }

    // The transfer form is a copy, as sent to the server.
    public TemplateTestInstance toDTO() {
        return new TemplateTestInstance(fTemplate, fWorkItem);
    }
}
