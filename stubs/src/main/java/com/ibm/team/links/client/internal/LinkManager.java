// Stand-in for the links client layer: the link manager of one repository, asking the server's link service.
package com.ibm.team.links.client.internal;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.internal.LinkCollection;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;

public class LinkManager extends EventSource implements ILinkManager {

    private final IClientLibraryContext fContext;

    public LinkManager(IClientLibraryContext context) {
        fContext = context;
    }

    public IReferenceFactory referenceFactory() {
        return IReferenceFactory.INSTANCE;
    }

    public ILinkQueryPage findLinks(IReference reference, IProgressMonitor monitor) throws TeamRepositoryException {
        return find(null, new IReference[] { reference });
    }

    public ILinkQueryPage findLinks(IItemReference reference, IProgressMonitor monitor) throws TeamRepositoryException {
        return find(null, new IReference[] { reference });
    }

    public ILinkQueryPage findLinks(IItemReference[] references, IProgressMonitor monitor) throws TeamRepositoryException {
        return find(null, references);
    }

    public ILinkQueryPage findLinks(String[] linkTypeIds, IItemReference[] references, IProgressMonitor monitor) throws TeamRepositoryException {
        return find(linkTypeIds, references);
    }

    /**
     * Every matching link comes back in one page here, while the real link manager hands results
     * over in pages and fetches later pages from the server as they are needed.
     */
    private ILinkQueryPage find(String[] linkTypeIds, IReference[] references) throws TeamRepositoryException {
        ILinkService service = (ILinkService) fContext.getServiceInterface(ILinkService.class);
        final LinkCollection links = new LinkCollection();
        for (ILink link : service.findLinks(linkTypeIds, references)) {
            setOrigin(link);
            setOrigin(link.getSourceRef());
            setOrigin(link.getTargetRef());
            links.add(link);
        }
        return new ILinkQueryPage() {
            public ILinkCollection getAllLinksFromHereOn() {
                return links;
            }
        };
    }

    private void setOrigin(IReference reference) {
        if (reference instanceof IItemReference) {
            setOrigin(((IItemReference) reference).getReferencedItem());
        }
    }

    private void setOrigin(IItemHandle item) {
        if (item instanceof ItemHandle && item.getOrigin() == null) {
            ((ItemHandle) item).setOrigin(fContext.teamRepository());
        }
    }
}
