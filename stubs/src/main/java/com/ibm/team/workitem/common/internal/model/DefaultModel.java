// Stand-in for the work item common model: well-known ids of the default model (the "unassigned" user).
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.repository.common.UUID;

public class DefaultModel {

    public static final UUID NULL_CONTRIBUTOR_ITEM_ID = UUID.nameUUID("com.ibm.team.workitem.nullContributor"); //$NON-NLS-1$

    private DefaultModel() {
    }
}
