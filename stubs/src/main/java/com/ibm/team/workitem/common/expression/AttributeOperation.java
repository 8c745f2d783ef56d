// Stand-in for the work item query layer: how an attribute condition compares the attribute with its value.
package com.ibm.team.workitem.common.expression;

public enum AttributeOperation {
    EQUALS, NOT_EQUALS, CONTAINS, NOT_CONTAINS, BEFORE, AFTER, GREATER_OR_EQUALS, SMALLER_OR_EQUALS
}
