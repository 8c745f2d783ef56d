// Stand-in for the work item common layer: the server's query service.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.internal.query.IExportDescriptor;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

public interface IQueryRepositoryService {

    IExportDescriptor[] fetchExportDescriptors() throws TeamRepositoryException;

    IQueryDescriptor saveQuery(IQueryDescriptor query) throws TeamRepositoryException;

    void deleteQuery(IQueryDescriptorHandle query) throws TeamRepositoryException;

    IWorkItemHandle[] findWorkItems(IProjectAreaHandle projectArea, Expression expression) throws TeamRepositoryException;
}
