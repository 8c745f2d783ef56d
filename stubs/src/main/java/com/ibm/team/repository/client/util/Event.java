// Stand-in for the repository client layer: a plain event whose only category is its type.
package com.ibm.team.repository.client.util;

public class Event implements IEvent {
    private final IEventSource fEventSource;
    private final String fEventType;

    public Event(IEventSource eventSource, String eventType) {
        fEventSource = eventSource;
        fEventType = eventType;
    }

    public IEventSource getEventSource() {
        return fEventSource;
    }

    public String getEventType() {
        return fEventType;
    }

    public Object[] getCategories() {
        return new Object[] { fEventType };
    }
}
