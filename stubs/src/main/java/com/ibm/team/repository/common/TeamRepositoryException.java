// Stand-in for the repository common layer: the checked exception of all repository calls.
package com.ibm.team.repository.common;

public class TeamRepositoryException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Object fOrigin;

    public TeamRepositoryException() {
        this(null, null, null);
    }

    public TeamRepositoryException(String message) {
        this(null, message, null);
    }

    public TeamRepositoryException(Throwable cause) {
        this(null, cause == null ? null : cause.toString(), cause);
    }

    public TeamRepositoryException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public TeamRepositoryException(Object origin, String message) {
        this(origin, message, null);
    }

    public TeamRepositoryException(Object origin, String message, Throwable cause) {
        super(message, cause);
        fOrigin = origin;
    }

    public Object getOrigin() {
        return fOrigin;
    }
}
