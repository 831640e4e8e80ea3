// Stand-in for the ad service's com.google.android.gms.ads.AdListener (play-services-ads, not served):
// the callbacks the app overrides; the stand-in ads only ever call onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
