/*
 * Serializable place whose latitude and longitude are kept as strings, "0" by default, next to a
 * full and a short address name.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {

    public String latitude = "0";
    public String longitude = "0";
    public String full_address_name = "";
    public String short_address_name = "";
}
