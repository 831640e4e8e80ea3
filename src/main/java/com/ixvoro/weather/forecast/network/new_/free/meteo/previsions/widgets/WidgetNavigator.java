/*
 * Chooses which saved address each widget shows and steps through the address list, persisting the
 * choice as a key and position in WidgetCache. Drawing uses selectAddress. showNextAddress and
 * showPreviousAddress wrap around the list, then ask for a widget refresh so the new choice is
 * drawn. fetchWeather asks ApplicationModules for the weather of a location key.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets;

import android.content.Context;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetNavigator {
    public WeatherEntity fetchWeather(Context context, String location ){
        return ApplicationModules.getInstance().getWeatherData(context, location);
    }
    /**
     * Clamps the position into the list: -1 becomes 0, and 5 with three addresses becomes 2. It
     * saves that address's key and position so later reads agree with what is drawn. An empty list
     * saves an empty key at position 0 and returns null, which sends the caller to the
     * placeholder.
     */
    public Address selectAddress(Context context, int position, int widgetId) {
        List<Address> addressEntityList = ApplicationModules.getAddressList(context);
        Address resultEntity = null;
        if (!addressEntityList.isEmpty()) {
            if (position < 0) {
                position = 0;
            }
            if (position >= addressEntityList.size()) {
                position = addressEntityList.size() - 1;
            }
            resultEntity = addressEntityList.get(position);
            WidgetCache.saveWidgetAddress(context, widgetId,
                    WeatherUtils.joinPair(resultEntity.getGeometry().getLocation().getLat(), resultEntity.getGeometry().getLocation().getLng()),
                    position);
        } else {
            WidgetCache.saveWidgetAddress(context, widgetId, "", 0);
        }

        return resultEntity;
    }

    public void showNextAddress(Context context, int widgetId) {
        List<Address> addressEntityList = ApplicationModules.getAddressList(context);
        // Get address position of widget
        int position = WidgetCache.getWidgetAddressPosition(context, widgetId);
        DebugLog.logd("[" + widgetId + "]: " + position);
        if (!addressEntityList.isEmpty()) {

            // Wraps to the first address from the last one or from any position past the end; with
            // three addresses, position 2 goes to 0, and a missing entry (-1) reaches 0 through
            // the else branch as -1 + 1.
            if (position >= addressEntityList.size() - 1) {
                // Show address at first
                Address addressEntity = addressEntityList.get(0);
                WidgetCache.saveWidgetAddress(context, widgetId,
                        WeatherUtils.joinPair(addressEntity.getGeometry().getLocation().getLat(), addressEntity.getGeometry().getLocation().getLng()),
                        0);
            } else {
                // Show next address
                Address addressEntity = addressEntityList.get(position + 1);
                WidgetCache.saveWidgetAddress(context, widgetId,
                        WeatherUtils.joinPair(addressEntity.getGeometry().getLocation().getLat(), addressEntity.getGeometry().getLocation().getLng()),
                        position + 1);
            }
        }
        // The refresh runs even when the list is empty and nothing was saved.
        WeatherUtils.refreshWidgets(context);
        DebugLog.logd("-> [" + widgetId + "]: " + WidgetCache.getWidgetAddressPosition(context, widgetId));
    }

    public void showPreviousAddress(Context context, int widgetId) {
        List<Address> addressEntityList = ApplicationModules.getAddressList(context);
        // Get address position of widget
        int position = WidgetCache.getWidgetAddressPosition(context, widgetId);
        DebugLog.logd("[" + widgetId + "]: " + position);
        if (!addressEntityList.isEmpty()) {


            // Wraps to the last address from the first one, from -1, or from a position past the
            // end; with three addresses, 0 goes to 2 and 2 goes to 1.
            if (position <= 0 || position > addressEntityList.size() - 1) {
                // Show address at end
                Address addressEntity = addressEntityList.get(addressEntityList.size() - 1);
                WidgetCache.saveWidgetAddress(context, widgetId,
                        WeatherUtils.joinPair(addressEntity.getGeometry().getLocation().getLat(), addressEntity.getGeometry().getLocation().getLng()),
                        addressEntityList.size() - 1);
            } else {
                // Show previous address
                Address addressEntity = addressEntityList.get(position - 1);
                WidgetCache.saveWidgetAddress(context, widgetId,
                        WeatherUtils.joinPair(addressEntity.getGeometry().getLocation().getLat(), addressEntity.getGeometry().getLocation().getLng()),
                        position - 1);
            }
        }
        WeatherUtils.refreshWidgets(context);
        DebugLog.logd("-> [" + widgetId + "]: " + WidgetCache.getWidgetAddressPosition(context, widgetId));
    }
}
