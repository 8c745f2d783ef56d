// Stand-in for the repository common layer: helpers that build EMF packages programmatically.
package com.ibm.team.repository.common.model.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public final class ModelPackages {

    private static final Map<Class<?>, EClass> fEClasses = new ConcurrentHashMap<Class<?>, EClass>();
    private static final List<EPackage> fPackages = new CopyOnWriteArrayList<EPackage>();
    private static final Map<EClass, Class<? extends ModelObject>> fJavaClasses = new ConcurrentHashMap<EClass, Class<? extends ModelObject>>();

    private ModelPackages() {
    }

    public static EPackage newPackage(String name, String nsURI) {
        EPackage p = EcoreFactory.eINSTANCE.createEPackage();
        p.setName(name);
        p.setNsPrefix(name);
        p.setNsURI(nsURI);
        p.setEFactoryInstance(new Factory());
        EPackage.Registry.INSTANCE.put(nsURI, p);
        fPackages.add(p);
        return p;
    }

    public static EClass eClass(EPackage p, String name, Class<? extends ModelObject> javaClass, EClass... superTypes) {
        EClass c = EcoreFactory.eINSTANCE.createEClass();
        c.setName(name);
        for (EClass superType : superTypes) {
            c.getESuperTypes().add(superType);
        }
        p.getEClassifiers().add(c);
        if (javaClass != null) {
            c.setAbstract(Modifier.isAbstract(javaClass.getModifiers()));
            fJavaClasses.put(c, javaClass);
            fEClasses.putIfAbsent(javaClass, c);
        }
        return c;
    }

    public static EAttribute attribute(EClass c, String name, Class<?> type) {
        EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
        a.setName(name);
        a.setEType(dataType(c.getEPackage(), type));
        a.setUnsettable(true);
        c.getEStructuralFeatures().add(a);
        return a;
    }

    public static EAttribute attributes(EClass c, String name, Class<?> type) {
        EAttribute a = attribute(c, name, type);
        a.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
        a.setUnique(false);
        return a;
    }

    public static EReference reference(EClass c, String name, EClass type, boolean containment, boolean many) {
        EReference r = EcoreFactory.eINSTANCE.createEReference();
        r.setName(name);
        r.setEType(type);
        r.setContainment(containment);
        r.setResolveProxies(false);
        r.setUnsettable(true);
        if (many) {
            r.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
        }
        c.getEStructuralFeatures().add(r);
        return r;
    }

    public static List<EPackage> packages() {
        return fPackages;
    }

    public static EClass eClassOf(Class<?> javaClass) {
        return fEClasses.get(javaClass);
    }

    private static EDataType dataType(EPackage p, Class<?> type) {
        String name = type.getName().replace('.', '_').replace('$', '_');
        EClassifier existing = p.getEClassifier(name);
        if (existing instanceof EDataType) {
            return (EDataType) existing;
        }
        EDataType d = EcoreFactory.eINSTANCE.createEDataType();
        d.setName(name);
        d.setInstanceClass(type);
        d.setSerializable(false);
        p.getEClassifiers().add(d);
        return d;
    }

    private static final class Factory extends EFactoryImpl {
        @Override
        public EObject create(EClass eClass) {
            Class<? extends ModelObject> javaClass = fJavaClasses.get(eClass);
            if (javaClass == null) {
                return new ModelObject(eClass);
            }
            try {
                Constructor<? extends ModelObject> constructor = javaClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                ModelObject result = constructor.newInstance();
                result.eSetClass(eClass);
                return result;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + javaClass.getName(), e); //$NON-NLS-1$
            }
        }
    }
}
