/*
 * Pair of no-argument callbacks, onShow and onHide.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

public interface OnLoadStateListener {

    void onShow();
    void onHide();
}
