/*
 * Unchecked exception with no constructors or behaviour of its own.
 */
package com.ibm.team.workitem.client.internal;

/**
 * Signals unmergable changes
 */
public class UnmergableChangesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
