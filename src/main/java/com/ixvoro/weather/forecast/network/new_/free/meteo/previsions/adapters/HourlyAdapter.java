/*
 * Binds a list of hourly forecast entries to a RecyclerView, one inflated list_item_hourly row per
 * DataHour. Rows come in two layouts chosen by the compactMode flag: compact rows show only a
 * colored time label, while full rows also show a weather icon and a precipitation-chance badge
 * and forward taps and touches to the two listeners. The view holder is an inner class, so it
 * reads the adapter's compactMode and context when it is built, and bindHourlyViewHolder then
 * fills it for one position. Times are formatted in 24-hour or 12-hour style with the given
 * time-zone offset, and the label width is sized to fit.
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
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter {
    protected Context context;
    private ArrayList<DataHour> hours;
    /**
     * Static, so one value is shared by every instance of this adapter rather than kept per list.
     */
    public static int selectedPosition = 0;
    /**
     * Read both when a holder is built and when it is bound, so it is set only in the constructor
     * to keep the two steps in the same layout mode.
     */
    private boolean compactMode;
    private boolean showAmPm;
    private boolean showDetails;
    private int timeZoneOffset = 0;
    private OnViewToggleListener clickListener;
    private OnItemIndexListener touchListener;

    /**
     * Non-static on purpose: the constructor uses the enclosing adapter's compactMode and context,
     * so the layout mode is fixed when each holder is created.
     */
    public class HourlyViewHolder extends RecyclerView.ViewHolder {


        public TextView timeText;
        public ImageView iconImage;
        public TextView precipText;
        public ImageView precipIcon;
        private LinearLayout rootLayout;
        private LinearLayout detailsLayout;
        public LinearLayout precipLayout;


        public HourlyViewHolder(View itemView) {
            super(itemView);

            timeText = itemView.findViewById(R.id.time_text);
            iconImage = itemView.findViewById(R.id.icon_image);
            precipText = itemView.findViewById(R.id.precip_text);
            precipIcon = itemView.findViewById(R.id.precip_icon);

            rootLayout = itemView.findViewById(R.id.root_layout);
            detailsLayout = itemView.findViewById(R.id.details_layout);
            precipLayout = itemView.findViewById(R.id.precip_container_layout);

            // Compact rows drop the details block and color the time; full rows keep the time
            // label's space but hide it, and binding never makes it visible again.
            if (compactMode) {
                detailsLayout.setVisibility(View.GONE);
                timeText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                timeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    public HourlyAdapter(Context context, ArrayList<DataHour> hours,
                         int timeZoneOffset, boolean showDetails, boolean showAmPm,
                         OnViewToggleListener clickListener, OnItemIndexListener touchListener,
                         boolean compactMode) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.compactMode = compactMode;
        this.showAmPm = showAmPm;
        this.showDetails = showDetails;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns HourlyViewHolder instances.
        bindHourlyViewHolder((HourlyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHourlyViewHolder(parent, viewType);
    }

    /**
     * attachToRoot is false because RecyclerView adds the row to the parent itself; the parent is
     * still passed so the layout's size params resolve.
     */
    public HourlyViewHolder createHourlyViewHolder(ViewGroup parent, int viewType) {
        // Inflate item layout
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_hourly, parent, false);

        // Return a new holder instance
        return new HourlyViewHolder(itemView);
    }

    public void bindHourlyViewHolder(final HourlyViewHolder viewHolder, final int position) {
        final DataHour hour = hours.get(position);

        if (!compactMode) {

            // Only full rows get the icon, the precipitation badge and the listeners; compact rows
            // only receive the time text further down.
            viewHolder.iconImage.setImageResource(WeatherUtils.getWeatherIconSmallResId(hour
                    .getIcon()));

            // Any exception while building the badge hides the whole precipitation container
            // instead of showing a partial value.
            try {
                if (WeatherUtils.isRtl(context)) {
                    // Probability is a fraction, for example 0.35 gives Math.round(35.0) = 35;
                    // right-to-left locales put the sign first ("%35"), others after ("35%").
                    viewHolder.precipText.setText("%" + WeatherUtils
                            .formatNumber(Math.round(hour.getPrecipProbability() * 100)));
                } else {
                    viewHolder.precipText.setText((WeatherUtils
                            .formatNumber(Math.round(hour.getPrecipProbability() * 100))) + "%");
                }

                // Snow and other precipitation currently use the same icon
                if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                    viewHolder.precipIcon.setImageResource(R.drawable.ic_snow);
                } else {
                    viewHolder.precipIcon.setImageResource(R.drawable.ic_snow);
                }

                viewHolder.precipLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                viewHolder.precipLayout.setVisibility(View.GONE);
            }

            // Taps on the row are forwarded with false as the second argument; a null listener
            // just ignores the tap.
            viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onViewToggled(view, false);
                    }
                }
            });
            viewHolder.rootLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Reports the position captured at bind time on every touch event; returning
                    // false leaves the event unconsumed so the click listener above still fires.
                    touchListener.onItemIndexChanged(v, position);
                    return false;  //return true to indicate you have consumed the event, false otherwise.
                }
            });

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder
                    .timeText.getLayoutParams();
            // 24-hour labels such as "14:00" fit in 50dp; 12-hour labels with a suffix need 70dp.
            if (!showAmPm) {
                layoutParams.width = UtilsLib.convertDPtoPixel(context, 50);
                // The hour time is in seconds; multiplying by the long 1000L gives milliseconds
                // without int overflow (1,700,000,000 * 1000 would not fit in an int).
                viewHolder.timeText.setText(DateFormatter
                        .formatTime(hour.getTime() * 1000L, timeZoneOffset,
                                "HH:mm"));
            } else {
                layoutParams.width = UtilsLib.convertDPtoPixel(context, 70);
                viewHolder.timeText.setText(DateFormatter
                        .formatTime(hour.getTime() * 1000L, timeZoneOffset,
                                "hh:mm a").toLowerCase().replaceAll("\\.",""));
            }
            // Reassigning the params makes the new width take effect on the label.
            viewHolder.timeText.setLayoutParams(layoutParams);
        } else {
            // Compact rows use the same width and time formatting rules but get no icon, badge or
            // listeners.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder
                    .timeText.getLayoutParams();
            if (!showAmPm) {
                layoutParams.width = UtilsLib.convertDPtoPixel(context, 50);
                viewHolder.timeText.setText(DateFormatter
                        .formatTime(hour.getTime() * 1000L, timeZoneOffset,
                                "HH:mm"));
            } else {
                layoutParams.width = UtilsLib.convertDPtoPixel(context, 70);
                viewHolder.timeText.setText(DateFormatter
                        .formatTime(hour.getTime() * 1000L, timeZoneOffset,
                              "hh:mm a").toLowerCase().replaceAll("\\.",""));
            }
        }

    }

    @Override
    public int getItemCount() {
        // One row per DataHour in the list passed to the constructor.
        return hours.size();
    }
}
