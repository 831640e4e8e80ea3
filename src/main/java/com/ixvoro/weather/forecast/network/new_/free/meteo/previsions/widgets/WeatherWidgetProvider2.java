/*
 * Drives a home-screen weather widget. Each update picks the widget's saved address, loads its
 * weather on a background task, and fills a RemoteViews with the date, time, summary, icon and
 * temperature. When no address exists, it shows a placeholder that opens the settings screen
 * instead. onUpdate calls loadPreferences before any widget is drawn, copying the unit and
 * time-format choices into instance fields. Button taps come back as broadcasts to this same
 * class, carrying an action extra that onReceive routes to WidgetNavigator or to a refresh through
 * WidgetService. Per-widget address choices and refresh state live in WidgetCache, which the
 * navigator also reads and writes.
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

public class WeatherWidgetProvider2 extends AppWidgetProvider {
    /**
     * Display settings read by populateViews and buildPlaceholderViews; they keep these defaults
     * until loadPreferences runs.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private String windSpeedUnit = "km/h";
    /**
     * Created lazily in updateWidget and onReceive; WeatherLoadTask reads it on its background
     * thread, so it must be set before a task starts.
     */
    private WidgetNavigator navigator;

    private int addressCount = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        addressCount = ApplicationModules.getAddressList(context).size();
        // Preferences must load first so every widget in this pass is drawn with the current time
        // format and temperature unit.
        loadPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            // A failure on one widget is swallowed so the remaining IDs still get drawn.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ex) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Resolves the widget's address, then either draws the placeholder at once or starts an
     * asynchronous load whose result populateViews draws later; nothing is pushed for a found
     * address until that task finishes.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        // The position stored by next/previous (none: the first saved address).
        Address address = navigator.selectAddress(context, WidgetCache.getWidgetAddressPosition(context, appWidgetId), appWidgetId);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_weather2);
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
        } else {
            synchronized (this) {
                // The key joins the address's latitude and longitude into one string;
                // findAddressByLocation later splits such a key on the comma, so it is expected in
                // "lat,lng" form.
                String key = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                // doInBackground ignores the string argument; the task carries everything it needs
                // in its fields.
                new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, address, key).execute("");
            }
        }
    }

    /**
     * Each preference is stored as a string and parsed as a boolean, so a missing or non-"true"
     * value falls to the second branch: 24h time, Celsius and mile/h.
     */
    public void loadPreferences(Context context) {
        // Time format
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        // Temperature unit
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context))) {
            windSpeedUnit = "km/h";
        } else {
            windSpeedUnit = "mile/h";
        }
    }

    /**
     * Shown when there is no address to display: only the current date and time, plus a tap target
     * that opens the settings screen for this widget.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_weather_place_holder);
        String tvDate = DateFormatter.formatCurrentDate(context, "EEE") + " " + DateFormatter.getCurrentDateText(context);
        rv.setTextViewText(R.id.tvDate, tvDate);
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tvTime, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            rv.setTextViewText(R.id.tvTime, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent settingsIntent = new Intent(context, SettingActivity.class);
        // An action unique to the widget ID keeps each widget's PendingIntent distinct, since
        // PendingIntent matching ignores extras; with request code 0 and FLAG_UPDATE_CURRENT,
        // identical intents would share one PendingIntent carrying the last widget's extras.
        settingsIntent.setAction(String.valueOf(appWidgetId));
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent settingsPending = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rlApp, settingsPending);
        return rv;
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Runs when the first instance of this widget is placed: records this provider's class
        // name in preferences and starts WidgetService, ignoring any failure to start it.
        PreferenceHelper.setWidgetProviderName(context, getClass().getName());
        try {
            WidgetService.startWork(context, new Intent(context, WidgetService.class));
        } catch (Exception ex) {

        }

    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed: the name is cleared, the per-widget JSON and
        // in-memory caches are wiped, and the service is stopped only if it is running.
        PreferenceHelper.deleteWidgetProviderName(context, getClass().getName());
        try {
            WidgetCache.clearCache(context);
            if (WeatherUtils.isServiceRunning(context,
                    WidgetService.class)) {
                final Intent intent = new Intent(context, WidgetService.class);
                context.stopService(intent);
            }
        } catch (Exception ex) {
        }
        super.onDisabled(context);
    }

    /**
     * Builds a broadcast back to this provider for a button tap. The action string is sent twice:
     * as an extra that onReceive reads, and joined with the widget ID as the intent action. For
     * example, "WIDGET_NEXT" and ID 7 give "WIDGET_NEXT7", so every button of every widget gets
     * its own PendingIntent.
     */
    private PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The WIDGET_REFRESH extra and the Address travel to WidgetService, which does the reload.
     */
    public void startWidgetService(Context context, Address addressEntity) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", addressEntity);
        WidgetService.startWork(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts to onUpdate, onEnabled
        // and onDisabled; the code below reacts only to this provider's own button intents.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            // Stays -1 if the extra is absent; an extra present without an int value reads as
            // INVALID_APPWIDGET_ID.
            int appWidgetId = -1;
            if (bundle.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", ""));
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // An intent without the action extra, such as a system update, leaves action empty and
            // is ignored here.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (navigator == null) {
                    navigator = new WidgetNavigator();
                }
                // Only the stored position changes here; the navigator then triggers a widget
                // refresh so the new address is drawn.
                if (action.equals("WIDGET_NEXT")) {
                    navigator.showNextAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    navigator.showPreviousAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // The widget's current address key comes from the persisted JSON, or is an
                    // empty string if none is saved.
                    String location = WidgetCache.getWidgetAddressId(context, appWidgetId);
                    // Dropping the key from refreshingWidgets lets populateViews start a load for
                    // this address again when weather is missing.
                    if (WidgetCache.refreshingWidgets.contains(location))
                        WidgetCache.refreshingWidgets.remove(location);
                    // Storing a non-empty key marks the widget as refreshing, so populateViews
                    // swaps the refresh button for the loading indicator until the entry is
                    // blanked.
                    WidgetCache.setWidgetAddressId(appWidgetId, location);
                    WeatherUtils.refreshWidgets(context);
                    // A key that matches no saved address, including an empty one, yields null and
                    // no service start.
                    Address addressEntity = findAddressByLocation(context, location);
                    if (addressEntity != null)
                        startWidgetService(context, addressEntity);
                }
            }
        }
    }

    /**
     * Parses a "lat,lng" key and returns the first saved address whose coordinates exactly equal
     * both values. A malformed key is logged and a bad entry is skipped; either way the result is
     * null if nothing matches.
     */
    public Address findAddressByLocation(Context context, String location) {
        try {
            List<Address> address = ApplicationModules.getAddressList(context);
            String[] latLng = location.split("\\,");
            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);
            for (int i = 0; i < address.size(); i++) {
                try {
                    if (address.get(i).getGeometry().getLocation().getLat() == lat &&
                            address.get(i).getGeometry().getLocation().getLng() == lng) {
                        return address.get(i);
                    }
                } catch (Exception ex) {

                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return null;
    }
    /**
     * Fills the views with the clock and the weather for the current local hour, wires the buttons
     * and pushes the result. It runs on the main thread from WeatherLoadTask.onPostExecute.
     */
    private void populateViews(Context context,
                              AppWidgetManager appWidgetManager,
                              int appWidgetId, RemoteViews rv,
                              Address addressEntity, String key, WeatherEntity weatherEntity) {

        boolean refreshNeeded = false;
        String tvDate = DateFormatter.formatCurrentDate(context, "EEE") + " " + DateFormatter.getCurrentDateText(context);
        // Local offset from UTC in milliseconds, with daylight saving added when now falls inside
        // it; a +1h zone in summer gives 3600000 + 3600000 = 7200000.
        int gmDate = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            gmDate = gmDate + TimeZone.getDefault().getDSTSavings();
        }
        String tvTime = DateFormatter.formatCurrentTime(gmDate, "HH:mm");
        if (timeFormat.equals("12h")) {
            tvTime = DateFormatter.formatCurrentTime(gmDate, "hh:mm a");
        }
        // Set Date and Time
        rv.setTextViewText(R.id.tvTime, tvTime);
        rv.setTextViewText(R.id.tvDate, tvDate);
        rv.setTextViewText(R.id.tvAddress, addressEntity.getFormatted_address());
        if (weatherEntity != null) {
            // Get Offset time
            int gmListHour;
            try {
                // The offset string is in hours, so "5.5" becomes 5.5 * 60 * 60 * 1000 = 19800000
                // ms; an unparsable value falls back to 0.
                gmListHour = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception ex) {
                DebugLog.loge(ex);
                gmListHour = 0;
            }
            // Whatever the parsed offset, the device's own offset is used from here on, so the
            // hour matching below is in device-local time.
            if (gmListHour != gmDate) {
                gmListHour = gmDate;
            }
            String tvTime2 = DateFormatter.formatCurrentTime(gmListHour, "HH:mm");
            if (timeFormat.equals("12h")) {
                tvTime2 = DateFormatter.formatCurrentTime(gmListHour, "hh:mm a");
            }
            // The yyMMddHH pattern keeps year through hour, so any two instants in the same local
            // hour compare equal; weather timestamps are in seconds and are scaled to
            // milliseconds.
            String currentDateTime = DateFormatter.formatCurrentTime(gmListHour, "yyMMddHH");
            String widgetDateTime = DateFormatter.formatTime(weatherEntity.getCurrently().getTime() * 1000L, gmListHour, "yyMMddHH");
            // Current conditions are used only while their timestamp still falls in the present
            // hour.
            if ((widgetDateTime != null && currentDateTime != null && currentDateTime
                    .equals(widgetDateTime))) {
                rv.setTextViewText(R.id.tvAddress, addressEntity.getFormatted_address());
                rv.setTextViewText(R.id.tvSummary, WeatherUtils.translateWeatherStatus(weatherEntity.getCurrently().getSummary(), context));
                rv.setImageViewResource(R.id.imvIcon,
                        WeatherUtils.getWeatherIconResId(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    // For Celsius the temperature is treated as Fahrenheit and converted with
                    // fahrenheitToCelsius; for Fahrenheit it is shown rounded as-is.
                    rv.setTextViewText(R.id.tvTemp, "" + Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity.getCurrently().getTemperature())));
                    rv.setTextViewText(R.id.tvTempSign, "O C");
                } else {
                    rv.setTextViewText(R.id.tvTemp, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    rv.setTextViewText(R.id.tvTempSign, "O F");
                }
            } else {
                // Current data is outdated, look for the matching hour in the hourly data
                List<DataHour> dataHour = new ArrayList<>();
                // The hourly list is scanned in order for the first entry in the current local
                // hour; null entries are skipped.
                dataHour = weatherEntity.getHourly().getData();
                boolean found = false;
                DataHour dataHour1 = null;
                for (int i = 0; i < dataHour.size(); i++) {
                    dataHour1 = dataHour.get(i);
                    if (dataHour1 != null) {
                        String compareDateTime = DateFormatter.formatTime(dataHour1.getTime() * 1000L, gmListHour, "yyMMddHH");
                        if (currentDateTime.equals(compareDateTime)) {
                            found = true;
                            break;
                        }
                    }
                }
                // If no hour matches, the summary, icon and temperature keep whatever the layout
                // defines.
                if (found) {
                    rv.setTextViewText(R.id.tvAddress, addressEntity.getFormatted_address());
                    rv.setTextViewText(R.id.tvSummary, WeatherUtils.translateWeatherStatus(dataHour1.getSummary(), context));
                    rv.setImageViewResource(R.id.imvIcon,
                            WeatherUtils.getWeatherIconResId(dataHour1.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        rv.setTextViewText(R.id.tvTemp, "" + Math.round(WeatherUtils.fahrenheitToCelsius(dataHour1.getTemperature())));
                        rv.setTextViewText(R.id.tvTempSign, "O C");
                    } else {
                        rv.setTextViewText(R.id.tvTemp, "" + Math.round(dataHour1.getTemperature()));
                        rv.setTextViewText(R.id.tvTempSign, "O F");
                    }
                    // 30 minutes is 30 * 60 * 1000 = 1800000 ms; older data triggers a background
                    // reload while the hourly value stays on screen.
                    long difference = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                    // Refresh when the data is at least 30 minutes old
                    if (difference >= 1800000L) {
                        startWidgetService(context, addressEntity);
                    }
                }
            }
        } else {
            // With no weather yet, a load starts unless this address key is already listed as
            // refreshing, and the fields show dashes meanwhile.
            if (!WidgetCache.refreshingWidgets.contains(key)) {
                refreshNeeded = true;
                startWidgetService(context, addressEntity);
            }
            rv.setTextViewText(R.id.tvAddress, "--");
            rv.setTextViewText(R.id.tvSummary, "--");
            rv.setImageViewResource(R.id.imvIcon, WeatherUtils.getWeatherIconResId(""));
            rv.setTextViewText(R.id.tvTemp, "");
            rv.setTextViewText(R.id.tvTempSign, "");
        }

        //buttons
        PendingIntent nextPending = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent previousPending = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshPending = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        rv.setOnClickPendingIntent(R.id.btNext, nextPending);
        rv.setOnClickPendingIntent(R.id.btPrevious, previousPending);
        rv.setOnClickPendingIntent(R.id.btRefresh, refreshPending);
        // All three click targets are attached, but next and previous are hidden, so only refresh
        // can be tapped in this layout.
        rv.setViewVisibility(R.id.btNext, View.GONE);
        rv.setViewVisibility(R.id.btPrevious, View.GONE);

        // refresh waiting
        DebugLog.loge( "isWidgetRefreshing: " + WidgetCache.isWidgetRefreshing(appWidgetId));
        // The refresh button and the loading indicator are shown one at a time, never both.
        if (WidgetCache.isWidgetRefreshing(appWidgetId)) {
            rv.setViewVisibility(R.id.btRefresh, View.GONE);
            rv.setViewVisibility(R.id.btLoading, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.btRefresh, View.VISIBLE);
            rv.setViewVisibility(R.id.btLoading, View.GONE);
        }


        // A load started in this pass shows the loading indicator even when WidgetCache does not
        // mark the widget as refreshing.
        if (refreshNeeded) {
            rv.setViewVisibility(R.id.btRefresh, View.GONE);
            rv.setViewVisibility(R.id.btLoading, View.VISIBLE);
        }


        Intent settingsIntent = new Intent(context, SettingActivity.class);
        // The per-widget action keeps each widget's settings PendingIntent distinct, and the
        // formatted address rides along as an extra.
        settingsIntent.setAction(String.valueOf(appWidgetId));
        settingsIntent.putExtra("KEY_LOCATION_WIDGET", addressEntity.getFormatted_address());
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent settingsPending = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rlApp, settingsPending);
        appWidgetManager.updateAppWidget(appWidgetId, rv);

    }
    /**
     * Fetches weather through the navigator off the main thread, then hands the result, which may
     * be null, to populateViews on the main thread together with the RemoteViews created in
     * updateWidget.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews rv;
        private Address addressEntity;
        private String key;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv,
                               Address addressEntity, String key) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.rv = rv;
            this.addressEntity = addressEntity;
            this.key = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // navigator is the outer provider's field, set in updateWidget before this task is
            // started.
            return navigator.fetchWeather(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            populateViews(context, appWidgetManager, appWidgetId, rv,
                    addressEntity, key, weatherEntity);
        }
    }

}
