/*
 * Chart value formatter that rounds each value to a whole number and formats it through
 * WeatherUtils. It adds a one-character mark before the number in right-to-left layouts and after
 * it otherwise.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.custom;

import android.content.Context;
import android.os.Build;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class DegreeValueFormatter implements IValueFormatter {
    private Context context;

    public DegreeValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry,
                                    int dataSetIndex, ViewPortHandler viewPortHandler) {

        StringBuilder sb = new StringBuilder();
        if (WeatherUtils.isRtl(this.context)) {
            // The mark is only added on Lollipop and later; older versions show the bare number.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sb.append("\u1d52");
            }
            // Math.round on a float rounds half up, so 21.5 becomes 22 and -3.5 becomes -3.
            sb.append(WeatherUtils.formatNumber(Math.round(value)));
        } else {
            sb.append(WeatherUtils.formatNumber(Math.round(value)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sb.append("\u1d52");
            }
        }
        // trim drops any leading or trailing whitespace around the formatted result.
        return sb.toString().trim();
    }
}
