// Stand-in for the repository common layer: thrown for a call that needs a logged-in repository.
package com.ibm.team.repository.common;

public class NotLoggedInException extends TeamRepositoryException {
    private static final long serialVersionUID = 1L;

    public NotLoggedInException(String message) {
        super(message);
    }

    public NotLoggedInException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotLoggedInException(Object origin, String message) {
        super(origin, message);
    }

    public NotLoggedInException(Object origin, String message, Throwable cause) {
        super(origin, message, cause);
    }
}
