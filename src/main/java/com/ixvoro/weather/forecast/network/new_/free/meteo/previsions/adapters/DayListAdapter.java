/*
 * Supplies ListView rows that each show a detailed forecast for one day: weekday, date, icon,
 * conditions, temperatures, wind, rain, precipitation chance, humidity, cloud cover, UV index, dew
 * point and pressure. getView inflates item_day_detailed only when no recycled view is passed in.
 * It caches the row's children in a DayRowHolder stored as the view's tag. On every call it resets
 * visibility and rewrites the fields from the DataDay at that position. Values are converted
 * according to the fahrenheit flag and to unit preferences read from PreferenceHelper on each
 * bind. A tap on the info label opens a WeatherDetailPopup for that day; the popup is created once
 * and then reused.
 */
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

public class DayListAdapter extends BaseAdapter {
    /**
     * Used for the inflater, the string resources and the unit preferences, and passed as the host
     * to the detail popup.
     */
    private Activity activity;
    private ArrayList<DataDay> days;

    /**
     * Passed to the weekday lookup, the date formatting and the detail popup.
     */
    private String timeZone = "";
	/**
	 * Only forwarded to the detail popup; dates in the row itself are formatted with timeZone.
	 */
	private int timeZoneOffset = 0;
    /**
     * Created lazily on the first info tap, then shared by every row of this adapter.
     */
    private WeatherDetailPopup detailPopup;
    /**
     * When false, temperatures, apparent temperature and dew point are converted with
     * fahrenheitToCelsius before rounding.
     */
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
        // Returns the DataDay itself, which getView casts back.
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    public DayListAdapter(Activity activity, ArrayList<DataDay> days, String timeZone, int timeZoneOffset, boolean fahrenheit,
                          boolean detailed, boolean showHeader) {
        super();
        this.activity = activity;
        this.days = days;
        this.timeZone = timeZone;
		this.timeZoneOffset = timeZoneOffset;
        this.fahrenheit = fahrenheit;
        this.detailed = detailed;
        this.showHeader = showHeader;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DayRowHolder holder = null;

        // Inflates and looks up children only for a fresh row; a recycled convertView already
        // carries its holder as its tag.
        if (convertView == null) {

            holder = new DayRowHolder();
            LayoutInflater inflater = (LayoutInflater)
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated with a null parent, so the view is not attached here; the ListView adds
                // the returned view itself.
                convertView = inflater.inflate(R.layout.item_day_detailed, null);

            holder.dateText = (TextView) convertView.findViewById(R.id.text_date);
            holder.weekdayText = (TextView) convertView.findViewById(R.id.weekday);
            holder.humidityText = (TextView) convertView.findViewById(R.id.humidity);
            holder.rainText = (TextView) convertView.findViewById(R.id.rain);
            holder.windText = (TextView) convertView.findViewById(R.id.wind);
            holder.chanceText = (TextView) convertView.findViewById(R.id.chance);
            holder.uvText = (TextView) convertView.findViewById(R.id.uv);
            holder.feelsLikeText = (TextView) convertView.findViewById(R.id.feels_like);
            holder.dewPointText = (TextView) convertView.findViewById(R.id.dew_point);
            holder.cloudinessText = (TextView) convertView.findViewById(R.id.cloudiness);
            holder.pressureText = (TextView) convertView.findViewById(R.id.pressure);
            holder.conditionsText = (TextView) convertView.findViewById(R.id.text_conditions);
            holder.iconImage = (ImageView) convertView.findViewById(R.id.image_icon_detailed);
            holder.valueText = (TextView) convertView.findViewById(R.id.text_value);
            holder.minText = (TextView) convertView.findViewById(R.id.text_min);
            holder.maxText = (TextView) convertView.findViewById(R.id.text_max);
            holder.windDirectionText = (TextView) convertView.findViewById(R.id.text_wind_info);
            holder.listItemText = (TextView) convertView.findViewById(R.id.list_item);
            holder.minSignText = (TextView) convertView.findViewById(R.id.minSign);
            holder.maxSignText = (TextView) convertView.findViewById(R.id.maxSign);
            holder.measurementText = (TextView) convertView.findViewById(R.id.measurement_info);
            holder.summaryLayout = (LinearLayout) convertView.findViewById(R.id.linear_summary);
            holder.tempLayout = (LinearLayout) convertView.findViewById(R.id.linear_temp);
            holder.headerView = convertView.findViewById(R.id.headerav);
            holder.infoText = (TextView) convertView.findViewById(R.id.info);

            // Storing the holder in the tag is what lets the else branch reuse these lookups.
            convertView.setTag(holder);
        } else {
            holder = (DayRowHolder) convertView.getTag();
            Log.d("holder", "" + convertView.getTag());
        }

        // Visibility is set on every call because a recycled row keeps whatever state its previous
        // use left behind.
        holder.headerView.setVisibility(View.GONE);

        holder.weekdayText.setVisibility(View.VISIBLE);

        final DataDay data = (DataDay) getItem(position);
        holder.listItemText.setVisibility(View.VISIBLE);
        holder.summaryLayout.setVisibility(View.GONE);
        holder.tempLayout.setVisibility(View.VISIBLE);


        //setting the units
        if(fahrenheit) {
            holder.feelsLikeText.setText(activity.getText(R.string.title_apparent_temp) + " " + WeatherUtils
                    .formatNumber(Math.round(data.getApparentTemperatureMax())));
            holder.dewPointText.setText(activity.getString(R.string.title_dewpoint) +": "+WeatherUtils
                    .formatNumber(Math.round(data.getDewPoint())));
            holder.maxText.setText(WeatherUtils.formatNumber(Math.round(data.getTemperatureMax())));
            holder.minText.setText(WeatherUtils.formatNumber(Math.round(data.getTemperatureMin())));
            // The unit letter is written in both branches, so a recycled row never keeps the other
            // unit's label.
            holder.measurementText.setText("F");
            holder.maxSignText.setText("F");

        }
        else {
            holder.feelsLikeText.setText(activity.getText(R.string.title_apparent_temp) + " " + WeatherUtils
                    .formatNumber(Math.round(WeatherUtils
                            .fahrenheitToCelsius(data.getApparentTemperatureMax()))));
            holder.dewPointText.setText(activity.getString(R.string.title_dewpoint) +": "+WeatherUtils.formatNumber(Math.round(WeatherUtils
                    .fahrenheitToCelsius(data.getDewPoint()))));
            holder.maxText.setText(WeatherUtils
                    .formatNumber(Math.round(WeatherUtils
                            .fahrenheitToCelsius(data.getTemperatureMax()))));
            holder.minText.setText(WeatherUtils
                    .formatNumber(Math.round(WeatherUtils
                            .fahrenheitToCelsius(data.getTemperatureMin()))));
            holder.measurementText.setText("C");
            holder.maxSignText.setText("C");

        }

        //wind
        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if(windUnit == 0){
            holder.windText.setText(activity.getString(R.string.title_wind) + " " + WeatherUtils
                    .formatNumber(Math.round(WeatherUtils.milesToKilometers(data.getWindSpeed()))) +
                    " " + activity.getString(R.string.title_speed_kmph));
        }else if(windUnit == 1){
            holder.windText.setText(activity.getString(R.string.title_wind) + " " + WeatherUtils
                    .formatNumber(Math.round(data.getWindSpeed()))
                    + " mi/h");
        }else{
            holder.windText.setText(activity.getString(R.string.title_wind) + " " + WeatherUtils
                    .formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(data.getWindSpeed())))
                    + " " + activity.getString(R.string.title_speed_ms));
        }

        //rain
        boolean isMillimeters = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0) == 0;
        if (isMillimeters) {
            // Shows up to six decimals with trailing zeros dropped: 0.1234567 formats as
            // "0.123457" and 2.5 as "2.5".
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            holder.rainText.setText(activity.getString(R.string.title_rain) + " " + decimalFormat
                    .format(WeatherUtils.inchesToMillimeters(data.getPrecipIntensity())) + " " + activity
                    .getString(R.string.title_unit_precip_cm));
        } else {
            // Always shows four decimals in the default locale, so 0.02 appears as "0.0200", or
            // with a comma where the locale uses one.
            holder.rainText.setText(activity.getString(R.string.title_rain) + " " + String
                    .format("%.4f", data.getPrecipIntensity()) + " " + activity.getString(R.string
                    .title_unit_precip_inch));
        }

        // Cloud cover is scaled by 100: 0.456 becomes 45.6, which rounds to 46 and shows as "46%";
        // humidity below follows the same rule.
        holder.cloudinessText.setText(activity.getText(R.string.title_cloud_cover) + " " + WeatherUtils
                .formatNumber(Math.round(data.getCloudCover()*100)) +"%");
        final String dateStr = WeatherUtils.getDayOfWeekName(data.getTime(), timeZone, activity);
        holder.listItemText.setText("");
        holder.weekdayText.setText(dateStr);
        // getTime() is multiplied by 1000, so it is treated as seconds and passed on as
        // milliseconds.
        holder.dateText.setText(DateFormatter.formatDate(data.getTime()*1000, timeZone, false, false));
        holder.humidityText.setText(activity.getString(R.string.title_humidity) +" "+WeatherUtils
                .formatNumber(Math.round((data.getHumidity()*100)))+"%");
        // The precipitation type is compared case-insensitively, so "Snow" and "SNOW" both select
        // the snow label. A null type selects the rain label, and any exception in this block
        // falls back to the generic chance label.
        try {
            if (data.getPrecipType() != null && data.getPrecipType().toLowerCase().equals("snow")) {
                holder.chanceText.setText(WeatherFragment.chanceOfSnow + ": " + WeatherUtils
                        .formatNumber(Math.round(data
                                .getPrecipProbability()*100)) + "%");
            } else {
                holder.chanceText.setText(WeatherFragment.chanceOfRain + ": " + WeatherUtils
                        .formatNumber(Math.round(data
                                .getPrecipProbability()*100)) + "%");
            }
        } catch (Exception e) {
            holder.chanceText.setText(activity.getText(R.string.title_chance) + " " + WeatherUtils
                    .formatNumber(Math.round(data.getPrecipProbability()*100)) +"%");
        }
        // The UV index arrives as a string and is parsed to a long before formatting.
        holder.uvText.setText(activity.getString(R.string.title_uv_index) + " " + WeatherUtils
                .formatNumber(Long.parseLong(data.getUvIndex())));

        // The default here is 1 (hectopascals), while the wind and rain preferences default to 0.
        // Any value other than 0, 1 or 2 falls through to kilopascals.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
		if (pressureUnit == 0) {
			holder.pressureText.setText(activity.getString(R.string.title_pressure) + " " + WeatherUtils
					.pressureToMmHg(data.getPressure()) + " "+activity.getString(R.string.title_unit_pressure_mm));
        } else if (pressureUnit == 1) {
            holder.pressureText.setText(activity.getString(R.string.title_pressure) + " " + WeatherUtils
                    .formatNumber(Math.round(data.getPressure())) + " "+activity.getString(R.string
                    .title_unit_pressure_hpa));
        } else if (pressureUnit == 2) {
            holder.pressureText.setText(activity.getString(R.string.title_pressure) + " " + WeatherUtils
                    .pressureToAtm(data.getPressure()) + " "+activity.getString(R.string.title_unit_pressure_atm));
        } else {
            holder.pressureText.setText(activity.getString(R.string.title_pressure) + " " + WeatherUtils
                    .pressureToKpa(data.getPressure()) + " "+activity.getString(R.string.title_unit_pressure_kpa));
        }

        holder.valueText.setVisibility(View.GONE);

        holder.conditionsText.setText(WeatherUtils.translateWeatherStatus(data.getSummary(), activity));
        holder.iconImage.setImageResource(WeatherUtils.getWeatherIconMediumResId(data.getIcon()));
        holder.windDirectionText.setText(activity.getString(R.string.title_direction) +" "
                +WeatherUtils.getWindRangeText(data.getWindBearing(), activity));

        // A new listener is set on each bind, replacing the one from the row's previous use, so
        // the captured data matches the current position.
        if (holder.infoText != null) {
            holder.infoText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //open dialog with details for this day
                    if (detailPopup == null) {
                        detailPopup = new WeatherDetailPopup();
                    }
                    // Shows the data captured at bind time, together with both time zone values.
                    detailPopup.showDailyDetails(activity, data, 2, timeZoneOffset, timeZone);

                }
            });
        }

        return convertView;
    }

    /**
     * A view Holder.
     */
    public class DayRowHolder {

        TextView minSignText;
        TextView measurementText;
        TextView maxSignText;
        TextView dateText;
        TextView weekdayText;
        TextView humidityText;
        TextView chanceText;
        TextView rainText;
        TextView windText;
        TextView feelsLikeText;
        TextView dewPointText;
        TextView cloudinessText;
        TextView pressureText;
        TextView uvText;
        TextView valueText;
        TextView minText;
        TextView maxText;
        TextView windDirectionText;
        TextView listItemText;
        TextView conditionsText;
        ImageView iconImage;
        LinearLayout summaryLayout;
        LinearLayout tempLayout;
        View headerView;
        TextView infoText;
    }

}
