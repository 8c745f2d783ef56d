// SKELETON
package com.ibm.team.workitem.common;

public class QueryIterator<T> {
}
