/*
 * Serializable pair of a key string, empty by default, and a list of SearchAddressEntity results
 * that starts null.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public String key = "";
    public List<SearchAddressEntity> results;
}
