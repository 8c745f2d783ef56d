/*
 * Receives work item change events, optionally keeping only those for one work item, and hands
 * them to a background job instead of handling them on the caller's thread. The job drains a
 * shared queue in batches and rebuilds each event with the handles and ids it carries replaced by
 * fetched items. Enumeration ids become literals, comment creators become contributors, and extra
 * entries are added for built-in attribute and workflow changes. It then calls the matching method
 * on the delegate listener. The queue and the job reference are shared between the event callbacks
 * and the job and are only touched under one lock.
 */
package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.foundation.client.util.FoundationJob;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.IWorkItemListener;
import com.ibm.team.workitem.client.WorkItemChangeEvent;
import com.ibm.team.workitem.client.internal.ModelPlugin;
import com.ibm.team.workitem.common.internal.model.SetAttributeType;
import com.ibm.team.workitem.common.internal.util.AuditablesHelper;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.ChangeDetails;
import com.ibm.team.workitem.common.model.CommentsChangeDetails;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.ListChangeDetails;
import com.ibm.team.workitem.common.model.ReferencesChangeDetails;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * This class can be used to receive {@link WorkItemChangeEvent}s, which 
 * reference work item attributes, users and other external objects with
 * IAuditableHandles as handles instead of the real objects. The class will 
 * then resolve the objects in a background job and call the appropriate 
 * method on the listener delegate, which you can specify in the constructor.
 */
public class WorkItemEventResolver implements IWorkItemListener {

	/**
	 * Key for the extra entry that lists the built-in attributes of the new project area as added
	 * and those of the old one as removed. The class name and suffix are joined with no separator.
	 */
	public static final String BUILT_IN_ATTRIBUTES_PROPERTY =
		WorkItemEventResolver.class.getName() + "builtInAttributes"; //$NON-NLS-1$

	/**
	 * Key for the extra entry holding old and new workflow info when a type or project area change
	 * may switch the workflow.
	 */
	public static final String WORKFLOW_INFO_PROPERTY =
		WorkItemEventResolver.class.getName() + "workflowInfo"; //$NON-NLS-1$

	public static final String WORK_ITEM_REFERENCES_PROPERTY =
		WorkItemEventResolver.class.getName() + "workItemReferences"; //$NON-NLS-1$

	/**
	 * The actual background job, which processes the events and resolves them.
	 */
	private class InternalBackgroundJob extends FoundationJob {

		public InternalBackgroundJob() {
			super(Messages.WorkItemEventResolver_NAME);
		}

		/**
		 * Runs batches until the queue is found empty. The delegate is called outside the lock, so
		 * events that arrive during a callback are queued and picked up by the next dequeue.
		 * Within a batch, events go out in arrival order.
		 */
		protected IStatus runProtected(IProgressMonitor monitor) {
			try {
				while (!backgroundJobDone()) {
					List<InternalEvent> events = dequeueEvents();
					while (!events.isEmpty()) {
						for (InternalEvent internalEvent : events) {
							WorkItemChangeEvent resolvedEvent;
							// An event that cannot be resolved is logged and the others still go out.
							try {
								resolvedEvent = resolve(internalEvent.getEvent(), monitor);
							} catch (TeamRepositoryException x) {
								ModelPlugin.log("Exception resolving event handles", x);  //$NON-NLS-1$
								continue;
							}
							// Each event goes to the same delegate method it came in on:
							// dependency changes stay dependency changes.
							if (internalEvent.isDependencyChange()) {
								fListener.workItemAttributeDependencyChanged(resolvedEvent);
							} else {
								fListener.workItemAttributeChanged(resolvedEvent);
							}
						}
						events = dequeueEvents();
					}
				}
			} finally {
				// Also clears the job reference when a listener throws, so a later event schedules
				// a fresh job instead of waiting on one that has stopped.
				synchronized (fLock) {
					fJob = null;
				}
			}
			return Status.OK_STATUS;
		}
		
		/**
		 * Swaps in a fresh list instead of copying, so the job takes all pending events in one
		 * step. On an empty queue it returns an immutable empty list, which the caller only reads.
		 */
		private List<InternalEvent> dequeueEvents() {
			synchronized (fLock) {
				if (fQueue.isEmpty()) {
					return Collections.emptyList(); 
				}
				List<InternalEvent> r = fQueue;
				fQueue = new ArrayList<InternalEvent>();
				return r;
			}
		}
		
		/**
		 * The emptiness check and the clearing of fJob share one lock hold. An event queued just
		 * after this sees no job and schedules a new one, so it cannot be left in the queue with
		 * no job to take it.
		 */
		private boolean backgroundJobDone() {
			synchronized (fLock) {
				boolean done = fQueue.isEmpty();
				if (done) {
					fJob = null;
				}
				return done;
			}
		}
		
		/**
		 * Builds a new event for the same work item. For each changed attribute it starts from the
		 * raw details, and later matching cases overwrite them. It then adds derived entries for
		 * built-in attribute and workflow changes. A repository failure aborts the whole event.
		 */
		private WorkItemChangeEvent resolve(WorkItemChangeEvent event, IProgressMonitor monitor)
				throws TeamRepositoryException {
			IWorkItem workItem = event.getWorkItem();
			// The work item's origin is cast to a team repository, and that repository supplies
			// both client libraries used below.
			ITeamRepository repo = (ITeamRepository) workItem.getOrigin();
			IAuditableClient auditableClient = (IAuditableClient) repo.getClientLibrary(IAuditableClient.class);
			IWorkItemClient workItemClient = 
				(IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
			IProjectAreaHandle pa;
			// The project area is needed to look up attribute definitions. When it is not loaded
			// on the work item, a small-profile copy of the work item is fetched to get it.
			if (workItem.isPropertySet(IWorkItem.PROJECT_AREA_PROPERTY)) {
				pa = workItem.getProjectArea();
			} else {
				pa = auditableClient.resolveAuditable(workItem
						, IWorkItem.SMALL_PROFILE, monitor).getProjectArea();
			}
			WorkItemChangeEvent ee = new WorkItemChangeEvent(workItem);
			for (String attributeId : event.getChangedAttributes()) {
				Object change = event.getAttributeChangeDetails(attributeId);
				IAttribute a = workItemClient.findAttribute(pa, attributeId, monitor);
				ChangeDetails cd = event.getAttributeChangeDetails(attributeId, ChangeDetails.class);
				if (cd != null) {
					Object oldValue = cd.getOldValue();
					Object newValue = cd.getNewValue();
					// Enumeration values are identifiers mapped to literals. A side whose id is
					// not found keeps its raw value. For example, old found and new missing gives
					// (oldLiteral, rawNewId). If neither side is found, the original details are
					// kept.
					if (a != null && AttributeTypes.isEnumerationAttributeType(a.getAttributeType())) {
						IEnumeration<? extends ILiteral> e = workItemClient.resolveEnumeration(a, monitor);
						ILiteral oldValueLiteral = (oldValue != null) ? e.findEnumerationLiteral((Identifier<ILiteral>) oldValue) : null;
						ILiteral newValueLiteral = (newValue != null) ? e.findEnumerationLiteral((Identifier<ILiteral>) newValue) : null;
						if (oldValueLiteral != null || newValueLiteral != null) {
							change = new ChangeDetails(oldValueLiteral != null ? oldValueLiteral : oldValue, 
									newValueLiteral != null ? newValueLiteral : newValue);
						}
					} else if (oldValue instanceof List<?> && newValue instanceof List<?>) {
						List<?> oldList = (List<?>) oldValue;
						List<?> newList = (List<?>) newValue;
						Set<IAuditableHandle> toResolve = new ItemHandleAwareHashSet();
						for (Object o : oldList) {
							if (o instanceof IAuditableHandle) {
								toResolve.add((IAuditableHandle) o);
							}
						}
						for (Object o : newList) {
							if (o instanceof IAuditableHandle) {
								toResolve.add((IAuditableHandle) o);
							}
						}
						if (!toResolve.isEmpty()) {
							AuditableBatchResolver resolver = resolve(pa, attributeId, toResolve, monitor);
							change = new ChangeDetails(get(resolver, oldList), get(resolver, newList));
						}
					} else if (oldValue instanceof UUID || newValue instanceof UUID) {
						AuditableBatchResolver resolver = new AuditableBatchResolver(workItemClient);
						if (oldValue instanceof UUID) {
							resolver.addContextUUID((UUID) oldValue);
						}
						if (newValue instanceof UUID) {
							resolver.addContextUUID((UUID) newValue);
						}
						resolver.resolve(monitor);
						change = new ChangeDetails(get(resolver, oldValue), get(resolver, newValue));
					} else {
						Set<IAuditableHandle> toResolve = new ItemHandleAwareHashSet();
						if (oldValue instanceof IAuditableHandle) {
							toResolve.add((IAuditableHandle) oldValue);
						}
						if (newValue instanceof IAuditableHandle) {
							toResolve.add((IAuditableHandle) newValue);
						}
						if (!toResolve.isEmpty()) {
							AuditableBatchResolver resolver = resolve(pa, attributeId, toResolve, monitor);
							change = new ChangeDetails(get(resolver, oldValue), get(resolver, newValue));
						}
					}
					// On a project area change, the built-in attributes of both areas are fetched.
					// They are passed with the new list in the added position and the old list in
					// the removed position, matching the order used for list details below.
					if (IWorkItem.PROJECT_AREA_PROPERTY.equals(attributeId)) {
						{
							List<IAttributeHandle> oldAttributeHandles = workItemClient.findBuiltInAttributes((IProjectAreaHandle) oldValue, monitor);
							List<IAttribute> oldAttributes = auditableClient.resolveAuditablesPermissionAware(oldAttributeHandles, IAttribute.FULL_PROFILE, monitor);
							List<IAttributeHandle> newAttributeHandles = workItemClient.findBuiltInAttributes((IProjectAreaHandle) newValue, monitor);
							List<IAttribute> newAttributes = auditableClient.resolveAuditablesPermissionAware(newAttributeHandles, IAttribute.FULL_PROFILE, monitor);
							ListChangeDetails<IAttribute> cd2 = new ListChangeDetails<IAttribute>(newAttributes, oldAttributes);
							ee.addAttributeDetails(BUILT_IN_ATTRIBUTES_PROPERTY, new String[] {}, cd2, 
									event.getAttributeChangeType(attributeId));
						}
					}
				}
				// List details are looked up first. If there are none, reference details are
				// tried, and they are handled through the same list shape.
				@SuppressWarnings("unchecked")
				ListChangeDetails<Object> cd2 = event.getAttributeChangeDetails(attributeId, ListChangeDetails.class);
				if (cd2 == null) {
					cd2 = (ListChangeDetails<Object>) event
							.getAttributeChangeDetails(attributeId, ReferencesChangeDetails.class);
				}
				if (cd2 != null) {
					List<?> addedList = cd2.getAdded();
					List<?> removedList = cd2.getRemoved();
					Set<IAuditableHandle> toResolve = new ItemHandleAwareHashSet();
					// From added elements, the code collects plain handles, item references whose
					// target is a handle, and the approver of each approval. From removed elements
					// it collects only plain handles.
					for (Object o : addedList) {
						if (o instanceof IAuditableHandle) {
							toResolve.add((IAuditableHandle) o);
						} else if (o instanceof IItemReference
								&& ((IItemReference) o).getReferencedItem() instanceof IAuditableHandle) {
							toResolve.add((IAuditableHandle) ((IItemReference) o).getReferencedItem());
						} else if (o instanceof IApproval) {
							toResolve.add(((IApproval) o).getApprover());
						}
					}
					for (Object o : removedList) {
						if (o instanceof IAuditableHandle) {
							toResolve.add((IAuditableHandle) o);
						}
					}
					if (!toResolve.isEmpty()) {
						AuditableBatchResolver resolver = resolve(pa, attributeId, toResolve, monitor);
						// The subtype of the original details is kept, so a listener that checks
						// for reference details still sees them.
						if (cd2 instanceof ReferencesChangeDetails) {
							change = new ReferencesChangeDetails(get(resolver, addedList), get(resolver, removedList));
						} else {
							change = new ListChangeDetails<Object>(get(resolver, addedList), get(resolver, removedList));
						}
					}
				}
				CommentsChangeDetails cd3 =
					event.getAttributeChangeDetails(attributeId, CommentsChangeDetails.class);
				// Comment details take precedence over anything set above: the creator handle is
				// fetched as a contributor and the details are rebuilt around it.
				if (cd3 != null) {
					IComment comment = cd3.getComment();
					IContributor c = 
						auditableClient.resolveAuditable(comment.getCreator(),
								ItemProfile.CONTRIBUTOR_DEFAULT,
								monitor);
					cd3 = new CommentsChangeDetails(comment, c, cd3.getIndex(), cd3.isAddition());
					change = cd3;
				}
				// Validation runs only for a known attribute that the work item actually has.
				// Otherwise a null status is passed along.
				IStatus validationStatus = null;
				if (a != null && workItem.hasAttribute(a)) {
					validationStatus = a.validate(workItemClient.getAuditableCommon(), workItem, monitor);
				}
				ee.addAttributeDetails(attributeId, event.getDependentAttributes(attributeId), 
						(IAdaptable) change, event.getAttributeChangeType(attributeId), validationStatus);
			}
			// A type or project area change can move the work item to another workflow.
			// attributeId picks whose change type the workflow entry reports, and project area
			// wins when both changed.
			if (event.affects(IWorkItem.TYPE_PROPERTY)
					|| event.affects(IWorkItem.PROJECT_AREA_PROPERTY)) {
				String attributeId = IWorkItem.PROJECT_AREA_PROPERTY;
				IProjectAreaHandle oldProjectArea = null;
				IProjectAreaHandle newProjectArea = null;
				String oldType = null;
				String newType = null;
				ChangeDetails cd = event.getAttributeChangeDetails(IWorkItem.TYPE_PROPERTY, ChangeDetails.class);
				if (cd != null) {
					oldType = (String) cd.getOldValue();
					newType = (String) cd.getNewValue();
					attributeId = IWorkItem.TYPE_PROPERTY;
				} else {
					oldType = workItem.getWorkItemType();
					newType = oldType;
				}
				cd = event.getAttributeChangeDetails(IWorkItem.PROJECT_AREA_PROPERTY, ChangeDetails.class);
				if (cd != null) {
					oldProjectArea = (IProjectAreaHandle) cd.getOldValue();
					newProjectArea = (IProjectAreaHandle) cd.getNewValue();
					attributeId = IWorkItem.PROJECT_AREA_PROPERTY;
				}
				// A side with no project area change falls back to the current area. For example,
				// with only a type change from "defect" to "task", both lookups use pa.
				if (oldProjectArea == null) oldProjectArea = pa;
				if (newProjectArea == null) newProjectArea = pa;
				IWorkItemType oldWorkItemType = 
					oldType == null ? null : workItemClient.findWorkItemType(oldProjectArea, oldType, monitor);
				IWorkItemType newWorkItemType = 
					newType == null ? null : workItemClient.findWorkItemType(newProjectArea, newType, monitor);
				// The workflow entry is skipped only when both types are found, their categories
				// match, and they belong to the same project area. In every other case the entry
				// is added, with oldWorkflowInfo left null when the old type was not found.
				if (oldWorkItemType == null || newWorkItemType == null
						|| !oldWorkItemType.getCategory().equals(newWorkItemType.getCategory())
						|| !oldWorkItemType.getProjectArea().sameItemId(newWorkItemType.getProjectArea())) {
					IWorkflowInfo workflowInfo = workItemClient.findWorkflowInfo(workItem, monitor);
					IWorkflowInfo oldWorkflowInfo = null;
					if (oldWorkItemType != null) {
						WorkflowManager workflowManager = workItemClient.getWorkflowManager();
						// The old workflow is looked up in the old project area.
						String workflowId = workflowManager.getWorkflowIdForCategory(oldProjectArea, oldWorkItemType.getCategory(), false, monitor);
						oldWorkflowInfo = workflowManager.getWorkflowInfo(oldProjectArea, workflowId, true, monitor);
					}
					cd = new ChangeDetails(oldWorkflowInfo, workflowInfo);
					ee.addAttributeDetails(WORKFLOW_INFO_PROPERTY, new String[] {}, cd, 
							event.getAttributeChangeType(attributeId));
				}
			}
			return ee;
		}
		
		/**
		 * Fetches a set of handles in one batch. Handles whose item type matches the default
		 * profile of a set-typed attribute use that profile. All others use getRequiredProfile for
		 * their own item type.
		 */
		private AuditableBatchResolver resolve(IProjectAreaHandle pa, String attributeId,
				Set<IAuditableHandle> toResolve,
				IProgressMonitor monitor)
					throws TeamRepositoryException {
			ITeamRepository repo = (ITeamRepository) pa.getOrigin();
			IWorkItemClient workItemClient = 
				(IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
			ItemProfile<? extends IAuditable> profile = null;
			IAttribute a = workItemClient.findAttribute(pa, attributeId, monitor);
			if (a != null) {
				AttributeType attributeType = AttributeTypes.getAttributeType(a.getAttributeType());
				if (attributeType instanceof SetAttributeType) {
					profile = ((SetAttributeType) attributeType).getDefaultProfile();
				}
			}
			AuditableBatchResolver resolver = new AuditableBatchResolver(workItemClient);
			for (IAuditableHandle handle : toResolve) {
				if (profile != null && profile.getItemType().equals(handle.getItemType())) {
					resolver.add(profile, handle);
				} else {
					resolver.add(getRequiredProfile(handle.getItemType()), handle);
				}
			}
			resolver.resolve(monitor);
			return resolver;
		}

		/**
		 * Maps each element in order through the single-item get, so positions in the result line
		 * up with the input list.
		 */
		private List<Object> get(AuditableBatchResolver resolver, List<?> items) {
			List<Object> resolved =	new ArrayList<Object>();
			for (Object o : items) {
				resolved.add(get(resolver, o));
			}
			return resolved;
		}
		
		/**
		 * Handles become fetched items and UUIDs become their context objects. Any other value,
		 * including null, is returned as it is.
		 */
		private Object get(AuditableBatchResolver resolver, Object item) {
			if (item instanceof IAuditableHandle) {
				return resolver.get((IAuditableHandle) item);
			} else if (item instanceof UUID) {
				return resolver.getContext((UUID) item);
			}
			return item;
		}

	}

	/**
	 * Holds an event, which shall be processed in a background job.
	 */
	private static class InternalEvent {
		
		/**
		 * Work item change event to be resolved.
		 */
		private WorkItemChangeEvent fEvent;
		
		/**
		 * True, if the event shall be reported as dependency change.
		 */
		private boolean fDependencyChange;

		public InternalEvent(WorkItemChangeEvent event, boolean dependencyChange) {
			fEvent = event;
			fDependencyChange = dependencyChange;
		}

		public WorkItemChangeEvent getEvent() {
			return fEvent;
		}

		public boolean isDependencyChange() {
			return fDependencyChange;
		}
		
	}

	/**
	 * Lock when accessing {@link #fQueue} and {@link #fJob}.
	 */
	private Object fLock = new Object();
	
	/**
	 * List of pending events, which shall be processed by the background job.
	 */
	private List<InternalEvent> fQueue = new ArrayList<InternalEvent>();

	/**
	 * The current background job or null, if none is running.
	 */
	private Job fJob;

	/**
	 * Delegate that receives the rebuilt events. It is called on the background job's thread, not
	 * on the thread that delivered the original event.
	 */
	private IWorkItemListener fListener;

	/**
	 * When null, every event is queued. Otherwise only events that affect this work item are
	 * queued.
	 */
	private IWorkItemHandle fWorkItemHandle; 
	
	/**
	 * @param listener Listener which shall receive the resolved events.
	 */
	public WorkItemEventResolver(IWorkItemListener listener) {
		fListener = listener;
	}

	/**
	 * @param listener Listener which shall receive the resolved events.
	 * @param workitem work item handle whose change events are wanted; can be null 
	 */
	public WorkItemEventResolver(IWorkItemListener listener,
			IWorkItemHandle workitem) {
		fListener = listener;
		fWorkItemHandle = workitem;
	}
	
	/**
	 * Only queues the event and makes sure a job will run. All fetching happens later, so the
	 * caller does not wait on the repository.
	 */
	@Override
	public void workItemAttributeChanged(WorkItemChangeEvent event) {
		if (fWorkItemHandle == null || event.affects(fWorkItemHandle)) {
			synchronized (fLock) {
				fQueue.add(new InternalEvent(event, false));
				ensureBackgroundJobRuns();
			}
		}
	}

	@Override
	public void workItemAttributeDependencyChanged(WorkItemChangeEvent event) {
		if (fWorkItemHandle == null || event.affects(fWorkItemHandle)) {
			synchronized (fLock) {
				fQueue.add(new InternalEvent(event, true));
				ensureBackgroundJobRuns();
			}
		}
	}

	/**
	 * A new job is created only when no job reference is held. Callers already hold fLock, and the
	 * nested synchronized block is allowed because Java monitors are reentrant.
	 */
	private void ensureBackgroundJobRuns() 
	{
		synchronized (fLock) {
			if (fJob == null) {
				fJob = new InternalBackgroundJob();
				// A system job is marked as internal, so the job framework treats it as hidden
				// from normal progress reporting.
				fJob.setSystem(true);
				fJob.schedule();
			}
		}
	}

	/**
	 * Item types are compared by identity, except for build results, which are matched by type
	 * name. Work items get the small profile plus state and workflow surrogate. Build results get
	 * only those of their three named properties that the type defines. Any other type gets its
	 * full profile.
	 */
	public static ItemProfile<?> getRequiredProfile(IItemType itemType) {
		if (itemType == IWorkItem.ITEM_TYPE) {
			return IWorkItem.SMALL_PROFILE.createExtension(
					new String[] { IWorkItem.STATE_PROPERTY,
							IWorkItem.WORKFLOW_SURROGATE_PROPERTY }); 		
		} else if (itemType == IAttachment.ITEM_TYPE) {
			return IAttachment.DEFAULT_PROFILE;
		} else if (itemType.getName().equals("BuildResult")) { //$NON-NLS-1$
			return ItemProfile.createProfile(itemType, filterUnknown(itemType, new String[] {
					"label", "buildDefinitionId", "buildStatus" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			return ItemProfile.createFullProfile(itemType);
		}
	}

	/**
	 * Keeps the requested names that the item type defines, in the given order. For example, if
	 * "buildStatus" is not a property, the result is "label", "buildDefinitionId".
	 */
	private static Collection<String> filterUnknown(IItemType itemType, String[] name) {
		Collection<String> s = AuditablesHelper.allProperties(itemType);
		List<String> r = new ArrayList<String>();
		for (String n : name) {
			if (s.contains(n)) {
				r.add(n); // only take known properties
			}
		}
		return r;
	}

}
