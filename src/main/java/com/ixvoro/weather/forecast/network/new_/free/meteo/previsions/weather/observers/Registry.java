/*
 * The list is a plain ArrayList with no duplicate check and no synchronisation, so registering,
 * unregistering and notifying belong on one thread.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of listeners. Registries made with on() share the list and each sends its own event to
 * every listener on notifyListeners, which walks a copy, so listeners may leave meanwhile.
 */
public class Registry<T> {

    public interface Event<T> {
        void send(T listener);
    }

    private final List<T> listeners;
    private final Event<T> event;

    public Registry() {
        this(new ArrayList<T>(), null);
    }

    private Registry(List<T> listeners, Event<T> event) {
        this.listeners = listeners;
        this.event = event;
    }

    public Registry<T> on(Event<T> event) {
        return new Registry<>(listeners, event);
    }

    public void register(T listener) {
        // No duplicate check: a listener registered twice gets each event twice, and unregister
        // removes one occurrence.
        listeners.add(listener);
    }

    public void unregister(T listener) {
        listeners.remove(listener);
    }

    /** Does nothing on a plain list, which has no event of its own. */
    public void notifyListeners() {
        if (event == null) return;
        // Because a copy is walked, a listener removed during the pass still gets this event, and
        // one added during it waits for the next.
        for (T listener : new ArrayList<>(listeners)) {
            event.send(listener);
        }
    }
}
