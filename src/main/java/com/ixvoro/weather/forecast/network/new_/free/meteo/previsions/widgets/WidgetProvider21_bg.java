/*
 * Drives the weather widget for this provider. onUpdate reads unit preferences and runs
 * updateWidget for every widget id; updateWidget either links the widget to SettingActivity or
 * starts a WeatherUpdateTask. That task loads weather on a worker thread and passes it to
 * updateViews, which writes time, icon and temperature and pushes the views. onReceive handles
 * next, previous and refresh actions carried in extras, while onEnabled and onDisabled record the
 * provider name and start or stop WidgetService. dataLoader, the unit fields and the single
 * updateTask slot are shared across all widgets of this instance.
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
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateTimeHelper;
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

public class WidgetProvider21_bg extends AppWidgetProvider {
    /**
     * Built on first use by updateWidget or onReceive, since either can run first.
     */
    private WidgetNavigator dataLoader;
    /**
     * Set by loadPreferences and read when a task completes in updateViews; "C" converts the
     * fetched reading, any other value shows it unconverted.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private String distanceUnit = "km/h";
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Update widget
     *
     * @param context   context
     * @param appWidget appWidget
     * @param widgetId  widgetId
     */
    public void updateWidget(Context context, AppWidgetManager appWidget, int widgetId) {

        if (dataLoader == null)
            dataLoader = new WidgetNavigator();

        // Null means no address is set for this widget, so only the settings link is pushed.
        Address addressEntity = dataLoader.selectAddress(context, 0, widgetId);

        // A fresh RemoteViews each time, because updateAppWidget replaces the widget's full view
        // state and every push must resend all views and the click handler.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_21);

        if (addressEntity == null) {
            Intent configIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as action keeps each widget's PendingIntent separate: matching
            // ignores extras but compares actions, and every widget uses request code 0.
            configIntent.setAction(String.valueOf(widgetId));
            // NEW_TASK is required when starting an activity outside an activity context;
            // CLEAR_TASK makes the settings screen start in a cleared task.
            configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.layoutTouchable, configPendingIntent);
            appWidget.updateAppWidget(widgetId, updateViews);
        } else {
            // A new task for a widget cancels that widget's old one, and a cancelled AsyncTask
            // skips onPostExecute, so it never pushes views. Other widgets' tasks run on.
            synchronized (this) {
                Address address = addressEntity;

                String location = WeatherUtils.joinPair(
                        address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng());

                // Since updateTask keeps only the newest task, this widget's earlier task is
                // cancelled only while no other widget has started one since.
                if (updateTask != null && updateTask.widgetId == widgetId) {
                    updateTask.cancel(true);
                }

                updateTask = new WeatherUpdateTask(context, appWidget, widgetId, updateViews,
                        address, location);

                // The argument is not used; fetchWeather ignores its params.
                updateTask.execute("");
            }
        }
    }

    /**
     * Newest task started for any widget; touched only inside the synchronized block.
     */
    WeatherUpdateTask updateTask;

    /**
     * Carries one widget's views, address and location key to the worker thread and back; each
     * instance can be executed only once.
     */
    private class WeatherUpdateTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidget;
        private int widgetId;
        private RemoteViews updateViews;
        private Address address;
        private String location;

        public WeatherUpdateTask(Context context, AppWidgetManager appWidget, int widgetId,
                                 RemoteViews updateViews, Address address, String location) {
            this.context = context;
            this.appWidget = appWidget;
            this.widgetId = widgetId;
            this.updateViews = updateViews;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Worker thread, so the loader's fetch does not block the main thread.
            return fetchWeather(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Main thread; a null result is shown as empty fields and starts a refresh.
            showWeather(weatherEntity);
        }

        protected WeatherEntity fetchWeather(String... params) {
            return dataLoader.fetchWeather(context, location);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            updateViews(context, appWidget, widgetId, updateViews, address, location, weatherEntity);
        }
    }

    private void updateViews(Context context, AppWidgetManager appWidget, int widgetId,
                             RemoteViews updateViews, Address address, String location,
                             WeatherEntity weatherEntity) {

        SimpleDateFormat fmt = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());
        String strDate = fmt.format(Calendar.getInstance().getTime());

        // Raw zone offset plus daylight savings when active, e.g. 3 600 000 + 3 600 000 = 7 200
        // 000 ms for UTC+2.
        int offsetMillis = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offsetMillis += TimeZone.getDefault().getDSTSavings();
        }

        // Written first so a clock shows even without weather data; replaced below when data
        // exists.
        updateViews.setTextViewText(R.id.txtTime, DateTimeHelper.formatTime(System.currentTimeMillis(),
                offsetMillis).toUpperCase());

        if (weatherEntity != null) {
            int entityOffsetMillis;
            try {
                // Offset in hours, possibly fractional: "-3.5" gives -3.5 × 3 600 000 = -12 600
                // 000 ms. Null or bad input throws, is logged and falls back to 0.
                float offset = Float.parseFloat(weatherEntity.getOffset());
                entityOffsetMillis = (int) (offset * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                entityOffsetMillis = 0;
            }

            // The location's offset is shown where it differs from the device's
            int displayOffsetMillis = entityOffsetMillis != offsetMillis ? entityOffsetMillis : offsetMillis;

            updateViews.setTextViewText(R.id.txtTime, DateTimeHelper.formatTime(System.currentTimeMillis(),
                    displayOffsetMillis).toUpperCase());

            updateViews.setImageViewResource(R.id.imageCurrentIcon, WeatherUtils.getWeatherIconSmallResId(weatherEntity.getCurrently().getIcon()));

            // The reading is Fahrenheit, as only this branch converts: 50 °F gives 10 °C after
            // rounding.
            if (temperatureUnit.equals("C")) {
                updateViews.setTextViewText(R.id.txtCurrentTemp, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity.getCurrently().getTemperature()))));
                updateViews.setTextViewText(R.id.txtCurrenTemperatureUnit, "o");
            } else {
                updateViews.setTextViewText(R.id.txtCurrentTemp, "" + WeatherUtils.formatNumber(Math.round(weatherEntity.getCurrently().getTemperature())));
                updateViews.setTextViewText(R.id.txtCurrenTemperatureUnit, "o");
            }

            // 1 800 000 ms is 30 minutes; older data stays on screen but a refresh is requested.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                startWidgetService(context, address);
            }
        } else {
            // Locations in WidgetCache.refreshingWidgets get no second service start here;
            // WIDGET_REFRESH removes the entry to allow another.
            if (!WidgetCache.refreshingWidgets.contains(location)) {
                startWidgetService(context, address);
            }
            updateViews.setImageViewResource(R.id.imageCurrentIcon, WeatherUtils.getWeatherIconSmallResId(""));
            updateViews.setTextViewText(R.id.txtCurrentTemp, "");
            updateViews.setTextViewText(R.id.txtCurrenTemperatureUnit, "");
        }
        // Rebuilt on every push with the formatted address as an extra for the settings screen.
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(widgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.layoutTouchable, configPendingIntent);
        appWidget.updateAppWidget(widgetId, updateViews);
    }

    /**
     * parseBoolean is true only for "true" in any case, so a missing value means 24h, Celsius and
     * mile/h.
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
            distanceUnit = "km/h";
        } else {
            distanceUnit = "mile/h";
        }
    }

    public void startWidgetService(Context context, Address address) {
        // The Address goes in as an extra, which putExtra allows only for a Serializable or
        // Parcelable type.
        Intent widgetUpdate = new Intent(context, WidgetService.class);
        widgetUpdate.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        widgetUpdate.putExtra("ADDRESS_ENTITY", address);

        WidgetService.startWork(context, widgetUpdate);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Stores the provider class name; onDisabled removes it.
        preferenceHelper.setWidgetProviderName(context, getClass().getName());
        try {
            WidgetService.startWork(context, new Intent(context, WidgetService.class));
        } catch (Exception e) {

        }
    }

    @Override
    public void onDisabled(Context context) {
        preferenceHelper.deleteWidgetProviderName(context, getClass().getName());
        try {
            // Runs when the last widget of this provider goes away: cache cleared, service stopped
            // if running.
            WidgetCache.clearCache(context);

            if (WeatherUtils.isServiceRunning(context, WidgetService.class))
                context.stopService(new Intent(context, WidgetService.class));
        } catch (Exception e) {

        }
        super.onDisabled(context);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One preference read per update batch, before any task starts.
        loadPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            try {
                // A failure is logged and the loop moves on, so other widgets still update.
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super first, so standard broadcasts still dispatch to onUpdate, onEnabled and
        // onDisabled.
        super.onReceive(context, intent);

        if (intent == null) {
            return;
        }

        if (intent.getExtras() == null) return;

        Bundle extras = intent.getExtras();
        String action = "";
        // Remains -1 if no widget id extra is present.
        int appWidgetId = -1;

        if (extras.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION")) {
            action = String.valueOf(extras.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", ""));
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);

            if (dataLoader == null)
                dataLoader = new WidgetNavigator();

            // Only one of these three branches can match a given action.
            if (action.equals("WIDGET_NEXT")) {
                dataLoader.showNextAddress(context, appWidgetId);
            }

            if (action.equals("WIDGET_PREVIOUS")) {
                dataLoader.showPreviousAddress(context, appWidgetId);
            }

            if (action.equals("WIDGET_REFRESH")) {
                String addressId = WidgetCache.getWidgetAddressId(context, appWidgetId);
                // Dropping the id re-enables the null-data service start in updateViews for this
                // location.
                if (WidgetCache.refreshingWidgets.contains(addressId)) {
                    WidgetCache.refreshingWidgets.remove(addressId);
                }
                WidgetCache.setWidgetAddressId(appWidgetId, addressId);
                WeatherUtils.refreshWidgets(context);
                // A null address, from an unknown or malformed id, means no service start.
                Address address = findAddress(context, addressId);
                if (address != null) {
                    startWidgetService(context, address);
                }
            }
        }
    }

    /**
     * Parses "lat,lng" from the id, e.g. "40.71,-74.0" gives 40.71 and -74.0, and returns the
     * first stored address with exactly equal coordinates. Any parse error, a missing second part
     * or no match yields null.
     */
    public Address findAddress(Context context, String addressId) {
        try {
            List<Address> addresssEntities = ApplicationModules.getAddressList(context);
            String[] separated = addressId.split("\\,");
            double latitude = Double.parseDouble(separated[0]);
            double longitude = Double.parseDouble(separated[1]);

            for (int i = 0; i < addresssEntities.size(); i++) {
                // An entry lacking geometry is skipped instead of ending the search.
                try {
                    if (addresssEntities.get(i).getGeometry().getLocation().getLat() == latitude &&
                            addresssEntities.get(i).getGeometry().getLocation().getLng() ==
                                    longitude) {

                        return addresssEntities.get(i);
                    }
                } catch (Exception e) {

                }

            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return null;
    }
}
