/*
 * Serializable address with a formatted text, a Geometry and an integer id behind getters and
 * setters, plus public current-address, country and city fields. Country and city default to empty
 * strings.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location;

import java.io.Serializable;

public class Address implements Serializable {

    private int id;
    private boolean isAdView = false;
    private String formatted_address;
    private Geometry geometry;

    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";

    public Address() {
    }

    /**
     * Sets only the text and the isAdView flag, so id stays 0 and geometry stays null, and
     * getGeometry must be null-checked for entries built this way.
     */
    public Address(String address, boolean isAdView) {
        this.formatted_address = address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
