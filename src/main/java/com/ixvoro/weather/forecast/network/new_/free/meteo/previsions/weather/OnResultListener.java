/*
 * Callback reporting success or failure together with a message string.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

public interface OnResultListener {
    void onResult(boolean success, String message);
}
