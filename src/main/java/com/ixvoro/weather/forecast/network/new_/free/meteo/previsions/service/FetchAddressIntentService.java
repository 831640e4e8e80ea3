/*
 * Turns a Location from the intent into a readable address and sends it to the caller's
 * ResultReceiver, with code 0 and the text, or code 1 and a fixed message when nothing is found.
 * The Geocoder is asked for one address. Its lines are joined into a full name, and the last two
 * lines form a short name that is sent instead when GPS is off. Each successful lookup is stored
 * in PlaceCityStore under the coordinates formatted to at most four decimals. When geocoding fails
 * or returns nothing, resolveAddress looks the place up in that store using the same formatting.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.PlaceCityStore;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This service is used to perform reverse geocoding.
 * A {@link android.os.ResultReceiver} is used to return the result.
 */
public class FetchAddressIntentService extends IntentService {


    /**
     * Taken from the intent before any reply can be sent; deliverResult sends every reply through
     * it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no receiver, so nothing is sent back.
        if (intent == null) {
            return;
        }
        try {

            // Get the location passed to this service through an extra.
            Location location = intent.getParcelableExtra(
                    "com.ixvoro.weather.forecast.network.new.free.meteo.previsions.LOCATION_DATA_EXTRA");

            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.ixvoro.weather.forecast.network.new.free.meteo.previsions.RECEIVER");

                List<Address> addresses = null;

                // A geocoder exception leaves addresses null, which sends the request to the
                // cached-place fallback below.
                try {
                    // Get just a single address.
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),

                            1);
                } catch (IOException | IllegalArgumentException ioException) {
                    // Catch network or other I/O problems.
                }

                DecimalFormat decimalFormat = new DecimalFormat("#.####");
                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    resolveAddress(location);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> addressesShort = new ArrayList<>();
                    // Fetch the address lines using getAddressLine and join them.
                    try {
                        // getMaxAddressLineIndex is inclusive, hence <=. For an address with no
                        // lines it is -1, and the loop then adds nothing.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {
                    }


                    try {
                        int size = addressFragments.size();
                        // The short name needs more than two lines. For lines [street, city,
                        // country] it becomes "city, country". With two or fewer lines it stays
                        // empty, and an empty string is sent when GPS is off.
                        if (size > 2) {
                            addressesShort.add(addressFragments.get(size - 2));
                            addressesShort.add(addressFragments.get(size - 1));
                        }


                        String finalConcatAddress = TextUtils.join(", ", addressFragments);
                        String finalConcatAddressShort = TextUtils.join(", ", addressesShort);
                        if (!WeatherUtils.isGpsEnabled(this)) {
                            deliverResult(0, finalConcatAddressShort);
                        } else {
                            deliverResult(0, finalConcatAddress);
                        }


                        GeoPlace geoPlace = new GeoPlace();
                        // "#.####" keeps up to four decimals in the default locale's format and
                        // drops trailing zeros. For example, 48.856613 becomes "48.8566" and 10.5
                        // stays "10.5". resolveAddress formats the same way, so its lookup can
                        // find this entry.
                        geoPlace.latitude = decimalFormat.format(location.getLatitude());
                        geoPlace.longitude = decimalFormat.format(location.getLongitude());
                        geoPlace.full_address_name = finalConcatAddress;
                        geoPlace.short_address_name = finalConcatAddressShort;
                        PlaceCityStore.savePlace(this, geoPlace);


                    } catch (Exception e) {
                        // If joining, delivering or saving throws, the place stored for these
                        // coordinates is tried instead, and any error from that is ignored.
                        try {
                            resolveAddress(location);
                        } catch (Exception ignored) {
                        }
                    }

                }
            } catch (Exception e) {
                resolveAddress(location);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Falls back to a place saved by an earlier successful lookup at the same rounded coordinates.
     * It picks the short or full name by GPS state, as the main path does. With no saved place,
     * the caller gets code 1.
     */
    private void resolveAddress(Location location) {
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        GeoPlace geoPlace = PlaceCityStore.getPlace(this, decimalFormat.format(location.getLatitude()), decimalFormat.format(location.getLongitude()));
        if (geoPlace != null) {
            if (!WeatherUtils.isGpsEnabled(this)) {
                deliverResult(0, geoPlace.short_address_name);
            } else {
                deliverResult(0, geoPlace.full_address_name);
            }
        } else {
            deliverResult(1, "No address found");
        }
    }

    /**
     * The message goes under the RESULT_DATA_KEY extra, and the code becomes the ResultReceiver
     * result code.
     */
    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.ixvoro.weather.forecast.network.new.free.meteo.previsions.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }


}
