/*
 * Marker interface with no members that extends MvpView; BaseActivity implements it.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.base;

public interface BaseView extends MvpView {

}
