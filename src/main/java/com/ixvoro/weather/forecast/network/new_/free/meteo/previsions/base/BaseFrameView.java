/*
 * Marker interface for frame views that adds nothing to BaseView.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.base;

public interface BaseFrameView extends BaseView {
}
