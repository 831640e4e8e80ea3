package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network;

/**
 * Each request ends in either onSuccess, with the raw response text and a tag, or onError, with a
 * code and message.
 */
public interface WeatherListener {
    public void onSuccess(RequestType requestType, String result, String tag);
    public void onError(RequestType requestType, int errorCode, String errorMsg);
}
