/*
 * Broadcast receiver that logs each delivery and asks WeatherUtils to refresh the widgets. It
 * ignores the intent's action and extras, so any broadcast it receives triggers a refresh.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.utility.DebugLog;

public class TickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICKK");
        WeatherUtils.refreshWidgets(context);
    }
}
