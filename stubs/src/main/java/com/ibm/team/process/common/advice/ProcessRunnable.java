// Stand-in for the process advice layer: work run under process control, answering its operation report.
package com.ibm.team.process.common.advice;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class ProcessRunnable {

    public abstract IOperationReport run(IProgressMonitor monitor) throws TeamRepositoryException;
}
