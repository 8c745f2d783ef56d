/*
 * Defines the event type strings that query events carry, for execution start and finish and for
 * query creation, addition, change and deletion.
 */
package com.ibm.team.workitem.client;

import com.ibm.team.repository.client.util.IEvent;

public interface IQueryEvent extends IEvent {

    public static final String QUERY_EXECUTION_START_EVENT_TYPE = "com.ibm.team.workitem.query.event.ExecutionStart"; //$NON-NLS-1$
    public static final String QUERY_EXECUTION_DONE_EVENT_TYPE = "com.ibm.team.workitem.query.event.ExecutionDone"; //$NON-NLS-1$
    public static final String QUERY_CREATED_EVENT_TYPE = "com.ibm.team.workitem.query.event.QueryCreated"; //$NON-NLS-1$
    public static final String QUERY_ADDED_EVENT_TYPE = "com.ibm.team.workitem.query.event.QueryAdded"; //$NON-NLS-1$
    public static final String QUERY_CHANGED_EVENT_TYPE = "com.ibm.team.workitem.query.event.QueryChanged"; //$NON-NLS-1$
    public static final String QUERY_DELETED_EVENT_TYPE = "com.ibm.team.workitem.query.event.QueryDeleted"; //$NON-NLS-1$

    /**
     * Collects all six type constants above in one array, in declaration order. A new type
     * constant must also be added here to be part of this set.
     */
    public static final String[] ALL_EVENTS = {
            QUERY_EXECUTION_START_EVENT_TYPE,
            QUERY_EXECUTION_DONE_EVENT_TYPE,
            QUERY_CREATED_EVENT_TYPE,
            QUERY_ADDED_EVENT_TYPE,
            QUERY_CHANGED_EVENT_TYPE,
            QUERY_DELETED_EVENT_TYPE
    };
}
