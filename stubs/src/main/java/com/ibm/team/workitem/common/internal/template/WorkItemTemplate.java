// Stand-in for the work item template layer: a template read from its XML content (with new work items made from it).
package com.ibm.team.workitem.common.internal.template;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;

import java.util.List;

public class WorkItemTemplate extends WorkItemTemplateHandle implements IWorkItemTemplate {

    private final String fContent;
    private final List<IWorkItem> fWorkItems;

    public WorkItemTemplate(String id, IProjectAreaHandle projectArea, String content, List<IWorkItem> workItems) {
        super(id, projectArea);
        fContent = content;
        fWorkItems = workItems;
    }

    public String getContent() {
        return fContent;
    }

    // new work items (not saved) with the attributes the template sets
    public List<IWorkItem> getWorkItems() {
        return fWorkItems;
    }
}
