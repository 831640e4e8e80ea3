/*
 * Binds one row per forecast day in a RecyclerView. Each row shows the weekday in the place's time
 * zone, a small weather icon and the chance of precipitation as a percentage. Tapping a row
 * reports its position to the listener, if one was given.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemSelectedListener;

import java.util.ArrayList;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    private Context context;
    private ArrayList<DataDay> days;
    private String timeZoneId;
    private OnItemSelectedListener listener;

    public DayAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, OnItemSelectedListener listener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.listener = listener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_details_day, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, final int position) {
        DataDay currentDay = days.get(position);
        // getTime is in seconds, so it is scaled to milliseconds before formatting as the short
        // weekday name.
        String day = WeatherUtils.formatTimeInZone(currentDay.getTime() * 1000L, timeZoneId, "EEE");
        holder.dayText.setText(day); // Mon, Tue....
        holder.iconView.setImageResource(WeatherUtils.getWeatherIconSmallResId(currentDay.getIcon())); // weather icon

        try {
            if (WeatherUtils.isRtl(context)) {
                // The probability is a fraction turned into a whole percent, so 0.345 becomes
                // 34.5, which rounds to 35. Right-to-left locales put the percent sign first
                // ("%35"), and others put it last ("35%").
                holder.precipText.setText("%" + WeatherUtils.formatNumber(Math.round(currentDay.getPrecipProbability() * 100.0)));
            } else {
                holder.precipText.setText(WeatherUtils.formatNumber(Math.round(currentDay.getPrecipProbability() * 100.0)) + "%");
            }

            if (currentDay.getPrecipType() != null && currentDay.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipIcon.setImageResource(R.drawable.ic_humidity_light);
            } else {
                holder.precipIcon.setImageResource(R.drawable.ic_humidity_light);
            }

            // The precipitation block is shown only when the steps above finish; any exception
            // while reading or formatting the day's values hides it instead.
            holder.alertLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.alertLayout.setVisibility(View.GONE);
        }

        // Position is captured at bind time, so the reported value is correct only until the list
        // changes without a rebind.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemSelected(v, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public ImageView iconView;
        public TextView precipText;
        public RelativeLayout container;
        public ImageView precipIcon;
        public LinearLayout alertLayout;

        public DayViewHolder(View itemView) {
            super(itemView);
            dayText = itemView.findViewById(R.id.which_day);
            iconView = itemView.findViewById(R.id.weather_icon);
            container = itemView.findViewById(R.id.container);
            precipText = itemView.findViewById(R.id.precip_text);
            precipIcon = itemView.findViewById(R.id.precip_icon);
            alertLayout = itemView.findViewById(R.id.alert_layout);
        }
    }
}
