/*
 * One day of the forecast as parsed: getters only, no setters, so values come solely from the
 * JSON, with absent numbers reading as 0 and absent texts as null. Unlike DataHour it does not
 * extend Currently; it adds minimum and maximum temperatures with their times, sunrise, sunset and
 * moon phase, and has no temperature or apparentTemperature field.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather;

import java.io.Serializable;

/**
 * One entry of daily.data (forecast.io shape, us units). Times are unix seconds; moonPhase
 * (0..1) and uvIndex are kept as text (callers parse them).
 */
public class DataDay implements Serializable {
    /**
     * Unix seconds, like every other long *Time field here; multiply by 1000 for a millisecond
     * timestamp.
     */
    private long time;
    private String summary;
    private String icon;
    private double temperatureMin;
    private double temperatureMax;
    /**
     * Unix seconds at which the day's minimum was reached; temperatureMaxTime likewise for the
     * maximum.
     */
    private long temperatureMinTime;
    private long temperatureMaxTime;
    /**
     * Only the maximum apparent temperature is kept; with no apparentTemperatureMin field, that
     * key is dropped on parse.
     */
    private double apparentTemperatureMax;
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Text, so callers parsing it to a number must cope with null and non-numeric values; uvIndex
     * below is read the same way.
     */
    private String moonPhase;
    private double dewPoint;
    private double humidity;
    private double cloudCover;
    private double precipProbability;
    private double precipIntensity;
    private String precipType;
    private double pressure;
    private double windSpeed;
    private double windBearing;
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

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public long getTemperatureMinTime() {
        return temperatureMinTime;
    }

    public long getTemperatureMaxTime() {
        return temperatureMaxTime;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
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
