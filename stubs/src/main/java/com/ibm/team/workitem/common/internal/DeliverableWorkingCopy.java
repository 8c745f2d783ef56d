// Stand-in for the work item common layer: the editable deliverables (releases) of a project area.
package com.ibm.team.workitem.common.internal;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;

public class DeliverableWorkingCopy {

    public static DeliverableWorkingCopy resolveWorkingCopy(ICommonServiceContext context, IProjectArea projectArea, IProgressMonitor monitor)
            throws TeamRepositoryException {
        throw new UnsupportedOperationException("stand-in: not yet"); //$NON-NLS-1$
    }
}
