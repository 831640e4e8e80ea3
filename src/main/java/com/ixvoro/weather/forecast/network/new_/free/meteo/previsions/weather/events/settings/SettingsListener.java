/*
 * Callbacks for setting-driven redraws of the background, wind labels and clock text; implementers
 * override only those they react to.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.settings;

/** Defaults do nothing. */
public interface SettingsListener {
    /** The automatic background setting changed. */
    default void onSettingsChanged() {}

    default void updateWindLabels() {}

    /** Once a minute, on the clock tick. */
    default void updateTimeText() {}
}
