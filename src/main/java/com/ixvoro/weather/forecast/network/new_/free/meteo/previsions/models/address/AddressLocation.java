/*
 * Pairs the one-line address text with its broken-down parts; address_components starts as an
 * empty list, so it is not null when the answer omits that key.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of a reverse geocode answer (results[] of the Google geocode JSON).
 */
public class AddressLocation implements Serializable {
    String formatted_address;
    public ArrayList<Components> address_components = new ArrayList<>();

    public String getFormatted_address() {
        return formatted_address;
    }
}
