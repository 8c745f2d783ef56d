// Stand-in for the work item common layer: the server's e-mail template service.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateEvaluationResult;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateTestInstance;

public interface IEmailTemplateService {

    TemplateEvaluationResult generateOutputForTemplate(TemplateTestInstance testInstance) throws TeamRepositoryException;
}
