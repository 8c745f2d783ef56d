/*
 * Passes each delivered query event to an overridable no-op hook chosen by its class, so
 * subclasses override only the hooks they need.
 */
package com.ibm.team.workitem.client;

import java.util.Iterator;
import java.util.List;

public class QueryEventAdapter implements IQueryListener {

    protected void changed(QueryChangeEvent event) {
	}

    protected void executionStateChanged(QueryExecutionStateChangeEvent event) {
	}

    @Override
    public void handleEvents(List events) {
        for (Iterator iter=events.iterator(); iter.hasNext(); ) {
            // Every element must be an IQueryEvent, or this cast throws ClassCastException. Events
            // of other classes are skipped.
            IQueryEvent event = (IQueryEvent)iter.next();
            if (event instanceof QueryChangeEvent) {
                changed((QueryChangeEvent) event);
            } else if (event instanceof QueryExecutionStateChangeEvent) {
                executionStateChanged((QueryExecutionStateChangeEvent)event);
            }
        }
    }

}
