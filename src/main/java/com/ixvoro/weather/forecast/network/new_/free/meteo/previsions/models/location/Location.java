/*
 * A latitude and longitude pair with no setters: both values are fixed by the constructor or the
 * JSON reader and are only read afterwards, so one instance can be shared between callers.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location;

import java.io.Serializable;

/**
 * geometry.location of a geocode result; also built from a device or IP fix.
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
