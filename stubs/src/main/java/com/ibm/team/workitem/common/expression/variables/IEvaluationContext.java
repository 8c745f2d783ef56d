// SKELETON
package com.ibm.team.workitem.common.expression.variables;

public interface IEvaluationContext {
}
