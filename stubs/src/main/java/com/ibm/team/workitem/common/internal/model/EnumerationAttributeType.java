// Stand-in for the work item common model: an enumeration attribute type (stored as literal id, answered as literal identifier).
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.Identifier;

public class EnumerationAttributeType extends AttributeType {

    public EnumerationAttributeType(String identifier) {
        super(identifier, Identifier.class);
    }

    public Class<? extends ILiteral> getEnumerationType() {
        return ILiteral.class;
    }

    @Override
    public Object toValue(Object stored) {
        return stored instanceof String && ((String) stored).length() > 0 ? Identifier.create(getEnumerationType(), (String) stored) : null;
    }

    @Override
    public Object toStored(Object value) {
        return value instanceof Identifier ? ((Identifier<?>) value).getStringIdentifier() : value;
    }
}
