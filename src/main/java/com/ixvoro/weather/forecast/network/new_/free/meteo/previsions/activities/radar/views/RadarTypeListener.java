/*
 * Callback that receives the RadarType chosen from the radar grid.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar.views;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.radar.RadarType;

public interface RadarTypeListener {

    void onRadarTypeSelected(RadarType radarType);
}
