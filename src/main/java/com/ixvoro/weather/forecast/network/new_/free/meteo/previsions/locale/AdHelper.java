/*
 * Builds AdMob banner and interstitial ads, all loaded with one shared AdRequest, and moves an
 * existing banner view from one layout to another. The three public banner factories differ only
 * in size and go through one private builder. That builder hides the view, attaches the caller's
 * listener and starts loading. addAdView does the reparenting, and loadBanner, showBanner and
 * setVisible are plain aliases of it.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;

/**
 * Ad views shared by the screens. Each view stays hidden until its ad loads (the listener then
 * shows it); one view is moved into whichever screen is showing.
 */
public class AdHelper {
    /**
     * One immutable request is reused for every load.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();

    public static AdView createTopAdView(Context context, AdListener listener) {
        return createAdView(context, listener, AdSize.SMART_BANNER);
    }

    public static AdView createBannerAdView(Context context, AdListener listener) {
        return createAdView(context, listener, AdSize.BANNER);
    }

    public static AdView createAdView(Context context, AdListener listener) {
        return createAdView(context, listener, AdSize.MEDIUM_RECTANGLE);
    }

    private static AdView createAdView(Context context, AdListener listener, AdSize size) {
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        // The view starts GONE and nothing here makes it visible; that is left to the listener the
        // caller passes in.
        adView.setVisibility(View.GONE);
        // The listener is attached before loadAd, so it receives the result of this first load.
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        return adView;
    }

    public static InterstitialAd createInterstitialAd(Context context) {
        InterstitialAd ad = new InterstitialAd(context);
        // The interstitial's ad unit id comes from a string resource; the banners here set none.
        ad.setAdUnitId(context.getString(R.string.key_interstitial_ads));
        ad.loadAd(adRequest);
        return ad;
    }

    /** Moves the ad view into {@code layout}, out of the screen that held it before. */
    public static void addAdView(LinearLayout layout, AdView adView) {
        if (layout == null || adView == null) return;
        // If the view is already in this layout, the method returns without clearing it, so the ad
        // is not removed and added again.
        if (adView.getParent() == layout) return;
        // A view can have only one parent, so it is detached from its old layout first; otherwise
        // addView would throw IllegalStateException.
        if (adView.getParent() instanceof ViewGroup) ((ViewGroup) adView.getParent()).removeView(adView);
        // Anything else in the target layout is removed, such as an earlier ad.
        layout.removeAllViews();
        layout.addView(adView);
    }

    /**
     * This method and the two below only move the view; none of them loads an ad or changes its
     * visibility.
     */
    public static void loadBanner(LinearLayout layout, AdView adView) {
        addAdView(layout, adView);
    }

    public static void showBanner(LinearLayout layout, AdView adView) {
        addAdView(layout, adView);
    }

    public static void setVisible(LinearLayout layout, AdView adView) {
        addAdView(layout, adView);
    }
}
