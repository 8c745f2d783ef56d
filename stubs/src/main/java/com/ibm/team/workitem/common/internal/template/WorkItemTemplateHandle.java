// Stand-in for the work item template layer: a template handle (id and project area).
package com.ibm.team.workitem.common.internal.template;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;

public class WorkItemTemplateHandle implements IWorkItemTemplateHandle {

    private final String fId;
    private final IProjectAreaHandle fProjectArea;

    public WorkItemTemplateHandle(String id, IProjectAreaHandle projectArea) {
        fId = id;
        fProjectArea = projectArea;
    }

    public String getId() {
        return fId;
    }

    public IProjectAreaHandle getProjectArea() {
        return fProjectArea;
    }
}
