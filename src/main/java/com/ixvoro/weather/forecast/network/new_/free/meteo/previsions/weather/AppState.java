/*
 * Gathers the app's shared state into static fields that live as long as the process: ad views and
 * flags, a shared fade animation, a click counter, one instance of each settings, prefs, config,
 * location, theme and time store, and the listener registries. Screens join the typed Registry
 * lists. Other code fires an event through one of the event registries, which calls one method on
 * each joined listener. Every field is static and most are mutable, so any class can read or
 * replace them.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

import android.view.animation.AlphaAnimation;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.refresh.ListenerRegistry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.callback.CallbackRegistry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.config.ConfigStore;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.location.LocationStore;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.time.TimeStore;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.prefs.PrefsStore;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.settings.SettingsStore;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.theme.ThemeStore;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.Registry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.data.DataListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.location.LocationListener2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.page.PageEventListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.settings.SettingsListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.theme.ThemeListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.unlock.UnlockListener;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AppState {

    public static boolean bannerVisible = false;

    /**
     * adLoaded starts false. adView and interstitialAd hold Google Mobile Ads objects shared
     * across screens and stay null until some code assigns them.
     */
    public static boolean adLoaded = false;
    public static AdView adView;
    public static InterstitialAd interstitialAd;

    /**
     * Four more banner slots, each null until assigned.
     */
    public static AdView adViewTop;
    public static AdView adViewBottom;
    public static AdView adViewSide;
    public static AdView adViewFooter;


    /**
     * One shared fade from full opacity down to 0.2. Being final, every user gets the same
     * instance, and no duration is set here.
     */
    public static final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.2f);
    /**
     * Plain non-atomic int counter that starts at zero.
     */
    public static int clickCount = 0;

    /**
     * Each store below is created once, when AppState is first loaded, so every screen sees the
     * same instance.
     */
    public static SettingsStore settingsStore = new SettingsStore();

    public static PrefsStore prefsStore = new PrefsStore();

    public static ConfigStore configStore = new ConfigStore();

    public static LocationStore locationStore = new LocationStore();

    public static ThemeStore themeStore = new ThemeStore();

    public static TimeStore timeStore = new TimeStore();
    /**
     * listenerRegistry calls RefreshListener.onRefresh and callbackRegistry calls
     * CallbackListener.onCallback, both in the order listeners were added.
     */
    public static ListenerRegistry listenerRegistry = new ListenerRegistry();

    public static CallbackRegistry callbackRegistry = new CallbackRegistry();

    /**
     * Listener lists: a fragment or pager joins the list of each events interface it implements.
     */
    public static final Registry<PageEventListener> pageEventListeners = new Registry<>();
    public static final Registry<DataListener> dataListeners = new Registry<>();
    public static final Registry<SettingsListener> settingsListeners = new Registry<>();
    public static final Registry<LocationListener2> locationListeners = new Registry<>();
    public static final Registry<UnlockListener> unlockListeners = new Registry<>();
    public static final Registry<ThemeListener> themeListeners = new Registry<>();

    /**
     * Events over those lists: notifyListeners calls one callback on every listener that joined.
     * Drawer toggles, after the preference is saved:
     */
    public static final Registry<DataListener> temperatureRegistry = dataListeners.on(DataListener::refreshList);
    /**
     * temperatureRegistry, distanceRegistry and timeFormatRegistry all reach the same
     * dataListeners but call different methods on them. homeRegistry and the other names declared
     * below hold this very distanceRegistry object, so firing any of them fires reloadList.
     */
    public static final Registry<DataListener> distanceRegistry = dataListeners.on(DataListener::reloadList);
    public static final Registry<DataListener> timeFormatRegistry = dataListeners.on(DataListener::onDataRefresh);
    /**
     * backgroundRegistry and CurrentWeatherCache both draw on settingsListeners. A settings
     * listener therefore gets onSettingsChanged or updateTimeText, depending on which of the two
     * is fired.
     */
    public static final Registry<SettingsListener> backgroundRegistry = settingsListeners.on(SettingsListener::onSettingsChanged);
    /** The theme screen's Apply. */
    public static final Registry<ThemeListener> themeRegistry = themeListeners.on(ThemeListener::updateBackground);
    /** The minute tick. */
    public static final Registry<SettingsListener> CurrentWeatherCache = settingsListeners.on(SettingsListener::updateTimeText);
    /**
     * Units saved by SettingActivity and UnitSettingActivity: the distance event (every list and
     * label rebuilt from the stored units) under the names each screen uses.
     */
    public static final Registry<DataListener> homeRegistry = distanceRegistry, hourlyRegistry = distanceRegistry,
            dailyRegistry = distanceRegistry, detailRegistry = distanceRegistry, chartRegistry = distanceRegistry,
            ForecastCache = distanceRegistry, HourlyCache = distanceRegistry, DailyCache = distanceRegistry,
            AlertCache = distanceRegistry;

    /**
     * These strings are static but not final, so any code may replace them at runtime.
     */
    public static String dayFragmentTag = "WeatherListDayFragment";
    public static String hourFragmentTag = "WeatherListHourFragment";

    public static String supportEmail = "contact@mail.example";

    /**
     * isPremium starts false. trueFlag is a boxed Boolean constant that always holds true.
     */
    public static boolean isPremium = false;
    public static final Boolean trueFlag = true;

}
