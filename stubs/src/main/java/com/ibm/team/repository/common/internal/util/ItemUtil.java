// SKELETON
package com.ibm.team.repository.common.internal.util;

public class ItemUtil {
}
