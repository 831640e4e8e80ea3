/*
 * Shows the shared AppState side ad view once the ads SDK reports that an ad has loaded; until
 * then its visibility is left as it is.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.view.View;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.google.android.gms.ads.AdListener;

class AdLoadListener extends AdListener {

    @Override
    public void onAdLoaded() {
        AppState.adViewSide.setVisibility(View.VISIBLE);
    }

}
