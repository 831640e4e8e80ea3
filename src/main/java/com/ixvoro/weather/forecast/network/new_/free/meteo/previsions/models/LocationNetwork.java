/*
 * Holds the city, country and coordinates of one IP-based lookup, readable both as public fields
 * and through getters; country_code has no getter and is read as a field.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models;

/**
 * The IP lookup answer (ipfind.co /me), read by Gson; fields carry its JSON keys.
 */
public class LocationNetwork {
    public String city;
    public String country;
    public String country_code;
    /**
     * A primitive, so a key absent from the JSON leaves 0.0 here rather than null.
     */
    public double latitude;
    public double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
