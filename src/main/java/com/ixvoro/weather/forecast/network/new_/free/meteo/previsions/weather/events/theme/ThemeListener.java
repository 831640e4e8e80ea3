/*
 * Four theme callbacks that an implementer overrides as needed; the interface keeps no state and
 * sets no order between them.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.theme;

/** Defaults do nothing. */
public interface ThemeListener {
    default void onThemeApplied() {}

    default void onThemeReset() {}

    default void onThemeChanged() {}

    /** The chosen theme (key_chance_interface_unit) changed. */
    default void updateBackground() {}
}
