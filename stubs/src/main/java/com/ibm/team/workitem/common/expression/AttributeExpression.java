// Stand-in for the work item query layer: a condition on one work item attribute (attribute id, operation, value).
package com.ibm.team.workitem.common.expression;

import java.util.Collection;
import java.util.Objects;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.workitem.common.model.IDeliverable;

public class AttributeExpression extends Expression {

    private final String fAttributeIdentifier;
    private final AttributeOperation fOperation;
    private final Object fValue;

    public AttributeExpression(String attributeIdentifier, AttributeOperation operation, Object value) {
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

    public static String toString(Object value) {
        if (value instanceof Collection) {
            StringBuilder text = new StringBuilder();
            for (Object element : (Collection<?>) value) {
                if (text.length() > 0)
                    text.append(", "); //$NON-NLS-1$
                text.append(toString(element));
            }
            return text.toString();
        }
        if (value instanceof IContributor)
            return ((IContributor) value).getName();
        if (value instanceof IProcessArea)
            return ((IProcessArea) value).getName();
        if (value instanceof IDeliverable)
            return ((IDeliverable) value).getName();
        if (value instanceof IAccessGroup)
            return ((IAccessGroup) value).getName();
        return value == null ? "" : value.toString(); //$NON-NLS-1$
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AttributeExpression))
            return false;
        AttributeExpression other = (AttributeExpression) obj;
        return Objects.equals(fAttributeIdentifier, other.fAttributeIdentifier) && fOperation == other.fOperation && Objects.equals(fValue, other.fValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fAttributeIdentifier, fOperation, fValue);
    }

    @Override
    public String toString() {
        return fAttributeIdentifier + " " + fOperation + " " + toString(fValue); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
