// Stand-in for the work item common layer: reads and writes item properties (EMF features) by name.
package com.ibm.team.workitem.common.internal;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class PropertyUtil {

    // A path is a property name or a chain of them separated by '/' or '.'; a number (or "name[n]") picks a list element.
    public static Object get(Object object, String path) {
        Object current = object;
        for (String segment : path.split("[/.]")) { //$NON-NLS-1$
            if (segment.length() == 0) {
                continue;
            }
            int bracket = segment.indexOf('[');
            String name = bracket < 0 ? segment : segment.substring(0, bracket);
            if (name.length() > 0) {
                current = isIndex(name) ? element(current, Integer.parseInt(name)) : feature(current, name);
            }
            if (bracket >= 0 && segment.endsWith("]")) { //$NON-NLS-1$
                current = element(current, Integer.parseInt(segment.substring(bracket + 1, segment.length() - 1)));
            }
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    public static void set(Object object, String property, Object value) {
        ((EObject) object).eSet(getFeature(object, property), value);
    }

    public static EStructuralFeature getFeature(Object object, String property) {
        return ((EObject) object).eClass().getEStructuralFeature(property);
    }

    public static boolean isContainment(EStructuralFeature feature) {
        return feature instanceof EReference && ((EReference) feature).isContainment();
    }

    private static boolean isIndex(String segment) {
        for (int i = 0; i < segment.length(); i++) {
            if (!Character.isDigit(segment.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static Object feature(Object object, String name) {
        if (!(object instanceof EObject)) {
            return null;
        }
        EStructuralFeature feature = getFeature(object, name);
        return feature != null ? ((EObject) object).eGet(feature) : null;
    }

    private static Object element(Object list, int index) {
        return list instanceof List ? ((List<?>) list).get(index) : null;
    }
}
