// Stand-in for the repository common layer: the EMF implementation of auditable items.
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;

public abstract class AuditableImpl extends ItemImpl implements Auditable {

    @Override
    protected void initWorkingCopy(ItemImpl source) {
        super.initWorkingCopy(source);
        if (!source.isWorkingCopy()) {
            setWorkingCopyPredecessor(source.getStateId());
        }
    }

    // a working copy of a saved state is no new item
    @Override
    public boolean isNewItem() {
        return super.isNewItem() && getWorkingCopyPredecessor() == null;
    }

    public UUID getPredecessor() {
        return (UUID) get("predecessor"); //$NON-NLS-1$
    }

    public void setPredecessor(UUID predecessor) {
        set("predecessor", predecessor); //$NON-NLS-1$
    }

    public UUID getWorkingCopyPredecessor() {
        return (UUID) get("workingCopyPredecessor"); //$NON-NLS-1$
    }

    public void setWorkingCopyPredecessor(UUID predecessor) {
        set("workingCopyPredecessor", predecessor); //$NON-NLS-1$
    }
}
