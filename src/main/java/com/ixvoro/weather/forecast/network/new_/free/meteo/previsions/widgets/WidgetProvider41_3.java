/*
 * Runs a home-screen weather widget that shows current conditions and a four-day forecast for the
 * location picked for each widget instance. onUpdate reads the unit preferences, then calls
 * updateWidget for each id. updateWidget asks the navigator for the widget's address and starts a
 * background fetch keyed by that address's coordinates. When the fetch finishes, populateViews
 * fills the views on the main thread and asks WidgetService for a refresh when the data is missing
 * or stale. onReceive handles the custom next, previous and refresh actions. onEnabled and
 * onDisabled start and stop the service when the first widget is added and the last one is
 * removed.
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
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.WidgetService;
import com.utility.DebugLog;

import java.util.List;

public class WidgetProvider41_3 extends AppWidgetProvider {
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Defaults to Celsius until loadPreferences runs. populateViews reads it only when a fetch
     * completes, so it uses the value current at that moment, not the value when the fetch
     * started.
     */
    private String temperatureSystem = "C";
    private String timeSystem = "12h";
    private String speedSystem = "km/h";
    /**
     * Created on first use by updateWidget or onReceive, so any path that needs it must create it
     * first.
     */
    private WidgetNavigator navigator;

    /**
     * Holds the most recently started fetch. updateWidget replaces it on each call with a selected
     * address, and reads its widgetId under the lock to decide whether to cancel it.
     */
    WeatherFetchTask fetchTask;

    public WidgetProvider41_3 ()
    {
    }

    /**
     * Builds fresh RemoteViews for one widget id. With no address, it only wires the tap to the
     * settings screen and pushes the views at once. With an address, the views are pushed later by
     * the fetch task through populateViews.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        Address selectedAddress = navigator.selectAddress(context, 0, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_4_1);
        // RemoteViews cannot reference a color resource directly, so the color is resolved here
        // and applied through the named setter.
        remoteViews.setInt(R.id.widgetMainLayout, "setBackgroundColor", context.getResources().getColor(R.color.bg_dialog));
        if (selectedAddress == null) {
            Intent weatherIntent = new Intent(context, SettingActivity.class);
            // PendingIntents created with the same request code 0 are told apart only by their
            // intent contents. Using the widget id as the action gives each widget its own
            // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another widget's tap
            // target.
            weatherIntent.setAction(String.valueOf(appWidgetId));
            weatherIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            remoteViews.setOnClickPendingIntent(R.id.widgetMainLayout, PendingIntent.getActivity(context, 0,
                    weatherIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } else {
            // Cancelling the previous task and storing its replacement happen under one lock. A
            // call cancels the fetch before it only when that one is for the same widget id, so
            // the other widgets of the same onUpdate loop are still drawn.
            synchronized (this) {
                // This key names the location throughout the widget code. findAddress later splits
                // it on a comma into latitude and longitude, so the two parts must keep that form.
                String locationKey = WeatherUtils.joinPair(selectedAddress.getGeometry().getLocation().getLat()
                        , selectedAddress.getGeometry().getLocation().getLng());

                if (fetchTask != null && fetchTask.widgetId == appWidgetId)
                    fetchTask.cancel(true);

                fetchTask = new WeatherFetchTask(context, appWidgetManager, appWidgetId, remoteViews, selectedAddress, locationKey);
                // Passing a String[] makes it the params array itself, so the (String[]) cast in
                // doInBackground succeeds. Passing separate arguments would build an Object[], and
                // that cast would throw.
                fetchTask.execute(new String[]{""});
            }
        }
    }

    /**
     * Carries one widget's views, address and key from updateWidget to populateViews, loading the
     * weather off the main thread and applying it on the main thread.
     */
    private class WeatherFetchTask extends AsyncTask {
        private Address address;
        private RemoteViews views;
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private String locationKey;

        public WeatherFetchTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread, so the data source may block here without stalling the
            // widget host.
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // AsyncTask calls this on the main thread and skips it for a cancelled task. A fetch
            // cancelled by a newer call for the same widget therefore never draws stale views.
            applyWeather((WeatherEntity) result);
        }

        protected WeatherEntity loadWeather(String... data) {
            // The string argument is ignored. The lookup depends only on the location key captured
            // in the constructor.
            return navigator.fetchWeather(context, locationKey);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            populateViews(context, appWidgetManager, widgetId, views, address, locationKey, weatherEntity);
        }
    }

    /**
     * Fills the views from the loaded data when there is any, then always sets the tap target and
     * pushes the result. The address must not be null because the tap intent reads its formatted
     * address; updateWidget only builds a fetch task after its null check passes.
     */
    private void populateViews(Context context, final AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews
            , Address address, String locationKey, WeatherEntity weatherEntity) {
        final Intent weatherIntent;

        {
            if (weatherEntity != null) {
                // Needs the daily list to hold at least four entries, because indices 0 through 3
                // are read below. Entry 0 is shown as today.
                final DataDay dataDay = weatherEntity.getDaily().getData().get(0);
                remoteViews.setTextViewText(R.id.widgetIconCityText, WeatherUtils.translateWeatherStatus(weatherEntity.getCurrently().getSummary(), context));
                // Temperatures are stored in Fahrenheit, as this branch converts them while the
                // Fahrenheit branch uses them as they are. Math.round returns a long, so for
                // example 71.5 is shown as 72.
                if (temperatureSystem.equals("C")) {
                    remoteViews.setTextViewText(R.id.widgetTemperatureText, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity.getCurrently().getTemperature()))));
                    // In right-to-left layouts the unit letter comes before the degree sign, so
                    // the symbol reads correctly in that direction.
                    if (WeatherUtils.isRtl(context))
                        remoteViews.setTextViewText(R.id.widgetTemperatureSymbol, context.getString(R.string.celsius) + "\u00B0");
                    else
                        remoteViews.setTextViewText(R.id.widgetTemperatureSymbol, "\u00B0" + context.getString(R.string.celsius));
                } else {
                    // Fahrenheit values are rounded without conversion. For example, 71.5 becomes
                    // 72 and 71.4 becomes 71.
                    remoteViews.setTextViewText(R.id.widgetTemperatureText, "" + WeatherUtils.formatNumber(Math.round(weatherEntity.getCurrently().getTemperature())));
                    if (WeatherUtils.isRtl(context))
                        remoteViews.setTextViewText(R.id.widgetTemperatureSymbol, context.getString(R.string.fahrenheit) + "\u00B0");
                    else
                        remoteViews.setTextViewText(R.id.widgetTemperatureSymbol, "\u00B0" + context.getString(R.string.fahrenheit));
                }
                // Both branches fill the same four day slots and differ only in the Celsius
                // conversion. A change to one slot must be made in both branches.
                if (temperatureSystem.equals("C")) {
                    remoteViews.setTextViewText(R.id.widgetTitleDay1, context.getResources().getString(R.string.today).toUpperCase());
                    remoteViews.setImageViewResource(R.id.widgetImageViewDay1, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay1Max, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay1Min, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                    String timezone = weatherEntity.getTimezone();
                    DataDay dataDay2 = weatherEntity.getDaily().getData().get(1);
                    // Day times are in seconds and are multiplied by 1000 to get milliseconds. The
                    // "EEE" pattern gives the short weekday name in the forecast's own timezone,
                    // which is then uppercased.
                    remoteViews.setTextViewText(R.id.widgetTitleDay2, WeatherUtils.formatTimeInZone(dataDay2.getTime() * 1000L, timezone
                            , "EEE").toUpperCase());
                    remoteViews.setImageViewResource(R.id.widgetImageViewDay2, WeatherUtils.getWeatherIconSmallResId(dataDay2.getIcon()));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay2Max, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay2.getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay2Min, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay2.getTemperatureMin()))));
                    DataDay dataDay3 = weatherEntity.getDaily().getData().get(2);
                    remoteViews.setTextViewText(R.id.widgetTitleDay3, WeatherUtils.formatTimeInZone(dataDay3.getTime() * 1000L, timezone
                            , "EEE").toUpperCase());
                    remoteViews.setImageViewResource(R.id.widgetImageViewDay3, WeatherUtils.getWeatherIconSmallResId(dataDay3.getIcon()));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay3Max, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay3.getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay3Min, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay3.getTemperatureMin()))));
                    DataDay dataDay4 = weatherEntity.getDaily().getData().get(3);
                    remoteViews.setTextViewText(R.id.widgetTitleDay4, WeatherUtils.formatTimeInZone(dataDay4.getTime() * 1000L, timezone
                            , "EEE").toUpperCase());
                    remoteViews.setImageViewResource(R.id.widgetImageViewDay4, WeatherUtils.getWeatherIconSmallResId(dataDay4.getIcon()));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay4Max, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay4.getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay4Min, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay4.getTemperatureMin()))));
                } else {
                    remoteViews.setTextViewText(R.id.widgetTitleDay1, context.getResources().getString(R.string.today).toUpperCase());
                    remoteViews.setImageViewResource(R.id.widgetImageViewDay1, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay1Max, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay1Min, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())));
                    String timezone = weatherEntity.getTimezone();
                    DataDay dataDay2 = weatherEntity.getDaily().getData().get(1);
                    remoteViews.setTextViewText(R.id.widgetTitleDay2, WeatherUtils.formatTimeInZone(dataDay2.getTime() * 1000L, timezone
                            , "EEE").toUpperCase());
                    remoteViews.setImageViewResource(R.id.widgetImageViewDay2, WeatherUtils.getWeatherIconSmallResId(dataDay2.getIcon()));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay2Max, "" + WeatherUtils.formatNumber(Math.round(dataDay2.getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay2Min, "" + WeatherUtils.formatNumber(Math.round(dataDay2.getTemperatureMin())));
                    DataDay dataDay3 = weatherEntity.getDaily().getData().get(2);
                    remoteViews.setTextViewText(R.id.widgetTitleDay3, WeatherUtils.formatTimeInZone(dataDay3.getTime() * 1000L, timezone
                            , "EEE").toUpperCase());
                    remoteViews.setImageViewResource(R.id.widgetImageViewDay3, WeatherUtils.getWeatherIconSmallResId(dataDay3.getIcon()));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay3Max, "" + WeatherUtils.formatNumber(Math.round(dataDay3.getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay3Min, "" + WeatherUtils.formatNumber(Math.round(dataDay3.getTemperatureMin())));
                    DataDay dataDay4 = weatherEntity.getDaily().getData().get(3);
                    remoteViews.setTextViewText(R.id.widgetTitleDay4, WeatherUtils.formatTimeInZone(dataDay4.getTime() * 1000L, timezone
                            , "EEE").toUpperCase());
                    remoteViews.setImageViewResource(R.id.widgetImageViewDay4, WeatherUtils.getWeatherIconSmallResId(dataDay4.getIcon()));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay4Max, "" + WeatherUtils.formatNumber(Math.round(dataDay4.getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.widgetTextViewDay4Min, "" + WeatherUtils.formatNumber(Math.round(dataDay4.getTemperatureMin())));
                }
                // Ask for fresh data once the cached data is at least 30 minutes old
                if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= (30 * 60 * 1000)) {
                    // The threshold is 1,800,000 ms. Data updated 1,900,000 ms ago triggers a
                    // refresh, while data updated 1,000,000 ms ago does not. Either way, the
                    // cached values above are still drawn.
                    requestRefresh(context, address);
                }
            } else {
                // With no data, the text actions are never added. Because updateAppWidget replaces
                // the whole view set, the widget shows the layout's own defaults. A refresh is
                // skipped when this key is already listed in refreshingWidgets.
                if (!WidgetCache.refreshingWidgets.contains(locationKey)) {
                    requestRefresh(context, address);
                }
            }
        }
        // Unlike the no-address tap in updateWidget, this intent also passes the formatted
        // address. The action again carries the widget id to keep each widget's PendingIntent
        // separate.
        weatherIntent = new Intent(context, SettingActivity.class);
        weatherIntent.setAction(String.valueOf(appWidgetId));
        weatherIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        weatherIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.widgetMainLayout, PendingIntent.getActivity(context, 0,
                weatherIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Boolean.parseBoolean returns true only for "true", ignoring case, and returns false for null
     * or any other text. A missing key therefore means 24h time, Celsius and mile/h.
     */
    public void loadPreferences(Context context) {
        if (Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeSystem = "12h";
        } else {
            timeSystem = "24h";
        }

        if (Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureSystem = "F";
        } else {
            temperatureSystem = "C";
        }
        if (Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_KM_DISTANCE", context))) {
            speedSystem = "km/h";
        } else {
            speedSystem = "mile/h";
        }
    }

    /**
     * Hands the address to WidgetService in a marked intent. The service does the actual loading;
     * this method only starts it.
     */
    public void requestRefresh(Context context, Address selectedAddress) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", selectedAddress);
        WidgetService.startWork(context, intent);
    }

    /**
     * Called when the first instance of this provider is placed. It records the provider's class
     * name before starting the service, and any exception from the start is ignored.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        preferenceHelper.setWidgetProviderName(context, getClass().getName());
        try {
            WidgetService.startWork(context, new Intent(context, WidgetService.class));
        } catch (Exception ignored) {
        }
    }

    /**
     * Called when the last instance is removed. The name is deleted outside the try, so it is
     * removed even if clearing the cache or stopping the service throws.
     */
    @Override
    public void onDisabled(Context context) {
        preferenceHelper.deleteWidgetProviderName(context, getClass().getName());
        try {
            WidgetCache.clearCache(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class))
                context.stopService(new Intent(context, WidgetService.class));
        } catch (Exception ignored) {
        }
        super.onDisabled(context);
    }

    /**
     * Preferences are loaded before the loop so that temperatureSystem is set before any fetch
     * started here completes.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        loadPreferences(context);
        // Each id gets its own try, so a failure while setting up one widget does not stop the
        // rest. Errors inside the fetch task happen later on another path and are not caught here.
        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ignored) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts, such as update, enabled and
     * disabled, to the methods above. The custom actions are then read from the extras.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String action = "";
            // Stays -1 when the broadcast carries no widget id. The id is then passed as it is to
            // the navigator and the cache.
            int id = -1;
            if (extras.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION")) {
                String str = extras.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", "");
                action = String.valueOf(str);
            }
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // An empty action means the broadcast carried no custom action, so nothing more
            // happens. The action names are distinct, so at most one of the branches below runs.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + id + "]: " + action);
                if (navigator == null) {
                    navigator = new WidgetNavigator();
                }
                if (action.equals("WIDGET_NEXT")) {
                    navigator.showNextAddress(context, id);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    navigator.showPreviousAddress(context, id);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // Removing the key lets populateViews request data again for this location
                    // even while it has none. Otherwise the refreshingWidgets check would suppress
                    // that request.
                    String locationKey = WidgetCache.getWidgetAddressId(context, id);
                    if (WidgetCache.refreshingWidgets.contains(locationKey))
                        WidgetCache.refreshingWidgets.remove(locationKey);
                    WidgetCache.setWidgetAddressId(id, locationKey);
                    WeatherUtils.refreshWidgets(context);
                    // The address is found again from the stored key because the broadcast carries
                    // only the widget id. If no saved address matches, widgets are still redrawn,
                    // but no service refresh is requested.
                    Address selectedAddress = findAddress(context, locationKey);
                    if (selectedAddress != null)
                        requestRefresh(context, selectedAddress);
                }
            }
        }
    }

    /**
     * Returns the first saved address whose coordinates equal those in the key, or null when none
     * matches. It also returns null when the list or key cannot be read, for example a null key or
     * one without a comma, in which case the exception is logged.
     */
    public Address findAddress(Context context, String id) {
        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            // The escaped comma matches a plain comma. For example, "48.85,2.35" parses to
            // latitude 48.85 and longitude 2.35.
            String[] pair = id.split("\\,");
            double lat = Double.parseDouble(pair[0]);
            double lng = Double.parseDouble(pair[1]);
            for (int i = 0; i < addressList.size(); i++) {
                try {
                    // Compares doubles exactly, so the key must parse back to the very values
                    // stored on the address. An entry that throws while being read is skipped
                    // rather than ending the search.
                    if (addressList.get(i).getGeometry().getLocation().getLat() == lat
                            && addressList.get(i).getGeometry().getLocation().getLng() == lng) {
                        return addressList.get(i);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }
}
