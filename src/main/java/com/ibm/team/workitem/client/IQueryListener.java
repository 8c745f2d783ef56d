/*
 * Marks a listener for query events and adds nothing to the base listener.
 */
package com.ibm.team.workitem.client;

import com.ibm.team.repository.client.util.IListener;

public interface IQueryListener extends IListener {
	
}
