// Stand-in for the work item query layer: an editable condition on one work item attribute.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.AttributeOperation;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.ExpressionChangeEvent;

public class EditableAttributeExpression extends EditableExpression {

    private final String fAttributeIdentifier;
    private AttributeOperation fOperation;
    private Object fValue;

    public EditableAttributeExpression(String attributeIdentifier, AttributeOperation operation, Object value) {
        fAttributeIdentifier = attributeIdentifier;
        fOperation = operation;
        fValue = value;
    }

    public String getAttributeIdentifier() {
        return fAttributeIdentifier;
    }

    public AttributeOperation getOperation() {
        return fOperation;
    }

    public Object getValue() {
        return fValue;
    }

    public void setValue(Object value) {
        fValue = value;
        fireChanged(ExpressionChangeEvent.Type.CHANGED, this);
    }

    @Override
    public Expression createExpression() {
        return new AttributeExpression(fAttributeIdentifier, fOperation, fValue);
    }
}
