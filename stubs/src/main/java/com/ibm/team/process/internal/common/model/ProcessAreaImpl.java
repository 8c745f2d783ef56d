// Stand-in for the process model: the EMF implementation of project and team areas.
package com.ibm.team.process.internal.common.model;

import java.util.List;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

public abstract class ProcessAreaImpl extends AuditableImpl implements IProcessArea {

    static {
        ProcessPackage.eINSTANCE.getClass();
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public IProjectAreaHandle getProjectArea() {
        return (IProjectAreaHandle) get("projectArea"); //$NON-NLS-1$
    }

    public void setProjectArea(IProjectAreaHandle projectArea) {
        set("projectArea", projectArea); //$NON-NLS-1$
    }

    public IContributorHandle[] getMembers() {
        List<IContributorHandle> members = list("members"); //$NON-NLS-1$
        return members.toArray(new IContributorHandle[members.size()]);
    }

    public void addMember(IContributorHandle member) {
        checkMutable();
        list("members").add(member); //$NON-NLS-1$
    }
}
