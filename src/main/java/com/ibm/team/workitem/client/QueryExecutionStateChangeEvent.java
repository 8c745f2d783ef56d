/*
 * Carries a query execution state change, with the executable object and its result count.
 */
package com.ibm.team.workitem.client;

import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.IEventSource;

public class QueryExecutionStateChangeEvent extends Event implements IQueryEvent {
	private static final long serialVersionUID = 1L;
	
	private Object fExecutable;
	private int fTotalCount;
	
	/**
	 * The executable is kept as a plain Object and is never inspected here.
	 */
	public QueryExecutionStateChangeEvent(IEventSource eventSource, String eventType, Object executable, int totalCount) {
		super(eventSource, eventType);
		this.fExecutable = executable;
		this.fTotalCount = totalCount;
	}
	
    public Object getExecutable() {
		return this.fExecutable;
	}

	public int getResultCount() {
		return this.fTotalCount;
	}

}
