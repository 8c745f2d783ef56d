// Stand-in for the work item common layer: a list of strings kept in one string, separated by '|' (tags, string lists).
package com.ibm.team.workitem.common.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.Identifier;

public class SeparatedStringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;
    public static final char SEPARATOR = '|';

    public SeparatedStringList(String separated) {
        if (separated != null) {
            for (String value : separated.split("\\" + SEPARATOR)) { //$NON-NLS-1$
                if (value.length() > 0) {
                    add(value);
                }
            }
        }
    }

    public <T extends ILiteral> List<Identifier<T>> toIdentifiers(Class<T> literalType) {
        List<Identifier<T>> result = new ArrayList<Identifier<T>>(size());
        for (String value : this) {
            result.add(Identifier.create(literalType, value));
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (String value : this) {
            result.append(SEPARATOR).append(value);
        }
        return result.length() > 0 ? result.append(SEPARATOR).toString() : ""; //$NON-NLS-1$
    }

    public static String toCommaSeparatedValue(Collection<?> values) {
        StringBuilder result = new StringBuilder();
        for (Object value : values) {
            if (result.length() > 0) {
                result.append(", "); //$NON-NLS-1$
            }
            result.append(value);
        }
        return result.toString();
    }
}
