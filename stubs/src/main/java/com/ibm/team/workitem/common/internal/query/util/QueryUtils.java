// SKELETON
package com.ibm.team.workitem.common.internal.query.util;

public class QueryUtils {
}
