// Stand-in for the work item common model: receives reference changes of a work item and checks new working copy predecessors.
package com.ibm.team.workitem.common.internal.model;

import org.eclipse.core.runtime.IAdaptable;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IWorkItem;

public abstract class AttributeChangedNotifier {

    public abstract void fireAttributeChanged(IWorkItem workItem, String attributeIdentifier, IAdaptable details);

    public abstract void validateWorkingCopyPredecessor(IWorkItem workItem, UUID newWorkingCopyPredecessor);
}
