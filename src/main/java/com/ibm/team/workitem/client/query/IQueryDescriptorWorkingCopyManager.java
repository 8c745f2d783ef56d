package com.ibm.team.workitem.client.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Working copy manager for {@link IQueryDescriptorWorkingCopy}'s.  A client can call connect(IQueryDescriptorHandle)
 * once, then all subsequent connect calls ignored until the last disconnect call is made.
 * getWorkingCopy(IQueryDescriptorHandle) can be used at any time to return the previously created
 * working copy on this query descriptor handle, or null if it has not yet been created or
 * disconnected.
 * 
 */
public interface IQueryDescriptorWorkingCopyManager {

    /**
     * Create the IQueryDescriptorWorkingCopy for the given queryDescriptorHandle. The first call
     * creates the working copy, and all subsequent ones just increase the
     * counter.
     * 
     * @param descriptorHandle
     * @param monitor
     * @throws TeamRepositoryException
     */
    public void connect(
        IQueryDescriptorHandle descriptorHandle,
        IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Disconnect 1 from the working copy associated with
     * queryDescriptorHandle.  When the counter reaches 0, the working copy is disconnected and null is returned
     * until the client connects again.
     * 
     * @param descriptorHandle
     */
    public void disconnect(IQueryDescriptorHandle descriptorHandle);
    
    /**
     * Retrieve the working copy for the given queryDescriptorHandle.
     * 
     * @param queryDescriptorHandle
     * @return The given IQueryDescriptorWorkingCopy, or <code>null</code>
     * if there's no existing working copy for that handle
     */
    public IQueryDescriptorWorkingCopy getWorkingCopy(IQueryDescriptorHandle queryDescriptorHandle);
    
}
