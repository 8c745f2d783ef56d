// Stand-in for the work item common model: a work item attribute (built in or custom) of a project area.
package com.ibm.team.workitem.common.model;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.impl.ItemType;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.model.ModelPackage;

public interface IAttribute extends IAuditable, IAttributeHandle {

    IItemType ITEM_TYPE = ItemType.of(ModelPackage.eINSTANCE.getAttribute());

    ItemProfile<IAttribute> FULL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

    String getIdentifier();

    String getAttributeType();

    IProjectAreaHandle getProjectArea();

    List<IAttributeHandle> getDependencies();

    Object getValue(IAuditableCommon auditableCommon, IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException;

    Object getNullValue(IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException;

    IStatus validate(IAuditableCommon auditableCommon, IWorkItem workItem, IProgressMonitor monitor);
}
