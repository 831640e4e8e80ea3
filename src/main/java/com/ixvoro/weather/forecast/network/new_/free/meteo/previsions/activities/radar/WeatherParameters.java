/*
 * Maps the eight WeatherParameter names used as radar layer ids to API keys, unit labels, URL
 * query fragments, localized display names and the RadarType list. Every method takes the enum's
 * name string, not the enum; WIND is matched exactly and the others ignoring case. getUnitLabel
 * and getQueryParams read the same unit preferences through PreferenceHelper with the same
 * defaults, so the label shown and the units requested agree. Changing one mapping without the
 * other would make them differ.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar;

import android.content.Context;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class WeatherParameters {
    /**
     * Holds the name string "WIND"; toApiKey returns it for any name it does not recognise.
     */
    public static String defaultParameter = WeatherParameter.WIND.toString();
    public enum WeatherParameter {
        WIND,
        RAIN,
        TEMPERATURE,
        CLOUDS,
        HUMIDITY,
        PRESSURE,
        WAVES,
        CURRENTS
    }

    /**
     * Turns a parameter name into the key string for the layer, for example "TEMPERATURE" or
     * "temperature" to "temp" and "HUMIDITY" to "rh"; null gives an empty string and any unmatched
     * name gives defaultParameter as it stands.
     */
    public static String toApiKey(String parameter) {
        if (parameter == null) return "";

        if (parameter.equals(WeatherParameter.WIND.toString())) {
            return "wind";
        } else if (parameter.equalsIgnoreCase(WeatherParameter.RAIN.toString())) {
            return "rain";
        } else if (parameter.equalsIgnoreCase(WeatherParameter.TEMPERATURE.toString())) {
            return "temp";
        } else if (parameter.equalsIgnoreCase(WeatherParameter.CLOUDS.toString())) {
            return "clouds";
        } else if (parameter.equalsIgnoreCase(WeatherParameter.HUMIDITY.toString())) {
            return "rh";
        } else if (parameter.equalsIgnoreCase(WeatherParameter.PRESSURE.toString())) {
            return "pressure";
        } else if (parameter.equalsIgnoreCase(WeatherParameter.WAVES.toString())) {
            return "waves";
        } else if (parameter.equalsIgnoreCase(WeatherParameter.CURRENTS.toString())) {
            return "currents";
        }else {
            return defaultParameter;
        }
    }

    /**
     * Returns the unit text shown beside a layer's values, read from the unit preferences at call
     * time; null input gives "", as does HUMIDITY, which no branch handles.
     */
    public static String getUnitLabel(Context context, String weatherParameter) {
        if (context == null || weatherParameter == null) return "";

        String unitLabel = "";

        if(weatherParameter.equalsIgnoreCase(WeatherParameter.TEMPERATURE.toString())) {
            unitLabel = WeatherUtils.isFahrenheit(context) ? "\u00B0F" : "\u00B0C";
        } else if(weatherParameter.equalsIgnoreCase(WeatherParameter.WIND.toString()) || weatherParameter.equalsIgnoreCase(WeatherParameter.CURRENTS.toString())) {
            // The wind speed preference defaults to 0: 0 gives km/h, 1 gives mph, and any other
            // value, such as 2, gives m/s. CURRENTS shares this unit.
            int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
            unitLabel = unit == 1 ? "mph" : unit == 0 ? "km/h" : "m/s";
        } else if(weatherParameter.equalsIgnoreCase(WeatherParameter.PRESSURE.toString())) {
            // Defaults to 1, hPa. 0 is mmHg, 2 is atm, and anything else is kPa.
            int unit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
            unitLabel = unit == 0 ? "mmHg" : unit == 1 ? "hPa" : unit == 2 ? "atm" : "kPa";
        } else if(weatherParameter.equalsIgnoreCase(WeatherParameter.CLOUDS.toString())) {
            // CLOUDS and WAVES below pick their unit from the wind speed preference, so setting it
            // to 1 switches both, to "in" and "ft".
            unitLabel = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0) == 1 ? "in" : "mm";
        } else if(weatherParameter.equalsIgnoreCase(WeatherParameter.RAIN.toString())) {
            // The precipitation preference defaults to 0, which gives mm; any other value gives
            // in.
            unitLabel = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0 ? "mm" : "in";
        } else if(weatherParameter.equalsIgnoreCase(WeatherParameter.WAVES.toString())) {
            unitLabel = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0) == 1 ? "ft" : "m";
        }

        return unitLabel;
    }

    /**
     * Builds the unit query fragment for one layer. Only the branch matching forecastType appends,
     * so the result is "&" plus one pair, for example "&metric=F" for TEMPERATURE with Fahrenheit
     * on, or "&metricWind=ms" for WIND with wind unit 2. For HUMIDITY or an unknown name it is
     * just "&"; null input gives "".
     */
    public static String getQueryParams(Context context, String forecastType) {
        if (context == null || forecastType == null) return "";
        // Starts with & so the fragment can follow an existing query; no second & is ever added,
        // since the type names are distinct and at most one branch runs.
        StringBuilder paramsStringBuilder = new StringBuilder("&");

        if (forecastType.equalsIgnoreCase(WeatherParameter.TEMPERATURE.toString())) {
            paramsStringBuilder.append("metric=");
            if (WeatherUtils.isFahrenheit(context)) {
                paramsStringBuilder.append("F");
            } else {
                paramsStringBuilder.append("C");
            }
        }

        if (forecastType.equalsIgnoreCase(WeatherParameter.WIND.toString()) || forecastType.equalsIgnoreCase(WeatherParameter.CURRENTS.toString())) {
            paramsStringBuilder.append("metricWind=");
            int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
            if (unit == 1) {
                paramsStringBuilder.append("mph");
            } else if (unit == 0) {
                paramsStringBuilder.append("kmh");
            } else {
                paramsStringBuilder.append("ms");
            }
        }

        if (forecastType.equalsIgnoreCase(WeatherParameter.PRESSURE.toString())) {
            paramsStringBuilder.append("metricPressure=");
            // Uses the same pressure values and default as getUnitLabel, so the label and the
            // requested data share one unit.
            int unit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
            if (unit == 0) {
                paramsStringBuilder.append("mmHg");
            } else if (unit == 1) {
                paramsStringBuilder.append("hPa");
            } else if (unit == 2) {
                paramsStringBuilder.append("atm");
            } else {
                paramsStringBuilder.append("kPa");
            }
        }

        if (forecastType.equalsIgnoreCase(WeatherParameter.CLOUDS.toString())) {
            paramsStringBuilder.append("metricClouds=");
            if (PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0) == 1) {
                paramsStringBuilder.append("in");
            } else {
                paramsStringBuilder.append("mm");
            }
        }

        if (forecastType.equalsIgnoreCase(WeatherParameter.RAIN.toString())) {
            paramsStringBuilder.append("metricRain=");
            if (PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0) {
                paramsStringBuilder.append("mm");
            } else {
                paramsStringBuilder.append("in");
            }
        }

        if (forecastType.equalsIgnoreCase(WeatherParameter.WAVES.toString())) {
            paramsStringBuilder.append("metricWaves=");
            if (PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0) == 1) {
                paramsStringBuilder.append("ft");
            } else {
                paramsStringBuilder.append("m");
            }
        }

        // trim leaves the text as built, since no appended piece contains spaces.
        return paramsStringBuilder.toString().trim();
    }

    /**
     * Builds the eight layers in enum order. Each has its localized label, its enum name as id,
     * and a normal and an _active drawable. The labels match getParameterName, so lists and titles
     * show the same text. Needs a non-null Context.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> list = new ArrayList<>();
        // Colons are removed from the wind and humidity label strings, for example "Wind:" becomes
        // "Wind".
        list.add(new RadarType(context.getString(R.string.label_wind).replaceAll("\\:", ""), WeatherParameter.WIND.toString(), R.drawable.ic_layer_wind, R.drawable.ic_layer_wind_active));
        list.add(new RadarType(context.getString(R.string.layer_rain), WeatherParameter.RAIN.toString(), R.drawable.ic_layer_rain, R.drawable.ic_layer_rain_active));
        list.add(new RadarType(context.getString(R.string.layer_temperature), WeatherParameter.TEMPERATURE.toString(), R.drawable.ic_layer_temperature, R.drawable.ic_layer_temperature_active));
        list.add(new RadarType(context.getString(R.string.layer_clouds), WeatherParameter.CLOUDS.toString(), R.drawable.ic_layer_clouds, R.drawable.ic_layer_clouds_active));
        list.add(new RadarType(context.getString(R.string.label_humidity).replaceAll("\\:", ""), WeatherParameter.HUMIDITY.toString(), R.drawable.ic_layer_humidity, R.drawable.ic_layer_humidity_active));
        list.add(new RadarType(context.getString(R.string.layer_pressure), WeatherParameter.PRESSURE.toString(), R.drawable.ic_layer_pressure, R.drawable.ic_layer_pressure_active));
        list.add(new RadarType(context.getString(R.string.layer_waves), WeatherParameter.WAVES.toString(), R.drawable.ic_layer_waves, R.drawable.ic_layer_waves_active));
        list.add(new RadarType(context.getString(R.string.layer_currents), WeatherParameter.CURRENTS.toString(), R.drawable.ic_layer_currents, R.drawable.ic_layer_currents_active));
        return list;
    }

    /**
     * Returns the display name for a parameter id, the same text getRadarTypes gives that layer;
     * null input or an unknown name gives "".
     */
    public static String getParameterName(Context context, String parameter) {
        if(context == null || parameter == null) return "";
        else if(parameter.equals(WeatherParameter.WIND.toString())) return context.getString(R.string.label_wind).replaceAll("\\:", "");
        else if(parameter.equalsIgnoreCase(WeatherParameter.RAIN.toString())) return context.getString(R.string.layer_rain);
        else if(parameter.equalsIgnoreCase(WeatherParameter.TEMPERATURE.toString())) return context.getString(R.string.layer_temperature);
        else if(parameter.equalsIgnoreCase(WeatherParameter.CLOUDS.toString())) return context.getString(R.string.layer_clouds);
        else if(parameter.equalsIgnoreCase(WeatherParameter.HUMIDITY.toString())) return context.getString(R.string.label_humidity).replaceAll("\\:", "");
        else if(parameter.equalsIgnoreCase(WeatherParameter.PRESSURE.toString())) return context.getString(R.string.layer_pressure);
        else if(parameter.equalsIgnoreCase(WeatherParameter.WAVES.toString())) return context.getString(R.string.layer_waves);
        else if(parameter.equalsIgnoreCase(WeatherParameter.CURRENTS.toString())) return context.getString(R.string.layer_currents);
        else return "";
    }
}
