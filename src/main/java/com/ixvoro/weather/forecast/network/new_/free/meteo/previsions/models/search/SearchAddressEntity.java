/*
 * Serializable search result with an address name and a country name, both empty by default, and
 * coordinates that start at 0.0.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0f;
    public double longitude = 0f;
}
