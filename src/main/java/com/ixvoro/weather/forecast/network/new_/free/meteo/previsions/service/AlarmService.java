/*
 * Refreshes the weather for the user's current or first saved place when a daily alarm or an
 * immediate-start request arrives, and shows it as notification 1100. onHandleWork runs
 * handleAlarmIntent on the job's worker thread, and that may call refreshWeather. refreshWeather
 * starts WeatherTask to read cached data, which is shown at once; when it is missing or stale, a
 * network request follows whose callback shows and saves fresh data. The fields address,
 * addressName and weatherEntity carry state between these steps. The refreshDone latch lets the
 * job wait until one of the ending paths counts it down.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateFormatter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.Currently;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherDataLoader;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherListener;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own WeatherListener, so WeatherDataLoader reports back into onSuccess and onError on
 * this same instance, where the latch can be released.
 */
public class AlarmService extends JobIntentService implements Response.ErrorListener, WeatherListener {
    private PreferenceHelper preferenceHelper;
    /**
     * Place chosen by the latest refreshWeather call, null when none is stored. onSuccess reads it
     * again to build the save key.
     */
    private Address address;
    /**
     * Latest data for the notification: first set from the cache inside WeatherTask, then replaced
     * by the parsed network response in onSuccess.
     */
    private WeatherEntity weatherEntity;
    /**
     * Formatted address of the chosen place. It is the notification title below API 24 and the
     * channel name from API 26.
     */
    private String addressName;
    /** Set by refreshWeather when it starts a refresh; counted down when that refresh ends. */
    private volatile CountDownLatch refreshDone = new CountDownLatch(0);

    public AlarmService() {
        preferenceHelper = new PreferenceHelper();
        address = new Address();
    }

    public static void startAlarm(Context context, Intent intent) {
        // JobIntentService needs the same job id for every enqueue aimed at this class, so one
        // fixed id is used for all calls.
        enqueueWork(context, AlarmService.class, 105105, intent);
    }

    /**
     * The daily alarms start this service directly (PendingIntent.getService). From API 26 a
     * JobIntentService ignores such a start, so it is queued as work here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startAlarm(this, intent);
            // stopSelf(startId) ends this direct start once the work is queued, so the service
            // doesn't stay started. A null intent, or an API below 26, falls through to the
            // superclass handling.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleAlarmIntent(intent);
        // The refresh ends later on the main thread (the cache task, then any request), so the job
        // waits for it, at most a minute, rather than being finished while it still runs.
        try {
            // When handleAlarmIntent started no refresh, refreshDone is still the earlier latch,
            // which begins at count zero, so with no earlier refresh pending the await returns at
            // once.
            refreshDone.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    protected void handleAlarmIntent(Intent intent) {
        // HOUR_OF_DAY marks a scheduled alarm. The refresh runs only when the current hour equals
        // it and the minute is at most 5. For example, an alarm for 7 delivered at 7:03 refreshes,
        // while one delivered at 7:10 or 8:00 does nothing. START_NOW refreshes without any time
        // check.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hourAlarm = intent.getExtras().getInt("HOUR_OF_DAY");
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinute = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hourAlarm);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinute);

            if (hourAlarm == currentHour && currentMinute <= 5) {
                refreshWeather();
            }

        } else if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("START_NOW")) {
            refreshWeather();
        }
    }

    /**
     * Posts notification 1100 from weatherEntity and posts nothing when it is null. Temperatures
     * in the data are treated as Fahrenheit and converted to Celsius unless the
     * KEY_FAHRENHEIT_TEMPERATURE preference, stored as a string, parses to true.
     */
    @SuppressWarnings("deprecation")
    private void showNotification() {
        String temp;
        String content;
        String SMSubjectMorning;
        String SMSubjectEvening;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weatherEntity != null) {
            Currently currently = weatherEntity.getCurrently();
            temp = String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) + "\u00b0C (" + WeatherUtils.translateWeatherStatus(currently.getSummary(), this) + ")";
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                temp = String.valueOf(Math.round(currently.getTemperature())) + "\u00b0F (" + WeatherUtils.translateWeatherStatus(currently.getSummary(), this) + ")";
            }

            int notificationIconMediumResId = WeatherUtils.getWeatherIconMediumResId(currently.getIcon());

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Current
            SMSubjectMorning = getResources().getString(R.string.morning) + ": ";
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            SMSubjectMorning = isFahrenheit ? SMSubjectMorning + WeatherUtils.formatNumber(Math.round(currently.getTemperature())) + "\u00b0" : SMSubjectMorning + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) + "\u00b0";
            SMSubjectMorning += " " + WeatherUtils.translateWeatherStatus(currently.getSummary(), this) + ".";

            // Today & tomorrow
            Calendar calendar = Calendar.getInstance();
            // Before noon the second line shows today's min/max (daily entry 0) under the evening
            // label. After noon it shows tomorrow's (entry 1), so the daily list needs at least
            // two entries in the afternoon.
            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                DataDay dataDay = weatherEntity.getDaily().getData().get(0);
                SMSubjectEvening = getResources().getString(R.string.evening) + ": ";
                SMSubjectEvening = isFahrenheit ? SMSubjectEvening + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())) + "\u00b0" : SMSubjectEvening + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))) + "\u00b0";
                SMSubjectEvening = isFahrenheit ? SMSubjectEvening + "/" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())) + "\u00b0" : SMSubjectEvening + "/" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))) + "\u00b0";
                SMSubjectEvening += " " + WeatherUtils.translateWeatherStatus(dataDay.getSummary(), this);
            } else {
                DataDay dataDay = weatherEntity.getDaily().getData().get(1);
                SMSubjectEvening = getResources().getString(R.string.tomorrow) + ": ";
                SMSubjectEvening = isFahrenheit ? SMSubjectEvening + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())) + "\u00b0" : SMSubjectEvening + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))) + "\u00b0";
                SMSubjectEvening = isFahrenheit ? SMSubjectEvening + "/" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())) + "\u00b0" : SMSubjectEvening + "/" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))) + "\u00b0";
                SMSubjectEvening += " " + WeatherUtils.translateWeatherStatus(dataDay.getSummary(), this);
            }

            // labelIndex is the position of the second line's label. The two spans below split the
            // colours there: the current-weather line gets one colour and the text from the label
            // to the end gets the other.
            content = SMSubjectMorning + System.getProperty("line.separator") + SMSubjectEvening;
            int labelIndex;
            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                labelIndex = content.indexOf(getResources().getString(R.string.evening));
            } else {
                labelIndex = content.indexOf(getResources().getString(R.string.tomorrow));
            }
            ForegroundColorSpan foregroundSpanCityTime = new ForegroundColorSpan(getResources().getColor(R.color.clsm));
            ForegroundColorSpan foregroundSpanContent = new ForegroundColorSpan(getResources().getColor(R.color.clsvt));
            SpannableString spannable = new SpannableString(content);
            spannable.setSpan(foregroundSpanContent, labelIndex, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(foregroundSpanCityTime, 0, labelIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);



            // Below API 24 a custom small layout shows the city time, the coloured text and the
            // icon. The later setStyle call replaces the DecoratedCustomViewStyle set before it,
            // because the builder keeps only one style.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                RemoteViews rvbig = new RemoteViews(getPackageName(), R.layout.kannada_lay1);
                RemoteViews rvsmall = new RemoteViews(getPackageName(), R.layout.kannada_lay);
                int timeOffSet = 0;
                try {
                    // The offset is parsed as hours and converted to milliseconds. For example,
                    // "5.5" gives 5.5 × 3,600,000 = 19,800,000. A value that fails to parse as a
                    // number leaves 0.
                    timeOffSet = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException ignored) {

                }
                String currentTimeInCity = DateFormatter.formatOffsetTime(timeOffSet, "HH:mm");

                rvsmall.setTextViewText(R.id.time, currentTimeInCity);
                rvsmall.setTextViewText(R.id.cont, spannable);
                rvsmall.setImageViewResource(R.id.oi, notificationIconMediumResId);

                mNotificationManager.notify(1100, new NotificationCompat.Builder(this)
                        .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(addressName)
                        .setContentText(spannable)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(rvsmall)
                        .setCustomBigContentView(rvsmall)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(""))
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setSmallIcon(notificationIconMediumResId)
                        .build());
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                // On API 24 and 25 the two lines go into title and content as plain text instead
                // of the coloured spannable.
                mNotificationManager.notify(1100, (new Notification.Builder(this))
                        .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(SMSubjectMorning)
                        .setContentText(SMSubjectEvening)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(notificationIconMediumResId)
                        .build());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a notification needs a channel. Every channel other than the fixed
                // id is deleted first, and any failure there is printed and ignored. Then the
                // fixed channel is created with the place name as its visible name, and
                // re-creating an existing id updates that name.
                CharSequence name = addressName;
                try {
                    List<NotificationChannel> notificationChannels = mNotificationManager.getNotificationChannels();
                    for (NotificationChannel channel : notificationChannels) {
                        if (!"com.ixvoro.weather.forecast.network.new.free.meteo.previsions_Notification_weather_3".equals(channel.getId())) {
                            mNotificationManager.deleteNotificationChannel(channel.getId());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                NotificationChannel mChannel = new NotificationChannel("com.ixvoro.weather.forecast.network.new.free.meteo.previsions_Notification_weather_3", name, NotificationManager.IMPORTANCE_LOW);
                Notification.Builder notificationBuilder = new Notification.Builder(this, "com.ixvoro.weather.forecast.network.new.free.meteo.previsions_Notification_weather_3");
                // The channel is created before notify, because on API 26 and later a notification
                // posted to a channel that does not exist is not shown.
                mNotificationManager.createNotificationChannel(mChannel);
                mNotificationManager.notify(1100, notificationBuilder
                        .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentText(spannable)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new Notification.BigTextStyle().bigText(""))
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setSmallIcon(notificationIconMediumResId)
                        .build());
            } else {

                mNotificationManager.notify(1100, new NotificationCompat.Builder(this)
                        .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentText(spannable)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(""))
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setSmallIcon(notificationIconMediumResId)
                        .build());
            }
        }


    }

    /**
     * Uses the stored current-location address when KEY_CURRENT_LOCATION is set, otherwise the
     * first saved address. With no place, the notification is cancelled. With a place lacking
     * geometry or location, no task starts and no new latch is made.
     */
    private void refreshWeather() {
        boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        // Clearing address first makes a failed lookup leave null rather than the previous
        // refresh's place, which onSuccess would otherwise save under.
        address = null;
        List<Address> addresses;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            addresses = Preference.getAddressList(this);
            if (addresses != null && addresses.size() != 0) {
                address = addresses.get(0);
            }
        }
        if (address == null) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            notificationManagerCompat.cancel(1100);
        }
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressName = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // Under the lock, any WeatherTask still running is cancelled and the latch is replaced
            // before the new task starts. Its countdowns then reach the latch that onHandleWork
            // waits on next.
            synchronized (this) {
                // This "lat,lng" key is used both to read the cache and to save in onSuccess, so
                // the two formats must stay identical.
                String key = String.valueOf(lat) + "," + String.valueOf(lng);
                if (weatherTask != null) weatherTask.cancel(true);
                weatherTask = new WeatherTask(this, key, lng, lat);
                refreshDone = new CountDownLatch(1);
                weatherTask.execute(new String[]{""});
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * Network results come back in onSuccess or onError with type NOTIFI_WEATHER. Without a
     * connection no callback will come, so the latch is released here.
     */
    private void requestWeather(double lat, double lng) {
        if (WeatherUtils.isNetworkAvailable(this)) {
            WeatherDataLoader weatherDataLoader = new WeatherDataLoader(RequestType.NOTIFI_WEATHER, this);
            weatherDataLoader.getWeatherData(lat, lng, 0);
        } else {
            refreshDone.countDown();
        }

    }

    @Override
    public void onSuccess(RequestType type, String response, String key) {
        if (type.equals(RequestType.NOTIFI_WEATHER)) {
            weatherEntity = WeatherUtils.parseWeatherEntity(response);
            showNotification();
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    try {
                        String idKey = String.valueOf(address.getGeometry().getLocation().getLat()) + "," + String.valueOf(address.getGeometry().getLocation().getLng());
                        ApplicationModules.getInstance().saveWeatherData(this, idKey, weatherEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            refreshDone.countDown();
        }
    }

    @Override
    public void onError(RequestType type, int errorCode, String errorMsg) {
        // Any error code ends the refresh. The notification keeps whatever the cache step posted,
        // or stays unchanged when the cache was empty.
        refreshDone.countDown();
    }


    /**
     * Most recent cache task; refreshWeather cancels it and replaces it while holding the
     * service's lock.
     */
    WeatherTask weatherTask;

    /**
     * doInBackground reads cached data for the "lat,lng" key off the main thread. onPostExecute
     * then decides on the main thread whether to reuse that data or request new data.
     */
    private class WeatherTask extends AsyncTask {

        private Context context;

        private String coordinates;

        double longitude;
        double latitude;

        public WeatherTask(Context context, String coordinates, double longitude, double latitude) {
            this.context = context;
            this.coordinates = coordinates;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        protected WeatherEntity loadWeatherData(String... params) {
            // Also writes the service's weatherEntity field, so showNotification in
            // handleWeatherResult shows the cached data.
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, coordinates);
            return weatherEntity;
        }

        protected void handleWeatherResult(WeatherEntity result) {
            // Cached data is shown first even when stale, so something is visible while the
            // network request runs, and the fresh result then replaces notification 1100.
            showNotification();
            // Cached data older than 15 minutes is refreshed from the network
            if (result == null || System.currentTimeMillis() - result.getUpdatedTime() >= 900000L) {
                requestWeather(latitude, longitude);
            } else {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                refreshDone.countDown();
            }
        }


        @Override
        protected void onPostExecute(Object result) {
            handleWeatherResult((WeatherEntity) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadWeatherData((String[]) params);
        }
    }

}
