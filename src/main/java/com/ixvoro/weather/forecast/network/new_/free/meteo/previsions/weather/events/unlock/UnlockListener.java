package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.unlock;

/** Lock-screen events. Defaults do nothing. */
public interface UnlockListener {
    /** Redraws the lock page's clock. */
    default void refreshClock() {}
}
