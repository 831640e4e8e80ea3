/*
 * Holds one attached view; getView returns null before attachView and after detachView.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.base;

public abstract class BasePresenter<V extends MvpView> {
    private V view;

    public void attachView(V mvpView) {
        this.view = mvpView;
    }

    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }
}
