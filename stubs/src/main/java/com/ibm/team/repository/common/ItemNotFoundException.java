// Stand-in for the repository common layer: thrown for an item or state the server does not have.
package com.ibm.team.repository.common;

public class ItemNotFoundException extends TeamRepositoryException {
    private static final long serialVersionUID = 1L;

    public ItemNotFoundException(String message) {
        super(message);
    }

    public ItemNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ItemNotFoundException(Object origin, String message) {
        super(origin, message);
    }

    public ItemNotFoundException(Object origin, String message, Throwable cause) {
        super(origin, message, cause);
    }
}
