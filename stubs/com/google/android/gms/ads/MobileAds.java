// Stand-in for the ad service's com.google.android.gms.ads.MobileAds (play-services-ads, not served):
// initialisation has nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
