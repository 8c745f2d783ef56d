// Stand-in for the work item common model: an attribute type (its values and their stored form).
package com.ibm.team.workitem.common.model;

public class AttributeType {

    private final String fIdentifier;
    private final Class<?> fValueClass;

    public AttributeType(String identifier, Class<?> valueClass) {
        fIdentifier = identifier;
        fValueClass = valueClass;
    }

    public String getIdentifier() {
        return fIdentifier;
    }

    /** Whether the value is of this type; null always is. */
    public boolean isValid(Object value) {
        return value == null || fValueClass.isInstance(value);
    }

    /** Converts a stored value to the value the work item API answers. */
    public Object toValue(Object stored) {
        return stored;
    }

    /** Converts a value given to the work item API to its stored form. */
    public Object toStored(Object value) {
        return value;
    }
}
