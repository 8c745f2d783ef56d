// Stand-in for the process model: the EMF implementation of process definitions.
package com.ibm.team.process.internal.common.model;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

public class ProcessDefinitionImpl extends AuditableImpl implements IProcessDefinition {

    static {
        ProcessPackage.eINSTANCE.getClass();
    }

    public String getProcessId() {
        return (String) get("processId"); //$NON-NLS-1$
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }
}
