/*
 * Holds a temperature unit and a wind speed unit as strings, "C" and "km/h" by default, unless the
 * two-argument constructor sets both.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models;

public class AppSettings {

    public String temperature = "C";
    public String windSpeed = "km/h";

    public AppSettings() {
    }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }

}
