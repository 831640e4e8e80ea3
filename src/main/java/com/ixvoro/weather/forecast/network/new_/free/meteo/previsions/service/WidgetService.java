/*
 * Refreshes weather shown by home-screen widgets, as a JobIntentService. A WIDGET_REFRESH job
 * carries a serialized Address to refreshWeather. If the network is up and the screen is
 * interactive, refreshWeather either starts location detection or runs a WeatherFetchTask keyed by
 * "lat,lng". That task reads the cache off the main thread. It redraws widgets from data younger
 * than 30 minutes, or asks WeatherDataLoader for hourly data. Results come back to onSuccess,
 * which saves and redraws, or to onError, which runs CacheLoadTask. Independently, a Handler
 * message redraws widgets every half hour while the service lives; onStopCurrentWork and onDestroy
 * cancel it.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.NetworkChecker;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.LocationNetwork;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.LocationDetector;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherDataLoader;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetCache;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Handler.Callback drives the periodic redraw. WeatherListener receives the callbacks of the
 * WeatherDataLoader built in onCreate with this service as its argument.
 */
public class WidgetService extends JobIntentService implements Handler.Callback, WeatherListener {

    /**
     * Set to the service itself in onCreate. The inner tasks use it through
     * WidgetService.this.context.
     */
    private Context context;
    private LocationDetector locationHelper;
    private WeatherDataLoader weatherClient;
    private Handler handler;
    /**
     * Message code that marks the periodic redraw, so removeMessages(refreshWhat) cancels only
     * that message.
     */
    private final int refreshWhat = 22;
    public static void startWork(Context context, Intent intent) {
        // JobIntentService needs the same job id on every enqueue for this class.
        enqueueWork(context, WidgetService.class, 103400, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationHelper = new LocationDetector(this);
        weatherClient = new WeatherDataLoader(this);
        // The first periodic redraw happens half an hour after the service is created.
        scheduleRefresh(AlarmManager.INTERVAL_HALF_HOUR);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        cancelRefresh();
        // Returning true asks JobIntentService to reschedule the interrupted work.
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without extras are ignored.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle.containsKey("WIDGET_REFRESH")) {
                    // A missing or null ADDRESS_ENTITY makes the next line throw. The catch below
                    // logs it and nothing is refreshed.
                    Address address = (Address)bundle.getSerializable("ADDRESS_ENTITY");
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshWeather(address);
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }

    public void refreshWeather(Address address) {
        // With no connection or a null address, nothing happens: no request, no cache fallback and
        // no redraw.
        if (UtilsLib.isNetworkConnect(context) && address != null) {
            DebugLog.logd("address_id: " + address.getFormatted_address());
            // Defaults to true, so a PowerManager failure still lets the refresh proceed.
            boolean isScreenOn = true;
            try {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // isInteractive is available from API 21; earlier releases use isScreenOn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    isScreenOn = powerManager.isInteractive();
                } else {
                    isScreenOn = powerManager.isScreenOn();
                }
            } catch (Exception ignored) {
            }

            if (isScreenOn) {
                // A current-location address without coordinates starts detection. A
                // CURRENT_LOCATION_IP response in onSuccess later builds an Address with geometry,
                // which then takes the else branch.
                if (address.isCurrentAddress && address.getGeometry() == null) {         //co dinh vi tri hien tai.
                    locationHelper.detectLocation(context);
                    if (NetworkChecker.getInstance().canStartLocationService(context)) {
                        Intent intent = new Intent(context, LocationService.class);
                        LocationService.enqueue(context, intent);
                    }
                } else {
                    double latitude = address.getGeometry().getLocation().getLat();
                    double longitude = address.getGeometry().getLocation().getLng();

                    // Locks on the service, as onError does, so replacing fetchTask and reading
                    // fetchTask.cityKey do not interleave.
                    synchronized (this) {
                        // Plain double concatenation, e.g. 48.85 and 2.35 give "48.85,2.35". This
                        // is the same text onWeatherFetched passes to setResultTag, so onSuccess
                        // saves under this cache key.
                        String address_id = latitude + "," + longitude;
                        // cancel(true) on a task that has not finished keeps its onPostExecute
                        // from running, so only the latest address drives a request or redraw.
                        if (fetchTask != null) fetchTask.cancel(true);
                        fetchTask = new WeatherFetchTask(WidgetService.this, address_id, latitude, longitude);
                        fetchTask.execute("");
                    }
                }
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String response, String address_id) {
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(response);
            if (weatherEntity != null) {
                // The stamp is what onWeatherFetched compares against its 30-minute limit.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address_id != null) {
                    ApplicationModules.getInstance().saveWeatherData(context, address_id, weatherEntity);
                }
                WidgetCache.clearWidgetId(address_id);
                // A zero delay still defers the redraw to a later pass of the current thread's
                // looper instead of running it inline.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.refreshWidgets(context);
                    }
                }, 0);
                // Removes the mark that CacheLoadTask adds when a failed request had no cached
                // data.
                if (WidgetCache.refreshingWidgets.contains(address_id)) {
                    WidgetCache.refreshingWidgets.remove(address_id);
                }
            }
        } else if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            // parseLocation returns null on bad JSON. The getCity call then throws inside the try,
            // and the address keeps the current_location label with no geometry and is not saved.
            // refreshWeather then takes the detection branch again.
            LocationNetwork locationNetwork = parseLocation(response);
            Address newLocation = new Address();
            newLocation.isCurrentAddress = true;
            try {
                newLocation.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                newLocation.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                PreferenceHelper.saveObjectSPR(newLocation, "KEY_OBJECT_ADDRESS", context);
            } catch (Exception e) {
                newLocation.setFormatted_address(getString(R.string.current_location));
            }
            WeatherUtils.refreshWidgets(context);
            refreshWeather(newLocation);
        }
    }

    private LocationNetwork parseLocation(String result) {
        try {
            Gson gson = new Gson();
            // Parses to a JsonObject first and then maps that tree to LocationNetwork. Any
            // exception yields null.
            JsonObject object = gson.fromJson(result, JsonObject.class);
            return gson.fromJson(object, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onError(RequestType type, int errorCode, String message) {
        // On a failed weather request, cached data is shown instead. The failed request's
        // "lat,lng" is the cache key (the message is empty).
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            synchronized (this) {
                if (cacheTask != null) cacheTask.cancel(true);
                // onError carries no key, so the cityKey of the most recent WeatherFetchTask
                // stands in for the failed request.
                cacheTask = new CacheLoadTask(WidgetService.this, fetchTask.cityKey);
                cacheTask.execute("");
            }
        }
    }

    /**
     * Shared between refreshWeather and onError; each new request replaces and cancels the
     * previous task.
     */
    WeatherFetchTask fetchTask;
    CacheLoadTask cacheTask;

    /**
     * Uses cached weather if it is younger than half an hour, otherwise requests fresh data.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String cityKey;
        private double latitude, longitude;

        public WeatherFetchTask(Context context, String cityKey, double latitude, double longitude) {
            this.context = context;
            this.cityKey = cityKey;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on the AsyncTask worker thread; params is not used.
            return loadWeatherFromCache(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            onWeatherFetched(weather);
        }

        protected WeatherEntity loadWeatherFromCache(String... params) {
            return ApplicationModules.getInstance().getWeatherData(context, cityKey);
        }

        protected void onWeatherFetched(WeatherEntity weather) {
            // A zero latitude or longitude skips both the request and the redraw, e.g. (0.0, 10.0)
            // does nothing.
            if (latitude != 0 && longitude != 0) {
                // 1800000 ms is 30 minutes. Data stamped 31 minutes ago triggers a request; data
                // stamped 10 minutes ago only redraws.
                if (weather == null || (System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L) {
                    // The tag comes back as address_id in onSuccess and matches cityKey.
                    weatherClient.setResultTag(latitude + "," + longitude);
                    weatherClient.getWeatherDataHourly(latitude, longitude, 0);
                } else {
                    WidgetCache.clearWidgetId(WeatherUtils.joinPair(latitude, longitude));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.refreshWidgets(WidgetService.this.context);
                        }
                    }, 0);
                }
            }
        }

    }

    /**
     * Falls back to cached weather after a failed request.
     */
    private class CacheLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String cityKey;

        public CacheLoadTask(Context context, String cityKey) {
            this.context = context;
            this.cityKey = cityKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeatherFromCache(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            onCacheLoaded(weather);
        }

        protected WeatherEntity loadWeatherFromCache(String... params) {
            return ApplicationModules.getInstance().getWeatherData(context, cityKey);
        }

        /**
         * With no cached data, the key joins refreshingWidgets. Only a later successful weather
         * response in onSuccess removes it.
         */
        protected void onCacheLoaded(WeatherEntity weather) {
            if (weather == null) {
                // Only keys with no cached data are marked; the widgets are redrawn either way.
                WidgetCache.refreshingWidgets.add(cityKey);
            }
            WidgetCache.clearWidgetId(cityKey);
            WeatherUtils.refreshWidgets(WidgetService.this.context);
        }
    }

    public void scheduleRefresh(long timeMillis) {
        if (handler == null) handler = new Handler(this);
        // Removing first keeps at most one pending redraw message, and a repeat call restarts the
        // half-hour delay.
        handler.removeMessages(refreshWhat);
        Message msg = new Message();
        msg.what = refreshWhat;
        handler.sendMessageDelayed(msg, timeMillis);
    }

    public void cancelRefresh() {
        if (handler != null) handler.removeMessages(refreshWhat);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case refreshWhat:
                WeatherUtils.refreshWidgets(context);
                if (context != null) {
                    // Re-arming from the handler forms a half-hour loop that runs until
                    // cancelRefresh.
                    scheduleRefresh(AlarmManager.INTERVAL_HALF_HOUR);
                }
                break;
        }
        return false;
    }

}
