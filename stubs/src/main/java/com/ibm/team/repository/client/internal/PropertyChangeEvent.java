// Stand-in for the repository client layer: a property change event; its type and category are the property name.
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.client.util.IPropertyChangeEvent;

public class PropertyChangeEvent extends Event implements IPropertyChangeEvent {
    private final Object fOldValue;
    private final Object fNewValue;

    public PropertyChangeEvent(IEventSource source, String property, Object oldValue, Object newValue) {
        super(source, property);
        fOldValue = oldValue;
        fNewValue = newValue;
    }

    public String getProperty() {
        return getEventType();
    }

    public Object getOldValue() {
        return fOldValue;
    }

    public Object getNewValue() {
        return fNewValue;
    }
}
