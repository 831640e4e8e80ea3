/*
 * Drives a compact weather widget that shows the date, an icon and the current temperature for one
 * saved address per widget. onUpdate reads the unit preferences and calls updateWidget for each
 * id, which picks the widget's address and starts a WeatherLoadTask. The task fetches weather in
 * the background and hands it to updateViews on the main thread. updateViews fills the
 * RemoteViews, asks the service to refresh when data is missing or older than the threshold, and
 * pushes the views. onReceive handles next, previous and refresh actions sent in the extras, and
 * shares WidgetCache.refreshingWidgets with updateViews to avoid repeated refreshes.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SettingActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateFormatter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.WidgetService;
import com.utility.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetProvider51 extends AppWidgetProvider {

    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private String speedUnit = "km/h";
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Latest load, replaced under synchronized(this). Only a pending load for the same widget id
     * is cancelled.
     */
    WeatherLoadTask task;
    private WidgetNavigator navigator;

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        final Address address = navigator.selectAddress(context, 0, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_weather_widget_5_1);
        // Sets the background colour on every update, including the no-address case, since each
        // update sends a fresh RemoteViews.
        remoteViews.setInt(R.id.relativeOut, "setBackgroundColor", context.getResources().getColor(R.color.transparent_background));

        if (address == null) {
            Intent intent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's PendingIntent separate despite
            // the shared request code 0.
            intent.setAction(String.valueOf(appWidgetId));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            remoteViews.setOnClickPendingIntent(R.id.relativeOut, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } else {
            synchronized (this) {
                String key = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                // A cancelled task skips onPostExecute, so an older result cannot overwrite a
                // newer one for this widget.
                if (task != null && task.widgetId == appWidgetId) {
                    task.cancel(true);
                }
                task = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, key);
                task.execute("");
            }
        }
    }

    /**
     * Always writes the date, even when no weather was fetched; only the icon and temperature
     * depend on a non-null entity.
     */
    private void updateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String key, WeatherEntity weatherEntity) {
        new SimpleDateFormat("EEEE dd MMM", Locale.getDefault()).format(Calendar.getInstance().getTime());
        // Device offset from UTC in milliseconds: the raw offset plus the DST saving while
        // daylight time is in effect, so this first date follows the device clock.
        int gmtOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            gmtOffset = gmtOffset + TimeZone.getDefault().getDSTSavings();
        }
        // Shown as is when weatherEntity is null; otherwise it is replaced below with the
        // location's own time.
        remoteViews.setTextViewText(R.id.txtDate, DateFormatter.formatTimestamp(System.currentTimeMillis(), gmtOffset));

        if (weatherEntity != null) {
            int entityOffset = 0;

            try {
                // The entity offset is in hours and may be fractional; for example "5.5" gives 5.5
                // × 60 × 60 × 1000 = 19,800,000 ms. If parsing fails, the error is logged and the
                // offset stays 0, so the date is then formatted with a zero offset.
                entityOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            if (entityOffset != gmtOffset) {
                gmtOffset = entityOffset;
            }
            remoteViews.setTextViewText(R.id.txtDate, DateFormatter.formatTimestamp(System.currentTimeMillis(), gmtOffset));
            remoteViews.setImageViewResource(R.id.img, WeatherUtils.getWeatherIconSmallResId(weatherEntity.getCurrently().getIcon()));

            // Stored temperatures are treated as Fahrenheit and converted only for C. Math.round
            // rounds half up, so 20.5 becomes 21.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.txtTemp, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.txtDegree, "o");
            } else {
                remoteViews.setTextViewText(R.id.txtTemp, "" + WeatherUtils.formatNumber(Math.round((weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.txtDegree, "o");
            }

            // Refresh when the cached weather is at least 30 minutes old
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L) {
                startWidgetService(context, address);
            }
        } else {
            // Starts a refresh only if this key is not already marked as refreshing. onReceive
            // clears the mark on a manual refresh.
            if (!WidgetCache.refreshingWidgets.contains(key)) {
                startWidgetService(context, address);
            }
            // Without data, the icon is set for an empty icon code and both texts are cleared,
            // overriding whatever the layout shows by default.
            remoteViews.setImageViewResource(R.id.img, WeatherUtils.getWeatherIconSmallResId(""));
            remoteViews.setTextViewText(R.id.txtTemp, "");
            remoteViews.setTextViewText(R.id.txtDegree, "");
        }

        // The tap target for the loaded state passes the formatted address to SettingActivity
        // under KEY_LOCATION_WIDGET.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.relativeOut, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so a missing value gives C.
     * temperatureUnit is the value updateViews reads.
     */
    public void loadPreferences(Context context) {
        if (Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        if (Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_KM_DISTANCE", context))) {
            speedUnit = "km/h";
        } else {
            speedUnit = "mile/h";
        }
    }

    /**
     * Hands the address to WidgetService as the ADDRESS_ENTITY extra, with the WIDGET_REFRESH
     * marker.
     */
    public void startWidgetService(Context context, Address address) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        WidgetService.startWork(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        preferenceHelper.setWidgetProviderName(context, this.getClass().getName());
        try {
            WidgetService.startWork(context, new Intent(context, WidgetService.class));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        preferenceHelper.deleteWidgetProviderName(context, this.getClass().getName());
        try {
            WidgetCache.clearCache(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        loadPreferences(context);
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Standard widget broadcasts go through super.onReceive first. Custom actions are read
        // from the extras and run only when the action is non-empty.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            int appWidgetId = -1;
            if (bundle.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", ""));
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (navigator == null) {
                    navigator = new WidgetNavigator();
                }
                if (action.equals("WIDGET_NEXT")) {
                    navigator.showNextAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    navigator.showPreviousAddress(context, appWidgetId);
                }
                // Removes the refreshing mark so that updateViews may start a refresh again, then
                // redraws all widgets. It starts the service for the matching address, or skips
                // that when no address matches.
                if (action.equals("WIDGET_REFRESH")) {
                    String key = WidgetCache.getWidgetAddressId(context, appWidgetId);
                    if (WidgetCache.refreshingWidgets.contains(key)) {
                        WidgetCache.refreshingWidgets.remove(key);
                    }
                    WidgetCache.setWidgetAddressId(appWidgetId, key);
                    WeatherUtils.refreshWidgets(context);
                    Address address = findAddress(context, key);
                    if (address != null) {
                        startWidgetService(context, address);
                    }
                }
            }
        }
    }

    /**
     * Returns the first saved address whose latitude and longitude exactly equal the numbers in a
     * lat,lng key. A malformed key is logged and gives null.
     */
    public Address findAddress(Context context, String key) {
        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            String[] pairs = key.split("\\,");
            double lat = Double.parseDouble(pairs[0]);
            double lng = Double.parseDouble(pairs[1]);
            for (int i = 0; i < addressList.size(); i++) {
                try {
                    if (addressList.get(i).getGeometry().getLocation().getLat() == lat &&
                            addressList.get(i).getGeometry().getLocation().getLng() == lng) {
                        return addressList.get(i);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }


    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(
                Context context,
                AppWidgetManager manager,
                int widgetId,
                RemoteViews views,
                Address address,
                String locationKey) {
            super();
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        /**
         * Runs on a background thread and fetches weather for the stored key through the outer
         * navigator.
         */
        protected WeatherEntity loadEntity(String... args) {
            return navigator.fetchWeather(context, locationKey);
        }


        /**
         * Runs on the main thread and passes the result, possibly null, to updateViews along with
         * the state captured at creation.
         */
        protected void applyEntity(WeatherEntity weatherEntity) {
            updateViews(context, manager, widgetId, views, address, locationKey, weatherEntity);
        }

        @Override
        protected WeatherEntity doInBackground(String... args) {
            return loadEntity(args);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            applyEntity(weatherEntity);
        }

    }

}
