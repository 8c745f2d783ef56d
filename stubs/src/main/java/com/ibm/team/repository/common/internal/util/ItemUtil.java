// Stand-in for the repository common layer: item utilities.
package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.model.ItemHandle;

public class ItemUtil {

    public static void unprotect(ItemHandle item) {
        item.setImmutable(false);
    }
}
