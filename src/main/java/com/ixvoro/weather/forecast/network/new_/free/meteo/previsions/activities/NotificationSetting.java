/*
 * Settings screen for the morning and evening daily notifications, each shown with a fixed sample
 * preview. Two toggles read and write the morning and evening preferences. Switching either one on
 * restarts ScreenService and schedules AlarmService; switching one off stops ScreenService only
 * when both are off. The static helpers start and stop ScreenService and register or unregister a
 * screen on/off receiver kept in a static field, so they can be called with any Context, not only
 * from this activity.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.FeatureFlags;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.AdHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.AlarmService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.ScreenReceiver;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.ScreenService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemSelectedListener;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NotificationSetting extends BaseActivity implements OnItemSelectedListener {

    Toolbar toolbar;
    LinearLayout contentLayout;
    private LinearLayout adLayout;
    private ToggleButton morningToggle;
    private ToggleButton eveningToggle;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    // Kept so the same instance can be unregistered later
    private static ScreenReceiver screenReceiver;

    @Override
    public void onCallback() {
        super.onCallback();
        // Same theme lookup and mapping of indices 0 to 5 as the other screens, with 1 passed as
        // the fallback.
        int mode = PreferenceHelper.getIntSPR("key_chance_interface_unit", getActivityContext(), 1);
        if (mode == 0) {
            contentLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.clear_bg));
        } else if (mode == 1) {
            contentLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.light_cloudy));
        } else if (mode == 2) {
            contentLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.cloudy_bg));
        } else if (mode == 3) {
            contentLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.day_bg));
        } else if (mode == 4) {
            contentLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.cloudy));
        } else if (mode == 5) {
            contentLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.rain_bg));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);
        // contentLayout must be set before onCallback, which paints its background.
        contentLayout = (LinearLayout) findViewById(R.id.content_frame);
        onCallback();
        initViews();
        if (FeatureFlags.enableSync && UtilsLib.isNetworkConnect(getActivityContext())) {
            loadAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadAd() {
        AdHelper.loadBanner(adLayout, AppState.adViewSide);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        adLayout = (LinearLayout) findViewById(R.id.adViewSide);
        if (WeatherUtils.isRtl(this)) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_rtl);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });

        // The HH pattern gives a 24-hour clock in the default locale, and format uses the device
        // time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String dateString;
        String sampleMillis = "1538089214140";
        // The fixed sample value is parsed as epoch milliseconds only to produce the displayed
        // time.
        long morningTime = Long.parseLong(sampleMillis);
        dateString = formatter.format(morningTime);
        TextView txtMorning = (TextView) findViewById(R.id.morning_notification);
        txtMorning.setText(dateString);
        // 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in an int before being added to the
        // long. The evening label therefore shows the same minutes twelve hours after the morning
        // label.
        long eveningTime = Long.parseLong(sampleMillis) + 12 * 60 * 60 * 1000;
        dateString = formatter.format(eveningTime);
        TextView txtEvening = (TextView) findViewById(R.id.evening_notification);
        txtEvening.setText(dateString);

        TextView txtContentMorning = (TextView) findViewById(R.id.txtContentMorning);
        // The preview is assembled as HTML: a translated current line, a "<br>", then the forecast
        // label and a range built from fixed sample temperatures.
        String strMorning = "";
        strMorning += getResources().getString(R.string.temperature) + ": ";
        long temp = 28;
        strMorning += WeatherUtils.formatNumber(temp);
        strMorning += "° ";
        strMorning += WeatherUtils.translateWeatherStatus("Humid", this);
        strMorning += ".<br>";
        strMorning += getResources().getString(R.string.forecast) + ": ";
        temp = 20;
        strMorning += WeatherUtils.formatNumber(temp);
        strMorning += "°/";
        temp = 30;
        strMorning += WeatherUtils.formatNumber(temp);
        strMorning += "° ";
        strMorning += WeatherUtils.translateWeatherStatus("Rain throughout the day.", this);

        String complete = strMorning;
        String search = getResources().getString(R.string.forecast);
        // indexOf runs on the raw HTML string before parsing. The label must be present, because
        // -1 would give a negative start that setSpan rejects.
        int i = complete.indexOf(search);
        int startPos = i;

        // The span colours the text from the forecast label through to the end of the preview.
        ForegroundColorSpan highlightSpan = new ForegroundColorSpan(getResources().getColor(R.color.clear_sky));
        Spannable spann = new SpannableString(Html.fromHtml(strMorning));
        // "<br>" turns into a single character once parsed, hence the shift by 3
        spann.setSpan(highlightSpan, startPos - 3, complete.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtContentMorning.setText(spann);

        TextView txtContentEvening = (TextView) findViewById(R.id.txtContentEvening);
        String strEvening = "";
        strEvening += getResources().getString(R.string.temperature) + ": ";
        temp = 28;
        strEvening += WeatherUtils.formatNumber(temp);
        strEvening += "° ";
        strEvening += WeatherUtils.translateWeatherStatus("Humid and Partly Cloudy", this);
        strEvening += ".<br>";
        strEvening += getResources().getString(R.string.tonight_forecast) + ": ";
        temp = 20;
        strEvening += WeatherUtils.formatNumber(temp);
        strEvening += "°/";
        temp = 30;
        strEvening += WeatherUtils.formatNumber(temp);
        strEvening += "° ";
        strEvening += WeatherUtils.translateWeatherStatus("Heavy rain until evening, starting again overnight.", this);


        complete = strEvening;
        search = getResources().getString(R.string.tonight_forecast);
        i = complete.indexOf(search);
        startPos = i;

        spann = new SpannableString(Html.fromHtml(strEvening));
        // The same highlightSpan object is attached to the evening text as well.
        spann.setSpan(highlightSpan, startPos - 3, complete.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtContentEvening.setText(spann);

        morningToggle = (ToggleButton) findViewById(R.id.morningToggle);
        eveningToggle = (ToggleButton) findViewById(R.id.eveningToggle);
        // true is passed as the default, so both toggles appear on when nothing has been saved.
        morningToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION_MORNING", this, true));
        eveningToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION_EVENING", this, true));

        morningToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener fires after the checked state has changed, so
                // disableScreenServiceIfOff sees the toggle's new value.
                if (isChecked) {
                    NotificationSetting.this.enableScreenService();
                    preferenceHelper.saveBooleanSPR("KEY_DAILY_NOTIFICATION_MORNING", true, NotificationSetting.this);
                } else {
                    NotificationSetting.this.disableScreenServiceIfOff();
                    preferenceHelper.saveBooleanSPR("KEY_DAILY_NOTIFICATION_MORNING", false, NotificationSetting.this);
                }
            }
        });

        eveningToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    NotificationSetting.this.enableScreenService();
                    preferenceHelper.saveBooleanSPR("KEY_DAILY_NOTIFICATION_EVENING", true, NotificationSetting.this);
                } else {
                    NotificationSetting.this.disableScreenServiceIfOff();
                    preferenceHelper.saveBooleanSPR("KEY_DAILY_NOTIFICATION_EVENING", false, NotificationSetting.this);
                }
            }
        });

        if (WeatherUtils.isRtl(this)) {
            LinearLayout layoutNotification = (LinearLayout) findViewById(R.id.layoutNotification);
            // In RTL, both rows align to the left, the detail texts get 10 dp left and 6 dp right
            // margins, and the time icons move to the left side.
            layoutNotification.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            TextView details = (TextView) findViewById(R.id.details);
            LinearLayout.LayoutParams layoutParams3 = ((LinearLayout.LayoutParams) details.getLayoutParams());
            layoutParams3.setMargins(UtilsLib.convertDPtoPixel(this, 10), 0, UtilsLib.convertDPtoPixel(this, 6), 0);
            details.setLayoutParams(layoutParams3);

            TextView txtMorning2 = (TextView) findViewById(R.id.morning_notification);
            txtMorning2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.time_next, 0, 0, 0);

            LinearLayout lNotification = (LinearLayout) findViewById(R.id.lNotification);
            lNotification.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            TextView details2 = (TextView) findViewById(R.id.details2);
            LinearLayout.LayoutParams layoutParams5 = ((LinearLayout.LayoutParams) details2.getLayoutParams());
            layoutParams5.setMargins(UtilsLib.convertDPtoPixel(this, 10), 0, UtilsLib.convertDPtoPixel(this, 6), 0);
            details2.setLayoutParams(layoutParams5);

            TextView txtEvening2 = (TextView) findViewById(R.id.evening_notification);
            txtEvening2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.time_next, 0, 0, 0);
        }
    }

    /**
     * Restarts ScreenService and then schedules the alarm run.
     */
    private void enableScreenService() {
        startScreenService(this);
        scheduleAlarm();
    }

    private void disableScreenServiceIfOff() {
        // If one toggle is still on, the service keeps running.
        if (!morningToggle.isChecked() && !eveningToggle.isChecked()) {
            stopScreenService(this);
        }
    }

    private void scheduleAlarm() {
        Intent alarm = new Intent(this, AlarmService.class);
        // The alarm intent carries START_NOW set to true.
        alarm.putExtra("START_NOW", true);
        AlarmService.startAlarm(this, alarm);
    }


    public static void stopScreenService(Context context) {
        context.stopService(new Intent(context, ScreenService.class));
    }

    public static void startScreenService(Context context) {
        // Stopping first means that calling this while the service is running restarts it.
        stopScreenService(context);
        context.startService(new Intent(context, ScreenService.class));
    }


    private void closeScreen() {
        finish();
        overridePendingTransition(R.anim.activity_prev_out, R.anim.activity_next_out);
    }

    @Override
    public void onItemSelected(View v, int position, boolean itemValue) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    /**
     * Each call creates a new receiver and overwrites the static field, so only the most recently
     * registered receiver can be removed by unregisterScreenReceiver. Any exception is printed and
     * swallowed.
     */
    public static void registerScreenReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenReceiver();
            context.registerReceiver(screenReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterScreenReceiver(Context context) {
        try {
            // The null check together with the reset below makes repeated calls do nothing after
            // the first.
            if (screenReceiver != null) {
                context.unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
