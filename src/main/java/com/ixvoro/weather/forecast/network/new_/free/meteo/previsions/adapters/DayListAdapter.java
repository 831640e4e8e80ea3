package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.WeatherDetailPopup;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.WeatherFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateFormatter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * ListView adapter that draws every day with the detailed layout. Unit choices are read from
 * preferences again on each getView call.
 */
public class DayListAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<DataDay> days;

    private String timeZone = "";
	/**
	 * Used only when the detail popup for a day is opened.
	 */
	private int displayMode = 0;
    private WeatherDetailPopup detailFragment;
    private boolean fahrenheit;
    private boolean detailed, showHeader;

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    /**
     * The id is the position, so ids change whenever items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public DayListAdapter(Activity a, ArrayList<DataDay> d, String timeZone, int displayMode, boolean fahrenheit,
                          boolean detailed, boolean showHeader) {
        super();
        this.activity = a;
        this.days = d;
        this.timeZone = timeZone;
		this.displayMode = displayMode;
        this.fahrenheit = fahrenheit;
        this.detailed = detailed;
        this.showHeader = showHeader;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the previous day's text and visibility, so every varying view is
        // set again below on each call.
        DayRowHolder holder = null;

        if (convertView == null) {

            holder = new DayRowHolder();
            LayoutInflater inflater = (LayoutInflater)
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // With a null root, the layout params declared on the item's root element are not
                // applied.
                convertView = inflater.inflate(R.layout.item_day_detailed, null);

            holder.d = (TextView) convertView.findViewById(R.id.text_date);
            holder.e = (TextView) convertView.findViewById(R.id.weekday);
            holder.f = (TextView) convertView.findViewById(R.id.humidity);
            holder.h = (TextView) convertView.findViewById(R.id.rain);
            holder.i = (TextView) convertView.findViewById(R.id.wind);
            holder.g = (TextView) convertView.findViewById(R.id.chance);
            holder.n = (TextView) convertView.findViewById(R.id.uv);
            holder.j = (TextView) convertView.findViewById(R.id.feels_like);
            holder.k = (TextView) convertView.findViewById(R.id.dew_point);
            holder.l = (TextView) convertView.findViewById(R.id.cloudiness);
            holder.m = (TextView) convertView.findViewById(R.id.pressure);
            holder.t = (TextView) convertView.findViewById(R.id.text_conditions);
            holder.u = (ImageView) convertView.findViewById(R.id.image_icon_detailed);
            holder.o = (TextView) convertView.findViewById(R.id.text_value);
            holder.p = (TextView) convertView.findViewById(R.id.text_min);
            holder.q = (TextView) convertView.findViewById(R.id.text_max);
            holder.r = (TextView) convertView.findViewById(R.id.text_wind_info);
            holder.s = (TextView) convertView.findViewById(R.id.list_item);
            holder.a = (TextView) convertView.findViewById(R.id.minSign);
            holder.c = (TextView) convertView.findViewById(R.id.maxSign);
            holder.b = (TextView) convertView.findViewById(R.id.measurement_info);
            holder.v = (LinearLayout) convertView.findViewById(R.id.linear_summary);
            holder.w = (LinearLayout) convertView.findViewById(R.id.linear_temp);
            holder.x = convertView.findViewById(R.id.headerav);
            holder.y = (TextView) convertView.findViewById(R.id.info);

            // The tag carries the holder, so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (DayRowHolder) convertView.getTag();
            Log.d("holder", "" + convertView.getTag());
        }

        // These visibilities are reset on every call so that a reused row always ends in the same
        // state, whatever it showed before.
        holder.x.setVisibility(View.GONE);

        holder.e.setVisibility(View.VISIBLE);

        final DataDay data = (DataDay) getItem(position);
        holder.s.setVisibility(View.VISIBLE);
        holder.v.setVisibility(View.GONE);
        holder.w.setVisibility(View.VISIBLE);


        //setting the units
        if(fahrenheit) {
            holder.j.setText(activity.getText(R.string.title_apparent_temp) + " " + WeatherUtils
                    .formatNumber(Math.round(data.getApparentTemperatureMax())));
            holder.k.setText(activity.getString(R.string.title_dewpoint) +": "+WeatherUtils
                    .formatNumber(Math.round(data.getDewPoint())));
            holder.q.setText(WeatherUtils.formatNumber(Math.round(data.getTemperatureMax())));
            holder.p.setText(WeatherUtils.formatNumber(Math.round(data.getTemperatureMin())));
            holder.b.setText("F");
            holder.c.setText("F");

        }
        else {
            holder.j.setText(activity.getText(R.string.title_apparent_temp) + " " + WeatherUtils
                    .formatNumber(Math.round(WeatherUtils
                            .fahrenheitToCelsius(data.getApparentTemperatureMax()))));
            holder.k.setText(activity.getString(R.string.title_dewpoint) +": "+WeatherUtils.formatNumber(Math.round(WeatherUtils
                    .fahrenheitToCelsius(data.getDewPoint()))));
            holder.q.setText(WeatherUtils
                    .formatNumber(Math.round(WeatherUtils
                            .fahrenheitToCelsius(data.getTemperatureMax()))));
            holder.p.setText(WeatherUtils
                    .formatNumber(Math.round(WeatherUtils
                            .fahrenheitToCelsius(data.getTemperatureMin()))));
            holder.b.setText("C");
            holder.c.setText("C");

        }

        //wind
        int i = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        // The wind unit preference defaults to 0 when unset. Any value other than 0 or 1 falls
        // through to the last branch.
        if(i == 0){
            holder.i.setText(activity.getString(R.string.title_wind) + " " + WeatherUtils
                    .formatNumber(Math.round(WeatherUtils.milesToKilometers(data.getWindSpeed()))) +
                    " " + activity.getString(R.string.title_speed_kmph));
        }else if(i == 1){
            holder.i.setText(activity.getString(R.string.title_wind) + " " + WeatherUtils
                    .formatNumber(Math.round(data.getWindSpeed()))
                    + " mi/h");
        }else{
            holder.i.setText(activity.getString(R.string.title_wind) + " " + WeatherUtils
                    .formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(data.getWindSpeed())))
                    + " " + activity.getString(R.string.title_speed_ms));
        }

        //rain
        boolean isMillimeters = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0) == 0;
        // Any stored precipitation unit other than 0 selects the inch branch.
        if (isMillimeters) {
            // Shows up to six fraction digits with no trailing zeros. For example, 2.0 prints as
            // "2" and 0.254 as "0.254".
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            holder.h.setText(activity.getString(R.string.title_rain) + " " + decimalFormat
                    .format(WeatherUtils.inchesToMillimeters(data.getPrecipIntensity())) + " " + activity
                    .getString(R.string.title_unit_precip_cm));
        } else {
            // Always prints four fraction digits, using the default locale's decimal separator.
            // For example, 0.1 prints as "0.1000".
            holder.h.setText(activity.getString(R.string.title_rain) + " " + String
                    .format("%.4f", data.getPrecipIntensity()) + " " + activity.getString(R.string
                    .title_unit_precip_inch));
        }

        // Cloud cover and humidity are fractions scaled to percent. For example, 0.63 becomes 63%.
        holder.l.setText(activity.getText(R.string.title_cloud_cover) + " " + WeatherUtils
                .formatNumber(Math.round(data.getCloudCover()*100)) +"%");
        final String dateStr = WeatherUtils.getDayOfWeekName(data.getTime(), timeZone, activity);
        holder.s.setText("");
        holder.e.setText(dateStr);
        // The stored time is in seconds and is multiplied by 1000 to get milliseconds.
        holder.d.setText(DateFormatter.formatDate(data.getTime()*1000, timeZone, false, false));
        holder.f.setText(activity.getString(R.string.title_humidity) +" "+WeatherUtils
                .formatNumber(Math.round((data.getHumidity()*100)))+"%");
        // A null precipitation type gives the rain label. The comparison with "snow" ignores case.
        // Any exception while building either label falls back to the generic chance text.
        try {
            if (data.getPrecipType() != null && data.getPrecipType().toLowerCase().equals("snow")) {
                holder.g.setText(WeatherFragment.chanceOfSnow + ": " + WeatherUtils
                        .formatNumber(Math.round(data
                                .getPrecipProbability()*100)) + "%");
            } else {
                holder.g.setText(WeatherFragment.chanceOfRain + ": " + WeatherUtils
                        .formatNumber(Math.round(data
                                .getPrecipProbability()*100)) + "%");
            }
        } catch (Exception e) {
            holder.g.setText(activity.getText(R.string.title_chance) + " " + WeatherUtils
                    .formatNumber(Math.round(data.getPrecipProbability()*100)) +"%");
        }
        // getUvIndex must hold a whole-number string. Otherwise parseLong throws here, outside the
        // try above, and the exception leaves getView.
        holder.n.setText(activity.getString(R.string.title_uv_index) + " " + WeatherUtils
                .formatNumber(Long.parseLong(data.getUvIndex())));

        // The pressure unit defaults to 1 when unset. Values above 2 select the last branch.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
		if (pressureUnit == 0) {
			holder.m.setText(activity.getString(R.string.title_pressure) + " " + WeatherUtils
					.pressureToMmHg(data.getPressure()) + " "+activity.getString(R.string.title_unit_pressure_mm));
        } else if (pressureUnit == 1) {
            holder.m.setText(activity.getString(R.string.title_pressure) + " " + WeatherUtils
                    .formatNumber(Math.round(data.getPressure())) + " "+activity.getString(R.string
                    .title_unit_pressure_hpa));
        } else if (pressureUnit == 2) {
            holder.m.setText(activity.getString(R.string.title_pressure) + " " + WeatherUtils
                    .pressureToAtm(data.getPressure()) + " "+activity.getString(R.string.title_unit_pressure_atm));
        } else {
            holder.m.setText(activity.getString(R.string.title_pressure) + " " + WeatherUtils
                    .pressureToKpa(data.getPressure()) + " "+activity.getString(R.string.title_unit_pressure_kpa));
        }

        holder.o.setVisibility(View.GONE);

        holder.t.setText(WeatherUtils.translateWeatherStatus(data.getSummary(), activity));
        holder.u.setImageResource(WeatherUtils.getWeatherIconMediumResId(data.getIcon()));
        holder.r.setText(activity.getString(R.string.title_direction) +" "
                +WeatherUtils.getWindRangeText(data.getWindBearing(), activity));

        // The layout may lack this view, so the click handler is attached only when it is present.
        if (holder.y != null) {
            holder.y.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    //open dialog with details for this day
                    if (detailFragment == null) {
                        detailFragment = new WeatherDetailPopup();
                    }
                    detailFragment.showDailyDetails(activity, data, 2, displayMode, timeZone);

                }
            });
        }

        return convertView;
    }

    /**
     * A view Holder.
     */
    public class DayRowHolder {

        TextView a;
        TextView b;
        TextView c;
        TextView d;
        TextView e;
        TextView f;
        TextView g;
        TextView h;
        TextView i;
        TextView j;
        TextView k;
        TextView l;
        TextView m;
        TextView n;
        TextView o;
        TextView p;
        TextView q;
        TextView r;
        TextView s;
        TextView t;
        ImageView u;
        LinearLayout v;
        LinearLayout w;
        View x;
        TextView y;
    }

}
