// Stand-in for the work item common model: the EMF implementation of deliverables.
package com.ibm.team.workitem.common.internal.model.impl;

import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.model.IDeliverable;

public class DeliverableImpl extends AuditableImpl implements IDeliverable {

    static {
        ModelPackage.eINSTANCE.getClass();
    }

    public String getName() {
        return (String) get(NAME_PROPERTY);
    }
}
