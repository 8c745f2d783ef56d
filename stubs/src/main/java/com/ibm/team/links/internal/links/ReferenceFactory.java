// Stand-in for the links model: makes references (one class for item and URI references).
package com.ibm.team.links.internal.links;

import java.net.URI;

import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

public class ReferenceFactory implements IReferenceFactory {

    public IItemReference createReferenceToItem(IItemHandle item) {
        return createReferenceToItem(item, null);
    }

    public IItemReference createReferenceToItem(IItemHandle item, String comment) {
        ReferenceImpl reference = create(ReferenceType.ITEM, comment);
        reference.setReferencedItem(item instanceof IItem ? ((IItem) item).getItemHandle() : item);
        return reference;
    }

    public IURIReference createReferenceFromURI(URI uri, String comment) {
        ReferenceImpl reference = create(ReferenceType.URI, comment);
        reference.setUri(uri.toString());
        return reference;
    }

    // a detached reference with the details of the given one
    public static ReferenceImpl copy(IReference source) {
        if (source instanceof ReferenceImpl) {
            return EcoreUtil.copy((ReferenceImpl) source);
        }
        ReferenceImpl reference = create(source.isItemReference() ? ReferenceType.ITEM : ReferenceType.URI, source.getComment());
        if (source.isItemReference()) {
            reference.setReferencedItem(source instanceof Reference ? ((Reference) source).getReferencedItem() : ((IItemReference) source).getReferencedItem());
        } else {
            URI uri = source instanceof Reference ? ((Reference) source).getURI() : ((IURIReference) source).getURI();
            reference.setUri(uri.toString());
        }
        if (source.getExtraInfo() != null) {
            reference.setExtraInfo(source.getExtraInfo());
        }
        if (source.getContentType() != null) {
            reference.setContentType(source.getContentType());
        }
        return reference;
    }

    private static ReferenceImpl create(ReferenceType type, String comment) {
        ReferenceImpl reference = (ReferenceImpl) EcoreUtil.create(LinksPackage.eINSTANCE.getReference());
        reference.setInternalId(UUID.generate());
        reference.setReferenceType(type);
        if (comment != null) {
            reference.setComment(comment);
        }
        return reference;
    }
}
