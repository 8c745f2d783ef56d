// Stand-in for the repository common layer: message binding ({0} is the first binding, {1}... the rest).
package com.ibm.team.repository.common.util;

public class NLS {
    public static String bind(String message, Object binding, Object... bindings) {
        Object[] all = new Object[bindings.length + 1];
        all[0] = binding;
        System.arraycopy(bindings, 0, all, 1, bindings.length);
        return org.eclipse.osgi.util.NLS.bind(message, all);
    }
}
