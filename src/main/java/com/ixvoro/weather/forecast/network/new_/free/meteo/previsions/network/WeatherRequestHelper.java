/*
 * Sends GET requests through the application's shared Volley queue and hands the body or the
 * failure to a caller's callback. Each public method builds its own StringRequest. Its
 * parseNetworkResponse turns the raw bytes into a UTF-8 string. Its success listener passes that
 * string through WeatherUtils.decodeAndDecompress, except in getResponseWithContext, and its error
 * listener reports the failure. Every request is tagged with tag_string_req, and when cancelAll is
 * true the queued requests with that tag are cancelled before the new one is added, so an earlier
 * request for the tag no longer delivers. Responses are not cached, and apart from
 * getResponseWithContext each request gets a single five-second attempt.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WeatherRequestHelper {

    public WeatherRequestHelper() {
    }

    /**
     * On success the callback gets true and the decoded body, with an empty string substituted
     * when decoding yields null. On failure the VolleyError object itself is passed as the second
     * argument rather than a string.
     */
    public void  getResponse(final String url, String tag_string_req, boolean cancelAll, final RequestCallback callback) {

        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                handleResponse(response);
            }

            public void handleResponse(String response) {

                String res = WeatherUtils.decodeAndDecompress(response);
                DebugLog.logd("response: " + res);
                if (callback != null) callback.onResponse(true, res == null ? "" : res);
            }
        }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {

                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                if (callback != null) callback.onResponse(true, error);

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                Response<String> responseString;
                try {
                    parsed = new String(response.data, "UTF-8");
                    responseString = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    responseString = null;
                }
                return responseString;
            }
        };

        // A 5000 ms initial timeout, 0 retries and a backoff multiplier of 0 mean a slow server
        // produces one TimeoutError after about five seconds instead of a repeated request.
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        // With caching off, every call goes to the network instead of being answered from Volley's
        // disk cache.
        strReq.setShouldCache(false);
        try {
            // Cancelling before adding drops pending requests with the same tag. Any exception
            // from looking up the queue or adding to it is swallowed, and then no callback runs
            // for this request.
            if (cancelAll) BaseApplication.getInstance().getRequestQueue().cancelAll(tag_string_req);
            BaseApplication.getInstance().addToRequestQueue(strReq, tag_string_req);
        } catch (Exception error) {

        }
        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
    }

    /**
     * Reports through WeatherListener with the caller's RequestType, so one listener can tell
     * several kinds of request apart. Success passes the decoded body, which may be null, together
     * with an empty extra string.
     */
    public void getResponseWithTag(final String url, String tag_string_req, boolean cancelAll, final WeatherListener callback, RequestType type) {
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {


                handleResponse(response);

            }

            public void handleResponse(String response) {

                String res = WeatherUtils.decodeAndDecompress(response);
                DebugLog.logd("response: " + res);
                if (callback != null) callback.onSuccess(type, res, "");
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (callback != null) {

                    // The instanceof chain turns the Volley error class into a numeric code. The
                    // order matters because NoConnectionError is a subclass of NetworkError:
                    // testing NetworkError first would report every no-connection failure as 102
                    // instead of 201.
                    if (error instanceof TimeoutError) {
                        callback.onError(type, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onError(type, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onError(type, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onError(type, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onError(type, 102, "Network Error");
                    } else {
                        // ParseError and any other VolleyError.
                        callback.onError(type, 103, "Network Error");
                    }

                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                Response<String> responseString;
                try {
                    parsed = new String(response.data, "UTF-8");
                    responseString = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    responseString = null;
                }
                return responseString;
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        strReq.setShouldCache(false);
        try {
            if (cancelAll) BaseApplication.getInstance().getRequestQueue().cancelAll(tag_string_req);
            BaseApplication.getInstance().addToRequestQueue(strReq, tag_string_req);
        } catch (Exception error) {

        }

    }


    /**
     * Same as getResponseWithTag, except the caller's extra string is passed back unchanged to
     * onSuccess so concurrent requests can be matched.
     */
    public void getResponseWithTagAndExtra(final String url, String tag_string_req, boolean cancelAll, final WeatherListener callback, RequestType type, final String extra) {

        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {


                handleResponse(response);

            }

            public void handleResponse(String response) {

                // decodeAndDecompress runs once for this log line and again for the callback, so
                // the listener receives the result of the second call.
                DebugLog.logd("response: " + WeatherUtils.decodeAndDecompress(response));

                if (callback != null)
                    callback.onSuccess(type, WeatherUtils.decodeAndDecompress(response), extra);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                if (callback != null) {

                    // Same error-to-code mapping as getResponseWithTag. Keep the two in step so a
                    // listener sees the same codes whichever method issued the request.
                    if (error instanceof TimeoutError) {
                        callback.onError(type, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onError(type, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onError(type, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onError(type, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onError(type, 102, "Network Error");
                    } else {
                        callback.onError(type, 103, "Network Error");
                    }

                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                Response<String> responseString;
                try {
                    parsed = new String(response.data, "UTF-8");
                    responseString = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    responseString = null;
                }
                return responseString;
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        strReq.setShouldCache(false);
        try {
            if (cancelAll) BaseApplication.getInstance().getRequestQueue().cancelAll(tag_string_req);
            BaseApplication.getInstance().addToRequestQueue(strReq, tag_string_req);
            // Placed inside the try, so this line is logged only when adding to the queue did not
            // throw.
            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
        } catch (Exception error) {

        }

    }

    /**
     * Unlike the other methods, this one hands the raw UTF-8 body to the callback without decoding
     * it. On failure it reports false with the error's string form. It sets no retry policy, so
     * Volley's default timeout and retry settings apply.
     */
    public void getResponseWithContext(Context context, final String url, String tag_string_req, boolean cancelAll, final RequestCallback callback) {

        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {


                handleResponse(response);

            }

            public void handleResponse(String response) {

                // The success flag is true here and false only in the error listener below, so
                // callers can branch on it.
                if (callback != null) callback.onResponse(true, response);
            }
        }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.onResponse(false, String.valueOf(error));
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                Response<String> responseString;
                try {
                    parsed = new String(response.data, "UTF-8");
                    responseString = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    responseString = null;
                }
                return responseString;
            }
        };

        strReq.setShouldCache(false);
        try {
            if (cancelAll) BaseApplication.getInstance().getRequestQueue().cancelAll(tag_string_req);
            BaseApplication.getInstance().addToRequestQueue(strReq, tag_string_req);
        } catch (Exception error) {

        }

    }


}
