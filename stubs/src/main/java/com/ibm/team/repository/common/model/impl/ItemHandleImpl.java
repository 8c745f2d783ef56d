// Stand-in for the repository common layer: the EMF implementation of item handles.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;

public abstract class ItemHandleImpl extends ModelObject implements ItemHandle {

    static {
        RepositoryPackage.eINSTANCE.getClass();
    }

    public UUID getItemId() {
        return (UUID) get("itemId"); //$NON-NLS-1$
    }

    public void setItemId(UUID itemId) {
        set("itemId", itemId); //$NON-NLS-1$
    }

    public UUID getStateId() {
        return (UUID) get("stateId"); //$NON-NLS-1$
    }

    public void setStateId(UUID stateId) {
        set("stateId", stateId); //$NON-NLS-1$
    }

    public boolean hasStateId() {
        return getStateId() != null;
    }

    public IItemType getItemType() {
        return ItemType.of(eClass());
    }

    public Object getOrigin() {
        return get("origin"); //$NON-NLS-1$
    }

    public void setOrigin(Object origin) {
        eSet(feature("origin"), origin); //$NON-NLS-1$
    }

    public boolean isImmutable() {
        return Boolean.TRUE.equals(eGet(RepositoryPackage.eINSTANCE.getItemHandle_Immutable()));
    }

    public void setImmutable(boolean immutable) {
        eSet(RepositoryPackage.eINSTANCE.getItemHandle_Immutable(), immutable);
    }

    public boolean sameItemId(IItemHandle other) {
        return other != null && getItemId() != null && getItemId().equals(other.getItemId());
    }

    public boolean sameStateId(IItemHandle other) {
        return sameItemId(other) && getStateId() != null && getStateId().equals(other.getStateId());
    }

    public boolean hasFullState() {
        return getFullState() != null;
    }

    public IItem getFullState() {
        if (this instanceof IItem) {
            for (EStructuralFeature feature : eClass().getEAllStructuralFeatures()) {
                if (feature.getEContainingClass() != RepositoryPackage.eINSTANCE.getItemHandle() && eIsSet(feature)) {
                    return (IItem) this;
                }
            }
        }
        return null;
    }
}
