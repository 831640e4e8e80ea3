/*
 * A started, unbound service whose lifetime brackets the receiver's registration: onCreate
 * registers it and onDestroy removes it. START_STICKY asks the system to recreate the service
 * after it is killed, which runs onCreate again and so registers the receiver again.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.NotificationSetting;

/**
 * Keeps the screen-on receiver (ScreenReceiver, which starts the daily notification) registered
 * while either daily notification is on. NotificationSetting starts and stops it.
 */
public class ScreenService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Same order as BaseApplication: the one shared receiver is never registered twice.
        NotificationSetting.unregisterScreenReceiver(getApplicationContext());
        NotificationSetting.registerScreenReceiver(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        NotificationSetting.unregisterScreenReceiver(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound; it is only started and stopped.
        return null;
    }
}
