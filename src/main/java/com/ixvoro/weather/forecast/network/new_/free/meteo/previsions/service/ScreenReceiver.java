/*
 * Restarts AlarmService when the screen turns on, at most once per calendar day for each of two
 * slots. The hour picks the slot. A stored timestamp per slot records the day the slot last fired.
 * Any other broadcast action is only logged.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * When the screen turns on, restarts AlarmService at most once per day for the
 * morning slot (06:00-17:59) and once per day for the evening slot, if the
 * matching daily notification is enabled.
 */
public class ScreenReceiver extends BroadcastReceiver {

	/**
	 * getBooleanSPR is called on this instance; the long reads and writes use static
	 * PreferenceHelper methods.
	 */
	private PreferenceHelper preferences = new PreferenceHelper();

	private void startAlarm(Context context){
		Intent intent = new Intent(context, AlarmService.class);
		// START_NOW marks this as an immediate start request for AlarmService.startAlarm.
		intent.putExtra("START_NOW", true);
        AlarmService.startAlarm(context, intent);
	}
	
	private void stopAlarm(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        // Called just before startAlarm, so a running AlarmService is stopped before the START_NOW
        // request is sent.
        context.stopService(intent);
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Log.e("Log","The screen is on.");
			// "HH" yields 0-23, so 5 and 23 both fall to the else branch, while 17 stays in the
			// morning branch.
			String currentHour = new SimpleDateFormat("HH").format(System.currentTimeMillis());
			int hour = Integer.parseInt(currentHour);
			if (hour >= 6 && hour <18){
				// An unset preference counts as enabled because of the true default.
				boolean isMorning = preferences.getBooleanSPR("KEY_DAILY_NOTIFICATION_MORNING", context, true);
				if (isMorning){
					long time = PreferenceHelper.getLongSPR("KEY_TIME_NOTIFICATION_6H", context);
					// Zero means the slot has never fired, so the same-day check is skipped.
					if (time != 0){
						// yyyyMMdd strings in the default time zone compare calendar days only; a
						// stamp from 23:00 on the previous day formats differently from one taken
						// at 02:00 today, so the evening slot fires again after midnight.
						DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						// Already triggered today
						if (sdf.format(System.currentTimeMillis()).equals(sdf.format(PreferenceHelper.getLongSPR("KEY_TIME_NOTIFICATION_6H", context)))){
							return;
						}
					}
					// Saving before the restart makes a second screen-on in the same slot and day
					// return early.
					PreferenceHelper.saveLongSPR("KEY_TIME_NOTIFICATION_6H", System.currentTimeMillis(), context);
					stopAlarm(context);
					startAlarm(context);
				}
			}
			else{
				boolean isEvening = preferences.getBooleanSPR("KEY_DAILY_NOTIFICATION_EVENING", context, true);
				if (isEvening){
					long time = PreferenceHelper.getLongSPR("KEY_TIME_NOTIFICATION_18H", context);
					if (time != 0){
						DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						// Already triggered today
						if (sdf.format(System.currentTimeMillis()).equals(sdf.format(PreferenceHelper.getLongSPR("KEY_TIME_NOTIFICATION_18H", context)))){
							return;
						}
					}
					PreferenceHelper.saveLongSPR("KEY_TIME_NOTIFICATION_18H", System.currentTimeMillis(), context);
					stopAlarm(context);
					startAlarm(context);
				}
			}
		}
		else{
			// Lock screen
			Log.e("Log","The screen is off.");
		}
	}
}
