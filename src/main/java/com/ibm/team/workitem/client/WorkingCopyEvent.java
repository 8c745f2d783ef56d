package com.ibm.team.workitem.client;

/**
 * WorkingCopyEvents communicate the changes in state of WorkItemWorkingCopys
 * </p>
 * This class is not intended to be instantiated by clients or extended but clients
 * may use the factory method createWorkingCopyEvent.
 * @see WorkItemWorkingCopy#addWorkingCopyListener(IWorkingCopyListener)
 */
public class WorkingCopyEvent extends WorkItemEvent {

    /**
     * Identifies events for working copies that change in dirty state. 
     */
	public final static String DIRTY_STATE_CHANGED = "dirtyState"; //$NON-NLS-1$

	/**
	 * Identifies events for working copies that change in staleness state.
	 */
	public final static String STALE_STATE_CHANGED = "staleState"; //$NON-NLS-1$

	/**
	 * Identifies events for working copies that were reverted to the original state they were mapped from.
	 */
	public final static String REVERTED = "reverted"; //$NON-NLS-1$

	/**
	 * Identifies events for working copies that are about to be saved.
	 */
	public final static String ABOUT_TO_BE_SAVED = "aboutToBeSaved"; //$NON-NLS-1$

	/**
	 * Identifies events for working copies that have been saved.
	 */
	public final static String SAVED = "saved"; //$NON-NLS-1$

	/**
	 * Identifies events for working copies that have been deleted.
	 */
	public final static String DELETED = "deleted"; //$NON-NLS-1$

	/**
	 * Identifies events for working copies in which the save operation was canceled.
	 */
	public final static String SAVE_CANCELED = "saveCanceled"; //$NON-NLS-1$

	/**
	 * Identifies events for working copies that are about to be disposed.
	 */
	public final static String ABOUT_TO_BE_DISPOSED = "aboutToBeDisposed"; //$NON-NLS-1$

	/**
	 * Identifies events for working copies where the workflow action has changed.
	 */
	public final static String WORKFLOW_ACTION_CHANGED = "workflowAction"; //$NON-NLS-1$

	/**
	 * Creates a new event.
	 * @param source the source of the change
	 * @param type the type of change
	 */
	public static WorkingCopyEvent createWorkingCopyEvent(WorkItemWorkingCopy source, String type) {
		// The event carries no status; getStatus returns null for events built this way.
		return new WorkingCopyEvent(source, type, null);
	}

	/**
	 * Creates a new event with status
	 * @param source the source of the change
	 * @param type the type of change
	 * @param status the status associated with the event
	 */
	public static WorkingCopyEvent createWorkingCopyEvent(WorkItemWorkingCopy source, String type,
			IDetailedStatus status) {
		return new WorkingCopyEvent(source, type, status);
	}

	/**
	 * Every working copy event has the lifecycle kind; the specific change is given by its type
	 * string.
	 */
	public EventKind getKind() {
		return EventKind.LIFECYCLE_CHANGE;
	}

	private WorkItemWorkingCopy fSource;
	private String fType;
	private IDetailedStatus fStatus;

	/**
	 * Private so that events are created only through the createWorkingCopyEvent factories.
	 */
	private WorkingCopyEvent(WorkItemWorkingCopy source, String type, IDetailedStatus status) {
		fSource = source;
		fType = type;
		fStatus = status;
	}

    /**
     * Returns the WorkItemWorkingCopy associated with this event.
     * @return the WorkItemWorkingCopy associated with this event
     */
	public WorkItemWorkingCopy getSource() {
		return fSource;
	}

    /**
     * Returns the type of change that this event represents.
     * @return the type of change that this event represents
     */
	public String getType() {
		return fType;
	}

	/**
	 * Returns whether the event is of the same type as the provided string.
	 * @param type the type to test against
	 * @return <code>true</code> if the event is of the same type as the provided string,
	 * otherwise <code>false</code>.
	 */
	public boolean hasType(String type) {
		// The type passed in at creation is not checked for null; an event created with a null
		// type throws here.
		return fType.equals(type);
	}

	/**
	 * Returns the detailed status associated with this event.
	 * @return
	 */
	public IDetailedStatus getStatus() {
		return fStatus;
	}
}
