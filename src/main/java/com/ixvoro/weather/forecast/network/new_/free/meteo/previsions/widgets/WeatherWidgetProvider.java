/*
 * Drives a home-screen weather widget. onUpdate loads the unit and clock preferences into instance
 * fields and calls updateWidget for each widget id. updateWidget picks that widget's address
 * through WidgetNavigator and either shows a placeholder layout or starts a WeatherLoadTask. The
 * task fetches a WeatherEntity off the main thread and hands it to renderWidget, which fills a
 * RemoteViews with current, hourly and daily values and pushes it to AppWidgetManager. Button taps
 * return as broadcasts built by createActionIntent; onReceive handles them by moving between
 * addresses or forcing a refresh through WidgetService, with WidgetCache holding the shared
 * per-widget address and refresh state.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets;

import android.annotation.SuppressLint;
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
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateFormatter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataHour;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherWidgetProvider extends AppWidgetProvider {

    /**
     * Created lazily by updateWidget and onReceive; it resolves the address shown by a widget,
     * fetches its weather and steps to the next or previous address.
     */
    private WidgetNavigator repository;
    /**
     * These hold the defaults until loadPreferences runs, so a render that follows no
     * loadPreferences call uses Celsius and the 12-hour clock.
     */
    private String temperatureUnit = "C", timeFormat = "12h", speedUnit = "km/h";


    /**
     * Carries everything renderWidget needs from updateWidget to the callback, so the fetch and
     * the render share the same views, widget id and address.
     */
    @SuppressLint("StaticFieldLeak")
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        /**
         * The location key passed to the fetch; renderWidget also checks it against
         * WidgetCache.refreshingWidgets.
         */
        private String coordinates;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String coordinates) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.coordinates = coordinates;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return loadEntity(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity value) {
            displayEntity(value);
        }

        protected WeatherEntity loadEntity(String... strings) {
            return repository.fetchWeather(context, coordinates);
        }

        protected void displayEntity(WeatherEntity value) {
            renderWidget(context, appWidgetManager, widgetId, views, address, coordinates, value);
        }
    }

    /**
     * Fills every part of the widget from entity, or shows dashes and requests data when entity is
     * null, then wires the buttons and sends the result with updateAppWidget as the last step.
     */
    private void renderWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String coordinates, WeatherEntity entity) {

        // set day text and date text view
        String dateTime = DateFormatter.formatCurrent(context, "EEE") + " " + DateFormatter.formatCurrentDate(context);
        // Device offset from UTC in milliseconds; for a raw offset of +1 h during summer time,
        // 3,600,000 plus 3,600,000 DST savings gives 7,200,000.
        int offset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
            offset += TimeZone.getDefault().getDSTSavings();
        String timeStamp = DateFormatter.formatOffsetTime(offset, "HH:mm");
        views.setTextViewText(R.id.widget_date_text_view, dateTime);
        views.setTextViewText(R.id.widget_address_text_view, address.getFormatted_address());
        // Set only when this render itself asks for data, so the spinner can be forced on below.
        boolean getData = false;

        if(entity != null) {

            views.setTextViewText(R.id.widget_humidity_value, entity.getCurrently().getHumidity() + "%");
            // Setting 0 (also the default when unset) shows millimetres converted from the stored
            // inches, formatted with at most six fraction digits and no trailing zeros; any other
            // value shows the raw inch figure.
            if (PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0)
                views.setTextViewText(R.id.widget_rain_value, String.valueOf(new DecimalFormat("#.######").format(WeatherUtils.inchesToMillimeters(entity.getCurrently().getPrecipIntensity())) + " " + context.getString(R.string.text_mm)));
            else
                views.setTextViewText(R.id.widget_rain_value, entity.getCurrently().getPrecipIntensity() + context.getString(R.string.text_inches));
            int timeZoneDef = 0;
            try {
                // The entity offset is in hours, possibly fractional: "5.5" becomes 5.5 ×
                // 3,600,000 = 19,800,000 ms. A parse failure is logged and leaves 0.
                timeZoneDef = (int) (60 * 60 * 1000 * Float.parseFloat(entity.getOffset()));
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // After this check the value equals the device offset computed above in every case, so
            // all hour keys below use the device's zone.
            if (timeZoneDef != offset) {
                timeZoneDef = offset;
            }

            // Shows when the data was last fetched, not the current time.
            if(timeFormat.equals("12h"))
                views.setTextViewText(R.id.widget_time_text_view, UtilsLib.getDateTime(entity.getUpdatedTime(), "hh:mm a").toUpperCase());
            else
                views.setTextViewText(R.id.widget_time_text_view, UtilsLib.getDateTime(entity.getUpdatedTime(), "HH:mm").toUpperCase());

            fillHourlyViews(views, entity, timeZoneDef);

            // Keys are truncated to the hour, e.g. "24031514"; two instants match when they fall
            // in the same clock hour.
            String tmStamp = DateFormatter.formatOffsetTime(timeZoneDef, "yyMMddHH");
            String tmCurrent = DateFormatter.formatTimestamp( entity.getCurrently().getTime() * 1000L , timeZoneDef,  "yyMMddHH");

            // Current data is not for the current hour: use the matching hourly entry.
            if(null == tmCurrent || tmStamp.equals(tmCurrent) == false) {

                // If the loop ends without a match this variable still holds the last list item,
                // which is why it is cleared when isFound is false.
                DataHour _dataHour = null;
                boolean isFound = false;
                ArrayList<DataHour> _list = new ArrayList<>();
                _list = entity.getHourly().getData();

                for (int x = 0; x < _list.size(); x++) {

                    _dataHour = _list.get(x);

                    if(_dataHour == null)
                        continue;

                    String hourKey = DateFormatter.formatTimestamp(_dataHour.getTime() * 1000L, timeZoneDef, "yyMMddHH");
                    if (tmStamp.equals(hourKey)) {
                        isFound = true;
                        break;
                    }

                }

                // With no matching hour the status, icon and temperature views are left as the
                // layout supplies them, and no staleness refresh is requested.
                if (isFound == false) {
                    _dataHour = null;
                }

                // Min and max for the day are not set on this path; only the current-hour path
                // fills them.
                if (_dataHour != null) {
                    views.setTextViewText(R.id.widget_address_text_view, address.getFormatted_address());
                    views.setTextViewText(R.id.widget_weatherStatus_text_view, WeatherUtils.translateWeatherStatus(_dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.widget_icon_image_view, WeatherUtils.getWeatherIconSmallResId(_dataHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.widget_currentTemperature_text_view, "" + Math.round(WeatherUtils.fahrenheitToCelsius(_dataHour.getTemperature())));
                        views.setTextViewText(R.id.widget_degree_textView, "° C");
                    } else {
                        views.setTextViewText(R.id.widget_currentTemperature_text_view, "" + Math.round(_dataHour.getTemperature()));
                        views.setTextViewText(R.id.widget_degree_textView, "° F");
                    }


                    // Data older than 30 × 60 × 1000 = 1,800,000 ms triggers a background refresh,
                    // but only when a matching hour was found.
                    if ((System.currentTimeMillis() - entity.getUpdatedTime()) >= 30 * 60 * 1000) {
                        requestRefresh(context, address);
                    }

                }

            } else {// Anlık tarihle başlayan birinci veri geliyor.

                views.setTextViewText(R.id.widget_address_text_view, address.getFormatted_address());
                views.setTextViewText(R.id.widget_weatherStatus_text_view, WeatherUtils.translateWeatherStatus(entity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.widget_icon_image_view, WeatherUtils.getWeatherIconSmallResId(entity.getCurrently().getIcon()));
                if(temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.widget_currentTemperature_text_view, "" + Math.round(WeatherUtils.fahrenheitToCelsius(entity.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.widget_degree_textView, "° C");

                    // Index 0 of the daily list is taken as today, so the daily list must hold at
                    // least one entry.
                    DataDay today = entity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.widget_min_temperature_text_view, Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "°C");
                    views.setTextViewText(R.id.widget_max_temperature_text_view, Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "°C");

                } else {
                    views.setTextViewText(R.id.widget_currentTemperature_text_view, "" + Math.round(entity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.widget_degree_textView, "° F");

                    DataDay today = entity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.widget_min_temperature_text_view, Math.round(today.getTemperatureMin()) + "°F");
                    views.setTextViewText(R.id.widget_max_temperature_text_view, Math.round(today.getTemperatureMax()) + "°F");
                }
            }

            views.setTextViewText(R.id.widget_uv_value,entity.getCurrently().getUvIndex());

        } else {
            // The set lists coordinates already being fetched; skipping them stops each render
            // from queueing another service request for the same place.
            if(!WidgetCache.refreshingWidgets.contains(coordinates)) {
                getData = true;
                requestRefresh(context, address);
            }

            views.setTextViewText(R.id.widget_address_text_view, "--");
            views.setTextViewText(R.id.widget_weatherStatus_text_view, "--");
            views.setImageViewResource(R.id.widget_icon_image_view, WeatherUtils.getWeatherIconSmallResId(""));

            views.setTextViewText(R.id.widget_currentTemperature_text_view, "");
            views.setTextViewText(R.id.widget_degree_textView, "");
        }


        // Each action gets its own PendingIntent because createActionIntent folds the widget id
        // into the intent action, even though every request code is 0.
        PendingIntent pendingNext = createActionIntent(context, widgetId, "WIDGET_NEXT");
        PendingIntent pendingPrevious = createActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingRefresh = createActionIntent(context, widgetId, "WIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.widget_next_imageView, pendingNext);
        views.setOnClickPendingIntent(R.id.widget_previous_imageView, pendingPrevious);
        views.setOnClickPendingIntent(R.id.widget_refresh_imageView, pendingRefresh);
        // The next and previous buttons keep their click handlers but are always hidden in this
        // layout.
        views.setViewVisibility(R.id.widget_next_imageView,View.GONE);
        views.setViewVisibility(R.id.widget_previous_imageView,View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetCache.isWidgetRefreshing(widgetId));
        DebugLog.loge("getData: " + getData);

        // The refresh button and progress bar swap visibility so only one shows at a time.
        if(WidgetCache.isWidgetRefreshing(widgetId)) {
            views.setViewVisibility(R.id.widget_refresh_imageView, View.GONE);
            views.setViewVisibility(R.id.widget_refresh_progressBar, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_refresh_imageView, View.VISIBLE);
            views.setViewVisibility(R.id.widget_refresh_progressBar, View.GONE);
        }

        // Applied after the WidgetCache check so a request made in this render always shows the
        // spinner.
        if(getData) {
            views.setViewVisibility(R.id.widget_refresh_imageView,View.GONE);
            views.setViewVisibility(R.id.widget_refresh_progressBar, View.VISIBLE);
        }

        Intent editIntent = new Intent(context, com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SettingActivity.class);
        // Using the widget id as the action keeps one settings PendingIntent per widget;
        // FLAG_UPDATE_CURRENT then replaces its extras with the current address.
        editIntent.setAction(String.valueOf(widgetId));
        editIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, editIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_settings_imageView, pendingIntent);

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Values are stored as strings, and Boolean.parseBoolean treats anything other than "true"
     * (ignoring case), including null, as false, so a missing key selects 24h, Celsius and mile/h.
     */
    public void loadPreferences(Context context) {
        if(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",context)))
            timeFormat = "12h";
        else
            timeFormat = "24h";

        if(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",context)))
            temperatureUnit = "F";
        else
            temperatureUnit = "C";

        if(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE",context)))
            speedUnit = "km/h";
        else
            speedUnit = "mile/h";
    }

    /**
     * Chooses the layout for one widget: the placeholder when no address resolves for it,
     * otherwise an asynchronous fetch followed by renderWidget.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

        if(repository == null)
            repository = new WidgetNavigator();

        // WidgetCache supplies the position of the widget's current address within the saved list.
        Address address = repository.selectAddress(context, WidgetCache.getWidgetAddressPosition(context, widgetId), widgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.loader_layout_widget);
        if(address == null)
            appWidgetManager.updateAppWidget(widgetId, buildPlaceholderViews(context, widgetId));
        else {
            synchronized(this) {
                // Coordinates are built from the address's latitude and longitude and used as the
                // fetch key and refresh-set entry.
                String coordinates = WeatherUtils.joinPair(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                WeatherLoadTask task = new WeatherLoadTask(context, appWidgetManager, widgetId, views, address, coordinates);
                task.execute("");
            }
        }
    }

    @SuppressWarnings("deprecation")
    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_item_layout);
        String dateTime = DateFormatter.formatCurrent(context, "EEE") + " " + DateFormatter.formatCurrentDate(context);
        views.setTextViewText(R.id.date_text_view, dateTime);

        if(timeFormat.equals("12h"))
            views.setTextViewText(R.id.time_text_view, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        else
            views.setTextViewText(R.id.time_text_view, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

        Intent editIntent = new Intent(context, com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SettingActivity.class);
        // Same component and action as the settings intent in renderWidget, so both resolve to one
        // PendingIntent per widget and the latest call's extras win.
        editIntent.setAction(String.valueOf(widgetId));
        editIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, editIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_config_imageView, pendingIntent);
        return views;
    }

    /**
     * Builds a broadcast back to this provider; for widget 17 and "WIDGET_NEXT" the action is
     * "WIDGET_NEXT17" and the extra carries the bare "WIDGET_NEXT" that onReceive compares
     * against.
     */
    private PendingIntent createActionIntent(Context context, int widgetId, String action) {
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Hands the address to WidgetService, which performs the fetch; the "WIDGET_REFRESH" extra
     * marks the request as a refresh.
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
        PreferenceHelper.setWidgetProviderName(context, getClass().getName());
        try {
            WidgetService.startWork(context, new Intent(context, WidgetService.class));
        } catch (Exception e) {

        }

    }

    @Override
    public void onDisabled(Context context) {
        PreferenceHelper.deleteWidgetProviderName(context, getClass().getName());
        try {
            WidgetCache.clearCache(context);
            if(WeatherUtils.isServiceRunning(context, WidgetService.class))
                context.stopService(new Intent(context, WidgetService.class));
        } catch (Exception e) {

        }
        super.onDisabled(context);
    }

    private int addressCount = 0;
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        addressCount = ApplicationModules.getAddressList(context).size();
        loadPreferences(context);


        for(int i = 0;i < appWidgetIds.length;i++) {
            try {
                updateWidget(context, appWidgetManager, appWidgetIds[i]);
            } catch (Exception e) {
                DebugLog.loge(e);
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
            // Stays -1 when the intent carries no widget id.
            int widgetId = -1;
            if (extras.containsKey("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION"))
                action = String.valueOf(extras.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsionsWIDGET_ACTION",""));

            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            // An empty action means the broadcast did not come from this widget's buttons and is
            // ignored.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]: " + action);
                if (repository == null)
                    repository = new WidgetNavigator();
                if (action.equals("WIDGET_NEXT"))
                    repository.showNextAddress(context, widgetId);
                if (action.equals("WIDGET_PREVIOUS"))
                    repository.showPreviousAddress(context, widgetId);
                if (action.equals("WIDGET_REFRESH")) {
                    // The widget's current coordinates are removed from the refreshing set, which
                    // lets a render with no data request a fetch again.
                    String coordinates = WidgetCache.getWidgetAddressId(context, widgetId);
                    if (WidgetCache.refreshingWidgets.contains(coordinates))
                        WidgetCache.refreshingWidgets.remove(coordinates);

                    WidgetCache.setWidgetAddressId(widgetId, coordinates);
                    WeatherUtils.refreshWidgets(context);

                    // The service gets a request only when the coordinates still match a saved
                    // address.
                    Address entity = findAddress(context, coordinates);
                    if (entity != null)
                        requestRefresh(context, entity);
                }
            }
        }
    }

    /**
     * Expects "lat,lng", e.g. "41.01,28.97" gives 41.01 and 28.97, and returns the first saved
     * address whose coordinates are exactly equal as doubles. A malformed string or no match gives
     * null; an address whose geometry throws is skipped.
     */
    public Address findAddress(Context context, String coordinates) {
        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            String[] splitLocation = coordinates.split("\\,");
            double lat = Double.parseDouble(splitLocation[0]);
            double lng = Double.parseDouble(splitLocation[1]);
            for(int i = 0;i < addressList.size();i++) {
                try {
                    if (addressList.get(i).getGeometry().getLocation().getLat() == lat && addressList.get(i).getGeometry().getLocation().getLng() == lng)
                        return addressList.get(i);
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }

    /**
     * Fills six hourly slots from the first six hourly entries, so the hourly list must hold at
     * least six items; times use the shared offset.
     */
    private void fillHourlyViews(RemoteViews views, WeatherEntity weatherEntity, int timeZoneDef) {

        int[] imageId = new int[]{R.id.widget_24_0_hours_image, R.id.widget_24_1_hours_image, R.id.widget_24_2_hours_image, R.id.widget_24_3_hours_image, R.id.widget_24_4_hours_image, R.id.widget_24_5_hours_image};
        int[] timeId = new int[]{R.id.widget_24_0_hour_time_text_view, R.id.widget_24_1_hour_time_text_view, R.id.widget_24_2_hour_time_text_view, R.id.widget_24_3_hour_time_text_view, R.id.widget_24_4_hour_time_text_view, R.id.widget_24_5_hour_time_text_view};
        int[] tempId = new int[]{R.id.widget_24_0_hour_temp_text_view, R.id.widget_24_1_hour_temp_text_view, R.id.widget_24_2_hour_temp_text_view, R.id.widget_24_3_hour_temp_text_view, R.id.widget_24_4_hour_temp_text_view, R.id.widget_24_5_hour_temp_text_view};
        ArrayList<DataHour> dataHour = weatherEntity.getHourly().getData();
        for (int h = 0; h < imageId.length; h++) {
            // The 12-hour pattern drops dots and upper-cases, so a locale marker such as "p.m."
            // ends up as "PM".
            if(timeFormat.equals("12h"))
                views.setTextViewText(timeId[h], DateFormatter.formatTimestamp(dataHour.get(h).getTime() * 1000L, timeZoneDef, "hh:mma").replaceAll("\\.","").toUpperCase());
            else
                views.setTextViewText(timeId[h], DateFormatter.formatTimestamp(dataHour.get(h).getTime() * 1000L, timeZoneDef, "HH:mm").toUpperCase());

            // Hourly temperatures are stored in Fahrenheit and converted only when Celsius is
            // selected.
            if(temperatureUnit.equals("C"))
                views.setTextViewText(tempId[h], String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.get(h).getTemperature()))) + "°C");
            else
                views.setTextViewText(tempId[h], String.valueOf(Math.round(dataHour.get(h).getTemperature())) + "°F");


            views.setImageViewResource(imageId[h], WeatherUtils.getWeatherIconSmallResId(dataHour.get(h).getIcon()));
        }
    }
}
