// Stand-in for the work item query layer: listens to changes of an editable statement and its expressions.
package com.ibm.team.workitem.common.expression;

public interface IExpressionListener {

    void expressionChanged(ExpressionChangeEvent event);

    void statementChanged(StatementChangeEvent event);
}
