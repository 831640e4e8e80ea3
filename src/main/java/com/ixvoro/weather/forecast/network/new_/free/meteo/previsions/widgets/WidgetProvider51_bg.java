/*
 * Drives a home-screen weather widget: it picks an address for each widget, loads that address's
 * weather off the main thread, and binds the clock, weather icon and temperature into the widget
 * layout. The update broadcast loads the unit preferences and then calls updateWidget for each
 * widget id. updateWidget starts a WeatherLoadTask, whose result comes back to bindWidget on the
 * main thread. bindWidget sends a refresh to WidgetService when weather is missing or stale.
 * Custom broadcasts for next, previous and refresh are routed through onReceive, and enabling or
 * disabling the provider starts or tears down the service and cache.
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

/**
 * One provider instance holds the unit settings and the latest load task, so its fields are shared
 * by every widget id that it updates.
 */
public class WidgetProvider51_bg extends AppWidgetProvider {

    /**
     * Created lazily in updateWidget and onReceive, so every use is preceded by a null check that
     * builds it.
     */
    private WidgetNavigator locationHelper;
    /**
     * Set by loadPreferences; "C" makes bindWidget convert the stored temperature, and any other
     * value shows it unchanged.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private String speedUnit = "km/h";
    private PreferenceHelper preferences = new PreferenceHelper();

    public WidgetProvider51_bg() {
    }


    /**
     * With no address, the layout only gets a click handler that opens the settings screen. With
     * an address, the weather is loaded asynchronously and the views are pushed later by
     * bindWidget.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (locationHelper == null) {
            locationHelper = new WidgetNavigator();
        }
        // Returns null when no address can be chosen for this widget, which selects the
        // settings-only branch below.
        final Address address = locationHelper.selectAddress(context, 0, appWidgetId);
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_7);
        if (address == null) {
            Intent intentClick = new Intent(context, SettingActivity.class);
            // The widget id is used as the action so that each widget's intent differs by action,
            // which keeps their PendingIntents apart even though all use request code 0 with
            // FLAG_UPDATE_CURRENT.
            intentClick.setAction(String.valueOf(appWidgetId));
            intentClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.parentPanel, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // Guards the check-and-replace of the shared loadTask field so that two updates cannot
            // interleave between cancelling and assigning.
            synchronized (this) {
                // This lat/lng key names the address in the weather store and in the refreshing
                // set; findAddress later parses it back into two numbers.
                final String addressId = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

                // Starting a load cancels the previous one for the same widget, and a cancelled
                // AsyncTask never reaches onPostExecute, so only the latest load updates its
                // widget.
                if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                    loadTask.cancel(true);
                }
                loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, addressId);
                loadTask.execute("");
            }
        }
    }

    /**
     * Holds only the most recent task across all widgets; a load for a different widget id
     * replaces the reference without cancelling the older task.
     */
    WeatherLoadTask loadTask;

    /**
     * Captures everything bindWidget needs, so the background result can be applied to the same
     * widget and views that started the load.
     */
    private class WeatherLoadTask extends AsyncTask<String, Object, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return loadWeather(strings);
        }


        /**
         * Runs on the main thread and is skipped for a cancelled task, so bindWidget sees only
         * loads that were not superseded.
         */
        @Override
        protected void onPostExecute(WeatherEntity result) {
            showWeather(result);
        }


        protected WeatherEntity loadWeather(String... strings) {
            return locationHelper.fetchWeather(context, addressId);
        }


        protected void showWeather(WeatherEntity weatherEntity) {
            WidgetProvider51_bg.this.bindWidget(context, appWidgetManager, appWidgetId, views, address, addressId, weatherEntity);
        }
    }


    /**
     * First writes the device-time clock, then overwrites the clock, icon and temperature when
     * weather exists, or blanks them and requests a refresh when it does not, and finally attaches
     * the click intent and pushes the views.
     */
    private void bindWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId, WeatherEntity weatherEntity) {
        new SimpleDateFormat("EEEE dd MMM", Locale.getDefault()).format(Calendar.getInstance().getTime());
        int deviceOffset = 0;

        // Device time zone offset, including daylight saving time
        deviceOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            deviceOffset += TimeZone.getDefault().getDSTSavings();
        }

        views.setTextViewText(R.id.textSmall_clock, DateFormatter.formatTimeWithOffset(System.currentTimeMillis(), deviceOffset));
        if (weatherEntity != null) {
            int offset;
            try {
                // The entity offset is in hours; for example "5.5" becomes 5.5 × 3,600,000 =
                // 19,800,000 ms. A value that does not parse falls back to 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000f);
            } catch (Exception e) {
                DebugLog.loge(e);
                offset = 0;
            }
            if (offset != deviceOffset) {
                offset = deviceOffset;
            }
            views.setTextViewText(R.id.textSmall_clock, DateFormatter.formatTimeWithOffset(System.currentTimeMillis(), offset));
            views.setImageViewResource(R.id.weatherIcon, WeatherUtils.getWeatherIconSmallResId(weatherEntity.getCurrently().getIcon()));

            if (temperatureUnit.equals("C")) {
                // The Celsius branch converts, so the stored temperature is treated as Fahrenheit;
                // both branches round to a whole number before formatting.
                views.setTextViewText(R.id.textTemperatureWeather, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.textTypeTemperature, "o");
            } else {
                views.setTextViewText(R.id.textTemperatureWeather, "" + WeatherUtils.formatNumber(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.textTypeTemperature, "o");
            }
            // 30 × 60 × 1000 = 1,800,000 ms, so data more than half an hour old triggers a
            // background refresh while the old values stay on screen.
            long diff = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
            if (diff >= 30 * 60 * 1000) {
                refreshWeatherService(context, address);
            }

        } else {
            // Skips the request when this address is already listed as refreshing, so repeated
            // binds do not queue duplicate work.
            if (!WidgetCache.refreshingWidgets.contains(addressId)) {
                refreshWeatherService(context, address);
            }
            views.setImageViewResource(R.id.weatherIcon, WeatherUtils.getWeatherIconSmallResId(""));
            views.setTextViewText(R.id.textTemperatureWeather, "");
            views.setTextViewText(R.id.textTypeTemperature, "");
        }
        Intent intentClick = new Intent(context, SettingActivity.class);
        intentClick.setAction(String.valueOf(appWidgetId));
        // Passes the formatted address so the settings screen can tell which location the widget
        // shows.
        intentClick.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intentClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.parentPanel, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Each flag is stored as a string and read with Boolean.parseBoolean, so a missing or
     * non-"true" value picks 24h, Celsius and mile/h.
     */
    public void loadPreferences(Context context) {
        if (Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        if (Boolean.parseBoolean(preferences.getStringKey("KEY_KM_DISTANCE", context))) {
            speedUnit = "km/h";
        } else {
            speedUnit = "mile/h";
        }
    }

    /**
     * Sends the address as an extra together with the refresh marker, so the service knows which
     * location to reload.
     */
    public void refreshWeatherService(Context context, Address address) {
        Intent msgIntent = new Intent(context, WidgetService.class);
        msgIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        msgIntent.putExtra("ADDRESS_ENTITY", address);
        WidgetService.startWork(context, msgIntent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        preferences.setWidgetProviderName(context, getClass().getName());
        try {
            Intent msgIntent = new Intent(context, WidgetService.class);
            WidgetService.startWork(context, msgIntent);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onDisabled(Context context) {
        preferences.deleteWidgetProviderName(context, getClass().getName());

        try {
            WidgetCache.clearCache(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception ignored) {
        }
        super.onDisabled(context);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        loadPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ignored) {

            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            int widgetId = -1;
            if (bundle.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", ""));
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]" + ": " + action);
                if (locationHelper == null) {
                    locationHelper = new WidgetNavigator();
                }
                if (action.equals("WIDGET_NEXT")) {
                    locationHelper.showNextAddress(context, widgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    locationHelper.showPreviousAddress(context, widgetId);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // Removing the id from the refreshing set and storing it again for the widget
                    // lets a refresh start even if one was marked as running; the widgets are
                    // redrawn before the service is called.
                    String addressId = WidgetCache.getWidgetAddressId(context, widgetId);
                    if (WidgetCache.refreshingWidgets.contains(addressId)) {
                        WidgetCache.refreshingWidgets.remove(addressId);
                    }
                    WidgetCache.setWidgetAddressId(widgetId, addressId);
                    WeatherUtils.refreshWidgets(context);
                    Address address = findAddress(context, addressId);
                    if (address != null) {
                        refreshWeatherService(context, address);
                    }
                }
            }
        }
    }


    /**
     * Returns the saved address whose coordinates exactly equal the two numbers in the id, or null
     * when none matches or the id does not parse.
     */
    public Address findAddress(Context context, String addressId) {
        Address address = null;
        try {
            List<Address> listAddress = ApplicationModules.getAddressList(context);
            // Expects the id as two numbers separated by a comma; fewer parts throw, and the outer
            // catch then logs the error and leads to a null result.
            String[] latLng = addressId.split("\\,");
            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);
            for (int i = 0; i < listAddress.size(); i++) {
                try {
                    // An entry without geometry throws, and only that entry is skipped, so the
                    // search continues through the rest of the list.
                    if (listAddress.get(i).getGeometry().getLocation().getLat() == lat && listAddress.get(i).getGeometry().getLocation().getLng() == lng) {
                        return listAddress.get(i);
                    }
                } catch (Exception ignored) {

                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return address;
    }


}
