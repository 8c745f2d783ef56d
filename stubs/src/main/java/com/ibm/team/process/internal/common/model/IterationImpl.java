// Stand-in for the process model: the EMF implementation of iterations.
package com.ibm.team.process.internal.common.model;

import java.util.Date;
import java.util.List;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

public class IterationImpl extends AuditableImpl implements IIteration {

    static {
        ProcessPackage.eINSTANCE.getClass();
    }

    public String getId() {
        return (String) get("id"); //$NON-NLS-1$
    }

    public void setId(String id) {
        set("id", id); //$NON-NLS-1$
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public IDevelopmentLineHandle getDevelopmentLine() {
        return (IDevelopmentLineHandle) get("developmentLine"); //$NON-NLS-1$
    }

    public void setDevelopmentLine(IDevelopmentLineHandle developmentLine) {
        set("developmentLine", developmentLine); //$NON-NLS-1$
    }

    public IIterationHandle getParent() {
        return (IIterationHandle) get("parent"); //$NON-NLS-1$
    }

    public void setParent(IIterationHandle parent) {
        set("parent", parent); //$NON-NLS-1$
    }

    public IIterationHandle[] getChildren() {
        List<IIterationHandle> children = list("children"); //$NON-NLS-1$
        return children.toArray(new IIterationHandle[children.size()]);
    }

    public void addChild(IIterationHandle child) {
        checkMutable();
        list("children").add(child); //$NON-NLS-1$
    }

    public Date getStartDate() {
        return (Date) get("startDate"); //$NON-NLS-1$
    }

    public void setStartDate(Date date) {
        set("startDate", date); //$NON-NLS-1$
    }

    public Date getEndDate() {
        return (Date) get("endDate"); //$NON-NLS-1$
    }

    public void setEndDate(Date date) {
        set("endDate", date); //$NON-NLS-1$
    }
}
