// Stand-in for the links model: the links EMF package (links are items, references are helpers they contain).
package com.ibm.team.links.internal.links;

import static com.ibm.team.repository.common.model.impl.ModelPackages.*;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

import com.ibm.team.repository.common.model.RepositoryPackage;

public final class LinksPackage {

    /**
     * In this stub, eINSTANCE only holds the two EClasses built when the class loads; an
     * EMF-generated package's eINSTANCE is itself the registered EPackage.
     */
    public static final LinksPackage eINSTANCE = new LinksPackage();

    private final EClass fLink;
    private final EClass fReference;

    private LinksPackage() {
        RepositoryPackage repository = RepositoryPackage.eINSTANCE;
        EPackage p = newPackage("links", "com.ibm.team.links"); //$NON-NLS-1$ //$NON-NLS-2$
        fReference = eClass(p, "Reference", ReferenceImpl.class, repository.getHelper()); //$NON-NLS-1$
        reference(fReference, "referencedItem", repository.getItemHandle(), false, false); //$NON-NLS-1$
        attribute(fReference, "uri", String.class); //$NON-NLS-1$
        attribute(fReference, "referenceType", ReferenceType.class); //$NON-NLS-1$
        attribute(fReference, "referenceSide", ReferenceSide.class); //$NON-NLS-1$
        attribute(fReference, "comment", String.class); //$NON-NLS-1$
        attribute(fReference, "extraInfo", String.class); //$NON-NLS-1$
        attribute(fReference, "contentType", String.class); //$NON-NLS-1$

        fLink = eClass(p, "Link", LinkImpl.class, repository.getItem()); //$NON-NLS-1$
        attribute(fLink, "linkTypeId", String.class); //$NON-NLS-1$
        reference(fLink, "sourceRef", fReference, true, false); //$NON-NLS-1$
        reference(fLink, "targetRef", fReference, true, false); //$NON-NLS-1$
    }

    public EClass getLink() {
        return fLink;
    }

    public EClass getReference() {
        return fReference;
    }
}
