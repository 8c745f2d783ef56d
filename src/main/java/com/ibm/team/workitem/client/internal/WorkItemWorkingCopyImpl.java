/*
 * Client-side working copy of a work item: it tracks dirty and stale flags, the pending workflow
 * action, extra save parameters, references and attachment links, and notifies listeners through
 * the registry. Managers connect and disconnect; their write flags decide whether dirtying is
 * expected. The stale flag compares the base state with the latest shared item. Saving is
 * bracketed by aboutToBeSaved and saved, which suppress stale checks in between. The read and
 * write methods run code under a read/write lock, and events raised under the write lock are
 * queued until it is released.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.AdapterManagerFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.DetailedStatus;
import com.ibm.team.workitem.client.IDependentItems;
import com.ibm.team.workitem.client.IDetailedStatus;
import com.ibm.team.workitem.client.ILaunchESignatureDialogListener;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.IWorkItemWorkingCopyManager;
import com.ibm.team.workitem.client.IWorkingCopyListener;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.client.WorkingCopyEvent;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.util.AuditablesHelper;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;

public class WorkItemWorkingCopyImpl implements WorkItemWorkingCopy {

    /**
     * Listeners are not notified directly; the whole list is handed to the registry together with
     * each event.
     */
    private final ListenerList fListeners = new ListenerList();

    private ILaunchESignatureDialogListener fLaunchESignatureDialogListener;

    /**
     * Cleared by setDirty(false); clearing also drops the workflow action and the additional save
     * parameters.
     */
    private boolean fIsDirty;
    public String fWorkflowAction;

    private final ITeamRepository fTeamRepository;

    private final IWorkItem fWorkItem;
    /**
     * A list rather than a set, so one manager can be connected more than once; iteration must
     * synchronize on the list itself.
     */
    private final List<IWorkItemWorkingCopyManager> fConnections = Collections.synchronizedList(new ArrayList<IWorkItemWorkingCopyManager>());

    /**
     * The references associated with this working copy
     */
    private IWorkItemReferences fReferences;

    private IWorkItem fSharedItem;
    private IWorkItem fBaseState;
    private IWorkItem fNewItemBaseState;
    private boolean fIsStale = false;
    /**
     * While true, updateStaleState returns without doing anything; it is set between
     * aboutToBeSaved and saved, and by aboutToUpdateBaseState.
     */
    private boolean fIsUpdatingBaseState = false;

    private WorkItemWorkingCopyRegistry fRegistry;
    private final Set<String> fAdditionalSaveParameters;
    private final ReadWriteLock fLock = new ReentrantReadWriteLock();

    /**
     * Nesting depth of write-locked runs; while above zero, fired events go to
     * fDeferredEventQueue. Both fields are guarded by the queue's monitor.
     */
    private int fDeferEvents = 0;
    private final List<WorkingCopyEvent> fDeferredEventQueue = new ArrayList<WorkingCopyEvent>();

    private final DependentItems fDependentItems = new DependentItems();

    /**
     * The item must already be a working copy, and its origin is cast to the repository used for
     * later save and delete calls.
     */
    public WorkItemWorkingCopyImpl(IWorkItem workItem) {
        Assert.isTrue(workItem.isWorkingCopy());
        fTeamRepository = (ITeamRepository) workItem.getOrigin();
        fWorkItem = workItem;
        fAdditionalSaveParameters = new HashSet<String>(3);
    }

    /**
     * Each connect also registers this item's handle with the manager, so connect and disconnect
     * calls must be paired.
     */
    public void connect(IWorkItemWorkingCopyManager manager) {
        fConnections.add(manager);
        ((WorkItemWorkingCopyManager) manager).addConnection((IWorkItemHandle) getWorkItem().getItemHandle());
    }

    public void disconnect(IWorkItemWorkingCopyManager connection) {
        // Removes one occurrence and asserts that one was present, so disconnecting a manager that
        // was never connected fails the assertion.
        Assert.isTrue(fConnections.remove(connection));
        ((WorkItemWorkingCopyManager) connection).removeConnection((IWorkItemHandle) getWorkItem().getItemHandle());
    }

    public boolean isDisconnected() {
        return fConnections.isEmpty();
    }

    public boolean isConnected(IWorkItemWorkingCopyManager connection) {
        return fConnections.contains(connection);
    }

    /**
     * Overall, do the connections on this working copy allow the item to be changed?
     * 
     */
    public boolean hasWriteConnection() {
        // Passing null excludes nothing, because no list entry is compared equal to null by
        // reference.
        return hasOtherWriteConnection(null);
    }

    /**
     * Do the connections on this working copy, excluding 'excluded', allow the item to be changed?
     * 
     */
    public boolean hasOtherWriteConnection(IWorkItemWorkingCopyManager excluded) {
        synchronized (fConnections) {
            for (IWorkItemWorkingCopyManager otherConnection : fConnections) {
                if (otherConnection != excluded && ((WorkItemWorkingCopyManager) otherConnection).isWriteable()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Do any of the connections on this working copy, other than the first occurrence of
     * 'connection' in the connection list, allow the item to be changed?
     * 
     */
    public boolean hasWriteConnectionAfter(IWorkItemWorkingCopyManager connection) {
        // Every entry except the first occurrence of 'connection' is checked, including entries
        // before it. For example, with [A (writeable), B] and connection B, the result is true
        // because of A.
        synchronized (fConnections) {
            boolean foundStart = false;
            for (IWorkItemWorkingCopyManager otherConnection : fConnections) {
                if (otherConnection == connection && !foundStart) {
                    foundStart = true;
                } else if (((WorkItemWorkingCopyManager) otherConnection).isWriteable()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void aboutToUpdateBaseState() {
        fIsUpdatingBaseState = true;
    }

    /**
     * Recomputes staleness without auto-merge, because the base state has just been replaced.
     */
    public void baseStateUpdated() {
        fIsUpdatingBaseState = false;
        updateStaleState(false);
    }

    public void reverted() {
        setDirty(false);
        fireWorkingCopyChanged(WorkingCopyEvent.createWorkingCopyEvent(this, "reverted")); //$NON-NLS-1$
    }

    public void dispose() {
        fireWorkingCopyChanged(WorkingCopyEvent.createWorkingCopyEvent(this, "aboutToBeDisposed")); //$NON-NLS-1$
    }

    /**
     * Gets WorkItem model object associated with this working copy
     */
    @Override
    public IWorkItem getWorkItem() {
        return fWorkItem;
    }

    /**
     * Adds a listener to listen to working copy events
     */
    @Override
    public void addWorkingCopyListener(IWorkingCopyListener listener) {
        fListeners.add(listener);
    }

    /**
     * Removes a listener
     */
    @Override
    public void removeWorkingCopyListener(IWorkingCopyListener listener) {
        fListeners.remove(listener);
    }

    /**
     * Adds a listener to listen to e-signature dialog launch events
     */
    @Override
    public void addLaunchESignatureDialogListener(ILaunchESignatureDialogListener listener) {
        // Only one e-signature listener is held; a new one replaces the previous one.
        fLaunchESignatureDialogListener = listener;
    }

    /**
     * Removes a listener
     */
    @Override
    public void removeLaunchESignatureDialogListener(ILaunchESignatureDialogListener listener) {
        fLaunchESignatureDialogListener = null;
    }

    /**
     * Returns true if the model object has been changed since the last save
     */
    @Override
    public boolean isDirty() {
        return fIsDirty;
    }

    /**
     * Does nothing when the flag is unchanged, so repeated calls fire no events. Dirtying while
     * connected only through read-only managers is logged, not refused. When cleaning, the
     * workflowAction event (if there was an action) fires before the dirtyState event.
     */
    public void setDirty(boolean isDirty) {
        if (fIsDirty == isDirty)
            return;
        fIsDirty = isDirty;
        if (fIsDirty && !hasWriteConnection() && !isDisconnected()) {
            ModelPlugin.log(Messages.WorkItemWorkingCopyImpl_READ_ONLY_WORKING_COPY_DIRTIED, new IllegalStateException());
        }
        if (!fIsDirty) {
            resetWorkflowAction();
            getAdditionalSaveParameters().clear();
        }
        WorkingCopyEvent event = WorkingCopyEvent.createWorkingCopyEvent(this, "dirtyState"); //$NON-NLS-1$
        fireWorkingCopyChanged(event);
    }

    @Override
    public boolean isStale() {
        return fIsStale;
    }

    public void updateStaleState() {
        updateStaleState(true);
    }

    /**
     * The item is stale only when both base and shared items are known and their state ids differ.
     * When it would become stale and auto-merge is allowed, a successful auto-merge leaves the
     * flag and events untouched.
     */
    private void updateStaleState(boolean mayAutoMerge) {
        if (fIsUpdatingBaseState)
            return;
        boolean isStale = fBaseState != null && fSharedItem != null && !fBaseState.sameStateId(fSharedItem);
        if (fIsStale != isStale) {
            if (mayAutoMerge && isStale && fRegistry.autoMerge(this)) {
                return;
            }
            fIsStale = isStale;
            WorkingCopyEvent event = WorkingCopyEvent.createWorkingCopyEvent(this, "staleState"); //$NON-NLS-1$
            fireWorkingCopyChanged(event);
        }
    }

    /**
     * The event is fired first, then stale checks are suspended until saved() is called.
     */
    public void aboutToBeSaved() {
        fireWorkingCopyChanged(WorkingCopyEvent.createWorkingCopyEvent(this, "aboutToBeSaved")); //$NON-NLS-1$
        fIsUpdatingBaseState = true;
    }

    @Override
    public IDetailedStatus save(IProgressMonitor monitor) {
        // A clean copy returns OK without contacting the manager.
        if (!fIsDirty) {
            return DetailedStatus.OK_STATUS;
        }
        IDetailedStatus status;
        try {
            // The save goes through the working copy manager as a one-element batch, and
            // exceptions are turned into a detailed status.
            status = getWorkItemClient().getWorkItemWorkingCopyManager().save(new WorkItemWorkingCopy[] { this }, monitor);
        } catch (TeamRepositoryException e) {
            status = DetailedStatus.createFromException(Messages.WorkItemWorkingCopyRegistry_SAVE_EXCEPTION, e);
        }
        return status;
    }

    @Override
    public IStatus delete(IProgressMonitor monitor) {
        try {
            // Deletes through the manager as a single-item list and returns that item's status; a
            // repository exception becomes a WARNING status instead of being thrown.
            return getWorkItemClient().getWorkItemWorkingCopyManager().delete(Collections.singletonList(getWorkItem()), monitor).get(0);
        } catch (TeamRepositoryException te) {
            return new Status(IStatus.WARNING, "com.ibm.team.workitem.client", te.getLocalizedMessage(), te); //$NON-NLS-1$
        }
    }

    public void saved(IDetailedStatus status) {
        fIsUpdatingBaseState = false;
        // A null status, or one matching ERROR, counts as a failed save.
        boolean ok = status != null && !status.matches(IStatus.ERROR);
        try {
            if (ok) {
                fireWorkingCopyChanged(WorkingCopyEvent.createWorkingCopyEvent(this, "saved", status)); //$NON-NLS-1$
            } else {
                fireWorkingCopyChanged(WorkingCopyEvent.createWorkingCopyEvent(this, "saveCanceled", status)); //$NON-NLS-1$
            }
        } finally {
            // In the finally block, so the dirty flag and stale state are updated even if a
            // listener throws. Only a successful save clears the dirty flag.
            if (ok) {
                setDirty(false);
            }
            updateStaleState(false);
        }
    }

    public void deleted(IDetailedStatus status) {
        // A failed delete fires no event at all.
        boolean ok = status != null && !status.matches(IStatus.ERROR);
        if (ok) {
            fireWorkingCopyChanged(WorkingCopyEvent.createWorkingCopyEvent(this, "deleted", status)); //$NON-NLS-1$
        }
    }

    /**
     * Sets the workflow action to be executed if this working copy is saved
     */
    @Override
    public void setWorkflowAction(String action) {
        // Compares with the null-safe helper, so setting the same action again neither dirties the
        // copy nor fires an event.
        if (!equals(fWorkflowAction, action)) {
            fWorkflowAction = action;
            setDirty(true);
            fireWorkflowActionChanged();
        }
    }

    /**
     * Gets the mutable set of Strings which are the additional parameters to pass into the save
     * subprocess
     */
    @Override
    public Set<String> getAdditionalSaveParameters() {
        return fAdditionalSaveParameters;
    }

    /**
     * For example, (null, null) gives true by identity, (null, "x") gives false, and ("x", null)
     * gives "x".equals(null), which is false.
     */
    private boolean equals(Object o1, Object o2) {
        if (o1 == o2)
            return true;
        if (o1 == null) // && o2 != null (see above)
            return false;
        return o1.equals(o2);
    }

    private void resetWorkflowAction() {
        if (fWorkflowAction != null) {
            fWorkflowAction = null;
            fireWorkflowActionChanged();
        }
    }

    private void fireWorkflowActionChanged() {
        WorkingCopyEvent event = WorkingCopyEvent.createWorkingCopyEvent(this, "workflowAction"); //$NON-NLS-1$
        fireWorkingCopyChanged(event);
    }

    /**
     * Gets the current workflow action
     */
    @Override
    public String getWorkflowAction() {
        return fWorkflowAction;
    }

    /**
     * Gets the references associated with the working copy
     * 
     */
    @Override
    public IWorkItemReferences getReferences() {
        // When access-profile enforcement is on and no references have been set, the violation
        // handler runs before the possibly null field is returned.
        enforceAccessProfile(isReferencesSet());
        return fReferences;
    }

    /**
     * Sets the references in the working copy
     * 
     */
    public void setReferences(IWorkItemReferences references) {
        fReferences = references;
    }

    @Override
    public boolean isReferencesSet() {
        if (fReferences != null)
            return true;
        return false;
    }

    @Override
    public IDependentItems getDependentItems() {
        return fDependentItems;
    }

    /**
     * Kept separately from fBaseState and not used in staleness checks.
     */
    public void setNewItemBaseState(IWorkItem baseState) {
        fNewItemBaseState = baseState;
    }

    public IWorkItem getNewItemBaseState() {
        return fNewItemBaseState;
    }

    /**
     * Gets the latest shared copy
     */
    public IWorkItem getSharedItem() {
        return fSharedItem;
    }

    /**
     * Sets the latest shared copy.
     */
    public void setSharedItem(IWorkItem sharedItem) {
        // The shared item must be a non-working-copy state; storing it triggers a stale check
        // without auto-merge.
        Assert.isNotNull(sharedItem);
        Assert.isTrue(!sharedItem.isWorkingCopy());
        fSharedItem = sharedItem;
        updateStaleState(false);
    }

    /**
     * Gets this working copy's base state
     */
    public IWorkItem getBaseState() {
        // Asserts that the working copy's predecessor id still matches the stored base state
        // before returning it.
        assertIsValidWorkingCopyPredecessor(((WorkItem) fWorkItem).getWorkingCopyPredecessor());
        return fBaseState;
    }

    /**
     * With no base state the predecessor must be null; otherwise it must equal the base state's
     * state id.
     */
    public void assertIsValidWorkingCopyPredecessor(UUID workingCopyPredecessor) {
        if (fBaseState == null) {
            Assert.isTrue(workingCopyPredecessor == null);
        } else {
            Assert.isTrue(fBaseState.getStateId().equals(workingCopyPredecessor));
        }
    }

    /**
     * Sets this working copy's base state
     */
    public void setBaseState(IWorkItem baseState) {
        // Base states must be non-null, not a working copy, and mutable.
        Assert.isNotNull(baseState);
        Assert.isTrue(!baseState.isWorkingCopy());
        Assert.isTrue(!baseState.isImmutable());
        fBaseState = baseState;

        // Syncs the working copy's predecessor to the new base state id, so later getBaseState
        // assertions hold.
        if (!baseState.getStateId().equals(((WorkItem) fWorkItem).getWorkingCopyPredecessor())) {
            ((WorkItem) fWorkItem).setWorkingCopyPredecessor(baseState.getStateId());
        }

        updateStaleState(false);
    }

    private void enforceAccessProfile(boolean isAvailable) {
        // if enforcement is not requested then return immediately
        if (!AuditablesHelper.ENFORCE_ACCESS_PROFILES) {
            return;
        }
        if (!isAvailable) {
            AuditablesHelper.handleAccessProfileViolation(getWorkItem());
        }
    }

    /**
     * Fires a working copy changed event.
     */
    public void fireWorkingCopyChanged(WorkingCopyEvent event) {
        // Under a write-locked run, events are queued and sent after unlock. Without a registry,
        // events are dropped.
        synchronized (fDeferredEventQueue) {
            if (fDeferEvents > 0) {
                fDeferredEventQueue.add(event);
                return;
            }
        }

        if (fRegistry != null) {
            fRegistry.fireWorkingCopyEvent(fListeners, event);
        }
    }

    /**
     * Fires a launch ESignature dialog changed event.
     */
    @Override
    public void fireLaunchESignatureDialogEvent() {
        if (fLaunchESignatureDialogListener != null) {
            fLaunchESignatureDialogListener.launchESignatureDialogEvent();
        }
    }

    public void setRegistry(WorkItemWorkingCopyRegistry registry) {
        fRegistry = registry;
    }

    @Override
    public ITeamRepository getTeamRepository() {
        return fTeamRepository;
    }

    private IWorkItemClient getWorkItemClient() {
        return (IWorkItemClient) getTeamRepository().getClientLibrary(IWorkItemClient.class);
    }

    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        return AdapterManagerFactory.getAdapterManager().loadAdapter(this, adapter.getName());
    }

    private final List<ArtifactLink> fArtifactLinks = new ArrayList<ArtifactLink>();
    
    /**
     * Rebuilds the cached links from the current ATTACHMENT references and returns a copy, so
     * callers may modify the result. A link object is kept across calls while its reference is the
     * same instance; links whose reference is no longer in the list are removed.
     */
    public List<ArtifactLink> getArtifactLinks() {
        synchronized (fArtifactLinks) {
            List<IReference> references = getReferences().getReferences(WorkItemEndPoints.ATTACHMENT);
            // add new links
            for (IReference reference : references) {
                ArtifactLink oldLink = find(fArtifactLinks, reference);
                if (oldLink == null) {
                    fArtifactLinks.add(new ArtifactLink(this, reference));
                }
            }
            // remove old links
            Iterator<ArtifactLink> iter = fArtifactLinks.iterator();
            while (iter.hasNext()) {
                if (!references.contains(iter.next().getReference()))
                    iter.remove();
            }
            return new ArrayList<ArtifactLink>(fArtifactLinks);
        }
    }

    /**
     * Matches by reference identity, not equals.
     */
    private ArtifactLink find(List<ArtifactLink> artifactLinks, IReference reference) {
        for (ArtifactLink l : artifactLinks) {
            if ((l.getReference() == reference))
                return l;
        }
        return null;
    }

    /**
     * Read-locked runs do not defer events; events fired inside them are dispatched at once unless
     * a write-locked run is active.
     */
    public <T> T read(WorkingCopyRunnable<T> runnable) {
        return run(fLock.readLock(), runnable);
    }

    public <T> T write(WorkingCopyRunnable<T> runnable) {
        return run(fLock.writeLock(), runnable);
    }

    /**
     * Runs the runnable while holding the given lock; events fired while holding a write lock are
     * deferred until the lock is released.
     */
    public <T> T run(final Lock lock, final WorkingCopyRunnable<T> runnable) {
        // One-element array, so the anonymous Runnable can hand its result back to the enclosing
        // method.
        final Object[] result = new Object[1];
        ThreadCheck.runProhibitingLongOps(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                // Only the write lock suspends events; the counter is raised after the lock is
                // acquired.
                if (lock instanceof ReentrantReadWriteLock.WriteLock) {
                    suspendWorkingCopyEvents();
                }
                try {
                    result[0] = runnable.run();
                } finally {
                    List<WorkingCopyEvent> events = null;
                    // The queue is drained before unlocking, but the events are sent after
                    // unlocking, so listeners run without the lock held. Nested write runs on the
                    // same thread raise the counter to 2; the inner resume returns an empty list
                    // and the outer one delivers all queued events.
                    if (lock instanceof ReentrantReadWriteLock.WriteLock) {
                        events = resumeWorkingCopyEvents();
                    }
                    lock.unlock();
                    if (lock instanceof ReentrantReadWriteLock.WriteLock) {
                        sendDeferredEvents(events);
                    }
                    // runFinally runs last, after the lock has been released and the deferred
                    // events have been sent.
                    runnable.runFinally();
                }
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    private void suspendWorkingCopyEvents() {
        synchronized (fDeferredEventQueue) {
            fDeferEvents++;
        }
    }

    private List<WorkingCopyEvent> resumeWorkingCopyEvents() {
        List<WorkingCopyEvent> events = new ArrayList<WorkingCopyEvent>();
        synchronized (fDeferredEventQueue) {
            // The queue is handed out only when the outermost write run ends.
            fDeferEvents--;
            if (fDeferEvents == 0) {
                events.addAll(fDeferredEventQueue);
                fDeferredEventQueue.clear();
            }
        }
        return events;
    }

    private void sendDeferredEvents(List<WorkingCopyEvent> events) {
        if (fRegistry != null) {
            for (WorkingCopyEvent event : events) {
                fRegistry.fireWorkingCopyEvent(fListeners, event);
            }
        }
    }

}
