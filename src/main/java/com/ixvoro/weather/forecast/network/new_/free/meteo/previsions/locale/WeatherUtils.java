/*
 * Static helpers for a weather app: they turn forecast icon codes and English condition text into
 * drawable ids and localized strings, convert units, name wind directions, weekdays, moon phases
 * and UV levels, and format times, numbers and addresses. Text translation runs as a chain:
 * translateWeatherStatus handles a whole status and hands unknown text to translateWeatherSummary,
 * which splits off a time phrase from timePhaseNames and passes the pieces to
 * translateWeatherCondition and translateTimePhase. compressAndEncode and decodeAndDecompress wrap
 * gzip and Base64 with random padding at fixed positions. State shared across calls lives in
 * static fields: a lazily built language list, the one progress dialog tracked by
 * showProgressDialog and dismissProgressDialog, and a counter read by refreshWidgets, which
 * broadcasts update requests to placed home-screen widgets.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address.AddressLocation;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address.Components;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.LockScreen;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider21;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider21_bg;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider41_1;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider41_1_bg;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider41_2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider41_2_bg;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider41_3;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider41_3_bg;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider51;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider51_bg;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.joda.time.DateTimeZone;

public class WeatherUtils {
    /**
     * Built on the first normalizeLanguageCode call and kept for the life of the process; it holds
     * lower-case codes except the two Chinese region codes, which that method matches separately
     * before consulting the list.
     */
    private static List<String> supportedLanguages;
    /**
     * The single dialog owned by showProgressDialog and dismissProgressDialog; showing a new one
     * first dismisses and clears this one, so at most one is tracked at a time.
     */
    private static ProgressDialog progressDialog;

    /**
     * Searched in this order by translateWeatherSummary, which stops at the first phrase found, so
     * a phrase containing a shorter one must stay ahead of it: "starting in the morning" precedes
     * "in the morning" and "continuing until evening" precedes "until evening". Reversing them
     * would match the shorter phrase and leave "starting" or "continuing" stuck to the condition
     * text, which then fails to translate.
     */
    static String[] timePhaseNames = {"starting in the morning", "starting in the afternoon", "starting in the evening",
            "continuing until evening", "continuing until afternoon", "in the morning", "in the afternoon",
            "in the evening", "until afternoon",
            "until evening", "throughout the day", "overnight"};

    /**
     * Reports true only when an active network exists and is connected; a missing service or any
     * other exception leaves the result false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable = false;
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            isNetworkAvailable
                    = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
        } catch (Exception ex) {// catch any exception and return false
        }
        return isNetworkAvailable;
    }

    /**
     * Sizes a view as a percentage of the default display in pixels; pass -1 for a dimension to
     * leave it as it is. The view must already have layout params, since they are written
     * directly. Example: on a 1080 by 1920 screen, widthPercent 50 and heightPercent -1 set the
     * width to 1080 * 50 / 100 = 540 and keep the height.
     */
    public static void setViewSizePercent(Context context, View view, int widthPercent, int heightPercent) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(displayMetrics);

        int screenHeight = displayMetrics.heightPixels; // get screen height
        int screenWidth = displayMetrics.widthPixels; // get screen width

        // Multiplying before dividing keeps integer precision: 1920 * 33 / 100 gives 633, whereas
        // dividing 33 by 100 first would give 0.
        if (heightPercent != -1) view.getLayoutParams().height = screenHeight * heightPercent / 100;
        if (widthPercent != -1) view.getLayoutParams().width = screenWidth * widthPercent / 100;
    }

    /**
     * Maps a forecast icon code such as "clear-day" or "partly-cloudy-night" to the large weather
     * icon; null, empty and unlisted codes get the default icon. Matching is exact and
     * case-sensitive, so "Rain" falls to the default.
     */
    public static int getWeatherIconResId(final String weatherSummary) {
        final int iconDefault = R.drawable.weather_default_icon;
        if (weatherSummary == null || weatherSummary.isEmpty()) {
            return iconDefault;
        }

        switch (weatherSummary) {
            case "clear-day":
                return R.drawable.weather_clear_day_icon;
            case "clear-night":
                return R.drawable.weather_clear_night_icon;
            case "partly-cloudy-day":
                return R.drawable.weather_partly_cloudy_day_icon;
            case "rain":
                return R.drawable.weather_rain_icon;
            case "snow":
                return R.drawable.weather_snow_icon;
            case "sleet":
                return R.drawable.weather_sleet_icon;
            case "wind":
                return R.drawable.weather_wind_icon;
            case "fog":
                return R.drawable.weather_fog_icon;
            case "cloudy":
                return R.drawable.weather_cloudy_icon;
            case "partly-cloudy-night":
                return R.drawable.weather_partly_cloudy_night_icon;
            case "night":
                return R.drawable.weather_night_icon;
            default:
                return iconDefault;
        }
    }

    /**
     * Small-icon counterpart of getWeatherIconResId. Unlike that method it has no "sleet" or
     * "night" case, so those codes, like "cloudy", get the default small icon.
     */
    public static int getWeatherIconSmallResId(String weatherSummary) {
        final int iconDefault = R.drawable.ic_weather_default_small;
        if (weatherSummary == null || weatherSummary.isEmpty()) {
            return iconDefault;
        }

        switch (weatherSummary) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day_small;
            case "clear-night":
                return R.drawable.ic_weather_clear_night_small;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day_small;
            case "rain":
                return R.drawable.ic_weather_rain_small;
            case "snow":
                return R.drawable.ic_weather_snow_small;
            case "wind":
                return R.drawable.ic_weather_wind_small;
            case "fog":
                return R.drawable.ic_weather_fog_small;
            case "cloudy":
                return iconDefault;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night_small;
            default:
                return iconDefault;
        }
    }

    /**
     * Picks the full background drawable for an icon code; "clear-day", null, empty and unknown
     * codes all share the clear-day background.
     */
    public static int getWeatherIconLargeResId(String weatherSummary) {
        final int iconDefault = R.drawable.bg_weather_clear_day;
        if (weatherSummary == null || weatherSummary.isEmpty()) {
            return iconDefault;
        }

        switch (weatherSummary) {
            case "clear-day":
                return iconDefault;
            case "clear-night":
                return R.drawable.bg_weather_clear_night;
            case "partly-cloudy-day":
                return R.drawable.bg_weather_partly_cloudy_day;
            case "rain":
                return R.drawable.bg_weather_rain;
            case "snow":
                return R.drawable.bg_weather_snow;
            case "sleet":
                return R.drawable.bg_weather_sleet;
            case "wind":
                return R.drawable.bg_weather_wind;
            case "fog":
                return R.drawable.bg_weather_fog;
            case "cloudy":
                return R.drawable.bg_weather_cloudy;
            case "partly-cloudy-night":
                return R.drawable.bg_weather_partly_cloudy_night;
            case "night":
                return R.drawable.bg_weather_night;
            default:
                return iconDefault;
        }
    }

    /**
     * Localizes a whole status line from the forecast. English device locales get the text back
     * untouched; other locales first try a fixed set of whole phrases, then fall back to splitting
     * the text and translating each piece through translateWeatherSummary. A null status or
     * context gives "".
     */
    public static String translateWeatherStatus(String weatherStatus, Context context) {
        if (weatherStatus == null || context == null) return "";
        Locale locale;
        // From API 24 the configuration holds a locale list whose first entry is the preferred
        // one; older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        // Only the language part is compared, so "en-GB" and "en-US" both pass through in English.
        if (locale != null && locale.getLanguage().toLowerCase().startsWith("en")) return weatherStatus;

        // Local codes that only bridge the two switches below: the first turns an exact phrase
        // into a code, the second turns the code into a string resource, and -1 means no phrase
        // matched.
        final int unknown_type = -1;
        final int clear = 2;
        final int overcast = 1;
        final int mostly_cloudy = 3;
        final int partly_cloudy = 0;
        final int drizzle = 4;
        final int light_rain = 5;
        final int heavy_rain = 6;
        final int rain_and_breezy = 7;
        final int rain = 8;
        final int humid = 9;
        final int humid_and_partly_cloudy = 10;
        final int foggy = 11;
        final int breezy = 12;

        // Case matters here: "Clear" matches, but "clear" falls through to the splitting fallback
        // in the default branch.
        int weatherStatusType = unknown_type;
        switch (weatherStatus) {
            case "Clear":
                weatherStatusType = clear;
                break;
            case "Overcast":
                weatherStatusType = overcast;
                break;
            case "Mostly Cloudy":
                weatherStatusType = mostly_cloudy;
                break;
            case "Partly Cloudy":
                weatherStatusType = partly_cloudy;
                break;
            case "Drizzle":
                weatherStatusType = drizzle;
                break;
            case "Light Rain":
                weatherStatusType = light_rain;
                break;
            case "Heavy Rain":
                weatherStatusType = heavy_rain;
                break;
            case "Rain and Breezy":
                weatherStatusType = rain_and_breezy;
                break;
            case "Rain":
                weatherStatusType = rain;
                break;
            case "Humid":
                weatherStatusType = humid;
                break;
            case "Humid and Partly Cloudy":
                weatherStatusType = humid_and_partly_cloudy;
                break;
            case "Foggy":
                weatherStatusType = foggy;
                break;
            case "Breezy":
                weatherStatusType = breezy;
                break;
        }

        switch (weatherStatusType) {
            case clear:
                return context.getString(R.string.weather_clear);
            case overcast:
                return context.getString(R.string.weather_overcast);
            case mostly_cloudy:
                return context.getString(R.string.weather_mostly_cloudy);
            case partly_cloudy:
                return context.getString(R.string.weather_partly_cloudy);
            case drizzle:
                return context.getString(R.string.weather_drizzle);
            case light_rain:
                return context.getString(R.string.weather_light_rain);
            case heavy_rain:
                return context.getString(R.string.weather_heavy_rain);
            case rain_and_breezy:
                return context.getString(R.string.weather_rain_and_breezy);
            case rain:
                return context.getString(R.string.weather_rain);
            case humid:
                return context.getString(R.string.weather_humid);
            case humid_and_partly_cloudy:
                return context.getString(R.string.weather_humid_and_partly_cloudy);
            case foggy:
                return context.getString(R.string.weather_foggy);
            case breezy:
                return context.getString(R.string.weather_breezy);
            default:
                // Unmatched phrases are logged before being split, so new wording from the feed
                // shows up in the event log.
                EventLogger.logMessage(context, "WEATHER STATUS: " + weatherStatus);
                if (weatherStatus != null){
                    if (weatherStatus.contains("and")){
                        try {

                            // Splits at the first "and": for "Light Snow and Windy" the index is
                            // 11, w1 is "Light Snow" and w2 starts at 11 + 3 + 1 = 15, skipping
                            // the space after the word, which gives "Windy". Each side is
                            // lower-cased because the condition lookup uses lower-case keys, and
                            // the two results are joined with " & ". If "and" ends the text, as in
                            // "Rain and", the start 9 lies past the length 8, substring throws,
                            // and the catch leaves weatherStatus unchanged.
                            int index = weatherStatus.indexOf("and");
                            String w1 = weatherStatus.substring(0, index).trim();
                            String w2 = weatherStatus.substring(index + "and".length() + 1).trim();
                            weatherStatus = translateWeatherSummary(w1.toLowerCase(), context) + " & " + translateWeatherSummary(w2.toLowerCase(), context);
                        }catch (Exception e){
                        }
                    }
                    else {
                        if (weatherStatus.contains(",")){
                            try {
                                // Same split on the first comma: for "Rain, Windy" the index is 4,
                                // w1 is "Rain" and w2 starts at 4 + 1 + 1 = 6, giving "Windy". A
                                // comma as the last character throws and leaves the text
                                // unchanged.
                                int index = weatherStatus.indexOf(",");
                                String w1 = weatherStatus.substring(0, index).trim();
                                String w2 = weatherStatus.substring(index + ",".length() + 1).trim();
                                weatherStatus = translateWeatherSummary(w1.toLowerCase(), context) + " & " + translateWeatherSummary(w2.toLowerCase(), context);
                            }catch (Exception e){
                            }
                        }
                        else {
                            // With no separator the whole lower-cased text goes through the
                            // summary translator, which may still find a time phrase inside it.
                            weatherStatus = translateWeatherSummary(weatherStatus.toLowerCase(), context);
                        }
                    }
                }else {
                    weatherStatus = "";
                }
                // This event is logged for every status that reached the fallback, whatever the
                // split produced.
                EventLogger.logEvent("WEATHER_STATUS_KEY", context);
                break;
        }
        return weatherStatus;
    }

    /**
     * Translates one summary sentence holding at most one time phrase. Periods are removed, then
     * the first phrase from timePhaseNames found anywhere splits the text into a condition before
     * and a condition after; each is translated separately and joined by spaces around the
     * translated phrase. Without a phrase the whole text is treated as one condition. Input is
     * expected in lower case, as the phrases are; null summary or context gives "".
     */
    public static String translateWeatherSummary(String weatherSummary, Context context) {
        String summaryTranslated = weatherSummary;
        if (weatherSummary == null || context == null) {
            return "";
        }

        if (weatherSummary.contains(".")) {
            weatherSummary = weatherSummary.replace(".", "").trim();
        }

        boolean hasTimePhase = false;
        for (String timePhaseName : timePhaseNames) {
            int indexOfTimePhase = weatherSummary.indexOf(timePhaseName);
            if (indexOfTimePhase <= -1) {
                continue;
            }

            // Example: "light rain starting in the evening" finds "starting in the evening" at
            // index 11, so conditionBefore is "light rain"; the phrase ends at the text's end, so
            // conditionAfter is "", which translates to "", and the final trim drops the trailing
            // space.
            String conditionBefore = (indexOfTimePhase > 0) ? weatherSummary.substring(0, indexOfTimePhase).trim() : "";
            // The +1 skips the single space after the phrase: in "rain overnight then snow" the
            // phrase sits at 5 and ends at 14, so the after part starts at 15 and is "then snow",
            // which is not in the condition list and comes back as it is.
            String conditionAfter = (indexOfTimePhase + timePhaseName.length()) < weatherSummary.length() ? weatherSummary.substring(indexOfTimePhase + timePhaseName.length() + 1).trim() : "";

            summaryTranslated = (translateWeatherCondition(conditionBefore, context) + " " + translateTimePhase(timePhaseName, context) + " " + translateWeatherCondition(conditionAfter, context)).trim();
            hasTimePhase = true;
            break;
        }

        if (hasTimePhase == false) {
            summaryTranslated = translateWeatherCondition(weatherSummary, context);
        }
        return summaryTranslated;
    }

    /**
     * Cleans a condition fragment and looks it up in a fixed lower-case list; unmatched text is
     * logged and returned cleaned but still in English. Blank input or a null context gives "".
     * Cleaning removes every "possible", one trailing period, comma or semicolon, and everything
     * from the first "(" on when a ")" is also present. Example: "possible light rain (under 1
     * mm.)" becomes "light rain (under 1 mm.)", then "light rain", which maps to its string
     * resource.
     */
    public static String translateWeatherCondition(String weatherCondition, Context context) {
        if (weatherCondition == null || context == null || weatherCondition.trim().equals("")) return "";
        try {
            weatherCondition = weatherCondition.contains("possible") ? weatherCondition.replace("possible", "").trim() : weatherCondition;
            weatherCondition = weatherCondition.trim();
            if (weatherCondition.endsWith(".") || weatherCondition.endsWith(",") || weatherCondition.endsWith(";")) {
                weatherCondition = weatherCondition.substring(0, weatherCondition.length() - 1).trim();
            }

            if (weatherCondition.contains("(") && weatherCondition.contains(")")) {
                weatherCondition = weatherCondition.substring(0, weatherCondition.indexOf("(")).trim();
            }
        } catch (Exception e) {
            // An exception while cleaning blanks the text; it then matches nothing, and the
            // default branch returns "".
            weatherCondition = "";
        }

        // Same code numbers as in translateWeatherStatus for the shared entries, extended with
        // wind, time-of-day, snow and restart codes; they exist only to link the two switches.
        final int unknown_type = -1;
        final int clear = 2;
        final int mostly_cloudy = 3;
        final int partly_cloudy = 0;
        final int overcast = 1;
        final int drizzle = 4;
        final int light_rain = 5;
        final int heavy_rain = 6;
        final int rain_and_breezy = 7;
        final int rain = 8;
        final int humid = 9;
        final int humid_and_partly_cloudy = 10;
        final int foggy = 11;
        final int breezy = 12;
        final int windy = 13;
        final int dangerously_windy = 14;
        final int continuing_until_evening = 15;
        final int continuing_until_afternoon = 16;
        final int morning = 17;
        final int afternoon = 18;
        final int evening = 19;
        final int light_snow = 20;
        final int snow = 21;
        final int starting_again = 22;

        int weatherConditionType = unknown_type;
        switch (weatherCondition) {
            case "clear":
                weatherConditionType = clear;
                break;
            case "overcast":
                weatherConditionType = overcast;
                break;
            case "mostly cloudy":
                weatherConditionType = mostly_cloudy;
                break;
            case "partly cloudy":
                weatherConditionType = partly_cloudy;
                break;
            case "drizzle":
                weatherConditionType = drizzle;
                break;
            case "light rain":
                weatherConditionType = light_rain;
                break;
            case "heavy rain":
                weatherConditionType = heavy_rain;
                break;
            case "rain and breezy":
                weatherConditionType = rain_and_breezy;
                break;
            case "rain":
                weatherConditionType = rain;
                break;
            case "humid":
                weatherConditionType = humid;
                break;
            case "humid and partly cloudy":
                weatherConditionType = humid_and_partly_cloudy;
                break;
            case "foggy":
                weatherConditionType = foggy;
                break;
            case "breezy":
                weatherConditionType = breezy;
                break;
            case "windy":
                weatherConditionType = windy;
                break;
            case "dangerously windy":
                weatherConditionType = dangerously_windy;
                break;
            case "continuing until evening":
                weatherConditionType = continuing_until_evening;
                break;
            case "continuing until afternoon":
                weatherConditionType = continuing_until_afternoon;
                break;
            case "morning":
                weatherConditionType = morning;
                break;
            case "afternoon":
                weatherConditionType = afternoon;
                break;
            case "evening":
                weatherConditionType = evening;
                break;
            case "light snow":
                weatherConditionType = light_snow;
                break;
            case "snow":
                weatherConditionType = snow;
                break;
            case "starting again":
                weatherConditionType = starting_again;
                break;
        }

        switch (weatherConditionType) {
            case clear:
                return context.getString(R.string.weather_clear);
            case overcast:
                return context.getString(R.string.weather_overcast);
            case mostly_cloudy:
                return context.getString(R.string.weather_mostly_cloudy);
            case partly_cloudy:
                return context.getString(R.string.weather_partly_cloudy);
            case drizzle:
                return context.getString(R.string.weather_drizzle);
            case light_rain:
                return context.getString(R.string.weather_light_rain);
            case heavy_rain:
                return context.getString(R.string.weather_heavy_rain);
            case rain_and_breezy:
                return context.getString(R.string.weather_rain_and_breezy);
            case rain:
                return context.getString(R.string.weather_rain);
            case humid:
                return context.getString(R.string.weather_humid);
            case humid_and_partly_cloudy:
                return context.getString(R.string.weather_humid_and_partly_cloudy);
            case foggy:
                return context.getString(R.string.weather_foggy);
            case breezy:
                return context.getString(R.string.weather_breezy);
            case windy:
                return context.getString(R.string.weather_windy);
            case dangerously_windy:
                return context.getString(R.string.weather_dangerously_windy);
            case continuing_until_evening:
                return context.getString(R.string.weather_continuing_until_evening);
            case continuing_until_afternoon:
                return context.getString(R.string.weather_continuing_until_afternoon);
            case morning:
                return context.getString(R.string.weather_morning);
            case afternoon:
                return context.getString(R.string.weather_afternoon);
            case evening:
                return context.getString(R.string.weather_evening);
            case light_snow:
                return context.getString(R.string.weather_light_snow);
            case snow:
                return context.getString(R.string.weather_snow);
            case starting_again:
                return context.getString(R.string.weather_starting_again);
            default:
                EventLogger.logMessage(context, "WEATHER DIC: " + weatherCondition);
                return weatherCondition;
        }
    }

    /**
     * Maps each phrase of timePhaseNames to its string; the two "continuing" phrases use the
     * weather_ strings rather than phase_ strings. Unlisted text is logged and returned as given,
     * and null gives "".
     */
    public static String translateTimePhase(String timePhase, Context context) {
        String timePhaseTranslated = timePhase;
        if (timePhase == null || context == null) {
            return "";
        }

        switch (timePhase) {
            case "in the morning":
                return context.getString(R.string.phase_in_the_morning);
            case "in the afternoon":
                return context.getString(R.string.phase_in_the_afternoon);
            case "in the evening":
                return context.getString(R.string.phase_in_the_evening);
            case "until afternoon":
                return context.getString(R.string.phase_until_afternoon);
            case "until evening":
                return context.getString(R.string.phase_until_evening);
            case "throughout the day":
                return context.getString(R.string.phase_throughout_the_day);
            case "overnight":
                return context.getString(R.string.phase_overnight);
            case "starting in the morning":
                return context.getString(R.string.phase_starting_in_the_morning);
            case "starting in the afternoon":
                return context.getString(R.string.phase_starting_in_the_afternoon);
            case "starting in the evening":
                return context.getString(R.string.phase_starting_in_the_evening);
            case "continuing until evening":
                return context.getString(R.string.weather_continuing_until_evening);
            case "continuing until afternoon":
                return context.getString(R.string.weather_continuing_until_afternoon);
            default:
                EventLogger.logMessage(context, "WEATHER TIME PHASE DIC: " + timePhase);
                return timePhaseTranslated;
        }
    }

    /**
     * Parses forecast JSON in two steps, text to a JsonObject tree and then the tree to
     * WeatherEntity through Gson's reflection. Malformed JSON or a field of the wrong type is
     * caught, its stack trace printed, and null returned, so callers must check for null.
     */
    public static WeatherEntity parseWeatherEntity(String strJson) {
        WeatherEntity weatherEntity = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(strJson, JsonObject.class);
            weatherEntity = gson.fromJson(jsonObject, new TypeToken<WeatherEntity>() {
            }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return weatherEntity;
    }

    /**
     * Medium-icon counterpart of getWeatherIconSmallResId with the same gaps: "cloudy", "sleet",
     * "night" and unknown codes get the default medium icon.
     */
    public static int getWeatherIconMediumResId(String weatherSummary) {
        final int iconDefault = R.drawable.ic_weather_default_medium;
        if (weatherSummary == null || weatherSummary.isEmpty()) {
            return iconDefault;
        }

        switch (weatherSummary) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day_medium;
            case "clear-night":
                return R.drawable.ic_weather_clear_night_medium;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day_medium;
            case "rain":
                return R.drawable.ic_weather_rain_medium;
            case "snow":
                return R.drawable.ic_weather_snow_medium;
            case "wind":
                return R.drawable.ic_weather_wind_medium;
            case "fog":
                return R.drawable.ic_weather_fog_medium;
            case "cloudy":
                return iconDefault;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night_medium;
            default:
                return iconDefault;
        }
    }

    /**
     * Alternate icon set; it has "sleet" but no "cloudy" or "night" case, so those fall to the
     * default alt icon.
     */
    public static int getWeatherIconAltResId(String weatherSummary) {
        final int iconDefault = R.drawable.ic_weather_default_alt;
        if (weatherSummary == null || weatherSummary.isEmpty()) {
            return iconDefault;
        }

        switch (weatherSummary) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day_alt;
            case "clear-night":
                return R.drawable.ic_weather_clear_night_alt;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day_alt;
            case "rain":
                return R.drawable.ic_weather_rain_alt;
            case "snow":
                return R.drawable.ic_weather_snow_alt;
            case "sleet":
                return R.drawable.ic_weather_sleet_alt;
            case "wind":
                return R.drawable.ic_weather_wind_alt;
            case "fog":
                return R.drawable.ic_weather_fog_alt;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night_alt;
            default:
                return iconDefault;
        }
    }

    /** The animation-list drawn over the page for an icon code: rain, snow, or else clear. */
    public static int getAnimationResource(String icon) {
        // Sleet shares the rain animation, and every other code, null included, gets the clear
        // one.
        if ("rain".equals(icon) || "sleet".equals(icon)) return R.drawable.anim_weather_rain;
        if ("snow".equals(icon)) return R.drawable.anim_weather_snow;
        return R.drawable.anim_weather_clear;
    }

    /**
     * Shows or hides the soft keyboard only when the activity has a focused view; with nothing
     * focused it does nothing either way. Showing goes through toggleSoftInput, which flips the
     * keyboard's state, so calling it while the keyboard is already up can hide it. Hiding uses
     * the focused view's window token.
     */
    public static void toggleKeyboard(Activity activity, boolean showKeyboard) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (activity.getCurrentFocus() != null) {
            if (showKeyboard) {
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Example: 10 gives 10 / 0.62137, about 16.09.
     */
    public static double milesToKilometers(double miles) {
        // Every caller passes the forecast's mph and labels the result km/h.
        return miles / 0.62137;
    }

    /**
     * Converts inches to millimetres rounded to three decimals by formatting and parsing back.
     * Example: 0.1 in gives 2.54000508…, formatted as "2.540" and parsed to 2.54. String.format
     * uses the default locale, so where the decimal separator is a comma the parse fails and the
     * catch returns the unrounded quotient.
     */
    public static double inchesToMillimeters(double inches) {
        double mm;
        try {
            mm = Double.parseDouble(String.format("%.3f", inches / 0.03937));
        } catch (Exception e) {
            mm = inches / 0.03937;
        }

        return mm;
    }

    /**
     * Example: 10 mph gives 10000 / 2236.932, about 4.470 m/s.
     */
    public static double mphToMetersPerSecond(double mph) {
        return (mph * 1000) / 2236.932;
    }

    public static double convertToMph(double mph) {
        // Forecast wind speeds already come in miles per hour.
        return mph;
    }

    /**
     * The three pressure helpers return text, not numbers, formatted to three decimals in the
     * device's default locale, so the separator may be a comma. Example for 1013.25 hPa: "1.000"
     * atm, "760.000" mmHg and "101.325" kPa.
     */
    public static String pressureToAtm(double hPa) {
        return String.format("%.3f", hPa * 0.000987);
    }

    public static String pressureToMmHg(double hPa) {
        return String.format("%.3f", hPa * 0.7500616);
    }

    public static String pressureToKpa(double hPa) {
        return String.format("%.3f", hPa * 0.1);
    }

    /**
     * Example: 212 °F gives 180 / 1.8 = 100 °C, and 32 °F gives 0.
     */
    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) / 1.8;
    }

    /**
     * The timestamp is in seconds and is multiplied by 1000 for Calendar. The weekday is taken in
     * the given zone, so one instant can name different days for different cities; an ID that
     * TimeZone does not recognise is read as GMT. A day outside the seven constants would leave
     * "".
     */
    public static String getDayOfWeekName(long timestamp, String timezone, Context context) {
        String dayOfWeekName = "";
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(timezone));
        cal.setTimeInMillis(timestamp * 1000);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        switch (dow) {
            case Calendar.SUNDAY:
                dayOfWeekName = context.getString(R.string.day_sunday);
                break;
            case Calendar.MONDAY:
                dayOfWeekName = context.getString(R.string.day_monday);
                break;
            case Calendar.TUESDAY:
                dayOfWeekName = context.getString(R.string.day_tuesday);
                break;
            case Calendar.WEDNESDAY:
                dayOfWeekName = context.getString(R.string.day_wednesday);
                break;
            case Calendar.THURSDAY:
                dayOfWeekName = context.getString(R.string.day_thursday);
                break;
            case Calendar.FRIDAY:
                dayOfWeekName = context.getString(R.string.day_friday);
                break;
            case Calendar.SATURDAY:
                dayOfWeekName = context.getString(R.string.day_saturday);
                break;
            default:
                break;
        }

        return dayOfWeekName;
    }

    /**
     * Read and advanced only by refreshWidgets; being static, its value carries over between calls
     * for the life of the process.
     */
    private static int refreshCounter = 0;

    /**
     * Names the wind direction for a bearing in degrees using 16 sectors of 22.5°, each centred on
     * its direction; the in-between sectors join two localized names with " - ". It shares its
     * index formula with getCompassDirection.
     */
    public static String getWindRangeText(double degree, Context context) {
        String[] windRanges = new String[16];
        windRanges[0] = context.getString(R.string.direction_n);
        windRanges[1] = windRanges[0] + " - " + context.getString(R.string.direction_ne);
        windRanges[2] = context.getString(R.string.direction_ne);
        windRanges[3] = context.getString(R.string.direction_e) + " - " + context.getString(R.string.direction_ne);
        windRanges[4] = context.getString(R.string.direction_e);
        windRanges[5] = context.getString(R.string.direction_e) + " - " + context.getString(R.string.direction_se);
        windRanges[6] = context.getString(R.string.direction_se);
        windRanges[7] = context.getString(R.string.direction_s) + " - " + context.getString(R.string.direction_se);
        windRanges[8] = context.getString(R.string.direction_s);
        windRanges[9] = context.getString(R.string.direction_s) + " - " + context.getString(R.string.direction_sw);
        windRanges[10] = context.getString(R.string.direction_sw);
        windRanges[11] = context.getString(R.string.direction_w) + " - " + context.getString(R.string.direction_sw);
        windRanges[12] = context.getString(R.string.direction_w);
        windRanges[13] = context.getString(R.string.direction_w) + " - " + context.getString(R.string.direction_nw);
        windRanges[14] = context.getString(R.string.direction_nw);
        windRanges[15] = context.getString(R.string.direction_n) + " - " + context.getString(R.string.direction_nw);

        // Adding 11.25, half a sector, centres each sector before truncation. Example: 30° gives
        // 41.25 / 22.5 = 1.83, index 1, the N - NE entry; 350° gives 361.25 / 22.5 = 16.06, index
        // 16, which % 16 wraps to 0, north. Bearings at or below -33.75 give a negative quotient
        // that truncates to -1 or less, the remainder stays negative, and the array access throws.
        int index = (int) ((degree + 11.25) / 22.5);
        return windRanges[index % 16];
    }

    /**
     * Same 16-sector lookup as getWindRangeText, but with fixed English abbreviations. Example:
     * 100° gives 111.25 / 22.5 = 4.94, index 4, "E"; 170° gives 181.25 / 22.5 = 8.06, index 8,
     * "S".
     */
    public static String getCompassDirection(double degree, Context context) {
        String[] windRanges = new String[16];
        windRanges[0] = "N";
        windRanges[1] = "N-NE";
        windRanges[2] = "NE";
        windRanges[3] = "E-NE";
        windRanges[4] = "E";
        windRanges[5] = "E-SE";
        windRanges[6] = "SE";
        windRanges[7] = "S-SE";
        windRanges[8] = "S";
        windRanges[9] = "S-SW";
        windRanges[10] = "SW";
        windRanges[11] = "W-SW";
        windRanges[12] = "W";
        windRanges[13] = "W-NW";
        windRanges[14] = "NW";
        windRanges[15] = "N-NW";

        int index = (int) ((degree + 11.25) / 22.5);
        return windRanges[index % 16];
    }

    /**
     * Scans the running app processes for an exact process-name match and stops at the first hit.
     */
    public static boolean isProcessRunning(Context context, String processName) {
        boolean isProcessRunning = false;
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals(processName)) {
                isProcessRunning = true;
                break;
            }
        }

        return isProcessRunning;
    }

    /**
     * Settings.canDrawOverlays exists only from API 23; earlier versions have no runtime overlay
     * check, so they report true. A null context reports false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.canDrawOverlays(context);
        }
    }

    /**
     * Opens the system page where the user grants this package permission to draw over other apps.
     * From an Activity it is started for result with request code 1102, so that activity's
     * onActivityResult receives that code; other contexts start it without a result. Exceptions
     * while starting are swallowed, leaving nothing shown.
     */
    public static void requestOverlayPermission(Context context) {
        if (context == null) {
            return;
        }

        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));

            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 1102);
            } else {
                context.startActivity(intent);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Encodes as UTF-8 form data, so spaces become "+" and characters such as "/", "+" and "="
     * become percent escapes. Null comes back as null, and an encoding failure returns the input
     * unchanged.
     */
    public static String urlEncode(String input) {
        if (input == null) {
            return input;
        }
        try {
            return URLEncoder.encode(input, "utf-8");
        } catch (Exception ignored) {
            return input;
        }
    }

    /**
     * Inverse of urlEncode: "+" becomes a space and percent escapes are decoded as UTF-8. A
     * malformed escape makes URLDecoder throw, and the input comes back unchanged.
     */
    public static String urlDecode(String input) {
        if (input == null) {
            return input;
        }
        try {
            return URLDecoder.decode(input, "utf-8");
        } catch (Exception ignored) {
            return input;
        }
    }

    /**
     * Compares the class's fully qualified name with every running service, logging and returning
     * true on the first match.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                DebugLog.loge(service.service.getClassName() + " is running");
                return true;
            }
        }

        return false;
    }

    /**
     * Stops the lock-screen service only when it is found running; errors while listing or
     * stopping services are swallowed.
     */
    public static void stopLockScreenService(Context context) {
        try {
            if (isServiceRunning(context, LockScreen.class)) {
                context.stopService(new Intent(context, LockScreen.class));
            }
        } catch (Exception ex) {

        }
    }

    // Gzip + Base64, padded with 5 random characters at the start, after the 10th character and at the end
    public static String compressAndEncode(String input) {
        byte[] compressedBytes = gzipCompress(input);
        // Base64.DEFAULT breaks its output into lines, which is why newlines are removed below.
        // Gzip output is at least 18 bytes, giving at least 24 Base64 characters, so the cut after
        // the tenth character always has room.
        String encodedString = Base64.encodeToString(compressedBytes, Base64.DEFAULT);
        // With B as the Base64 text and each R as five random characters, the result is R +
        // B[0..10) + R + B[10..] + R.
        String encodedDecodedString
                = encodedString.substring(0, 10) + randomString(5) + encodedString.substring(10);
        String finalString = randomString(5) + encodedDecodedString + randomString(5);
        // Base64 puts its first line break after 76 characters, past the first 10, so removing
        // breaks here does not move the padding positions that decodeAndDecompress relies on.
        finalString = finalString.replace("\n", "");
        // The random characters are letters and digits that need no escaping, but Base64's "+",
        // "/" and "=" do, so the whole string is URL-encoded last.
        finalString = urlEncode(finalString);
        return finalString;
    }

    // Strips the random padding added by compressAndEncode, then decodes and decompresses
    public static String decodeAndDecompress(String input) {
        // Removes the padding by position: the last 5 and first 5 characters go, then the 5
        // characters at positions 10 to 14 are cut out. Example: a 50-character input becomes 45,
        // then 40, then 10 + 25 = 35 characters of Base64. Inputs under 25 characters make a
        // substring throw, which like any Base64 failure is caught and gives null; null or empty
        // input returns null at once.
        if (input == null || input.isEmpty()) return null;
        String originalString = null;
        try {
            String decodedString = input.substring(0, input.length() - 5);
            decodedString = decodedString.substring(5);
            String encodedCompressedString
                    = decodedString.substring(0, 10) + decodedString.substring(15);
            byte[] decodedBytes = Base64.decode(encodedCompressedString, Base64.DEFAULT);
            // A body that is not valid gzip comes back as "" from gunzipToString rather than as an
            // exception, so it yields "" here, not null.
            originalString = gunzipToString(decodedBytes);
            originalString = urlDecode(originalString);
        } catch (Exception ignored) {
        }
        return originalString;
    }

    /**
     * Compresses the string's UTF-8 bytes. The gzip stream must be closed before toByteArray,
     * since closing writes the remaining deflate data and the gzip trailer; reading the buffer
     * earlier would give a truncated stream. Any failure returns null, and the initial buffer size
     * is only a capacity hint.
     */
    private static byte[] gzipCompress(String str) {
        byte[] compressedData;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(str.length());
            GZIPOutputStream gzip = new GZIPOutputStream(outputStream);
            gzip.write(str.getBytes("UTF-8"));
            gzip.close();
            compressedData = outputStream.toByteArray();
            outputStream.close();
        } catch (Exception e) {
            compressedData = null;
        }
        return compressedData;
    }

    /**
     * Decompresses when the bytes start with the gzip signature and otherwise decodes them as text
     * in the platform default charset. readLine drops line terminators, so multi-line text comes
     * back with its lines joined without separators. Null, empty or unreadable input gives "", and
     * a one-byte array throws inside isGzipped and is caught the same way.
     */
    private static String gunzipToString(byte[] bytes) {
        String outStr = "";
        if (bytes == null || bytes.length == 0) return outStr;
        try {
            if (isGzipped(bytes)) {
                GZIPInputStream gis = new
                        GZIPInputStream(new ByteArrayInputStream(bytes));
                BufferedReader bufferedReader
                        = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
                String line;
                StringBuffer sb = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                outStr = sb.toString();

            } else {
                outStr = new String(bytes);
            }
        } catch (Exception e) {
        }
        return outStr;
    }

    private static boolean isGzipped(byte[] header) {
        // GZIP_MAGIC holds the two-byte gzip signature as a little-endian int, so its low byte
        // must be first in the data and its high byte second.
        return header[0] == (byte) (GZIPInputStream.GZIP_MAGIC) && header[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8);
    }

    /**
     * Draws each character uniformly from 62 letters and digits, none of which need URL escaping.
     */
    private static String randomString(int length) {
        SecureRandom rnd = new SecureRandom();
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /**
     * The timestamp is in milliseconds and is formatted in the device's default zone and locale;
     * the pattern follows SimpleDateFormat rules, and an invalid one throws to the caller.
     */
    public static String formatTimestamp(long timestamp, String desireFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(desireFormat);
        return simpleDateFormat.format(timestamp);
    }

    /**
     * Dismisses any dialog this class still tracks before creating the new one, so repeated calls
     * never leave an untracked dialog on screen. An exception while showing is swallowed, leaving
     * the field holding the dialog that was built.
     */
    public static void showProgressDialog(Context context, String text) {
        dismissProgressDialog();

        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(text);
            progressDialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the field once the dialog is dismissed, so a second call does nothing. If dismiss
     * throws, the catch skips the reset and the field keeps the dialog.
     */
    public static void dismissProgressDialog() {
        try {
            if (null != progressDialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Builds, but does not show, an indeterminate spinner dialog with the "please wait" text; a
     * build failure is logged and null returned, so callers must check before showing.
     */
    public static MaterialDialog buildDialog(Context context) {
        MaterialDialog materialDialog = null;
        try {
            materialDialog = new MaterialDialog.Builder(context)
                    .progress(true, 0)
                    .content(context.getString(R.string.please_wait))
                    .build();
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        return materialDialog;
    }

    /**
     * Reports whether the GPS provider is switched on in system settings; it says nothing about
     * location permission or whether a fix is available.
     */
    public static boolean isGpsEnabled(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Formats a millisecond timestamp in a named zone from Joda-Time's zone database, using the
     * default locale for names. An ID Joda does not know makes forID throw, and the catch falls
     * back to the device's default zone.
     */
    public static String formatTimeInZone(long timestamp, String timezoneId, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        try {
            simpleDateFormat.setTimeZone(DateTimeZone.forID(timezoneId).toTimeZone());
        } catch (Exception ex) {
            // The default java.util zone is converted to a Joda zone and back through its ID,
            // giving the same zone the try block would have set.
            simpleDateFormat.setTimeZone(DateTimeZone.forID(DateTimeZone.forTimeZone(TimeZone.getDefault()).toString()).toTimeZone());
        }
        return simpleDateFormat.format(timestamp);
    }

    /**
     * Reduces text to plain ASCII. NFD splits accented letters into a base letter plus combining
     * marks, which are then removed; "đ" and "Đ" do not decompose, so they are mapped by hand
     * first, and any other non-ASCII character is dropped. Example: "Đà Nẵng" gives "Da Nang".
     * Null text makes normalize throw, the catch swallows it, and null is returned.
     */
    public static String removeDiacritics(String text) {
        String result = text;
        try {
            result = Normalizer.normalize(result, Normalizer.Form.NFD);
            // These replacements must run before the non-ASCII filter below, which would otherwise
            // delete the letters instead of mapping them.
            result = result.replaceAll("\u0111", "d");
            result = result.replaceAll("\u0110", "D");
            result = result.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
            result = result.replaceAll("[^\\p{ASCII}]", "");
            result = result.replaceAll("\\p{M}", "");
        } catch (Exception ex) {
        }

        return result;
    }

    public static String readAssetText(Context context, String name) {
        BufferedReader reader = null;
        try {
            // Reads assets/cities/<name>.txt and joins its lines with no separator. A missing
            // file or read error gives "".
            String fileName = String.format("cities/%s.txt", name);
            InputStream inputStream = context.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            StringBuilder fileContents = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                fileContents.append(line);
            }
            // Trimming applies to the joined text, so only leading whitespace of the first line
            // and trailing whitespace of the last line are removed.
            return fileContents.toString().trim();
        } catch (IOException e) {
            DebugLog.loge(e);
            return "";
        } finally {
            // The reader wraps the asset stream, so closing it here also closes the stream,
            // whether reading succeeded or failed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Joins two values as "first,second" with no space and trims the ends. Example: 10.5 and 20.25
     * give "10.5,20.25"; a null argument appears as the text "null".
     */
    public static String joinPair(Object first, Object second) {
        String result = "";
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(first);
            builder.append(",");
            builder.append(second);
            result = builder.toString().trim();
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return result;
    }

    /**
     * Asks every widget provider named in preferences to redraw its widgets. It acts only when
     * refreshCounter is a multiple of 5 and otherwise advances the counter instead.
     */
    public static void refreshWidgets(Context context) {
        if (refreshCounter % 5 == 0) {
            final String widgetProviderNames = PreferenceHelper.getWidgetProviderName(context);
            // Provider names are stored as fully qualified class names separated by single spaces.
            // Names that are no class are skipped by updateWidget.
            String[] providerNames = widgetProviderNames.trim().split(" ");
            // An empty stored string splits into one empty name, and repeated spaces give empty
            // names; updateWidget returns at once for these.
            for (String providerName : providerNames) {
                WeatherUtils.updateWidget(context, providerName);
            }
        }
        else {
            refreshCounter++;
        }
    }

    /**
     * For a known provider class it collects the ids of that provider's placed widgets and, when
     * there is at least one, sends the provider an explicit ACTION_APPWIDGET_UPDATE broadcast
     * carrying those ids, which runs its onUpdate for them. Nothing is sent when none are placed.
     * Every listed branch repeats these steps for its own class; a null context skips them, and
     * errors are logged.
     */
    private static void updateWidget(Context context, String providerName) {
        if (providerName == null || providerName.isEmpty()) return;
        if (providerName.equals(WidgetProvider51.class.getName())) {
            if (context != null) {
                try {
                    Intent intent = new Intent(context, WidgetProvider51.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, WidgetProvider51.class));
                    if (null != ids && ids.length > 0) {
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        } else if (providerName.equals(WidgetProvider21.class.getName())) {
            if (context != null) {
                try {
                    Intent intent = new Intent(context, WidgetProvider21.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, WidgetProvider21.class));
                    if (null != ids && ids.length > 0) {
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        } else if (providerName.equals(WidgetProvider41_1.class.getName())) {
            if (context != null) {
                try {
                    Intent intent = new Intent(context, WidgetProvider41_1.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, WidgetProvider41_1.class));
                    if (null != ids && ids.length > 0) {
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        } else if (providerName.equals(WidgetProvider41_2.class.getName())) {
            if (context != null) {
                try {
                    Intent intent = new Intent(context, WidgetProvider41_2.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, WidgetProvider41_2.class));
                    if (null != ids && ids.length > 0) {
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        } else if (providerName.equals(WidgetProvider41_3.class.getName())) {
            if (context != null) {
                try {
                    Intent intent = new Intent(context, WidgetProvider41_3.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, WidgetProvider41_3.class));
                    if (null != ids && ids.length > 0) {
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        } else if (providerName.equals(WidgetProvider51_bg.class.getName())) {
            if (context != null) {
                try {
                    Intent intent = new Intent(context, WidgetProvider51_bg.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, WidgetProvider51_bg.class));
                    if (null != ids && ids.length > 0) {
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        } else if (providerName.equals(WidgetProvider21_bg.class.getName())) {
            if (context != null) {
                try {
                    Intent intent = new Intent(context, WidgetProvider21_bg.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, WidgetProvider21_bg.class));
                    if (null != ids && ids.length > 0) {
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        } else if (providerName.equals(WidgetProvider41_1_bg.class.getName())) {
            if (context != null) {
                try {
                    Intent intent = new Intent(context, WidgetProvider41_1_bg.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, WidgetProvider41_1_bg.class));
                    if (null != ids && ids.length > 0) {
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        } else if (providerName.equals(WidgetProvider41_2_bg.class.getName())) {
            if (context != null) {
                try {
                    Intent intent = new Intent(context, WidgetProvider41_2_bg.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, WidgetProvider41_2_bg.class));
                    if (null != ids && ids.length > 0) {
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        } else if (providerName.equals(WidgetProvider41_3_bg.class.getName())) {
            if (context != null) {
                try {
                    Intent intent = new Intent(context, WidgetProvider41_3_bg.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, WidgetProvider41_3_bg.class));
                    if (null != ids && ids.length > 0) {
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        } else {
            // The header-button widgets (WeatherWidgetProvider, 2, 3, ForecastWidgetProvider), the
            // same way by their stored class name; a name that is no class is logged and skipped.
            try {
                // Class.forName throws for a name that is no loadable class, which lands in the
                // catch below; a class that is no widget provider yields no widget ids, so nothing
                // is sent.
                Class<?> provider = Class.forName(providerName);
                int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
                if (null != ids && ids.length > 0) {
                    context.sendBroadcast(new Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    public static String getMoonPhaseText(double moonPhase, Context context) {
        if (context == null) {
            return "";
        }

        // Exact comparisons mean only exact quarter values get the quarter texts: 0.2500001 lands
        // in the waxing-gibbous band, and 0.6 in the waning-gibbous band.
        String moonPhaseText = "";
        // moonPhase is a fraction from 0 to 1. Exact quarter values get their own text, and the
        // gaps between them get the in-between texts. Values below 0 or above 1 match no branch
        // and give "".
        if (moonPhase == 0) {
            moonPhaseText = context.getString(R.string.moon_new);
        } else if (0 < moonPhase && moonPhase < 0.25) {
            moonPhaseText = context.getString(R.string.moon_waxing_crescent);
        } else if (moonPhase == 0.25) {
            moonPhaseText = context.getString(R.string.moon_first_quarter);
        } else if (0.25 < moonPhase && moonPhase < 0.5) {
            moonPhaseText = context.getString(R.string.moon_waxing_gibbous);
        } else if (moonPhase == 0.50) {
            moonPhaseText = context.getString(R.string.moon_full);
        } else if (0.50 < moonPhase && moonPhase < 0.75) {
            moonPhaseText = context.getString(R.string.moon_waning_gibbous);
        } else if (moonPhase == .75) {
            moonPhaseText = context.getString(R.string.moon_last_quarter);
        } else if (0.75 < moonPhase && moonPhase < 1.0) {
            moonPhaseText = context.getString(R.string.moon_waning_crescent);
        } else if (moonPhase == 1.0d) {
            moonPhaseText = context.getString(R.string.moon_new_end);
        }

        return moonPhaseText;
    }

    public static int getMoonPhaseIconResId(double moonPhase) {
        int resId = 0;
        // Same bands as getMoonPhaseText. 0 and 1.0 use the same icon id, and anything outside 0
        // to 1 returns 0.
        if (moonPhase == 0) {
            resId = R.drawable.ic_moon_new;
        } else if (0 < moonPhase && moonPhase < 0.25) {
            resId = R.drawable.ic_moon_waxing_crescent;
        } else if (moonPhase == 0.25) {
            resId = R.drawable.ic_moon_first_quarter;
        } else if (0.25 < moonPhase && moonPhase < 0.5) {
            resId = R.drawable.ic_moon_waxing_gibbous;
        } else if (moonPhase == 0.5) {
            resId = R.drawable.ic_moon_full;
        } else if (0.5 < moonPhase && moonPhase < 0.75) {
            resId = R.drawable.ic_moon_waning_gibbous;
        } else if (moonPhase == .75) {
            resId = R.drawable.ic_moon_last_quarter;
        } else if (0.75 < moonPhase && moonPhase < 1.0) {
            resId = R.drawable.ic_moon_waning_crescent;
        } else if (moonPhase == 1.0d) {
            resId = R.drawable.ic_moon_new;
        }
        return resId;
    }

    /**
     * UV bands: below 3 low, 3 up to 6 moderate, 6 up to 8 high, 8 up to 11 very high, 11 and
     * above extreme. Example: 7.5 gives the high text. NaN fails every comparison and gives the
     * extreme text.
     */
    public static String getUvLevelText(Context context, float uv) {
        return uv < 3 ? context.getString(R.string.uv_low)
                : uv < 6 ? context.getString(R.string.uv_moderate)
                : uv < 8 ? context.getString(R.string.uv_high)
                : uv < 11 ? context.getString(R.string.uv_very_high)
                : context.getString(R.string.uv_extreme);
    }

    /**
     * Below API 17 the configuration has no layout direction, so the default locale's script
     * direction is used; from API 17 on, the configuration's own direction is read.
     */
    public static boolean isRtl(Context context) {
        Configuration config = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
        } else {
            return config.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL;
        }
    }

    /**
     * Uses the device locale's grouping and digits: 1234567 gives "1,234,567" in an English locale
     * and "1.234.567" in a German one.
     */
    public static String formatNumber(long number) {
        return NumberFormat.getInstance(Locale.getDefault()).format(number);
    }

    public static String normalizeLanguageCode(String languageCode) {
        if (null == supportedLanguages) {
            supportedLanguages = new ArrayList<>();
            supportedLanguages.add("zh-CN");
            supportedLanguages.add("zh-TW");
            supportedLanguages.add("uk");
            supportedLanguages.add("th");
            supportedLanguages.add("ru");
            supportedLanguages.add("pa");
            supportedLanguages.add("my");
            supportedLanguages.add("mr");
            supportedLanguages.add("ta");
            supportedLanguages.add("ml");
            supportedLanguages.add("ar");
            supportedLanguages.add("bn");
            supportedLanguages.add("el");
            supportedLanguages.add("gu");
            supportedLanguages.add("hi");
            supportedLanguages.add("ja");
            supportedLanguages.add("kn");
            supportedLanguages.add("ko");
        }

        // Android resource qualifiers such as "zh-rCN", and the hyphenated form in any case, are
        // mapped to the hyphenated region form.
        // Other codes are lower-cased and returned in their original case only when listed, and
        // null otherwise. A null code throws.
        if (languageCode.equalsIgnoreCase("zh-rCN") || languageCode.equalsIgnoreCase("zh-CN")) {
            languageCode = "zh-CN";
        } else if (languageCode.equalsIgnoreCase("zh-rTW") || languageCode.equalsIgnoreCase("zh-TW")) {
            languageCode = "zh-TW";
        } else if (!supportedLanguages.contains(languageCode.toLowerCase())) {
            languageCode = null;
        }

        return languageCode;
    }

    /**
     * Reads the preference as a string; only "true", in any letter case, gives true, and a missing
     * value or any other text gives false.
     */
    public static boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Shortens a geocoder's formatted address. "Unnamed Road" is removed first; then, when address
     * components are given, the street number is taken out of the first comma part that holds it
     * as a separate word, and parts equal to the country are left out. If the rebuilt text is
     * empty, the cleaned original is kept. A null item skips the rebuild, and addressText must not
     * be null.
     */
    public static String formatAddress(AddressLocation item, String addressText) {
        if (addressText.contains("Unnamed Road")) {
            addressText = addressText.replace("Unnamed Road,", "");
            addressText = addressText.replace("Unnamed Road", "");
            addressText = addressText.trim();
        }
        if (item != null) {
            String streetNumber = null;
            String country = null;
            try {
                StringBuilder streetNumberBuilder = new StringBuilder();
                StringBuilder countryBuilder = new StringBuilder();
                ArrayList<Components> address_components = item.address_components;
                // Collects the long names of the street_number and country components; a failure
                // such as a null component list is logged and leaves both values as found so far.
                for (int i = 0; i < address_components.size(); i++) {
                    if (address_components.get(i).types.contains("street_number")) {
                        streetNumberBuilder.append(address_components.get(i).long_name);
                        streetNumber = streetNumberBuilder.toString().trim();
                    }

                    if (address_components.get(i).types.contains("country")) {
                        countryBuilder.append(address_components.get(i).long_name);
                        country = countryBuilder.toString().trim();
                    }
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

            String[] subaddresses = addressText.split(",");
            String formattedAddressText = "";
            boolean addressNumberReplaced = false;
            for (String subaddress : subaddresses) {
                subaddress = subaddress.trim();
                // Parts are checked for the street number until it has been removed once, and
                // while this branch runs they skip the country check. Example: "12 Main St,
                // Springfield, France" with number "12" and country "France": "12 Main St" loses
                // the token "12" and becomes "Main St"; "Springfield" is kept; "France" equals the
                // country and is dropped, giving "Main St, Springfield".
                if (addressNumberReplaced == false && streetNumber != null && !streetNumber.isEmpty()) {
                    String[] items = subaddress.split(" ");
                    String replacedSubAddress = "";
                    for (String textItem : items) {
                        textItem = textItem.trim();
                        if (textItem.equals(streetNumber)) {
                            addressNumberReplaced = true;
                        } else if (!textItem.isEmpty()) {
                            if (replacedSubAddress.isEmpty()) {
                                replacedSubAddress += textItem;
                            } else {
                                replacedSubAddress += " " + textItem;
                            }
                        }
                    }

                    // A dash left beside the removed number is stripped: "12 - Main St" gives the
                    // tokens "-", "Main" and "St", joined as "- Main St", and the leading dash is
                    // cut to leave "Main St".
                    if (addressNumberReplaced && replacedSubAddress.contains("-")) {
                        if (replacedSubAddress.charAt(0) == '-') {
                            replacedSubAddress = replacedSubAddress.substring(1).trim();
                        }
                        if (replacedSubAddress.charAt(replacedSubAddress.length() - 1) == '-') {
                            replacedSubAddress = replacedSubAddress.substring(0, replacedSubAddress.length()-2).trim();
                        }
                    }
                    if (!replacedSubAddress.isEmpty()) {
                        if (formattedAddressText.isEmpty()) formattedAddressText += replacedSubAddress;
                        else formattedAddressText += ", " + replacedSubAddress;
                    }
                } else if (!subaddress.isEmpty() && subaddress.equals(country) == false) {
                    if (formattedAddressText.isEmpty()) formattedAddressText += subaddress;
                    else formattedAddressText += ", " + subaddress;
                }
            }
            if (!formattedAddressText.isEmpty()) addressText = formattedAddressText;
        }

        return addressText;
    }

    /**
     * Finds the saved address whose coordinates equal the "lat,lng" text exactly. Parsing happens
     * before the try, so malformed text throws to the caller. With the current-location preference
     * on, the stored current address is checked first; otherwise, or when it does not match, the
     * saved list is scanned and the first exact match returned. No match gives null.
     */
    public static Address findAddressByCoordinates(Context context, String latlng) {
        Address address = null;
        String[] latlngArray = latlng.split("\\,");
        double lat = Double.parseDouble(latlngArray[0]);
        double lng = Double.parseDouble(latlngArray[1]);
        try {
            boolean usingCurrentLocation = new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context);
            if (usingCurrentLocation) {
                address = WeatherUtils.getCurrentAddress(context);
                // A missing or geometry-less stored address is replaced by a placeholder flagged
                // as the current address; unless its geometry is set, the check below fails and
                // the saved list is searched.
                if (null == address || address.getGeometry() == null) {
                    address = new Address();
                    address.isCurrentAddress = true;
                }
                // Coordinates are compared with == on doubles, so they must match exactly as
                // parsed: "10.50" and 10.5 are equal, but any rounding difference counts as a
                // miss.
                if (address.getGeometry() != null && address.getGeometry().getLocation().getLat() == lat && address.getGeometry().getLocation().getLng() == lng) {
                    return address;
                }
            }
            List<Address> addressList = ApplicationModules.getAddressList(context);
            for (int i = 0; i < addressList.size(); i++) {
                try {
                    // Entries missing geometry or location throw here and are skipped, so one bad
                    // entry does not end the search.
                    if (addressList.get(i).getGeometry().getLocation().getLat() == lat && addressList.get(i).getGeometry().getLocation().getLng() == lng) {
                        address = addressList.get(i);
                        return address;
                    }
                }
                catch (Exception e){

                }
            }
            address = null;
        } catch (Exception ex) {
            DebugLog.loge(ex);
            address = null;
        }

        return address;
    }

    /**
     * Reads the address saved under KEY_OBJECT_ADDRESS and rebuilds it as an Address using Gson
     * type information; any exception is logged and gives null.
     */
    public static Address getCurrentAddress(Context context) {
        Address address = null;
        try {
            Type type = new TypeToken<Address>() {
            }.getType();
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, context);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        return address;
    }
}
