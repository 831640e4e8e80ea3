/*
 * Runs a home-screen widget that shows current conditions and a four-day forecast for the address
 * tied to each widget id. onUpdate reads unit settings into instance fields, then calls
 * updateWidget for each id. updateWidget either links an empty card to SettingActivity or starts a
 * WidgetUpdateTask. That task fetches weather through WidgetNavigator off the main thread and
 * hands the result to bindWeather, which fills the RemoteViews and pushes them to
 * AppWidgetManager. When data is missing or stale, requestRefresh asks WidgetService to reload it.
 * onReceive handles the custom next, previous and refresh actions, and shares the
 * refreshing-location set in WidgetCache with bindWeather.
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

public class WidgetProvider41_2 extends AppWidgetProvider {

    /**
     * Created lazily by updateWidget or onReceive before first use. WidgetUpdateTask reads it from
     * the outer instance on its background thread.
     */
    private WidgetNavigator dataSource;

    /**
     * Holds only the most recently started task. Starting a task for a different widget id
     * replaces this reference without cancelling the earlier task, which keeps running and still
     * binds its own widget.
     */
    WidgetUpdateTask updateTask;
    /**
     * Stays "C" until loadPreferences runs. bindWeather compares against "C" exactly, so any other
     * value takes the Fahrenheit branches.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private String speedUnit = "km/h";

    private PreferenceHelper preferenceHelper = new PreferenceHelper();


    /**
     * Carries everything bindWeather needs, so a task finishing after a later one started still
     * updates the widget id and views it was built for.
     */
    private class WidgetUpdateTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WidgetUpdateTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;

        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // The execute argument is passed on but never read; only the captured location drives
            // the fetch.
            return loadWeather(strings);
        }

        protected WeatherEntity loadWeather(String... strings) {
            return dataSource.fetchWeather(context, location);
        }


        @Override
        protected void onPostExecute(WeatherEntity weather) {
            // AsyncTask skips onPostExecute for a task cancelled with cancel(true), so a
            // superseded task for the same widget does not overwrite newer views.
            applyWeather(weather);
        }

        protected void applyWeather(WeatherEntity weather) {
            bindWeather(context, appWidgetManager, widgetId, views, address, location, weather);
        }

    }

    /**
     * Position 0 is passed to selectAddress for every widget id. A null address means the widget
     * has no location yet, so it is shown empty and linked to settings instead of loading weather.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        if (dataSource == null)
            dataSource = new WidgetNavigator();
        Address address = dataSource.selectAddress(context, 0, widgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_fragment_4_1_2);

        // The background colour is applied on every update because a fresh RemoteViews starts from
        // the bare layout.
        views.setInt(R.id.full_card_4_1_2, "setBackgroundColor", context.getResources().getColor(R.color.material_teal_500_alpha_40));

        if (address == null) {
            Intent configIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action makes the intents differ under
            // Intent.filterEquals, so each widget gets its own PendingIntent despite the shared
            // request code 0.
            configIntent.setAction(String.valueOf(widgetId));
            configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.full_card_4_1_2, configPendingIntent);
            appWidgetManager.updateAppWidget(widgetId, views);
        } else {
            // Guards the check-cancel-replace sequence on updateTask so two updates on this
            // instance cannot interleave between the id test and the assignment.
            synchronized (this) {
                // This lat/lng string is the key that findAddress later splits on a comma and that
                // WidgetCache.refreshingWidgets is checked against.
                String location = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                if(updateTask != null && updateTask.widgetId == widgetId) {
                    updateTask.cancel(true);
                }
                updateTask = new WidgetUpdateTask(context, appWidgetManager, widgetId, views, address, location);
                updateTask.execute("");
            }
        }
    }

    /**
     * Requires a non-null address, because the click intent below reads it even when weather is
     * null. Non-null weather must hold at least four daily entries, since indexes 0 to 3 are read.
     */
    private void bindWeather(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String location, WeatherEntity weather) {
        if (weather != null) {
            // Index 0 of the daily list is treated as today. Indexes 1 to 3 fill the next three
            // columns.
            DataDay today = weather.getDaily().getData().get(0);

            views.setTextViewText(R.id.textview_description_full_card_4_1_2, WeatherUtils.translateWeatherStatus(weather.getCurrently().getSummary(), context));


            if (temperatureUnit.equals("C")) {

                // Raw temperatures are converted to Celsius only in this branch, so the source
                // values are treated as Fahrenheit. Math.round yields a long, rounding halves
                // upward: 21.5 gives 22 and -3.5 gives -3.
                double temperature = WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature());
                views.setTextViewText(R.id.textview_best_forecast_temperature_even_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(temperature)));
            } else {
                double temperature = weather.getCurrently().getTemperature();
                views.setTextViewText(R.id.textview_best_forecast_temperature_even_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(temperature)));
            }

            if (temperatureUnit.equals("C")) {
                // For right-to-left locales the unit letter comes before the degree sign in the
                // string, so the pair reads in the usual order once displayed.
                if (WeatherUtils.isRtl(context)) {
                    views.setTextViewText(R.id.textview_best_forecast_temperature_odd_full_card_4_1_2, context.getString(R.string.characterDegree) + "°");
                } else {
                    views.setTextViewText(R.id.textview_best_forecast_temperature_odd_full_card_4_1_2, "°" + context.getString(R.string.characterDegree));
                }
            } else {
                if (WeatherUtils.isRtl(context)) {
                    views.setTextViewText(R.id.textview_best_forecast_temperature_odd_full_card_4_1_2, context.getString(R.string.characterFahrenheit) + "°");
                } else {
                    views.setTextViewText(R.id.textview_best_forecast_temperature_odd_full_card_4_1_2, "°" + context.getString(R.string.characterFahrenheit));
                }
            }

            // The two branches differ only in whether each max/min goes through
            // fahrenheitToCelsius. Labels and icons are set the same way in both.
            if (temperatureUnit.equals("C")) {
                // today
                views.setTextViewText(R.id.first_day_full_card_4_1_2, context.getResources().getString(R.string.today).toUpperCase());
                views.setImageViewResource(R.id.first_day_icon_full_card_4_1_2, WeatherUtils.getWeatherIconSmallResId(today.getIcon()));


                double temperaturemax = WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax());
                views.setTextViewText(R.id.textview_max_first_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(temperaturemax)));

                double temperaturemin = WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin());
                views.setTextViewText(R.id.textview_min_first_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(temperaturemin)));


                String timezone = weather.getTimezone();
                DataDay second = weather.getDaily().getData().get(1);
                // Forecast times are in seconds, so multiplying by 1000L gives milliseconds. The
                // long literal keeps large values from overflowing int. "EEE" gives the short
                // weekday name in the forecast's own time zone, then uppercased.
                views.setTextViewText(R.id.second_day_full_card_4_1_2, WeatherUtils.formatTimeInZone(second.getTime() * 1000L, timezone, "EEE").toUpperCase());
                views.setImageViewResource(R.id.second_day_icon_full_card_4_1_2, WeatherUtils.getWeatherIconSmallResId(second.getIcon()));

                double temperatureMax = WeatherUtils.fahrenheitToCelsius(second.getTemperatureMax());
                views.setTextViewText(R.id.textview_max_second_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(temperatureMax)));

                double temperatureMin = WeatherUtils.fahrenheitToCelsius(second.getTemperatureMin());
                views.setTextViewText(R.id.textview_min_second_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(temperatureMin)));

                DataDay third = weather.getDaily().getData().get(2);
                views.setTextViewText(R.id.third_day_full_card_4_1_2, WeatherUtils.formatTimeInZone(third.getTime() * 1000L, timezone, "EEE").toUpperCase());
                views.setImageViewResource(R.id.third_day_icon_full_card_4_1_2, WeatherUtils.getWeatherIconSmallResId(third.getIcon()));


                double tempMax = WeatherUtils.fahrenheitToCelsius(third.getTemperatureMax());
                views.setTextViewText(R.id.textview_max_third_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(tempMax)));

                double tempMin = WeatherUtils.fahrenheitToCelsius(third.getTemperatureMin());
                views.setTextViewText(R.id.textview_min_third_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(tempMin)));

                DataDay fourth = weather.getDaily().getData().get(3);
                views.setTextViewText(R.id.four_th_day_full_card_4_1_2, WeatherUtils.formatTimeInZone(fourth.getTime() * 1000L, timezone, "EEE").toUpperCase());
                views.setImageViewResource(R.id.four_th_day_icon_full_card_4_1_2, WeatherUtils.getWeatherIconSmallResId(fourth.getIcon()));

                double maxTemp = WeatherUtils.fahrenheitToCelsius(fourth.getTemperatureMax());
                views.setTextViewText(R.id.textview_max_four_th_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(maxTemp)));

                double minTemp = WeatherUtils.fahrenheitToCelsius(fourth.getTemperatureMin());
                views.setTextViewText(R.id.textview_min_four_th_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(minTemp)));
            } else {
                // today
                views.setTextViewText(R.id.first_day_full_card_4_1_2, context.getResources().getString(R.string.today).toUpperCase());
                views.setImageViewResource(R.id.first_day_icon_full_card_4_1_2, WeatherUtils.getWeatherIconSmallResId(today.getIcon()));

                double temperaturemax = today.getTemperatureMax();
                views.setTextViewText(R.id.textview_max_first_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(temperaturemax)));

                double temperaturemin = today.getTemperatureMin();
                views.setTextViewText(R.id.textview_min_first_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(temperaturemin)));


                String timezone = weather.getTimezone();
                DataDay second = weather.getDaily().getData().get(1);
                views.setTextViewText(R.id.second_day_full_card_4_1_2, WeatherUtils.formatTimeInZone(second.getTime() * 1000L, timezone, "EEE").toUpperCase());
                views.setImageViewResource(R.id.second_day_icon_full_card_4_1_2, WeatherUtils.getWeatherIconSmallResId(second.getIcon()));

                double temperatureMax = second.getTemperatureMax();
                views.setTextViewText(R.id.textview_max_second_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(temperatureMax)));

                double temperatureMin = second.getTemperatureMin();
                views.setTextViewText(R.id.textview_min_second_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(temperatureMin)));

                DataDay third = weather.getDaily().getData().get(2);
                views.setTextViewText(R.id.third_day_full_card_4_1_2, WeatherUtils.formatTimeInZone(third.getTime() * 1000L, timezone, "EEE").toUpperCase());
                views.setImageViewResource(R.id.third_day_icon_full_card_4_1_2, WeatherUtils.getWeatherIconSmallResId(third.getIcon()));


                double tempMax = third.getTemperatureMax();
                views.setTextViewText(R.id.textview_max_third_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(tempMax)));

                double tempMin = third.getTemperatureMin();
                views.setTextViewText(R.id.textview_min_third_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(tempMin)));

                DataDay fourth = weather.getDaily().getData().get(3);
                views.setTextViewText(R.id.four_th_day_full_card_4_1_2, WeatherUtils.formatTimeInZone(fourth.getTime() * 1000L, timezone, "EEE").toUpperCase());
                views.setImageViewResource(R.id.four_th_day_icon_full_card_4_1_2, WeatherUtils.getWeatherIconSmallResId(fourth.getIcon()));

                double maxTemp = fourth.getTemperatureMax();
                views.setTextViewText(R.id.textview_max_four_th_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(maxTemp)));

                double minTemp = fourth.getTemperatureMin();
                views.setTextViewText(R.id.textview_min_four_th_day_full_card_4_1_2, "" + WeatherUtils.formatNumber(Math.round(minTemp)));
            }

            // data older than 30 minutes triggers a refresh
            if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L) {
                // For example, data updated 31 minutes ago gives 1,860,000 ms, which is at least
                // 1,800,000, so a refresh is requested. The stale data is still shown meanwhile.
                requestRefresh(context, address);
            }

        } else {
            // With no weather yet, a refresh is sent only if this location key is not already
            // marked as refreshing, so repeated updates do not queue duplicate requests.
            if (!WidgetCache.refreshingWidgets.contains(location)) {
                requestRefresh(context, address);
            }
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(widgetId));
        // Because filterEquals ignores extras, FLAG_UPDATE_CURRENT below replaces this extra in
        // any existing PendingIntent for the same widget id.
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.full_card_4_1_2, configPendingIntent);
        // Runs on both the weather and no-weather paths, so the card stays clickable even before
        // data arrives.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Settings are stored as strings. Boolean.parseBoolean is true only for "true" in any case;
     * null or any other text gives 24h, Celsius and mile/h.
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
     * The address goes along as an extra so WidgetService can reload that one location. The
     * "WIDGET_REFRESH" extra marks the intent as a refresh, unlike the bare start in onEnabled.
     */
    public void requestRefresh(Context context, Address address) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        WidgetService.startWork(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Records this provider's class name on first placement. onDisabled removes the same name
        // when the last instance goes.
        preferenceHelper.setWidgetProviderName(context, WidgetProvider41_2.this.getClass().getName());
        try {
            Intent i = new Intent(context, WidgetService.class);
            // Starting the service can throw on some platform states. The exception is swallowed
            // so enabling the widget still completes.
            WidgetService.startWork(context, i);
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onDisabled(Context context) {
        preferenceHelper.deleteWidgetProviderName(context, WidgetProvider41_2.this.getClass().getName());
        try {
            // Clears cached widget state before stopping the service. Either failing is ignored,
            // and super.onDisabled still runs afterwards.
            WidgetCache.clearCache(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception ignore) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Must run before the loop because bindWeather picks Celsius or Fahrenheit from the fields
        // set here.
        loadPreferences(context);

        for (int i : appWidgetIds) {
            try {
                // Each id gets its own try block, so one widget that throws does not stop the rest
                // from updating.
                updateWidget(context, appWidgetManager, i);
            } catch (Exception ex) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled first. The code below only adds the custom actions carried in extras.
        super.onReceive(context, intent);

        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            int wid = -1;
            if (bundle.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", ""));
            }
            // Without EXTRA_APPWIDGET_ID wid stays -1, while a present key with a non-int value
            // gives INVALID_APPWIDGET_ID.
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                wid = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // An intent without the custom action key leaves action empty and is ignored here. The
            // three names are checked independently, and at most one can match.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + wid + "]: " + action);
                if (dataSource == null)
                    dataSource = new WidgetNavigator();

                if (action.equals("WIDGET_NEXT")) {
                    dataSource.showNextAddress(context, wid);
                }

                if (action.equals("WIDGET_PREVIOUS")) {
                    dataSource.showPreviousAddress(context, wid);
                }

                if (action.equals("WIDGET_REFRESH")) {
                    String addressId = WidgetCache.getWidgetAddressId(context, wid);
                    // Clearing the refreshing mark for this location lets bindWeather request a
                    // new refresh if weather is still missing after the redraw.
                    if (WidgetCache.refreshingWidgets.contains(addressId)) {
                        WidgetCache.refreshingWidgets.remove(addressId);
                    }

                    WidgetCache.setWidgetAddressId(wid, addressId);
                    // Redraws widgets before the network refresh, so they show cached data first
                    // and update again once the service reloads.
                    WeatherUtils.refreshWidgets(context);

                    // If the stored id does not parse or matches no saved address, no refresh
                    // request is sent.
                    Address address = findAddress(context, addressId);
                    if (address != null) {
                        requestRefresh(context, address);
                    }
                }

            }
        }
    }

    /**
     * Parses "lat,lng" and returns the first saved address whose coordinates equal both numbers
     * exactly, so the string must round-trip the stored doubles. A null id, a missing second part
     * or an unparsable number is logged and yields null.
     */
    public Address findAddress(Context context, String addressId) {
        Address addressFound = null;
        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            String[] splitLocation = addressId.split("\\,");
            double lat = Double.parseDouble(splitLocation[0]);
            double lng = Double.parseDouble(splitLocation[1]);
            int i = 0;
            while (i < addressList.size()) {
                try {
                    // An entry with missing geometry throws here. The inner catch skips it so
                    // later entries are still checked.
                    if (addressList.get(i).getGeometry().getLocation().getLat() == lat
                            && addressList.get(i).getGeometry().getLocation().getLng() == lng) {
                        addressFound = addressList.get(i);
                        break;
                    }
                } catch (Exception ignore) {
                }
                i++;
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        return addressFound;
    }


}
