// Stand-in for the team server: the attachment content service (the current content of an attachment, by its item id).
package com.ibm.team.server;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.workitem.common.internal.model.IAttachmentContentService;
import com.ibm.team.workitem.common.model.IAttachment;

public class AttachmentContentService implements IAttachmentContentService {
    private final Server fServer;

    public AttachmentContentService(Server server) {
        fServer = server;
    }

    // the path is the attachment's item id
    public TeamContent get(String path) throws ItemNotFoundException {
        return new TeamContent(content(fServer, UUID.valueOf(path)));
    }

    static byte[] content(Server server, UUID attachmentId) throws ItemNotFoundException {
        Object attachment = server.fetchCurrent(attachmentId, null);
        byte[] bytes = attachment instanceof IAttachment && ((IAttachment) attachment).getContent() != null
                ? server.retrieveContent(((IAttachment) attachment).getContent().getContentId()) : null;
        if (bytes == null) {
            throw new ItemNotFoundException("The server has no attachment content " + attachmentId); //$NON-NLS-1$
        }
        return bytes;
    }
}
