// Stand-in for the repository common layer: the EMF model interface of helpers (objects contained in items).
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.IHelperType;
import com.ibm.team.repository.common.UUID;

public interface Helper extends EObject {

    UUID getInternalId();

    void setInternalId(UUID internalId);

    void unsetInternalId();

    boolean isSetInternalId();

    IHelperType getHelperType();
}
