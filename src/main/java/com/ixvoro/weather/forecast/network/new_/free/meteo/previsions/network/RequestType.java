package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network;

/**
 * Passed back to listeners to identify the request. WeatherDataLoader also appends the constant's
 * name to its request tags.
 */
public enum RequestType {
    ADDRESS_DETAILS,
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    LOCATION_REQUEST,
    CURRENT_LOCATION_IP,
    LOCK_WEATHER,
    NOTIFI_WEATHER,
    WIDGET_WEATHER,
    NOTIFI_TEMP_WEATHER,
}
