/*
 * Holds widget state shared by the widget classes. Static in-memory maps last only as long as the
 * process. A JSON object persisted in preferences maps each widget ID to its chosen address key
 * and list position, e.g. {"7": {"address_id": key, "address_position": 2}}. Every read or write
 * parses the whole object, and writes store it back whole. Readers fall back to "" or -1 when an
 * entry is missing or unreadable.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.receivers.TickReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetCache {
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Maps widget ID to address key; a non-empty value means that widget is refreshing, while an
     * empty value or no entry means it is idle.
     */
    private static Map<Integer, String> widgetAddressIds = new HashMap<>();

    private static TickReceiver timeReceiver;

    /**
     * Address keys whose load is in progress; populateViews checks this list before starting
     * another load.
     */
    public static List<String> refreshingWidgets = new ArrayList<>();

    public static boolean isWidgetRefreshing(int id) {
        return widgetAddressIds.containsKey(id) && !widgetAddressIds.get(id).isEmpty();
    }

    /**
     * Blanks only the first widget found with this key, ending its refreshing state; other widgets
     * with the same key stay marked.
     */
    public static void clearWidgetId(String addressId) {
        for (Map.Entry<Integer, String> entry : widgetAddressIds.entrySet()) {
            int id = entry.getKey();
            if (entry.getValue().equals(addressId)) {
                widgetAddressIds.put(id, "");
                break;
            }
        }
    }

    public static void setWidgetAddressId(int id, String addressId) {
        widgetAddressIds.put(id, addressId);
    }

    public static void clearCache(Context context) {
        // clear the stored widget addresses and all the cache hashmaps
        try {
            PreferenceHelper.saveWidgetIDUpdateDate(context, "");
            bitmapCache.clear();
            widgetAddressIds.clear();
        } catch (Exception ex) {

        }

    }

    /**
     * Merges one widget's entry into the stored object, replacing any earlier entry for the same
     * ID; JSON or storage errors are dropped silently.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int position) {
        try {
            String widgetValues = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (widgetValues.isEmpty()) {
                widgetValues = "{}";
            }
            JSONObject foundObj = new JSONObject(widgetValues);
            JSONObject obj = new JSONObject();
            obj.put("address_id", addressId);
            obj.put("address_position", position);
            foundObj.put(String.valueOf(widgetId), obj);
            PreferenceHelper.saveWidgetIDUpdateDate(context, foundObj.toString());
        } catch (Exception ex) {

        }
    }

    public static String getWidgetAddressId(Context context, int widgetId) {
        try {
            String widgetValues = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (widgetValues.isEmpty()) {
                widgetValues = "{}";
            }
            JSONObject foundObj = new JSONObject(widgetValues);
            JSONObject obj = foundObj.getJSONObject(String.valueOf(widgetId));
            return obj.getString("address_id");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return "";
    }

    /**
     * Returns -1 when there is no saved entry; WidgetNavigator.selectAddress clamps that to 0.
     */
    public static int getWidgetAddressPosition(Context context, int widgetId) {
        try {
            String widgetValues = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (widgetValues.isEmpty()) {
                widgetValues = "{}";
            }
            JSONObject foundObj = new JSONObject(widgetValues);
            JSONObject obj = foundObj.getJSONObject(String.valueOf(widgetId));
            return obj.getInt("address_position");
        } catch (Exception ex) {

        }
        return -1;
    }

    public static void registerTimeReceiver(Context context){
        try {
            IntentFilter filter = new IntentFilter();
            // ACTION_TIME_TICK reaches only receivers registered at runtime, so the receiver is
            // registered here and kept for unregisterTimeReceiver.
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            TickReceiver receiver = new TickReceiver();
            context.registerReceiver(receiver, filter);
            timeReceiver = receiver;
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void unregisterTimeReceiver(Context context){
        try {
            // only the registered instance can be unregistered
            if (timeReceiver != null) {
                context.unregisterReceiver(timeReceiver);
                timeReceiver = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
