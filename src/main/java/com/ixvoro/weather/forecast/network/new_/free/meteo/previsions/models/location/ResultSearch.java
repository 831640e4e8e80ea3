/*
 * Carries the list of matching Address entries; results stays null, not empty, when the answer has
 * no results key, since nothing initialises it.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location;

import java.util.List;

/**
 * A forward geocode (search) answer: results[] with formatted_address and geometry.location.
 */
public class ResultSearch {
    private List<Address> results;

    public List<Address> getResults() {
        return results;
    }
}
