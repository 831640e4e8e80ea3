/*
 * Binds a list of DataHour objects to RecyclerView rows that show the hour, a small condition icon
 * and a rounded temperature. onCreateViewHolder and onBindViewHolder hand off to createHourHolder
 * and bindHourHolder, and each holder caches its views once. Times are formatted with a fixed
 * offset in 24-hour or 12-hour style. Temperatures are converted with fahrenheitToCelsius unless
 * the fahrenheit flag is set. Each row forwards taps to an optional toggle listener and touches to
 * an optional index listener, which receives the row's position.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateFormatter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataHour;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemIndexListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnViewToggleListener;

import java.util.ArrayList;

/*
Adapter used by RecyclerView
*/
public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourViewHolder> {

    private ArrayList<DataHour> hours;

    private OnViewToggleListener clickListener;
    private OnItemIndexListener touchListener;

    /**
     * Passed to DateFormatter.formatWithPattern with each hour's timestamp; it holds 0 until the
     * constructor overwrites it.
     */
    private int timeZoneOffset = 0; //set UTC as default
    private boolean use12HourClock;
    private boolean fahrenheit;
    /**
     * When true, bindHourHolder hides both the temperature and the extra text.
     */
    private boolean compactView = false;

    protected Context context;

    /**
     * Caches the child views of item_hour. In this adapter extraText only has its visibility
     * toggled and is never given text.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {

        public TextView timeText;
        public TextView tempText;
        public ImageView iconImage;
        private LinearLayout rowLayout;
        private TextView extraText;

        public HourViewHolder(View v) {
            super(v);

            timeText = (TextView) v.findViewById(R.id.text_time);
            tempText = (TextView) v.findViewById(R.id.text_value);
            iconImage = (ImageView) v.findViewById(R.id.image_icon_hour);
            rowLayout = (LinearLayout) v.findViewById(R.id.layout_row);
            extraText = (TextView) v.findViewById(R.id.text_extra);

        }
    }

    public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset,
                                 boolean fahrenheit, boolean use12HourClock, OnViewToggleListener clickListener,
                                 OnItemIndexListener touchListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12HourClock = use12HourClock;
        this.fahrenheit = fahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHourHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final HourViewHolder holder, final int position) {
        bindHourHolder(holder, position);
    }

    public HourViewHolder createHourHolder(ViewGroup parent, int viewType) {

        //create a new hour item
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hour, parent, false);

        return new HourViewHolder(v);
    }

    /**
     * position is captured by the touch listener, so the index it reports is the one the row had
     * at bind time.
     */
    public void bindHourHolder(HourViewHolder holder, final int position) {
        DataHour data = hours.get(position);

        holder.iconImage.setImageResource(WeatherUtils
                .getWeatherIconSmallResId(data.getIcon()));

        if (fahrenheit) {
            holder.tempText.setText(WeatherUtils.formatNumber(Math.round(data.getTemperature())));
        } else {
            holder.tempText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils
                    .fahrenheitToCelsius(data.getTemperature()))));
        }

        // Both branches set visibility explicitly, because a recycled holder keeps the state of
        // its previous row.
        if (compactView) {
            holder.tempText.setVisibility(View.GONE);
            holder.extraText.setVisibility(View.GONE);
        } else {
            holder.tempText.setVisibility(View.VISIBLE);
            holder.extraText.setVisibility(View.VISIBLE);
        }

        // Timestamps are multiplied by 1000, so they are treated as seconds and passed on as
        // milliseconds. The 24-hour pattern gives a result such as "15:05".
        if (!use12HourClock) {
            holder.timeText.setText(DateFormatter.formatWithPattern(data.getTime()*1000,
                    timeZoneOffset, "HH:mm"));
        } else {
            // The 12-hour pattern adds an AM/PM marker, and every dot is stripped, so "03:05 p.m."
            // becomes "03:05 pm".
            holder.timeText.setText(DateFormatter.formatWithPattern(data.getTime()*1000,
                    timeZoneOffset, "hh:mm a")
                    .replaceAll("\\.", ""));
        }

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onViewToggled(v, false);
                }
            }
        });

        // The index is reported on every MotionEvent the row receives, including moves, not only
        // on a final tap.
        holder.rowLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null) {
                    touchListener.onItemIndexChanged(v, position);
                }
                // Returning false leaves the event unconsumed, so the click listener set above
                // still receives the tap.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

}
