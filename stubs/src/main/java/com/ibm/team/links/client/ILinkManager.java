// Stand-in for the links client layer: finds links through the server and announces link events (save/delete) to listeners.
package com.ibm.team.links.client;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILinkManager extends IEventSource {

    IReferenceFactory referenceFactory();

    ILinkQueryPage findLinks(IReference reference, IProgressMonitor monitor) throws TeamRepositoryException;

    ILinkQueryPage findLinks(IItemReference reference, IProgressMonitor monitor) throws TeamRepositoryException;

    ILinkQueryPage findLinks(IItemReference[] references, IProgressMonitor monitor) throws TeamRepositoryException;

    // links of the given types only (all types when linkTypeIds is null)
    ILinkQueryPage findLinks(String[] linkTypeIds, IItemReference[] references, IProgressMonitor monitor) throws TeamRepositoryException;
}
