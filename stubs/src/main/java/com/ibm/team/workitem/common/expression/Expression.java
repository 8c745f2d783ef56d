// Stand-in for the work item query layer: a node of a query's condition tree (immutable).
package com.ibm.team.workitem.common.expression;

public abstract class Expression {
}
