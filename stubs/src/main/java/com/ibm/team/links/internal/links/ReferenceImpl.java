// Stand-in for the links model: a reference (EMF helper) to an item or to a URI; its link is the item containing it.
package com.ibm.team.links.internal.links;

import java.net.URI;

import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.model.impl.HelperImpl;

public class ReferenceImpl extends HelperImpl implements Reference, IItemReference, IURIReference {

    static {
        LinksPackage.eINSTANCE.getClass();
    }

    public boolean isItemReference() {
        return getReferenceType() == ReferenceType.ITEM;
    }

    public boolean isURIReference() {
        return getReferenceType() == ReferenceType.URI;
    }

    public ILink getLink() {
        return eContainer() instanceof ILink ? (ILink) eContainer() : null;
    }

    public Object resolve() {
        return isItemReference() ? getReferencedItem() : getURI();
    }

    public IReference makeClone() {
        return EcoreUtil.copy(this);
    }

    public boolean sameDetailsAs(IReference other) {
        return sameDetailsExcludingCommentAs(other) && equal(getComment(), other.getComment());
    }

    public boolean sameDetailsExcludingCommentAs(IReference other) {
        if (other == null || other.isItemReference() != isItemReference() || other.isURIReference() != isURIReference()) {
            return false;
        }
        if (isItemReference()) {
            IItemHandle item = other instanceof Reference ? ((Reference) other).getReferencedItem() : ((IItemReference) other).getReferencedItem();
            if (item == null ? getReferencedItem() != null : !item.sameItemId(getReferencedItem())) {
                return false;
            }
        } else {
            URI uri = other instanceof Reference ? ((Reference) other).getURI() : ((IURIReference) other).getURI();
            if (!equal(uri, getURI())) {
                return false;
            }
        }
        return equal(getExtraInfo(), other.getExtraInfo()) && equal(getContentType(), other.getContentType());
    }

    public URI createURI() {
        if (!isItemReference()) {
            return getURI();
        }
        IItemHandle item = getReferencedItem();
        String repositoryURI = item.getOrigin() instanceof ITeamRepository ? ((ITeamRepository) item.getOrigin()).getRepositoryURI() : null;
        Location location = Location.itemLocation(item, repositoryURI, getExtraInfo(), null);
        return repositoryURI != null ? location.toAbsoluteUri() : location.toRelativeUri();
    }

    public URI getURI() {
        String uri = getUri();
        return uri != null ? URI.create(uri) : null;
    }

    public IItemHandle getReferencedItem() {
        return (IItemHandle) get("referencedItem"); //$NON-NLS-1$
    }

    public void setReferencedItem(IItemHandle value) {
        set("referencedItem", value); //$NON-NLS-1$
    }

    public void unsetReferencedItem() {
        unset("referencedItem"); //$NON-NLS-1$
    }

    public boolean isSetReferencedItem() {
        return isSet("referencedItem"); //$NON-NLS-1$
    }

    public String getUri() {
        return (String) get("uri"); //$NON-NLS-1$
    }

    public void setUri(String value) {
        set("uri", value); //$NON-NLS-1$
    }

    public void unsetUri() {
        unset("uri"); //$NON-NLS-1$
    }

    public boolean isSetUri() {
        return isSet("uri"); //$NON-NLS-1$
    }

    public ReferenceType getReferenceType() {
        return (ReferenceType) get("referenceType"); //$NON-NLS-1$
    }

    public void setReferenceType(ReferenceType value) {
        set("referenceType", value); //$NON-NLS-1$
    }

    public void unsetReferenceType() {
        unset("referenceType"); //$NON-NLS-1$
    }

    public boolean isSetReferenceType() {
        return isSet("referenceType"); //$NON-NLS-1$
    }

    public ReferenceSide getReferenceSide() {
        return (ReferenceSide) get("referenceSide"); //$NON-NLS-1$
    }

    public void setReferenceSide(ReferenceSide value) {
        set("referenceSide", value); //$NON-NLS-1$
    }

    public void unsetReferenceSide() {
        unset("referenceSide"); //$NON-NLS-1$
    }

    public boolean isSetReferenceSide() {
        return isSet("referenceSide"); //$NON-NLS-1$
    }

    public String getComment() {
        return (String) get("comment"); //$NON-NLS-1$
    }

    public void setComment(String value) {
        set("comment", value); //$NON-NLS-1$
    }

    public void unsetComment() {
        unset("comment"); //$NON-NLS-1$
    }

    public boolean isSetComment() {
        return isSet("comment"); //$NON-NLS-1$
    }

    public String getExtraInfo() {
        return (String) get("extraInfo"); //$NON-NLS-1$
    }

    public void setExtraInfo(String value) {
        set("extraInfo", value); //$NON-NLS-1$
    }

    public void unsetExtraInfo() {
        unset("extraInfo"); //$NON-NLS-1$
    }

    public boolean isSetExtraInfo() {
        return isSet("extraInfo"); //$NON-NLS-1$
    }

    public String getContentType() {
        return (String) get("contentType"); //$NON-NLS-1$
    }

    public void setContentType(String value) {
        set("contentType", value); //$NON-NLS-1$
    }

    public void unsetContentType() {
        unset("contentType"); //$NON-NLS-1$
    }

    public boolean isSetContentType() {
        return isSet("contentType"); //$NON-NLS-1$
    }

    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter) {
        return adapter.isInstance(this) ? this : null;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "Reference[" + (isItemReference() ? getReferencedItem() : getUri()) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
