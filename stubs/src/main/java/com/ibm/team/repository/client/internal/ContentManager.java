// Stand-in for the repository client layer: stores contents on the server (closing the given stream) and reads them back.
package com.ibm.team.repository.client.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public class ContentManager implements IContentManager {
    private final TeamRepository fRepository;

    public ContentManager(TeamRepository repository) {
        fRepository = repository;
    }

    public IContent storeContent(String contentType, String characterEncoding, InputStream content, UUID predecessorContentId,
            IProgressMonitor monitor) throws TeamRepositoryException {
        return storeContent(contentType, characterEncoding, LineDelimiter.LINE_DELIMITER_NONE, content, predecessorContentId, monitor);
    }

    /**
     * In this stub, predecessorContentId and the monitor are not used, and no progress is
     * reported. The whole stream is read into memory and stored as new bytes on the in-process
     * server.
     */
    public IContent storeContent(String contentType, String characterEncoding, LineDelimiter lineDelimiter, InputStream content,
            UUID predecessorContentId, IProgressMonitor monitor) throws TeamRepositoryException {
        byte[] bytes;
        try {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                content.transferTo(out);
                bytes = out.toByteArray();
            } finally {
                content.close();
            }
        } catch (IOException e) {
            throw new TeamRepositoryException("Cannot read the content to store", e); //$NON-NLS-1$
        }
        fRepository.checkLoggedIn();
        bytes = convertLineDelimiters(bytes, characterEncoding, lineDelimiter);
        UUID id = fRepository.server().storeContent(bytes);
        return new Content(id, contentType, bytes.length);
    }

    /**
     * The monitor is not used in this stub. The bytes are written to the destination in one call.
     */
    public void retrieveContent(IContent content, OutputStream destination, IProgressMonitor monitor) throws TeamRepositoryException {
        fRepository.checkLoggedIn();
        byte[] bytes = fRepository.server().retrieveContent(content.getContentId());
        if (bytes == null) {
            throw new ItemNotFoundException("The server has no content " + content.getContentId()); //$NON-NLS-1$
        }
        try {
            destination.write(bytes);
        } catch (IOException e) {
            throw new TeamRepositoryException("Cannot write the retrieved content", e); //$NON-NLS-1$
        }
    }

    private static byte[] convertLineDelimiters(byte[] bytes, String characterEncoding, LineDelimiter lineDelimiter) {
        String delimiter;
        switch (lineDelimiter == null ? LineDelimiter.LINE_DELIMITER_NONE : lineDelimiter) {
        case LINE_DELIMITER_LF:
            delimiter = "\n"; //$NON-NLS-1$
            break;
        case LINE_DELIMITER_CRLF:
            delimiter = "\r\n"; //$NON-NLS-1$
            break;
        case LINE_DELIMITER_CR:
            delimiter = "\r"; //$NON-NLS-1$
            break;
        case LINE_DELIMITER_PLATFORM:
            delimiter = System.lineSeparator();
            break;
        default:
            return bytes;
        }
        Charset charset = characterEncoding == null ? Charset.defaultCharset() : Charset.forName(characterEncoding);
        return new String(bytes, charset).replaceAll("\r\n|\r|\n", delimiter).getBytes(charset); //$NON-NLS-1$
    }
}
