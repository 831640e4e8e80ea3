/*
 * Binds a list of DataDay objects to RecyclerView rows that show a weekday name, a small condition
 * icon and rounded minimum and maximum temperatures. The RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which hand off to the public createDayHolder and bindDayHolder. Each holder
 * caches its views once, when it is created. Temperatures are read from the model and converted
 * with fahrenheitToCelsius only when the fahrenheit flag is off. Two optional listeners receive
 * taps: one for the whole row and one for the date label, which is drawn underlined only when that
 * listener is present.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemSelectedListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnViewToggleListener;

import java.util.ArrayList;

/*
Adapter used by RecyclerView
*/
public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {

    /**
     * Held by reference. getItemCount and bindDayHolder both index into it, so every bound
     * position must lie within its current size.
     */
    private ArrayList<DataDay> days;
    /**
     * Passed unchanged to WeatherUtils.getDayOfWeekName for every row.
     */
    private String timeZone;
    /**
     * When false, every temperature shown is converted with fahrenheitToCelsius before rounding.
     */
    private boolean fahrenheit;

    /**
     * Optional; when it is null, tapping a row does nothing.
     */
    private OnViewToggleListener expandListener;
    /**
     * Optional; it also decides whether the date label is drawn underlined.
     */
    private OnItemSelectedListener itemListener;

    protected Context context;

    /**
     * Caches the five child views of one item_day row, so binding does not repeat the findViewById
     * lookups.
     */
    public class DailyViewHolder extends RecyclerView.ViewHolder {

        public TextView dateText;
        public TextView minTempText;
        public TextView maxTempText;
        public ImageView iconImage;
        public RelativeLayout itemLayout;

        public DailyViewHolder(View v) {
            super(v);

            dateText = (TextView) v.findViewById(R.id.text_day);
            minTempText = (TextView) v.findViewById(R.id.text_min);
            maxTempText = (TextView) v.findViewById(R.id.text_max);
            iconImage = (ImageView) v.findViewById(R.id.image_icon);
            itemLayout = (RelativeLayout) v.findViewById(R.id.layout_item);
        }
    }

    /**
     * The last parameter is stored as itemListener, which drives both the date underline and the
     * date taps.
     */
    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean fahrenheit,
                                OnViewToggleListener expandListener, OnItemSelectedListener naviListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.fahrenheit = fahrenheit;
        this.expandListener = expandListener;
        this.itemListener = naviListener;

    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDayHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final DailyViewHolder holder, final int position) {
        bindDayHolder(holder, position);
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the view itself; the
     * parent still supplies the layout parameters.
     */
    public DailyViewHolder createDayHolder(ViewGroup parent, int viewType) {

        //create a new day item
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);

        return new DailyViewHolder(v);
    }

    /**
     * position is captured by the date click handler below, so that handler reports the position
     * the row had when it was bound.
     */
    public void bindDayHolder(DailyViewHolder holder, final int position) {
        DataDay data = days.get(position);

        final String dateStr = WeatherUtils.getDayOfWeekName(data.getTime(), timeZone, context);

        // The underline is drawn only when a listener exists to handle date taps. Otherwise plain
        // text is set, which replaces any underlined text left behind by a recycled row.
        if (itemListener != null) {
            // The Html.fromHtml overload that takes a mode flag exists only from API 24, so older
            // releases use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dateText.setText(Html.fromHtml("<u>" + dateStr + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dateText.setText(Html.fromHtml("<u>" + dateStr + "</u>"));
            }
        } else {
            holder.dateText.setText(dateStr);
        }

        holder.iconImage.setImageResource(WeatherUtils
                .getWeatherIconSmallResId(data.getIcon()));

        // Math.round rounds half up and returns a long: 49.5 gives 50, -0.5 gives 0 and -2.5 gives
        // -2.
        long lmax = Math.round(data.getTemperatureMax());
        long lmin = Math.round(data.getTemperatureMin());
        long celsiusMax = Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMax()));
        long celsiusMin = Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMin()));
        // Fahrenheit mode shows the model value rounded directly, so a maximum of 71.6 appears as
        // 72.
        if (fahrenheit) {
			  if(lmin < 10L && lmin >= 0L) {
                    holder.minTempText.setText("" + WeatherUtils.formatNumber(Math.round(data.getTemperatureMin())));
             }else{
                 holder.minTempText.setText("" + WeatherUtils.formatNumber(Math.round(data.getTemperatureMin())));
             }
            
            if(lmax < 10L && lmax >= 0L) {
                    holder.maxTempText.setText("" + WeatherUtils.formatNumber(Math.round(data.getTemperatureMax())));
            }else{
                     holder.maxTempText.setText("" + WeatherUtils.formatNumber(Math.round(data.getTemperatureMax())));
            }
            
        } else {
           // In Celsius mode the value is converted first and rounded afterwards, so rounding
           // happens once, on the Celsius figure.
           if(celsiusMax < 10L && celsiusMax >= 0L) {
                holder.maxTempText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils
                        .fahrenheitToCelsius(data.getTemperatureMax()))));
            }else{
                holder.maxTempText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils
                        .fahrenheitToCelsius(data.getTemperatureMax()))));
            }
            
            if(celsiusMin < 10L && celsiusMin >= 0L) {
                holder.minTempText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils
                        .fahrenheitToCelsius(data.getTemperatureMin()))));
           }else{
               holder.minTempText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils
                       .fahrenheitToCelsius(data.getTemperatureMin()))));
            }
           
        }



        // A row tap always passes false as the second argument of onViewToggled.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandListener != null) {
                    expandListener.onViewToggled(v, false);
                }
            }
        });

        // Taps on the date reach only itemListener; with no listener the date ignores taps.
        holder.dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    //navigate to day forecast
                    itemListener.onItemSelected(v, position, false);
                }
            }
        });
    }

    /**
     * An empty list gives zero rows.
     */
    @Override
    public int getItemCount() {
        return days.size();
    }

}
