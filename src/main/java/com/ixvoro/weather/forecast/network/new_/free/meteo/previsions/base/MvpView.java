/*
 * Empty marker type that bounds the view type parameter of BasePresenter.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.base;

public interface MvpView {
}
