// Stand-in for the repository common layer: the base of all EMF model objects (dynamic EMF, features by name).
package com.ibm.team.repository.common.model.impl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class ModelObject extends DynamicEObjectImpl {

    protected ModelObject() {
        EClass eClass = ModelPackages.eClassOf(getClass());
        if (eClass != null) {
            eSetClass(eClass);
        }
    }

    protected ModelObject(EClass eClass) {
        super(eClass);
    }

    @Override
    public EClass eClass() {
        if (eClass == null) {
            eClass = ModelPackages.eClassOf(getClass());
            if (eClass == null) {
                throw new IllegalStateException("no EClass registered for " + getClass().getName() + " (initialize its package first)"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return eClass;
    }

    @Override
    protected EClass eDynamicClass() {
        return eClass();
    }

    protected EStructuralFeature feature(String feature) {
        EStructuralFeature result = eClass().getEStructuralFeature(feature);
        if (result == null) {
            throw new IllegalArgumentException(eClass().getName() + " has no feature " + feature); //$NON-NLS-1$
        }
        return result;
    }

    protected Object get(String feature) {
        return eGet(feature(feature));
    }

    protected void set(String feature, Object value) {
        checkMutable();
        eSet(feature(feature), value);
    }

    protected boolean isSet(String feature) {
        return eIsSet(feature(feature));
    }

    protected void unset(String feature) {
        checkMutable();
        eUnset(feature(feature));
    }

    @SuppressWarnings("unchecked")
    protected <E> List<E> list(String feature) {
        return (List<E>) eGet(feature(feature));
    }

    protected void checkMutable() {
        for (EObject object = this; object != null; object = object.eContainer()) {
            if (object instanceof ItemHandleImpl && ((ItemHandleImpl) object).isImmutable()) {
                throw new IllegalStateException("immutable item state: " + ((ItemHandleImpl) object).getItemId()); //$NON-NLS-1$
            }
        }
    }
}
