/*
 * Callback for an item choice, passing its view, its position and a visibility flag.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

import android.view.View;

public interface OnItemSelectedListener {
    void onItemSelected(View view, int position, boolean visible);
}
