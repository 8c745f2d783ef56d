// SKELETON
package com.ibm.team.workitem.common.internal.template;

public class WorkItemTemplateSerializable {
}
