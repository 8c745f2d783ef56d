// Stand-in for the process model: the EMF implementation of development lines.
package com.ibm.team.process.internal.common.model;

import java.util.Date;
import java.util.List;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

public class DevelopmentLineImpl extends AuditableImpl implements IDevelopmentLine {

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

    public IProjectAreaHandle getProjectArea() {
        return (IProjectAreaHandle) get("projectArea"); //$NON-NLS-1$
    }

    public void setProjectArea(IProjectAreaHandle projectArea) {
        set("projectArea", projectArea); //$NON-NLS-1$
    }

    public IIterationHandle[] getIterations() {
        List<IIterationHandle> iterations = list("iterations"); //$NON-NLS-1$
        return iterations.toArray(new IIterationHandle[iterations.size()]);
    }

    public void addIteration(IIterationHandle iteration) {
        checkMutable();
        list("iterations").add(iteration); //$NON-NLS-1$
    }

    public IIterationHandle getCurrentIteration() {
        return (IIterationHandle) get("currentIteration"); //$NON-NLS-1$
    }

    public void setCurrentIteration(IIterationHandle iteration) {
        set("currentIteration", iteration); //$NON-NLS-1$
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
