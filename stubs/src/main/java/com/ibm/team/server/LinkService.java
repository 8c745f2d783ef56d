// Stand-in for the team server: the link service (links are items of the item store).
package com.ibm.team.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.model.impl.ItemType;

public class LinkService implements ILinkService {
    private final Server fServer;

    public LinkService(Server server) {
        fServer = server;
    }

    public ILink[] findLinks(String[] linkTypeIds, IReference[] references) {
        List<ILink> result = new ArrayList<ILink>();
        for (IItem item : fServer.fetchAll(ItemType.of(LinksPackage.eINSTANCE.getLink()), null)) {
            ILink link = (ILink) item;
            if (linkTypeIds != null && !Arrays.asList(linkTypeIds).contains(link.getLinkTypeId())) {
                continue;
            }
            for (IReference reference : references) {
                if (sameTarget(reference, link.getSourceRef()) || sameTarget(reference, link.getTargetRef())) {
                    result.add(link);
                    break;
                }
            }
        }
        return result.toArray(new ILink[result.size()]);
    }

    private static boolean sameTarget(IReference a, IReference b) {
        if (a.isItemReference() && b.isItemReference()) {
            return ((IItemReference) a).getReferencedItem().sameItemId(((IItemReference) b).getReferencedItem());
        }
        return a.isURIReference() && b.isURIReference() && ((IURIReference) a).getURI().equals(((IURIReference) b).getURI());
    }
}
