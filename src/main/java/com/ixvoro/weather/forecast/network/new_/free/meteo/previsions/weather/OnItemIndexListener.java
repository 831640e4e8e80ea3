/*
 * Callback taking a view and an int position when the item index changes.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

import android.view.View;

public interface OnItemIndexListener {

    void onItemIndexChanged(View view, int position);
}
