// SKELETON
package com.ibm.team.workitem.common.template;

public interface IWorkItemTemplate {
}
