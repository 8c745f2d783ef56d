// Stand-in for the repository client layer: something listeners can register with, per category.
package com.ibm.team.repository.client.util;

public interface IEventSource {
    void addGenericListener(Object category, IListener listener);

    void removeGenericListener(Object category, IListener listener);
}
