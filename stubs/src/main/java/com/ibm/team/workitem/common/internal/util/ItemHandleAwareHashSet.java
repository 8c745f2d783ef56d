// SKELETON
package com.ibm.team.workitem.common.internal.util;

public class ItemHandleAwareHashSet<T> {
}
