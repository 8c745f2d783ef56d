// Stand-in for the repository common layer: thrown for a call the user may not make.
package com.ibm.team.repository.common;

public class PermissionDeniedException extends TeamRepositoryException {
    private static final long serialVersionUID = 1L;

    public PermissionDeniedException(String message) {
        super(message);
    }

    public PermissionDeniedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PermissionDeniedException(Object origin, String message) {
        super(origin, message);
    }

    public PermissionDeniedException(Object origin, String message, Throwable cause) {
        super(origin, message, cause);
    }
}
