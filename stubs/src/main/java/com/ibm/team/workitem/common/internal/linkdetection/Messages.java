// SKELETON
package com.ibm.team.workitem.common.internal.linkdetection;

public class Messages {
}
