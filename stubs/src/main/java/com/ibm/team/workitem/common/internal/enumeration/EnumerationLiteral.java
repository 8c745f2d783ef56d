// Stand-in for the work item common layer: a literal of an enumeration stored on the server (contained in it).
package com.ibm.team.workitem.common.internal.enumeration;

import com.ibm.team.repository.common.model.impl.HelperImpl;

public class EnumerationLiteral extends HelperImpl {

    static {
        Enumeration.ITEM_TYPE.getClass();
    }

    EnumerationLiteral() {
    }

    public EnumerationLiteral(String identifier, String name) {
        set("identifier", identifier); //$NON-NLS-1$
        set("name", name); //$NON-NLS-1$
    }

    public String getIdentifier() {
        return (String) get("identifier"); //$NON-NLS-1$
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }
}
