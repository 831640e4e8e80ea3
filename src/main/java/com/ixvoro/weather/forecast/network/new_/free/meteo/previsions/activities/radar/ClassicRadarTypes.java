/*
 * Builds the fixed, ordered list of eleven radar layers for the older layer set. Each entry pairs
 * a localized label with a string id and two drawables. The ids come from the nested RadarLayer
 * enum, so code that stores or compares a layer should use these ids rather than the labels, which
 * change with the device language. getRadarTypes builds a fresh list on each call and needs a
 * non-null Context for the string lookups.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar;

import android.content.Context;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class ClassicRadarTypes {
    /**
     * Each id literal matches its constant's name, so toString gives "WIND_GUST" for WIND_GUST;
     * the literal, not the constant name, is what reaches RadarType.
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

        String id;

        RadarLayer(String name) {
            id = name;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> list = new ArrayList<>();
        // List order is the order callers receive; RADAR and PRECIPITATION_RATE below share the
        // rain drawables, so only their labels and ids tell them apart.
        list.add(new RadarType(context.getString(R.string.layer_temperature_classic), RadarLayer.TEMPERATURE.toString(), R.drawable.ic_layer_temperature, R.drawable.ic_layer_temperature_active));
        list.add(new RadarType(context.getString(R.string.layer_feels_like), RadarLayer.APPARENT_TEMPERATURE.toString(), R.drawable.ic_layer_feels_like, R.drawable.ic_layer_feels_like_active));
        list.add(new RadarType(context.getString(R.string.layer_radar), RadarLayer.RADAR.toString(), R.drawable.ic_layer_rain, R.drawable.ic_layer_rain_active));
        list.add(new RadarType(context.getString(R.string.layer_precipitation_rate), RadarLayer.PRECIPITATION_RATE.toString(), R.drawable.ic_layer_rain, R.drawable.ic_layer_rain_active));
        list.add(new RadarType(context.getString(R.string.layer_wind_speed), RadarLayer.WIND_SPEED.toString(), R.drawable.ic_layer_wind, R.drawable.ic_layer_wind_active));
        list.add(new RadarType(context.getString(R.string.layer_wind_gust), RadarLayer.WIND_GUST.toString(), R.drawable.ic_layer_wind_gust, R.drawable.ic_layer_wind_gust_active));
        list.add(new RadarType(context.getString(R.string.layer_dew_point), RadarLayer.DEW_POINT.toString(), R.drawable.ic_layer_dew_point, R.drawable.ic_layer_dew_point_active));
        list.add(new RadarType(context.getString(R.string.layer_uv_index), RadarLayer.UV_INDEX.toString(), R.drawable.ic_layer_uv_index, R.drawable.ic_layer_uv_index_active));
        list.add(new RadarType(context.getString(R.string.layer_sea_level_pressure), RadarLayer.SEA_LEVEL_PRESSURE.toString(), R.drawable.ic_layer_pressure, R.drawable.ic_layer_pressure_active));
        // Colons are stripped from the ozone label, so a string such as "Ozone:" shows as "Ozone".
        list.add(new RadarType(context.getString(R.string.layer_ozone).replaceAll("\\:", ""), RadarLayer.OZONE.toString(), R.drawable.ic_layer_ozone, R.drawable.ic_layer_ozone_active));
        list.add(new RadarType(context.getString(R.string.layer_emoji), RadarLayer.EMOJI.toString(), R.drawable.ic_layer_emoji, R.drawable.ic_layer_emoji_active));
        return list;
    }
}
