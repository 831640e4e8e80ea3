/*
 * Holds a fixed list of country codes shared as a constant; it has no behaviour of its own.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

public class Constants {
    /**
     * Country codes (ISO 3166-1 alpha-2) with a local city list shipped as assets/cities/<code>.txt.
     */
    public static final String[] LOCAL_CITIES_COUNTRIES_WITHOUT_KOREAN_COUNTRY = {"US", "GB", "FR", "DE", "VN"};
}
