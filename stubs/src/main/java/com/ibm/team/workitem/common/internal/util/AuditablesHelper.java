// Stand-in for the work item common layer: the properties of item types and item profiles.
package com.ibm.team.workitem.common.internal.util;

import java.util.Collection;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;

public class AuditablesHelper {

    public static final boolean ENFORCE_ACCESS_PROFILES = Boolean.toString(true).equals(
            Utils.getDebugOption("com.ibm.team.workitem.common/enforceAccessProfiles")); //$NON-NLS-1$

    // the properties of a full item of the type
    public static Collection<String> allProperties(IItemType itemType) {
        return ItemProfile.createFullProfile(itemType).getProperties();
    }

    // Without a profile, all properties of the type are asked for.
    public static Collection<String> getProperties(ItemProfile<?> profile, IItemType itemType) {
        return profile != null ? profile.getProperties() : allProperties(itemType);
    }

    public static void handleAccessProfileViolation(IWorkItem workItem) {
        Utils.log("com.ibm.team.workitem.common", "A property outside the loaded profile of work item " + workItem.getItemId() + " was read", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new IllegalStateException("access profile violation")); //$NON-NLS-1$
    }
}
