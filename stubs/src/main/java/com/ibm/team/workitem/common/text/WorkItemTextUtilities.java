// SKELETON
package com.ibm.team.workitem.common.text;

public class WorkItemTextUtilities {
}
