// Stand-in for the links model: a link item holding copies of its source and target references.
package com.ibm.team.links.internal.links;

import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.ItemImpl;

public class LinkImpl extends ItemImpl implements ILink {

    static {
        LinksPackage.eINSTANCE.getClass();
    }

    // a new link (with a new item id) between the given references; a reference that is already in a link, or is no
    // ReferenceImpl, is copied
    public static ILink create(String linkTypeId, IReference source, IReference target) {
        LinkImpl link = (LinkImpl) EcoreUtil.create(LinksPackage.eINSTANCE.getLink());
        link.setItemId(UUID.generate());
        link.set("linkTypeId", linkTypeId); //$NON-NLS-1$
        ReferenceImpl sourceRef = own(source);
        sourceRef.setReferenceSide(ReferenceSide.SOURCE);
        link.set("sourceRef", sourceRef); //$NON-NLS-1$
        ReferenceImpl targetRef = own(target);
        targetRef.setReferenceSide(ReferenceSide.TARGET);
        link.set("targetRef", targetRef); //$NON-NLS-1$
        return link;
    }

    private static ReferenceImpl own(IReference reference) {
        if (reference instanceof ReferenceImpl && ((ReferenceImpl) reference).eContainer() == null) {
            return (ReferenceImpl) reference;
        }
        return ReferenceFactory.copy(reference);
    }

    public String getLinkTypeId() {
        return (String) get("linkTypeId"); //$NON-NLS-1$
    }

    public IReference getSourceRef() {
        return (IReference) get("sourceRef"); //$NON-NLS-1$
    }

    public IReference getTargetRef() {
        return (IReference) get("targetRef"); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return "Link[" + getLinkTypeId() + ": " + getSourceRef() + " -> " + getTargetRef() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
