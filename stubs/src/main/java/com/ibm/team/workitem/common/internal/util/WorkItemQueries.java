// Stand-in for the work item common layer: small item queries.
package com.ibm.team.workitem.common.internal.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.ServiceRunnable;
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

    // The handles of all items of the type that the user may read, as the server lists them.
    public static QueryIterator<IAuditableHandle> all(IAuditableCommon auditableCommon, final IItemType itemType) {
        final ICommonServiceContext context = ((AuditableCommon) auditableCommon).getServiceContext();
        return new QueryIterator<IAuditableHandle>(new QueryIterator.IResultLoader<IAuditableHandle>() {
            public List<IAuditableHandle> load(IProgressMonitor monitor) throws TeamRepositoryException {
                return Arrays.asList(context.callCancelableService(new ServiceRunnable<IAuditableHandle[]>() {
                    @Override
                    public IAuditableHandle[] run() throws TeamRepositoryException {
                        return context.getService(IProcessService.class).findAllItems(itemType);
                    }
                }, monitor));
            }
        });
    }
}
