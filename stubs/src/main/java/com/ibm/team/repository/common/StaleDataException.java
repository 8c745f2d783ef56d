// Stand-in for the repository common layer: thrown for a save based on a state that is no longer current.
package com.ibm.team.repository.common;

public class StaleDataException extends TeamRepositoryException {
    private static final long serialVersionUID = 1L;

    public StaleDataException(String message) {
        super(message);
    }

    public StaleDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public StaleDataException(Object origin, String message) {
        super(origin, message);
    }

    public StaleDataException(Object origin, String message, Throwable cause) {
        super(origin, message, cause);
    }
}
