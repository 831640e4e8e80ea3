/*
 * Keeps the stored current-location address up to date: each enqueued job reconnects a Play
 * services location client, asks for one high-accuracy fix, and turns that fix into an address.
 * The fix goes first to FetchAddressIntentService through a result receiver. If that gives
 * nothing, a geocoding web request is made, and onSuccess or the error callbacks handle its reply.
 * The finishing paths send the same location broadcast and count down the latch that onHandleWork
 * waits on; the successful ones also save the address to preferences and refresh widgets and the
 * notification. A provider-change receiver, registered for the service's lifetime, re-runs the
 * lookup when GPS is switched on or off.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.PlaceCityStore;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.GeoPlace;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address.AddressLocation;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address.Components;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address.CurrentLocation;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.ApiUrls;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherRequestHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for the Play services client, the fused location updates and the Volley
 * geocoding request, so every result lands in the methods below.
 */
public class LocationService extends JobIntentService implements Response.ErrorListener, WeatherListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        LocationSource.OnLocationChangedListener {
    /**
     * Set to the service itself in onCreate; onConnected returns early while it is null.
     */
    private Context context;
    /**
     * Most recent fix, read by every address path; onReceiveResult drops its result while this is
     * null.
     */
    protected Location lastLocation;
    /**
     * True from requestAddress until a FetchAddressIntentService result arrives; while it stays
     * true, onConnected re-sends the request, so a lookup pending across a reconnect is not lost.
     */
    protected boolean locationRequested = false;
    private GoogleApiClient apiClient;
    /**
     * Created in onCreate with a Handler on that thread, so onReceiveResult runs there and not on
     * the work thread.
     */
    private LocationResultReceiver resultReceiver;
    private PreferenceHelper preferences = new PreferenceHelper();
    /** Set by each work item; counted down when its location broadcast is sent. */
    private volatile CountDownLatch located = new CountDownLatch(0);

    public static void enqueue(Context c, Intent intent) {
        try {
            // The fixed job id puts every enqueue into one JobIntentService queue; a failure to
            // enqueue is only printed.
            enqueueWork(c, LocationService.class, 104654, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        resultReceiver = new LocationResultReceiver(new Handler());
        buildGoogleApiClient();
        // Paired with the unregister in onDestroy, so the receiver lives exactly as long as the
        // service.
        registerReceiver(providerChangeReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }


    /**
     * Leaves apiClient null when Play services is not available; reconnectLocationClient then
     * connects nothing and the job waits out its timeout. If building throws, the broadcast is
     * sent and the latch released at once.
     */
    protected synchronized void buildGoogleApiClient() {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            Intent intent = new Intent("com.droidteam.weather.location.service");
            sendBroadcast(intent);
            located.countDown();
        }
    }

    /**
     * Disconnects first so each job starts a fresh connection and onConnected asks for a new fix;
     * the client is built here if onCreate could not build it.
     */
    private void reconnectLocationClient() {
        disconnectLocationClient();
        if (apiClient == null) {
            buildGoogleApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectLocationClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The fix, the address and the broadcast arrive later through the callbacks on the main
        // thread, so the job waits for the broadcast, at most a minute; else it would be finished,
        // and onDestroy would disconnect the client, before they come.
        located = new CountDownLatch(1);
        reconnectLocationClient();
        try {
            // Ends on the first countDown or after 60 seconds, whichever comes sooner; an
            // interrupt also ends it quietly.
            located.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Must match the registration in onCreate; the client is disconnected so no callbacks
        // arrive after the service is gone.
        unregisterReceiver(providerChangeReceiver);
        disconnectLocationClient();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (context == null) {
            return;
        }
        try {
            // Both fine and coarse permission are needed; without them no fix is requested, and
            // unless a lookup is pending the job waits out its timeout.
            if (hasLocationPermission(context)) {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // A ten-second interval with a one-second fastest interval, but setNumUpdates(1)
                // ends the request after the first fix, which onLocationChanged receives.
                locationRequest.setInterval(10000L);
                locationRequest.setFastestInterval(1000L);
                locationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }
            // Re-sends an address lookup that was still pending when the client reconnected.
            if (locationRequested) {
                requestAddress();
            }
        } catch (Exception ignore) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int finePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarsePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // True only when both are granted; either one missing gives false.
        return finePermission == PackageManager.PERMISSION_GRANTED && coarsePermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Asks the client to reconnect; onConnected then requests a fix again.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The broadcast carries no new address; it lets listeners and the waiting job move on.
        disconnectLocationClient();
        Intent intent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(intent);
        located.countDown();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored and the job keeps waiting.
        if (location != null) {
            lastLocation = location;
            requestAddress();
        }
    }

    BroadcastReceiver providerChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When GPS is turned on, the client reconnects for a new fix. When GPS is turned off,
            // the address for the last fix is re-resolved, and onSuccess then uses the shorter
            // region and country form.
            if (LocationService.this.isGpsEnabled()) {
                reconnectLocationClient();
            } else {
                refreshAddressIfLocated();
            }
        }
    };

    /**
     * Re-resolves only when a fix exists, since the lookup sends lastLocation.
     */
    private void refreshAddressIfLocated() {
        if (lastLocation != null) {
            requestAddress();
        }
    }

    /**
     * Any failure while reading the provider state counts as GPS off.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            // do nothing
        }
        return false;
    }

    private void fetchAddressFromLatLng(double lat, double lng) {
        try {
            // With no network no request is sent and nothing here releases the latch, so the job
            // waits out its minute.
            if (WeatherUtils.isNetworkAvailable(this)) {
                WeatherRequestHelper requestHelper = new WeatherRequestHelper();
                // This service is the listener, so the reply arrives in onSuccess, onError or
                // onErrorResponse.
                requestHelper.getResponseWithTag(ApiUrls.getGeocodeUrl(lat, lng), "GET_ADDRESS_FROM_LAT_LNG",
                        true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // A Volley failure ends the lookup without saving an address.
        notifyLocationChanged();
    }

    @Override
    public void onSuccess(RequestType type, String jsonResponse, String tag) {
        // Other request types and null or empty bodies are ignored here and release nothing.
        if (type == RequestType.ADDRESS_DETAILS && jsonResponse != null && !jsonResponse.isEmpty()) {
            CurrentLocation currentLocation = parseAddressResponse(jsonResponse);
            if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                try {
                    // Only the first result is used, for both the full and the short form.
                    String full_address = currentLocation.getResults().get(0).getFormatted_address();
                    String short_address = buildAddressString(currentLocation.getResults().get(0));
                    // With GPS off, the coarser region-and-country text replaces the full
                    // formatted address.
                    if (!WeatherUtils.isGpsEnabled(context)) {
                        full_address = short_address;
                    }
                    Address address = new Address();
                    // The stored geometry is the device fix, not the geocoder's coordinates.
                    Geometry geometry = new Geometry(new com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location(lastLocation.getLatitude(),
                            lastLocation.getLongitude()));

                    full_address = WeatherUtils.formatAddress(currentLocation.getResults().get(0), full_address);

                    address.setFormatted_address(full_address);
                    address.setGeometry(geometry);

                    // Three writes follow: the address object, the flag asking for a
                    // current-weather update, and the time of this load.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    PreferenceHelper.saveLongSPR("KEY_LOAD_CURRENT_LOCATION", System.currentTimeMillis(), context);

                    Intent intent = new Intent("com.droidteam.weather.location.service");
                    sendBroadcast(intent);
                    // Released after the preferences are written, so by the time the job finishes
                    // the address is stored.
                    located.countDown();
                    refreshNotification();
                    WeatherUtils.refreshWidgets(context);
                    // Coordinates keep at most four decimals and drop trailing zeros, in the
                    // default locale's number format: 48.856613 becomes 48.8566 and 2.0 becomes 2.
                    final DecimalFormat df = new DecimalFormat("#.####");
                    GeoPlace geoplace = new GeoPlace();
                    geoplace.latitude = df.format(lastLocation.getLatitude());
                    geoplace.longitude = df.format(lastLocation.getLongitude());
                    geoplace.full_address_name = full_address;
                    geoplace.short_address_name = short_address;
                    // An exception anywhere above is swallowed; if it happens before the
                    // countDown, the job waits out its timeout.
                    PlaceCityStore.savePlace(this, geoplace);
                } catch (Exception e) {
                    // do nothing
                }
            } else {
                // A parse failure or an empty result list still sends the broadcast, so waiters do
                // not hang.
                Intent intent = new Intent("com.droidteam.weather.location.service");
                sendBroadcast(intent);
                located.countDown();
            }
        }
    }

    /**
     * Builds the short form from the first-level administrative area and the country, appended in
     * the order the components come.
     */
    private String buildAddressString(AddressLocation item) {
        if (item == null) {
            return "";
        }

        try {
            StringBuilder addrStr = new StringBuilder();
            ArrayList<Components> address_components = item.address_components;

            // For components Bavaria (administrative_area_level_1) then Germany (country), the
            // loop builds Bavaria, Germany.
            for (int i = 0; i < address_components.size(); i++) {
                if (address_components.get(i).types.contains("administrative_area_level_1")) {
                    addrStr.append(address_components.get(i).long_name);
                }
                if (address_components.get(i).types.contains("country")) {
                    addrStr.append(", ").append(address_components.get(i).long_name);
                }
            }

            return addrStr.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            // When the components cannot be read, the full formatted address is returned instead.
            return item.getFormatted_address();
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // Errors for other request types are ignored.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            notifyLocationChanged();
        }
    }

    /**
     * Shared end for a failed geocoding request: broadcast and release the waiting job without
     * saving anything.
     */
    private void notifyLocationChanged() {
        Intent intent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(intent);
        located.countDown();
    }

    /**
     * Parses in two steps, first to a JsonObject and then into CurrentLocation; malformed JSON or
     * any other failure gives null, which onSuccess treats like an empty result.
     */
    private CurrentLocation parseAddressResponse(String response) {
        try {
            Gson gson = new Gson();
            JsonObject addressResponse = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(addressResponse, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Marks the lookup pending before starting it, so onConnected can repeat it after a reconnect.
     */
    public void requestAddress() {
        locationRequested = true;
        startFetchAddressService();
    }

    /**
     * Hands lastLocation and the result receiver to FetchAddressIntentService; a failure to start
     * it is swallowed and nothing is reported.
     */
    protected void startFetchAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.ixvoro.weather.forecast.network.new.free.meteo.previsions.RECEIVER", resultReceiver);
            intent.putExtra("com.ixvoro.weather.forecast.network.new.free.meteo.previsions.LOCATION_DATA_EXTRA", lastLocation);
            context.startService(intent);
        } catch (Exception e) {
            //do nothing
        }
    }

    class LocationResultReceiver extends ResultReceiver {

        public LocationResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives the address resolved by FetchAddressIntentService; falls back to the geocoding
         * request when no address was delivered.
         */

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared first, so a reconnect after this point does not repeat the lookup.
            locationRequested = false;
            String mAddressOutput = resultData.getString("com.ixvoro.weather.forecast.network.new.free.meteo.previsions.RESULT_DATA_KEY");
            // Without a fix there are no coordinates to store or geocode, so the result is
            // dropped.
            if (lastLocation == null) {
                return;
            }
            // Code 0 is the success case; any other code, or success with an empty address, falls
            // back to the geocoding request.
            if (resultCode == 0) {
                if (mAddressOutput != null && !mAddressOutput.isEmpty()) {
                    Address address = new Address();
                    address.setFormatted_address(mAddressOutput);
                    address.setGeometry(new Geometry(new com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));

                    // Like onSuccess, this path writes the address, the update flag and the load
                    // timestamp (MainActivity's five-minute throttle); it stores no place.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", LocationService.this.context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    PreferenceHelper.saveLongSPR("KEY_LOAD_CURRENT_LOCATION", System.currentTimeMillis(), context);
                    Intent intent = new Intent("com.droidteam.weather.location.service");
                    sendBroadcast(intent);
                    // Releases the waiting job once the address is saved.
                    located.countDown();
                    refreshNotification();
                } else {
                    fetchAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            } else {
                DebugLog.loge("ERROR: " + mAddressOutput);
                fetchAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }
    }

    /**
     * Widgets are refreshed every time; the notification service is rescheduled only when the
     * ongoing-notification preference is on.
     */
    public void refreshNotification() {
        WeatherUtils.refreshWidgets(this);
        if (preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotificationService();
        }
    }

    private void scheduleNotificationService() {
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this service, so repeated
        // calls leave one alarm instead of stacking them.
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Repeats every half hour from now and wakes the device; the service is also started
        // directly so the notification updates at once.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                AlarmManager.INTERVAL_HALF_HOUR, pIntent);
        startService(new Intent(this, NotificationService.class));
    }

}
