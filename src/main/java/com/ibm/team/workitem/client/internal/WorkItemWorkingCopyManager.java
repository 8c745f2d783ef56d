/*
 * Gives one client a view onto a shared WorkItemWorkingCopyRegistry: almost every method forwards
 * to the registry and passes this manager along, so the registry can tell which manager owns each
 * connection. In return, the registry calls addConnection and removeConnection to keep
 * fConnections in step with what it has connected for this manager. Listeners are multiplexed:
 * only the single InternalListener is ever registered with the registry, from when the first
 * listener of a kind is added until the last is removed. dispose is allowed only on a non-shared
 * manager; it drops all listeners, disconnects every handle, then nulls the registry, after which
 * every forwarding method fails.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IDetailedStatus;
import com.ibm.team.workitem.client.IWorkItemListener;
import com.ibm.team.workitem.client.IWorkItemWorkingCopyManager;
import com.ibm.team.workitem.client.IWorkingCopyListener;
import com.ibm.team.workitem.client.WorkItemChangeEvent;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.client.WorkingCopyEvent;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.MultiStaleDataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;

public class WorkItemWorkingCopyManager implements IWorkItemWorkingCopyManager {

    /**
     * The registry only ever sees this one object; each event is copied to every listener in the
     * matching list. getListeners returns a snapshot array, so a listener added or removed during
     * dispatch does not disturb the current loop.
     */
    private class InternalListener
            implements
                IWorkItemListener, IWorkingCopyListener {
        public void workingCopyEvent(WorkingCopyEvent event) {
            for (Object listener : fWorkingCopyListeners.getListeners()) {
                ((IWorkingCopyListener) listener).workingCopyEvent(event);
            }
        }

        public void workItemAttributeChanged(
                WorkItemChangeEvent workItemChangeEvent) {
            for (Object listener : fWorkItemListeners.getListeners()) {
                ((IWorkItemListener) listener)
                        .workItemAttributeChanged(workItemChangeEvent);
            }
        }
        
        public void workItemAttributeDependencyChanged(
        WorkItemChangeEvent workItemChangeEvent) {
	        for (Object listener : fWorkItemListeners.getListeners()) {
		        ((IWorkItemListener) listener)
		                .workItemAttributeDependencyChanged(workItemChangeEvent);
	        }
        }
    }

    /**
     * Set to null by dispose, so any forwarding call made after dispose throws
     * NullPointerException.
     */
    private WorkItemWorkingCopyRegistry fRegistry;
    private String fOwner;
    private boolean fWriteable;
    /**
     * Read only by dispose, which asserts it is false.
     */
    private boolean fShared;

    /**
     * Handles connected for this manager, maintained by the registry through addConnection and
     * removeConnection. The synchronized wrapper guards single calls; iteration still needs an
     * explicit lock on the list, as removeConnection takes.
     */
    private List<IWorkItemHandle> fConnections = Collections.synchronizedList(new ArrayList<IWorkItemHandle>());
    private InternalListener fInternalListener = new InternalListener();
    private ListenerList fWorkItemListeners = new ListenerList();
    private ListenerList fWorkingCopyListeners = new ListenerList();

    public WorkItemWorkingCopyManager(WorkItemWorkingCopyRegistry registry,
            String owner, boolean writeable, boolean shared) {
        fRegistry = registry;
        fOwner = owner;
        fWriteable = writeable;
        fShared = shared;
    }

    public void connect(IWorkItemHandle workItemHandle,
            ItemProfile<IWorkItem> profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        fRegistry.connect(this, workItemHandle, profile, monitor);
    }

    public void connect(List<? extends IWorkItemHandle> workItemHandles,
            ItemProfile<IWorkItem> profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        fRegistry.connect(this, workItemHandles, profile, monitor);
    }

    public void connectCurrent(IWorkItemHandle workItemHandle,
            ItemProfile profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        fRegistry.connectCurrent(this, workItemHandle, profile, monitor);
    }

    public void connectCurrent(
            List<? extends IWorkItemHandle> workItemHandles,
            ItemProfile<IWorkItem> profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        fRegistry.connectCurrent(this, workItemHandles, profile, monitor);
    }

    /**
     * Unlike connect, this takes no monitor and reports the registry's boolean result instead of
     * throwing.
     */
    public boolean connectLocal(IWorkItemHandle workItemHandle,
            ItemProfile<IWorkItem> profile) {
        return fRegistry.connectLocal(this, workItemHandle, profile);
    }

    public IWorkItemHandle connectNew(IWorkItemType workItemType,
            IProgressMonitor monitor) throws TeamRepositoryException {
        return fRegistry.connectNew(this, workItemType, monitor);
    }

    public WorkItemWorkingCopy getWorkingCopy(IWorkItemHandle workItemHandle) {
        return fRegistry.getWorkingCopy(this, workItemHandle);
    }

    public void disconnect(IWorkItemHandle workItemHandle) {
        fRegistry.disconnect(this, workItemHandle);
    }

    public void refresh(IWorkItemHandle workItemHandle) {
        fRegistry.refresh(this, workItemHandle);
    }

    public void refreshWithCurrent(IWorkItemHandle workItemHandle,
            IProgressMonitor monitor) throws TeamRepositoryException {
        fRegistry.refreshWithCurrent(this, workItemHandle, monitor);
    }

    public void refreshLinksForGlobalConfigurationChange(IWorkItemHandle workItemHandle) {
        fRegistry.refreshLinksForGlobalConfigurationChange(this, workItemHandle);
    }
    
    public void mergeWithCurrent(IWorkItemHandle workItemHandle,
        boolean dropUnmergableChanges, IProgressMonitor monitor)
        throws TeamRepositoryException {
	fRegistry.mergeWithCurrent(this, workItemHandle,
		dropUnmergableChanges, monitor);
    }

    public void revert(IWorkItemHandle workItemHandle) {
        fRegistry.revert(this, workItemHandle);
    }

    public IDetailedStatus save(WorkItemWorkingCopy[] workingCopies,
            IProgressMonitor monitor) throws TeamRepositoryException,
            MultiStaleDataException {
        return fRegistry.save(this, workingCopies, monitor);
    }

    public List<IDetailedStatus> delete(List<IWorkItemHandle> workItemHandles,
            IProgressMonitor monitor) throws TeamRepositoryException {
        return fRegistry.delete(this, workItemHandles, monitor);
    }

    /**
     * The add, the size check and the registry registration happen under one lock, so two
     * concurrent first adds cannot both register the internal listener. ListenerList ignores a
     * listener that is already present, so adding the same listener twice leaves the size at 1 and
     * registers nothing more.
     */
    public void addWorkItemListener(IWorkItemListener listener) {
        synchronized (fWorkItemListeners) {
            fWorkItemListeners.add(listener);
            if (fWorkItemListeners.size() == 1) {
                fRegistry.addWorkItemListener(fInternalListener);
            }
        }
    }

    /**
     * Once the size reaches 0 the internal listener is unregistered from the registry. This also
     * happens when the listener was never added and the list was already empty.
     */
    public void removeWorkItemListener(IWorkItemListener listener) {
        synchronized (fWorkItemListeners) {
            fWorkItemListeners.remove(listener);
            if (fWorkItemListeners.size() == 0) {
                fRegistry.removeWorkItemListener(fInternalListener);
            }
        }
    }

    public void addWorkingCopyListener(IWorkingCopyListener listener) {
        synchronized (fWorkingCopyListeners) {
            fWorkingCopyListeners.add(listener);
            if (fWorkingCopyListeners.size() == 1) {
                fRegistry.addWorkingCopyListener(fInternalListener);
            }
        }
    }

    public void removeWorkingCopyListener(IWorkingCopyListener listener) {
        synchronized (fWorkingCopyListeners) {
            fWorkingCopyListeners.remove(listener);
            if (fWorkingCopyListeners.size() == 0) {
                fRegistry.removeWorkingCopyListener(fInternalListener);
            }
        }
    }

    /**
     * The compound-change calls do not pass this manager, so the registry receives no owner for
     * them.
     */
    public void beginCompoundWorkItemChange(IWorkItemHandle workItemHandle) {
        fRegistry.beginCompoundWorkItemChange(workItemHandle);
    }

    public void endCompoundWorkItemChange(IWorkItemHandle workItemHandle) {
        fRegistry.endCompoundWorkItemChange(workItemHandle);
    }

    public void applyLinksUpdate(IWorkItemHandle workItemHandle, List<ILink> updates) {
        fRegistry.applyLinksUpdate(this, workItemHandle, updates);
    }

    /**
     * Assert.isTrue throws on a shared manager, so disposing a shared manager stops before any
     * state is touched.
     */
    public void dispose() {
        Assert.isTrue(!fShared);

        // Each iteration works on a snapshot. Removing the last listener of a kind unregisters the
        // internal listener from the registry through the usual remove path.
        for (Object listener : fWorkItemListeners.getListeners()) {
            removeWorkItemListener((IWorkItemListener) listener);
        }
        for (Object listener : fWorkingCopyListeners.getListeners()) {
            removeWorkingCopyListener((IWorkingCopyListener) listener);
        }

        // Iterates over a copy because fConnections may change while the loop runs. The assertion
        // after the loop requires every registry disconnect to have taken its handle out through
        // removeConnection.
        for (IWorkItemHandle workItemHandle : new ArrayList<IWorkItemHandle>(
                fConnections)) {
            fRegistry.disconnect(this, workItemHandle);
        }

        Assert.isTrue(fConnections.isEmpty());
        fRegistry = null;
        fConnections = null;
    }

    public boolean isWriteable() {
        return fWriteable;
    }

    public String getOwner() {
        return fOwner;
    }

    // Methods for registry to update connection list

    public void addConnection(IWorkItemHandle workItemHandle) {
        // No duplicate check: a handle added twice is stored twice and needs two removeConnection
        // calls to clear.
        fConnections.add(workItemHandle);
    }

    /**
     * Matches by sameItemId rather than equals, so a different handle object for the same item
     * still matches. Only the first match is removed.
     */
    public void removeConnection(IWorkItemHandle workItemHandle) {
        synchronized (fConnections) {
            for (Iterator<IWorkItemHandle> iter = fConnections.iterator(); iter
                    .hasNext();) {
                IWorkItemHandle current = iter.next();
                if (workItemHandle.sameItemId(current)) {
                    iter.remove();
                    return;
                }
            }
        }
        // Reached only when no connected handle matches, which fails the assertion.
        Assert.isTrue(false);
    }

    // public methods for internal client packages

    public void internalRefresh(IWorkItem oldWorkItem) {
        fRegistry.internalRefresh(this, oldWorkItem);
    }

    public WorkItemWorkingCopy createNewUnconnected(IWorkItemType workItemType,
            IProgressMonitor monitor) throws TeamRepositoryException {
        // Not passed this manager: the working copy is created without a connection, and
        // connectNew with the working copy can connect it later.
        return fRegistry.createNewUnconnected(workItemType, monitor);
    }

    public WorkItemWorkingCopy createNewUnconnected(IWorkItem workItem) {
        return fRegistry.createNewUnconnected(workItem);
    }

    public void connectNew(WorkItemWorkingCopy workingCopy,
            IProgressMonitor monitor) throws TeamRepositoryException {
        fRegistry.connectNew(this, workingCopy, monitor);
    }

    /**
     * Same as the public refreshWithCurrent, but also forwards checkNotDirty to the registry.
     */
    public void refreshWithCurrent(IWorkItemHandle workItemHandle,
            boolean checkNotDirty, IProgressMonitor monitor)
            throws TeamRepositoryException {
        fRegistry.refreshWithCurrent(this, workItemHandle, checkNotDirty,
                monitor);
    }

    public List<ILink> findCachedLinks(IWorkItemHandle workItemHandle) {
        return fRegistry.findCachedLinks(workItemHandle);
    }

    public void joinEventDispatcher() {
        fRegistry.joinEventDispatcher();
    }

	/**
	 * A null or empty array is ignored; otherwise the handles are handed to the registry's deleted
	 * set.
	 */
	public void markAsDeleted(IWorkItemHandle[] handles) {
	    if (handles != null && handles.length != 0) {
	        fRegistry.addToDeleted(handles);
	    }
	}

}
