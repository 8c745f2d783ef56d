// Stand-in for the work item query layer: the query EMF package (query descriptors), built programmatically.
package com.ibm.team.workitem.common.internal.query.impl;

import static com.ibm.team.repository.common.model.impl.ModelPackages.*;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.workitem.common.expression.Expression;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

public final class QueryPackage {

    public static final String eNS_URI = "com.ibm.team.workitem.query"; //$NON-NLS-1$
    public static final QueryPackage eINSTANCE = new QueryPackage();

    private final EClass fQueryDescriptor;

    private QueryPackage() {
        EPackage p = newPackage("query", eNS_URI); //$NON-NLS-1$
        fQueryDescriptor = eClass(p, "QueryDescriptor", QueryDescriptorImpl.class, RepositoryPackage.eINSTANCE.getAuditable()); //$NON-NLS-1$
        attribute(fQueryDescriptor, "name", String.class); //$NON-NLS-1$
        attribute(fQueryDescriptor, "description", String.class); //$NON-NLS-1$
        attribute(fQueryDescriptor, "queryType", String.class); //$NON-NLS-1$
        attribute(fQueryDescriptor, "projectArea", IProjectAreaHandle.class); //$NON-NLS-1$
        attribute(fQueryDescriptor, "expression", Expression.class); //$NON-NLS-1$
        attributes(fQueryDescriptor, "associations", IItemHandle.class); //$NON-NLS-1$
    }

    public EClass getQueryDescriptor() {
        return fQueryDescriptor;
    }
}
