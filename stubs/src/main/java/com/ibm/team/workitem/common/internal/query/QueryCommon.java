// SKELETON
package com.ibm.team.workitem.common.internal.query;

public class QueryCommon {
}
