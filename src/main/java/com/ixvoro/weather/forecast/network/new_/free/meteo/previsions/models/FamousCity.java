/*
 * Serializable place record with address, search, city and country names that start empty,
 * coordinates that start at 0.0, and a selected flag that starts false.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models;

import java.io.Serializable;

public class FamousCity implements Serializable {

    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0f;
    public double longitude = 0f;
    public boolean selected = false;

}
