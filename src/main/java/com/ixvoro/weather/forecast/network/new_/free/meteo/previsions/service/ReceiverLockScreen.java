/*
 * Decides on each broadcast whether the lock screen service should run. It reads the phone call
 * state when that is allowed. It then restarts LockScreen on screen-on or boot, but only when the
 * network is up, no call is active or ringing, and the lock screen preference is on. Every other
 * case is handed to WeatherUtils.stopLockScreenService.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.NetworkChecker;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.utility.DebugLog;

public class ReceiverLockScreen extends BroadcastReceiver {

    /**
     * Updated only when the call state can be read; otherwise they keep their last values, which
     * start as false.
     */
    public volatile boolean ringing = false;
    public volatile boolean inCall = false;
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        if (NetworkChecker.getInstance().canReadCallState(context)) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = manager.getCallState();
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // not in call
                    DebugLog.loge("CALL_STATE_IDLE");
                    ringing = false;
                    inCall = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // A call is dialing, active or on hold
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    // Off hook clears ringing, while the ringing case below sets only its own flag
                    // and leaves inCall as it was.
                    inCall = true;
                    ringing = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // phone is ringing
                    DebugLog.loge("CALL_STATE_RINGING");
                    ringing = true;
                    break;
            }
        }

        // The conditions are checked left to right, so action is read only when the network is
        // available.
        if (WeatherUtils.isNetworkAvailable(context) && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED))
                && !inCall && !ringing && preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                Intent lockScreenIntent = new Intent(context, LockScreen.class);
                // Stopping first means the start creates a new service, whose onCreate builds the
                // overlay again.
                context.stopService(lockScreenIntent);
                lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockScreenIntent);

            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            // Any other action, or any failed condition, is passed to this helper.
            WeatherUtils.stopLockScreenService(context);
        }
    }
}
