// SKELETON
package com.ibm.team.workitem.common.internal.model;

public class Attachment {
}
