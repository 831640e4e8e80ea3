/*
 * Serializable set of user options: boolean switches for time format, temperature scale, distance,
 * lock screen and two notification kinds, plus integer unit choices where pressure starts at 1 and
 * the other two at 0.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models;

import java.io.Serializable;

public class Settings implements Serializable {

    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;

    public boolean isDistanceKm = true;

    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;

    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;
}
