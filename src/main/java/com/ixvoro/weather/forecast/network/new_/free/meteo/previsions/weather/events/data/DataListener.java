/*
 * Groups four redraw callbacks so that one listener type can be told which kind of setting
 * changed; an implementer overrides only those it reacts to.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.data;

/** Redraws from data already held after a display setting changes. Defaults do nothing. */
public interface DataListener {
    /** Time format changed. */
    default void onDataRefresh() {}

    /** Temperature unit changed. */
    default void refreshList() {}

    /** Distance or other units changed. */
    default void reloadList() {}

    default void onDataUpdate() {}
}
