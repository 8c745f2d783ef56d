/*
 * Client-side query library that extends the shared query logic with repository access: services,
 * process execution, the item manager cache and events. Save and delete run through the shared
 * logic, then push the result into the item manager so the shared copies stay current. Descriptor
 * changes reported by the item manager, new saves and finished executions become query events on
 * one event source, where listeners register by category. Resolving auditables also fetches
 * current versions of items whose state differs from the handle.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.client.IQueryListener;
import com.ibm.team.workitem.client.QueryChangeEvent;
import com.ibm.team.workitem.client.QueryExecutionStateChangeEvent;
import com.ibm.team.workitem.client.internal.query.QueryDescriptorWorkingCopyManager;
import com.ibm.team.workitem.client.query.IQueryDescriptorWorkingCopyManager;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.internal.query.IExportDescriptor;
import com.ibm.team.workitem.common.internal.query.QueryCommon;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Client library for accessing query service.
 * 
 * @see com.ibm.team.workitem.client.IQueryClient
 * 
 */
public class QueryClient extends QueryCommon implements IQueryClient {

	private final IClientLibraryContext fContext;
	private IQueryDescriptorWorkingCopyManager fWorkingCopyManager;

	/**
	 * The single event source fed by the item manager listener, by save and by
	 * notifyExecutionDone; listeners added through addQueryListener hear all of them.
	 */
	private QueryEventSource fEventSource = new QueryEventSource();
	private IAuditableClient fAuditableClient;

	/**
	 * Static nested, so it holds no reference to the client; it turns item manager change events
	 * into query events.
	 */
	private static class QueryEventSource extends EventSource implements ISharedItemChangeListener {
		public void itemsChanged(List events) {
			for(Iterator iter = events.iterator(); iter.hasNext();) {
				ISharedItemChangeEvent event = (ISharedItemChangeEvent) iter.next();
				// An event with no before state is an addition and one with no after state is a
				// deletion. Anything else is an update, which carries both states.
				if(event.getBeforeState() == null) { // added descriptor
					queueEvent(new QueryChangeEvent(
							this, "com.ibm.team.workitem.query.event.QueryAdded", (IQueryDescriptor) event.getSharedItem())); //$NON-NLS-1$
				} else if(event.getAfterState() == null) { // deleted descriptor
					queueEvent(new QueryChangeEvent(
							this, "com.ibm.team.workitem.query.event.QueryDeleted", (IQueryDescriptor) event.getSharedItem())); //$NON-NLS-1$
				} else { // changed descriptor
					queueEvent(new QueryChangeEvent(
							this, "com.ibm.team.workitem.query.event.QueryChanged", (IQueryDescriptor) event.getAfterState(), (IQueryDescriptor) event.getBeforeState())); //$NON-NLS-1$
				}
			}
		}
	}		

	public QueryClient(IClientLibraryContext context) {
		super(new ClientServiceContext(context));
		
		fContext = context;
		// Registered for query descriptor items only; from here on, item manager changes to
		// descriptors become query events.
		fContext.teamRepository().itemManager().addItemChangeListener(IQueryDescriptor.ITEM_TYPE, fEventSource);
	}
	
	public IQueryDescriptor save(IQueryDescriptor descriptorWorkingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
	
		IQueryDescriptor descriptor = super.save(descriptorWorkingCopy, monitor);
		// isNewItem is asked of the working copy passed in, so the created event fires only when a
		// new descriptor was saved, not on updates.
		if(descriptorWorkingCopy.isNewItem()) 
			fEventSource.queueEvent(new QueryChangeEvent(fEventSource, "com.ibm.team.workitem.query.event.QueryCreated", descriptor)); //$NON-NLS-1$
		// return the item manager's shared copy of the saved descriptor
		return (IQueryDescriptor) fContext.teamRepository().itemManager().applyItemUpdates(Collections.singletonList(descriptor)).get(0);
	}
	
	public IOperationReport delete(IQueryDescriptorHandle queryDescriptorHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		
		try {
			// A null monitor is replaced so that the calls below and the finally block can use it.
			monitor=getMonitor(monitor);
			monitor.beginTask(Messages.QueryClient_DELETE_QUERY, 10);
			IOperationReport report = super.delete(queryDescriptorHandle, new SubProgressMonitor(monitor, 10));
			// The server delete comes first; the item manager is told of the deletion only if that
			// call returned without throwing.
			fContext.teamRepository().itemManager().applyItemDeletes(Collections.singletonList(queryDescriptorHandle));
			return report;
		} finally {
			monitor.done();
		}
	}
	
	public List<IExportDescriptor> fetchExportDescriptors(IProgressMonitor monitor) throws TeamRepositoryException {
		return fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<List<IExportDescriptor>>() {
			public List<IExportDescriptor> run(IProgressMonitor monitor) throws TeamRepositoryException {
				// Runs inside callCancelableService, which supplies the monitor. The server's
				// array is wrapped as a fixed-size list.
				IQueryRepositoryService service = getService(IQueryRepositoryService.class);
				return Arrays.asList(service.fetchExportDescriptors());
			}
		}, monitor);
	}
	
	public IAuditableCommon getAuditableCommon() {
		// Looked up on first use and kept; resolveAuditables casts the result back to
		// IAuditableClient.
		if (fAuditableClient == null) {
			fAuditableClient = (IAuditableClient)fContext.teamRepository().getClientLibrary(IAuditableClient.class);
		}
		return fAuditableClient;
	}

	protected IOperationReport executeProcessRunnable(ProcessRunnable runnable, 
													  String engineId, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// Process-governed operations are handed to the repository's process client library,
		// together with the given engine id.
		IProcessClientService processClient = (IProcessClientService)fContext.teamRepository().getClientLibrary(IProcessClientService.class);
		return processClient.execute(runnable, engineId, monitor);
	}
	
	@SuppressWarnings("unchecked")
	protected <T> T getService(Class<T> serviceInterface) {

		return (T) fContext.getServiceInterface(serviceInterface);
	}

	public <T extends IAuditable> List<T> resolveAuditables(
			List<? extends IAuditableHandle> handles,
			ItemProfile<T> profile, 
			IProgressMonitor monitor) throws TeamRepositoryException {
		
		// The items come back from the shared logic first; the handles are then compared with them
		// to find stale ones.
		List<T> items = super.resolveAuditables(handles, profile, monitor);
		
		List<IAuditableHandle> handlesToRefresh = getHandlesToRefresh(handles, items);

		// fetch latest versions of these items, using the given profile
		((IAuditableClient) getAuditableCommon()).fetchCurrentAuditables(
				handlesToRefresh, profile, monitor);
		// The list returned is the one resolved above; the result of the refetch is not used here.
		return items;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.common.internal.query.QueryCommon#notifyExecutionDone(java.lang.Object, int)
	 */
	@Override
	protected void notifyExecutionDone(Object executable, int hits) {
		// Reports a finished query run, with its hit count, to listeners through the shared event
		// source.
		fEventSource.queueEvent(new QueryExecutionStateChangeEvent(
				fEventSource, "com.ibm.team.workitem.query.event.ExecutionDone", executable, hits)); //$NON-NLS-1$
	}

	/**
	 * Returns the handles whose state differs from the state of the resolved item.
	 */
	private List<IAuditableHandle> getHandlesToRefresh(List<? extends IAuditableHandle> handles, List<? extends IAuditable> items) {
		ArrayList<IAuditableHandle> handlesToRefresh = new ArrayList<IAuditableHandle>(handles.size());
		// figure out handles which require refresh since they are stale now
		// handles contain state-id, which we can check
		HashMap<UUID, IItem> map = new HashMap<UUID, IItem>(items.size());
		// Null entries in items are skipped, and items are indexed by item id so each handle can
		// find its item.
		for (IAuditable item : items) {
			if (item != null)
				map.put(item.getItemId(), item);
		}
		
		for (IAuditableHandle handle : handles) {
			IAuditable sameItem = (IAuditable) map.get(handle.getItemId());
			if (sameItem != null) {
				// Example: a handle with state id A whose resolved item has state id B is
				// returned. The handle is left out if either id is null, if the ids match, or if
				// no item with that item id was resolved.
				if (handle.getStateId() != null
						&& sameItem.getStateId() != null
						&& !handle.getStateId().equals(sameItem.getStateId())) {
					// this item needs refreshing
					handlesToRefresh.add(handle);
				}
			}
		}
		return handlesToRefresh;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.client.IQueryClient#addQueryListener(java.lang.Object, com.ibm.team.workitem.client.IQueryListener)
	 */
	public void addQueryListener(Object category,
			IQueryListener queryListener) {
		
		fEventSource.addGenericListener(category, queryListener);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.client.IQueryClient#removeQueryListener(java.lang.Object, com.ibm.team.workitem.client.IQueryListener)
	 */
	public void removeQueryListener(Object category,
			IQueryListener queryListener) {
		
		fEventSource.removeGenericListener(category, queryListener);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.client.IQueryClient#getWorkingCopyManager()
	 */
	public IQueryDescriptorWorkingCopyManager getWorkingCopyManager() {
		if(fWorkingCopyManager == null) {
			// Created on first request and reused after that, bound to this client's repository.
			fWorkingCopyManager = new QueryDescriptorWorkingCopyManager(fContext.teamRepository());
		}
		return fWorkingCopyManager;
	}

	private IProgressMonitor getMonitor(IProgressMonitor monitor) {
		if(monitor==null)
			return new NullProgressMonitor();
		return monitor;
	}

}
