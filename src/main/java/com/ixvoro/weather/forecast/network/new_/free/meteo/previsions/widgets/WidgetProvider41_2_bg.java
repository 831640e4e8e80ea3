/*
 * Drives a home-screen weather widget that shows the current status and temperature plus a
 * four-day strip of icons and high/low temperatures for an address chosen per widget. onUpdate
 * reads the unit preferences first, then updateWidget resolves each widget's address and starts a
 * WeatherTask. That task calls WidgetNavigator.fetchWeather off the main thread and passes the
 * result to bindWeatherViews on the main thread, which fills the RemoteViews and pushes them. Old
 * or missing data makes bindWeatherViews ask WidgetService for a refresh. onReceive handles next,
 * previous and refresh actions carried in an extra, and the refresh action clears the location's
 * mark in WidgetCache.refreshingWidgets.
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

public class WidgetProvider41_2_bg extends AppWidgetProvider {
    /**
     * Created lazily by both updateWidget and onReceive; it picks the widget's address, moves
     * between addresses and loads the weather for a location key.
     */
    private WidgetNavigator loader;

    /**
     * Holds a single slot for this provider instance, so it tracks only the most recently started
     * task, whichever widget that task belongs to.
     */
    WeatherTask loadTask;

    /**
     * Defaults that apply until loadPreferences runs. Only temperatureUnit is read when binding:
     * "C" converts the stored temperatures, and any other value shows them as stored.
     */
    private String temperatureUnit = "C", timeFormat = "12h", speedUnit = "km/h";
    private PreferenceHelper preferences = new PreferenceHelper();

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (loader == null) {
            loader = new WidgetNavigator();
        }
        // A null address means the widget has no location yet, so the widget is only made to open
        // the settings screen.
        Address address = loader.selectAddress(context, 0, appWidgetId);

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_2_3d_41_bg);

        if (address == null) {
            Intent intent = new Intent(context, SettingActivity.class);
            // The widget id is used as the intent action, which keeps the intents of different
            // widgets distinct and lets the settings screen read which widget was tapped.
            intent.setAction(String.valueOf(appWidgetId));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            remoteViews.setOnClickPendingIntent(R.id.frClick, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } else {
            // A new request cancels the one in flight for the same widget, and a cancelled
            // AsyncTask never reaches onPostExecute, so only that widget's latest result is bound.
            synchronized (this) {
                // The key built from latitude and longitude identifies the location to
                // fetchWeather and to WidgetCache.refreshingWidgets, and onReceive later parses a
                // key of this form with findAddress.
                String locationKey = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                // A task for a different widget is not cancelled; it is only dropped from the
                // field and still binds its own widget when it finishes.
                if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                    loadTask.cancel(true);
                }
                loadTask = new WeatherTask(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
                // The String[] argument becomes the varargs array that doInBackground casts back
                // to String[], so it must stay a String array.
                loadTask.execute(new String[]{""});
            }
        }
    }

    /**
     * Runs on the main thread from onPostExecute. A non-null entity must have at least four daily
     * entries, because indexes 0 to 3 are read without a size check. Both the data path and the
     * null path finish by setting the tap action and pushing the views.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey, WeatherEntity entity) {
        if (entity != null) {

            DataDay dataDay = entity.getDaily().getData().get(0);
            remoteViews.setTextViewText(R.id.tvWStatus, WeatherUtils.translateWeatherStatus(entity.getCurrently().getSummary(),context));
            if (temperatureUnit.equals("C")) {
                // Stored temperatures are treated as Fahrenheit and converted only for Celsius,
                // then rounded. For example, 68.0 becomes 20.0 and is shown as 20.
                remoteViews.setTextViewText(R.id.tvTemp, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(entity.getCurrently().getTemperature()))));
                // In right-to-left layouts the degree sign goes after the unit letter instead of
                // before it.
                if (WeatherUtils.isRtl(context)) {
                    remoteViews.setTextViewText(R.id.tvTempColor, context.getString(R.string.c_degrees) + "°");
                } else {
                    remoteViews.setTextViewText(R.id.tvTempColor, "°" + context.getString(R.string.c_degrees));
                }
            } else {
                remoteViews.setTextViewText(R.id.tvTemp, "" + WeatherUtils.formatNumber(Math.round(entity.getCurrently().getTemperature())));
                if (WeatherUtils.isRtl(context)) {
                    remoteViews.setTextViewText(R.id.tvTempColor, context.getString(R.string.f_degrees) + "°");
                } else {
                    remoteViews.setTextViewText(R.id.tvTempColor, "°" + context.getString(R.string.f_degrees));
                }
            }
            if (temperatureUnit.equals("C")) {
                // The first slot is labelled with the localized word for today. The other three
                // slots use short weekday names.
                remoteViews.setTextViewText(R.id.tvDay1, context.getResources().getString(R.string.today).toUpperCase());
                remoteViews.setImageViewResource(R.id.ivDayIcon1, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
                remoteViews.setTextViewText(R.id.tvDayTempMax1, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tvDayTempMin1, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                String timezone = entity.getTimezone();
                DataDay dataDay1 = entity.getDaily().getData().get(1);
                // Daily times are in seconds, so they are multiplied by 1000L to get milliseconds
                // before being formatted in the forecast's own timezone with the "EEE" pattern.
                remoteViews.setTextViewText(R.id.tvDay2, WeatherUtils.formatTimeInZone(dataDay1.getTime() * 1000L, timezone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.ivDayIcon2, WeatherUtils.getWeatherIconSmallResId(dataDay1.getIcon()));
                remoteViews.setTextViewText(R.id.tvDayTempMax2, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay1.getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tvDayTempMin2, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay1.getTemperatureMin()))));
                DataDay dataDay2 = entity.getDaily().getData().get(2);
                remoteViews.setTextViewText(R.id.tvDay3, WeatherUtils.formatTimeInZone(dataDay2.getTime() * 1000L, timezone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.ivDayIcon3, WeatherUtils.getWeatherIconSmallResId(dataDay2.getIcon()));
                remoteViews.setTextViewText(R.id.tvDayTempMax3, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay2.getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tvDayTempMin3, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay2.getTemperatureMin()))));
                DataDay dataDay3 = entity.getDaily().getData().get(3);
                remoteViews.setTextViewText(R.id.tvDay4, WeatherUtils.formatTimeInZone(dataDay3.getTime() * 1000L, timezone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.ivDayIcon4, WeatherUtils.getWeatherIconSmallResId(dataDay3.getIcon()));
                remoteViews.setTextViewText(R.id.tvDayTempMax4, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay3.getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tvDayTempMin4, "" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay3.getTemperatureMin()))));

            } else {
                // Fahrenheit branch: the same four slots, with the stored values rounded but not
                // converted.
                remoteViews.setTextViewText(R.id.tvDay1, context.getResources().getString(R.string.today).toUpperCase());
                remoteViews.setImageViewResource(R.id.ivDayIcon1, WeatherUtils.getWeatherIconSmallResId(dataDay.getIcon()));
                remoteViews.setTextViewText(R.id.tvDayTempMax1, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())));
                remoteViews.setTextViewText(R.id.tvDayTempMin1, "" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())));
                String timezone = entity.getTimezone();
                DataDay dataDay1 = entity.getDaily().getData().get(1);
                remoteViews.setTextViewText(R.id.tvDay2, WeatherUtils.formatTimeInZone(dataDay1.getTime() * 1000L, timezone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.ivDayIcon2, WeatherUtils.getWeatherIconSmallResId(dataDay1.getIcon()));
                remoteViews.setTextViewText(R.id.tvDayTempMax2, "" + WeatherUtils.formatNumber(Math.round(dataDay1.getTemperatureMax())));
                remoteViews.setTextViewText(R.id.tvDayTempMin2, "" + WeatherUtils.formatNumber(Math.round(dataDay1.getTemperatureMin())));
                DataDay dataDay2 = entity.getDaily().getData().get(2);
                remoteViews.setTextViewText(R.id.tvDay3, WeatherUtils.formatTimeInZone(dataDay2.getTime() * 1000L, timezone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.ivDayIcon3, WeatherUtils.getWeatherIconSmallResId(dataDay2.getIcon()));
                remoteViews.setTextViewText(R.id.tvDayTempMax3, "" + WeatherUtils.formatNumber(Math.round(dataDay2.getTemperatureMax())));
                remoteViews.setTextViewText(R.id.tvDayTempMin3, "" + WeatherUtils.formatNumber(Math.round(dataDay2.getTemperatureMin())));
                DataDay dataDay3 = entity.getDaily().getData().get(3);
                remoteViews.setTextViewText(R.id.tvDay4, WeatherUtils.formatTimeInZone(dataDay3.getTime() * 1000L, timezone, "EEE").toUpperCase());
                remoteViews.setImageViewResource(R.id.ivDayIcon4, WeatherUtils.getWeatherIconSmallResId(dataDay3.getIcon()));
                remoteViews.setTextViewText(R.id.tvDayTempMax4, "" + WeatherUtils.formatNumber(Math.round(dataDay3.getTemperatureMax())));
                remoteViews.setTextViewText(R.id.tvDayTempMin4, "" + WeatherUtils.formatNumber(Math.round(dataDay3.getTemperatureMin())));
            }
            // Data older than 30 minutes triggers a background refresh
            if (System.currentTimeMillis() - entity.getUpdatedTime() >= 1000 * 60 * 30) {
                refreshWidget(context, address);
            }
        } else {

            // With no data, a refresh is requested only when this location is not already in the
            // refreshing set, so repeated updates do not queue duplicate requests. In this case
            // the text views keep the layout's defaults.
            if (!WidgetCache.refreshingWidgets.contains(locationKey)) {
                refreshWidget(context, address);
            }
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Unlike the no-address intent, this one carries the formatted address, so the settings
        // screen knows the widget's current location.
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.frClick, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Each flag is stored as a string and read with Boolean.parseBoolean, so only "true" (in any
     * case) selects the first option. Null, empty or any other text gives "24h", "C" and "mile/h".
     */
    public void loadPreferences(Context context) {
        timeFormat = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context)) ? "12h" : "24h";
        temperatureUnit = Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";
        speedUnit = Boolean.parseBoolean(preferences.getStringKey("KEY_KM_DISTANCE", context)) ? "km/h" : "mile/h";
    }


    /**
     * The WIDGET_REFRESH marker and the Address extra tell WidgetService which single location to
     * reload. An intent without them, as sent from onEnabled, only starts the service.
     */
    public void refreshWidget(Context context, Address address) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        WidgetService.startWork(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Records this provider's class name in preferences when its first widget is placed, and
        // onDisabled removes it when the last one goes.
        preferences.setWidgetProviderName(context, getClass().getName());
        try {
            Intent intent = new Intent(context, WidgetService.class);
            WidgetService.startWork(context, intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Removes the registration, clears the widget cache and stops the service if it is
        // running. Any failure is swallowed so that super.onDisabled still runs.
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
        // The preferences are loaded before any widget is bound, because the tasks started below
        // read temperatureUnit when they finish.
        loadPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            // Each widget is updated inside its own try, so an exception for one id does not stop
            // the others.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ignored) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts, including onUpdate, before the custom
        // action extra is examined.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        String action = "";
        // Stays -1 when the broadcast names no widget. getInt falls back to 0 only if the key is
        // present but not an int.
        int appWidgetId = -1;
        if (bundle.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION")) {
            action = String.valueOf(bundle.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", ""));
        }
        if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }
        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);
            if (loader == null) {
                loader = new WidgetNavigator();
            }
            // The actions are compared one after another. An unknown action is logged and
            // otherwise ignored.
            if (action.equals("WIDGET_NEXT")) {
                loader.showNextAddress(context, appWidgetId);
            }
            if (action.equals("WIDGET_PREVIOUS")) {
                loader.showPreviousAddress(context, appWidgetId);
            }
            if (action.equals("WIDGET_REFRESH")) {
                String addressId = WidgetCache.getWidgetAddressId(context, appWidgetId);
                // Removing the location from the refreshing set first means the bindWeatherViews
                // calls triggered by refreshWidgets can request a reload again while the data is
                // missing.
                if (WidgetCache.refreshingWidgets.contains(addressId)) {
                    WidgetCache.refreshingWidgets.remove(addressId);
                }
                WidgetCache.setWidgetAddressId(appWidgetId, addressId);
                WeatherUtils.refreshWidgets(context);
                Address address = findAddress(context, addressId);
                // findAddress returns null when the stored key cannot be parsed or matches no
                // saved address, and then no targeted service refresh is sent.
                if (address != null) {
                    refreshWidget(context, address);
                }
            }
        }
    }

    // searchKey has the form "latitude,longitude"
    public Address findAddress(Context context, String searchKey) {
        // Returns null on a miss or on any failure.
        Address address = null;
        try {
            List<Address> addresses = ApplicationModules.getAddressList(context);

            // For example, "48.85,2.35" yields 48.85 and 2.35. A key without a comma fails at
            // latLng[1], and a null key fails at split. Both exceptions are caught below and
            // logged.
            String[] latLng = searchKey.split("\\,");
            double latitude = Double.parseDouble(latLng[0]);
            double longitude = Double.parseDouble(latLng[1]);
            for (int j = 0; j < addresses.size(); j++) {
                try {
                    // Doubles are compared for exact equality, so the key must round-trip the
                    // saved coordinates exactly, and the first matching address wins. An entry
                    // with a missing geometry is skipped by the inner catch.
                    if (addresses.get(j).getGeometry().getLocation().getLat() == latitude && addresses.get(j).getGeometry().getLocation().getLng() == longitude) {
                        return addresses.get(j);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return address;
    }

    /**
     * A raw AsyncTask that holds everything bindWeatherViews needs, so the widget can be bound on
     * the main thread once the background load ends.
     */
    private class WeatherTask extends AsyncTask {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private RemoteViews remoteViews;
        private int appWidgetId;
        private String locationKey;
        private Address address;

        public WeatherTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locationKey = locationKey;
        }

        protected WeatherEntity loadWeather(String... params) {
            // The params are ignored; the load depends only on the location key captured at
            // construction. The result may be null, and bindWeatherViews handles that case.
            return loader.fetchWeather(context, locationKey);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            WidgetProvider41_2_bg.this.bindWeatherViews(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey, weatherEntity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showWeather((WeatherEntity) result);
        }
    }
}
