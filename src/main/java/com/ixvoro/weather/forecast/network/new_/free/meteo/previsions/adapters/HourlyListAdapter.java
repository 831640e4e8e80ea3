/*
 * Fills a ListView-style BaseAdapter with detailed hourly forecast rows built from
 * list_item_hourly_detail. getView inflates a row once, caches its child views in an
 * HourlyListViewHolder stored as the view's tag, and on every call resets visibility and rewrites
 * every field for the DataHour at that position. Temperature follows the useFahrenheit flag; wind,
 * precipitation amount and pressure units come from stored preferences read through
 * PreferenceHelper on each bind. The details button opens a single WeatherDetailPopup that is
 * created on first use and then reused for every row.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataHour;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyListAdapter extends BaseAdapter {

    /**
     * Stored from the constructor; getView does not read it.
     */
    private String tag = "";
    private Activity activity;
    private ArrayList<DataHour> hours;
    /**
     * Created lazily by the first details click and then shared by all rows of this adapter.
     */
    private WeatherDetailPopup detailDialog;
    private int timeZoneOffset = 0;
    private boolean useFahrenheit;
    private boolean showDetails;
    /**
     * Chooses between "HH:mm" and "hh:mm a" time labels in getView.
     */
    private boolean use12HourFormat;

    public HourlyListAdapter(Activity activity, ArrayList<DataHour> hours,
                             String tag, int timeZoneOffset, boolean useFahrenheit, boolean showDetails, boolean use12HourFormat) {
        this.activity = activity;
        this.hours = hours;
        this.tag = tag;
        this.timeZoneOffset = timeZoneOffset;
        this.useFahrenheit = useFahrenheit;
        this.showDetails = showDetails;
        this.use12HourFormat = use12HourFormat;
    }

    public int getCount() {
        return hours.size();
    }

    public Object getItem(int position) {
        return hours.get(position);
    }

    public long getItemId(int position) {
        // The position itself serves as the id, so ids follow list order rather than the data.
        return position;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup parent) {
        HourlyListViewHolder listViewHolder;


        // A null convertView means no row is available for reuse: inflate one, look up every child
        // once, and keep the lookups in the tag so later calls skip findViewById.
        if (convertView == null) {
            listViewHolder = new HourlyListViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.list_item_hourly_detail, null);

            listViewHolder.timeText = (TextView) convertView
                    .findViewById(R.id.hour_time_text);
            listViewHolder.dateText = (TextView) convertView
                    .findViewById(R.id.date_text);
            listViewHolder.humidityText = (TextView) convertView
                    .findViewById(R.id.humidity_text);
            listViewHolder.precipAmountText = (TextView) convertView
                    .findViewById(R.id.precip_amount_text);
            listViewHolder.windText = (TextView) convertView
                    .findViewById(R.id.wind_text);
            listViewHolder.precipChanceText = (TextView) convertView
                    .findViewById(R.id.precip_chance_text);
            listViewHolder.uvText = (TextView) convertView
                    .findViewById(R.id.uv_text);
            listViewHolder.apparentTempText = (TextView) convertView
                    .findViewById(R.id.apparent_temp_text);
            listViewHolder.dewPointText = (TextView) convertView
                    .findViewById(R.id.dew_point_text);
            listViewHolder.cloudText = (TextView) convertView
                    .findViewById(R.id.cloud_text);
            listViewHolder.pressureText = (TextView) convertView
                    .findViewById(R.id.pressure_text);
            listViewHolder.summaryText = (TextView) convertView
                    .findViewById(R.id.summary_text);
            listViewHolder.iconImage = (ImageView) convertView
                    .findViewById(R.id.hour_icon_image);
            listViewHolder.tempText = (TextView) convertView
                    .findViewById(R.id.temp_text);
            listViewHolder.hiddenText1 = (TextView) convertView
                    .findViewById(R.id.daily_text_1);
            listViewHolder.hiddenText2 = (TextView) convertView
                    .findViewById(R.id.daily_text_2);

            listViewHolder.windDirectionText = (TextView) convertView
                    .findViewById(R.id.wind_direction_text);
            listViewHolder.hiddenLabel = (TextView) convertView
                    .findViewById(R.id.daily_label);
            listViewHolder.tempUnit = (TextView) convertView
                    .findViewById(R.id.temp_unit_text);


            listViewHolder.mainLayout = (LinearLayout) convertView
                    .findViewById(R.id.main_layout);
            listViewHolder.hiddenLayout = (LinearLayout) convertView
                    .findViewById(R.id.daily_layout);

            listViewHolder.separator = convertView.findViewById(R.id.separator);
            listViewHolder.detailsButton = (TextView) convertView
                    .findViewById(R.id.details_button);

            convertView.setTag(listViewHolder);
        } else {
            // Reused rows carry their holder in the tag set when they were first inflated.
            listViewHolder = (HourlyListViewHolder) convertView.getTag();
        }

        // Visibility is reset on every bind so a reused row always shows the same sections,
        // whatever state it was left in.
        listViewHolder.separator.setVisibility(View.GONE);
        listViewHolder.dateText.setVisibility(View.VISIBLE);
        final DataHour hour = (DataHour) getItem(position);

        listViewHolder.hiddenLabel.setVisibility(View.GONE);
        listViewHolder.mainLayout.setVisibility(View.VISIBLE);
        listViewHolder.hiddenLayout.setVisibility(View.GONE);


        // Temperatures are shown as stored when useFahrenheit is set and converted to Celsius
        // otherwise, each rounded to a whole number, for example 68.4 shown as 68 F, or about 20.2
        // rounded to 20 C.
        if (useFahrenheit) {
            listViewHolder.dewPointText.setText(activity.getString(R.string.dew_point_label) + ": "
                    + WeatherUtils.formatNumber(Math.round(hour.getDewPoint())));
            listViewHolder.apparentTempText.setText(this.activity.getText(R.string.feels_like) + " "
                    + WeatherUtils.formatNumber(Math.round(hour.getApparentTemperature())));
            listViewHolder.tempText.setText(WeatherUtils.formatNumber(Math.round(hour
                    .getTemperature())));
            listViewHolder.tempUnit.setText("F");
        } else {
            listViewHolder.dewPointText.setText(activity.getString(R.string.dew_point_label) + ": "
                    + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(
                    hour.getDewPoint()))));
            listViewHolder.apparentTempText.setText(this.activity.getText(R.string.feels_like) + " "
                    + WeatherUtils.formatNumber(Math.round(WeatherUtils
                    .fahrenheitToCelsius(hour.getApparentTemperature()))));
            listViewHolder.tempText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils
                    .fahrenheitToCelsius(hour.getTemperature()))));
            listViewHolder.tempUnit.setText("C");
        }

        // Wind Speed
        int windSpeedType = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        // Wind unit preference, default 0: 0 converts the speed to km/h, 1 shows it as mi/h, and
        // any other value converts to meters per second.
        if (windSpeedType == 0) {
            listViewHolder.windText.setText((activity.getString(R.string.wind_speed_label) + " ")
                    + WeatherUtils.formatNumber(
                    Math.round(WeatherUtils.milesToKilometers(hour.getWindSpeed()))) + " "
                    + activity.getString(R.string.kmph));
        } else if (windSpeedType == 1) {
            listViewHolder.windText.setText((this.activity.getString(R.string.wind_speed_label) + " ")
                    + WeatherUtils.formatNumber(Math.round(hour.getWindSpeed()))
                    + " mi/h");

        } else {
            listViewHolder.windText.setText((this.activity.getString(R.string.wind_speed_label) + " ")
                    + WeatherUtils.formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(hour
                    .getWindSpeed())))
                    + " " + this.activity.getString(R.string.meters_per_seconds_speed_km));
        }

        // Precip Intensity
        int precipType = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        // Precipitation unit preference, default 0: 0 converts to millimeters with "#.####", which
        // drops trailing zeros (0.01 in gives 0.254 mm), while any other value prints inches with
        // exactly four decimals, such as "0.0100".
        if (precipType == 0) {
            DecimalFormat numberFormat = new DecimalFormat("#.####");
            listViewHolder.precipAmountText
                    .setText((activity.getString(R.string.precip_daily_label) + " ")
                            + (numberFormat.format(WeatherUtils
                            .inchesToMillimeters(hour.getPrecipIntensity()))).toString()
                    + " " + activity.getString(R.string.millimeters_abbrv_label));
        } else {
            listViewHolder.precipAmountText
                    .setText((activity.getString(R.string.precip_daily_label) + " ")
                            + String.format("%.4f", hour.getPrecipIntensity()) + " "
                            + activity.getString(R.string.inches_abbrv_label));
        }

        // Unlike the hour strip, the 12-hour label keeps its original letter case; only periods
        // are removed, so "p.m." becomes "pm".
        if (!use12HourFormat) {
            listViewHolder.timeText.setText(DateFormatter.formatTime(hour.getTime() * 1000L,
                    timeZoneOffset, "HH:mm"));
        } else {
            listViewHolder.timeText.setText(DateFormatter.formatTime(hour.getTime() * 1000L,
                    timeZoneOffset, "hh:mm a").replaceAll("\\.",""));
        }

        // Seconds are turned into milliseconds with a long multiply before the date is formatted
        // in the same time-zone offset as the time label.
        listViewHolder.dateText.setText(DateFormatter.formatDate(
                hour.getTime() * 1000L, timeZoneOffset, false, false));

        // Cloud cover and humidity are fractions scaled to percent, for example 0.72 gives 72%.
        listViewHolder.cloudText
                .setText(this.activity.getText(R.string.cloudiness) + " "
                        + WeatherUtils.formatNumber(Math.round(hour.getCloudCover() * 100)) + "%");
        listViewHolder.humidityText.setText(this.activity
                .getString(R.string.humidity_label)
                + " "
                + WeatherUtils.formatNumber(Math.round(hour.getHumidity() * 100))
                + "%");

        try {
            // Snow gets the snow-chance label and every other type, including null, the rain
            // label; both labels are static strings held by WeatherFragment.
            if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                listViewHolder.precipChanceText.setText(WeatherFragment.chanceOfSnow + ": "
                        + WeatherUtils.formatNumber(Math.round(hour.getPrecipProbability() * 100)) + "%");
            } else {
                listViewHolder.precipChanceText.setText(WeatherFragment.chanceOfRain + ": "
                        + WeatherUtils.formatNumber(Math.round(hour.getPrecipProbability() * 100)) + "%");
            }

        } catch (Exception e) {
            // If building either label throws, the row falls back to the generic precipitation
            // label with the same percentage.
            listViewHolder.precipChanceText
                    .setText(this.activity.getText(R.string.precipitation) + " "
                            + WeatherUtils.formatNumber(Math.round(hour.getPrecipProbability()
                            * 100)) + "%");
        }

        // The UV index is held as a string and parsed as a whole number before formatting.
        listViewHolder.uvText.setText((this.activity.getString(R.string.uv_index_label) + " ")
                + WeatherUtils.formatNumber(Long.parseLong(hour.getUvIndex())));

        // Pressure unit preference, default 1: 0 mmHg, 1 hPa rounded to a whole number, 2
        // atmospheres, any other value kilopascals.
        int pressureType = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureType == 0) {
            listViewHolder.pressureText.setText((this.activity.getString(R.string.pressure_label) + " ")
                    + WeatherUtils.pressureToMmHg(hour.getPressure())
                    + " " + this.activity.getString(R.string.millimeters_mercury_label));
        } else if (pressureType == 1) {
            String pressureUnit = this.activity.getString(R.string.hectopascals_speed_km);
            listViewHolder.pressureText.setText((this.activity.getString(R.string.pressure_label) + " ")
                    + WeatherUtils.formatNumber(Math.round(hour.getPressure())) + " "
                    + pressureUnit);

        } else if (pressureType == 2) {
            listViewHolder.pressureText.setText((activity.getString(R.string.pressure_label) + " ")
                    + WeatherUtils.pressureToAtm(hour.getPressure())
                    + " " + activity.getString(R.string.atmospheres_speed_km));
        } else {
            listViewHolder.pressureText.setText((activity.getString(R.string.pressure_label) + " ")
                    + WeatherUtils.pressureToKpa(hour.getPressure())
                    + " " + activity.getString(R.string.kilopascals_speed_km));
        }
        listViewHolder.summaryText.setText(WeatherUtils.translateWeatherStatus(hour.getSummary(),
                activity));

        listViewHolder.iconImage.setImageResource(WeatherUtils.getWeatherIconMediumResId(hour
                .getIcon()));


        // Compass direction
        listViewHolder.windDirectionText.setText(this.activity.getString(R.string.wind_direction_label) + " "
                + WeatherUtils.getCompassDirection(hour.getWindBearing(), this.activity));

        // The layout may not contain a details button, so the null check keeps binding working
        // without it.
        if (listViewHolder.detailsButton != null) {
            listViewHolder.detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (detailDialog == null) {
                        detailDialog = new WeatherDetailPopup();
                    }
                    // The listener is set again on each bind, so it always captures the DataHour
                    // of the row's current position.
                    detailDialog.showHourlyDetails(activity, null, timeZoneOffset, hour);
                }
            });
        }
        return convertView;
    }

    /**
     * Holds the looked-up child views of one row so a reused row can be rebound without new
     * findViewById calls.
     */
    public class HourlyListViewHolder {


        ImageView iconImage;
        TextView timeText;
        TextView cloudText;
        TextView tempText;
        TextView dewPointText;
        TextView apparentTempText;
        TextView humidityText;
        TextView precipAmountText;
        TextView precipChanceText;
        TextView windText;
        TextView summaryText;
        TextView dateText;
        TextView detailsButton;
        TextView uvText;
        TextView pressureText;
        TextView hiddenLabel;
        TextView hiddenText1;
        TextView hiddenText2;
        TextView windDirectionText;
        TextView tempUnit;
        LinearLayout mainLayout;
        LinearLayout hiddenLayout;

        View separator;
    }
}
