/*
 * Fetches forecast data in two flows that share one listener: a current flow reported under
 * requestType and a historical flow reported under hourlyRequestType. Each flow sets its loading
 * flag, sends a request tagged with its type, and arms a 10 second timeout Runnable on a lazily
 * created Handler. The reply clears the flag and reports to the listener. The timeout cancels the
 * tagged request and reports -101 only if the flag is still set. A reply counts as valid only when
 * it contains both "timezone" and "hourly". The two getWeatherData entry points skip the request
 * when the previous update is too recent.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network;

import android.os.Handler;
import android.util.Log;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.utility.DebugLog;

public class WeatherDataLoader {

    private WeatherListener listener;
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    private boolean loading = false;
    private boolean hourlyLoading = false;

    private Handler handler;
    private Handler hourlyHandler;
    /**
     * Returned as the tag of a successful current-flow reply; it stays empty unless setResultTag
     * is called.
     */
    private String resultTag = "";

    public WeatherDataLoader(WeatherListener listener) {
        this.listener = listener;
    }

    /**
     * The requestType given here also changes the request tag and the type reported to the
     * listener.
     */
    public WeatherDataLoader(RequestType requestType, WeatherListener listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    public void setResultTag(String resultTag) {
        this.resultTag = resultTag;
    }

    /**
     * Setting this to false turns a pending weatherTimeoutTask into a no-op, because the task
     * checks this flag.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void getWeatherData(double latitude, double longitude, long updateTime) {
        DebugLog.loge("getWeatherData");
        // 900000 ms is 15 minutes, and an updateTime of 0 or less always sends a request. For
        // example, an update made 10 minutes ago gives 600000 < 900000, so the method reports -101
        // with an empty message instead of sending.
        if (updateTime > 0 && System.currentTimeMillis() - updateTime < 900000L) {
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " +
                    "\nCurrent Time: " + WeatherUtils.formatTimestamp(System.currentTimeMillis(), "HH:mm:ss") +
                    "\nUpdated Time: " + WeatherUtils.formatTimestamp(updateTime, "HH:mm:ss"));

            // The skip is reported through onError, so listeners see a recent-data skip the same
            // way as a failed request.
            if (listener != null)
                listener.onError(requestType, -101, "");
        } else {
            requestWeatherData(latitude, longitude);
        }
    }

    public void getWeatherDataHourly(double latitude, double longitude, long updateTime) {
        // 1800000 ms is 30 minutes. The skip error carries requestType, and an update that is due
        // goes through requestWeatherData, the same path that getWeatherData uses.
        if (updateTime > 0 && System.currentTimeMillis() - updateTime < 1800000L) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " +
                    "\nCurrent Time: " + WeatherUtils.formatTimestamp(System.currentTimeMillis(), "HH:mm:ss") +
                    "\nUpdated Time: " + WeatherUtils.formatTimestamp(updateTime, "HH:mm:ss"));

            if (listener != null)
                listener.onError(requestType, -101, "");
        } else {
            requestWeatherData(latitude, longitude);
        }
    }

    private void requestWeatherData(double latitude, double longitude) {
        // Refuses while a historical request is pending and reports -101 under requestType. A
        // pending current-flow request does not block a new one.
        if (hourlyLoading) {
            if (listener != null)
                listener.onError(requestType, -101, "");
            return;
        }

        // Set before sending, so both the reply and the timeout see the pending state.
        loading = true;
        new WeatherRequestHelper().getResponse(
                ApiUrls.getForecastUrl(latitude, longitude),
                "GET_WEATHER_DATA" + requestType.toString(),
                true,
                new RequestCallback() {
                    @Override
                    public void onResponse(boolean success, Object response) {
                        loading = false;
                        if (success && response != null &&
                                !String.valueOf(response).isEmpty() &&
                                String.valueOf(response).contains("timezone") &&
                                String.valueOf(response).contains("hourly")) {

                            if (listener != null)
                                listener.onSuccess(requestType, String.valueOf(response), resultTag);
                        } else {
                            if (listener != null)
                                listener.onError(requestType, -101, "");
                        }
                    }
                }
        );

        // Created on the first request, on the calling thread's Looper, so the timeout runs on
        // that thread.
        if (handler == null) {
            handler = new Handler();
        }
        // Removing the pending task first leaves one timeout per flow and restarts the 10 second
        // window for each new request.
        handler.removeCallbacks(weatherTimeoutTask);
        handler.postDelayed(weatherTimeoutTask, 10000);

    }

    /**
     * updatedTime is sent with the request and is also passed to onSuccess as the tag, in text
     * form, so a listener can match a reply to the time it asked for.
     */
    public void requestWeatherDataHourly(double latitude, double longitude, final long updatedTime) {
        // Refuses a second historical request while one is pending and reports -101 under
        // hourlyRequestType.
        if (hourlyLoading) {
            if (listener != null)
                listener.onError(hourlyRequestType, -101, "");
            return;
        }

        hourlyLoading = true;
        new WeatherRequestHelper().getResponse(
                ApiUrls.getHistoricalForecastUrl(latitude, longitude, updatedTime),
                "GET_WEATHER_DATA" + hourlyRequestType.toString(),
                true,
                new RequestCallback() {
                    @Override
                    public void onResponse(boolean success, Object response) {
                        hourlyLoading = false;
                        if (success && response != null &&
                                !String.valueOf(response).isEmpty() &&
                                String.valueOf(response).contains("timezone") &&
                                String.valueOf(response).contains("hourly")) {

                            if (listener != null)
                                listener.onSuccess(hourlyRequestType, String.valueOf(response), String.valueOf(updatedTime));
                        } else {
                            if (listener != null)
                                listener.onError(hourlyRequestType, -101, "");
                        }
                    }
                }
        );

        // Created lazily like handler, but kept separate so the two flows' timeouts never remove
        // each other.
        if (hourlyHandler == null) {
            hourlyHandler = new Handler();
        }
        hourlyHandler.removeCallbacks(hourlyTimeoutTask);
        hourlyHandler.postDelayed(hourlyTimeoutTask, 10000);

    }

    /**
     * Reports an error only while loading is true. If the reply arrived first and cleared loading,
     * this task does nothing.
     */
    Runnable weatherTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (loading) {
                DebugLog.loge("Cancel get weather data");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + requestType.toString());
                if (listener != null)
                    listener.onError(requestType, -101, "");
            }
        }
    };

    /**
     * Same check for the historical flow: it cancels by that flow's tag and reports under
     * hourlyRequestType only while hourlyLoading is true.
     */
    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (hourlyLoading) {
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + hourlyRequestType.toString());
                if (listener != null)
                    listener.onError(hourlyRequestType, -101, "");
            }
        }
    };
}
