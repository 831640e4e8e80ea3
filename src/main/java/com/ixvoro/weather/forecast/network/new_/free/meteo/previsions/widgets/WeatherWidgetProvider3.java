/*
 * Drives a home-screen weather widget. onUpdate counts the saved addresses, loads the display
 * preferences, then picks an address for each widget id and either shows a default layout or
 * starts a background task that loads weather and draws the main layout. Drawing shows time, date,
 * address, condition and temperature, and starts a WidgetService refresh when there is no data or
 * older data is shown. Button taps come back as broadcasts to this class, and onReceive routes
 * them by an extra holding the action name. The unit and format fields are set by loadSettings and
 * read while drawing, so loadSettings must run before updateWidget for the preferences to apply.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SettingActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateFormatter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataHour;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherWidgetProvider3 extends AppWidgetProvider {

    /**
     * Created lazily by updateWidget and onReceive. It picks the address for a widget, fetches
     * weather for the async task and moves between addresses.
     */
    private WidgetNavigator weatherLoader;
    /**
     * These defaults hold until loadSettings overwrites them.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private String speedUnit = "km/h";
    /**
     * Number of saved addresses, counted at the start of onUpdate.
     */
    private int addressCount = 0;

    /**
     * Asks weatherLoader for the address at the widget's stored position. With no address it
     * pushes the default layout at once. Otherwise the main layout is drawn later, when the async
     * load finishes.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (weatherLoader == null) {
            weatherLoader = new WidgetNavigator();
        }
        Address address = weatherLoader.selectAddress(context, WidgetCache.getWidgetAddressPosition(context, appWidgetId), appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.main_widget);
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildDefaultViews(context,appWidgetId));
        } else {
            // The lock covers only creating and starting the task. The load and the drawing run
            // afterwards, outside it.
            synchronized (this) {
                // This lat/lng key is handed to the fetch, and drawWidget checks it against
                // WidgetCache.refreshingWidgets.
                String location = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                WeatherLoadTask nowTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, location);
                // The argument array reaches fetchWeather but is ignored there, since the location
                // comes from the task's field.
                nowTask.execute(new String[]{""});
            }
        }
    }

    /**
     * A raw AsyncTask: doInBackground runs off the main thread, onPostExecute runs on it, and the
     * Object result is cast back to WeatherEntity.
     */
    private class WeatherLoadTask extends AsyncTask {

        private Context context;
        private RemoteViews remoteViews;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private String location;
        private Address address;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews remoteViews, Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(Object[] params) {
            // The cast succeeds because execute is given a String[], which arrives here as the
            // same array.
            return fetchWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            WeatherEntity entity = (WeatherEntity) result;
            // A null entity is passed through; drawWidget shows placeholders for it and asks for a
            // refresh.
            onWeatherLoaded(entity);
        }

        protected WeatherEntity fetchWeather(String... params) {

            return weatherLoader.fetchWeather(context, location);
        }

        protected void onWeatherLoaded(WeatherEntity entity) {

            drawWidget(context, appWidgetManager, widgetId, remoteViews, address, location, entity);
        }
    }

    /**
     * Builds the whole main layout for one widget and pushes it. The order is: a time and date
     * header, then weather data or placeholders, then button intents, then refresh-indicator
     * state, then the settings tap target.
     */
    private void drawWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews remoteViews, Address address, String location, WeatherEntity entity) {
        boolean isRefresh = false;
        String date = DateFormatter.formatCurrentDate(context, "EEE") + " " + DateFormatter.getCurrentDateText(context);
        // The device offset includes daylight saving. For example, a zone at UTC+1 in summer gives
        // 3,600,000 + 3,600,000 = 7,200,000 ms.
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        if (tz.inDaylightTime(Calendar.getInstance().getTime()))
            offset += TimeZone.getDefault().getDSTSavings();
        String time = DateFormatter.formatTimeAtOffset(offset, "HH:mm");
        // The 12h pattern replaces the 24h one already computed.
        if (timeFormat.equals("12h")) {
            time = DateFormatter.formatTimeAtOffset(offset, "hh:mm a");
        }
        remoteViews.setTextViewText(R.id.txt_time_widget, time);
        remoteViews.setTextViewText(R.id.txt_date_widget, date);
        remoteViews.setTextViewText(R.id.txt_address_widget, address.getFormatted_address());
        // The default background stays only when no weather icon replaces it below.
        remoteViews.setImageViewResource(R.id.img_tran_widget, R.drawable.bg_xil);
        if (entity != null) {
            int dataOffset;
            try {
                // The entity offset is a number of hours held as a string. For example, "5.5"
                // gives 5.5 × 3,600,000 = 19,800,000 ms, and a parse failure gives 0.
                dataOffset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                dataOffset = 0;
            }
            // The device's own offset is always used for the widget
            if (dataOffset != offset) {
                dataOffset = offset;
            }
            time = DateFormatter.formatTimeAtOffset(dataOffset, "HH:mm");
            if (timeFormat.equals("12h")) {
                time = DateFormatter.formatTimeAtOffset(dataOffset, "hh:mm a");
            }

            // Both keys are cut to the hour, so 14:05 and 14:59 on the same day produce equal
            // keys. The current conditions are used only when their time falls in the device's
            // current hour.
            String currentHourKey = DateFormatter.formatTimeAtOffset(dataOffset, "yyMMddHH");
            String dataHourKey = DateFormatter.formatTimestampAtOffset(entity.getCurrently().getTime() * 1000, dataOffset, "yyMMddHH");

            // When the current conditions are from another hour, or no key can be made, the hourly
            // list is searched for the entry in this hour instead.
            if (dataHourKey == null || !currentHourKey.equals(dataHourKey)) {
                ArrayList<DataHour> hourly = new ArrayList<>();
                boolean isDataTime = false;
                DataHour hourData = null;
                for (int i = 0; i < entity.getHourly().getData().size(); i++) {
                    DataHour h = entity.getHourly().getData().get(i);
                    hourData = h;
                    // Null hourly entries are skipped rather than compared.
                    if (hourData != null) {
                        dataHourKey = DateFormatter.formatTimestampAtOffset(hourData.getTime() * 1000, dataOffset, "yyMMddHH");
                        if (currentHourKey.equals(dataHourKey)) {
                            isDataTime = true;
                            // Setting i to the size ends the loop, so hourData stays on the
                            // matching entry. When nothing matches, isDataTime stays false and
                            // hourData is not read.
                            i = entity.getHourly().getData().size();
                        }
                    }
                }
                // When no hourly entry matches, the condition and temperature views keep what the
                // layout holds, and no refresh is started from this branch.
                if (isDataTime) {
                    remoteViews.setTextViewText(R.id.txt_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.txt_summary_widget, WeatherUtils.translateWeatherStatus(hourData.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.img_condition_widget, WeatherUtils.getWeatherIconResId(hourData.getIcon()));
                    remoteViews.setImageViewResource(R.id.img_tran_widget, WeatherUtils.getWeatherIconLargeResId(hourData.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        // Temperatures are converted with fahrenheitToCelsius for Celsius display.
                        // Math.round rounds halves up, so 20.5 shows as 21 and -20.5 as -20.
                        remoteViews.setTextViewText(R.id.txt_temp_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(hourData.getTemperature())));
                        remoteViews.setTextViewText(R.id.txt_temp_unit_widget, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.txt_temp_widget, "" + Math.round(hourData.getTemperature()));
                        remoteViews.setTextViewText(R.id.txt_temp_unit_widget, "O F");
                    }
                    remoteViews.setImageViewBitmap(R.id.img_addwid, null);


                    // After 30 minutes (1,800,000 ms) since entity.getUpdatedTime(), a refresh is
                    // requested. This age check happens only on the hourly-entry path.
                    if (System.currentTimeMillis() - entity.getUpdatedTime() >= (1000 * 60 * 30)) {
                        startWidgetRefresh(context, address);
                    }
                }
            } else {
                // The current conditions fall in this hour, so they are shown directly, with the
                // same unit handling as the hourly path.
                remoteViews.setTextViewText(R.id.txt_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.txt_summary_widget, WeatherUtils.translateWeatherStatus(entity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.img_condition_widget, WeatherUtils.getWeatherIconResId(entity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.img_tran_widget, WeatherUtils.getWeatherIconLargeResId(entity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.txt_temp_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(entity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.txt_temp_unit_widget, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.txt_temp_widget, "" + Math.round(entity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.txt_temp_unit_widget, "O F");
                }
                remoteViews.setImageViewBitmap(R.id.img_addwid, null);

            }

        } else {

            // With no data, a refresh starts unless this location is already listed as refreshing.
            // isRefresh then forces the progress indicator on below.
            if (!WidgetCache.refreshingWidgets.contains(location)) {
                isRefresh = true;
                startWidgetRefresh(context, address);
            }
            // Placeholders replace the address and weather fields until data arrives.
            remoteViews.setTextViewText(R.id.txt_address_widget, "--");
            remoteViews.setTextViewText(R.id.txt_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.img_condition_widget, WeatherUtils.getWeatherIconResId(""));
            remoteViews.setImageViewResource(R.id.img_tran_widget, WeatherUtils.getWeatherIconLargeResId(""));
            remoteViews.setTextViewText(R.id.txt_temp_widget, "");
            remoteViews.setTextViewText(R.id.txt_temp_unit_widget, "");
        }

        // Each intent carries its own action plus the widget id, so the three buttons of every
        // widget stay distinct PendingIntents.
        PendingIntent pendingIntentNext = createActionIntent(context, widgetId, "WIDGET_NEXT");
        PendingIntent pendingIntentPrevious = createActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingIntentRefresh = createActionIntent(context, widgetId, "WIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.btnWidgetNext, pendingIntentNext);
        remoteViews.setOnClickPendingIntent(R.id.btnWidgetPrevious, pendingIntentPrevious);
        remoteViews.setOnClickPendingIntent(R.id.btnWidgetRefesh, pendingIntentRefresh);

        // Next and previous get click intents but are hidden, so on this layout only refresh can
        // be tapped.
        remoteViews.setViewVisibility(R.id.btnWidgetNext, View.GONE);
        remoteViews.setViewVisibility(R.id.btnWidgetPrevious, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetCache.isWidgetRefreshing(widgetId));
        // Either the refresh button or the progress indicator is visible, depending on
        // WidgetCache's state for this widget.
        if (WidgetCache.isWidgetRefreshing(widgetId)) {
            remoteViews.setViewVisibility(R.id.btnWidgetRefesh, View.GONE);
            remoteViews.setViewVisibility(R.id.prg_loadWidget, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.btnWidgetRefesh, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.prg_loadWidget, View.GONE);
        }
        // A refresh started just above overrides WidgetCache's state, so the progress indicator
        // shows right away.
        if (isRefresh) {
            remoteViews.setViewVisibility(R.id.btnWidgetRefesh, View.GONE);
            remoteViews.setViewVisibility(R.id.prg_loadWidget, View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // Setting the action to the widget id makes the intents of different widgets unequal under
        // Intent.filterEquals, which ignores extras.
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with this address.
        remoteViews.setOnClickPendingIntent(R.id.pn_setting, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Nothing reaches the home screen until this call, so every view change above must come
        // before it.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Each preference is stored as a string. Boolean.parseBoolean returns true only for "true",
     * ignoring case, so a missing value gives 24h, Celsius and mile/h.
     */
    public void loadSettings(Context context) {
        boolean formatTime12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (formatTime12h) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        boolean fahrenheitTemperature = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (fahrenheitTemperature) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        boolean kmDistance = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context));
        if (kmDistance) {
            speedUnit = "km/h";
        } else {
            speedUnit = "mile/h";
        }
    }

    /**
     * Layout shown when no address can be selected. It has only the date, the time in the chosen
     * format and a tap target that opens SettingActivity.
     */
    public RemoteViews buildDefaultViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_default);
        remoteViews.setTextViewText(R.id.txt_date_default, DateFormatter.formatCurrentDate(context, "EEE") + " " + DateFormatter.getCurrentDateText(context));
        remoteViews.setImageViewResource(R.id.img_tran_default, R.drawable.bg_xil);
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.txt_time_default, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.txt_time_default, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Unlike drawWidget, which passes the address text, this intent passes the widget id.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        remoteViews.setOnClickPendingIntent(R.id.pn_setting_default, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteViews;
    }

    /**
     * Builds a broadcast back to this provider class. The action name goes into an extra, which
     * onReceive reads, and into the intent action with the id appended, so "WIDGET_NEXT" for
     * widget 7 becomes "WIDGET_NEXT7". That keeps the PendingIntents apart even though all use
     * request code 0.
     */
    private PendingIntent createActionIntent(Context context, int widgetId, String action) {
        Intent _intent = new Intent(context, getClass());
        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        _intent.putExtra("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", action);
        _intent.setAction(action + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Asks WidgetService to reload weather for one address. The "WIDGET_REFRESH" extra marks the
     * request, and the Address travels inside the intent.
     */
    public void startWidgetRefresh(Context context, Address address) {
        Intent _intent = new Intent(context, WidgetService.class);
        _intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        _intent.putExtra("ADDRESS_ENTITY", address);
        WidgetService.startWork(context, _intent);
    }


    /**
     * Called when the first widget of this provider is placed. It records the provider's class
     * name and starts WidgetService, and any failure while starting is swallowed.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        PreferenceHelper.setWidgetProviderName(context, getClass().getName());
        try {
            Intent intent = new Intent(context, WidgetService.class);
            WidgetService.startWork(context, intent);
        } catch (Exception e) {

        }
    }

    /**
     * Called when the last widget is removed. It deletes the recorded name, clears the widget
     * cache and stops WidgetService if it is running.
     */
    @Override
    public void onDisabled(Context context) {
        PreferenceHelper.deleteWidgetProviderName(context, getClass().getName());
        try {
            // Clear All
            WidgetCache.clearCache(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {

        }
        super.onDisabled(context);
    }

    /**
     * The address count and settings are read once, before any widget is drawn. An exception for
     * one widget is caught, so the remaining ids are still updated.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        addressCount = ApplicationModules.getAddressList(context).size();
        loadSettings(context);
        for (int widgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String action = "";
            // Stays -1 when the broadcast carries no widget id.
            int widgetId = -1;
            if (extras.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION")) {
                action = String.valueOf(extras.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", ""));
            }
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]: " + action);
                if (weatherLoader == null) {
                    weatherLoader = new WidgetNavigator();
                }

                if (action.equals("WIDGET_NEXT")) {
                    // Next and previous only move the stored address through weatherLoader.
                    // Nothing here redraws the widget.
                    weatherLoader.showNextAddress(context, widgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    weatherLoader.showPreviousAddress(context, widgetId);
                }

                if (action.equals("WIDGET_REFRESH")) {
                    // Refresh takes this widget's location key out of refreshingWidgets so that
                    // drawing can request a load again. It stores the key for the widget, redraws
                    // all widgets, and then starts a refresh for the matching address, if one is
                    // found.
                    String location = WidgetCache.getWidgetAddressId(context, widgetId);
                    if (WidgetCache.refreshingWidgets.contains(location)) {
                        WidgetCache.refreshingWidgets.remove(location);
                    }

                    WidgetCache.setWidgetAddressId(widgetId, location);
                    WeatherUtils.refreshWidgets(context);
                    Address address = findAddressByLocation(context, location);
                    if (address != null) {
                        startWidgetRefresh(context, address);
                    }
                }

            }
        }
    }

    /**
     * Splits a "lat,lng" key, for example "48.85,2.35" into 48.85 and 2.35, and returns the first
     * saved address whose coordinates are exactly equal. A null, malformed or unmatched key is
     * logged where it fails and gives null.
     */
    public Address findAddressByLocation(Context context, String location) {
        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            String[] latLng = location.split("\\,");
            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);
            for (int i = 0; i < addressList.size(); i++) {
                try {
                    double address_lat = addressList.get(i).getGeometry().getLocation().getLat();
                    double address_lng = addressList.get(i).getGeometry().getLocation().getLng();
                    if (address_lat == lat && address_lng == lng) {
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
