/*
 * Draws a daily temperature chart as a row of vertical bars. Each bar shows the day's short name,
 * its min and max labels, and a bar whose height and margins are scaled against the chart-wide
 * range carried in each BarChartItem. chartItems and dayItems are read by the same position, so
 * dayItems must have at least as many entries as chartItems, because getItemCount uses chartItems.
 * Tapping a bar reports its position to the optional listener.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.BarChartItem;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemSelectedListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarViewHolder> {
    private Context context;
    private List<BarChartItem> chartItems;
    private ArrayList<DataDay> dayItems;
    private String timeZoneId;
    private OnItemSelectedListener itemClickListener;

    int barMaxHeight = 0;
    double barScale = 0.7;

    public BarChartAdapter(Context context, List<BarChartItem> chartItems, ArrayList<DataDay> dayItems, String timeZoneId, OnItemSelectedListener itemClickListener) {
        this.context = context;
        this.chartItems = chartItems;
        this.dayItems = dayItems;
        this.timeZoneId = timeZoneId;
        this.itemClickListener = itemClickListener;
        // Full chart height is 100 dp in pixels; for example, 300 px at a density of 3. Every
        // bar's height and margins together fill this span.
        barMaxHeight = UtilsLib.convertDPtoPixel(context, 100);
    }

    @Override
    public BarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_bar_chart, parent, false);
        return new BarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BarViewHolder holder, int position) {
        // The stored time is in seconds, so it is scaled to milliseconds and formatted as the
        // short weekday in the place's time zone.
        String dateString = WeatherUtils.formatTimeInZone(dayItems.get(position).getTime() * 1000L, timeZoneId, "EEE");
        holder.dayText.setText(dateString);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemSelected(v, position, false);
                }
            }
        });

        StringBuilder maxTemp = new StringBuilder();
        StringBuilder minTemp = new StringBuilder();
        // For right-to-left locales the degree sign is placed before the number, and the text
        // builds as " °12" and trims to "°12". The left-to-right branch builds " 12°", which trims
        // to "12°".
        if(WeatherUtils.isRtl(context)){
            //rtl language support
            minTemp.append(" ");
            maxTemp.append(" ");

            // The degree sign is added only on Lollipop and later, and in both branches; older
            // devices show the bare number.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                maxTemp.append("°");
                minTemp.append("°");
            }

            minTemp.append(WeatherUtils.formatNumber(chartItems.get(position).min));
            maxTemp.append(WeatherUtils.formatNumber(chartItems.get(position).max));

        }
        else {
            minTemp.append(" " + WeatherUtils.formatNumber(chartItems.get(position).min));
            maxTemp.append(" " + WeatherUtils.formatNumber(chartItems.get(position).max));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                minTemp.append("°");
                maxTemp.append("°");
            }
        }

        // Trimming drops the leading space that both branches add.
        holder.minText.setText(minTemp.toString().trim());
        holder.maxText.setText(maxTemp.toString().trim());

        resizeBars(holder.iconView, holder.minText, holder.maxText, chartItems.get(position));
    }

    @Override
    public int getItemCount() {
        return chartItems.size();
    }

    public class BarViewHolder extends RecyclerView.ViewHolder {
        public TextView minText;
        public TextView maxText;
        public ImageView iconView;
        public TextView dayText;
        public RelativeLayout container;

        public BarViewHolder(View itemView) {
            super(itemView);
            maxText = itemView.findViewById(R.id.max_temp);
            minText = itemView.findViewById(R.id.min_temp);
            iconView = itemView.findViewById(R.id.icon);
            dayText = itemView.findViewById(R.id.which_day);
            container = itemView.findViewById(R.id.container);
        }
    }

    /**
     * Places the day's bar inside the chart-wide range from tempMin to tempMax. For example, with
     * a range of 10 to 30, a height of 300 px, and a day whose values run from 15 to 25, the bar
     * is 10*300/20 = 150 px tall. The top margin of the max label is 5*300/20 = 75 px, and the
     * bottom margin of the min label is also 75 px, which fills the 300 px.
     */
    private void resizeBars(View icon, View lowTemp, View highTemp, BarChartItem barItem) {
        Boolean fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));

        int minItem = barItem.min;
        int maxItem = barItem.max;

        double maxTempOfScale = Math.abs(barItem.tempMax - barItem.tempMin);

        //heights of views
        int barHeight = (int) (Math.abs(maxItem - minItem) * barMaxHeight / maxTempOfScale);
        int marginTopForMax = (int) (Math.abs(barItem.tempMax - maxItem) * barMaxHeight / maxTempOfScale);
        int marginDownForMin = (int) (Math.abs(minItem - barItem.tempMin) * barMaxHeight / maxTempOfScale);

        // The views' layout params are cast to LinearLayout.LayoutParams; if the layout gives
        // other types, the exception is logged and the views keep their earlier sizes.
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
            params.height = barHeight;
            icon.setLayoutParams(params);

            LinearLayout.LayoutParams maxParams = (LinearLayout.LayoutParams) highTemp.getLayoutParams();
            maxParams.setMargins(0, marginTopForMax, 0, 0);
            highTemp.setLayoutParams(maxParams);

            LinearLayout.LayoutParams minParams = (LinearLayout.LayoutParams) lowTemp.getLayoutParams();
            minParams.setMargins(0, 0, 0, marginDownForMin);
            lowTemp.setLayoutParams(minParams);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

}
