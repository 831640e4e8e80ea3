/*
 * Turns millisecond times into display text in three ways. The first uses a SimpleDateFormat
 * pattern at a fixed UTC offset through formatTime, which almost every method here calls, some
 * with a fixed pattern. The second goes through WeatherUtils for a named zone or the device's
 * zone, and the third uses Android's DateUtils for today's date in the device locale. Many public
 * methods are aliases of formatTime, formatNow or formatCurrent, so a change to one of those three
 * changes all of its aliases.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Date and time texts. Times are in milliseconds; an int offset is the UTC offset in milliseconds
 * (hours × 3,600,000, DST included), a String is a SimpleDateFormat pattern unless named a zone id.
 * Callers pick "HH:mm" or "hh:mm a" themselves from the 12/24-hour setting.
 */
public class DateFormatter {

    /** {@code millis} formatted with {@code pattern} at the fixed UTC offset {@code offsetMillis}. */
    public static String formatTime(long millis, int offsetMillis, String pattern) {
        // A new formatter is made on every call, so none is shared between threads;
        // SimpleDateFormat instances are not thread-safe. The default locale decides the language
        // of weekday and month names.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // A SimpleTimeZone built from a raw offset has no DST rules, so the offset applies all
        // year; for example, 3,600,000 shows 12:00 UTC as 13:00.
        format.setTimeZone(new SimpleTimeZone(offsetMillis, "GMT"));
        // DateFormat.format(Object) accepts the boxed long as a time in milliseconds.
        return format.format(millis);
    }

    /**
     * This method and the three after it pass straight through to formatTime under other names.
     */
    public static String formatTimestamp(long millis, int offsetMillis, String pattern) {
        return formatTime(millis, offsetMillis, pattern);
    }

    public static String formatTimeInZone(long millis, int offsetMillis, String pattern) {
        return formatTime(millis, offsetMillis, pattern);
    }

    public static String formatTimestampAtOffset(long millis, int offsetMillis, String pattern) {
        return formatTime(millis, offsetMillis, pattern);
    }

    public static String formatWithPattern(long millis, int offsetMillis, String pattern) {
        return formatTime(millis, offsetMillis, pattern);
    }

    /** The present moment at the UTC offset. */
    public static String formatNow(int offsetMillis, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMillis, pattern);
    }

    /**
     * This method and the two after it are formatNow under other names.
     */
    public static String formatCurrentTime(int offsetMillis, String pattern) {
        return formatNow(offsetMillis, pattern);
    }

    public static String formatOffsetTime(int offsetMillis, String pattern) {
        return formatNow(offsetMillis, pattern);
    }

    public static String formatTimeAtOffset(int offsetMillis, String pattern) {
        return formatNow(offsetMillis, pattern);
    }

    /** The date line of a widget, e.g. "Monday 05 Mar". */
    public static String formatTimestamp(long millis, int offsetMillis) {
        // EEEE gives the full weekday name and MMM the short month name, both in the device
        // locale.
        return formatTime(millis, offsetMillis, "EEEE dd MMM");
    }

    /** A widget clock, e.g. "14:05". */
    public static String formatTimeWithOffset(long millis, int offsetMillis) {
        return formatTime(millis, offsetMillis, "HH:mm");
    }

    /** "Mon, Mar 05, 2024": the weekday and the year only when asked for. */
    public static String formatDate(long millis, int offsetMillis, boolean showWeekday, boolean showYear) {
        return formatTime(millis, offsetMillis, datePattern(showWeekday, showYear));
    }

    /** As above, in the zone with id {@code timezoneId}. */
    public static String formatDate(long millis, String timezoneId, boolean showWeekday, boolean showYear) {
        // Uses WeatherUtils.formatTimeInZone with the zone id instead of a fixed offset.
        return WeatherUtils.formatTimeInZone(millis, timezoneId, datePattern(showWeekday, showYear));
    }

    private static String datePattern(boolean showWeekday, boolean showYear) {
        // For example, showWeekday false and showYear true give "MMM dd, yyyy", which prints as
        // "Mar 05, 2024".
        return (showWeekday ? "EEE, " : "") + "MMM dd" + (showYear ? ", yyyy" : "");
    }

    /** The present moment in the device's zone and locale, e.g. "EEE" gives "Mon". */
    public static String formatCurrent(Context context, String pattern) {
        // The context is not used; the zone and locale come from WeatherUtils.formatTimestamp.
        return WeatherUtils.formatTimestamp(System.currentTimeMillis(), pattern);
    }

    /**
     * This method and formatDate(Context, String) are aliases of formatCurrent.
     */
    public static String formatCurrentDate(Context context, String pattern) {
        return formatCurrent(context, pattern);
    }

    public static String formatDate(Context context, String pattern) {
        return formatCurrent(context, pattern);
    }

    /** Today's day and month in the device's locale, e.g. "Mar 5". */
    public static String formatCurrentDate(Context context) {
        // FORMAT_NO_YEAR drops the year and FORMAT_ABBREV_MONTH shortens the month; the order of
        // day and month follows the locale.
        return DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String getCurrentDateText(Context context) {
        return formatCurrentDate(context);
    }

    /** Today with its weekday, e.g. "Monday, March 5". */
    public static String formatDate(Context context) {
        // Unlike formatCurrentDate, this shows the weekday and leaves the month name
        // unabbreviated.
        return DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }
}
