/*
 * Drives a home-screen weather widget by choosing the address each widget shows, loading that
 * address's weather off the main thread, and filling a RemoteViews layout with the clock, date,
 * place name, condition and temperature. When no address can be chosen, a loading layout is shown
 * instead. onUpdate reads the clock and unit preferences first and then updates each widget id, so
 * the fields those preferences set are ready before any view is built. Taps on the next, previous
 * and refresh buttons return as broadcasts to onReceive, which routes them through the shared
 * WidgetNavigator or asks WidgetTransService for fresh data. WidgetCache is consulted for each
 * widget's address position, its address id and the set of addresses already being refreshed.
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
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ForecastWidgetProvider extends AppWidgetProvider {

    /**
     * Either "C" or "F", set by loadPreferences. With "C" the displayed value goes through
     * fahrenheitToCelsius, so the fetched temperatures are treated as Fahrenheit; with "F" they
     * are only rounded.
     */
    private String temperatureUnit   = "C";

    /**
     * Either "12h" or "24h". It picks "hh:mm a" or "HH:mm" in both the forecast and loading
     * layouts, and stays "12h" until loadPreferences runs.
     */
    private String timeFormat        = "12h";

    /**
     * Becomes "km/h" when KEY_KM_DISTANCE parses as true, otherwise "mile/h".
     */
    private String distanceUnit      = "km/h";

    /**
     * Set in onUpdate to the size of the saved address list.
     */
    private int    addressCount      = 0;

    /**
     * Created lazily by updateWidget or onReceive and shared with WeatherLoadTask, which calls
     * fetchWeather on it from the background thread.
     */
    private WidgetNavigator addressNavigator;

    /**
     * Resolves the address at the widget's stored position. With no address it pushes the loading
     * layout at once and returns. Otherwise it builds the address id from latitude and longitude
     * and starts a WeatherLoadTask, so the widget only changes later, in onPostExecute, after this
     * method has returned.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (addressNavigator == null) {
            addressNavigator = new WidgetNavigator();
        }
        Address addressEntity = addressNavigator.selectAddress(context, WidgetCache.getWidgetAddressPosition(context, appWidgetId), appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_forecast_layout);
        if (addressEntity == null) {
            remoteViews = createLoadingViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            return;
        }
        // The lock covers only building the id and starting the task; the fetch itself runs on the
        // task's thread outside it.
        synchronized (this) {
            String addressId = WeatherUtils.joinPair(addressEntity.getGeometry().getLocation().getLat(),
                    addressEntity.getGeometry().getLocation().getLng());
            new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, addressEntity, addressId).execute(new String[]{""});
        }
    }

    /**
     * Raw AsyncTask that fetches a WeatherEntity in doInBackground and, back on the main thread,
     * casts the result and hands it to updateWidgetViews along with the values captured at
     * creation. A null result still reaches updateWidgetViews and takes its placeholder branch.
     */
    private class WeatherLoadTask extends AsyncTask{

        private Context          context;

        private AppWidgetManager appWidgetManager;

        private int              appWidgetId;

        private RemoteViews      remoteViews;

        private Address   addressEntity;

        private String           addressId;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews,
                               Address addressEntity, String addressId) {
            super();
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.addressEntity = addressEntity;
            this.addressId = addressId;
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return loadWeather((String[])params);
        }

        /**
         * addressNavigator is non-null here because updateWidget creates it before starting the
         * task.
         */
        protected WeatherEntity loadWeather(String... params) {
            return addressNavigator.fetchWeather(context, addressId);
        }

        @Override
        protected void onPostExecute(Object result) {
            showWeather((WeatherEntity) result);
        }

        protected void showWeather(WeatherEntity queryEntity) {
            updateWidgetViews(context, appWidgetManager, appWidgetId, remoteViews, addressEntity, addressId, queryEntity);
        }
    }

    /**
     * Always sets the clock, date and place name, then chooses among three sources for the
     * condition views: the current reading when it falls in this hour, the hourly entry for this
     * hour, or dashes when no weather was loaded. It then wires the buttons, shows the spinner or
     * refresh icon, and pushes the views last.
     */
    private void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                   RemoteViews remoteViews, Address addressEntity, String addressId, WeatherEntity weatherEntity) {
        boolean requestRefresh = false;
        long nowTime = System.currentTimeMillis();
        String todayLabel = DateFormatter.formatDate(context, "EEE") + " "
                + DateFormatter.formatCurrentDate(context);
        // Device offset is the raw offset plus DST savings when now is in daylight time. For
        // example, a raw 3,600,000 ms with 3,600,000 ms of savings gives 7,200,000, and
        // formatOffsetTime shows the clock at UTC+2.
        int offsetTimeZone = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
            offsetTimeZone = offsetTimeZone + TimeZone.getDefault().getDSTSavings();
        String currentHourTime = DateFormatter.formatOffsetTime(offsetTimeZone, "HH:mm");
        String currentHourDateFormat = currentHourTime;
        if (timeFormat.equals("12h")) {
            currentHourDateFormat = DateFormatter.formatOffsetTime(offsetTimeZone, "hh:mm a");
        }
        remoteViews.setTextViewText(R.id.tvCurrentTime, currentHourDateFormat);
        remoteViews.setTextViewText(R.id.tvCurrentDate, todayLabel);
        remoteViews.setTextViewText(R.id.tvHeaderLocationName, addressEntity.getFormatted_address());
        if (weatherEntity != null) {
            int dataUpdateTimeZone = 0;
            try {
                // The offset string is in hours, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000 ms.
                // An unparseable value falls back to 0 and is then replaced by the device offset
                // anyway.
                dataUpdateTimeZone = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                dataUpdateTimeZone = 0;
            }
            // The device's time zone always wins over the one reported with the data
            if (dataUpdateTimeZone != offsetTimeZone) {
                dataUpdateTimeZone = offsetTimeZone;
            }
            String currentHourTimezone = DateFormatter.formatOffsetTime(dataUpdateTimeZone, "HH:mm");
            currentHourDateFormat = currentHourTimezone;
            if (timeFormat.equals("12h")) {
                currentHourDateFormat = DateFormatter.formatOffsetTime(dataUpdateTimeZone, "hh:mm a");
            }
            // "yyMMddHH" labels name a single hour. Two labels are equal only when year, month,
            // day and hour all match, which is how the code tells whether a reading belongs to the
            // current hour.
            String todayLabelTimezone = DateFormatter.formatOffsetTime(dataUpdateTimeZone, "yyMMddHH");
            // Weather timestamps are in seconds. The 1000L literal turns them into milliseconds
            // and keeps the product in long arithmetic.
            String timeLabelTimezone = DateFormatter.formatTimeInZone(weatherEntity.getCurrently()
                    .getTime() * 1000L, dataUpdateTimeZone, "yyMMddHH");
            if (timeLabelTimezone != null && timeLabelTimezone != null
                    && todayLabelTimezone.equals(timeLabelTimezone)) {
                remoteViews.setTextViewText(R.id.tvHeaderLocationName, addressEntity.getFormatted_address());
                remoteViews.setTextViewText(R.id.tvHourlyCurrentDescription,
                        WeatherUtils.translateWeatherSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.imgIconHourlyCurrentCondition,
                        WeatherUtils.getWeatherIconSmallResId(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(
                            R.id.tvHourlyCurrentTemper,
                            ""
                                    + Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity
                                                                                             .getCurrently()
                                                                                             .getTemperature())));
                    remoteViews
                            .setTextViewText(R.id.tvHourlyCurrentTemperUnit, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tvHourlyCurrentTemper, ""
                            + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tvHourlyCurrentTemperUnit, "O F");
                }
                // A null bitmap clears the background image for the current-reading case.
                remoteViews.setImageViewBitmap(R.id.imgIconHourlyCurrentWeatherBg, null);
            } else {
                // Current data is stale: look for the hourly entry of the current hour
                List<DataHour> weatherHours = new ArrayList<>();
                // The hourly list is used without a null check, so missing hourly data throws here
                // and onUpdate's per-widget catch absorbs it.
                ArrayList<DataHour> list = weatherEntity.getHourly().getData();
                boolean foundCurrentHour = false;
                DataHour currentHour = null;
                // Linear scan that skips null entries and stops at the first entry whose label
                // equals the current hour.
                for (int i = 0; i < list.size(); i++) {
                    DataHour hourlyWeather = list.get(i);
                    if (hourlyWeather == null) {
                        continue;
                    }
                    String timeHourLabel = DateFormatter.formatTimeInZone(hourlyWeather.getTime() * 1000L,
                                                                          dataUpdateTimeZone, "yyMMddHH");
                    if (todayLabelTimezone.equals(timeHourLabel)) {
                        foundCurrentHour = true;
                        currentHour = hourlyWeather;
                        break;
                    }
                }
                String addressName = addressEntity.getFormatted_address();
                // With no matching hour, none of the condition views are set and no refresh is
                // requested from this branch.
                if (foundCurrentHour) {
                    remoteViews.setTextViewText(R.id.tvHeaderLocationName, addressName);
                    remoteViews.setTextViewText(R.id.tvHourlyCurrentDescription,
                            WeatherUtils.translateWeatherSummary(currentHour.getSummary(), context));
                    int iconId = WeatherUtils.getWeatherIconSmallResId(currentHour.getIcon());
                    remoteViews.setImageViewResource(R.id.imgIconHourlyCurrentCondition, iconId);
                    if (temperatureUnit.equals("C")) {
                        remoteViews.setTextViewText(
                                R.id.tvHourlyCurrentTemper,
                                ""
                                        + Math.round(WeatherUtils.fahrenheitToCelsius(currentHour
                                                                                                             .getTemperature())));
                        remoteViews.setTextViewText(R.id.tvHourlyCurrentTemperUnit,
                                "O C");
                    } else {
                        remoteViews
                                .setTextViewText(R.id.tvHourlyCurrentTemper, "" + Math.round(currentHour
                                                                                                     .getTemperature()));
                        remoteViews.setTextViewText(R.id.tvHourlyCurrentTemperUnit,
                                "O F");
                    }
                    remoteViews.setImageViewBitmap(R.id.imgIconHourlyCurrentWeatherBg, null);
                    // A refresh is requested once the stored update time is 1,800,000 ms (30
                    // minutes) or more behind now. For example, data updated 40 minutes ago gives
                    // 2,400,000 ≥ 1,800,000. This check runs only in the hourly fallback.
                    long updateTimeSinceRequested = nowTime - weatherEntity.getUpdatedTime();
                    if (updateTimeSinceRequested >= 1800000L) {
                        requestWidgetRefresh(context, addressEntity);
                    }
                }
            }
        } else {
            // A refresh is requested only when this address id is not already in
            // refreshingWidgets. requestRefresh then forces the spinner below.
            if (!WidgetCache.refreshingWidgets.contains(addressId)) {
                requestWidgetRefresh(context, addressEntity);
                requestRefresh = true;
            }
            remoteViews.setTextViewText(R.id.tvHeaderLocationName, "--");
            remoteViews.setTextViewText(R.id.tvHourlyCurrentDescription, "--");
            remoteViews.setImageViewResource(R.id.imgIconHourlyCurrentCondition,
                    WeatherUtils.getWeatherIconSmallResId(""));
            remoteViews.setImageViewResource(R.id.imgIconHourlyCurrentWeatherBg, WeatherUtils.getWeatherIconResId(""));
            remoteViews.setTextViewText(R.id.tvHourlyCurrentTemper, "");
            remoteViews.setTextViewText(R.id.tvHourlyCurrentTemperUnit, "");
        }


        // One PendingIntent per button, each carrying this widget's id, so a tap reaches onReceive
        // with the right widget and action.
        PendingIntent nextAddressPending = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent prevAddressPending = createActionIntent(context, appWidgetId,
                "WIDGET_PREVIOUS");
        PendingIntent refreshPending = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.imgHeaderNextLocation, nextAddressPending);
        remoteViews.setOnClickPendingIntent(R.id.imgHeaderPrevLocation, prevAddressPending);
        remoteViews.setOnClickPendingIntent(R.id.imgHeaderRefreshData, refreshPending);
        DebugLog.loge("isWidgetRefreshing: " + WidgetCache.isWidgetRefreshing(appWidgetId));
        // While WidgetCache reports a refresh in progress, the refresh icon is hidden and the
        // progress view is shown in its place.
        if (WidgetCache.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.imgHeaderRefreshData, View.GONE);
            remoteViews.setViewVisibility(R.id.progressRefresh, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.imgHeaderRefreshData, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.progressRefresh, View.GONE);
        }
        // Overrides the visibility set just above, so a refresh started in this call shows the
        // spinner even when isWidgetRefreshing returns false.
        if (requestRefresh) {
            remoteViews.setViewVisibility(R.id.imgHeaderRefreshData, View.GONE);
            remoteViews.setViewVisibility(R.id.progressRefresh, View.VISIBLE);
        }
        Intent mainIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes the intents of different widgets differ under
        // Intent.filterEquals. Because of that, FLAG_UPDATE_CURRENT does not replace one widget's
        // location extra with another's, even though every request code is 0.
        mainIntent.setAction(String.valueOf(appWidgetId));
        mainIntent.putExtra("KEY_LOCATION_WIDGET", addressEntity.getFormatted_address());
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(
                R.id.layout_setting_widget,
                PendingIntent.getActivity(context, 0, mainIntent,
                                          PendingIntent.FLAG_UPDATE_CURRENT));
        // Pushing the views is the final step, so every text, image, click target and visibility
        // set above appears together.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Each setting is stored as a string and read with Boolean.parseBoolean. A missing value or
     * anything other than "true" (ignoring case) gives false, which leads to "24h", "C" and
     * "mile/h".
     */
    public void loadPreferences(Context context) {
        String is12Hour = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
        if (Boolean.parseBoolean(is12Hour)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        String isFahrenheit = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
        if (Boolean.parseBoolean(isFahrenheit)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        String isKmDistance = PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context);
        if (Boolean.parseBoolean(isKmDistance)) {
            distanceUnit = "km/h";
        } else {
            distanceUnit = "mile/h";
        }
    }

    /**
     * Builds the layout shown while no address is available: today's date and the current time
     * from System.currentTimeMillis, with a tap opening SettingActivity for this widget id. Unlike
     * updateWidgetViews, this time is formatted by UtilsLib and not from the computed zone offset.
     */
    public RemoteViews createLoadingViews(Context context, int appWidgetId) {
        long currentTime = System.currentTimeMillis();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_forecast_loading);
        String todayLabel = DateFormatter.formatDate(context, "EEE") + " "
                + DateFormatter.formatCurrentDate(context);
        remoteViews.setTextViewText(R.id.tvLoadingDate, todayLabel);
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tvLoadingTime, UtilsLib.getDateTime(currentTime, "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tvLoadingTime, UtilsLib.getDateTime(currentTime, "HH:mm"));
        }
        Intent mainIntent = new Intent(context, SettingActivity.class);
        mainIntent.setAction(String.valueOf(appWidgetId));
        mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        remoteViews.setOnClickPendingIntent(
                R.id.loading_widget_root,
                PendingIntent.getActivity(context, 0, mainIntent,
                                          PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteViews;
    }

    /**
     * Targets a broadcast at this provider class. The intent action joins the button name and the
     * widget id, so "WIDGET_NEXT" for widget 7 becomes "WIDGET_NEXT7", which keeps each button of
     * each widget a distinct PendingIntent. onReceive reads the plain button name from the extra.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent actionIntent = new Intent(context, getClass());
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        actionIntent.putExtra("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", action);
        actionIntent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Hands the address to WidgetTransService as an extra so the service can fetch weather for
     * that one location. This compiles only if Address is Parcelable or Serializable.
     */
    public void requestWidgetRefresh(Context context, Address addressEntity) {
        Intent startIntent = new Intent(context, WidgetTransService.class);
        startIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        startIntent.putExtra("ADDRESS_ENTITY", addressEntity);
        WidgetTransService.startWork(context, startIntent);
    }

    /**
     * The first widget instance records this provider's class name in preferences and starts the
     * service. A failure to start is logged and does not stop the enable.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        PreferenceHelper.setWidgetProviderName(context, getClass().getName());
        try {
            WidgetTransService.startWork(context, new Intent(context, WidgetTransService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * The last instance removed deletes the recorded name, clears WidgetCache and stops the
     * service if it is running. Failures are logged before the base call runs.
     */
    @Override
    public void onDisabled(Context context) {
        PreferenceHelper.deleteWidgetProviderName(context, getClass().getName());
        try {
            WidgetCache.clearCache(context);
            if (WeatherUtils.isServiceRunning(context, WidgetTransService.class)) {
                Intent startServiceIntent = new Intent(context, WidgetTransService.class);
                context.stopService(startServiceIntent);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    /**
     * The address count and preferences are loaded once before the loop, because every
     * updateWidget call reads timeFormat and temperatureUnit.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int count = appWidgetIds.length;
        addressCount = ApplicationModules.getAddressList(context).size();
        loadPreferences(context);
        for (int i = 0; i < count; i++) {
            // Each widget is wrapped on its own, so one failure does not stop the rest. The
            // exception is logged.
            try {
                updateWidget(context, appWidgetManager, appWidgetIds[i]);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * The base call runs first so that standard widget broadcasts still reach onUpdate, onEnabled
     * and onDisabled. The code below handles only intents that carry the custom action extra; when
     * the widget id extra is missing, widgetId stays -1.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null) return;

        Bundle extras = intent.getExtras();
        String action = "";
        int widgetId = -1;
        if (extras.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION")) {
            action = String.valueOf(extras.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", ""));
        }
        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }
        // System broadcasts, which have no action extra, end here.
        if (action.isEmpty()) return;
        DebugLog.loge("[" + widgetId + "]: " + action);
        if (addressNavigator == null) {
            addressNavigator = new WidgetNavigator();
        }
        // Moving to the next or previous address is left to the navigator, keyed by this widget
        // id.
        if (action.equals("WIDGET_NEXT")) {
            addressNavigator.showNextAddress(context, widgetId);
        }
        if (action.equals("WIDGET_PREVIOUS")) {
            addressNavigator.showPreviousAddress(context, widgetId);
        }

        // A manual refresh first removes the address from refreshingWidgets, so the check in
        // updateWidgetViews does not block a new request. It then stores the id back for the
        // widget, redraws the widgets, and asks the service for data if the id still matches a
        // saved address.
        if (action.equals("WIDGET_REFRESH")) {
            String addressId = WidgetCache.getWidgetAddressId(context, widgetId);
            if (WidgetCache.refreshingWidgets.contains(addressId)) {
                WidgetCache.refreshingWidgets.remove(addressId);
            }
            WidgetCache.setWidgetAddressId(widgetId, addressId);
            WeatherUtils.refreshWidgets(context);
            Address addressEntity = findAddress(context, addressId);
            if (addressEntity != null) {
                requestWidgetRefresh(context, addressEntity);
            }
        }

    }

    /**
     * Finds a saved address from an id of the form "lat,lng". For example, "48.85,2.35" matches
     * only an address whose stored latitude and longitude are exactly 48.85 and 2.35 as doubles. A
     * null or malformed id, or one missing its second part, is logged and returns null; entries
     * that throw while being read are skipped.
     */
    public Address findAddress(Context context, String addressId) {
        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            String[] s = addressId.split("\\,");
            double latT = Double.parseDouble(s[0]);
            double lngT = Double.parseDouble(s[1]);
            for (int i = 0; i < addressList.size(); i++) {
                try {
                    if (addressList.get(i).getGeometry().getLocation().getLat() == latT
                            && addressList.get(i).getGeometry().getLocation().getLng() == lngT) {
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
}
