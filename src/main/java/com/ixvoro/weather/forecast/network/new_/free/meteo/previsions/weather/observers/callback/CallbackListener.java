/*
 * Single no-argument callback called by CallbackRegistry.notifyCallbacks.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.callback;

public interface CallbackListener {
    void onCallback();
}
