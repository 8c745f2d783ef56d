// Stand-in for the process model: the EMF implementation of access groups.
package com.ibm.team.process.internal.common.model;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

public class AccessGroupImpl extends AuditableImpl implements IAccessGroup {

    static {
        ProcessPackage.eINSTANCE.getClass();
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public UUID getGroupContextId() {
        return (UUID) get("groupContextId"); //$NON-NLS-1$
    }
}
