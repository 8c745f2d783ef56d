// SKELETON
package com.ibm.team.workitem.common.internal.model.impl;

public class ApprovalDescriptorImpl {
}
