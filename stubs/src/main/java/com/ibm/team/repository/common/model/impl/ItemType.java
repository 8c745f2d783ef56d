// Stand-in for the repository common layer: item and helper types (EClasses of registered packages) and their registry.
package com.ibm.team.repository.common.model.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IHelperType;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;

public final class ItemType implements IItemType {

    private static final Map<EClass, ItemType> fItemTypes = new ConcurrentHashMap<EClass, ItemType>();
    private static final Map<EClass, IHelperType> fHelperTypes = new ConcurrentHashMap<EClass, IHelperType>();

    // the model packages, initialized before item types are listed (as Eclipse's generated_package registrations)
    private static final String[] PACKAGES = { "com.ibm.team.workitem.common.internal.model.ModelPackage", //$NON-NLS-1$
            "com.ibm.team.process.internal.common.model.ProcessPackage", "com.ibm.team.links.internal.links.LinksPackage", //$NON-NLS-1$ //$NON-NLS-2$
            "com.ibm.team.workitem.common.internal.query.impl.QueryPackage" }; //$NON-NLS-1$

    public static final IItemType.IRegistry REGISTRY = new IItemType.IRegistry() {
        public IItemType getItemType(String name, String namespaceURI) {
            initPackages();
            EPackage p = EPackage.Registry.INSTANCE.getEPackage(namespaceURI);
            EClassifier c = p != null ? p.getEClassifier(name) : null;
            return c instanceof EClass && RepositoryPackage.eINSTANCE.getItem().isSuperTypeOf((EClass) c) ? of((EClass) c) : null;
        }

        public IItemType[] getAllItemTypes() {
            initPackages();
            List<IItemType> result = new ArrayList<IItemType>();
            for (EPackage p : ModelPackages.packages()) {
                for (EClassifier c : p.getEClassifiers()) {
                    if (c instanceof EClass && !((EClass) c).isAbstract() && RepositoryPackage.eINSTANCE.getItem().isSuperTypeOf((EClass) c)) {
                        result.add(of((EClass) c));
                    }
                }
            }
            return result.toArray(new IItemType[result.size()]);
        }
    };

    private static void initPackages() {
        for (String name : PACKAGES) {
            try {
                Class.forName(name, true, ItemType.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // not in this build
            }
        }
    }

    private final EClass fEClass;

    private ItemType(EClass eClass) {
        fEClass = eClass;
    }

    public static IItemType of(EClass eClass) {
        return fItemTypes.computeIfAbsent(eClass, ItemType::new);
    }

    public static IHelperType helperType(final EClass eClass) {
        return fHelperTypes.computeIfAbsent(eClass, c -> new IHelperType() {
            public String getName() {
                return c.getName();
            }

            public String getNamespaceURI() {
                return c.getEPackage().getNsURI();
            }
        });
    }

    public EClass getEClass() {
        return fEClass;
    }

    public String getName() {
        return fEClass.getName();
    }

    public String getNamespaceURI() {
        return fEClass.getEPackage().getNsURI();
    }

    public boolean isAuditable() {
        return RepositoryPackage.eINSTANCE.getAuditable().isSuperTypeOf(fEClass);
    }

    public IItemHandle createItemHandle(UUID itemId, UUID stateId) {
        return createItemHandle(null, itemId, stateId);
    }

    public IItemHandle createItemHandle(Object origin, UUID itemId, UUID stateId) {
        ItemHandleImpl handle = (ItemHandleImpl) EcoreUtil.create(fEClass);
        handle.setItemId(itemId);
        if (stateId != null) {
            handle.setStateId(stateId);
        }
        if (origin != null) {
            handle.setOrigin(origin);
        }
        return handle;
    }

    public IItem createItem() {
        ItemImpl item = (ItemImpl) EcoreUtil.create(fEClass);
        item.setItemId(UUID.generate());
        item.setWorkingCopy(true);
        return item;
    }

    @Override
    public String toString() {
        return getNamespaceURI() + "#" + getName(); //$NON-NLS-1$
    }
}
