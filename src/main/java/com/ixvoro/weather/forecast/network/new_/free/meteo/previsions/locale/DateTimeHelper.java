/*
 * Forwards to DateFormatter.formatTimeWithOffset, which gives a 24-hour "HH:mm" clock at a fixed
 * UTC offset.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

public class DateTimeHelper {

    /** The widget clock at the UTC offset in milliseconds. */
    public static String formatTime(long millis, int offsetMillis) {
        return DateFormatter.formatTimeWithOffset(millis, offsetMillis);
    }
}
