// Stand-in for the team server: the image content service (images are process attachments: processattachment/<project area id>/<path>).
package com.ibm.team.server;

import org.eclipse.emf.common.util.URI;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.workitem.common.internal.model.IImageContentService;

public class ImageContentService implements IImageContentService {
    private static final String PROCESS_ATTACHMENT = "processattachment/"; //$NON-NLS-1$

    private final Server fServer;

    public ImageContentService(Server server) {
        fServer = server;
    }

    // the path may be the service's relative location (service/<interface>/...), percent-encoded, and carry a query (decorations are not drawn); null if there is no such image
    public TeamContent get(String path) {
        String name = IImageContentService.class.getName() + "/"; //$NON-NLS-1$
        path = path.substring(path.indexOf(name) < 0 ? 0 : path.indexOf(name) + name.length()).replaceFirst("\\?.*", ""); //$NON-NLS-1$ //$NON-NLS-2$
        if (!path.startsWith(PROCESS_ATTACHMENT)) {
            return null;
        }
        String rest = path.substring(PROCESS_ATTACHMENT.length());
        int slash = rest.indexOf('/');
        for (IItem item : fServer.fetchAll(IProcessAttachment.ITEM_TYPE, null)) {
            IProcessAttachment attachment = (IProcessAttachment) item;
            if (slash > 0 && attachment.getProjectArea().getItemId().getUuidValue().equals(rest.substring(0, slash))
                    && attachment.getPath().equals(URI.decode(rest.substring(slash)))) {
                return new TeamContent(fServer.retrieveContent(attachment.getContent().getContentId()));
            }
        }
        return null;
    }
}
