// SKELETON
package com.ibm.team.workitem.common.internal.enumeration;

public class EnumerationHandle {
}
