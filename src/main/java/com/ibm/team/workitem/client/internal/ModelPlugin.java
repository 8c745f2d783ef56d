package com.ibm.team.workitem.client.internal;

import com.ibm.team.workitem.common.internal.util.Utils;

public class ModelPlugin {
	
	public static final String PLUGIN_ID = "com.ibm.team.workitem.client"; //$NON-NLS-1$
	/** 
	 * CODE_INTERNAL is the status code meaning an internal error occurred that was 
	 * not expected by the implementation.
	 */
	public static final int CODE_INTERNAL = 1;

	/**
	 * CODE_WORKITEM_SAVE is the status code value indicating that saving a work item
	 * has failed.
	 */
	public static final int CODE_WORKITEM_SAVE = 2;

	/**
	 * CODE_WORKITEM_VALIDATION is the status code value indicating that a performed 
	 * action on work item failed due to validation problems of this work item
	 */
	public static final int CODE_WORKITEM_VALIDATION = 4;
	
	
	/**
	 * Convenience method to log an exception
	 */
	public static void log(String message, Exception e) {
		// Logs under this plugin's id.
		Utils.log(PLUGIN_ID, message, e);
	}
}
