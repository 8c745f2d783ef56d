// Stand-in for the repository common layer: an item state.
package com.ibm.team.repository.common;

import java.sql.Timestamp;

public interface IItem extends IItemHandle {

    String CONTEXT_ID_PROPERTY = "contextId"; //$NON-NLS-1$
    String MODIFIED_PROPERTY = "modified"; //$NON-NLS-1$
    String MODIFIED_BY_PROPERTY = "modifiedBy"; //$NON-NLS-1$

    IItemHandle getItemHandle();

    IItemHandle getStateHandle();

    boolean isNewItem();

    IItem getWorkingCopy();

    boolean isWorkingCopy();

    boolean isImmutable();

    void protect();

    boolean isPropertySet(String property);

    UUID getContextId();

    void setContextId(UUID contextId);

    Timestamp getModified();

    IContributorHandle getModifiedBy();
}
