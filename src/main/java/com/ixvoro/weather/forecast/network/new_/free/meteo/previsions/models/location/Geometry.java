/*
 * Wraps one Location, set only by the constructor or the JSON reader; getLocation returns null
 * when no location was given.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location;

import java.io.Serializable;

/**
 * geometry of a geocode result; only its location is kept.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
