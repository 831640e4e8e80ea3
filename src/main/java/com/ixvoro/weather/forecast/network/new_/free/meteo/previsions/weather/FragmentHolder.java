/*
 * Holds a single BaseWeatherFragment, given at construction, in a private field.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.BaseWeatherFragment;

public class FragmentHolder {

    private BaseWeatherFragment fragment;

    public FragmentHolder(BaseWeatherFragment fragment) {
        this.fragment = fragment;
    }

}
