/*
 * Checked TeamRepositoryException subtype with no added state, so callers can catch it apart from
 * other repository failures. Both constructors forward to the superclass unchanged.
 */
package com.ibm.team.workitem.client.internal.calm;

import com.ibm.team.repository.common.TeamRepositoryException;

public class UnsupportedServiceVersionException extends TeamRepositoryException {
    private static final long serialVersionUID = -1112319053040260626L;

    public UnsupportedServiceVersionException(String message) {
        super(message);
    }

    public UnsupportedServiceVersionException(Object traceRoot, String message) {
        super(traceRoot, message);
    }
}
