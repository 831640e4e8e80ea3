/*
 * Holds a long name and a short name, both empty by default, with a list of type strings that
 * starts empty.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
