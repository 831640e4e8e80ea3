package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.location;

/** Marks a listener of location events; it declares no callback yet. */
public interface LocationListener2 {
}
