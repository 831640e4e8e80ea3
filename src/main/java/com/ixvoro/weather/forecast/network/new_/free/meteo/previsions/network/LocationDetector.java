/*
 * detectLocation reads the stored key. If the key is empty and no fetch has been tried,
 * fetchApiKey requests one, stores it and calls detectLocation again; otherwise the lookup request
 * is sent. Each request arms a timeout of timeoutMillis on a Handler made in the constructor. A
 * reply removes both timeout tasks. A timeout cancels its tagged request and reports an error only
 * if that request's idle flag is still false. The detecting flag spans the whole sequence, from
 * the key fetch through the lookup.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network;

import android.content.Context;
import android.os.Handler;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.utility.DebugLog;

/**
 * Finds the current location from a network lookup, fetching an API key first when none is stored.
 * The listener gets the raw reply through onSuccess or an error through onError -101.
 */
public class LocationDetector {

    /**
     * Static, so every instance shares the 10000 ms (10 second) limit.
     */
    private static int timeoutMillis = 10000;
    /**
     * Set when fetchApiKey runs and never cleared, so each instance asks for a key at most once.
     */
    private boolean keyRequested = false;

    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    private WeatherListener listener;
    /**
     * Created by the constructor on the calling thread's Looper, so the constructor needs a thread
     * with a Looper, and the timeout tasks run on that thread.
     */
    private Handler handler;
    /**
     * detecting is true from the start of a key or lookup request until its reply or timeout
     * clears it.
     */
    private volatile boolean detecting = false;
    /**
     * keyIdle and networkIdle are false only while their request is pending. If a reply arrives
     * first, the timeout task finds its flag true and does nothing.
     */
    private volatile boolean keyIdle = true;
    private volatile boolean networkIdle = true;

    public LocationDetector(WeatherListener listener) {
        this.listener = listener;
        handler = new Handler();
    }

    public boolean isDetecting() {
        return detecting;
    }

    public void detectLocation(final Context context) {
        // A null context returns without calling the listener, so the caller gets no reply at all.
        if (context == null) {
            return;
        }

        final String apiFindLocation = PreferenceHelper.getApiKeyFindLocation(context);
        // With an empty key and no earlier attempt, a key is fetched first. With an empty key
        // after an earlier attempt, the lookup still runs using the empty key.
        if (apiFindLocation.isEmpty() && !keyRequested) { // Not available api key. Try get key
            fetchApiKey(context);
        } else {
            DebugLog.logd("getAddressFromNetwork");
            // Both flags are set before the request is sent, so the reply and the timeout each see
            // the pending state.
            networkIdle = false;
            detecting = true;
            new WeatherRequestHelper().getResponseWithContext(
                    context,
                    ApiUrls.getIpFindUrl(apiFindLocation),
                    "GET_ADDRESS_FROM_NETWORK",
                    true,
                    new RequestCallback() {
                        @Override
                        public void onResponse(boolean success, Object response) {
                            detecting = false;
                            networkIdle = true;
                            // Removing both tasks means neither timeout can report a second error
                            // after this reply.
                            handler.removeCallbacks(networkTimeoutTask);
                            handler.removeCallbacks(keyTimeoutTask);

                            if (success) {
                                DebugLog.logd("response: " + response);
                                // The reply counts as a location only if its text contains
                                // "country_code". The raw text goes to onSuccess with an empty
                                // tag.
                                if (response != null
                                        && !String.valueOf(response).isEmpty()
                                        && String.valueOf(response).contains("country_code")) {
                                    listener.onSuccess(requestType, String.valueOf(response), "");
                                } else {
                                    if (listener != null)
                                        listener.onError(requestType, -101, "Detect current location failed.");
                                }
                            } else {
                                if (listener != null)
                                    listener.onError(requestType, -101, "Detect current location failed.");
                            }

                        }
                    }
            );

            // The timeout is armed after the request is queued. Any pending task of either kind is
            // removed first, so only this lookup's timeout remains.
            try {
                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                handler.postDelayed(networkTimeoutTask, timeoutMillis);
            } catch (Exception e) {

            }
        }
    }

    /**
     * keyRequested is set before sending, so a failure or timeout still blocks a second key fetch
     * from this instance.
     */
    private void fetchApiKey(final Context context) {
        keyRequested = true;
        keyIdle = false;
        detecting = true;
        new WeatherRequestHelper().getResponse(ApiUrls.getApiKeyRequestUrl(), "REQUEST_TAG_GET_KEY", true, new RequestCallback() {
            @Override
            public void onResponse(boolean success, Object response) {
                // detecting is left true on success, because the detectLocation call below starts
                // the lookup and keeps the detection running.
                keyIdle = true;
                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);

                if (success) {
                    String apiKeyTemp = String.valueOf(response);
                    DebugLog.logd("apiKey received");

                    // Empty text, or text that contains "com.android.volley" or "Exception", is
                    // treated as an error rather than a key.
                    if (!apiKeyTemp.isEmpty() && !apiKeyTemp.contains("com.android.volley") && !apiKeyTemp.contains("Exception")) {
                        // The key is written only when it differs from the stored one.
                        if (!apiKeyTemp.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                            PreferenceHelper.saveApiKeyFindLocation(context, apiKeyTemp);
                        }
                        // Re-enters detectLocation, which now reads the stored key and sends the
                        // lookup. Because keyRequested is already true, this call cannot start
                        // another key fetch.
                        detectLocation(context);
                    } else {
                        if (listener != null) {
                            detecting = false;
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                    }
                } else {
                    detecting = false;
                    if (listener != null)
                        listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        });

        try {
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            // Arms only the key timeout. The lookup timeout is armed later, when detectLocation
            // sends the lookup.
            handler.postDelayed(keyTimeoutTask, timeoutMillis);
        } catch (Exception e) {

        }
    }

    /**
     * Runs timeoutMillis after the lookup was sent. It acts only if no reply has set networkIdle,
     * then cancels requests carrying the lookup's tag and reports -101.
     */
    Runnable networkTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!networkIdle) {
                networkIdle = true;
                detecting = false;
                DebugLog.loge("Cancel get location from network");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (listener != null)
                    listener.onError(requestType, -101, "Detect current location failed.");
            }
        }
    };

    /**
     * Same pattern for the key request. Because keyRequested stays true, the next detectLocation
     * call goes straight to the lookup.
     */
    Runnable keyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!keyIdle) {
                keyIdle = true;
                detecting = false;
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (listener != null)
                    listener.onError(requestType, -101, "Detect current location failed.");
            }
        }
    };

}
