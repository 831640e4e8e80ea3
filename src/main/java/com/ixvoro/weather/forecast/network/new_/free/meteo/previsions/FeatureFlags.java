/*
 * Holds fixed on/off switches for app features, each parsed once from a string literal when the
 * class loads: ads, logging and debug UI are off, while maps and sync are on.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions;

/**
 * Feature flags for enabling/disabling app features.
 */
public final class FeatureFlags {

    public static final boolean enableAds = Boolean.parseBoolean("false");
    public static final boolean enableMaps = Boolean.parseBoolean("true");
    public static final boolean enableLogging = Boolean.parseBoolean("false");
    public static final boolean enableSync = Boolean.parseBoolean("true");

    public static final boolean enableDebugUi = Boolean.parseBoolean("false");
}
