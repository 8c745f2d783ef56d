// Stand-in for the repository common layer: the EMF implementation of items.
package com.ibm.team.repository.common.model.impl;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;

public abstract class ItemImpl extends ItemHandleImpl implements Item {

    public IItemHandle getItemHandle() {
        return getItemType().createItemHandle(getOrigin(), getItemId(), null);
    }

    public IItemHandle getStateHandle() {
        return getItemType().createItemHandle(getOrigin(), getItemId(), getStateId());
    }

    // a plain handle (no state loaded) is no new item
    public boolean isNewItem() {
        return getStateId() == null && getFullState() != null;
    }

    public IItem getWorkingCopy() {
        ItemImpl copy = EcoreUtil.copy(this);
        copy.initWorkingCopy(this);
        return copy;
    }

    protected void initWorkingCopy(ItemImpl source) {
        setWorkingCopy(true);
    }

    public boolean isWorkingCopy() {
        return Boolean.TRUE.equals(get("workingCopy")); //$NON-NLS-1$
    }

    public void setWorkingCopy(boolean workingCopy) {
        set("workingCopy", workingCopy); //$NON-NLS-1$
    }

    public void protect() {
        setImmutable(true);
    }

    public boolean isPropertySet(String property) {
        return eClass().getEStructuralFeature(property) != null && isSet(property);
    }

    public UUID getContextId() {
        return (UUID) get("contextId"); //$NON-NLS-1$
    }

    public void setContextId(UUID contextId) {
        set("contextId", contextId); //$NON-NLS-1$
    }

    public Timestamp getModified() {
        return (Timestamp) get("modified"); //$NON-NLS-1$
    }

    public void setModified(Timestamp modified) {
        set("modified", modified); //$NON-NLS-1$
    }

    public IContributorHandle getModifiedBy() {
        return (IContributorHandle) get("modifiedBy"); //$NON-NLS-1$
    }

    public void setModifiedBy(IContributorHandle modifiedBy) {
        set("modifiedBy", modifiedBy); //$NON-NLS-1$
    }
}
