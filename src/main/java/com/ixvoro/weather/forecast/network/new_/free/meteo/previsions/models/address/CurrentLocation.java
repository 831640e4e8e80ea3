/*
 * Serializable wrapper around a list of AddressLocation results. The field starts null and
 * getResults returns it unchanged, so callers must check for null before iterating.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
