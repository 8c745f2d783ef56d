// Stand-in for the repository client layer: stores and retrieves contents (bytes) on the server.
package com.ibm.team.repository.client;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IContentManager {
    IContent storeContent(String contentType, String characterEncoding, InputStream content, UUID predecessorContentId,
            IProgressMonitor monitor) throws TeamRepositoryException;

    IContent storeContent(String contentType, String characterEncoding, LineDelimiter lineDelimiter, InputStream content,
            UUID predecessorContentId, IProgressMonitor monitor) throws TeamRepositoryException;

    void retrieveContent(IContent content, OutputStream destination, IProgressMonitor monitor) throws TeamRepositoryException;
}
