/*
 * Keeps one process-wide network callback that refreshes the widgets whenever a default network
 * becomes available, and answers permission checks. enable records in SharedPreference that the
 * checker is wanted and then calls start, which registers the callback once. Only the callback
 * field tells whether it is running, so after a process restart it is off until start is called
 * again, whatever the stored flag says.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.support.v4.content.ContextCompat;

import com.utility.SharedPreference;

/**
 * Started with the lock screen: watches the network and refreshes the widgets when a connection
 * comes up. Also answers the permission checks the services make before using the phone state
 * or starting the location service.
 */
public class NetworkChecker {
    private static final String KEY_ENABLED = "KEY_NETWORK_CHECKER_ENABLED";
    private static NetworkChecker instance;
    /**
     * Non-null while a callback is registered. Nothing in this class unregisters it; only a failed
     * registration sets it back to null.
     */
    private ConnectivityManager.NetworkCallback callback;

    public static synchronized NetworkChecker getInstance() {
        if (instance == null) instance = new NetworkChecker();
        return instance;
    }

    /**
     * True once enable has been called; calling start alone does not set this.
     */
    public boolean isEnabled(Context context) {
        return SharedPreference.getBoolean(context, KEY_ENABLED, false);
    }

    /** Remembers that the checker is wanted and starts it. */
    public void enable(Context context) {
        SharedPreference.setBoolean(context, KEY_ENABLED, true);
        start(context);
    }

    public boolean isRunning(Context context) {
        return callback != null;
    }

    /**
     * Synchronized together with the null check, so two calls cannot register two callbacks.
     */
    public synchronized void start(Context context) {
        if (callback != null) return;
        // The callback keeps only the application context, so it does not hold any activity alive.
        final Context app = context.getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                WeatherUtils.refreshWidgets(app);
            }
        };
        try {
            manager.registerDefaultNetworkCallback(callback);
        } catch (RuntimeException e) {
            callback = null;
        }
    }

    public boolean canReadCallState(Context context) {
        return granted(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Either fine or coarse location is enough.
     */
    public boolean canStartLocationService(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
