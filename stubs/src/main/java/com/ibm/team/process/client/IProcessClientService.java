// Stand-in for the process client layer: runs operations under process control and finds process areas.
package com.ibm.team.process.client;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProcessClientService {

    // asks for complete items (compared by identity)
    Collection<String> ALL_PROPERTIES = Collections.unmodifiableList(Collections.singletonList("*")); //$NON-NLS-1$

    // runs the runnable at once; a report with an error ends it with a TeamOperationCanceledException
    IOperationReport execute(ProcessRunnable runnable, String operationName, IProgressMonitor monitor) throws TeamRepositoryException;

    // the project or team area the URI names (by item location, item id or name), null if none
    IProcessArea findProcessArea(URI areaURI, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;

    IClientProcess getClientProcess(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException;
}
