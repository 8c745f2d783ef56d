// Stand-in for the repository client layer: receives batches of events from an event source.
package com.ibm.team.repository.client.util;

import java.util.List;

public interface IListener {
    void handleEvents(List events);
}
