// Stand-in for the repository common layer: the repository EMF package, built programmatically.
package com.ibm.team.repository.common.model;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.repository.common.model.impl.ContributorImpl;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.common.model.impl.ItemHandleImpl;
import com.ibm.team.repository.common.model.impl.ItemImpl;
import static com.ibm.team.repository.common.model.impl.ModelPackages.*;

/**
 * Unlike a generated EMF package, whose eINSTANCE is itself the EPackage because the package
 * interface extends EPackage, this class only wraps an EPackage built when the class loads, so
 * callers needing EPackage methods must go through getEPackage(). Of the per-feature accessors a
 * generated package offers, only getItemHandle_Immutable() exists here.
 */
public final class RepositoryPackage {

    public static final String eNS_URI = "com.ibm.team.repository"; //$NON-NLS-1$
    public static final RepositoryPackage eINSTANCE = new RepositoryPackage();

    private final EPackage fPackage;
    private final EClass fItemHandle;
    private final EClass fItem;
    private final EClass fAuditable;
    private final EClass fContributor;
    private final EClass fHelper;
    private final EAttribute fItemHandleImmutable;

    private RepositoryPackage() {
        fPackage = newPackage("repository", eNS_URI); //$NON-NLS-1$
        fItemHandle = eClass(fPackage, "ItemHandle", ItemHandleImpl.class); //$NON-NLS-1$
        attribute(fItemHandle, "itemId", UUID.class); //$NON-NLS-1$
        attribute(fItemHandle, "stateId", UUID.class); //$NON-NLS-1$
        attribute(fItemHandle, "origin", Object.class); //$NON-NLS-1$
        // derived, so that copies (working copies, EcoreUtil.copy) are mutable and equality ignores it
        fItemHandleImmutable = attribute(fItemHandle, "immutable", boolean.class); //$NON-NLS-1$
        fItemHandleImmutable.setDerived(true);
        fItemHandleImmutable.setTransient(true);

        fItem = eClass(fPackage, "Item", ItemImpl.class, fItemHandle); //$NON-NLS-1$
        fAuditable = eClass(fPackage, "Auditable", AuditableImpl.class, fItem); //$NON-NLS-1$
        fContributor = eClass(fPackage, "Contributor", ContributorImpl.class, fAuditable); //$NON-NLS-1$
        attribute(fItem, "contextId", UUID.class); //$NON-NLS-1$
        attribute(fItem, "modified", Timestamp.class); //$NON-NLS-1$
        reference(fItem, "modifiedBy", fContributor, false, false); //$NON-NLS-1$
        attribute(fItem, "workingCopy", boolean.class); //$NON-NLS-1$
        attribute(fAuditable, "predecessor", UUID.class); //$NON-NLS-1$
        attribute(fAuditable, "workingCopyPredecessor", UUID.class); //$NON-NLS-1$
        attribute(fContributor, "name", String.class); //$NON-NLS-1$
        attribute(fContributor, "userId", String.class); //$NON-NLS-1$

        fHelper = eClass(fPackage, "Helper", HelperImpl.class); //$NON-NLS-1$
        attribute(fHelper, "internalId", UUID.class); //$NON-NLS-1$
    }

    public EPackage getEPackage() {
        return fPackage;
    }

    public EClass getItemHandle() {
        return fItemHandle;
    }

    public EAttribute getItemHandle_Immutable() {
        return fItemHandleImmutable;
    }

    public EClass getItem() {
        return fItem;
    }

    public EClass getAuditable() {
        return fAuditable;
    }

    public EClass getContributor() {
        return fContributor;
    }

    public EClass getHelper() {
        return fHelper;
    }
}
