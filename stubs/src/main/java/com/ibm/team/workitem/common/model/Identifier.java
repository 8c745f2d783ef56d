// Stand-in for the work item common model: a typed string identifier, interned per type (value equality).
package com.ibm.team.workitem.common.model;

import java.util.HashMap;
import java.util.Map;

public final class Identifier<T> {

    private static final Map<Class<?>, Map<String, Identifier<?>>> fgTables = new HashMap<Class<?>, Map<String, Identifier<?>>>();

    private final Class<T> fType;
    private final String fIdentifier;

    private Identifier(Class<T> type, String identifier) {
        fType = type;
        fIdentifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> Identifier<T> create(Class<T> type, String identifier) {
        if (type == null || identifier == null) {
            throw new IllegalArgumentException("type and identifier must not be null"); //$NON-NLS-1$
        }
        synchronized (fgTables) {
            Map<String, Identifier<?>> table = fgTables.get(type);
            if (table == null) {
                table = new HashMap<String, Identifier<?>>();
                fgTables.put(type, table);
            }
            Identifier<T> result = (Identifier<T>) table.get(identifier);
            if (result == null) {
                result = new Identifier<T>(type, identifier);
                table.put(identifier, result);
            }
            return result;
        }
    }

    public String getStringIdentifier() {
        return fIdentifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Identifier)) {
            return false;
        }
        Identifier<?> other = (Identifier<?>) obj;
        return fType.equals(other.fType) && fIdentifier.equals(other.fIdentifier);
    }

    @Override
    public int hashCode() {
        return fType.hashCode() * 31 + fIdentifier.hashCode();
    }

    @Override
    public String toString() {
        return fIdentifier;
    }
}
