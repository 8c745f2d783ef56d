/*
 * Deletes a batch of work item attachments through the work item repository service, packaged as a
 * process runnable. One constructor wraps a single handle in a one-element list and the other
 * takes a list directly. run makes the service call inside a cancelable service call and always
 * returns a null report. dispose drops the list, after which run does nothing.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.model.IAttachmentHandle;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class AttachmentDeleteRunnable extends ProcessRunnable {

	private final IClientLibraryContext fContext;
	private List<IAttachmentHandle> fAttachments;

	public AttachmentDeleteRunnable(IAttachmentHandle attachment, IClientLibraryContext context) {
		this(Collections.singletonList(attachment), context);
	}

	public AttachmentDeleteRunnable(List<IAttachmentHandle> attachments, IClientLibraryContext context) {
		super();
		this.fContext = context;
		this.fAttachments = attachments;
	}

	@Override
    public IOperationReport run(IProgressMonitor monitor) throws TeamRepositoryException {
		this.fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<Object>() {
			public Object run(IProgressMonitor aMonitor) throws TeamRepositoryException {
				final IWorkItemRepositoryService srv = (IWorkItemRepositoryService) AttachmentDeleteRunnable.this.fContext.getServiceInterface(IWorkItemRepositoryService.class);
				// A null list (after dispose) or an empty one skips the service call entirely, so
				// no empty delete request is ever sent.
				if (AttachmentDeleteRunnable.this.fAttachments != null && !AttachmentDeleteRunnable.this.fAttachments.isEmpty()) {
					srv.deleteAttachments(AttachmentDeleteRunnable.this.fAttachments.toArray(new IAttachmentHandle[AttachmentDeleteRunnable.this.fAttachments.size()]));
				}
				return null;
			}
		}, monitor);
		
		return null;
	}

    public void dispose() {
		this.fAttachments = null;
	}

	@Override
	public boolean equals(Object object) {

		// Equality ignores the attachment list, so any two instances of this class are equal even
		// when they would delete different attachments.
		if (object == null || object.getClass() != this.getClass()) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {

		// Matches equals by hashing the class alone, so every instance has the same hash code.
		return this.getClass().hashCode();
	}
}
