// SKELETON
package com.ibm.team.workitem.common.internal;

public interface IEmailTemplateService {
}
