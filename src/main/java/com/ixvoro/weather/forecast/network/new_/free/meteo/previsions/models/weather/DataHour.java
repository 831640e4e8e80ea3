package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather;

/**
 * One entry of hourly.data: the same fields as the "currently" block.
 */
public class DataHour extends Currently {
}
