/*
 * Forwards a click to onSafeClick only when more than 600 ms of uptime have passed since the last
 * click.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime;
    @Override
    public final void onClick(View v) {
        long clicked = SystemClock.uptimeMillis();
        long delta = clicked - lastClickTime;
        // This is updated even for dropped clicks, so steady taps less than 600 ms apart keep
        // being dropped.
        lastClickTime = clicked;
        if (delta > 600) {
            onSafeClick(v);
        }
    }
    public abstract void onSafeClick(View v);
}
