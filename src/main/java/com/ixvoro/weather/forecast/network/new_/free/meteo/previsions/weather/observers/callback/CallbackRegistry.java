/*
 * Keeps an ordered list of CallbackListener objects and calls onCallback on each one, in the order
 * added, when notifyCallbacks runs. register and unregister simply forward to addListener and
 * removeListener.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.callback;

import java.util.ArrayList;
import java.util.List;

public class CallbackRegistry {

    private List<CallbackListener> listeners = new ArrayList<>();

    /**
     * Duplicates are kept, so a listener added twice is called twice, and a single remove drops
     * only the first match.
     */
    public void addListener(CallbackListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CallbackListener listener) {
        listeners.remove(listener);
    }

    public void register(CallbackListener listener) {
        addListener(listener);
    }

    public void unregister(CallbackListener listener) {
        removeListener(listener);
    }

    /**
     * A listener that adds or removes listeners during this loop makes the for-each iterator throw
     * ConcurrentModificationException.
     */
    public void notifyCallbacks() {
        for (CallbackListener listener: listeners) {
            listener.onCallback();
        }
    }
}
