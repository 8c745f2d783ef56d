package com.ibm.team.workitem.client;

import com.ibm.team.workitem.client.query.IQueryDescriptorWorkingCopyManager;
import com.ibm.team.workitem.common.IQueryCommon;

/**
 * Client service to hold onto queries, persist them and manage them.  Also provide notification to any listeners of queries that
 * have changed or been added and allows running of the queries to find work items.
 * 
 * @see IExecutableQuery
 * 
 *
 */
public interface IQueryClient extends IQueryCommon {

	/**
	 * A query listener is interested information about changes to queries.
	 * 
	 * @param source the source object on which queryListener will be notified
	 * @param queryListener the listener to be notified of changes to query(s).
	 */
	void addQueryListener(Object source, IQueryListener queryListener);
	
	/**
	 * Remove the given query listener for the source.
	 * 
	 * @param source the source
	 * @param queryListener the listener that may have been interested in knowing about query changes
	 */
	void removeQueryListener(Object source, IQueryListener queryListener);
	
	/**
	 * Returns the working copy manager for query descriptors.
	 * 
	 * @return IQueryDescriptorWorkingCopyManager
	 */
	IQueryDescriptorWorkingCopyManager getWorkingCopyManager();
}
