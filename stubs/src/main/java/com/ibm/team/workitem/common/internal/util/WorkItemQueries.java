// Stand-in for the work item common layer: small item queries.
package com.ibm.team.workitem.common.internal.util;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.model.ItemProfile;

public class WorkItemQueries {

    // Finds the item itself when the server knows it (the current state, no properties).
    public static QueryIterator<IAuditableHandle> exists(final IAuditableCommon auditableCommon, final IAuditableHandle handle) {
        return new QueryIterator<IAuditableHandle>(new QueryIterator.IResultLoader<IAuditableHandle>() {
            public List<IAuditableHandle> load(IProgressMonitor monitor) throws TeamRepositoryException {
                ItemProfile<IAuditable> profile = ItemProfile.createProfile(handle.getItemType(), new String[0]);
                List<IAuditable> found = auditableCommon.fetchCurrentAuditables(Collections.singletonList(handle), profile, monitor);
                return found.isEmpty() || found.get(0) == null ? Collections.<IAuditableHandle> emptyList()
                        : Collections.<IAuditableHandle> singletonList(handle);
            }
        });
    }

    public static QueryIterator<IAuditableHandle> all(IAuditableCommon auditableCommon, IItemType itemType) {
        throw new UnsupportedOperationException("stand-in: not yet"); //$NON-NLS-1$
    }
}
