// Stand-in for the work item query layer: the common query library (create, save, delete and run queries).
package com.ibm.team.workitem.common.internal.query;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.internal.ServiceRunnable;
import com.ibm.team.workitem.common.internal.query.impl.QueryDescriptorImpl;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class QueryCommon implements IQueryCommon {

    private final ICommonServiceContext fContext;

    public QueryCommon(ICommonServiceContext context) {
        fContext = context;
    }

    public abstract IAuditableCommon getAuditableCommon();

    protected abstract <T> T getService(Class<T> serviceInterface);

    protected abstract IOperationReport executeProcessRunnable(ProcessRunnable runnable, String engineId, IProgressMonitor monitor)
        throws TeamRepositoryException;

    // Called after a query ran, with what ran and the number of hits.
    protected void notifyExecutionDone(Object executable, int hits) {
    }

    // A new query of the project area, read in the project area's access context.
    public IQueryDescriptor createQuery(IProjectAreaHandle projectArea, String queryType, String name, Statement statement) {
        QueryDescriptorImpl query = (QueryDescriptorImpl) IQueryDescriptor.ITEM_TYPE.createItem();
        ((ItemHandle) query).setOrigin(projectArea.getOrigin());
        query.setProjectArea(projectArea);
        query.setContextId(projectArea.getItemId());
        query.setQueryType(queryType);
        query.setName(name);
        query.setExpression(statement);
        return query;
    }

    // Answers the server's new state; the argument stays as it was.
    public IQueryDescriptor save(final IQueryDescriptor query, IProgressMonitor monitor) throws TeamRepositoryException {
        final IQueryDescriptor[] saved = new IQueryDescriptor[1];
        executeProcessRunnable(new ProcessRunnable() {
            public IOperationReport run(IProgressMonitor runMonitor) throws TeamRepositoryException {
                saved[0] = getService(IQueryRepositoryService.class).saveQuery(query);
                return null;
            }
        }, "Save Query", monitor); //$NON-NLS-1$
        return saved[0];
    }

    public IOperationReport delete(final IQueryDescriptorHandle query, IProgressMonitor monitor) throws TeamRepositoryException {
        return executeProcessRunnable(new ProcessRunnable() {
            public IOperationReport run(IProgressMonitor runMonitor) throws TeamRepositoryException {
                getService(IQueryRepositoryService.class).deleteQuery(query);
                return null;
            }
        }, "Delete Query", monitor); //$NON-NLS-1$
    }

    public <T extends IAuditable> List<T> resolveAuditables(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, IProgressMonitor monitor)
        throws TeamRepositoryException {
        return getAuditableCommon().resolveAuditables(handles, profile, monitor);
    }

    // Runs the conditions over the project area's work items on the server.
    public List<IWorkItemHandle> findWorkItems(final IProjectAreaHandle projectArea, final Expression expression, IProgressMonitor monitor)
        throws TeamRepositoryException {
        IWorkItemHandle[] hits = fContext.callCancelableService(new ServiceRunnable<IWorkItemHandle[]>() {
            @Override
            public IWorkItemHandle[] run() throws TeamRepositoryException {
                return getService(IQueryRepositoryService.class).findWorkItems(projectArea, expression);
            }
        }, monitor);
        notifyExecutionDone(expression, hits.length);
        return Arrays.asList(hits);
    }
}
