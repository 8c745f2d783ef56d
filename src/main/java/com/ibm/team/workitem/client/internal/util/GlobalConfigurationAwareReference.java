package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.calm.foundation.common.internal.linking.ConfigurationManagementUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.links.internal.links.ReferenceSide;
import com.ibm.team.links.internal.links.ReferenceType;
import com.ibm.team.repository.common.IHelperType;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * This class wraps {@link Reference}, and provides global configuration-awareness to {@link Reference}.
 * The wrapper delegates all the {@link Reference} operations to the {@link Reference} it wraps, except {@link Reference#getURI()}.
 * If this {@link Reference} instance has a configuration context defined, then the URI returned by {@link Reference#getURI()} of the wrapped {@link Reference}
 * is appended with the global configuration-specific configuration context ("gc"). Otherwise the returned URI is same as the one returned by {@link Reference#getURI()}
 * of the wrapped {@link Reference}.
 * <p>
 * Since this class is a wrapper, two instances would be equal if their wrapped {@link Reference}s are equal and their configuration contexts are equal.
 */
public class GlobalConfigurationAwareReference implements Reference {

    /**
     * The global configuration context for builder
     */
    protected String fGc = null;

    /**
     * The {@link Reference} instance it wraps
     */
    protected Reference fRef = null;

    /**
     * Creates an instance of {@link GlobalConfigurationAwareReference} by setting the wrapped {@link Reference} and global configuration context
     * @param reference
     *            The {@link Reference} instance to wrap around
     * @param gc
     *            The global configuration context for builder
     */
    public GlobalConfigurationAwareReference(Reference reference, String gc) {
        fRef = reference;
        fGc = gc;
    }

    /**
     * The configuration context compares null-safely, so two wrappers with no context are equal
     * when their references are equal. The reference comparison is not null-safe: a wrapper
     * holding a null reference throws here.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GlobalConfigurationAwareReference) {
            GlobalConfigurationAwareReference wrapper = (GlobalConfigurationAwareReference)obj;
            // Equality is checked only against other wrappers. A bare Reference is never equal to
            // a wrapper, even when it is the same reference the wrapper holds.
            return (wrapper.getReference().equals(getReference()) && (getGc() == null ? wrapper.getGc() == null : getGc().equals(wrapper.getGc())));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Both fields feed the hash the same way they feed equals, so equal wrappers hash equally.
        // A null field contributes 0.
        final int prime = 17;
        int result = 1;
        result = prime * result + ((fRef == null) ? 0 : fRef.hashCode());
        result = prime * result + ((fGc == null) ? 0 : fGc.hashCode());
        return result;
    }

    /**
     * Returns the {@link Reference} that is wrapped
     * @return
     *            {@link Reference} that this class wraps
     */
    protected Reference getReference() {
        return fRef;
    }

    /**
     * Returns the global configuration context for {@link Reference} of the builder
     * @return
     *            global configuration context for {@link Reference} of the builder
     */
    protected String getGc() {
        return fGc;
    }

    /**
     * This method is same as {@link Reference#getURI()}, except that if configuration (global) context is defined in this {@link Reference} instance,
     * then the returned URI is appended with the configuration (global) context.
     */
    @Override
    public URI getURI() {
        // This result is returned unchanged when there is no context, or when the extended string
        // cannot be parsed as a URI.
        URI result = fRef.getURI();
        if (fGc != null) {
            try {
                // Only getURI adds the configuration parameter. getUri and createURI pass straight
                // through to the wrapped reference and return the plain, unextended value.
                String resourceUri = ConfigurationManagementUtil.appendConfigurationURIParameter(fRef.getURI().toString(), fGc, false);
                result = new URI(resourceUri);
            } catch (URISyntaxException e) {
                // fall back to the URI of the wrapped reference
            }
        }
        return result;
    }

    @Override
    public String getComment() {
        return fRef.getComment();
    }

    @Override
    public String getExtraInfo() {
        return fRef.getExtraInfo();
    }

    @Override
    public Object resolve() {
        return fRef.resolve();
    }

    @Override
    public IReference makeClone() {
        // The clone comes from the wrapped reference and is not wrapped, so it does not carry the
        // configuration context.
        return fRef.makeClone();
    }

    @Override
    public boolean sameDetailsAs(IReference linkReference) {
        // These comparisons delegate to the wrapped reference and ignore the configuration
        // context, unlike equals.
        return fRef.sameDetailsAs(linkReference);
    }

    @Override
    public boolean sameDetailsExcludingCommentAs(IReference linkReference) {
        return fRef.sameDetailsExcludingCommentAs(linkReference);
    }

    @Override
    public URI createURI() {
        return fRef.createURI();
    }

    @Override
    public boolean isItemReference() {
        return fRef.isItemReference();
    }

    @Override
    public boolean isURIReference() {
        return fRef.isURIReference();
    }

    @Override
    public ILink getLink() {
        return fRef.getLink();
    }

    @Override
    public String getContentType() {
        return fRef.getContentType();
    }

    @Override
    public UUID getInternalId() {
        return fRef.getInternalId();
    }

    @Override
    public void setInternalId(UUID value) {
        // All setters change the wrapped reference, so the change is also visible to anyone else
        // holding that reference.
        fRef.setInternalId(value);
    }

    @Override
    public void unsetInternalId() {
        fRef.unsetInternalId();
    }

    @Override
    public boolean isSetInternalId() {
        return fRef.isSetInternalId();
    }

    @Override
    public IHelperType getHelperType() {
        return fRef.getHelperType();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getAdapter(Class adapter) {
        return fRef.getAdapter(adapter);
    }

    @Override
    public String getUri() {
        return fRef.getUri();
    }

    @Override
    public void setUri(String value) {
        fRef.setUri(value);
    }

    @Override
    public void unsetUri() {
        fRef.unsetUri();
    }

    @Override
    public boolean isSetUri() {
        return fRef.isSetUri();
    }

    @Override
    public ReferenceType getReferenceType() {
        return fRef.getReferenceType();
    }

    @Override
    public void setReferenceType(ReferenceType value) {
        fRef.setReferenceType(value);
    }

    @Override
    public void unsetReferenceType() {
        fRef.unsetReferenceType();
    }

    @Override
    public boolean isSetReferenceType() {
        return fRef.isSetReferenceType();
    }

    @Override
    public IItemHandle getReferencedItem() {
        return fRef.getReferencedItem();
    }

    @Override
    public void setReferencedItem(IItemHandle value) {
        fRef.setReferencedItem(value);
    }

    @Override
    public void unsetReferencedItem() {
        fRef.unsetReferencedItem();
    }

    @Override
    public boolean isSetReferencedItem() {
        return fRef.isSetReferencedItem();
    }

    @Override
    public void setComment(String value) {
        fRef.setComment(value);
    }

    @Override
    public void unsetComment() {
        fRef.unsetComment();
    }

    @Override
    public boolean isSetComment() {
        return fRef.isSetComment();
    }

    @Override
    public ReferenceSide getReferenceSide() {
        return fRef.getReferenceSide();
    }

    @Override
    public void setReferenceSide(ReferenceSide value) {
        fRef.setReferenceSide(value);
    }

    @Override
    public void unsetReferenceSide() {
        fRef.unsetReferenceSide();
    }

    @Override
    public boolean isSetReferenceSide() {
        return fRef.isSetReferenceSide();
    }

    @Override
    public void setExtraInfo(String value) {
        fRef.setExtraInfo(value);
    }

    @Override
    public void unsetExtraInfo() {
        fRef.unsetExtraInfo();
    }

    @Override
    public boolean isSetExtraInfo() {
        return fRef.isSetExtraInfo();
    }

    @Override
    public void setContentType(String value) {
        fRef.setContentType(value);
    }

    @Override
    public void unsetContentType() {
        fRef.unsetContentType();
    }

    @Override
    public boolean isSetContentType() {
        return fRef.isSetContentType();
    }
}
