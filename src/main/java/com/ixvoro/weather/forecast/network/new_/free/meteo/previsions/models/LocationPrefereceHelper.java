/*
 * Saves and reads one integer under the preference key "POSITION" through PreferenceHelper. Both
 * methods need a Context, and the getter returns whatever PreferenceHelper yields when nothing has
 * been saved.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models;

import android.content.Context;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public void setLocationPosition(int value, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", value, context);

    }

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
