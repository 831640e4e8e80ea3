/*
 * Builds and shows a full-width, title-less Android dialog with the details of one weather
 * reading. showHourlyDetails covers the current conditions or a single forecast hour, and
 * showDailyDetails covers a forecast day. Each call inflates a fresh dialog_weather_detail layout,
 * rebinds the shared view fields to it, hides the sections that do not apply, and fills each view
 * from the model after converting units according to settings read through PreferenceHelper. The
 * Celsius, km/h, m/s and millimetre branches convert the model values from Fahrenheit, mph and
 * inches, while the Fahrenheit, mph and inch branches show them as they are. A WindCompass is
 * created per call, fed the wind bearing before the dialog is shown, started after show(), and
 * cleared and dropped when the dialog is dismissed.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.Currently;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataHour;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateFormatter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WindCompass;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;

/**
 * Keeps no data between calls beyond the last inflated views and compass, because each show method
 * rebuilds everything it displays, so one instance can serve successive popups.
 */
public class WeatherDetailPopup {
    /**
     * Root of the most recent daily popup, replaced on every showDailyDetails call.
     */
    private View dailyRootView;
    /**
     * Root of the most recent hourly or current-conditions popup, replaced on every
     * showHourlyDetails call.
     */
    private View hourlyRootView;
    /**
     * The view fields are looked up again on each call and point into the layout inflated last; a
     * field that only the other method assigns may still reference a layout from an earlier popup.
     */
    private TextView temperatureView;
    private TextView temperatureUnitView;
    /**
     * The min and max fields, their unit labels and the two time labels below are bound only by
     * showDailyDetails.
     */
    private TextView temperatureMaxView;
    private TextView temperatureMinView;
    private TextView temperatureMaxUnitView;
    private TextView temperatureMinUnitView;
    private TextView minTimeView;
    private TextView maxTimeView;
    /**
     * Bound to detail_icon_hourly by the hourly method and to detail_icon_daily by the daily
     * method, so each popup draws its icon in a different slot of the shared layout.
     */
    private ImageView iconView;
    private TextView summaryView;
    private TextView timeView;
    /**
     * In the hourly popup this shows the AM/PM marker only in 12-hour mode and is hidden in
     * 24-hour mode; the daily popup binds it but writes no text to it.
     */
    private TextView amPmView;
    private TextView hourTimeView;
    private TextView humidityView;
    private TextView precipProbabilityView;
    private TextView precipIntensityView;
    private TextView apparentTemperatureView;
    private TextView dewPointView;
    private TextView cloudCoverView;
    private TextView uvIndexView;
    private TextView windSpeedView;
    private TextView pressureView;
    private TextView windBearingView;
    /**
     * The sunrise, sunset and moon views are filled only by the daily popup.
     */
    private TextView sunsetView;
    private TextView sunriseView;
    private TextView moonPhaseView;
    private ImageView moonIconView;
    /**
     * Shared by both methods and by their dismiss listeners; each show call replaces it with a new
     * compass, and dismissing a dialog clears and nulls whichever compass the field holds at that
     * moment.
     */
    private WindCompass windCompass;

    /**
     * Created with the instance and used for every settings lookup: the precipitation, wind speed
     * and pressure unit keys and the two boolean string keys read by isFahrenheit and
     * is12HourFormat.
     */
    private PreferenceHelper preferences=new PreferenceHelper();
    /**
     * Bound to detail_content by both methods.
     */
    private View detailsView;


    /**
     * Shows the current conditions when currently is non-null, otherwise the forecast hour in
     * mDataHour, so one of the two must be non-null. If both are null the else branch throws, the
     * stack trace is printed and no dialog appears. timeZoneOffset is passed to DateFormatter for
     * every date and time string.
     */
    public void showHourlyDetails(Context context, Currently currently,int timeZoneOffset,DataHour mDataHour){
        // Inflated with a null root, so the view starts with no parent and no layout params from a
        // container; the Dialog supplies them later through setContentView.
        hourlyRootView= LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail,null);

        // The compass draws into the layout's detail_wind_compass image; pointerView has to be set
        // before updateData and start are called further down.
        ImageView windImageView = hourlyRootView.findViewById(R.id.detail_wind_compass);
        windCompass = new WindCompass(context);
        windCompass.pointerView = windImageView;

        TextView humidityLabel = hourlyRootView.findViewById(R.id.detail_humidity_label);
        // Appends a colon to the label text the layout provides, e.g. "Humidity" becomes
        // "Humidity:"; the layout is freshly inflated on each call, so the colon is added once.
        humidityLabel.setText(humidityLabel.getText().toString()+":");

        LinearLayout llOptionButton = hourlyRootView.findViewById(R.id.detail_option_buttons);
        // The option buttons row is hidden in both popups.
        llOptionButton.setVisibility(View.GONE);

        timeView = hourlyRootView.findViewById(R.id.detail_date);
        // detail_time holds the clock in this popup; the daily popup reuses the same view for the
        // day label.
        hourTimeView = hourlyRootView.findViewById(R.id.detail_time);
        amPmView = hourlyRootView.findViewById(R.id.detail_am_pm);

        // The single temperature uses the same views that the daily popup uses for its maximum.
        temperatureView = hourlyRootView.findViewById(R.id.detail_temperature);
        temperatureUnitView = hourlyRootView.findViewById(R.id.detail_temperature_unit);
        humidityView = hourlyRootView.findViewById(R.id.detail_humidity);
        precipIntensityView = hourlyRootView.findViewById(R.id.detail_precip_intensity);
        precipProbabilityView = hourlyRootView.findViewById(R.id.detail_precip_probability);
        apparentTemperatureView = hourlyRootView.findViewById(R.id.detail_feels_like);
        dewPointView = hourlyRootView.findViewById(R.id.detail_dew_point);
        cloudCoverView = hourlyRootView.findViewById(R.id.detail_cloud_cover);
        uvIndexView = hourlyRootView.findViewById(R.id.detail_uv_index);
        windSpeedView = hourlyRootView.findViewById(R.id.detail_wind_speed);
        pressureView = hourlyRootView.findViewById(R.id.detail_pressure);
        windBearingView = hourlyRootView.findViewById(R.id.detail_wind_direction);
        summaryView = hourlyRootView.findViewById(R.id.detail_summary);
        // Hourly icon slot of the shared layout.
        iconView = hourlyRootView.findViewById(R.id.detail_icon_hourly);
        detailsView = hourlyRootView.findViewById(R.id.detail_content);

        // Rows 1 to 4 hold content for a forecast day, so all four are hidden for an hourly or
        // current reading; the daily method leaves them at their layout visibility.
        LinearLayout mLinearLayout = hourlyRootView.findViewById(R.id.detail_daily_row_3);
        mLinearLayout.setVisibility(View.GONE);

        mLinearLayout = hourlyRootView.findViewById(R.id.detail_daily_row_2);
        mLinearLayout.setVisibility(View.GONE);

        mLinearLayout = hourlyRootView.findViewById(R.id.detail_daily_row_1);
        mLinearLayout.setVisibility(View.GONE);

        mLinearLayout = hourlyRootView.findViewById(R.id.detail_daily_row_4);
        mLinearLayout.setVisibility(View.GONE);

        // swap the header columns for right-to-left layouts
        if(WeatherUtils.isRtl(context)){
            LinearLayout mLayout = hourlyRootView.findViewById(R.id.detail_header_right);
            // Pins the right header to the parent's right edge with a left margin of 5 dp
            // converted to pixels and a right margin from the _5sdp dimension; getDimension
            // returns pixels as a float, which the cast truncates.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(UtilsLib.convertDPtoPixel(context,5),0,(int)context.getResources().getDimension(R.dimen._5sdp),0);
            mLayout.setLayoutParams(params);
            mLayout.setGravity(Gravity.RIGHT);

            mLayout = hourlyRootView.findViewById(R.id.detail_header_left);
            // Pins the left header to the parent's left edge and places it to the left of
            // detail_header_right, so the two columns cannot overlap; its right margin comes from
            // the _10sdp dimension.
            params= new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.LEFT_OF, R.id.detail_header_right);
            params.setMargins(0,0,(int)context.getResources().getDimension(R.dimen._10sdp),0);
            mLayout.setLayoutParams(params);
            mLayout.setGravity(Gravity.LEFT);
        }

        // A non-null currently takes precedence even when mDataHour is also given, and mDataHour
        // is then ignored.
        if (currently != null) {
            try {
                // A view that already has a parent cannot be set as dialog content, so any
                // existing parent is emptied first.
                if (hourlyRootView.getParent() != null)
                    ((ViewGroup)hourlyRootView.getParent()).removeAllViews();
                String text="";
                // Both label templates are loaded, and only the one matching the precipitation
                // type is written to detail_precip_label.
                String rain = context.getString(R.string.chance_of_rain);
                String snow = context.getString(R.string.chance_of_snow);

                // Lowercasing makes the match case-insensitive, so "Snow" and "SNOW" pick the snow
                // label; a null type or any other type falls through to the rain label.
                if(currently.getPrecipType()!=null && currently.getPrecipType().toLowerCase().equals("snow")){
                    // Removes the {snow} placeholder, trims the leftover space and appends a
                    // colon, so a template of the form "Text {snow}" becomes "Text:".
                    snow = snow.replace("{snow}", "");
                    snow=snow.trim()+":";
                    TextView textView = hourlyRootView.findViewById(R.id.detail_precip_label);
                    textView.setText(snow);
                }else{
                    rain = rain.replace("{rain}", "");
                    rain=rain.trim()+":";
                    TextView textView = hourlyRootView.findViewById(R.id.detail_precip_label);
                    textView.setText(rain);
                }
                // The medium-sized icon resource is chosen from the model's icon key.
                int iconResId= WeatherUtils.getWeatherIconMediumResId(currently.getIcon());
                iconView.setImageResource(iconResId);
                // The model time is in seconds and DateFormatter takes milliseconds; the long
                // literal keeps the product in long arithmetic, so 3600 becomes 3600000 without
                // int overflow.
                timeView.setText(DateFormatter.formatDate(currently.getTime()*1000L,timeZoneOffset,true,true));

                // If formatting fails, the time views keep their layout text and the rest of the
                // popup is still filled.
                try {
                    // The current-conditions popup shows the present time at timeZoneOffset, not
                    // currently.getTime(). The hourly branch below uses the forecast hour's own
                    // time instead.
                    if (!is12HourFormat(context)) {
                        // In 24-hour mode the whole time goes into hourTimeView and the AM/PM view
                        // is hidden.
                        hourTimeView.setText(DateFormatter.formatCurrentTime(timeZoneOffset,"HH:mm"));
                        amPmView.setVisibility(View.GONE);
                    }else {
                        // In 12-hour mode the time is split into "hh:mm" and the marker from
                        // pattern "a"; dots are stripped from the marker, so a locale output like
                        // "p.m." shows as "pm".
                        hourTimeView.setText(DateFormatter.formatCurrentTime(timeZoneOffset,"hh:mm"));
                        amPmView.setText(DateFormatter.formatCurrentTime(timeZoneOffset,"a").replaceAll("\\.", ""));
                        amPmView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }

                // The raw summary is passed through translateWeatherStatus before display.
                summaryView.setText(WeatherUtils.translateWeatherStatus(currently.getSummary(), context));

                // Precipitation unit 0, which is also the default, shows millimetres per hour; any
                // other value shows inches per hour.
                if (preferences.getIntSPR("key_precipitation_unit", context, 0) == 0) {
                    // "#.####" keeps at most four decimals and drops trailing zeros, so 1.27 shows
                    // as "1.27". The inch branch uses "%.4f" and always prints four decimals, so
                    // 0.05 becomes "0.0500".
                    DecimalFormat df = new DecimalFormat("#.####");
                    text = String.valueOf(df.format(WeatherUtils.inchesToMillimeters(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_h));
                    precipIntensityView.setText(text);
                } else {
                    text = String.format("%.4f", currently.getPrecipIntensity()) + context.getString(R.string.inch_h);
                    precipIntensityView.setText(text);
                }
                // When Celsius is selected, dew point and feels-like values go through
                // fahrenheitToCelsius. Math.round then gives whole degrees before formatNumber.
                if (isFahrenheit(context)){
                    dewPointView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(currently.getDewPoint()))));
                    apparentTemperatureView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(currently.getApparentTemperature()))));
                }else{
                    dewPointView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())))));
                    apparentTemperatureView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())))));
                }
                StringBuilder descBuilder=new StringBuilder();
                // The UV index is a string. Long.parseLong accepts only an integer string without
                // spaces, so a value such as "5.0" or " 5" throws, the outer catch prints the
                // stack trace and no dialog appears.
                descBuilder.append(WeatherUtils.formatNumber(Long.parseLong(currently.getUvIndex()))+" ");
                // The level text is optional: if the trimmed float parse or getUvLevelText fails,
                // the exception is swallowed and whatever the builder already holds is shown.
                try {
                    descBuilder.append("(").append(WeatherUtils.getUvLevelText(context,Float.parseFloat(currently.getUvIndex().trim()))).append(")");
                }catch (Exception e){

                }
                uvIndexView.setText(descBuilder.toString());
                // Wind unit 0, the default, converts with milesToKilometers. 1 shows the raw value
                // as mph, and any other value converts to metres per second.
                int windSpeedUnit = preferences.getIntSPR("key_wind_speed_unit", context, 0);
                if (windSpeedUnit == 0) {
                    windSpeedView.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.milesToKilometers(currently.getWindSpeed())))+" "+context.getString(R.string.km_h));
                }else if(windSpeedUnit == 1){
                    windSpeedView.setText(WeatherUtils.formatNumber(Math.round(currently.getWindSpeed()))+" "+context.getString(R.string.mph));
                }  else {
                    windSpeedView.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())))+" "+context.getString(R.string.meters_per_second));
                }

                // The pressure unit defaults to 1 (hPa), unlike the other unit settings. A value
                // outside 0 to 3 matches no branch, and pressureView keeps its layout text.
                int pressureUnit = preferences.getIntSPR("key_pressure_unit", context, 1);
                if (pressureUnit == 0) {
                    // The mmHg, atm and kPa texts come from WeatherUtils as returned, while the
                    // hPa branch rounds the raw pressure to a whole number first.
                    pressureView.setText(WeatherUtils.pressureToMmHg(currently.getPressure())+" "+context.getString(R.string.mmHg));
                }else if (pressureUnit == 1) {
                    pressureView.setText(WeatherUtils.formatNumber(Math.round(currently.getPressure()))+ " "+context.getString(R.string.hPa));
                }else if(pressureUnit == 2){
                    pressureView.setText(WeatherUtils.pressureToAtm(currently.getPressure())+" "+context.getString(R.string.atm));
                }else if(pressureUnit == 3){
                    pressureView.setText(WeatherUtils.pressureToKpa(currently.getPressure())+" "+context.getString(R.string.kPa));
                }

                // Fahrenheit shows the rounded raw value with unit "F". Otherwise the value is
                // converted, rounded and labelled "C".
                if (isFahrenheit(context)){
                    temperatureView.setText(""+WeatherUtils.formatNumber(Math.round(currently.getTemperature())));
                    temperatureUnitView.setText("F");
                }else{
                    // Math.round rounds halves upward, so a converted 9.5 shows as 10 and -2.5 as
                    // -2.
                    if(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))<10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))>0 ){
                        temperatureView.setText(""+WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                    }else{
                        temperatureView.setText(""+WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                    }
                    temperatureUnitView.setText("C");
                }

                // The bearing becomes a direction text here and the compass angle at updateData
                // below.
                windBearingView.setText(WeatherUtils.getWindRangeText(currently.getWindBearing(),context));
                // Right-to-left layouts put the percent sign before the number. Fractions are
                // scaled by 100 and rounded, so a humidity of 0.82 gives "%82" here and "82%" in
                // the other branch.
                if(WeatherUtils.isRtl(context)){
                    text= "%"+ WeatherUtils.formatNumber(Math.round(currently.getHumidity() * 100.0))+"";
                    humidityView.setText(text);

                    text= "%"+ WeatherUtils.formatNumber(Math.round(currently.getCloudCover() * 100.0))+"";
                    cloudCoverView.setText(text);

                    StringBuilder sb = new StringBuilder();

                    // Only NumberFormatException is caught. It replaces the value with 0, and
                    // after trim the RTL view shows "0" with no percent sign.
                    try {
                        sb.append(" ").append("%").append(WeatherUtils.formatNumber(Math.round(currently.getPrecipProbability() *100.0 )));
                    } catch (NumberFormatException e) {
                        sb.append(" ").append(0);
                    }
                    // trim removes the leading space the builder started with, so 0.35 shows as
                    // "%35".
                    precipProbabilityView.setText(sb.toString().trim());
                }else{
                    text= WeatherUtils.formatNumber(Math.round(currently.getHumidity() * 100.0))+"";
                    text+="%";
                    humidityView.setText(text);

                    text= WeatherUtils.formatNumber(Math.round(currently.getCloudCover() * 100.0))+"";
                    text+="%";
                    cloudCoverView.setText(text);

                    StringBuilder sb = new StringBuilder();

                    try {
                        // A probability of 0.35 becomes Math.round(35.0) = 35, and after the
                        // appended "%" and trim it shows as "35%". The fallback shows "0%".
                        sb.append(" ").append(WeatherUtils.formatNumber(Math.round(currently.getPrecipProbability() * 100.0 )));
                    } catch (NumberFormatException e) {
                        sb.append(" ").append(0);
                    }
                    sb.append("%");
                    precipProbabilityView.setText(sb.toString().trim());
                }



                // The compass gets its bearing before the dialog exists; start() is called only
                // after show(), once the content view is attached to a window.
                windCompass.updateData((float) currently.getWindBearing());

                // The dialog is local to this call. Dismissing it runs the listener below, which
                // is the only place the compass is stopped.
                final Dialog mDialog = new Dialog(context);
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clears the compass and drops the shared field, so the field stays null
                        // between a dismiss and the next show call.
                        windCompass.clear();
                        windCompass = null;
                    }
                });
                // The no-title feature must be requested before setContentView, because Android
                // throws if a window feature is requested after content is added.
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(hourlyRootView);
                mDialog.show();
                windCompass.start();

                // Copies the shown dialog's window attributes and overrides only width, height and
                // gravity. The result is full screen width, the height of the content, and
                // centred.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(mDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                mDialog.getWindow().setAttributes(lp);
                // A transparent window background replaces the default dialog frame, so only the
                // layout's own drawing is visible.
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Fills the popup from mDataHour with the same steps as the current-conditions branch.
            // A null mDataHour throws at the first getter and is caught below.
            try {
                if (hourlyRootView.getParent() != null)
                    ((ViewGroup) hourlyRootView.getParent()).removeAllViews();
                String text="";
                String rain = context.getString(R.string.chance_of_rain);
                String snow = context.getString(R.string.chance_of_snow);

                // Same case-insensitive snow check as above, here for the forecast hour.
                if(mDataHour.getPrecipType()!=null && mDataHour.getPrecipType().toLowerCase().equals("snow")){
                    snow = snow.replace("{snow}", "");
                    snow=snow.trim()+":";
                    TextView textView = hourlyRootView.findViewById(R.id.detail_precip_label);
                    textView.setText(snow);
                }else{
                    rain = rain.replace("{rain}", "");
                    rain=rain.trim()+":";
                    TextView textView = hourlyRootView.findViewById(R.id.detail_precip_label);
                    textView.setText(rain);
                }
                int iconResId= WeatherUtils.getWeatherIconMediumResId(mDataHour.getIcon());
                iconView.setImageResource(iconResId);
                // Forecast hour time, converted from seconds to milliseconds for the date line.
                timeView.setText(DateFormatter.formatDate(mDataHour.getTime()*1000L,timeZoneOffset,true,true));

                try {
                    if (!is12HourFormat(context)) {
                        // Unlike the current-conditions branch, the clock shows the forecast
                        // hour's own time at timeZoneOffset rather than the present time.
                        hourTimeView.setText(DateFormatter.formatTime( mDataHour.getTime()*1000L,timeZoneOffset,"HH:mm"));
                        amPmView.setVisibility(View.GONE);
                    }else {
                        hourTimeView.setText(DateFormatter.formatTime(mDataHour.getTime()*1000L,timeZoneOffset,"hh:mm"));
                        // The marker is formatted from the same timestamp, with dots stripped as
                        // in the other branch.
                        amPmView.setText(DateFormatter.formatTime(mDataHour.getTime()*1000L,timeZoneOffset,"a").replaceAll("\\.", ""));
                        amPmView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }

                summaryView.setText(WeatherUtils.translateWeatherStatus(mDataHour.getSummary(), context));

                // Same unit rules as above: precipitation 0 is mm/h. Wind 0 is km/h, 1 is mph, and
                // anything else is m/s. Pressure defaults to 1, which is hPa.
                if (preferences.getIntSPR("key_precipitation_unit", context, 0) == 0) {
                    DecimalFormat df = new DecimalFormat("#.####");
                    text = String.valueOf(df.format(WeatherUtils.inchesToMillimeters(mDataHour.getPrecipIntensity())) + " " + context.getString(R.string.mm_h));
                    precipIntensityView.setText(text);
                } else {
                    text = String.format("%.4f", mDataHour.getPrecipIntensity()) + context.getString(R.string.inch_h);
                    precipIntensityView.setText(text);
                }
                if (isFahrenheit(context)){
                    dewPointView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(mDataHour.getDewPoint()))));
                    apparentTemperatureView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(mDataHour.getApparentTemperature()))));
                }else{
                    dewPointView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(mDataHour.getDewPoint())))));
                    apparentTemperatureView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(mDataHour.getApparentTemperature())))));
                }
                StringBuilder descBuilder=new StringBuilder();
                // Same integer-only UV parse; a non-integer string aborts the whole popup through
                // the outer catch.
                descBuilder.append(WeatherUtils.formatNumber(Long.parseLong(mDataHour.getUvIndex()))+" ");
                try {
                    descBuilder.append("(").append(WeatherUtils.getUvLevelText(context,Float.parseFloat(mDataHour.getUvIndex().trim()))).append(")");
                }catch (Exception e){

                }
                uvIndexView.setText(descBuilder.toString());
                int windSpeedUnit = preferences.getIntSPR("key_wind_speed_unit", context, 0);
                if (windSpeedUnit == 0) {
                    windSpeedView.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.milesToKilometers(mDataHour.getWindSpeed())))+" "+context.getString(R.string.km_h));
                }else if(windSpeedUnit == 1){
                    windSpeedView.setText(WeatherUtils.formatNumber(Math.round(mDataHour.getWindSpeed()))+" "+context.getString(R.string.mph));
                }  else {
                    windSpeedView.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(mDataHour.getWindSpeed())))+" "+context.getString(R.string.meters_per_second));
                }

                int pressureUnit = preferences.getIntSPR("key_pressure_unit", context, 1);
                if (pressureUnit == 0) {
                    pressureView.setText(WeatherUtils.pressureToMmHg(mDataHour.getPressure())+" "+context.getString(R.string.mmHg));
                }else if (pressureUnit == 1) {
                    pressureView.setText(WeatherUtils.formatNumber(Math.round(mDataHour.getPressure()))+ " "+context.getString(R.string.hPa));
                }else if(pressureUnit == 2){
                    pressureView.setText(WeatherUtils.pressureToAtm(mDataHour.getPressure())+" "+context.getString(R.string.atm));
                }else if(pressureUnit == 3){
                    pressureView.setText(WeatherUtils.pressureToKpa(mDataHour.getPressure())+" "+context.getString(R.string.kPa));
                }

                // Same temperature rules as the current-conditions branch: raw rounded Fahrenheit,
                // or converted and rounded Celsius.
                if (isFahrenheit(context)){
                    temperatureView.setText(""+WeatherUtils.formatNumber(Math.round(mDataHour.getTemperature())));
                    temperatureUnitView.setText("F");
                }else{
                    if(Math.round(WeatherUtils.fahrenheitToCelsius(mDataHour.getTemperature()))<10 & Math.round(WeatherUtils.fahrenheitToCelsius(mDataHour.getTemperature()))>0 ){
                        temperatureView.setText(""+WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(mDataHour.getTemperature()))));
                    }else{
                        temperatureView.setText(""+WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(mDataHour.getTemperature()))));
                    }
                    temperatureUnitView.setText("C");
                }

                windBearingView.setText(WeatherUtils.getWindRangeText(mDataHour.getWindBearing(),context));
                // Percent placement follows the layout direction as in the other branch.
                if(WeatherUtils.isRtl(context)){
                    text= "%"+ WeatherUtils.formatNumber(Math.round(mDataHour.getHumidity() * 100.0))+"";
                    humidityView.setText(text);

                    text= "%"+ WeatherUtils.formatNumber(Math.round(mDataHour.getCloudCover() * 100.0))+"";
                    cloudCoverView.setText(text);

                    StringBuilder sb = new StringBuilder();

                    try {
                        sb.append(" ").append("%").append(WeatherUtils.formatNumber(Math.round(mDataHour.getPrecipProbability() *100.0 )));
                    } catch (NumberFormatException e) {
                        sb.append(" ").append(0);
                    }
                    precipProbabilityView.setText(sb.toString().trim());
                }else{
                    text= WeatherUtils.formatNumber(Math.round(mDataHour.getHumidity() * 100.0))+"";
                    text+="%";
                    humidityView.setText(text);

                    text= WeatherUtils.formatNumber(Math.round(mDataHour.getCloudCover() * 100.0))+"";
                    text+="%";
                    cloudCoverView.setText(text);

                    StringBuilder sb = new StringBuilder();

                    try {
                        sb.append(" ").append(WeatherUtils.formatNumber(Math.round(mDataHour.getPrecipProbability() * 100.0 )));
                    } catch (NumberFormatException e) {
                        sb.append(" ").append(0);
                    }
                    sb.append("%");
                    precipProbabilityView.setText(sb.toString().trim());
                }



                // The compass is fed the forecast hour's bearing.
                windCompass.updateData((float) mDataHour.getWindBearing());

                final Dialog mDialog = new Dialog(context);
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        windCompass.clear();
                        windCompass = null;
                    }
                });
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(hourlyRootView);
                mDialog.show();
                // Started only after show(), as in the other branch.
                windCompass.start();

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(mDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                mDialog.getWindow().setAttributes(lp);
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the daily popup for dataDay. dayType 0 and 1 select fixed labels, and any other value
     * shows a weekday name built from the day's time and timeZoneId. Exceptions are logged
     * through DebugLog and no dialog appears.
     */
    public void showDailyDetails(Context context, DataDay dataDay, int dayType, int timeZoneOffset,String timeZoneId){
        // Every daily call inflates its own layout, so nothing carries over from an earlier popup.
        dailyRootView= LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail,null);

        ImageView windImageView = dailyRootView.findViewById(R.id.detail_wind_compass);
        windCompass = new WindCompass(context);
        // A new compass replaces the shared field. A dialog still open from an earlier call would
        // now clear this one on dismiss.
        windCompass.pointerView = windImageView;

        TextView humidityLabel = dailyRootView.findViewById(R.id.detail_humidity_label);
        humidityLabel.setText(humidityLabel.getText().toString()+":");

        LinearLayout llOptionButton = dailyRootView.findViewById(R.id.detail_option_buttons);
        llOptionButton.setVisibility(View.GONE);


        // timeView is the date line. detail_time, which holds the clock in the hourly popup,
        // receives the day label further down.
        timeView = dailyRootView.findViewById(R.id.detail_date);
        amPmView = dailyRootView.findViewById(R.id.detail_am_pm);


        // The maximum reuses the hourly temperature views, while the minimum, its unit and both
        // time labels use views that only the daily rows contain.
        temperatureUnitView = dailyRootView.findViewById(R.id.detail_temperature_unit_daily);
        temperatureMaxView = dailyRootView.findViewById(R.id.detail_temperature);
        temperatureMaxUnitView = dailyRootView.findViewById(R.id.detail_temperature_unit);
        temperatureMinView = dailyRootView.findViewById(R.id.detail_temperature_min);
        temperatureMinUnitView = dailyRootView.findViewById(R.id.detail_temperature_min_unit);
        // These two labels show the hours at which the minimum and maximum occur.
        maxTimeView = dailyRootView.findViewById(R.id.detail_max_time);
        minTimeView = dailyRootView.findViewById(R.id.detail_min_time);

        humidityView = dailyRootView.findViewById(R.id.detail_humidity);
        precipIntensityView = dailyRootView.findViewById(R.id.detail_precip_intensity);
        precipProbabilityView = dailyRootView.findViewById(R.id.detail_precip_probability);
        apparentTemperatureView = dailyRootView.findViewById(R.id.detail_feels_like);
        dewPointView = dailyRootView.findViewById(R.id.detail_dew_point);
        cloudCoverView = dailyRootView.findViewById(R.id.detail_cloud_cover);
        uvIndexView = dailyRootView.findViewById(R.id.detail_uv_index);
        windSpeedView = dailyRootView.findViewById(R.id.detail_wind_speed);
        pressureView = dailyRootView.findViewById(R.id.detail_pressure);
        windBearingView = dailyRootView.findViewById(R.id.detail_wind_direction);
        summaryView = dailyRootView.findViewById(R.id.detail_summary);

        // Daily icon slot of the shared layout.
        iconView = dailyRootView.findViewById(R.id.detail_icon_daily);
        sunriseView = dailyRootView.findViewById(R.id.detail_sunrise);
        sunsetView = dailyRootView.findViewById(R.id.detail_sunset);
        // The moon phase text and icon both come from the day's moonPhase string.
        moonPhaseView = dailyRootView.findViewById(R.id.detail_moon_phase);
        moonIconView = dailyRootView.findViewById(R.id.detail_moon_icon);

        detailsView = dailyRootView.findViewById(R.id.detail_content);

        // swap the header columns for right-to-left layouts
        if(WeatherUtils.isRtl(context)){
            LinearLayout mLayout = dailyRootView.findViewById(R.id.detail_header_right);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Same RTL margins as the hourly popup: 5 dp converted to pixels on the left and _5sdp
            // on the right.
            params.setMargins(UtilsLib.convertDPtoPixel(context,5),0,(int)context.getResources().getDimension(R.dimen._5sdp),0);
            mLayout.setLayoutParams(params);
            mLayout.setGravity(Gravity.RIGHT);

            mLayout = dailyRootView.findViewById(R.id.detail_header_left);
            params= new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.LEFT_OF, R.id.detail_header_right);
            // The left header sits to the left of the right header with a right margin from
            // _10sdp.
            params.setMargins(0,0,(int)context.getResources().getDimension(R.dimen._10sdp),0);
            mLayout.setLayoutParams(params);
            mLayout.setGravity(Gravity.LEFT);
        }

        // Covers all data filling and the dialog. Exceptions are logged through DebugLog.loge, and
        // no dialog appears if the failure comes before show().
        try {
            if (dailyRootView.getParent() != null) {
                ((ViewGroup) dailyRootView.getParent()).removeAllViews();
            }

            String rain = context.getString(R.string.chance_of_rain);
            String snow = context.getString(R.string.chance_of_snow);

            // Case-insensitive snow check; a null or other precipitation type selects the rain
            // label.
            if (dataDay.getPrecipType() != null && dataDay.getPrecipType().toLowerCase().equals("snow")) {
                snow = snow.replace("{snow}", "");
                snow=snow.trim()+":";
                TextView textView = dailyRootView.findViewById(R.id.detail_precip_label);
                textView.setText(snow);
            } else {
                rain = rain.replace("{rain}", "");
                rain=rain.trim()+":";
                TextView textView = dailyRootView.findViewById(R.id.detail_precip_label);
                textView.setText(rain);
            }

            TextView mTextView = dailyRootView.findViewById(R.id.detail_time);
            // dayType 0 shows the today string and 1 the tomorrow string.
            if(dayType == 0) {
                mTextView.setText(context.getResources().getString(R.string.today));
            }else if(dayType == 1) {
                mTextView.setText(context.getResources().getString(R.string.tomorrow));
            }else {
                // getDayOfWeekName receives getTime() unscaled and the zone id, unlike the
                // DateFormatter calls, which get milliseconds and the numeric offset.
                mTextView.setText(WeatherUtils.getDayOfWeekName(dataDay.getTime(),timeZoneId,context));
            }

            int iconResId = WeatherUtils.getWeatherIconMediumResId(dataDay.getIcon());
            iconView.setImageResource(iconResId);
            // The date line uses the day's time converted from seconds to milliseconds.
            timeView.setText(DateFormatter.formatDate(dataDay.getTime() * 1000L, timeZoneOffset, true, true));
            summaryView.setText(WeatherUtils.translateWeatherStatus(dataDay.getSummary(), context));
            // Unit 0, the default, shows mm/h with at most four decimals; any other value shows
            // inches with exactly four.
            if (preferences.getIntSPR("key_precipitation_unit", context, 0) == 0) {
                DecimalFormat df = new DecimalFormat("#.####");
                String text = String.valueOf(df.format(WeatherUtils.inchesToMillimeters(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.mm_h));
                precipIntensityView.setText(text);
            } else {
                String text = String.format("%.4f", dataDay.getPrecipIntensity()) + context.getString(R.string.inch_h);
                precipIntensityView.setText(text);
            }

            // For a day, the feels-like value is the day's maximum apparent temperature, converted
            // to Celsius unless Fahrenheit is selected.
            if (isFahrenheit(context)) {
                dewPointView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(dataDay.getDewPoint()))));
                apparentTemperatureView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(dataDay.getApparentTemperatureMax()))));
            } else {
                dewPointView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint())))));
                apparentTemperatureView.setText(String.valueOf(WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax())))));
            }
            StringBuilder descBuilder = new StringBuilder();
            // An integer-only UV parse; a fractional or padded string throws and ends the popup in
            // the outer catch.
            descBuilder.append(WeatherUtils.formatNumber(Long.parseLong(dataDay.getUvIndex())) + " ");
            try {
                descBuilder.append("(").append(WeatherUtils.getUvLevelText(context, Float.parseFloat(dataDay.getUvIndex().trim()))).append(")");
            } catch (Exception e) {

            }

            uvIndexView.setText(descBuilder.toString());

            // Wind unit 0, the default, is km/h, 1 is mph, and every other value is m/s.
            int windSpeedUnit = preferences.getIntSPR("key_wind_speed_unit", context, 0);
            if (windSpeedUnit == 0) {
                windSpeedView.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.milesToKilometers(dataDay.getWindSpeed()))) + " " + context.getString(R.string.km_h));
            } else if (windSpeedUnit == 1) {
                windSpeedView.setText(WeatherUtils.formatNumber(Math.round(dataDay.getWindSpeed())) + " " + context.getString(R.string.mph));
            } else {
                windSpeedView.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(dataDay.getWindSpeed()))) + " " + context.getString(R.string.meters_per_second));
            }

            // Pressure unit defaults to 1 (hPa); values outside 0 to 3 leave pressureView
            // unchanged.
            int pressureUnit = preferences.getIntSPR("key_pressure_unit", context, 1);
            if (pressureUnit == 0) {
                pressureView.setText(WeatherUtils.pressureToMmHg(dataDay.getPressure()) + " " + context.getString(R.string.mmHg));
            } else if (pressureUnit == 1) {
                pressureView.setText(WeatherUtils.formatNumber(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.hPa));
            } else if (pressureUnit == 2) {
                pressureView.setText(WeatherUtils.pressureToAtm(dataDay.getPressure()) + " " + context.getString(R.string.atm));
            } else if (pressureUnit == 3) {
                pressureView.setText(WeatherUtils.pressureToKpa(dataDay.getPressure()) + " " + context.getString(R.string.kPa));
            }

            // Min and max are rounded separately, and both unit labels get the same letter, "F" or
            // "C".
            if (isFahrenheit(context)) {
                temperatureMinView.setText("" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMin())));
                temperatureMaxView.setText("" + WeatherUtils.formatNumber(Math.round(dataDay.getTemperatureMax())));
                temperatureMaxUnitView.setText("F");
                temperatureMinUnitView.setText("F");
            } else {
                temperatureMinView.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                temperatureMaxView.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                temperatureMaxUnitView.setText("C");
                temperatureMinUnitView.setText("C");
            }

            // Min and max times are doubles in seconds. They are multiplied by 1000.0 and cast to
            // long, which drops any fraction of a millisecond. These labels always use "HH:mm"
            // whatever the 12-hour setting, wrapped like " (14:05)".
            minTimeView.setText(" ("+DateFormatter.formatTime((long)(dataDay.getTemperatureMinTime()*1000.0),timeZoneOffset,"HH:mm")+")");
            maxTimeView.setText(" ("+DateFormatter.formatTime((long)(dataDay.getTemperatureMaxTime() * 1000.0),timeZoneOffset,"HH:mm")+")");


            windBearingView.setText(WeatherUtils.getWindRangeText(dataDay.getWindBearing(), context));
            // Sunrise and sunset follow the 12-hour setting, keeping the marker in the same text
            // through the pattern "hh:mm a".
            if (!is12HourFormat(context)) {
                sunriseView.setText(DateFormatter.formatTime(dataDay.getSunriseTime() * 1000L, timeZoneOffset, "HH:mm"));
                sunsetView.setText(DateFormatter.formatTime(dataDay.getSunsetTime() * 1000L, timeZoneOffset, "HH:mm"));
            } else {
                sunriseView.setText(DateFormatter.formatTime(dataDay.getSunriseTime() * 1000L, timeZoneOffset, "hh:mm a"));
                sunsetView.setText(DateFormatter.formatTime(dataDay.getSunsetTime() * 1000L, timeZoneOffset, "hh:mm a"));
            }

            // The moon phase string is parsed twice with Double.parseDouble, and the same number
            // selects both text and icon. An unparsable value throws, which the outer catch logs
            // before any dialog is shown.
            moonPhaseView.setText(WeatherUtils.getMoonPhaseText(Double.parseDouble(dataDay.getMoonPhase()), context));
            moonIconView.setImageResource(WeatherUtils.getMoonPhaseIconResId(Double.parseDouble(dataDay.getMoonPhase())));


            // RTL puts the percent sign first; for example, a cloud cover of 0.4 shows as "%40"
            // here and "40%" otherwise.
            if (WeatherUtils.isRtl(context)) {
                humidityView.setText("%" + WeatherUtils.formatNumber(Math.round(dataDay.getHumidity() * 100.0)) + "");
                cloudCoverView.setText("%" + WeatherUtils.formatNumber(Math.round(dataDay.getCloudCover() * 100.0)) + "");

                StringBuilder sb = new StringBuilder();

                try {
                    // Only NumberFormatException is caught, and the value falls back to 0. After
                    // trim, the RTL view shows "0".
                    sb.append(" ").append("%").append(WeatherUtils.formatNumber(Math.round(dataDay.getPrecipProbability() * 100.0)));
                } catch (NumberFormatException e) {
                    sb.append(" ").append(0);
                }
                precipProbabilityView.setText(sb.toString().trim());
            } else {
                // The left-to-right form appends the percent sign, so a humidity of 0.82 shows
                // "82%".
                humidityView.setText(WeatherUtils.formatNumber(Math.round(dataDay.getHumidity() * 100.0)) + "%");
                cloudCoverView.setText(WeatherUtils.formatNumber(Math.round(dataDay.getCloudCover() * 100.0)) + "%");
                StringBuilder sb = new StringBuilder();

                try {
                    sb.append(" ").append(WeatherUtils.formatNumber(Math.round(dataDay.getPrecipProbability() * 100.0)));
                } catch (NumberFormatException e) {
                    sb.append(" ").append(0);
                }
                sb.append("%");
                // The builder's leading space is trimmed, so the view shows "35%" for a
                // probability of 0.35.
                precipProbabilityView.setText(sb.toString().trim());
            }


            // The compass angle comes from the day's wind bearing.
            windCompass.updateData((float) dataDay.getWindBearing());

            final Dialog mDialog = new Dialog(context);
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    windCompass.clear();
                    // Dropping the field means a later dismiss, or code that reads windCompass
                    // before the next show call, sees null.
                    windCompass = null;
                }
            });
            // The no-title request must come before setContentView.
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(dailyRootView);
            mDialog.show();
            // The compass starts after show(), matching the hourly popup.
            windCompass.start();

            // Only width, height and gravity are overridden on a copy of the shown window's
            // attributes: full width, content height, centred.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(mDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            mDialog.getWindow().setAttributes(lp);
            // The transparent background removes the default dialog frame around the layout.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        } catch (Exception e) {
            // Unlike the hourly method, which prints the stack trace, this path logs through
            // DebugLog.
            DebugLog.loge(e);
        }
    }

    /**
     * The setting is stored as a string. Boolean.parseBoolean is true only for "true" in any
     * letter case, so null or any other value means Celsius.
     */
    public boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",context));
    }

    /**
     * Only "true", in any letter case, selects 12-hour display; null or any other value gives
     * 24-hour formats throughout both popups.
     */
    public boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H",context));
    }

}
