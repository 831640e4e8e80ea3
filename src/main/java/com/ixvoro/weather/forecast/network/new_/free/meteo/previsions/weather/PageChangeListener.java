/*
 * ViewPager page-change listener type that adds no methods of its own.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
