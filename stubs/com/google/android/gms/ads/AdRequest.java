// Stand-in for the ad service's com.google.android.gms.ads.AdRequest (play-services-ads, not served).
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
