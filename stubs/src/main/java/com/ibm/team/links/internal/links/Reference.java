// Stand-in for the links model: the model interface of references (the members GlobalConfigurationAwareReference implements).
package com.ibm.team.links.internal.links;

import java.net.URI;

import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IHelperType;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

public interface Reference extends IReference {

    URI getURI();

    IItemHandle getReferencedItem();

    void setReferencedItem(IItemHandle value);

    void unsetReferencedItem();

    boolean isSetReferencedItem();

    String getUri();

    void setUri(String value);

    void unsetUri();

    boolean isSetUri();

    ReferenceType getReferenceType();

    void setReferenceType(ReferenceType value);

    void unsetReferenceType();

    boolean isSetReferenceType();

    ReferenceSide getReferenceSide();

    void setReferenceSide(ReferenceSide value);

    void unsetReferenceSide();

    boolean isSetReferenceSide();

    void setComment(String value);

    void unsetComment();

    boolean isSetComment();

    void setExtraInfo(String value);

    void unsetExtraInfo();

    boolean isSetExtraInfo();

    void setContentType(String value);

    void unsetContentType();

    boolean isSetContentType();

    UUID getInternalId();

    void setInternalId(UUID value);

    void unsetInternalId();

    boolean isSetInternalId();

    IHelperType getHelperType();

    @SuppressWarnings("rawtypes")
    Object getAdapter(Class adapter);
}
