// Stand-in for the work item common layer: an enumeration stored on the server as an item of its project area (its own handle).
package com.ibm.team.workitem.common.internal.enumeration;

import static com.ibm.team.repository.common.model.impl.ModelPackages.attribute;
import static com.ibm.team.repository.common.model.impl.ModelPackages.reference;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.ItemType;
import com.ibm.team.repository.common.model.impl.ModelPackages;

public class Enumeration extends EnumerationHandle {

    public static final IItemType ITEM_TYPE;

    static {
        RepositoryPackage repository = RepositoryPackage.eINSTANCE;
        EPackage p = ModelPackages.newPackage("enumeration", "com.ibm.team.workitem.enumeration"); //$NON-NLS-1$ //$NON-NLS-2$
        EClass literal = ModelPackages.eClass(p, "EnumerationLiteral", EnumerationLiteral.class, repository.getHelper()); //$NON-NLS-1$
        attribute(literal, "identifier", String.class); //$NON-NLS-1$
        attribute(literal, "name", String.class); //$NON-NLS-1$
        EClass enumeration = ModelPackages.eClass(p, "Enumeration", Enumeration.class, repository.getAuditable()); //$NON-NLS-1$
        reference(enumeration, "projectArea", repository.getItemHandle(), false, false); //$NON-NLS-1$
        attribute(enumeration, "identifier", String.class); //$NON-NLS-1$
        attribute(enumeration, "name", String.class); //$NON-NLS-1$
        reference(enumeration, "literals", literal, true, true); //$NON-NLS-1$
        ITEM_TYPE = ItemType.of(enumeration);
    }

    Enumeration() {
    }

    public IProjectAreaHandle getProjectArea() {
        return (IProjectAreaHandle) get("projectArea"); //$NON-NLS-1$
    }

    public void setProjectArea(IProjectAreaHandle projectArea) {
        set("projectArea", projectArea); //$NON-NLS-1$
    }

    public String getIdentifier() {
        return (String) get("identifier"); //$NON-NLS-1$
    }

    public void setIdentifier(String identifier) {
        set("identifier", identifier); //$NON-NLS-1$
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public List<EnumerationLiteral> getLiterals() {
        return list("literals"); //$NON-NLS-1$
    }
}
