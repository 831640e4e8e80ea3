/*
 * Application subclass that keeps one lazily created Volley RequestQueue for tagged requests, a
 * static reference to itself that onCreate sets, and a static active flag that only markActive and
 * markInactive change. onCreate installs multidex and then sets up receivers. For the
 * NotificationSetting screen receiver and the WidgetCache time receiver, it unregisters each
 * before registering it again. It then registers a ReceiverLockScreen for screen-on broadcasts.
 * Each registration step has its own try block, so a failure in one step does not stop the steps
 * after it.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.NotificationSetting;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.ReceiverLockScreen;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetCache;

public class BaseApplication extends MultiDexApplication {

    public static final String TAG = BaseApplication.class.getSimpleName();

    private RequestQueue requestQueue;
    private static BaseApplication instance;
    /**
     * Static, so it is shared by the whole process; only markActive and markInactive write it.
     */
    private static boolean active;


    public static boolean isActive() {
        return active;
    }

    public static void markActive() {
        active = true;
    }

    public static void markInactive() {
        active = false;
    }

    /**
     * Returns the object that onCreate stored. The method is synchronized, so the null check and
     * the assignment cannot interleave between threads.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * Created on first use from the application context; later calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Requests that share a tag can later be cancelled together through cancelAll on this queue. A
     * null or empty tag falls back to the class name.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the receiver setup below, so any getInstance call made during that setup
        // returns this object.
        instance = this;

        MultiDex.install(this);
        try {
            NotificationSetting.unregisterScreenReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            NotificationSetting.registerScreenReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Register time receiver for widgets
        try {
            WidgetCache.unregisterTimeReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            WidgetCache.registerTimeReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The lock screen's receiver: SCREEN_ON reaches only receivers registered in code.
        try {
            // Registered on the application context with no matching unregister call, unlike the
            // two receivers above.
            registerReceiver(new ReceiverLockScreen(), new IntentFilter(Intent.ACTION_SCREEN_ON));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks the runtime for a garbage collection; the runtime is free to treat this as a hint.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
