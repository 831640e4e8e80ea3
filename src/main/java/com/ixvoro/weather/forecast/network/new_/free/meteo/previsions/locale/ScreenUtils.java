/*
 * Reads the platform's status-bar height resource by name.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

import android.content.Context;

public class ScreenUtils {

    /** The system status bar height in pixels, 0 if the platform does not name it. */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when no such resource exists, which is why the id is checked.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
