/*
 * Builds the request URLs for the app's network calls. Every method except getIpFindUrl writes a
 * query string with version, a numeric type, the app id, the target request and that request's own
 * parameters. It compresses and encodes this string with WeatherUtils.compressAndEncode and
 * appends the result as the param value to the api.php path of a base address. base lets the
 * system property weather.api.url replace either base address. The two public geocode builders
 * switch to a language-tagged variant whenever WeatherUtils.normalizeLanguageCode returns a
 * non-null code for the default locale.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.Locale;

public class ApiUrls {

    /**
     * The system property weather.api.url (e.g. http://127.0.0.1:8089, a local stand-in server)
     * replaces both base addresses; unset, the given one stays.
     */
    public static String base(String given) {
        // The property is read on every call, so setting it at run time changes every URL built
        // afterwards.
        String url = System.getProperty("weather.api.url");
        // An empty value counts as unset. The regex strips all trailing slashes so the path
        // appended by the callers starts with exactly one; for example, a value ending in "x//"
        // ends in "x".
        return url == null || url.isEmpty() ? given : url.replaceAll("/+$", "");
    }

    /**
     * This URL is neither compressed nor wrapped in param. The key is appended without URL
     * encoding, so it must already be valid inside a query string.
     */
    public static String getIpFindUrl(String key) {
        return base("https://ipfind.co") + "/me?auth=" + key;
    }

    /**
     * Type 1 request. The target request, including its literal auth value, travels inside the
     * compressed param value rather than as a separate query field.
     */
    public static String getApiKeyRequestUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("version=1&");
        sb.append("type=1");
        sb.append("&app_id=").append("com.ixvoro.weather.forecast.network.new.free.meteo.previsions");
        sb.append("&request=").append("https://ipfind.co/me?auth=TOH_KEY");

        String encodeUrl = WeatherUtils.compressAndEncode(sb.toString());
        // Logs the parameter string before compression, which is the readable form of what the
        // param value carries.
        DebugLog.loge("URL: " + sb.toString());
        // trim removes any leading or trailing whitespace around the whole URL, for example a line
        // break at the end of the encoded text.
        return (base("https://api.forecast-proxy.example") + "/api.php?param=" + encodeUrl).trim();
    }

    /**
     * Request google geocode
     */
    public static String getGeocodeUrl(double latitude, double longitude) {
        // A non-null normalized language sends the call to the type 6 builder, which adds a
        // language field. Only a null code reaches the type 4 path below.
        String languageCode = WeatherUtils.normalizeLanguageCode(Locale.getDefault().getLanguage());
        if (languageCode != null) {
            return getLocalizedGeocodeUrl(latitude, longitude, languageCode);
        }

        DecimalFormat dec = new DecimalFormat("#.####");
        String lat = dec.format(latitude).replaceAll("\\,", ".");
        String lng = dec.format(longitude).replaceAll("\\,", ".");

        StringBuilder sb = new StringBuilder();
        sb.append("version=1&");
        sb.append("type=4");
        sb.append("&app_id=").append("com.ixvoro.weather.forecast.network.new.free.meteo.previsions");
        sb.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates use Java's default double text. For example, 48.8566 and 2.3522 give
        // "latlng=48.8566,2.3522", while a value of 0.00001 would appear as "1.0E-5".
        sb.append("latlng=").append(latitude).append(",").append(longitude);
        sb.append("&key=TOH_KEY");

        String encodeUrl = WeatherUtils.compressAndEncode(sb.toString());
        DebugLog.loge("URL: " + sb.toString());
        return (base("https://api.forecast-proxy.example") + "/api.php?param=" + encodeUrl).trim();
    }

    /**
     * Request google geocode
     */
    public static String getAddressGeocodeUrl(String address) {
        // Same language switch as in getGeocodeUrl. A non-null code goes to the type 7 builder,
        // and only a null code builds the type 4 address request below.
        String languageCode = WeatherUtils.normalizeLanguageCode(Locale.getDefault().getLanguage());
        if (languageCode != null) {
            return getLocalizedAddressUrl(address, languageCode);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("version=1&");
        sb.append("type=4");
        sb.append("&app_id=").append("com.ixvoro.weather.forecast.network.new.free.meteo.previsions");
        sb.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        // The address goes through WeatherUtils.urlEncode before it follows address=. As long as
        // that encoder escapes separators such as &, the address stays a single query value.
        sb.append("address=").append(WeatherUtils.urlEncode(address));
        sb.append("&key=TOH_KEY");

        String encodeUrl = WeatherUtils.compressAndEncode(sb.toString());
        DebugLog.loge("URL: " + sb.toString());
        return (base("https://api.forecast-proxy.example") + "/api.php?param=" + encodeUrl).trim();
    }

    /**
     * Same latitude/longitude request as the type 4 path, but tagged type 6 and ended with a
     * language field. The language code is appended without encoding, after the key.
     */
    private static String getLocalizedGeocodeUrl(double latitude, double longitude, String language) {
        DecimalFormat dec = new DecimalFormat("#.####");
        String lat = dec.format(latitude).replaceAll("\\,", ".");
        String lng = dec.format(longitude).replaceAll("\\,", ".");

        StringBuilder sb = new StringBuilder();
        sb.append("version=1&");
        sb.append("type=6");
        sb.append("&app_id=").append("com.ixvoro.weather.forecast.network.new.free.meteo.previsions");
        sb.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        sb.append("latlng=").append(latitude).append(",").append(longitude);
        sb.append("&key=TOH_KEY");
        sb.append("&language=").append(language);

        String encodeUrl = WeatherUtils.compressAndEncode(sb.toString());
        DebugLog.loge("URL: " + sb.toString());
        return (base("https://api.forecast-proxy.example") + "/api.php?param=" + encodeUrl).trim();
    }

    /**
     * Same address request as the type 4 path, but tagged type 7 and ended with an unencoded
     * language field.
     */
    private static String getLocalizedAddressUrl(String address, String language) {
        StringBuilder sb = new StringBuilder();
        sb.append("version=1&");
        sb.append("type=7");
        sb.append("&app_id=").append("com.ixvoro.weather.forecast.network.new.free.meteo.previsions");
        sb.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        sb.append("address=").append(WeatherUtils.urlEncode(address));
        sb.append("&key=TOH_KEY");
        sb.append("&language=").append(language);

        String encodeUrl = WeatherUtils.compressAndEncode(sb.toString());
        DebugLog.loge("URL: " + sb.toString());
        return (base("https://api.forecast-proxy.example") + "/api.php?param=" + encodeUrl).trim();
    }

    /**
     * Request forecast
     */
    public static String getForecastUrl(double latitude, double longitude) {
        DecimalFormat dec = new DecimalFormat("#.00");
        String lat = dec.format(latitude).replaceAll("\\,", ".");
        String lng = dec.format(longitude).replaceAll("\\,", ".");

        // Type 2 request whose target path ends in "latitude,longitude"; for example, 40.7 and
        // -74.0 give a path ending "40.7,-74.0".
        StringBuilder sb = new StringBuilder();
        sb.append("version=1&");
        sb.append("type=2");
        sb.append("&app_id=").append("com.ixvoro.weather.forecast.network.new.free.meteo.previsions");
        sb.append("&request=").append("https://api.forecast.io/forecast/TOH_KEY/");
        sb.append(latitude).append(",").append(longitude);

        String encodeUrl = WeatherUtils.compressAndEncode(sb.toString());
        DebugLog.loge("URL: " + sb.toString());
        return (base("https://api.forecast-proxy.example") + "/api.php?param=" + encodeUrl).trim();
    }


    /**
     * Type 5 request: the same target path as the forecast request, plus a third comma-separated
     * segment holding unixTime. For example, 40.7, -74.0 and 1500000000 give
     * "40.7,-74.0,1500000000". The value is written exactly as passed, so its unit is up to the
     * caller.
     */
    public static String getHistoricalForecastUrl(double latitude, double longitude, long unixTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("version=1&");
        sb.append("type=5");
        sb.append("&app_id=").append("com.ixvoro.weather.forecast.network.new.free.meteo.previsions");
        sb.append("&request=").append("https://api.forecast.io/forecast/TOH_KEY/");
        sb.append(latitude).append(",").append(longitude);
        sb.append(",").append(unixTime);

        String encodeUrl = WeatherUtils.compressAndEncode(sb.toString());
        DebugLog.loge("URL: " + sb.toString());
        return (base("https://api.forecast-proxy.example") + "/api.php?param=" + encodeUrl).trim();
    }
}
