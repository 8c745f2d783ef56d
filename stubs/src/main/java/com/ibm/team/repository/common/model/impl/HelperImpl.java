// Stand-in for the repository common layer: the EMF implementation of helpers (objects contained in items).
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IHelperType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.RepositoryPackage;

public abstract class HelperImpl extends ModelObject implements Helper {

    static {
        RepositoryPackage.eINSTANCE.getClass();
    }

    public UUID getInternalId() {
        return (UUID) get("internalId"); //$NON-NLS-1$
    }

    public void setInternalId(UUID internalId) {
        set("internalId", internalId); //$NON-NLS-1$
    }

    public void unsetInternalId() {
        unset("internalId"); //$NON-NLS-1$
    }

    public boolean isSetInternalId() {
        return isSet("internalId"); //$NON-NLS-1$
    }

    public IHelperType getHelperType() {
        return ItemType.helperType(eClass());
    }
}
