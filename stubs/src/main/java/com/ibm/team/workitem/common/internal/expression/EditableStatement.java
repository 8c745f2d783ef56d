// Stand-in for the work item query layer: an editable query statement with change listeners.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.ExpressionChangeEvent;
import com.ibm.team.workitem.common.expression.IExpressionListener;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.expression.StatementChangeEvent;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.variables.IEvaluationContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;

public class EditableStatement {

    private final ListenerList fListeners = new ListenerList();
    private EditableTerm fConditions;

    public EditableStatement(EditableTerm conditions) {
        attach(conditions);
    }

    // A null expression gives empty conditions; a bare condition becomes the only one of an AND.
    public static EditableStatement createEditableStatement(Expression expression, IEvaluationContext context, IProgressMonitor monitor) {
        if (expression instanceof Statement)
            expression = ((Statement) expression).getConditions();
        else if (expression != null && !(expression instanceof Term))
            expression = new Term(Term.Operator.AND, expression);
        EditableTerm conditions = expression == null ? new EditableTerm(Term.Operator.AND) : (EditableTerm) EditableExpression.create(expression);
        return new EditableStatement(conditions);
    }

    public EditableTerm getConditions() {
        return fConditions;
    }

    public void setConditions(EditableTerm conditions) {
        fConditions.setStatement(null);
        attach(conditions);
        StatementChangeEvent event = new StatementChangeEvent(this);
        for (Object listener : fListeners.getListeners())
            ((IExpressionListener) listener).statementChanged(event);
    }

    public Statement createStatement() {
        return new Statement(fConditions.createExpression());
    }

    public void addListener(IExpressionListener listener) {
        fListeners.add(listener);
    }

    public void removeListener(IExpressionListener listener) {
        fListeners.remove(listener);
    }

    void fireExpressionChanged(ExpressionChangeEvent event) {
        for (Object listener : fListeners.getListeners())
            ((IExpressionListener) listener).expressionChanged(event);
    }

    private void attach(EditableTerm conditions) {
        if (conditions.getParent() != null)
            throw new IllegalArgumentException("conditions must be a root"); //$NON-NLS-1$
        fConditions = conditions;
        conditions.setStatement(this);
    }
}
