// Stand-in for the work item template layer: a template read from its XML content.
package com.ibm.team.workitem.common.internal.template;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;

public class WorkItemTemplate extends WorkItemTemplateHandle implements IWorkItemTemplate {

    private final String fContent;

    public WorkItemTemplate(String id, IProjectAreaHandle projectArea, String content) {
        super(id, projectArea);
        fContent = content;
    }

    public String getContent() {
        return fContent;
    }
}
