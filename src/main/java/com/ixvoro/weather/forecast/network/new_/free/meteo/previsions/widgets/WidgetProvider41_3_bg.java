/*
 * Drives a home-screen weather widget that shows the current temperature and summary, plus four
 * daily forecast rows, for one saved address per widget. onUpdate reads the unit preferences, then
 * updateWidget picks the widget's address and starts a WeatherLoadTask. That task fetches weather
 * off the main thread and hands it to updateViews, which fills the RemoteViews, asks the service
 * to refresh when data is missing or stale, and pushes the views to the AppWidgetManager.
 * onReceive handles next, previous and refresh actions sent as a bundle extra, and shares the
 * refresh state in WidgetCache.refreshingWidgets with updateViews. The task field is shared
 * between updateWidget calls, so a newer load for the same widget cancels the older one.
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

public class WidgetProvider41_3_bg extends AppWidgetProvider {

    /**
     * Either "C" or "F". loadPreferences sets it and updateViews reads it to decide whether the
     * stored Fahrenheit values are converted before display. The default only applies if
     * updateViews runs without loadPreferences having run on this instance.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private String speedUnit = "km/h";
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Most recently started load. It is accessed under synchronized(this) in updateWidget, where
     * its widgetId is compared so that only a pending load for the same widget is cancelled, while
     * loads for other widgets keep running.
     */
    WeatherLoadTask task;
    /**
     * Created lazily by updateWidget or onReceive. It picks the address each widget shows, moves
     * between addresses and fetches weather for a location key.
     */
    private WidgetNavigator navigator;

    /**
     * Called once per widget id from onUpdate. The widget is redrawn only when the task finishes,
     * except in the no-address case, which is pushed at once.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        final Address address = navigator.selectAddress(context, 0, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_weather_widget_41_3);

        // With no address to show, the widget only gets a tap target that opens SettingActivity,
        // and the intent carries no location extra.
        if (address == null) {
            Intent intent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action makes each widget's intent differ under
            // Intent.filterEquals. With the shared request code 0 and FLAG_UPDATE_CURRENT, this
            // stops one widget's PendingIntent from replacing another's.
            intent.setAction(String.valueOf(appWidgetId));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            remoteViews.setOnClickPendingIntent(R.id.relativeOut, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } else {
            // Serialises access to task so that a cancel-and-replace from two calls cannot
            // interleave on this instance.
            synchronized (this) {
                // The key is the location id used for fetching, for the refreshing set and by
                // findAddress, which reads it back as two comma-separated numbers.
                String key = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                if (task != null && task.widgetId == appWidgetId) {
                    // Passing true interrupts the background fetch if it is running. A cancelled
                    // AsyncTask does not call onPostExecute, so a stale result never overwrites
                    // the newer one.
                    task.cancel(true);
                }
                task = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, key);
                task.execute("");
            }
        }
    }

    /**
     * Runs on the main thread from onPostExecute. A null weatherEntity means nothing was fetched;
     * then only a refresh is requested and the tap target is set. A non-null entity must hold at
     * least four daily entries, because indices 0 to 3 are read and get(3) throws on a shorter
     * list.
     */
    private void updateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String key, WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);
            remoteViews.setTextViewText(R.id.txtTextContent, WeatherUtils.translateWeatherStatus(weatherEntity.getCurrently().getSummary(), context));
            // Stored temperatures are treated as Fahrenheit: the F branch shows them as they are
            // and the C branch converts them first. Math.round rounds half up, so 20.5 shows as 21
            // and -0.5 as 0.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.txtTemp, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity.getCurrently().getTemperature()))));
                // In right-to-left layouts the unit letter is placed before the degree sign, so
                // the pair reads correctly once the text is mirrored.
                if (WeatherUtils.isRtl(context)) {
                    remoteViews.setTextViewText(R.id.txtDegree, context.getString(R.string.weather_temperature_c) + "°");
                } else {
                    remoteViews.setTextViewText(R.id.txtDegree, "°" + context.getString(R.string.weather_temperature_c));
                }
            } else {
                remoteViews.setTextViewText(R.id.txtTemp, "" + WeatherUtils.formatNumber(Math.round((weatherEntity.getCurrently().getTemperature()))));
                if (WeatherUtils.isRtl(context)) {
                    remoteViews.setTextViewText(R.id.txtDegree, context.getString(R.string.weather_temperature_f) + "°");
                } else {
                    remoteViews.setTextViewText(R.id.txtDegree, "°" + context.getString(R.string.weather_temperature_f));
                }
            }

            if (temperatureUnit.equals("C")) {
                // Row 0 is labelled with the localised word for today instead of a weekday name.
                // Rows 1 to 3 use the abbreviated weekday.
                remoteViews.setTextViewText(R.id.txtTempMin0, context.getResources().getString(R.string.weather_today).toUpperCase());
                remoteViews.setImageViewResource(R.id.icon0, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
                remoteViews.setTextViewText(R.id.txtTempMax0, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.txtTempMin0_, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));

                String timeZone = weatherEntity.getTimezone();
                DataDay dataDay1 = weatherEntity.getDaily().getData().get(1);
                // Day times are in seconds and are multiplied by a long 1000 to get milliseconds.
                // The long literal matters: 1,700,000,000 seconds times 1000 is 1.7 trillion, far
                // above the int limit of 2,147,483,647. The weekday is formatted in the forecast's
                // own time zone, not the device's.
                remoteViews.setTextViewText(R.id.txtTempMin1, WeatherUtils.formatTimeInZone(dataDay1.getTime() * 1000L, timeZone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.icon1, WeatherUtils.getWeatherIconSmallResId(dataDay1.getIcon()));
                remoteViews.setTextViewText(R.id.txtTempMax1, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay1.getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.txtTempMin1_, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay1.getTemperatureMin()))));

                DataDay dataDay2 = weatherEntity.getDaily().getData().get(2);
                remoteViews.setTextViewText(R.id.txtTempMin2, WeatherUtils.formatTimeInZone(dataDay2.getTime() * 1000L, timeZone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.icon2, WeatherUtils.getWeatherIconSmallResId(dataDay2.getIcon()));
                remoteViews.setTextViewText(R.id.txtTempMax2, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay2.getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.txtTempMin2_, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay2.getTemperatureMin()))));


                DataDay dataDay3 = weatherEntity.getDaily().getData().get(3);
                remoteViews.setTextViewText(R.id.txtTempMin3, WeatherUtils.formatTimeInZone(dataDay3.getTime() * 1000L, timeZone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.icon3, WeatherUtils.getWeatherIconSmallResId(dataDay3.getIcon()));
                remoteViews.setTextViewText(R.id.txtTempMax3, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay3.getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.txtTempMin3_, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay3.getTemperatureMin()))));


            } else {
                // Same rows as the Celsius branch, but the stored values are rounded without
                // conversion.
                remoteViews.setTextViewText(R.id.txtTempMin0, context.getResources().getString(R.string.weather_today).toUpperCase());
                remoteViews.setImageViewResource(R.id.icon0, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
                remoteViews.setTextViewText(R.id.txtTempMax0, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())));
                remoteViews.setTextViewText(R.id.txtTempMin0_, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())));

                String timeZone = weatherEntity.getTimezone();
                DataDay dataDay1 = weatherEntity.getDaily().getData().get(1);
                remoteViews.setTextViewText(R.id.txtTempMin1, WeatherUtils.formatTimeInZone(dataDay1.getTime() * 1000L, timeZone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.icon1, WeatherUtils.getWeatherIconSmallResId(dataDay1.getIcon()));
                remoteViews.setTextViewText(R.id.txtTempMax1, "" + WeatherUtils.formatNumber(Math.round(dataDay1.getTemperatureMax())));
                remoteViews.setTextViewText(R.id.txtTempMin1_, "" + WeatherUtils.formatNumber(Math.round(dataDay1.getTemperatureMin())));


                DataDay dataDay2 = weatherEntity.getDaily().getData().get(2);
                remoteViews.setTextViewText(R.id.txtTempMin2, WeatherUtils.formatTimeInZone(dataDay2.getTime() * 1000L, timeZone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.icon2, WeatherUtils.getWeatherIconSmallResId(dataDay2.getIcon()));
                remoteViews.setTextViewText(R.id.txtTempMax2, "" + WeatherUtils.formatNumber(Math.round(dataDay2.getTemperatureMax())));
                remoteViews.setTextViewText(R.id.txtTempMin2_, "" + WeatherUtils.formatNumber(Math.round(dataDay2.getTemperatureMin())));

                DataDay dataDay3 = weatherEntity.getDaily().getData().get(3);
                remoteViews.setTextViewText(R.id.txtTempMin3, WeatherUtils.formatTimeInZone(dataDay3.getTime() * 1000L, timeZone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.icon3, WeatherUtils.getWeatherIconSmallResId(dataDay3.getIcon()));
                remoteViews.setTextViewText(R.id.txtTempMax3, "" + WeatherUtils.formatNumber(Math.round(dataDay3.getTemperatureMax())));
                remoteViews.setTextViewText(R.id.txtTempMin3_, "" + WeatherUtils.formatNumber(Math.round(dataDay3.getTemperatureMin())));


            }

            // Refresh when the cached weather is at least 30 minutes old
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L) {
                startWidgetService(context, address);
            }
        } else {
            // Skips starting the service while this key is marked as refreshing, so repeated
            // redraws with no data do not queue duplicate refreshes. onReceive removes the key on
            // a manual refresh so the next redraw can start one again.
            if (!WidgetCache.refreshingWidgets.contains(key)) {
                startWidgetService(context, address);
            }
        }

        // Rebuilt for the loaded state so that a tap passes the formatted address to
        // SettingActivity under KEY_LOCATION_WIDGET. Because the action, the widget id, is the
        // same, it replaces this widget's earlier PendingIntent.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.relativeOut, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Pushes all the view changes at once; nothing reaches the widget until this call.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Preferences are stored as strings, and Boolean.parseBoolean is true only for "true" in any
     * letter case. A missing or other value therefore gives 24h, C and mile/h.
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
     * Asks WidgetService to refresh the given address, passed as the ADDRESS_ENTITY extra
     * alongside the WIDGET_REFRESH marker.
     */
    public void startWidgetService(Context context, Address address) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        WidgetService.startWork(context, intent);
    }

    /**
     * Runs when the first widget of this provider is placed. It records the class name with
     * PreferenceHelper and then starts the service; a failure to start is ignored.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        preferenceHelper.setWidgetProviderName(context, this.getClass().getName());
        try {
            WidgetService.startWork(context, new Intent(context, WidgetService.class));
        } catch (Exception e) {
        }
    }

    /**
     * Runs when the last widget of this provider is removed. It deletes the stored class name,
     * clears WidgetCache and stops the service if it is running. Any failure is ignored so that
     * super.onDisabled still runs.
     */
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
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive comes first so that standard widget broadcasts still reach onUpdate,
        // onEnabled and onDisabled. The custom actions below come only from the extras.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            // Stays -1 when the intent carries no widget id, and the actions below still run with
            // that value.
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
                // Clears the refreshing mark for the widget's key, writes the key back and redraws
                // all widgets. It then asks the service to refresh the matching address; if the
                // key matches no saved address, only the redraw happens.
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
     * Parses a key of the form lat,lng and returns the saved address whose coordinates are exactly
     * equal as doubles. A malformed key is logged and gives null, an entry that throws while being
     * read is skipped, and with duplicate coordinates the first in list order is returned.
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


    /**
     * Captures everything needed to redraw one widget, so the result can be applied after the
     * fetch. Apart from these fields it relies only on navigator and temperatureUnit in the outer
     * instance.
     */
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
         * Runs on a background thread via doInBackground and reads the outer navigator, which
         * updateWidget has already created.
         */
        protected WeatherEntity loadEntity(String... args) {
            return navigator.fetchWeather(context, locationKey);
        }


        /**
         * Runs on the main thread via onPostExecute, where the RemoteViews are filled and pushed.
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
