package com.ibm.team.workitem.client;

import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

/**
 * Carries the query descriptor after a change and, when known, its state before the change.
 */
public class QueryChangeEvent extends Event implements IQueryEvent {
	private static final long serialVersionUID = 1L;
	
	// query descriptor of the query that was added, changed or deleted 
	private IQueryDescriptor fQueryDescriptor;
	// the query descriptor as it was before the change
	private IQueryDescriptor fBeforeState;
	
	/**
	 * Leaves the before state null, which suits events that have no previous state, such as added
	 * or created queries.
	 */
	public QueryChangeEvent(IEventSource eventSource, String eventType, IQueryDescriptor queryDescriptor) {
		this(eventSource, eventType, queryDescriptor, null);
	}
	
	public QueryChangeEvent(IEventSource eventSource, String eventType, IQueryDescriptor queryDescriptor, IQueryDescriptor beforeState) {
		super(eventSource, eventType);
		this.fQueryDescriptor = queryDescriptor;
		this.fBeforeState = beforeState;
	}
	
	public IQueryDescriptor getQueryDescriptor() {
		return this.fQueryDescriptor;
	}

    // may be null if the event type is QUERY_ADDED or QUERY_CREATED
	public IQueryDescriptor getBeforeState() {
		return this.fBeforeState;
	}

}
