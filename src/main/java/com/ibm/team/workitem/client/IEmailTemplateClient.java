package com.ibm.team.workitem.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateEvaluationResult;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateTestInstance;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 
 * This interface can be used to generate sample output for email templates
 * 
 * <p>Generated output includes: <ul>
 * <li> Email Template Subject </li>
 * <li> Plain text body. </li>
 * <li> Rendered HTML Body </li>
 * <li> Information about the work item used when generating the output. </li>
 * </ul>
 * </p>
 * 
 * @see {@link TemplateEvaluationResult}
 * @see {@link TemplateTestInstance}
 * 
 */
public interface IEmailTemplateClient {

	/**
	 * Evaluates one template test instance against the server and returns the subject, plain text
	 * body, rendered HTML body and the work item details used.
	 */
	public TemplateEvaluationResult generateOutputForTemplate(TemplateTestInstance testInstance, IProgressMonitor monitor) 
	throws TeamRepositoryException;
}
