/*
 * Holds integer values for one chart bar: the constructor sets progress, min and max, while
 * progressMax, tempMax and tempMin stay 0 until someone assigns them.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int tempMax = 0;
    public int tempMin = 0;

    public int min = 0;
    public int max = 0;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
