package com.ibm.team.workitem.client.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.expression.EditableStatement;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A query descriptor working copy is used to edit a work item query descriptor
 * non-destructively.  It allows for a query to be build in an intermediate state
 * prior to it be committed to the repository or discarded.
 */
public interface IQueryDescriptorWorkingCopy {

    /**
     * Return the {@link IQueryDescriptor}.
     * 
     * @return IQueryDescriptor
     */
    public IQueryDescriptor getQueryDescriptor();
    
    /**
     * Return the {@link EditableStatement} for this query.  This can be used
     * to view and edit the expressions. 
     * 
     * @return EditableStatement
     */
    public EditableStatement getEditableStatement();

    /**
     * Refreshes the working copy to include any changes
     * made on the server.
     * 
     * @param monitor
     * @throws TeamRepositoryException
     */
    public void refresh(IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Saves the query descriptor back to the repository making sure to respect any 
     * other attributes that have not been edited.
     * 
     * @param monitor
     */
    public void save(IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Saves this work item query as a new query to the server.
     * 
     * @param name
     *            The name of the new query
     * @param shared
     *            If the query is to be shared
     * @param monitor
     *            The progress monitor
     * 
     * @return The new query handle
     * @throws TeamRepositoryException
     */
    public IQueryDescriptorHandle saveCopy(final String name,
            final boolean shared, final IProgressMonitor monitor)
        throws TeamRepositoryException;
    
    /**
     * Add to listen for changes to the working copy.  Clients will be notified if the working copy
     * was modified by a call to refresh.  However, if the refresh results in an unmodified working
     * copy then no notification is sent.
     * 
     * @param listener
     */
    public void addListener(IWorkingCopyListener listener);
    
    /**
     * Remove a listener from this working copy.
     * 
     * @param listener
     */
    public void removeListener(IWorkingCopyListener listener);
    
    /**
     * Returns true if the working copy has been modified since it was initially loaded
     * or created.
     */
    public boolean isDirty();


}
