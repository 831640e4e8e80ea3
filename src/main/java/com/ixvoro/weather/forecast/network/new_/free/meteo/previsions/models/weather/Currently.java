/*
 * A read-only snapshot of current conditions filled by deserialisation: there are getters only, so
 * every value comes from the parsed JSON, and a missing number reads as 0 while a missing text
 * reads as null. DataHour extends this class with nothing added, so a field added here appears on
 * every hourly entry as well.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather;

import java.io.Serializable;

/**
 * The "currently" block of a forecast (forecast.io shape, us units): time in unix seconds,
 * temperatures in °F, humidity, cloudCover and precipProbability 0..1, precipIntensity in in/h,
 * pressure in hPa, windSpeed in mph. uvIndex is kept as text (callers parse it).
 */
public class Currently implements Serializable {
    /**
     * Unix seconds, not milliseconds: multiply by 1000 before passing it to Date or Calendar.
     */
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double cloudCover;
    private double precipProbability;
    private double precipIntensity;
    /**
     * Stays null when the answer carries no precipType key, so check it before use.
     */
    private String precipType;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    /**
     * Text, so a caller parsing it to a number must handle null and non-numeric values.
     */
    private String uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public String getUvIndex() {
        return uvIndex;
    }
}
