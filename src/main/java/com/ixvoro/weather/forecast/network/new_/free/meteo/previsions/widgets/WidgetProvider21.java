/*
 * Drives a home-screen weather widget. onUpdate loads unit preferences and calls updateWidget for
 * each widget id; updateWidget either links the widget to SettingActivity or starts a
 * WeatherUpdateTask. That task fetches weather off the main thread and passes it to updateViews,
 * which fills the time, icon and temperature and pushes the views. onReceive handles next,
 * previous and refresh actions sent as extras, and onEnabled/onDisabled register the provider name
 * and start or stop WidgetService. The lazily built dataLoader, the unit fields and the one
 * updateTask slot are shared by every widget this instance updates.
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

public class WidgetProvider21 extends AppWidgetProvider {
    /**
     * Created on first use by either updateWidget or onReceive, because neither path can count on
     * the other having run first.
     */
    private WidgetNavigator dataLoader;
    /**
     * Written by loadPreferences and read only when a task finishes in updateViews, so a
     * preference change shows up after the next onUpdate; "C" converts the fetched reading,
     * anything else shows it unconverted.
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

        // A null result means the widget has no address yet, which sends it down the settings-link
        // branch with no weather shown.
        Address addressEntity = dataLoader.selectAddress(context, 0, widgetId);

        // A fresh RemoteViews per update: updateAppWidget replaces the widget's whole view state,
        // so every push must carry the text, images and click handler again.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_21);
        updateViews.setInt(R.id.layoutTouchable, "setBackgroundColor", context.getResources().getColor(R.color.transparent));

        if (addressEntity == null) {
            Intent configIntent = new Intent(context, SettingActivity.class);
            // The widget id is set as the action so each widget gets its own PendingIntent:
            // matching ignores extras but compares the action, so with request code 0 everywhere a
            // shared action would make FLAG_UPDATE_CURRENT reuse one intent for all widgets.
            configIntent.setAction(String.valueOf(widgetId));
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK with
            // it replaces whatever task the settings screen already had.
            configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.layoutTouchable, configPendingIntent);
            appWidget.updateAppWidget(widgetId, updateViews);
        } else {
            // A new task for a widget cancels that widget's previous one, and a cancelled AsyncTask
            // never reaches onPostExecute, so its views are never pushed. Other widgets' tasks run
            // on.
            synchronized (this) {
                Address address = addressEntity;

                String location = WeatherUtils.joinPair(
                        address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng());

                // updateTask holds only the last task started, so an older task for this widget is
                // found and cancelled only while no other widget has started a task since.
                if (updateTask != null && updateTask.widgetId == widgetId) {
                    updateTask.cancel(true);
                }

                updateTask = new WeatherUpdateTask(context, appWidget, widgetId, updateViews,
                        address, location);

                // The string argument only satisfies execute; fetchWeather ignores its params.
                updateTask.execute("");
            }
        }
    }

    /**
     * Last task started by updateWidget for any widget; read and replaced only inside the
     * synchronized block.
     */
    WeatherUpdateTask updateTask;

    /**
     * Carries one widget's views, address and location key from updateWidget to the background
     * fetch and back to the main thread; each instance runs once, as AsyncTask allows.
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
            // Runs on a worker thread, so the loader's network or disk work stays off the main
            // thread.
            return fetchWeather(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread; a null result is shown as no data and starts a refresh in
            // updateViews.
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

        // Device offset including daylight saving: a raw 3 600 000 ms plus 3 600 000 ms savings
        // while in daylight time gives 7 200 000 ms, i.e. UTC+2.
        int offsetMillis = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offsetMillis += TimeZone.getDefault().getDSTSavings();
        }

        // The device time is set first so the widget still shows a clock when weatherEntity is
        // null; with data it is overwritten below.
        updateViews.setTextViewText(R.id.txtTime, DateTimeHelper.formatTime(System.currentTimeMillis(),
                offsetMillis).toUpperCase());

        if (weatherEntity != null) {
            int entityOffsetMillis;
            try {
                // The offset is read as hours, possibly fractional: "5.5" gives 5.5 × 60 × 60 ×
                // 1000 = 19 800 000 ms. A null or unparsable string throws, is logged and falls
                // back to 0, i.e. UTC.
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

            // The fetched temperature is in Fahrenheit, since only the "C" branch converts: 68.4
            // °F becomes about 20.2 °C and rounds to 20.
            if (temperatureUnit.equals("C")) {
                updateViews.setTextViewText(R.id.txtCurrentTemp, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity.getCurrently().getTemperature()))));
                updateViews.setTextViewText(R.id.txtCurrenTemperatureUnit, "o");
            } else {
                updateViews.setTextViewText(R.id.txtCurrentTemp, "" + WeatherUtils.formatNumber(Math.round(weatherEntity.getCurrently().getTemperature())));
                updateViews.setTextViewText(R.id.txtCurrenTemperatureUnit, "o");
            }

            // 30 × 60 × 1000 = 1 800 000 ms; data this old is still shown, but WidgetService is
            // asked for a refresh.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                startWidgetService(context, address);
            }
        } else {
            // A location already in WidgetCache.refreshingWidgets gets no further service start
            // here; the WIDGET_REFRESH action removes it so a later null result can start one
            // again.
            if (!WidgetCache.refreshingWidgets.contains(location)) {
                startWidgetService(context, address);
            }
            // With no data the icon falls back to the empty-code resource and the temperature
            // fields are blanked.
            updateViews.setImageViewResource(R.id.imageCurrentIcon, WeatherUtils.getWeatherIconSmallResId(""));
            updateViews.setTextViewText(R.id.txtCurrentTemp, "");
            updateViews.setTextViewText(R.id.txtCurrenTemperatureUnit, "");
        }
        // Same per-widget action rule as in updateWidget, but this intent also carries the
        // formatted address so the settings screen knows the widget's location.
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
     * Boolean.parseBoolean is true only for "true" in any case, so a missing or other value
     * selects 24h, Celsius and mile/h.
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
        // The service gets a refresh marker plus the Address itself; putExtra accepts it only
        // because Address is Serializable or Parcelable.
        Intent widgetUpdate = new Intent(context, WidgetService.class);
        widgetUpdate.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        widgetUpdate.putExtra("ADDRESS_ENTITY", address);

        WidgetService.startWork(context, widgetUpdate);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Records this provider's class name so it can be found later; onDisabled deletes the same
        // entry.
        preferenceHelper.setWidgetProviderName(context, getClass().getName());
        try {
            // Started with no extras when the first widget of this provider is added.
            WidgetService.startWork(context, new Intent(context, WidgetService.class));
        } catch (Exception e) {

        }
    }

    @Override
    public void onDisabled(Context context) {
        preferenceHelper.deleteWidgetProviderName(context, getClass().getName());
        try {
            // Clears the widget cache and stops the service once the last widget of this provider
            // is removed.
            WidgetCache.clearCache(context);

            if (WeatherUtils.isServiceRunning(context, WidgetService.class))
                context.stopService(new Intent(context, WidgetService.class));
        } catch (Exception e) {

        }
        super.onDisabled(context);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences are loaded once, before any task is started for this batch of widget ids.
        loadPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            try {
                // Each widget is wrapped separately so one failing widget does not stop the others
                // from updating.
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so standard widget broadcasts still reach onUpdate, onEnabled and
        // onDisabled; custom actions are then read from the extras.
        super.onReceive(context, intent);

        if (intent == null) {
            return;
        }

        if (intent.getExtras() == null) return;

        Bundle extras = intent.getExtras();
        String action = "";
        // Stays -1 when the broadcast carries no widget id.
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

            // The action holds a single value, so at most one of these three branches runs.
            if (action.equals("WIDGET_NEXT")) {
                dataLoader.showNextAddress(context, appWidgetId);
            }

            if (action.equals("WIDGET_PREVIOUS")) {
                dataLoader.showPreviousAddress(context, appWidgetId);
            }

            if (action.equals("WIDGET_REFRESH")) {
                String addressId = WidgetCache.getWidgetAddressId(context, appWidgetId);
                // Removing the id lets the null-data path in updateViews start the service again
                // for this location.
                if (WidgetCache.refreshingWidgets.contains(addressId)) {
                    WidgetCache.refreshingWidgets.remove(addressId);
                }
                WidgetCache.setWidgetAddressId(appWidgetId, addressId);
                // Redraws the widgets before the service is started, so they show current state at
                // once.
                WeatherUtils.refreshWidgets(context);
                Address address = findAddress(context, addressId);
                if (address != null) {
                    startWidgetService(context, address);
                }
            }
        }
    }

    /**
     * Splits the id at the comma into latitude and longitude, e.g. "48.85,2.35" gives 48.85 and
     * 2.35. It returns the first stored address whose coordinates are exactly equal. Null comes
     * back when nothing matches, a part fails to parse or there is no second part.
     */
    public Address findAddress(Context context, String addressId) {
        try {
            List<Address> addresssEntities = ApplicationModules.getAddressList(context);
            String[] separated = addressId.split("\\,");
            double latitude = Double.parseDouble(separated[0]);
            double longitude = Double.parseDouble(separated[1]);

            for (int i = 0; i < addresssEntities.size(); i++) {
                // Per-entry guard: an address lacking geometry or location is skipped and the
                // search goes on.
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
