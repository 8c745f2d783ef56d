// Stand-in for the work item template layer: names a template by its id within a project area.
package com.ibm.team.workitem.common.template;

import com.ibm.team.process.common.IProjectAreaHandle;

public interface IWorkItemTemplateHandle {

    String getId();

    IProjectAreaHandle getProjectArea();
}
