/*
 * Reads a fixed set of tracing and behavior switches for the work item client once, when the class
 * is first loaded. Each public flag joins the plugin id to an option path and asks the shared
 * common-side utility for that debug option's value. A flag is true only when the option's value
 * is exactly the string "true". Any other value, including "TRUE" or a null result, gives false.
 */
package com.ibm.team.workitem.client.internal.util;

/**
 * The flags are static finals set during class initialization, so an option that changes after
 * this class loads does not affect them.
 */
public class Utils {

	private static final String PLUGIN_ID = "com.ibm.team.workitem.client"; //$NON-NLS-1$
	
	private static final String TRACE_AUDITABLE_SERVICE_DETAILS_OPTION = "/trace/auditableService/details"; //$NON-NLS-1$
	
	/**
	 * Option key built as PLUGIN_ID + "/trace/auditableService/details"; the same id-plus-path
	 * pattern is used for every flag below.
	 */
	public static final boolean TRACE_AUDITABLE_SERVICE_DETAILS = Boolean.toString(true).equals(
			com.ibm.team.workitem.common.internal.util.Utils.getDebugOption(
					PLUGIN_ID + TRACE_AUDITABLE_SERVICE_DETAILS_OPTION));

	private static final String TRACE_AUDITABLE_SERVICE_OPTION = "/trace/auditableService"; //$NON-NLS-1$

	public static final boolean TRACE_AUDITABLE_SERVICE = Boolean.toString(true).equals(
			com.ibm.team.workitem.common.internal.util.Utils.getDebugOption(
					PLUGIN_ID + TRACE_AUDITABLE_SERVICE_OPTION));

	private static final String TRACE_QUERY_OPTION = "/trace/queryService"; //$NON-NLS-1$

	public static final boolean TRACE_QUERY = Boolean.toString(true).equals(
			com.ibm.team.workitem.common.internal.util.Utils.getDebugOption(
					PLUGIN_ID + TRACE_QUERY_OPTION));

	private static final String SHOW_SERVER_QUERY_OPTION = "/debug/showServerQuery"; //$NON-NLS-1$
	
	public static final boolean SHOW_SERVER_QUERY = Boolean.toString(true).equals(
			com.ibm.team.workitem.common.internal.util.Utils.getDebugOption(
					PLUGIN_ID + SHOW_SERVER_QUERY_OPTION));

	private static final String TRACE_RESOLVE_CALL_DETAILS_OPTION = "/debug/showResolveCallDetails"; //$NON-NLS-1$
	
	public static final boolean TRACE_RESOLVE_CALL_DETAILS = Boolean.toString(true).equals(
			com.ibm.team.workitem.common.internal.util.Utils.getDebugOption(
					PLUGIN_ID + TRACE_RESOLVE_CALL_DETAILS_OPTION));

	/**
	 * Unlike the trace and debug options above, this flag and the next one come from the
	 * "/behavior/" options.
	 */
	private static final String USE_CLIENT_QUERY_OPTION = "/behavior/useClientQuery"; //$NON-NLS-1$

	public static final boolean USE_CLIENT_QUERY = 
		Boolean.toString(true).equals(
				com.ibm.team.workitem.common.internal.util.Utils.getDebugOption(
						PLUGIN_ID + USE_CLIENT_QUERY_OPTION));

	private static final String USE_ALWAYS_ITEM_QUERY_OPTION = "/behavior/useAlwaysItemQuery"; //$NON-NLS-1$

	public static final boolean USE_ALWAYS_ITEM_QUERY = 
		Boolean.toString(true).equals(
				com.ibm.team.workitem.common.internal.util.Utils.getDebugOption(
						PLUGIN_ID + USE_ALWAYS_ITEM_QUERY_OPTION));

}
