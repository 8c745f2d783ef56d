/*
 * Client-side entry point for evaluating an email template against a test instance. The client
 * library context is wrapped in a ClientServiceContext. Each call looks up IEmailTemplateService
 * inside a ServiceRunnable, sends the test instance as a DTO, and converts the returned DTO back
 * into a TemplateEvaluationResult. The runnable goes through callCancelableService, so the
 * progress monitor can cancel the remote call.
 */
package com.ibm.team.workitem.client.internal.emailTemplates;

import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IEmailTemplateClient;
import com.ibm.team.workitem.client.internal.ClientServiceContext;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.IEmailTemplateService;
import com.ibm.team.workitem.common.internal.ServiceRunnable;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateEvaluationResult;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateTestInstance;

import org.eclipse.core.runtime.IProgressMonitor;

public class EmailTemplateClient implements IEmailTemplateClient {

    private final ICommonServiceContext fContext;

    public EmailTemplateClient(IClientLibraryContext context) {
        // A null context is rejected here, rather than failing later inside the service lookup.
        if (context == null) {
            throw new IllegalArgumentException(""); //$NON-NLS-1$
        }

        fContext = new ClientServiceContext(context);
    }

    public IEmailTemplateService getService() throws TeamRepositoryException {
        // Looked up on every call rather than cached. A missing service becomes a
        // TeamRepositoryException instead of a later NullPointerException.
        IEmailTemplateService emailTemplateService = fContext.getService(IEmailTemplateService.class);
        if (emailTemplateService == null) {
            throw new TeamRepositoryException("Could not get service"); //$NON-NLS-1$
        }
        return emailTemplateService;
    }

    @Override
    public TemplateEvaluationResult generateOutputForTemplate(final TemplateTestInstance testInstance,
            IProgressMonitor monitor) throws TeamRepositoryException {

        // getService runs inside the runnable, so a failed lookup surfaces through the same
        // cancelable call as a failure of the remote operation.
        ServiceRunnable<TemplateEvaluationResult> runnable = new ServiceRunnable<TemplateEvaluationResult>() {
            @Override
            public TemplateEvaluationResult run() throws TeamRepositoryException {
                return TemplateEvaluationResult.fromDTO(getService().generateOutputForTemplate(testInstance.toDTO()));
            }
        };
        return fContext.callCancelableService(runnable, monitor);
    }

}
