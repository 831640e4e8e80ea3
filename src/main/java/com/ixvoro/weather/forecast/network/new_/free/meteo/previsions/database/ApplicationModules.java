/*
 * Keeps the app's cached data in SharedPreferences, with Gson turning objects into JSON and back.
 * The weather caches leave storage to PreferenceHelper and only handle the JSON here. City lists
 * and saved searches live in one private preferences file under three keys; each key holds one
 * JSON string that is read whole, changed and written back whole. Searching uses only this stored
 * data and matches names by a normalized substring. Every read goes through fromJson, which gives
 * null for missing or unreadable JSON, and the list and map readers turn that null into an empty
 * collection.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.FamousCity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.LocalCity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.search.SearchAddress;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.search.SearchAddressEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's data access in one place. Saved places are Preference's list, the current place is
 * WeatherUtils.getCurrentAddress (KEY_OBJECT_ADDRESS), and the weather caches are PreferenceHelper's
 * weather and hourly files, holding each WeatherEntity as Gson JSON. City lists and saved searches
 * are JSON in their own preferences file.
 */
public class ApplicationModules {
    /** Values for PreferenceHelper.saveKeyWeatherDataCurAllChange (0: nothing to update). */
    public static final int IS_NEED_UPDATE_CURRENT = 1;
    public static final int IS_NEED_UPDATE_ALL = 2;

    /**
     * All city lists and saved searches share this one preferences file, and each key below holds
     * a single JSON document.
     */
    private static final String PREFS_NAME = "APPLICATION_MODULES";
    private static final String FAMOUS_CITIES = "FAMOUS_CITIES";
    private static final String LOCAL_CITIES = "LOCAL_CITIES";
    private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
    /**
     * Gson needs these TypeTokens to rebuild generic collections with the right element type; with
     * a raw List class the elements would come back as Gson's own map objects.
     */
    private static final Type FAMOUS_TYPE = new TypeToken<ArrayList<FamousCity>>() {
    }.getType();
    private static final Type LOCAL_TYPE = new TypeToken<ArrayList<LocalCity>>() {
    }.getType();
    /**
     * A LinkedHashMap keeps saved searches in the order they were first saved, and saving the same
     * key again keeps its original position.
     */
    private static final Type SEARCHED_TYPE = new TypeToken<LinkedHashMap<String, SearchAddress>>() {
    }.getType();

    private static ApplicationModules instance;
    private final Gson gson = new Gson();

    /**
     * Called on the thread that called searchLocal, with the text as given and the matches.
     */
    public interface SearchLocalListener {
        void onSuccess(String searchText, List<Address> results);
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot create two instances with
     * separate Gson objects.
     */
    public static synchronized ApplicationModules getInstance() {
        if (instance == null) instance = new ApplicationModules();
        return instance;
    }

    /**
     * The places the app shows (pager, widgets, lock screen): with KEY_CURRENT_LOCATION on, the current
     * place first (isCurrentAddress; without geometry until located), then Preference's saved places.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> list = Preference.getAddressList(context);
        if (new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            // With no stored current place, a placeholder with an empty name is used, so index 0
            // is always the current-place entry while the setting is on.
            if (current == null) current = new Address("", false);
            current.isCurrentAddress = true;
            list.add(0, current);
        }
        return list;
    }

    public static Address getCurrentAddress(Context context) {
        return WeatherUtils.getCurrentAddress(context);
    }

    /**
     * The cached forecast saved under key ("lat,lng"), or null.
     */
    public WeatherEntity getWeatherData(Context context, String key) {
        // A null context or key returns null without reading storage, and an entry that is empty
        // or cannot be parsed also gives null.
        if (context == null || key == null) return null;
        return fromJson(PreferenceHelper.getWeatherData(context, key), WeatherEntity.class);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity entity) {
        // Nothing is written for a null key or entity, so a null entity never overwrites a cached
        // forecast.
        if (key != null && entity != null) PreferenceHelper.saveWeatherData(context, key, gson.toJson(entity));
    }

    /**
     * The hourly forecast of one day, saved under its time (unix seconds), or null.
     */
    public WeatherEntity getHourlyWeatherData(Context context, long time) {
        if (context == null) return null;
        // The key is the time in decimal digits. saveHourlyWeatherData takes its key as a String
        // already, so callers must pass the same digits there.
        return fromJson(PreferenceHelper.getHourlyWeatherData(String.valueOf(time), context), WeatherEntity.class);
    }

    /**
     * Stamps the entity's updatedTime with now, which clearOldDataOfHourlyWeather reads.
     */
    public void saveHourlyWeatherData(Context context, String time, WeatherEntity entity) {
        if (time == null || entity == null) return;
        // The stamp is the save time, not the forecast's time. clearOldDataOfHourlyWeather keeps
        // an entry only while this stamp is at or after today's midnight.
        entity.setUpdatedTime(System.currentTimeMillis());
        PreferenceHelper.saveHourlyWeatherData(time, gson.toJson(entity), context);
    }

    /**
     * Drops every hourly entry saved before today (device time), so no day shows a stale forecast.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        if (context == null) return;
        // The cutoff is midnight at the start of today in the device's zone; for example, at 15:40
        // it is 00:00:00.000 of the same day.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Locks on PreferenceHelper.syncHourlyWeatherData, which is also the file name, so this
        // sweep runs one at a time with any other code that locks the same object.
        synchronized (PreferenceHelper.syncHourlyWeatherData) {
            SharedPreferences preferences = context.getSharedPreferences(PreferenceHelper.syncHourlyWeatherData, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Removals go through the editor and only take effect at commit, so the map being
            // looped over is not changed during the loop.
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                // An entry that does not parse as a WeatherEntity is removed along with the old
                // ones.
                WeatherEntity entity = fromJson(String.valueOf(entry.getValue()), WeatherEntity.class);
                if (entity == null || entity.getUpdatedTime() < today.getTimeInMillis()) editor.remove(entry.getKey());
            }
            // commit writes synchronously, so the file is already pruned when this returns, and
            // the calling thread waits for the write.
            editor.commit();
        }
    }

    /**
     * Never null: an empty list comes back when nothing is stored or the JSON cannot be read.
     */
    public List<FamousCity> getFamousCities(Context context) {
        return readList(context, FAMOUS_CITIES, FAMOUS_TYPE);
    }

    /**
     * Appends to the stored list instead of replacing it, so inserting the same cities twice
     * stores them twice.
     */
    public void insertFamousCity(Context context, List<FamousCity> cities) {
        insertList(context, FAMOUS_CITIES, FAMOUS_TYPE, cities);
    }

    public List<LocalCity> getLocalCities(Context context) {
        return readList(context, LOCAL_CITIES, LOCAL_TYPE);
    }

    public void insertLocalCities(Context context, List<LocalCity> cities) {
        insertList(context, LOCAL_CITIES, LOCAL_TYPE, cities);
    }

    /**
     * Keeps a server search's results under its text (diacritics removed, case ignored), replacing
     * an earlier search of the same text.
     */
    public synchronized void saveAddressSearched(Context context, SearchAddress searchAddress) {
        // A search without a key is ignored, because the key is what it would be stored under.
        if (context == null || searchAddress == null || searchAddress.key == null) return;
        Map<String, SearchAddress> searched = getAddressSearched(context);
        // The key is normalized the same way as searchLocal's query, so the exact lookup there
        // finds it. A later search whose text normalizes to the same key replaces this one.
        searched.put(normalize(searchAddress.key), searchAddress);
        // The read, change and write run synchronized on this instance, so two concurrent saves
        // cannot drop each other's entry.
        prefs(context).edit().putString(ADDRESS_SEARCHED, gson.toJson(searched)).commit();
    }

    /**
     * Matches without a request: first the saved server results for this very text, then every
     * saved result, famous city and local city whose name contains the text (diacritics and case
     * ignored). Each name appears once.
     */
    public void searchLocal(Context context, String searchText, SearchLocalListener listener) {
        // found stays empty for a null context or blank text, and the listener is still called
        // with the empty list.
        List<Address> found = new ArrayList<>();
        if (context != null && searchText != null && !searchText.trim().isEmpty()) {
            String query = normalize(searchText);
            // Text with no Latin letters is stripped to nothing by removeDiacritics; it is then
            // compared as typed, lower-cased.
            boolean latin = !query.isEmpty();
            if (!latin) query = searchText.trim().toLowerCase(Locale.ROOT);
            // seen holds lower-cased names, so a place offered by several sources appears once,
            // with the data of the first source: the exact saved results, then other saved
            // results, then famous cities, then local cities.
            Set<String> seen = new HashSet<>();
            Map<String, SearchAddress> searched = getAddressSearched(context);
            // The exact lookup runs only for Latin queries, because saved keys are stored
            // normalized.
            SearchAddress exact = latin ? searched.get(query) : null;
            if (exact != null && exact.results != null) {
                // Saved server results have no city or country, so both are set to empty strings.
                for (SearchAddressEntity e : exact.results) add(found, seen, e.address_name, e.latitude, e.longitude, "", "");
            }
            // Exact results added above are skipped here by the seen check.
            for (SearchAddress search : searched.values()) {
                if (search.results == null) continue;
                for (SearchAddressEntity e : search.results) {
                    if (matches(e.address_name, query, latin)) add(found, seen, e.address_name, e.latitude, e.longitude, "", "");
                }
            }
            for (FamousCity c : getFamousCities(context)) {
                if (matches(c.address_name, query, latin)) add(found, seen, c.address_name, c.latitude, c.longitude, c.city_name, c.country_name);
            }
            for (LocalCity c : getLocalCities(context)) {
                if (matches(c.address_name, query, latin)) add(found, seen, c.address_name, c.latitude, c.longitude, c.city_name, c.country_name);
            }
        }
        if (listener != null) listener.onSuccess(searchText, found);
    }

    private Map<String, SearchAddress> getAddressSearched(Context context) {
        // Missing or unreadable stored JSON gives a new empty map, so callers can always put
        // entries into the result.
        Map<String, SearchAddress> map = fromJson(prefs(context).getString(ADDRESS_SEARCHED, null), SEARCHED_TYPE);
        return map == null ? new LinkedHashMap<String, SearchAddress>() : map;
    }

    private static String normalize(String text) {
        String plain = WeatherUtils.removeDiacritics(text);
        // A null from removeDiacritics becomes an empty string, which searchLocal treats as
        // non-Latin text.
        return plain == null ? "" : plain.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean matches(String name, String query, boolean latin) {
        // contains makes this a substring match, so "par" matches both "Paris" and "Comparo".
        return name != null && (latin ? normalize(name) : name.toLowerCase(Locale.ROOT)).contains(query);
    }

    private static void add(List<Address> found, Set<String> seen, String name, double lat, double lng, String city, String country) {
        // A null or empty name is never added, and seen.add returns false for a repeated name,
        // which ends the call.
        if (name == null || name.isEmpty() || !seen.add(name.toLowerCase(Locale.ROOT))) return;
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        address.city = city == null ? "" : city;
        address.country = country == null ? "" : country;
        found.add(address);
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private <T> List<T> readList(Context context, String key, Type type) {
        // The explicit type argument makes fromJson return List<T>; Gson builds the concrete list
        // type that the TypeToken names.
        List<T> list = context == null ? null : this.<List<T>>fromJson(prefs(context).getString(key, null), type);
        return list == null ? new ArrayList<T>() : list;
    }

    private synchronized <T> void insertList(Context context, String key, Type type, List<T> items) {
        // A null or empty list is ignored, so an unchanged list is never written back.
        if (context == null || items == null || items.isEmpty()) return;
        List<T> list = readList(context, key, type);
        list.addAll(items);
        prefs(context).edit().putString(key, gson.toJson(list)).commit();
    }

    private <T> T fromJson(String json, Type type) {
        // Null or empty JSON returns null before Gson is called.
        if (json == null || json.isEmpty()) return null;
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }
}
