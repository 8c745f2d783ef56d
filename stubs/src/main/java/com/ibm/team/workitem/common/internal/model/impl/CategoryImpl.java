// Stand-in for the work item common model: the EMF implementation of categories.
package com.ibm.team.workitem.common.internal.model.impl;

import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.model.ICategory;

public class CategoryImpl extends AuditableImpl implements ICategory {

    static {
        ModelPackage.eINSTANCE.getClass();
    }

    public String getName() {
        return (String) get(NAME_PROPERTY);
    }

    /** The number of ancestors, from the hierarchical name "root/parent/child". */
    public int getDepth() {
        String name = (String) get(HIERARCHICAL_NAME_PROPERTY);
        if (name == null) {
            return 0;
        }
        int depth = 0;
        for (String segment : name.split("/")) { //$NON-NLS-1$
            if (segment.length() > 0) {
                depth++;
            }
        }
        return Math.max(depth - 1, 0);
    }

    public boolean isReadAccessEnabled() {
        return Boolean.TRUE.equals(get(READ_ACCESS_ENABLED_PROPERTY));
    }
}
