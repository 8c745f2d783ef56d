// Stand-in for the repository client layer: an event; it reaches listeners registered for one of its categories.
package com.ibm.team.repository.client.util;

public interface IEvent {
    IEventSource getEventSource();

    String getEventType();

    Object[] getCategories();
}
