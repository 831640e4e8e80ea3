package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.d.a;

import android.content.Context;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer set used only when RadarTypeProvider.useNewRadarTypes is false.
 */
public class ClassicRadarTypes {
    /**
     * Each constant's string equals its own name. That string is the layer id stored in RadarType,
     * so renaming a constant changes the id.
     */
    enum RadarLayer {
        TEMPERATURE("TEMPERATURE"),
        APPARENT_TEMPERATURE("APPARENT_TEMPERATURE"),
        RADAR("RADAR"),
        PRECIPITATION_RATE("PRECIPITATION_RATE"),
        WIND_SPEED("WIND_SPEED"),
        WIND_GUST("WIND_GUST"),
        DEW_POINT("DEW_POINT"),
        UV_INDEX("UV_INDEX"),
        SEA_LEVEL_PRESSURE("SEA_LEVEL_PRESSURE"),
        OZONE("OZONE"),
        EMOJI("EMOJI");

        String my_string;

        RadarLayer(String name) {
            my_string = name;
        }

        @Override
        public String toString() {
            return my_string;
        }
    }

    /**
     * context.getString takes resource ids, so these literals must match the app's generated
     * resources. RADAR and PRECIPITATION_RATE share the same two trailing ids. Entries are
     * returned in this order.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> list = new ArrayList<>();
        list.add(new RadarType(context.getString(2131689745), RadarLayer.TEMPERATURE.toString(), 2131231450, 2131231451));
        list.add(new RadarType(context.getString(2131689719), RadarLayer.APPARENT_TEMPERATURE.toString(), 2131231311, 2131231312));
        list.add(new RadarType(context.getString(2131689740), RadarLayer.RADAR.toString(), 2131231390, 2131231392));
        list.add(new RadarType(context.getString(2131689720), RadarLayer.PRECIPITATION_RATE.toString(), 2131231390, 2131231392));
        list.add(new RadarType(context.getString(2131689753), RadarLayer.WIND_SPEED.toString(), 2131231466, 2131231467));
        list.add(new RadarType(context.getString(2131689752), RadarLayer.WIND_GUST.toString(), 2131231469, 2131231470));
        list.add(new RadarType(context.getString(2131689716), RadarLayer.DEW_POINT.toString(), 2131231437, 2131231438));
        list.add(new RadarType(context.getString(2131689724), RadarLayer.UV_INDEX.toString(), 2131231459, 2131231460));
        list.add(new RadarType(context.getString(2131689732), RadarLayer.SEA_LEVEL_PRESSURE.toString(), 2131231378, 2131231379));
        // Every ':' is removed from this label before use.
        list.add(new RadarType(context.getString(2131689737).replaceAll("\\:", ""), RadarLayer.OZONE.toString(), 2131231362, 2131231363));
        list.add(new RadarType(context.getString(2131689717), RadarLayer.EMOJI.toString(), 2131231346, 2131231347));
        return list;
    }
}
