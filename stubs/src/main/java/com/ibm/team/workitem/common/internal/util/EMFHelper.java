// Stand-in for the work item common layer: copying and merging EMF objects.
package com.ibm.team.workitem.common.internal.util;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class EMFHelper {

    @SuppressWarnings("unchecked")
    public static <T> T copy(T object) {
        return object == null ? null : (T) EcoreUtil.copy((EObject) object);
    }

    public static void merge(EObject target, EObject source) {
        merge(target, source, Collections.<EStructuralFeature> emptyList());
    }

    // Makes target equal to source in every changeable feature except the excluded ones; contained values are copied.
    public static void merge(EObject target, EObject source, List<EStructuralFeature> exclusions) {
        for (EStructuralFeature feature : target.eClass().getEAllStructuralFeatures()) {
            if (exclusions.contains(feature) || !feature.isChangeable() || feature.isDerived() || feature.isTransient()) {
                continue;
            }
            if (!source.eIsSet(feature)) {
                if (target.eIsSet(feature)) {
                    target.eUnset(feature);
                }
                continue;
            }
            if (!target.eIsSet(feature) || !equal(target.eGet(feature), source.eGet(feature))) {
                setCopy(target, source, feature);
            }
        }
    }

    // Sets the feature of target to the value in source (unset when unset there); contained values are copied.
    @SuppressWarnings("unchecked")
    static void setCopy(EObject target, EObject source, EStructuralFeature feature) {
        if (!source.eIsSet(feature)) {
            target.eUnset(feature);
            return;
        }
        Object value = source.eGet(feature);
        if (feature instanceof EReference && ((EReference) feature).isContainment() && value != null) {
            value = feature.isMany() ? EcoreUtil.copyAll((List<EObject>) value) : EcoreUtil.copy((EObject) value);
        }
        target.eSet(feature, value);
    }

    static boolean equal(Object a, Object b) {
        if (a instanceof List && b instanceof List) {
            List<?> l1 = (List<?>) a;
            List<?> l2 = (List<?>) b;
            if (l1.size() != l2.size()) {
                return false;
            }
            for (int i = 0; i < l1.size(); i++) {
                if (!equal(l1.get(i), l2.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof EObject && b instanceof EObject) {
            return EcoreUtil.equals((EObject) a, (EObject) b);
        }
        return a == null ? b == null : a.equals(b);
    }
}
