/*
 * Adds no behaviour: both constructors pass straight to CirclePageIndicator, so it draws and
 * follows pages the same way and differs only as a separate type that layouts can name.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

import android.content.Context;
import android.util.AttributeSet;

/** The page indicator of the lock screen's pager. */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context) {
        super(context);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
