// Stand-in for the work item common model: a save would include items that have unsaved changes of their own.
package com.ibm.team.workitem.common.model;

import java.util.List;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public class PendingItemChangesException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public PendingItemChangesException(Object origin, List<IAuditableHandle> pendingChanges) {
        super(origin, pendingChanges.size() + " affected item(s) have unsaved changes"); //$NON-NLS-1$
    }
}
