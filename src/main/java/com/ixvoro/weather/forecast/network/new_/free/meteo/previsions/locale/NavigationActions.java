/*
 * Opens the app's own screens and outside pages, such as social sites, the store listing and a
 * share sheet, from any Context. Every launch goes through start, which adds NEW_TASK when the
 * context is not an Activity. The outside-page helpers catch ActivityNotFoundException, so a
 * missing handler is silently ignored. The store link tries the store app first and then the web
 * page. The in-app screen launches do not catch the exception.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SettingActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.UnitSettingActivity;

/** Screens and outside pages the menus open. */
public class NavigationActions {
    /**
     * The same id is used for the market link, the web fallback and the shared text.
     */
    private static final String APP_ID = "com.ixvoro.weather.forecast.network.new.free.meteo.previsions";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=" + APP_ID;

    public static void openFacebook(Context context) {
        openUrl(context, "https://www.facebook.com/");
    }

    public static void openTwitter(Context context) {
        openUrl(context, "https://twitter.com/");
    }

    public static void openInstagram(Context context) {
        openUrl(context, "https://www.instagram.com/");
    }

    /** The store page, in the store app when there is one. */
    public static void openProVersion(Context context) {
        try {
            // The market: scheme opens the store app; if no app can handle it, the web listing is
            // tried instead.
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_ID)));
        } catch (ActivityNotFoundException e) {
            openUrl(context, STORE_URL);
        }
    }

    public static void shareApp(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, STORE_URL);
        try {
            // Only the store link is shared. If no app can handle ACTION_SEND, the exception is
            // swallowed and nothing happens.
            start(context, Intent.createChooser(send, null));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** The settings screen; the reset extra keeps it from forwarding straight to the main screen. */
    public static void openSettings(Context context) {
        start(context, new Intent(context, SettingActivity.class).putExtra("key_resetting_unit", true));
    }

    public static void openUnits(Context context) {
        // SINGLE_TOP reuses the units screen when it is already on top, instead of stacking a
        // second copy.
        start(context, new Intent(context, UnitSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /** From the lock screen: the app, whose main screen holds the hourly forecast. */
    public static void openHourly(Context context) {
        // CLEAR_TOP closes the screens above an existing MainActivity in the task and brings it
        // forward.
        start(context, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** The main screen, which opens the radar of its place (MainActivity.openRadar, request 888). */
    public static void openMaps(Context context) {
        start(context, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("KEY_OPEN_RADAR", true));
    }

    private static void openUrl(Context context, String url) {
        try {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a service, receiver or application context needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
