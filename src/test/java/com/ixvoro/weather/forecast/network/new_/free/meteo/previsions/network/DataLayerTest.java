/*
 * Exercises the request side against the StandInServer rule: forecasts and the hourly request
 * through WeatherDataLoader, geocoding through WeatherRequestHelper, and two error cases. Each
 * request reports to an Answer, and the test waits through idleUntil until that answer holds a
 * body or an error code. Forecast bodies are parsed with WeatherUtils.parseWeatherEntity,
 * geocoding bodies straight with Gson into the model class. The last test stops the rule's server,
 * then points the loader at a plain JDK HttpServer through the weather.api.url system property.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network;

import static com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.StandInServer;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address.CurrentLocation;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.ResultSearch;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

/** The request side against the forecast server stand-in: forecasts, geocoding, errors. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    @Rule
    public StandInServer stand = new StandInServer();

    /** Collects one answer of a WeatherListener. */
    static class Answer implements WeatherListener {
        /**
         * Both fields stay null until a callback fires; result keeps the raw body and error the
         * code from onError.
         */
        String result;
        Integer error;

        @Override
        public void onSuccess(RequestType requestType, String result, String tag) {
            // The tag and request type are ignored; only the body is kept.
            this.result = result;
        }

        @Override
        public void onError(RequestType requestType, int errorCode, String errorMsg) {
            error = errorCode;
        }

        /**
         * True once either callback has fired, so the wait ends on success and on error alike.
         */
        boolean done() {
            return result != null || error != null;
        }
    }

    /**
     * Fetches and parses one forecast. The assertion message carries the error code, so a failed
     * request shows why.
     */
    private WeatherEntity forecast(double lat, double lng) {
        Answer answer = new Answer();
        new WeatherDataLoader(answer).getWeatherData(lat, lng, 0);
        idleUntil(answer::done);
        assertNotNull("error " + answer.error, answer.result);
        return WeatherUtils.parseWeatherEntity(answer.result);
    }

    @Test
    public void forecastDiffersByPlace() {
        WeatherEntity paris = forecast(48.8566, 2.3522);
        WeatherEntity sydney = forecast(-33.8688, 151.2093);
        // The answer must depend on place and day: at least 48 hourly entries, 8 daily ones,
        // current temperatures over 0.01 apart between Paris and Sydney, and different maxima on
        // days 0 and 5.
        assertTrue(paris.getHourly().getData().size() >= 48);
        assertEquals(8, paris.getDaily().getData().size());
        assertNotEquals(paris.getCurrently().getTemperature(), sydney.getCurrently().getTemperature(), 0.01);
        assertNotEquals(paris.getDaily().getData().get(0).getTemperatureMax(),
                paris.getDaily().getData().get(5).getTemperatureMax(), 0.001);
    }

    @Test
    public void hourlyRequestAnswersTheAskedDay() {
        // day is a Unix time in seconds. The first hourly entry must fall within 86400 s of it on
        // either side, i.e. strictly between 1_699_913_600 and 1_700_086_400.
        long day = 1_700_000_000L;
        Answer answer = new Answer();
        new WeatherDataLoader(answer).requestWeatherDataHourly(40.7128, -74.0060, day);
        idleUntil(answer::done);
        WeatherEntity entity = WeatherUtils.parseWeatherEntity(answer.result);
        long first = entity.getHourly().getData().get(0).getTime();
        assertTrue(Math.abs(first - day) < 86400);
    }

    /**
     * Sends the URL with tag "GEOCODE", flag true, type ADDRESS_DETAILS and an empty extra, then
     * maps the JSON body onto the given model class with Gson.
     */
    private <T> T geocode(String url, Class<T> type) {
        Answer answer = new Answer();
        new WeatherRequestHelper().getResponseWithTagAndExtra(url, "GEOCODE", true, answer, RequestType.ADDRESS_DETAILS, "");
        idleUntil(answer::done);
        return new Gson().fromJson(answer.result, type);
    }

    @Test
    public void geocodingFindsTheCityTable() {
        // Reverse geocoding near 35.68,139.69 must name Tokyo first, and the partial query "berl"
        // must return a first result within 0.1 of latitude 52.52.
        CurrentLocation reverse = geocode(ApiUrls.getGeocodeUrl(35.68, 139.69), CurrentLocation.class);
        assertTrue(reverse.getResults().get(0).getFormatted_address().startsWith("Tokyo"));
        ResultSearch search = geocode(ApiUrls.getAddressGeocodeUrl("berl"), ResultSearch.class);
        assertEquals(52.52, search.getResults().get(0).getGeometry().getLocation().getLat(), 0.1);
    }

    @Test
    public void stoppedServerAndAnswerWithoutTimezoneReachTheErrorPath() throws Exception {
        // With the rule's server stopped the connection fails, and the loader must report -101
        // through onError.
        stand.server.stop();
        Answer down = new Answer();
        new WeatherDataLoader(down).getWeatherData(48.85, 2.35, 0);
        idleUntil(down::done);
        assertEquals(Integer.valueOf(-101), down.error);

        // Port 0 lets the system pick a free port, which is read back with getAddress for the
        // property below.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            // Every path answers 200 with the compressAndEncode form of a body that has an empty
            // hourly block and no timezone; this must also end in -101.
            byte[] body = WeatherUtils.compressAndEncode("{\"hourly\":{}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        System.setProperty("weather.api.url", "http://127.0.0.1:" + plain.getAddress().getPort());
        try {
            Answer noZone = new Answer();
            new WeatherDataLoader(noZone).getWeatherData(48.85, 2.35, 0);
            idleUntil(noZone::done);
            assertEquals(Integer.valueOf(-101), noZone.error);
        } finally {
            // Stops the plain server even when the assertion fails.
            plain.stop(0);
        }
    }
}
