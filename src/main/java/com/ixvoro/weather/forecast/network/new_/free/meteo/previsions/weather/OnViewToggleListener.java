/*
 * Callback telling whether a view is now visible.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

import android.view.View;

public interface OnViewToggleListener {
    void onViewToggled(View view, boolean visible);
}
