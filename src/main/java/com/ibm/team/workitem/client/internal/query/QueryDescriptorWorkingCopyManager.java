/*
 * Shares one working copy per query item id among callers. connect either adds a reference to an
 * existing copy, or loads the descriptor and then creates, initializes and connects a new copy.
 * disconnect removes a reference and drops the copy from the map once none remain. The map is
 * guarded by synchronizing on itself. The server fetch in connect runs outside the lock, so
 * connect checks the map again before creating a copy. getWorkingCopy returns null for a query
 * that is not connected.
 */
package com.ibm.team.workitem.client.internal.query;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.internal.util.ClientUtils;
import com.ibm.team.workitem.client.query.IQueryDescriptorWorkingCopy;
import com.ibm.team.workitem.client.query.IQueryDescriptorWorkingCopyManager;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class QueryDescriptorWorkingCopyManager implements IQueryDescriptorWorkingCopyManager {

    private final ITeamRepository fRepository;
    /**
     * Keyed by item id, so different handles to the same query share one copy. Each entry holds at
     * least one reference.
     */
    private final Map<UUID, QueryDescriptorWorkingCopy> fWorkingCopies;

    public QueryDescriptorWorkingCopyManager(ITeamRepository repository) {
        Assert.isNotNull(repository);
        fRepository = repository;
        fWorkingCopies = new HashMap<UUID, QueryDescriptorWorkingCopy>();
    }

    public void connect(IQueryDescriptorHandle query, IProgressMonitor monitor) throws TeamRepositoryException {
        synchronized (fWorkingCopies) {
            // If a copy already exists, one more reference is added and nothing is fetched.
            if (connect(query))
                return;
        }

        monitor = ClientUtils.getProgressMonitor(monitor);
        try {
            monitor.beginTask(Messages.QueryDescriptorWorkingCopyManager_CONNECT_QUERY, 100);
            // The fetch runs without the lock, so other callers are not blocked on the server. Two
            // concurrent connects may both fetch, but the check below keeps only one copy.
            IQueryDescriptor queryDescriptor = resolveQueryDescriptor(query, new SubProgressMonitor(monitor, 50));
            synchronized (fWorkingCopies) {
                if (connect(query)) // Double check that no one else connected to the working copy when we dropped our lock
                    return;

                // The copy is created and initialized while the lock is held, so the map never
                // holds an uninitialized copy.
                createNewWorkingCopy(queryDescriptor, new SubProgressMonitor(monitor, 50));
            }
        } finally {
            monitor.done();
        }
    }

    public void disconnect(IQueryDescriptorHandle query) {
        synchronized (fWorkingCopies) {
            QueryDescriptorWorkingCopy workingCopy = fWorkingCopies.get(query.getItemId());
            if (workingCopy != null) {
                workingCopy.disconnect();
                // The last disconnect removes the entry. A later connect fetches the query again
                // and builds a new copy.
                if (!workingCopy.isReferenced())
                    fWorkingCopies.remove(query.getItemId());
            }
        }
    }

    public IQueryDescriptorWorkingCopy getWorkingCopy(IQueryDescriptorHandle query) {
        synchronized (fWorkingCopies) {
            return fWorkingCopies.get(query.getItemId());
        }
    }

    /**
     * The caller must hold the lock on the map. Returns true when an existing copy was found and
     * given one more reference.
     */
    private boolean connect(IQueryDescriptorHandle handle) {
        QueryDescriptorWorkingCopy workingCopy = fWorkingCopies.get(handle.getItemId());
        if (workingCopy != null) {
            workingCopy.connect();
            return true;
        } else {
            return false;
        }
    }

    private IQueryDescriptor resolveQueryDescriptor(IQueryDescriptorHandle query, IProgressMonitor monitor) throws TeamRepositoryException {
        try {
            monitor.beginTask(Messages.QueryDescriptorWorkingCopyManager_LOAD_QUERY, 100);
            // A new, unsaved descriptor passed as its own handle with full state is used directly,
            // because there is nothing on the server to fetch.
            if (query.hasFullState() && ((IManagedItem)query.getFullState()).isNewItem())
                return (IQueryDescriptor)query;

            IAuditableClient auditableClient = getClientLibrary(IAuditableClient.class);
            return auditableClient.fetchCurrentAuditable(query, IQueryDescriptor.FULL_PROFILE, new SubProgressMonitor(monitor, 100));
        } finally {
            monitor.done();
        }
    }

    private void createNewWorkingCopy(IQueryDescriptor queryDescriptor, IProgressMonitor monitor) throws TeamRepositoryException {
        // The steps run in order: construct, initialize, connect (count becomes 1), and only then
        // put the copy in the map. If initialize fails, nothing is added.
        QueryDescriptorWorkingCopy workingCopy = new QueryDescriptorWorkingCopy(queryDescriptor);
        workingCopy.initialize(monitor);
        workingCopy.connect();
        fWorkingCopies.put(queryDescriptor.getItemId(), workingCopy);
    }

    private <T> T getClientLibrary(Class<T> clazz) {
        return (T)fRepository.getClientLibrary(clazz);
    }
}
