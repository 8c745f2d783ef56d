// Stand-in for the repository client layer: delivers events to the listeners of their categories (held while acquired).
package com.ibm.team.repository.client.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;

public class EventSource implements IEventSource {
    private final Map<IListener, List<Object>> fListeners = new LinkedHashMap<IListener, List<Object>>();
    private final List<IEvent> fHeld = new ArrayList<IEvent>();
    private int fAcquired;

    public void addGenericListener(Object category, IListener listener) {
        synchronized (fListeners) {
            List<Object> categories = fListeners.get(listener);
            if (categories == null) {
                fListeners.put(listener, categories = new ArrayList<Object>());
            }
            if (!categories.contains(category)) {
                categories.add(category);
            }
        }
    }

    public void removeGenericListener(Object category, IListener listener) {
        synchronized (fListeners) {
            List<Object> categories = fListeners.get(listener);
            if (categories != null && categories.remove(category) && categories.isEmpty()) {
                fListeners.remove(listener);
            }
        }
    }

    public void queueEvent(IEvent event) {
        synchronized (fHeld) {
            if (fAcquired > 0) {
                fHeld.add(event);
                return;
            }
        }
        deliver(java.util.Collections.singletonList(event));
    }

    public void acquire() {
        synchronized (fHeld) {
            fAcquired++;
        }
    }

    public void release() {
        List<IEvent> events;
        synchronized (fHeld) {
            if (fAcquired == 0) {
                throw new IllegalStateException("release() without acquire()"); //$NON-NLS-1$
            }
            if (--fAcquired > 0 || fHeld.isEmpty()) {
                return;
            }
            events = new ArrayList<IEvent>(fHeld);
            fHeld.clear();
        }
        deliver(events);
    }

    private void deliver(List<IEvent> events) {
        Map<IListener, List<Object>> listeners;
        synchronized (fListeners) {
            listeners = new LinkedHashMap<IListener, List<Object>>();
            for (Map.Entry<IListener, List<Object>> entry : fListeners.entrySet()) {
                listeners.put(entry.getKey(), new ArrayList<Object>(entry.getValue()));
            }
        }
        for (Map.Entry<IListener, List<Object>> entry : listeners.entrySet()) {
            final IListener listener = entry.getKey();
            final List<IEvent> matching = new ArrayList<IEvent>();
            for (IEvent event : events) {
                for (Object category : event.getCategories()) {
                    if (entry.getValue().contains(category)) {
                        matching.add(event);
                        break;
                    }
                }
            }
            if (!matching.isEmpty()) {
                SafeRunner.run(new ISafeRunnable() {
                    public void run() {
                        listener.handleEvents(matching);
                    }

                    public void handleException(Throwable exception) {
                        // logged by SafeRunner
                    }
                });
            }
        }
    }
}
