package com.ibm.team.workitem.client;

/**
 * 
 * Base class for work item events.
 * 
 * @see WorkItemChangeEvent
 */
public abstract class WorkItemEvent {
	
	/**
	 * Enumeration to discriminate between the kinds of events.
	 */
	public static enum EventKind {
		/** Attribute Change Event */
		ATTRIBUTE_CHANGE,
		/** Life Cycle Change Event */
		LIFECYCLE_CHANGE, 
		/** Initialization Event */
		INITIALIZATION,
		/**
		 * Editor Initialized Event. This event is sent when the
		 * user interface (UI) of an editor updates its user interface after
		 * initialization.
		 * <p>
		 * This event is useful when the timing of an event relative to the
		 * first set of updates to the user interface is important. Normally,
		 * the UI of an editor is not updated until after the INITIALIZATION
		 * event (besides for the short period when the UI shows a busy
		 * indicator). Unfortunately, this can result in updates to the user
		 * interface arriving before the UI is visible and so possibly not being
		 * visible to the user.
		 * <p>
		 * Normally, listeners of INITIALIZATION events execute on the UI thread
		 * just before the UI updates following initialization. Listeners of
		 * this event will normally execute on a non-UI thread and also when the
		 * UI has already updated the user interface. This implies that multiple
		 * clients who are able to update the UI (rather than only from the
		 * INITIALIZATION event) should use the asyncExec() method of Display to
		 * schedule that updates are performed later.
		 * <p>
		 * Listeners can assume that the work item editor and its pages are
		 * visible when this event is received.
		 */
		EDITOR_INITIALIZED;
	}

	/**
	 * Each subclass reports one fixed kind; a change event, for example, always reports
	 * ATTRIBUTE_CHANGE.
	 */
	public abstract EventKind getKind();

}
