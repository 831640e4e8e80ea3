/*
 * Chooses which radar layer list is returned: the WeatherParameters set while the public static
 * useNewRadarTypes flag is true, otherwise ClassicRadarTypes.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar;

import android.content.Context;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.radar.RadarType;

import java.util.List;

public class RadarTypeProvider {
    public static boolean useNewRadarTypes = true;

    public static List<RadarType> getRadarTypes(Context context){
        return useNewRadarTypes ? WeatherParameters.getRadarTypes(context) : ClassicRadarTypes.getRadarTypes(context);
    }
}
