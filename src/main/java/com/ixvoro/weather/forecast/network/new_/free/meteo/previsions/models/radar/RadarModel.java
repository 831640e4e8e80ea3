/*
 * Holds a minimum and a maximum temperature as integers, set by the constructor or by direct
 * writes to the public fields.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.radar;

public class RadarModel {
    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
