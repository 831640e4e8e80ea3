/*
 * Typed save/get pairs over Android SharedPreferences, each guarded by a static String lock whose
 * value also names the private preferences file it uses. Most getters follow one migration
 * pattern: read the dedicated file, and if the key is missing (or a sentinel default comes back)
 * read the app's default preferences or the utility SharedPreference lookup. The result is then
 * written into the dedicated file and returned, so later reads skip the fallback. Every save uses
 * commit except setInt, which uses apply. The boolean methods are instance methods that cache
 * their preferences handle; all the others are static.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;

public class PreferenceHelper {
    private static final String PREFERENCE_NAME = "preference";
    private static final String WEATHER_BOOLEAN_SPR = "WEATHER_BOOLEAN_SPR";
    private static final String WEATHER_BOOLEAN_SPR_KEY_UPDATE = "WEATHER_BOOLEAN_SPR_KEY_UPDATE";
    private static final String WEATHER_DATA_IS_FIRST_TIME = "WEATHER_DATA_IS_FIRST_TIME";
    private static final String WEATHER_DATA_IS_FIRST_TIME_UPDATED = "WEATHER_DATA_IS_FIRST_TIME_UPDATED";
    private static final String WEATHER_DATA_KEY_MAP_LAST_UPDATE = "WEATHER_DATA_KEY_MAP_LAST_UPDATE";
    private static final String WEATHER_DATA_KEY_MAP = "WEATHER_DATA_KEY_MAP";
    public static final String WEATHER_DATA_IS_NEED_UPDATE = "WEATHER_DATA_IS_NEED_UPDATE";
    private static final String RADAR_TYPE = "RADAR_TYPE";
    private static final String WIDGET_APP_IDS = "com.ixvoro.weather.forecast.network.new.free.meteo.previsions.WIDGET_APP_IDS";
    /**
     * Each sync* string is both a monitor and a preferences file name. Equal String literals are
     * interned, so any code that synchronizes on the same literal shares the lock. Changing one of
     * these values changes both the lock and where that data lives.
     */
    public static String syncSaveBooleanSPR = "syncSaveBooleanSPR";
    public static String syncSaveStringSPR = "syncSaveStringSPR";
    public static String syncSaveObjectSPR = "syncSaveObjectSPR";
    public static String syncSaveIntSPR = "syncSaveIntSPR";
    public static String syncSaveLongSPR = "syncSaveLongSPR";
    public static String syncSaveApiKeyFindLocation = "syncSaveApiKeyFindLocation";
    public static String syncSetRadarType = "syncSetRadarType";
    public static String syncWeatherData = "syncWeatherData";
    public static String syncKeyMapWeatherData = "syncKeyMapWeatherData";
    public static String syncKeyMapLastUpdateWeatherData = "syncKeyMapLastUpdateWeatherData";
    public static String syncKeyWeatherDataCurAllChange = "syncKeyWeatherDataCurAllChange";
    public static String syncWidgetIDUpdateDate = "syncWidgetIDUpdateDate";
    public static String syncHourlyWeatherData = "syncHourlyWeatherData";
    private static Context context;
    /**
     * Opened on the first boolean call and then reused by this instance. The file name is fixed,
     * so a different context passed later does not change which file is used.
     */
    SharedPreferences preferencesBooleanSPR = null;
    private static String TAG = "PreferenceHelper";

    private static SharedPreferences getPreference() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * SAVE BOOLEAN
     */
    public void saveBooleanSPR(String key, boolean value, Context context) {
        synchronized (syncSaveBooleanSPR) {
            if (null == context)
                return;
            if (null == preferencesBooleanSPR)
                preferencesBooleanSPR = context.getSharedPreferences(WEATHER_BOOLEAN_SPR, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferencesBooleanSPR.edit();
            editor.putBoolean(key, value);
            // The companion "_value" key records that key has been migrated into this file.
            // Without it, a stored false could not be told apart from an absent key.
            editor.putBoolean(key + "_value", true);
            editor.commit();
        }
    }

    /**
     * GET BOOLEAN
     */
    public boolean getBooleanSPR(String key, Context context) {
        synchronized (syncSaveBooleanSPR) {
            boolean result = false;
            if (context == null)
                return result;
            if (null == preferencesBooleanSPR)
                preferencesBooleanSPR = context.getSharedPreferences(WEATHER_BOOLEAN_SPR, Context.MODE_PRIVATE);
            // Example: key "x" without "x_value" reads key "x" from a file named "x" (default
            // false), and saveBooleanSPR then stores it and sets "x_value". Later calls read
            // WEATHER_BOOLEAN_SPR directly. The nested call takes the same monitor again, which
            // Java allows because monitors are reentrant.
            if (preferencesBooleanSPR.getBoolean(key + "_value", false)) {
                result = preferencesBooleanSPR.getBoolean(key, false);
            } else {
                result = context.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(key, false);
                // update preferencesBooleanSPR after get from old pref
                saveBooleanSPR(key, result, context);
            }
            return result;
        }
    }

    public boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        synchronized (syncSaveBooleanSPR) {
            boolean result = defaultValue;
            if (context == null)
                return result;
            if (null == preferencesBooleanSPR)
                preferencesBooleanSPR = context.getSharedPreferences(WEATHER_BOOLEAN_SPR, Context.MODE_PRIVATE);
            if (preferencesBooleanSPR.getBoolean(key + "_value", false)) {
                result = preferencesBooleanSPR.getBoolean(key, defaultValue);
            } else {
                // Whatever this fallback returns, including defaultValue, is persisted. A later
                // call with a different defaultValue therefore gets the first result.
                result = context.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
                // update preferencesBooleanSPR after get from old pref
                saveBooleanSPR(key, result, context);
            }
            return result;
        }
    }

    /**
     * STRING
     */
    public static void saveStringSPR(String key, String value, Context context) {
        synchronized (syncSaveStringSPR) {
            if (null == context) {
                return;
            }
            // Android treats putString with a null value as removal, so saving null makes the next
            // getStringKey run its fallback again.
            SharedPreferences.Editor editor = context.getSharedPreferences(syncSaveStringSPR, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static String getStringKey(String key, Context context) {
        synchronized (syncSaveStringSPR) {
            String result;
            result = context.getSharedPreferences(syncSaveStringSPR, Context.MODE_PRIVATE).getString(key, null);
            if (result == null) {
                // check in default pref
                SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
                // The re-save persists "fail" as well, so a key absent from both stores returns
                // "fail" now and on every later call. No null-context check exists here, so
                // context must be non-null.
                result = defaultPref.getString(key, "fail");
                // re save
                saveStringSPR(key, result, context);
            }
            return result;
        }
    }

    public static String getStringKey(String key, Context context, String defaultValue) {
        synchronized (syncSaveStringSPR) {
            String result;
            SharedPreferences pref = context.getSharedPreferences(syncSaveStringSPR, Context.MODE_PRIVATE);
            result = pref.getString(key, null);
            if (result == null) {
                // check in default pref
                SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
                // Example: a defaultValue of null or "" falls back to "fail", while "C" falls back
                // to "C"; whichever is chosen is then persisted.
                if (defaultValue == null || defaultValue.isEmpty()) {
                    result = defaultPref.getString(key, "fail");
                } else {
                    result = defaultPref.getString(key, defaultValue);
                }
                // re save
                saveStringSPR(key, result, context);
            }
            return result;
        }
    }

    /**
     * OBJECT
     */
    public static void saveObjectSPR(Object objectSave, String key, Context context) {
        try {
            synchronized (syncSaveObjectSPR) {
                // A null object or context writes nothing, and any earlier value stays in place.
                if (null == objectSave || null == context) {
                    return;
                }
                SharedPreferences.Editor editor = context.getSharedPreferences(syncSaveObjectSPR, Context.MODE_PRIVATE).edit();
                Gson gson = new Gson();
                String jsonString = gson.toJson(objectSave);
                if (jsonString != null) {
                    editor.putString(key, jsonString);
                    editor.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object getObjectSPR(String key, Type type, Context context) {
        synchronized (syncSaveObjectSPR) {
            Object objectResult = null;
            try {
                SharedPreferences sharedPref = context.getSharedPreferences(syncSaveObjectSPR, Context.MODE_PRIVATE);
                String jsonString = sharedPref.getString(key, null);
                if (jsonString == null) {
                    SharedPreferences defaultTransPref = PreferenceManager.getDefaultSharedPreferences(context);
                    // An empty string is not copied over. Gson turns empty input into null, so a
                    // key missing from both stores returns null.
                    jsonString = defaultTransPref.getString(key, "");
                    if (!jsonString.equalsIgnoreCase("")) {
                        SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
                        sharedPrefEdit.putString(key, jsonString);
                        sharedPrefEdit.commit();
                    }
                }
                Gson gson = new Gson();
                objectResult = gson.fromJson(jsonString, type);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            return objectResult;
        }
    }

    /**
     * INT
     */
    public static void saveIntSPR(String key, int value, Context context) {
        synchronized (syncSaveIntSPR) {
            // No null-context check, so the caller must pass a non-null context.
            SharedPreferences.Editor editor = context.getSharedPreferences(syncSaveIntSPR, Context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static int getIntSPR(String key, Context context) {
        synchronized (syncSaveIntSPR) {
            int result;
            // Reading back -10001 is taken to mean the key is absent, so a stored -10001 is also
            // replaced by the fallback. Example: a key absent from both stores stores and returns
            // 0.
            result = context.getSharedPreferences(syncSaveIntSPR, Context.MODE_PRIVATE).getInt(key, -10001);
            if (result == -10001) {
                //check in default pref
                SharedPreferences defaultTransPref = PreferenceManager.getDefaultSharedPreferences(context);
                result = defaultTransPref.getInt(key, 0);
                //re save
                saveIntSPR(key, result, context);
            }
            return result;
        }
    }

    public static int getIntSPR(String key, Context context, int defaultValue) {
        synchronized (syncSaveIntSPR) {
            int result;
            result = context.getSharedPreferences(syncSaveIntSPR, Context.MODE_PRIVATE).getInt(key, -10001);
            if (result == -10001) {
                //check in default pref
                SharedPreferences defaultTransPref = PreferenceManager.getDefaultSharedPreferences(context);
                // defaultValue is persisted, so it becomes the stored value on the first read.
                result = defaultTransPref.getInt(key, defaultValue);
                //re save
                saveIntSPR(key, result, context);
            }
            return result;
        }
    }

    /**
     * LONG
     */
    public static void saveLongSPR(String key, long value, Context context) {
        synchronized (syncSaveLongSPR) {
            // Long values live directly in the default preferences with no dedicated file. The
            // lock only serializes these two methods.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }

    public static long getLongSPR(String key, Context context) {
        synchronized (syncSaveLongSPR) {
            long result;
            result = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
            // The value is written back even when the key was absent, so the first read persists
            // 0.
            saveLongSPR(key, result, context);
            return result;
        }
    }

    public static void saveApiKeyFindLocation(Context aContext, String jsonKey) {
        synchronized (syncSaveApiKeyFindLocation) {
            SharedPreferences.Editor editor = aContext.getSharedPreferences(syncSaveApiKeyFindLocation, Context.MODE_PRIVATE).edit();
            editor.putString("API_KEY", jsonKey);
            editor.commit();
        }
    }

    public static String getApiKeyFindLocation(Context aContext) {
        synchronized (syncSaveApiKeyFindLocation) {
            String result;
            result = aContext.getSharedPreferences(syncSaveApiKeyFindLocation, Context.MODE_PRIVATE).getString("API_KEY", null);
            if (result == null) {
                //check in default pref
                SharedPreferences defaultTransPref = PreferenceManager.getDefaultSharedPreferences(aContext);
                // "" is persisted for a missing key, so later calls return "" and never null.
                result = defaultTransPref.getString("API_KEY", "");
                //re save
                saveApiKeyFindLocation(aContext, result);
            }
            return result;
        }
    }

    /**
     * RADAR TYPE SAVE OR GET
     */
    public static String getRadarType(Context aContext) {
        synchronized (syncSetRadarType) {
            String result;
            result = aContext.getSharedPreferences(syncSetRadarType, Context.MODE_PRIVATE).getString(RADAR_TYPE, null);
            if (result == null) {
                //check in default pref
                SharedPreferences defaultTransPref = PreferenceManager.getDefaultSharedPreferences(aContext);
                // The first read of a missing type persists "TEMPERATURE", fixing it until
                // setRadarType changes it.
                result = defaultTransPref.getString(RADAR_TYPE, "TEMPERATURE");
                //re save
                setRadarType(aContext, result);
            }
            return result;
        }
    }

    public static void setRadarType(Context aContext, String typeRadar) {
        synchronized (syncSetRadarType) {
            SharedPreferences.Editor editor = aContext.getSharedPreferences(syncSetRadarType, Context.MODE_PRIVATE).edit();
            editor.putString(RADAR_TYPE, typeRadar);
            editor.commit();
        }
    }

    public static void saveWeatherData(Context context, String key, String value) {
        synchronized (syncWeatherData) {
            if (context == null)
                return;
            SharedPreferences.Editor editor = context.getSharedPreferences(syncWeatherData, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static String getWeatherData(Context context, String key) {
        synchronized (syncWeatherData) {
            String valueGet = null;
            valueGet = context.getSharedPreferences(syncWeatherData, Context.MODE_PRIVATE).getString(key, null);
            if (valueGet == null) {
                // get from default
                valueGet = SharedPreference.getString(context, key, null);
                if (valueGet != null)
                    saveWeatherData(context, key, valueGet);
            }
            return valueGet;
        }
    }

    public static void saveKeyMapWeatherData(Context context, String id) {
        synchronized (syncKeyMapWeatherData) {
            if (context == null)
                return;
            SharedPreferences.Editor editor = context.getSharedPreferences(syncKeyMapWeatherData, Context.MODE_PRIVATE).edit();
            editor.putString(WEATHER_DATA_KEY_MAP, id);
            editor.commit();
        }
    }

    public static String getKeyMapWeatherData(Context context) {
        synchronized (syncKeyMapWeatherData) {
            String valueGet = null;
            valueGet = context.getSharedPreferences(syncKeyMapWeatherData, Context.MODE_PRIVATE).getString(WEATHER_DATA_KEY_MAP, null);
            if (valueGet == null) {
                // get from default
                valueGet = SharedPreference.getString(context, WEATHER_DATA_KEY_MAP, "{}");
                saveKeyMapWeatherData(context, valueGet);
            }
            return valueGet;
        }
    }

    public static void saveKeyMapLastUpdateWeatherData(Context context, long lastUpdate) {
        synchronized (syncKeyMapLastUpdateWeatherData) {
            if (context == null)
                return;
            SharedPreferences.Editor editor = context.getSharedPreferences(syncKeyMapLastUpdateWeatherData, Context.MODE_PRIVATE).edit();
            editor.putLong(WEATHER_DATA_KEY_MAP_LAST_UPDATE, lastUpdate);
            editor.commit();
        }
    }

    public static long getKeyLastUpdateMapWeatherData(Context context) {
        synchronized (syncKeyMapLastUpdateWeatherData) {
            long result = 99123;
            // Example: an absent key returns 99123, which triggers the fallback with a default of
            // 0. That 0 is saved, so the next read returns 0 directly.
            result = context.getSharedPreferences(syncKeyMapLastUpdateWeatherData, Context.MODE_PRIVATE).getLong(WEATHER_DATA_KEY_MAP_LAST_UPDATE, 99123L);
            if (result == 99123) {
                // get from default
                result = SharedPreference.getLong(context, WEATHER_DATA_KEY_MAP_LAST_UPDATE, 0);
                saveKeyMapLastUpdateWeatherData(context, result);
            }
            return result;
        }
    }

    public static void saveKeyWeatherDataCurAllChange(Context context, int flag) {
        synchronized (syncKeyWeatherDataCurAllChange) {
            if (context == null)
                return;
            SharedPreferences.Editor editor = context.getSharedPreferences(syncKeyWeatherDataCurAllChange, Context.MODE_PRIVATE).edit();
            // Preference.saveDataBase calls this after every address-list write.
            editor.putInt(WEATHER_DATA_IS_NEED_UPDATE, flag);
            editor.commit();
        }
    }

    public static int getKeyWeatherDataCurAllChange(Context context) {
        synchronized (syncKeyWeatherDataCurAllChange) {
            int result = 9014;
            // 9014 works the same way as the other sentinels: an absent key returns it, the
            // fallback with a default of 0 replaces it, and the result is saved.
            result = context.getSharedPreferences(syncKeyWeatherDataCurAllChange, Context.MODE_PRIVATE).getInt(WEATHER_DATA_IS_NEED_UPDATE, 9014);
            if (result == 9014) {
                // get from default
                result = SharedPreference.getInt(context, WEATHER_DATA_IS_NEED_UPDATE, 0);
                saveKeyWeatherDataCurAllChange(context, result);
            }
            return result;
        }
    }

    public static void saveWidgetIDUpdateDate(Context context, String ids) {
        synchronized (syncWidgetIDUpdateDate) {
            if (context == null)
                return;
            SharedPreferences.Editor editor = context.getSharedPreferences(syncWidgetIDUpdateDate, Context.MODE_PRIVATE).edit();
            editor.putString(WIDGET_APP_IDS, ids);
            editor.commit();
        }
    }

    public static String getWidgetIDUpdateDate(Context context) {
        synchronized (syncWidgetIDUpdateDate) {
            String result = null;
            result = context.getSharedPreferences(syncWidgetIDUpdateDate, Context.MODE_PRIVATE).getString(WIDGET_APP_IDS, null);
            if (result == null) {
                // get from default
                result = SharedPreference.getString(context, WIDGET_APP_IDS, "");
                saveWidgetIDUpdateDate(context, result);
            }
            return result;
        }
    }

    public static Integer getInt(Context context, Object key, Integer defaultValue) {
        if (context != null) {
            // Uses a file named after the package, not a sync lock, and holds no synchronized
            // block. String.valueOf(key) makes Integer 5 and "5" address the same entry, and a
            // null key becomes "null".
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            try {
                // A stored non-int value throws ClassCastException, which is caught and logged. A
                // null defaultValue fails unboxing inside the try, so it is logged and null is
                // returned.
                return preferences.getInt(String.valueOf(key), defaultValue);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        return defaultValue;
    }

    public static void setInt(Context context, Object key, Integer value) {
        if (context != null) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(String.valueOf(key), value);
                // apply updates the in-memory preferences at once, so an immediate getInt sees the
                // value, but the disk write happens after the method returns.
                editor.apply();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    public static void saveHourlyWeatherData(String key, String value, Context context) {
        synchronized (syncHourlyWeatherData) {
            if (context == null)
                return;
            SharedPreferences.Editor editor = context.getSharedPreferences(syncHourlyWeatherData, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static String getHourlyWeatherData(String key, Context context) {
        synchronized (syncHourlyWeatherData) {
            // No fallback or migration here: a missing key returns null.
            return context.getSharedPreferences(syncHourlyWeatherData, Context.MODE_PRIVATE).getString(key, null);
        }
    }

    public static void clearHourlyWeatherData(Context context) {
        synchronized (syncHourlyWeatherData) {
            if (context == null) {
                return;
            }
            // Removes every key in the hourly file only; other files are untouched.
            context.getSharedPreferences(syncHourlyWeatherData, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    private static final String WIDGET_PROVIDER_NAME = "WIDGET_PROVIDER_NAME";

    public static String getWidgetProviderName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when no provider has been registered.
        return preferences.getString(WIDGET_PROVIDER_NAME, "");
    }

    /**
     * Names are kept as one space-separated string with a trailing space, e.g. "A B ". A name is
     * matched whole, so "A" is still added when "AB " is stored.
     */
    public static void setWidgetProviderName(Context context, String providerName) {
        if (providerName == null || providerName.isEmpty()) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cur = preferences.getString(WIDGET_PROVIDER_NAME, "");
        // The leading space lets the first entry match too. Example: cur "A B " and providerName
        // "B" gives " A B ", which contains " B ", so nothing changes.
        if ((" " + cur).contains(" " + providerName + " ")) {
            return;
        }
        // Appending with a trailing space keeps the space-separated format that both the check
        // above and deleteWidgetProviderName rely on.
        cur = cur + providerName + " ";
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(WIDGET_PROVIDER_NAME, cur);
        editor.commit();
    }

    public static void deleteWidgetProviderName(Context context, String providerName) {
        if (providerName == null || providerName.isEmpty()) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cur = preferences.getString(WIDGET_PROVIDER_NAME, "");
        // split drops the empty string after the final space. Example: "A B A " with providerName
        // "A" gives ["A","B","A"] and rebuilds to "B A ".
        String[] arrayString = cur.split(" ");
        String output = "";
        // only the first matching entry is removed
        boolean checked = false;
        for (String x : arrayString) {
            if (x.equals(providerName) && !checked) {
                if (x.equals(providerName) && !checked) {
                    checked = true;
                }
            } else {
                output = output + x + " ";
            }
        }
        // The rebuilt string is written even when no entry matched.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(WIDGET_PROVIDER_NAME, output);
        editor.commit();
    }

}
