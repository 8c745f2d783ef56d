// Stand-in for the process advice layer: an operation that advisors look at before it runs.
package com.ibm.team.process.common.advice;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AdvisableOperation {

    private final String fOperationId;
    private final IProcessArea fProcessArea;

    /**
     * Ignores operationData, unlike the library class, whose getOperationData returns it.
     */
    protected AdvisableOperation(String operationId, Object operationData, IProcessArea processArea) {
        fOperationId = operationId;
        fProcessArea = processArea;
    }

    public String getOperationId() {
        return fOperationId;
    }

    public IProcessArea getProcessArea() {
        return fProcessArea;
    }

    public abstract void run(IProgressMonitor monitor) throws TeamRepositoryException;
}
