// Stand-in for the work item query layer: an editable node of a statement's condition tree; changes reach the statement's listeners.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.ExpressionChangeEvent;
import com.ibm.team.workitem.common.expression.Term;

public abstract class EditableExpression {

    private EditableTerm fParent;
    private EditableStatement fStatement;

    public static EditableExpression create(Expression expression) {
        if (expression instanceof Term) {
            Term term = (Term) expression;
            EditableTerm result = new EditableTerm(term.getOperator());
            for (Expression child : term.getExpressions())
                result.add(create(child));
            return result;
        }
        if (expression instanceof AttributeExpression) {
            AttributeExpression condition = (AttributeExpression) expression;
            return new EditableAttributeExpression(condition.getAttributeIdentifier(), condition.getOperation(), condition.getValue());
        }
        throw new IllegalArgumentException("cannot edit " + expression); //$NON-NLS-1$
    }

    public EditableTerm getParent() {
        return fParent;
    }

    public abstract Expression createExpression();

    void setParent(EditableTerm parent) {
        fParent = parent;
    }

    void setStatement(EditableStatement statement) {
        fStatement = statement;
    }

    protected void fireChanged(ExpressionChangeEvent.Type type, EditableExpression expression) {
        EditableExpression root = this;
        while (root.fParent != null)
            root = root.fParent;
        if (root.fStatement != null)
            root.fStatement.fireExpressionChanged(new ExpressionChangeEvent(this, type, expression));
    }
}
