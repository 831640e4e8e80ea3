/*
 * Stores geocoded places in a single SharedPreferences JSON object and fills the city tables
 * through ApplicationModules from delimited text. savePlace and getPlace share the "GEO_PLACES"
 * preference and its "latitude,longitude" key format. The two insert methods parse the same record
 * layout and differ in the model they build and one naming rule. loadLocalCitiesIfNeeded reads a
 * country's asset text and hands it to insertLocalCities. Errors inside the try blocks are logged
 * through DebugLog and swallowed, so failures show up only as null or missing data.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.FamousCity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.GeoPlace;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.LocalCity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaceCityStore {

    /**
     * Saves in the background and returns at once, one save after another so that none writes
     * back an object another save has read before. All places live in one preference,
     * "GEO_PLACES", as a JSON object keyed "latitude,longitude". For example, 48.85 and 2.35 give
     * the key "48.85,2.35".
     */
    public static void savePlace(final Context context, final GeoPlace place) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String saved_place_preferences_indexed_string = SharedPreference.getString(context, "GEO_PLACES", "{}");
                try {
                    JSONObject root = new JSONObject(saved_place_preferences_indexed_string);
                    StringBuilder key = new StringBuilder();
                    // The key is built from the place's own coordinate fields, so getPlace finds
                    // the entry only when given the same text these fields print as, for example
                    // "48.85" but not "48.850".
                    key.append(place.latitude).append(",").append(place.longitude);

                    // An existing entry is left as it is, so the first save for a coordinate pair
                    // wins and later saves with new details are dropped.
                    if (!root.has(key.toString().trim())) {
                        String placeJson = new Gson().toJson(place);

                        // The Gson output is reparsed so it is stored as a nested JSON object
                        // rather than a quoted string, which getPlace relies on when it calls
                        // getJSONObject.
                        JSONObject jsonObject = new JSONObject(placeJson);

                        DebugLog.loge("Save Place:\n" + jsonObject.toString());

                        root.put(key.toString().trim(), jsonObject);

                        SharedPreference.setString(context, "GEO_PLACES", root.toString());
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[]{});
    }

    /**
     * Reads on the calling thread, so right after savePlace returns the entry may not be written
     * yet and this can give null. It also gives null when the key is absent or the stored JSON
     * fails to parse.
     */
    public static GeoPlace getPlace(Context context, String latitude, String longitude) {
        StringBuilder key = new StringBuilder();
        String saved_place_preferences_indexed_string = SharedPreference.getString(context, "GEO_PLACES", "{}");
        key.append(latitude).append(",").append(longitude);

        try {
            JSONObject root = new JSONObject(saved_place_preferences_indexed_string);

            if (root.has(key.toString().trim())) {
                JSONObject value = root.getJSONObject(key.toString().trim());
                Type type = new TypeToken<GeoPlace>() {
                }.getType();
                GeoPlace place = new Gson().fromJson(String.valueOf(value), type);
                DebugLog.loge("Get Place:\n" + value);
                return place;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }

    /**
     * Loads a country's cities from its asset text only when the code appears in
     * Constants.LOCAL_CITIES_COUNTRIES_WITHOUT_KOREAN_COUNTRY, compared ignoring case, and no
     * local cities are stored yet. All reads run on the calling thread.
     */
    public static void loadLocalCitiesIfNeeded(Context context, String countrycode) {
        try {
            if (context == null || countrycode == null || countrycode.isEmpty()) return;

            for (int i = 0; i < Constants.LOCAL_CITIES_COUNTRIES_WITHOUT_KOREAN_COUNTRY.length; i++) {
                if (Constants.LOCAL_CITIES_COUNTRIES_WITHOUT_KOREAN_COUNTRY[i].equalsIgnoreCase(countrycode)) {
                    List<LocalCity> localCityList = ApplicationModules.getInstance().getLocalCities(context);
                    // Any stored local city stops the load, whichever country it came from, so a
                    // later matching code does not add its cities.
                    if (localCityList != null && !localCityList.isEmpty()) return;

                    String text = WeatherUtils.readAssetText(context, countrycode);

                    insertLocalCities(context, text);
                    // Ends the scan after the first match, so the asset is read at most once.
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Parses records separated by "[dev]" into FamousCity rows and inserts them in one call.
     * Fields are split by ";" with double quotes removed: 1 is the country, 2 the city, 3 the
     * latitude and 4 the longitude; field 0 is not read. For example, 1;France;Paris;48.85;2.35
     * gives address_name "Paris, France".
     */
    public static void insertFamousCities(Context context, String cities) {
        try {
            DebugLog.logd("insertFamousCities: \n" + cities);
            if (context == null || cities == null || cities.isEmpty()) {
                return;
            }

            String[] cityArray = cities.split("\\[dev\\]");

            List<FamousCity> list = new ArrayList<>();

            for (int i = 0; i < cityArray.length; i++) {
                try {
                    // A record with fewer than five fields, such as an empty piece from a leading
                    // or trailing [dev], or one with a non-numeric coordinate, throws and is
                    // skipped below while the rest still load.
                    String[] array = cityArray[i].split("\\;");
                    String countryName = array[1].replaceAll("\"", "");
                    String cityName = array[2].replaceAll("\"", "");
                    String search_text = cityName + ", " + countryName;
                    double lat = Double.parseDouble(array[3].replaceAll("\"", ""));
                    double lon = Double.parseDouble(array[4].replaceAll("\"", ""));
                    // When city and country are the same text the name is not doubled:
                    // Singapore;Singapore gives "Singapore" rather than "Singapore, Singapore".
                    if (cityName.equals(countryName)) search_text = countryName;

                    FamousCity famousCity = new FamousCity();
                    famousCity.address_name = search_text;
                    famousCity.search_name = WeatherUtils.removeDiacritics(search_text);
                    famousCity.city_name = cityName;
                    famousCity.country_name = countryName;
                    famousCity.latitude = lat;
                    famousCity.longitude = lon;
                    list.add(famousCity);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    DebugLog.loge(e);
                }
            }
            ApplicationModules.getInstance().insertFamousCity(context, list);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Uses the same record layout and skips bad records the same way as insertFamousCities, but
     * builds LocalCity rows and always uses "city, country", even when both names match.
     */
    public static void insertLocalCities(Context context, String cities) {
        try {
            if (context == null || cities == null || cities.isEmpty()) {
                return;
            }

            String[] cityArray = cities.split("\\[dev\\]");
            List<LocalCity> list = new ArrayList<>();
            for (int i = 0; i < cityArray.length; i++) {
                try {
                    String[] array = cityArray[i].split("\\;");
                    String countryName = array[1].replaceAll("\"", "");
                    String cityName = array[2].replaceAll("\"", "");
                    String search_text = cityName + ", " + countryName;
                    double lat = Double.parseDouble(array[3].replaceAll("\"", ""));
                    double lon = Double.parseDouble(array[4].replaceAll("\"", ""));

                    LocalCity city = new LocalCity();
                    city.address_name = search_text;
                    city.search_name = WeatherUtils.removeDiacritics(search_text);
                    city.city_name = cityName;
                    city.country_name = countryName;
                    city.latitude = lat;
                    city.longitude = lon;
                    list.add(city);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    DebugLog.loge(e);
                }
            }
            ApplicationModules.getInstance().insertLocalCities(context, list);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
