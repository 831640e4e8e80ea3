// Stand-in for the ad service's com.google.android.gms.ads.AdSize (play-services-ads, not served).
package com.google.android.gms.ads;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    /**
     * Drops both sizes; the library's AdSize keeps them.
     */
    public AdSize(int width, int height) {
    }
}
