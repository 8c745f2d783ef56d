// Stand-in for the work item template layer: a template with its XML content.
package com.ibm.team.workitem.common.template;

public interface IWorkItemTemplate extends IWorkItemTemplateHandle {

    String getContent();
}
