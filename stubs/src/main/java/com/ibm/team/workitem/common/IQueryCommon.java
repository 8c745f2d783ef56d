// Stand-in for the work item common layer: creating, saving, deleting and running query descriptors, shared by client and server.
package com.ibm.team.workitem.common;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.internal.query.IExportDescriptor;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

public interface IQueryCommon {

    IQueryDescriptor createQuery(IProjectAreaHandle projectArea, String queryType, String name, Statement statement);

    IQueryDescriptor save(IQueryDescriptor query, IProgressMonitor monitor) throws TeamRepositoryException;

    IOperationReport delete(IQueryDescriptorHandle query, IProgressMonitor monitor) throws TeamRepositoryException;

    List<IWorkItemHandle> findWorkItems(IProjectAreaHandle projectArea, Expression expression, IProgressMonitor monitor) throws TeamRepositoryException;

    <T extends IAuditable> List<T> resolveAuditables(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, IProgressMonitor monitor)
            throws TeamRepositoryException;

    List<IExportDescriptor> fetchExportDescriptors(IProgressMonitor monitor) throws TeamRepositoryException;
}
