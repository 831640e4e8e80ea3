// Stand-in for the ad service's com.google.android.gms.ads.InterstitialAd (play-services-ads, not served):
// never has an ad: isLoaded() stays false, show() does nothing, each loadAd ends in onAdFailedToLoad(NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * The ID is ignored here; the library keeps it, lets it be set only once and throws from
     * loadAd when it was never set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final AdListener l = adListener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w("InterstitialAd", "The interstitial has not loaded yet (ad service stand-in)");
    }
}
