// SKELETON
package com.ibm.team.workitem.common.expression;

public class AttributeExpression {
}
