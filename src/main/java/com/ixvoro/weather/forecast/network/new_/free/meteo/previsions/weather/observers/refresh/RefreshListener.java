/*
 * Single no-argument callback called by ListenerRegistry.notifyRefresh.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.refresh;

public interface RefreshListener {
    void onRefresh();
}
