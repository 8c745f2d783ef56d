// Stand-in for the work item template layer: what a new template is made of (its handle and work items).
package com.ibm.team.workitem.common.internal.template;

import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;

import java.util.ArrayList;
import java.util.List;

public class WorkItemTemplateDescriptor {

    private final IWorkItemTemplateHandle fHandle;
    private List<IWorkItem> fWorkItems = new ArrayList<IWorkItem>();

    public WorkItemTemplateDescriptor(IWorkItemTemplateHandle handle) {
        fHandle = handle;
    }

    public IWorkItemTemplateHandle getHandle() {
        return fHandle;
    }

    public List<IWorkItem> getWorkItems() {
        return fWorkItems;
    }

    public void setWorkItems(List<IWorkItem> workItems) {
        fWorkItems = new ArrayList<IWorkItem>(workItems);
    }
}
