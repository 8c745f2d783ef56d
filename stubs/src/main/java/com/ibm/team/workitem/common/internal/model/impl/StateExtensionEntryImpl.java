// Stand-in for the work item common model: a state extension entry (custom attribute id -> stored value) of a work item.
package com.ibm.team.workitem.common.internal.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.model.impl.ModelObject;
import com.ibm.team.workitem.common.internal.model.ModelPackage;

public class StateExtensionEntryImpl extends ModelObject implements Map.Entry<String, Object> {

    static {
        ModelPackage.eINSTANCE.getClass();
    }

    public String getKey() {
        return (String) get("key"); //$NON-NLS-1$
    }

    public void setKey(String key) {
        set("key", key); //$NON-NLS-1$
    }

    public Object getValue() {
        return get("value"); //$NON-NLS-1$
    }

    public Object setValue(Object value) {
        if (feature("value").isMany()) { //$NON-NLS-1$
            List<Object> list = list("value"); //$NON-NLS-1$
            List<Object> old = new ArrayList<Object>(list);
            List<Object> elements = new ArrayList<Object>(value == null ? new ArrayList<Object>() : (Collection<?>) value);
            list.retainAll(elements);
            for (Object element : elements) {
                if (!list.contains(element)) {
                    list.add(element);
                }
            }
            return old;
        }
        Object old = getValue();
        set("value", value); //$NON-NLS-1$
        return old;
    }
}
