/*
 * Updates home-screen widget weather as a JobIntentService. A WIDGET_REFRESH job names an Address,
 * either serialized or as a coordinate id that is looked up. refreshWeather checks network and
 * screen state, then either starts location detection or runs TransWeatherFetchTask on the
 * "lat,lng" key. That task redraws from cache newer than 30 minutes, or requests hourly data from
 * WeatherDataLoader. onSuccess saves fresh data and redraws after a one-second delay; onError
 * falls back to TransCacheLoadTask. A Handler message keeps redrawing every half hour until work
 * stops or the service is destroyed. fetchTask and cacheTask are shared fields, and each new
 * request cancels the previous task.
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
 * Handler.Callback serves the half-hour redraw timer. WeatherListener receives the loader
 * callbacks, because weatherClient is built with this service.
 */
public class WidgetTransService extends JobIntentService implements Handler.Callback, WeatherListener {

    /**
     * The service itself, assigned in onCreate. handleMessage reschedules only when it is
     * non-null.
     */
    private Context context;
    private LocationDetector locationHelper;
    private WeatherDataLoader weatherClient;
    private Handler handler;
    /**
     * Marks the periodic redraw message so that removeMessages clears only it.
     */
    private final int refreshWhat = 22;
    public static void startWork(Context context, Intent intent) {
        try {
            // Job id 103230 must stay fixed for this class. Enqueue failures are printed and
            // dropped, so the caller never sees them.
            enqueueWork(context, WidgetTransService.class, 103230, intent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationHelper = new LocationDetector(this);
        weatherClient = new WeatherDataLoader(this);
        // The first redraw comes half an hour after creation.
        scheduleRefresh(AlarmManager.INTERVAL_HALF_HOUR);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle.containsKey("WIDGET_REFRESH")) {
                    Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                    // With no serialized Address, the ADDRESS_ENTITY_ID string is resolved through
                    // findAddressByCoordinates. If that lookup also gives null, the job ends
                    // silently.
                    if (address == null){
                        String address_id = bundle.getString("ADDRESS_ENTITY_ID");
                        address = WeatherUtils.findAddressByCoordinates(context, address_id);
                    }
                    if (address != null) {
                        DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                        refreshWeather(address);
                    }
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        cancelRefresh();
        // True asks JobIntentService to reschedule the stopped work.
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // Removes any pending periodic redraw so it does not fire after the service is gone.
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void refreshWeather(Address address) {
        // No network or a null address returns without a request, a cache read or a redraw.
        if (UtilsLib.isNetworkConnect(context) && address != null) {
            DebugLog.logd("address_id: " + address.getFormatted_address());
            // Stays true if the PowerManager query throws, so the refresh still runs.
            boolean isScreenOn = true;
            try {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // isInteractive on API 21 and later; isScreenOn before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    isScreenOn = powerManager.isInteractive();
                } else {
                    isScreenOn = powerManager.isScreenOn();
                }
            } catch (Exception ignored) {
            }

            if (isScreenOn) {
                // A current-location address without geometry triggers detection instead of a
                // fetch. The CURRENT_LOCATION_IP branch of onSuccess later supplies coordinates
                // and calls refreshWeather again.
                if (address.isCurrentAddress && address.getGeometry() == null) {         //co dinh vi tri hien tai.
                    locationHelper.detectLocation(context);
                    // LocationService is queued only when NetworkChecker allows it; detectLocation
                    // runs either way.
                    if (NetworkChecker.getInstance().canStartLocationService(context)) {
                        Intent intent = new Intent(context, LocationService.class);
                        LocationService.enqueue(context, intent);
                    }
                } else {
                    double latitude = address.getGeometry().getLocation().getLat();
                    double longitude = address.getGeometry().getLocation().getLng();

                    // Cancelling an unfinished task stops its onPostExecute, so a stale cache
                    // check cannot start a request.
                    if (fetchTask != null) fetchTask.cancel(true);
                    // Doubles joined with a comma, e.g. 40.7 and -74.0 give "40.7,-74.0". This
                    // matches the tag set in onWeatherFetched, so saves and cache reads use the
                    // same key.
                    String address_id = latitude + "," + longitude;
                    fetchTask = new TransWeatherFetchTask(WidgetTransService.this, address_id, latitude, longitude);
                    fetchTask.execute("");
                }
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String response, String address_id) {
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(response);
            if (weatherEntity != null) {
                // This time is what the 30-minute freshness test in onWeatherFetched measures.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address_id != null) {
                    ApplicationModules.getInstance().saveWeatherData(context, address_id, weatherEntity);
                }
                WidgetCache.clearWidgetId(address_id);
                // The redraw runs one second later on the looper of the thread that made this
                // Handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.refreshWidgets(context);
                    }
                }, 1000);
                // Clears the no-cache mark set by TransCacheLoadTask once fresh data exists.
                if (WidgetCache.refreshingWidgets.contains(address_id)) {
                    WidgetCache.refreshingWidgets.remove(address_id);
                }
            }
        } else if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            LocationNetwork locationNetwork = parseLocation(response);
            Address newLocation = new Address();
            newLocation.isCurrentAddress = true;
            try {
                newLocation.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                newLocation.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                PreferenceHelper.saveObjectSPR(newLocation, "KEY_OBJECT_ADDRESS", context);
                // Stores the IS_NEED_UPDATE_CURRENT flag only when the new location was saved. A
                // failure earlier in the try skips both writes.
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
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
            // Parses to a JsonObject tree, then maps it to LocationNetwork. Malformed input
            // returns null after printing the stack trace.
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
        // On a failed weather request, falls back to cached data, using the failed request's
        // "lat,lng" as the cache key (the message is empty).
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (cacheTask != null) cacheTask.cancel(true);
            // The failure callback has no key, so the cityKey of the last fetch task is used as
            // the cache key.
            cacheTask = new TransCacheLoadTask(WidgetTransService.this, fetchTask.cityKey);
            cacheTask.execute("");
        }
    }

    /**
     * Written by refreshWeather and onError; each replaces the prior task after cancelling it.
     */
    TransWeatherFetchTask fetchTask = null;
    TransCacheLoadTask cacheTask = null;


    /**
     * Uses cached weather if it is younger than half an hour, otherwise requests fresh data.
     */
    private class TransWeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String cityKey;
        double latitude;
        double longitude;

        public TransWeatherFetchTask(Context context, String cityKey, double latitude, double longitude) {
            this.context = context;
            this.cityKey = cityKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs off the main thread; the execute argument is ignored.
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
            // A zero coordinate skips both branches, e.g. (51.5, 0.0) leads to no request and no
            // redraw.
            if (latitude != 0 && longitude != 0) {
                // 1800000 ms is 30 minutes. Data stamped 45 minutes ago is refetched; data 5
                // minutes old only triggers a redraw.
                if (weather == null || (System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L) {
                    // The tag is handed back as address_id in onSuccess, where the response is
                    // saved under it.
                    weatherClient.setResultTag(latitude + "," + longitude);
                    weatherClient.getWeatherDataHourly(latitude, longitude, 0);
                } else {
                    WidgetCache.clearWidgetId(WeatherUtils.joinPair(latitude, longitude));
                    // The redraw is delayed one second on the current thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.refreshWidgets(WidgetTransService.this.context);
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Falls back to cached weather after a failed request.
     */
    private class TransCacheLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String cityKey;

        public TransCacheLoadTask(Context context, String cityKey) {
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

        protected void onCacheLoaded(WeatherEntity weather) {
            if (weather == null) {
                // The key is marked only when there is no cache. The widgets are cleared for the
                // key and redrawn in both cases.
                WidgetCache.refreshingWidgets.add(cityKey);
            }
            WidgetCache.clearWidgetId(cityKey);
            WeatherUtils.refreshWidgets(WidgetTransService.this.context);
        }
    }

    public void scheduleRefresh(long timeMillis) {
        if (handler == null) handler = new Handler(this);
        // Drops any pending redraw first, so only one is queued and a repeat call restarts the
        // timer.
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
                    // Rescheduling from the handler keeps the half-hour cycle going until
                    // cancelRefresh.
                    scheduleRefresh(AlarmManager.INTERVAL_HALF_HOUR);
                }
                break;
        }
        return false;
    }

}
