/*
 * Serializable place record with the same fields and defaults as FamousCity: empty name strings,
 * coordinates at 0.0 and selected set to false.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models;

import java.io.Serializable;

public class LocalCity implements Serializable {

    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0f;
    public double longitude = 0f;
    public boolean selected = false;
}
