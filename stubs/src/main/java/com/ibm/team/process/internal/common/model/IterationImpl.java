// Stand-in for the process model: the EMF implementation of iterations.
package com.ibm.team.process.internal.common.model;

import java.util.List;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;

public class IterationImpl extends IntervalImpl implements IIteration {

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
}
