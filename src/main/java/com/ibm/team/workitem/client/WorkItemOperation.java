package com.ibm.team.workitem.client;

import com.ibm.team.foundation.client.util.FoundationJob;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Base class for operations that modify one or more work items.  Subclasses implement {@link #execute(WorkItemWorkingCopy,IProgressMonitor)}.  
 * After constructing an operation instance, the {@link #run(IWorkItemHandle,IProgressMonitor)} method
 * establishes working copies linked to the specified work items, passes them to the {@link #execute(WorkItemWorkingCopy,IProgressMonitor)} 
 * method for modification, and subsequently performs a save.
 * <p>
 * This class is intended to be subclassed.
 * </p>
 * 
 * @see IWorkItemWorkingCopyManager
 * @see WorkItemWorkingCopy
 */
public abstract class WorkItemOperation {

	private String fName;
	private ItemProfile fProfile;
	
	public WorkItemOperation(String name) {
		this(name, null);
	}
	
	public WorkItemOperation(String name, ItemProfile profile) {
		super();
		fName = name;
		fProfile = profile;
	}

	/**
	 * Modifies the specified working copy.  This method will be invoked by the {@link #run(IWorkItemHandle,IProgressMonitor)} method.
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 * @param workingCopy the work item working copy, not <code>null</code>
	 * @param monitor the progress monitor to use, may be <code>null</code>
	 */
	protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
		// nothing to do
	}
	
	/**
	 * Modifies the specified working copies.  This method will be invoked by the run methods.
	 * <p>
	 * The default implementation iterates over the set and invokes the corresponding single item method.
	 * </p>
	 * @param workingCopies the work item working copies, not <code>null</code>
	 * @param monitor the progress monitor to use, may be <code>null</code>
	 */
	protected void execute(WorkItemWorkingCopy[] workingCopies, IProgressMonitor monitor) throws TeamRepositoryException {
		// Cancellation is checked only after each item is modified, so items handled before the
		// cancel keep their changes in their working copies.
		for (WorkItemWorkingCopy workingCopy : workingCopies) {
			execute(workingCopy, monitor);
			// A null monitor means the loop cannot be cancelled and always runs over every working
			// copy.
			if (monitor != null && monitor.isCanceled())
				throw new OperationCanceledException();
		}
	}
	
	/**
	 * Commits the specified working copies.  This method will be invoked by the run methods.
	 * @param workingCopies the work item working copies, not <code>null</code>
	 * @param monitor the progress monitor to use, may be <code>null</code>
	 * @throws TeamRepositoryException if the save fails for some reason
	 */
	protected void commit(WorkItemWorkingCopy[] workingCopies, IProgressMonitor monitor) throws TeamRepositoryException {
		// An empty array returns before the first element is read for its repository.
		if (workingCopies.length == 0) {
			return;
		}
		// The repository of the first copy selects the manager, so all copies are saved through
		// that one manager.
		ITeamRepository repo = workingCopies[0].getTeamRepository();
		IWorkItemWorkingCopyManager manager = getWorkingCopyManager(repo);
		IDetailedStatus status = manager.save(workingCopies, monitor);
		// Only ERROR severity fails the commit; warnings and cancellation statuses return
		// normally.
		if (status.getSeverity() == IStatus.ERROR) {
			// A repository exception carried by the status is rethrown unchanged; any other cause
			// is wrapped so callers always see a TeamRepositoryException.
			if (status.getException() instanceof TeamRepositoryException)
				throw (TeamRepositoryException)status.getException();
			throw new TeamRepositoryException(repo, status.getMessage(), status.getException());
		}
	}
	
	/**
	 * Runs the operation on the provided work item.  The operation establishes a working copy, calls the
	 * {@link #execute(WorkItemWorkingCopy, IProgressMonitor)} method to modify the working copy, and then saves
	 * the working copy.
	 * @param workItem the handle of the work item to operate upon, not <code>null</code>
	 * @param monitor the progress monitor, may be <code>null</code>
	 * @throws TeamRepositoryException if an error occurs acquiring or saving the working copy
	 */
	public final void run(IWorkItemHandle workItem, IProgressMonitor monitor) throws TeamRepositoryException {
		run(new IWorkItemHandle[] { workItem }, monitor);
	}
	
	/**
	 * Runs the operation on the provided work items.  The operation establishes working copies using the profile
	 * given at construction, calls the {@link #execute(WorkItemWorkingCopy, IProgressMonitor)} method to modify the
	 * working copies, and then saves the working copies.
	 * 
	 * @param workItems the handles of the work items to operate upon, not <code>null</code>
	 * @param monitor the progress monitor, may be <code>null</code>
	 * @throws TeamRepositoryException if an error occurs acquiring or saving the working copy
	 */
	public final void run(IWorkItemHandle[] workItems, IProgressMonitor monitor)
			throws TeamRepositoryException {
		ItemProfile profile = getRequiredProfile();
		// Handle-based runs need a profile, so an operation built with the one-argument
		// constructor fails this assertion here, before any work item is connected.
		Assert.isNotNull(profile);
		if (workItems.length == 0) {
			return;
		}
		
		// Progress is split into 20 units for connecting and 80 for doRun, which in turn splits
		// its share 10/10/70/10.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		List <IWorkItemHandle> locks = new ArrayList <IWorkItemHandle>();
		// All handles are served by the manager of the first handle's repository, so the items are
		// expected to come from one repository.
		IWorkItemWorkingCopyManager manager = getWorkingCopyManager(workItems[0]);
		try {
			IProgressMonitor lockingMonitor = progress.newChild(20);
			// Each handle is recorded only after its connect succeeds, so on failure the cleanup
			// disconnects exactly the items already connected, in connect order, and none that
			// failed.
			for (int i = 0; i < workItems.length; i++) {
				manager.connect(workItems[i], profile, lockingMonitor);
				locks.add(workItems[i]);
			}
		} catch (TeamRepositoryException e) {
			for (Iterator <IWorkItemHandle> it = locks.iterator(); it.hasNext();)
				manager.disconnect(it.next());
			throw e;
		} catch (RuntimeException e) {
			for (Iterator <IWorkItemHandle> it = locks.iterator(); it.hasNext();)
				manager.disconnect(it.next());
			throw e;
		}
		
		// From here doRun owns the connections: its finally block disconnects every item, whether
		// execute or commit succeeds or throws.
		doRun(workItems, progress.newChild(80));
	}

	/**
	 * Runs the operation on a new work item of the given type.  The operation establishes a working copy, calls the
	 * {@link #execute(WorkItemWorkingCopy, IProgressMonitor)} method to modify the working copy, and then saves
	 * the working copy.
	 * @param workItemType the type of work item to create, not <code>null</code>
	 * @param monitor the progress monitor, may be <code>null</code>
	 * @return the handle of the created work item
	 * @throws TeamRepositoryException if an error occurs creating or saving the working copy
	 */
	public final IWorkItemHandle run(IWorkItemType workItemType, IProgressMonitor monitor) throws TeamRepositoryException {
		// The list run returns one handle per type in the same order, so index 0 is the single new
		// work item.
		return (IWorkItemHandle)run(Collections.singletonList(workItemType), monitor).get(0);
	}
	
	/**
	 * Runs the operation on a new work item of the type with the given identifier in the given project area.
	 * 
	 * @param projectArea the project area in which to create the work item
	 * @param workItemTypeIdentifier the identifier of the type of the work item to create
	 * @param monitor the progress monitor, may be <code>null</code>
	 * @return the handle of the created work item
	 * @throws TeamRepositoryException if an error occurs creating or saving the working copy
	 */
	public final IWorkItemHandle run(IProjectAreaHandle projectArea, String workItemTypeIdentifier, IProgressMonitor monitor) throws TeamRepositoryException {
		// The project area's origin is taken to be the client-side team repository.
		ITeamRepository teamRepo = (ITeamRepository)projectArea.getOrigin();
		IWorkItemClient workItemClient = (IWorkItemClient)teamRepo.getClientLibrary(IWorkItemClient.class);
		IWorkItemType workItemType = workItemClient.findWorkItemType(projectArea, workItemTypeIdentifier, monitor);
		// An unknown type identifier stops here with an assertion failure instead of reaching
		// connectNew with null.
		Assert.isNotNull(workItemType);
		return run(workItemType, monitor);
	}
	
	/**
	 * Runs the operation on new work items, one for each of the given types.
	 *
	 * @param workItemTypes the types of the work items to create, not <code>null</code>
	 * @param monitor the progress monitor, may be <code>null</code>
	 * @return the handles of the created work items
	 * @throws TeamRepositoryException if an error occurs creating or saving the working copy
	 */
	public final List /*<IWorkItemHandle>*/ run(List /*<IWorkItemType>*/ workItemTypes, IProgressMonitor monitor) throws TeamRepositoryException { 
		// An empty type list connects nothing and returns the shared immutable empty list, so
		// callers must not add to the result.
		if (workItemTypes.size() == 0) {
			return Collections.EMPTY_LIST;
		}

		if (monitor != null) {
			monitor.beginTask(getName(), 3);
		}

		List <IWorkItemHandle> locks = new ArrayList <IWorkItemHandle>();
		// Every type is created through the manager of the first type's project area.
		IWorkItemWorkingCopyManager manager = getWorkingCopyManager(((IWorkItemType)workItemTypes.get(0)).getProjectArea());
		try {
			for (Iterator it = workItemTypes.iterator(); it.hasNext();) { 
				// Each connectNew yields the handle of a new work item, and that handle is
				// recorded at once so a later failure can disconnect it.
				locks.add(manager.connectNew((IWorkItemType)it.next(), monitor));
			}
		} catch (TeamRepositoryException e) {
			for (Iterator <IWorkItemHandle> it = locks.iterator(); it.hasNext();)
				manager.disconnect(it.next());
			throw e;
		} catch (RuntimeException e) {
			for (Iterator <IWorkItemHandle> it = locks.iterator(); it.hasNext();)
				manager.disconnect(it.next());
			throw e;
		}
		doRun(locks.toArray(new IWorkItemHandle[locks.size()]), monitor);
		// The returned handles are the same ones doRun has already disconnected; they still name
		// the saved work items.
		return locks;
	}
	
	private void doRun(final IWorkItemHandle[] workItems, IProgressMonitor monitor) throws TeamRepositoryException  {
		if (workItems.length == 0) {
			// nothing to do
			return;
		}
		
		// The order matters: each compound change begins before its working copy is fetched and
		// ends, in the finally block, before the item is disconnected.
		IWorkItemWorkingCopyManager manager = getWorkingCopyManager(workItems[0]);
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		try {
			List <WorkItemWorkingCopy> workingCopies = new ArrayList<WorkItemWorkingCopy>();
			List <WorkItemWorkingCopy> existingDBWorkingCopies = new ArrayList<WorkItemWorkingCopy>();
			for (int i = 0; i < workItems.length; i++) {
				manager.beginCompoundWorkItemChange(workItems[i]);
				WorkItemWorkingCopy wc = manager.getWorkingCopy(workItems[i]); 
				workingCopies.add(wc);
				// only working copies that were clean before this operation get saved
				if (!wc.isDirty()) {
					existingDBWorkingCopies.add(wc);
				}
			}
			progress.worked(10);
			// A cancel noticed here comes after the compound changes have begun, so the finally
			// block still ends them and disconnects every item.
			if (progress.isCanceled())
				throw new OperationCanceledException();
			execute(workingCopies.toArray(new WorkItemWorkingCopy[workingCopies.size()]), progress.newChild(10));
			// With an empty list commit returns without saving, for example when every copy was
			// already dirty.
			commit(existingDBWorkingCopies.toArray(new WorkItemWorkingCopy[existingDBWorkingCopies.size()]), progress.newChild(70));
		} finally {
			// This runs for every handle, not only those that made it into the working copy lists,
			// because all of them were connected beforehand.
			for (int i = 0; i < workItems.length; i++) {
				manager.endCompoundWorkItemChange(workItems[i]);
				manager.disconnect(workItems[i]);
			}
			progress.worked(10);
			// done is called on the caller's monitor even though progress was converted from it,
			// closing the task whether or not an exception escaped.
			if (monitor != null) {
				monitor.done();
			}
		}
	}
	
	/**
	 * Runs the operation for the specified work item within a background Eclipse <code>Job</code>.   
	 * 
	 * @param workItem the handle of the work item to operate upon, not <code>null</code>
	 */
	public final Job runInJob(final IWorkItemHandle workItem) {
		return runInJob(new IWorkItemHandle[] { workItem });
	}
	
	/**
	 * Runs the operation for the specified work items within a background Eclipse <code>Job</code>.   
	 * 
	 * @param workItems the handles of the work items to operate upon, not <code>null</code>
	 */
	public final Job runInJob(final IWorkItemHandle[] workItems) {
		Job job = new FoundationJob(getName()) {
			// Failures propagate out of runProtected; on success null is returned and no status is
			// built here.
			protected IStatus runProtected(IProgressMonitor monitor) throws Exception {
				WorkItemOperation.this.run(workItems, monitor);
				return null;
			}
		};
		// The job is scheduled before it is returned, so the caller can only watch or join it, not
		// configure it first.
		job.schedule();
		return job;
	}

	/**
	 * Runs the operation for the specified work item within a background Eclipse <code>Job</code>.  The job is executed as a
	 * system job.
	 * 
	 * @param workItem the handle of the work item to operate upon, not <code>null</code>
	 */
	public final Job runInSystemJob(final IWorkItemHandle workItem) {
		return runInSystemJob(new IWorkItemHandle[] { workItem });
	}
	
	/**
	 * Runs the operation for the specified work items within a background Eclipse <code>Job</code>.   The job is executed as a
	 * system job.
	 * 
	 * @param workItems the handles of the work items to operate upon, not <code>null</code>
	 */
	public final Job runInSystemJob(final IWorkItemHandle[] workItems) {
		Job job = new FoundationJob(getName()) {
			protected IStatus runProtected(IProgressMonitor monitor) throws Exception {
				WorkItemOperation.this.run(workItems, monitor);
				return null;
			}
		};
		// It must be marked as a system job before scheduling, since the flag has to be set before
		// the job starts.
		job.setSystem(true);
		job.schedule();
		return job;
	}

	/**
	 * Runs the operation for a new work item of the given type within a background Eclipse <code>Job</code>.   
	 * 
	 * @param workItemType the type of work item to create, not <code>null</code>
	 */
	public final Job runInJob(final IWorkItemType workItemType) {
		return runInJob(Collections.singletonList(workItemType));
	}
	

	/**
	 * Runs the operation for a new work item within a background Eclipse <code>Job</code>.   
	 * 
	 * @param projectArea the project area handle in which to create the work item
	 * @param workItemTypeIdentifier the identifier of the type of the work item to create
	 */
	public final Job runInJob(final Object projectArea, final String workItemTypeIdentifier) {
		Job job = new FoundationJob(getName()) {
			protected IStatus runProtected(IProgressMonitor monitor) throws Exception {
				// The project area is typed as Object here but must be an IProjectAreaHandle when
				// the job runs, or the cast fails inside the job.
				WorkItemOperation.this.run((IProjectAreaHandle)projectArea, workItemTypeIdentifier, monitor);
				return null;
			}
		};
		job.schedule();
		return job;
	}

	/**
	 * Runs the operation for new work items within a background Eclipse <code>Job</code>.   
	 *
	 * @param workItemTypes the types of the work items to create, not <code>null</code>
	 */
	public final Job runInJob(final List /*<IWorkItemType>*/ workItemTypes) {
		Job job = new FoundationJob(getName()) {
			protected IStatus runProtected(IProgressMonitor monitor) throws Exception {
				WorkItemOperation.this.run(workItemTypes, monitor);
				return null;
			}
		};
		job.schedule();
		return job;
	}
	
	/**
	 * Copies the specified attribute values from one work item to another.  If the attribute does not exist in
	 * both the source and destination's project area, it is not copied.  If the source attribute is an enumeration and
	 * its value is an identifier that no longer exists in the enumeration associated with the destination attribute, it is not copied.  
	 * @param sourceItem the source work item
	 * @param targetItem the destination work item
	 * @param copyAttributes the identifiers of the attributes to copy, may be <code>null</code>
	 * @param teamRepository the team repository
	 * @param monitor the progress monitor to use, may be <code>null</code>
	 * @throws TeamRepositoryException if an error occurs
	 */
	protected static void copyAttributes(IWorkItem sourceItem, IWorkItem targetItem, String[] copyAttributes, ITeamRepository teamRepository, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// A null attribute list copies nothing.
		if (copyAttributes != null) {
			IWorkItemClient itemClient = (IWorkItemClient)teamRepository.getClientLibrary(IWorkItemClient.class);
			for (String id : copyAttributes) {
				IAttribute oldAttribute = itemClient.findAttribute(sourceItem.getProjectArea(), id, monitor);
				IAttribute newAttribute = itemClient.findAttribute(targetItem.getProjectArea(), id, monitor);
				// An attribute missing from either project area is skipped quietly, leaving the
				// target's value as it was.
				if (oldAttribute != null && newAttribute != null) {
					// don't copy enumeration literals that no longer exist
					boolean doCopy = true;
					Object value = sourceItem.getValue(oldAttribute);
					// Only identifier values of enumeration attributes are checked against the
					// target's enumeration; all other values are copied as they are.
					if (value instanceof Identifier && AttributeTypes.isEnumerationAttributeType(newAttribute.getAttributeType())) {
						IEnumeration enumeration = itemClient.resolveEnumeration(newAttribute, monitor);
						// If the literal is not in the target enumeration, the target keeps its
						// current value instead of receiving one it cannot resolve.
						if (enumeration.findEnumerationLiteral((Identifier)value, false) == null)
							doCopy = false;
					}
					if (doCopy)
						targetItem.setValue(newAttribute, value);
				}
			}
		}
	}
	
	public final String getName() {
		return fName;
	}
	
	private ItemProfile getRequiredProfile() {
		return fProfile;
	}
	
	private IWorkItemWorkingCopyManager getWorkingCopyManager(final IItemHandle workItem) {
		// The handle's origin is taken to be the client-side team repository it was fetched from.
		return getWorkingCopyManager((ITeamRepository)workItem.getOrigin());
	} 
	
	private IWorkItemWorkingCopyManager getWorkingCopyManager(final ITeamRepository teamRepo) {
		IWorkItemClient workItemClient = (IWorkItemClient)teamRepo.getClientLibrary(IWorkItemClient.class);
		return workItemClient.getWorkItemWorkingCopyManager();
	}
	
}
