// Stand-in for the repository common layer: the EMF model interface of item handles.
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

public interface ItemHandle extends IItemHandle, EObject {

    void setItemId(UUID itemId);

    void setStateId(UUID stateId);

    void setOrigin(Object origin);

    boolean isImmutable();

    void setImmutable(boolean immutable);
}
