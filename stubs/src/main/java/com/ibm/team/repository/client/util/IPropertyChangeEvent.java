// Stand-in for the repository client layer: an event telling that a property of its source changed.
package com.ibm.team.repository.client.util;

public interface IPropertyChangeEvent extends IEvent {
    String getProperty();

    Object getOldValue();

    Object getNewValue();
}
