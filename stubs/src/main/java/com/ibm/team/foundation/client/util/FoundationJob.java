// Stand-in for the foundation client layer: a job whose work runs in runProtected, failures becoming its status.
package com.ibm.team.foundation.client.util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class FoundationJob extends Job {

    public FoundationJob(String name) {
        super(name);
    }

    @Override
    protected final IStatus run(IProgressMonitor monitor) {
        try {
            IStatus status = runProtected(monitor);
            return status != null ? status : Status.OK_STATUS;
        } catch (OperationCanceledException e) {
            return Status.CANCEL_STATUS;
        } catch (CoreException e) {
            return e.getStatus();
        } catch (Exception e) {
            return new Status(IStatus.ERROR, "com.ibm.team.foundation.client", e.getMessage() != null ? e.getMessage() : e.toString(), e); //$NON-NLS-1$
        }
    }

    protected abstract IStatus runProtected(IProgressMonitor monitor) throws Exception;
}
