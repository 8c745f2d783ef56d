// Stand-in for the process model: the EMF implementation of development lines.
package com.ibm.team.process.internal.common.model;

import java.util.List;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;

public class DevelopmentLineImpl extends IntervalImpl implements IDevelopmentLine {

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
}
