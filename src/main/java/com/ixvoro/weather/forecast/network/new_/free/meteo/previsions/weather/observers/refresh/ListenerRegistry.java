/*
 * Keeps an ordered list of RefreshListener objects and calls onRefresh on each one, in the order
 * added, when notifyRefresh runs. register and unregister simply forward to addListener and
 * removeListener.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.refresh;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {

    private List<RefreshListener> listeners = new ArrayList<>();

    /**
     * Duplicates are kept, so a listener added twice is refreshed twice, and a single remove drops
     * only the first match.
     */
    public void addListener(RefreshListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RefreshListener listener) {
        listeners.remove(listener);
    }

    public void register(RefreshListener listener) {
        addListener(listener);
    }

    public void unregister(RefreshListener listener) {
        removeListener(listener);
    }

    /**
     * A listener that adds or removes listeners during this loop makes the for-each iterator throw
     * ConcurrentModificationException.
     */
    public void notifyRefresh() {
        for (RefreshListener listener : listeners) {
            listener.onRefresh();
        }
    }
}
