/*
 * Writes events and messages to the Android log at info level under one tag; the context arguments
 * are not used.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

import android.content.Context;
import android.util.Log;

/** Logs texts the app could not translate. */
public class EventLogger {
    private static final String TAG = "EventLogger";

    public static void logEvent(String event, Context context) {
        Log.i(TAG, "event: " + event);
    }

    public static void logMessage(Context context, String message) {
        Log.i(TAG, message);
    }
}
