/*
 * Keeps an ongoing status-bar notification with the current temperature for one chosen address.
 * Each intent picks the address, either the stored current-location address or the first saved
 * one, and starts NotificationWeatherTask to read that address's cached weather. showNotification
 * then builds the notification from the weather field. onSuccess takes replies of type
 * NOTIFI_TEMP_WEATHER, shows the parsed weather and saves it under the same "lat,lng" key that the
 * task reads. No network request is started in this class.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.FeatureFlags;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.Currently;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

/**
 * IntentService that builds the ongoing temperature notification, id 1122, from cached weather,
 * and saves weather delivered through onSuccess.
 */
public class NotificationService extends IntentService implements Response.ErrorListener,
        WeatherListener {

    /**
     * Shared by the task, showNotification and onSuccess; showNotification uses whatever was
     * stored last.
     */
    private WeatherEntity weather;
    private Address address = new Address();
    /**
     * Shown as the location line and used as the notification channel name.
     */
    private String formattedAddress;
    private PreferenceHelper preferences = new PreferenceHelper();

    public NotificationService() {
        // The name labels the IntentService worker thread.
        super("NotificationService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fetchWeatherForLocation();
    }

    public void fetchWeatherForLocation() {
        boolean isCurrentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>(){}.getType();
        // Cleared first so an earlier address is never reused when the chosen source has none.
        address = null;
        if (isCurrentLocation) {
            // With current location on, only the address object stored in preferences is used, and
            // the saved list is not consulted.
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> addressList = ApplicationModules.getAddressList(this);
            if (addressList != null && addressList.size() > 0) {
                address = addressList.get(0);
            }
        }
        // With no address, the notification is removed and no task starts.
        if (address == null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(1122);
        }
        // An address without geometry or location neither cancels the notification nor starts a
        // task, so an existing notification stays.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();

            synchronized (this) {
                String coordinate = latitude + "," + longitude;
                // A task from an earlier intent is cancelled so that its onPostExecute does not
                // run and only the newest task posts.
                if(weatherTask != null){
                    weatherTask.cancel(true);
                }
                weatherTask = new NotificationWeatherTask(this, coordinate, latitude, longitude);
                weatherTask.execute("");
            }
        }
    }

    NotificationWeatherTask weatherTask;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {

        // With the ongoing preference off, any shown notification is removed even when weather is
        // present.
        if (!preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(1122);
        } else {
            // With no weather, nothing is posted and any existing notification is left as it is.
            if (weather != null) {
                Currently currently = weather.getCurrently();
                // The preference is stored as a string; anything other than "true" in any letter
                // case means Celsius.
                final boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
                int temp;
                String contentText;
                // The temperature is used directly for Fahrenheit and passed through
                // fahrenheitToCelsius for Celsius. The text keeps the signed value, and negative
                // values are then moved past the positive range for the icon level: in Fahrenheit
                // -1 to -130 become 141 to 270, so -5 gives 145; in Celsius -1 to -60 become 61 to
                // 120, so -5 gives 65. Zero and positive values are unchanged.
                if (isFahrenheit) {
                    temp = (int) Math.round(currently.getTemperature());
                    contentText = temp + "°F (" + WeatherUtils.translateWeatherStatus(currently.getSummary(), this) + ")";
                    if (-130 <= temp && temp <= -1)
                        temp = 140 - temp;
                } else {
                    temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
                    contentText = temp + "°C (" + WeatherUtils.translateWeatherStatus(currently.getSummary(), this) + ")";
                    if (-60 <= temp && temp <= -1)
                        temp = 60 - temp;
                }
                //================ NOTIFICATION
                RemoteViews customView = new RemoteViews(getPackageName(),
                        R.layout.notification_ongoing);
                Notification.Builder builder;

                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                        .FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent launchIntent = PendingIntent.getActivity(this, 0, intent, 0);
                NotificationManager notif = (NotificationManager) this.getSystemService
                        (Context.NOTIFICATION_SERVICE);
                // From API 26 a notification needs a channel. Its id depends on
                // FeatureFlags.enableAds, its name is the address, and its importance is low.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId;
                    if (FeatureFlags.enableAds) {
                        channelId = "Status_bar_noti";
                    } else {
                        channelId = "com.ixvoro.weather.forecast.network.new.free.meteo.previsions_noti_service_3";
                    }
                    CharSequence name = formattedAddress;
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                    builder = new Notification.Builder(this, channelId);
                    notif.createNotificationChannel(mChannel);
                } else {
                    builder = new Notification.Builder(this);
                }

                // The small icon level carries the temperature
                if (isFahrenheit)
                    builder.setSmallIcon(R.drawable.ic_stat_temp_fahrenheit, temp);
                else
                    builder.setSmallIcon(R.drawable.ic_stat_temp_celsius, temp);


                String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
                // Replaces the 24-hour "HH:mm" time with "hh:mm a" when the stored string is
                // "true".
                if (isTwelveHourFormat()) {
                    time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
                }


                customView.setTextViewText(R.id.notification_date_1, contentText);
                customView.setTextViewText(R.id.notification_location, formattedAddress);
                // The same icon code picks both the medium image and the small icon in the layout.
                customView.setImageViewResource(R.id.notification_image_large, WeatherUtils.getWeatherIconMediumResId(currently.getIcon()));
                customView.setImageViewResource(R.id.notification_icon, WeatherUtils.getWeatherIconSmallResId(currently.getIcon()));
                customView.setTextViewText(R.id.notification_date, time);



                builder.setAutoCancel(true);
                builder.setContentIntent(launchIntent);
                builder.setContent(customView);
                builder.setOngoing(true);

                Notification notification = builder.build();

                // Added to the builder's flags (ongoing, auto-cancel), so clear-all leaves it.
                notification.flags |= Notification.FLAG_NO_CLEAR;

                // Posting under the same id 1122 replaces the earlier notification instead of
                // adding another.
                notif.notify(1122, notification);
            }
        }
    }


    public boolean isTwelveHourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Replies for other request types are ignored.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            weather = WeatherUtils.parseWeatherEntity(response);
            // Runs before the update time is set; if parsing failed, weather is null and no
            // notification is posted.
            showNotification();
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());

                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());

                    try {
                        // Same "lat,lng" key that fetchWeatherForLocation builds, so the next
                        // intent's task reads this data; a missing geometry throws and skips only
                        // the save.
                        String keyAddress = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(this, keyAddress, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMsg) {
    }

    /**
     * Reads the cached weather for one "lat,lng" key off the main thread, then posts the
     * notification from it.
     */
    private class NotificationWeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String coordinates;
        double latitude, longitude;

        public NotificationWeatherTask(Context context, String coordinates, double latitude, double longitude) {
            this.context = context;
            this.coordinates = coordinates;
            this.longitude = longitude;
            this.latitude = latitude;
        }


        protected WeatherEntity fetchWeatherData(String... params) {
            // Sets the outer weather field, which showNotification reads.
            weather = ApplicationModules.getInstance().getWeatherData(context, coordinates);
            return weather;
        }

        protected void onDataLoaded(WeatherEntity weatherEntity) {
            // Any cached weather is shown whatever its age; the 15-minute (900000 ms) check only
            // decides whether to log that stored data was used. With no cache, nothing is posted.
            if (weatherEntity != null) {
                showNotification();
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 15 * 60 * 1000) {
                    DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                }
            }
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return this.fetchWeatherData(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            this.onDataLoaded(weatherEntity);
        }
    }
}
