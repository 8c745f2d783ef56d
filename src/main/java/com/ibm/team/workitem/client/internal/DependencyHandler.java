/*
 * Listens for work item attribute dependency changes and recomputes the dependent attributes in a
 * background job. Each event is put on a concurrent queue and the job is scheduled. The job drains
 * the queue, resolves each affected dependent attribute in the work item's project area and writes
 * its newly computed value back onto the work item. Plain attribute changes are ignored.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.foundation.client.util.FoundationJob;
import com.ibm.team.workitem.client.IWorkItemListener;
import com.ibm.team.workitem.client.WorkItemChangeEvent;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DependencyHandler implements IWorkItemListener {
    private final WorkItemClient fWorkItemClient;
    private final Worker fWorker;
    private final ConcurrentLinkedQueue<WorkItemChangeEvent> fEventQueue;
    private class Worker extends FoundationJob {

        public Worker() {
            super("DependencyHandler"); //$NON-NLS-1$
        }

        @Override
        protected IStatus runProtected(IProgressMonitor monitor) throws Exception {
            WorkItemChangeEvent event = fEventQueue.poll();
            // Loops until the queue is empty, so events offered while a run is busy can be handled
            // by that same run.
            while (event != null) {
                IWorkItem workItem = event.getWorkItem();
                for (String dependentAttributeId : event.getAffectedDependents()) {
                    Identifier<IAttribute> dependentId = Identifier.create(IAttribute.class, dependentAttributeId);
                    // The attribute id carried by the event is converted to the internal id that
                    // is then passed to findAttribute.
                    String internalDependentAttributeId = WorkItemAttributes.getAttributeId(dependentId);

                    IAttribute attribute = fWorkItemClient.findAttribute(workItem.getProjectArea(), internalDependentAttributeId, monitor);
                    // Dependents that are not found, or that the work item does not carry, are
                    // skipped.
                    if (attribute != null && workItem.hasAttribute(attribute)) {
                        Object currentValue = attribute.getValue(fWorkItemClient.getAuditableCommon(), workItem, monitor);
                        event.getWorkItem().setValue(attribute, currentValue);
                    }
                }
                event = fEventQueue.poll();
            }
            return Status.OK_STATUS;
        }
    }
    
    public DependencyHandler(WorkItemClient workItemClient) {
        fWorkItemClient = workItemClient;
        fEventQueue = new ConcurrentLinkedQueue<WorkItemChangeEvent>();
        fWorker = new Worker();
    }

    public void workItemAttributeChanged(WorkItemChangeEvent event) {
        // nothing to do
    }

    public void workItemAttributeDependencyChanged(WorkItemChangeEvent event) {
        fEventQueue.offer(event);
        fWorker.schedule();
    }

}
