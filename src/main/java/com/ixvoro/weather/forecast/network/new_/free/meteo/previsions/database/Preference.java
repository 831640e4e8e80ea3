/*
 * Stores the user's saved Address list as a single Gson JSON array under WEATHER_LIST in a private
 * preferences file. Each change (add, remove by index, remove by formatted address) follows the
 * same steps: read the whole list with getAddressList, edit that copy, and write it all back with
 * saveDataBase. saveDataBase then sets the all-data update flag through PreferenceHelper.
 * getAddressList never returns null: a missing key and any read or parse failure both give an
 * empty ArrayList.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preference {
    public static final String WEATHER_LIST = "WEATHER_LIST";
    public static final String PREFS_NAME = "com.droidteam.weather" + ".WEATHER_APP";

    public static void saveDataBase(Context c, List<Address> addressList) {
        try {
            SharedPreferences preference = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preference.edit();
            String jsonString = (new Gson()).toJson(addressList);
            editor.putString(WEATHER_LIST, jsonString);
            // commit finishes the write before the next line runs, so the update flag is set only
            // after the new list is stored.
            editor.commit();
            PreferenceHelper.saveKeyWeatherDataCurAllChange(c, ApplicationModules.IS_NEED_UPDATE_ALL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addDataBase(Context context, Address adr) {
        // The returned list is an ArrayList copy and not the fixed-size Arrays.asList view, so add
        // works here without UnsupportedOperationException.
        List<Address> list = getAddressList(context);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(adr);
        saveDataBase(context, list);
    }

    public static void removeDataBase(Context context, int index) {
        List<Address> list = getAddressList(context);
        if (list != null) {
            // index must lie in 0..size-1 of the stored list; remove throws
            // IndexOutOfBoundsException otherwise and nothing here catches it.
            list.remove(index);
            saveDataBase(context, list);
        }
    }

    public static void removeAddressInDB(Context context, String address) {
        List<Address> list = getAddressList(context);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // Only the first matching entry is removed, and the list is saved even when
                // nothing matched, so the update flag is still raised.
                if (list.get(i).getFormatted_address().equals(address)) {
                    list.remove(i);
                    break;
                }
            }
            saveDataBase(context, list);
        }
    }

    public static ArrayList<Address> getAddressList(Context context) {
        try {
            SharedPreferences preference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key and a parse failure both lead to an empty list, so callers never get
            // null.
            if (preference.contains(WEATHER_LIST)) {
                String jsonString;
                jsonString = preference.getString(WEATHER_LIST, null);
                Gson gson = new Gson();
                Address[] listAddresses = gson.fromJson(jsonString, Address[].class);
                List<Address> list = Arrays.asList(listAddresses);
                // dismiss not support type collection exception
                return new ArrayList<Address>(list);
            } else {
                return new ArrayList<Address>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Address>();
        }

    }

}
