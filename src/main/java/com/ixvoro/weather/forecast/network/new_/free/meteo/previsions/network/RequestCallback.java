package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network;

/**
 * success tells whether the request worked; response may be null or an error object rendered as
 * text, so callers check both.
 */
public interface RequestCallback {
    void onResponse(boolean success, Object response);
}
