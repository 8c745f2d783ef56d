// Stand-in for the work item query layer: an editable expression changed, or a child was added to or removed from it.
package com.ibm.team.workitem.common.expression;

import com.ibm.team.workitem.common.internal.expression.EditableExpression;

public class ExpressionChangeEvent {

    public enum Type { ADDED, REMOVED, CHANGED }

    private final EditableExpression fSource;
    private final Type fType;
    private final EditableExpression fExpression;

    public ExpressionChangeEvent(EditableExpression source, Type type, EditableExpression expression) {
        fSource = source;
        fType = type;
        fExpression = expression;
    }

    public EditableExpression getSource() {
        return fSource;
    }

    public Type getType() {
        return fType;
    }

    public EditableExpression getExpression() {
        return fExpression;
    }
}
