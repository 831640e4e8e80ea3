/*
 * Lets a page react to being shown, touched or reset, overriding only what it needs.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.page;

/** Page events of a weather pager. Every callback defaults to doing nothing. */
public interface PageEventListener {
    default void onPageVisible() {}

    default void onPageTouched() {}

    default void onPageReset() {}
}
