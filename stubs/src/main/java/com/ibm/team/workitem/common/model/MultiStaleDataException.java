// Stand-in for the work item common model: a save failed because some of the saved items were stale.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.TeamRepositoryException;

public class MultiStaleDataException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public MultiStaleDataException(Object origin, String message) {
        super(origin, message);
    }
}
