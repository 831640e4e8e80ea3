/*
 * The root of a parsed forecast: the reader fills timezone, offset and the three blocks, then the
 * app stamps updatedTime and addressFormatted through the only two setters before caching. Every
 * nested type, down to DataDay and DataHour, implements Serializable so the whole graph can be
 * written out together. currently, hourly and daily stay null when their keys are absent.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A forecast answer (forecast.io shape) read by Gson: timezone (an IANA id), offset (hours from
 * UTC as text, may be fractional), currently, hourly.data and daily.data. updatedTime (ms) and
 * addressFormatted are set by the app before the entity is cached.
 */
public class WeatherEntity implements Serializable {
    private String timezone;
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * Zero until setUpdatedTime is called; a freshly parsed entity carries no update time.
     */
    private long updatedTime;
    private String addressFormatted;

    /**
     * Holds the hourly list; data starts empty, so an hourly block without a data key yields an
     * empty list, not null.
     */
    public static class Hourly implements Serializable {
        private ArrayList<DataHour> data = new ArrayList<>();

        public ArrayList<DataHour> getData() {
            return data;
        }
    }

    public static class Daily implements Serializable {
        private ArrayList<DataDay> data = new ArrayList<>();

        public ArrayList<DataDay> getData() {
            return data;
        }
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
