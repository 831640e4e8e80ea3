/*
 * Shows the unit-settings screen. Stored temperature, time-format, precipitation, wind and
 * pressure choices are read from preferences into one Settings object, each is drawn as a
 * segmented row of TextViews, and taps change that object in memory only. Done saves the object
 * whole and each unit under its own key, opens MainActivity, notifies five AppState registries and
 * closes the screen. Back, the toolbar arrow and finishSafely all go through closeScreen, which
 * drops unsaved taps. Layout direction, read once in initViews, picks each selected button's
 * drawable and the RTL row margins.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.FeatureFlags;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.AdHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.LocaleSettings;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.Settings;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemSelectedListener;
import com.utility.UtilsLib;

public class UnitSettingActivity extends BaseActivity implements OnItemSelectedListener {
    Toolbar toolbar;
    /**
     * Root view of the screen, repainted by onCallback. It is null until onCreate assigns it, so
     * onCreate must assign it before calling onCallback.
     */
    RelativeLayout backgroundLayout;
    /**
     * Found in initViews and handed to AdHelper by loadAd, so loadAd must not run before initViews
     * has set it.
     */
    private LinearLayout adContainer;
    /**
     * Holds the edits made on this screen. Its unit and distance fields are seeded from
     * preferences in initViews, and the whole object is saved under KEY_SETTINGS on Done. Other
     * fields are saved as this fresh instance holds them.
     */
    private Settings settings = new Settings();
    int temperatureSelection = -1;
    int timeFormatSelection = -1;
    int precipitationSelection = 0;
    int windSelection = 0;
    int pressureSelection = 0;
    /**
     * This instance is used once in the shown code, for the first-settings flag on Done; every
     * other preference read and write goes through static PreferenceHelper calls.
     */
    private PreferenceHelper preferences = new PreferenceHelper();

    /**
     * Paints backgroundLayout from the stored interface choice after the base class has handled
     * the callback. It dereferences backgroundLayout, so it must not be called before onCreate has
     * found that view.
     */
    @Override
    public void onCallback() {
        super.onCallback();
        // A missing key reads as 1, so a fresh install gets background_interface_1. Choices 0, 1
        // and 4 set a plain colour, 2, 3 and 5 set a drawable, and any other number matches no
        // branch and leaves the current background unchanged.
        int item = PreferenceHelper.getIntSPR("key_chance_interface_unit", getActivityContext(), 1);
        if (item == 0) {
            backgroundLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.background_interface_0));
        } else if (item == 1) {
            backgroundLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.background_interface_1));
        } else if (item == 2) {
            backgroundLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.background_interface_r2));
        } else if (item == 3) {
            backgroundLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.background_interface_3));
        } else if (item == 4) {
            backgroundLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.background_interface_4));
        } else if (item == 5) {
            backgroundLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.background_interface_5));
        }
    }

    /**
     * The order matters: the layout must be inflated before any findViewById, backgroundLayout
     * must exist before onCallback, and initViews must fill adContainer before loadAd uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_setting);
        backgroundLayout = findViewById(R.id.layout);
        onCallback();
        LocaleSettings.applyLocaleDefaults(this);
        initViews();
        // The banner is requested only when the flag is on and UtilsLib reports a connection. With
        // either check false, adContainer stays as the layout defines it.
        if (FeatureFlags.enableSync && UtilsLib.isNetworkConnect(getActivityContext())) {
            loadAd();
        }

    }

    /**
     * Reads each stored unit into settings, highlights the matching button in every row and
     * attaches tap listeners that change settings and repaint the row. The rows are independent of
     * each other. The Done listener set here is the only place the edits reach preferences.
     */
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        adContainer = findViewById(R.id.ad_container);
        // In right-to-left layouts the navigation arrow is replaced with the mirrored back_rtl
        // icon. Otherwise the toolbar keeps the icon the layout gives it.
        if (WeatherUtils.isRtl(UnitSettingActivity.this)) {
            toolbar.setNavigationIcon(R.drawable.back_rtl);
        }
        // Leaving through the arrow finishes the screen without saving, so taps made so far are
        // discarded.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeScreen();
            }
        });

        final TextView tvCentigrade = findViewById(R.id.btn_centigrade);
        final TextView tvFahrenheit = findViewById(R.id.btn_fahrenheit);
        // Boolean.parseBoolean is true only for the text true in any letter case. A stored TRUE
        // means Fahrenheit, while null or any other text means Celsius, so a missing key
        // preselects Celsius.
        Boolean isTemperatureFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", UnitSettingActivity.this));
        settings.isTemperatureF = isTemperatureFahrenheit;
        // Distance has no row here: it keeps the stored choice, km when none is stored.
        settings.isDistanceKm = !"false".equals(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", UnitSettingActivity.this));
        // Read once and captured by every listener below. A tap uses the direction seen when the
        // screen was set up, not the direction at the moment of the tap.
        final boolean rtl = WeatherUtils.isRtl(UnitSettingActivity.this);
        // The selected button gets a rounded drawable and white text. The other gets a flat grey
        // colour, which replaces any drawable it had, and black text. The drawable names swap
        // between the two directions. Example: left-to-right with Fahrenheit stored gives
        // tvFahrenheit style_unit_setting_left, while right-to-left gives it
        // style_unit_setting_right.
        if (rtl) {
            if (isTemperatureFahrenheit) {
                tvFahrenheit.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                tvFahrenheit.setTextColor(getResources().getColor(R.color.color_white));
                tvCentigrade.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                tvCentigrade.setTextColor(getResources().getColor(R.color.color_black));
            } else {
                tvCentigrade.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                tvCentigrade.setTextColor(getResources().getColor(R.color.color_white));
                tvFahrenheit.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                tvFahrenheit.setTextColor(getResources().getColor(R.color.color_black));
            }
        } else {
            if (isTemperatureFahrenheit) {
                tvFahrenheit.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                tvFahrenheit.setTextColor(getResources().getColor(R.color.color_white));
                tvCentigrade.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                tvCentigrade.setTextColor(getResources().getColor(R.color.color_black));
            } else {
                tvCentigrade.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                tvCentigrade.setTextColor(getResources().getColor(R.color.color_white));
                tvFahrenheit.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                tvFahrenheit.setTextColor(getResources().getColor(R.color.color_black));
            }
        }

        // Changes only settings.isTemperatureF in memory and repaints both buttons with the same
        // drawable choice the initial paint uses for Celsius. Tapping an already selected button
        // just repaints it the same way.
        tvCentigrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.isTemperatureF = false;
                if (rtl) {
                    tvCentigrade.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                } else {
                    tvCentigrade.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                }
                tvCentigrade.setTextColor(getResources().getColor(R.color.color_white));
                tvFahrenheit.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                tvFahrenheit.setTextColor(getResources().getColor(R.color.color_black));
            }
        });

        // Mirror of the Celsius listener. It sets isTemperatureF to true, which Done later writes
        // as the text true under KEY_FAHRENHEIT_TEMPERATURE.
        tvFahrenheit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.isTemperatureF = true;
                if (rtl) {
                    tvFahrenheit.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                } else {
                    tvFahrenheit.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                }
                tvFahrenheit.setTextColor(getResources().getColor(R.color.color_white));
                tvCentigrade.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                tvCentigrade.setTextColor(getResources().getColor(R.color.color_black));
            }
        });

        final TextView btn12Hour = findViewById(R.id.btn_hour_12);
        final TextView btn24Hour = findViewById(R.id.btn_hour_24);
        // Same parseBoolean rule as temperature. Only a stored true (in any case) selects 12-hour,
        // so a missing key preselects 24-hour.
        Boolean isTimeFormat12 = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", UnitSettingActivity.this));
        settings.isTimeFormat12 = isTimeFormat12;
        // Here the 12-hour button takes style_unit_setting_left in right-to-left and
        // style_unit_setting_right in left-to-right. The tap listeners below use the same pairing,
        // so a repaint after a tap matches the initial paint.
        if (rtl) {
            if (isTimeFormat12) {
                btn12Hour.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                btn12Hour.setTextColor(getResources().getColor(R.color.color_white));
                btn24Hour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btn24Hour.setTextColor(getResources().getColor(R.color.color_black));
            } else {
                btn24Hour.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                btn24Hour.setTextColor(getResources().getColor(R.color.color_white));
                btn12Hour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btn12Hour.setTextColor(getResources().getColor(R.color.color_black));
            }
        } else {
            if (isTimeFormat12) {
                btn12Hour.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                btn12Hour.setTextColor(getResources().getColor(R.color.color_white));
                btn24Hour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btn24Hour.setTextColor(getResources().getColor(R.color.color_black));
            } else {
                btn24Hour.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                btn24Hour.setTextColor(getResources().getColor(R.color.color_white));
                btn12Hour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btn12Hour.setTextColor(getResources().getColor(R.color.color_black));
            }
        }

        // Sets isTimeFormat12 to true. Done saves it both inside the Settings object and as the
        // text under KEY_FORMAT_TIME_12H that this method reads on the next visit.
        btn12Hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.isTimeFormat12 = true;
                if (rtl) {
                    btn12Hour.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));

                } else {
                    btn12Hour.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                }
                btn12Hour.setTextColor(getResources().getColor(R.color.color_white));
                btn24Hour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btn24Hour.setTextColor(getResources().getColor(R.color.color_black));
            }
        });

        btn24Hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.isTimeFormat12 = false;
                if (rtl) {
                    btn24Hour.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                } else {
                    btn24Hour.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                }
                btn24Hour.setTextColor(getResources().getColor(R.color.color_white));
                btn12Hour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btn12Hour.setTextColor(getResources().getColor(R.color.color_black));
            }
        });

        final TextView mmBtn = findViewById(R.id.btn_mm);
        final TextView inchBtn = findViewById(R.id.btn_inch);
        // A missing key reads as 0, which this row treats as millimetres.
        int precipitation = PreferenceHelper.getIntSPR("key_precipitation_unit", this, 0);
        settings.precipitationUnit = precipitation;
        // Only 0 highlights mm, and every other stored number highlights inch. Example: a stored 1
        // or 5 both highlight inch, and settings keeps that raw number until a tap replaces it
        // with 0 or 1.
        if (rtl) {
            if (precipitation == 0) {
                mmBtn.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                mmBtn.setTextColor(getResources().getColor(R.color.color_white));
                inchBtn.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                inchBtn.setTextColor(getResources().getColor(R.color.color_black));
            } else {
                inchBtn.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                inchBtn.setTextColor(getResources().getColor(R.color.color_white));
                mmBtn.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                mmBtn.setTextColor(getResources().getColor(R.color.color_black));
            }
        } else {
            if (precipitation == 0) {
                mmBtn.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                mmBtn.setTextColor(getResources().getColor(R.color.color_white));
                inchBtn.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                inchBtn.setTextColor(getResources().getColor(R.color.color_black));
            } else {
                inchBtn.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                inchBtn.setTextColor(getResources().getColor(R.color.color_white));
                mmBtn.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                mmBtn.setTextColor(getResources().getColor(R.color.color_black));
            }
        }

        // Tapping mm writes 0 and tapping inch below writes 1. These are the only two values this
        // row can produce.
        mmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.precipitationUnit = 0;
                if (rtl) {
                    mmBtn.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                } else {
                    mmBtn.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                }
                mmBtn.setTextColor(getResources().getColor(R.color.color_white));
                inchBtn.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                inchBtn.setTextColor(getResources().getColor(R.color.color_black));
            }
        });

        inchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.precipitationUnit = 1;
                if (rtl) {
                    inchBtn.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                } else {
                    inchBtn.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                }
                inchBtn.setTextColor(getResources().getColor(R.color.color_white));
                mmBtn.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                mmBtn.setTextColor(getResources().getColor(R.color.color_black));
            }
        });

        final TextView btnMetersSecond = findViewById(R.id.btn_meters_second);
        final TextView btnKilometersHour = findViewById(R.id.btn_kilometers_hour);
        final TextView btnMph = findViewById(R.id.btn_knots);
        // 0 is km/h, 1 is mph (the btn_knots button), 2 is m/s, as every reader shows them; any
        // other value highlights btn_knots. settings keeps the raw stored number until a tap.
        // Missing key defaults to 0.
        int windType = PreferenceHelper.getIntSPR("key_wind_speed_unit", this, 0);
        settings.windSpeedUnit = windType;

        // Exactly one of the three buttons ends up highlighted for any stored number. km/h uses
        // style_unit_center_setting in both directions, because only the two ends of the row get
        // the left and right drawables. Example: stored 2 in left-to-right gives btnMetersSecond
        // style_unit_setting_right and leaves km/h and btn_knots grey.
        if (rtl) {
            if (windType == 2) {
                btnMetersSecond.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                btnMetersSecond.setTextColor(getResources().getColor(R.color.color_white));
                btnKilometersHour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKilometersHour.setTextColor(getResources().getColor(R.color.color_black));
                btnMph.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMph.setTextColor(getResources().getColor(R.color.color_black));
            } else if (windType == 0) {
                btnKilometersHour.setBackground(getResources().getDrawable(R.drawable.style_unit_center_setting));
                btnKilometersHour.setTextColor(getResources().getColor(R.color.color_white));
                btnMetersSecond.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMetersSecond.setTextColor(getResources().getColor(R.color.color_black));
                btnMph.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMph.setTextColor(getResources().getColor(R.color.color_black));
            } else {
                btnMph.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                btnMph.setTextColor(getResources().getColor(R.color.color_white));
                btnMetersSecond.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMetersSecond.setTextColor(getResources().getColor(R.color.color_black));
                btnKilometersHour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKilometersHour.setTextColor(getResources().getColor(R.color.color_black));
            }
        } else {
            if (windType == 2) {
                btnMetersSecond.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                btnMetersSecond.setTextColor(getResources().getColor(R.color.color_white));
                btnKilometersHour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKilometersHour.setTextColor(getResources().getColor(R.color.color_black));
                btnMph.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMph.setTextColor(getResources().getColor(R.color.color_black));
            } else if (windType == 0) {
                btnKilometersHour.setBackground(getResources().getDrawable(R.drawable.style_unit_center_setting));
                btnKilometersHour.setTextColor(getResources().getColor(R.color.color_white));
                btnMetersSecond.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMetersSecond.setTextColor(getResources().getColor(R.color.color_black));
                btnMph.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMph.setTextColor(getResources().getColor(R.color.color_black));
            } else {
                btnMph.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                btnMph.setTextColor(getResources().getColor(R.color.color_white));
                btnMetersSecond.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMetersSecond.setTextColor(getResources().getColor(R.color.color_black));
                btnKilometersHour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKilometersHour.setTextColor(getResources().getColor(R.color.color_black));
            }
        }


        // Tapping m/s writes 2, matching the value that highlights it when the screen opens.
        btnMetersSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.windSpeedUnit = 2;
                if (rtl) {
                    btnMetersSecond.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                } else {
                    btnMetersSecond.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                }
                btnMetersSecond.setTextColor(getResources().getColor(R.color.color_white));
                btnKilometersHour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKilometersHour.setTextColor(getResources().getColor(R.color.color_black));
                btnMph.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMph.setTextColor(getResources().getColor(R.color.color_black));
            }
        });


        // Writes 0. There is no direction branch, because the centre drawable is the same in both
        // layouts.
        btnKilometersHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.windSpeedUnit = 0;
                btnKilometersHour.setBackground(getResources().getDrawable(R.drawable.style_unit_center_setting));
                btnKilometersHour.setTextColor(getResources().getColor(R.color.color_white));
                btnMetersSecond.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMetersSecond.setTextColor(getResources().getColor(R.color.color_black));
                btnMph.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMph.setTextColor(getResources().getColor(R.color.color_black));
            }
        });


        // Writes 1. Once tapped, any out-of-range stored number that was highlighted on this
        // button is replaced by 1 on save.
        btnMph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.windSpeedUnit = 1;
                if (rtl) {
                    btnMph.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                } else {
                    btnMph.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                }
                btnMph.setTextColor(getResources().getColor(R.color.color_white));
                btnMetersSecond.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMetersSecond.setTextColor(getResources().getColor(R.color.color_black));
                btnKilometersHour.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKilometersHour.setTextColor(getResources().getColor(R.color.color_black));
            }
        });

        final TextView btnHPa = findViewById(R.id.btn_hPa);
        final TextView btnMillimetersHg = findViewById(R.id.btn_mm_Hg);
        final TextView btnAtm = findViewById(R.id.btn_in_Hg);
        final TextView btnKpa = findViewById(R.id.btn_bar);
        // Unlike the other integer units, a missing pressure key defaults to 1, so hPa is
        // preselected. 0 is mmHg, 1 is hPa, 2 is atm (btn_in_Hg), anything else highlights btn_bar
        // (kPa), as every reader shows them.
        int pressure = PreferenceHelper.getIntSPR("key_pressure_unit", this, 1);
        // Pressure uses four buttons. Example: a stored 7 falls through to the last branch,
        // highlights btn_bar and is saved back as 7 unless a button is tapped, because taps can
        // only write 0 to 3.
        settings.pressureUnit = pressure;
        // hPa and the kPa button sit at the ends of the row and take left or right drawables by
        // direction. mmHg and atm sit inside the row and always take style_unit_center_setting.
        if (rtl) {
            if (pressure == 1) {
                btnHPa.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                btnHPa.setTextColor(getResources().getColor(R.color.color_white));
                btnMillimetersHg.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_black));
                btnAtm.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnAtm.setTextColor(getResources().getColor(R.color.color_black));
                btnKpa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKpa.setTextColor(getResources().getColor(R.color.color_black));
            } else if (pressure == 0) {
                btnMillimetersHg.setBackground(getResources().getDrawable(R.drawable.style_unit_center_setting));
                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_white));
                btnHPa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnHPa.setTextColor(getResources().getColor(R.color.color_black));
                btnAtm.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnAtm.setTextColor(getResources().getColor(R.color.color_black));
                btnKpa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKpa.setTextColor(getResources().getColor(R.color.color_black));
            } else if (pressure == 2) {
                btnAtm.setBackground(getResources().getDrawable(R.drawable.style_unit_center_setting));
                btnAtm.setTextColor(getResources().getColor(R.color.color_white));
                btnHPa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnHPa.setTextColor(getResources().getColor(R.color.color_black));
                btnMillimetersHg.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_black));
                btnKpa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKpa.setTextColor(getResources().getColor(R.color.color_black));
            } else {
                btnKpa.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                btnKpa.setTextColor(getResources().getColor(R.color.color_white));
                btnHPa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnHPa.setTextColor(getResources().getColor(R.color.color_black));
                btnMillimetersHg.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_black));
                btnAtm.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnAtm.setTextColor(getResources().getColor(R.color.color_black));
            }
        } else {
            if (pressure == 1) {
                btnHPa.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                btnHPa.setTextColor(getResources().getColor(R.color.color_white));
                btnMillimetersHg.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_black));
                btnAtm.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnAtm.setTextColor(getResources().getColor(R.color.color_black));
                btnKpa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKpa.setTextColor(getResources().getColor(R.color.color_black));
            } else if (pressure == 0) {
                btnMillimetersHg.setBackground(getResources().getDrawable(R.drawable.style_unit_center_setting));
                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_white));
                btnHPa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnHPa.setTextColor(getResources().getColor(R.color.color_black));
                btnAtm.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnAtm.setTextColor(getResources().getColor(R.color.color_black));
                btnKpa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKpa.setTextColor(getResources().getColor(R.color.color_black));
            } else if (pressure == 2) {
                btnAtm.setBackground(getResources().getDrawable(R.drawable.style_unit_center_setting));
                btnAtm.setTextColor(getResources().getColor(R.color.color_white));
                btnHPa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnHPa.setTextColor(getResources().getColor(R.color.color_black));
                btnMillimetersHg.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_black));
                btnKpa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKpa.setTextColor(getResources().getColor(R.color.color_black));
            } else {
                btnKpa.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                btnKpa.setTextColor(getResources().getColor(R.color.color_white));
                btnHPa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnHPa.setTextColor(getResources().getColor(R.color.color_black));
                btnMillimetersHg.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_black));
                btnAtm.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnAtm.setTextColor(getResources().getColor(R.color.color_black));
            }
        }

        // Tapping hPa writes 1, the same value a missing key defaults to, so a fresh install and
        // an explicit tap save the same number.
        btnHPa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.pressureUnit = 1;
                if (rtl) {
                    btnHPa.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                } else {
                    btnHPa.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                }
                btnHPa.setTextColor(getResources().getColor(R.color.color_white));
                btnMillimetersHg.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_black));
                btnAtm.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnAtm.setTextColor(getResources().getColor(R.color.color_black));
                btnKpa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKpa.setTextColor(getResources().getColor(R.color.color_black));
            }
        });

        // Writes 0. It uses the centre drawable with no direction branch, like atm below.
        btnMillimetersHg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.pressureUnit = 0;
                btnMillimetersHg.setBackground(getResources().getDrawable(R.drawable.style_unit_center_setting));

                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_white));
                btnHPa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnHPa.setTextColor(getResources().getColor(R.color.color_black));
                btnAtm.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnAtm.setTextColor(getResources().getColor(R.color.color_black));
                btnKpa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKpa.setTextColor(getResources().getColor(R.color.color_black));
            }
        });

        // Writes 2, the value that highlights btn_in_Hg when the screen opens.
        btnAtm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.pressureUnit = 2;
                btnAtm.setBackground(getResources().getDrawable(R.drawable.style_unit_center_setting));

                btnAtm.setTextColor(getResources().getColor(R.color.color_white));
                btnHPa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnHPa.setTextColor(getResources().getColor(R.color.color_black));
                btnMillimetersHg.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_black));
                btnKpa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnKpa.setTextColor(getResources().getColor(R.color.color_black));
            }
        });

        // Writes 3. A stored 3 is one of the numbers that fall into the last branch of the initial
        // paint, so it highlights this button again on the next visit.
        btnKpa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.pressureUnit = 3;
                if (rtl) {
                    btnKpa.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_right));
                } else {
                    btnKpa.setBackground(getResources().getDrawable(R.drawable.style_unit_setting_left));
                }
                btnKpa.setTextColor(getResources().getColor(R.color.color_white));
                btnHPa.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnHPa.setTextColor(getResources().getColor(R.color.color_black));
                btnMillimetersHg.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnMillimetersHg.setTextColor(getResources().getColor(R.color.color_black));
                btnAtm.setBackgroundColor(getResources().getColor(R.color.color_gray_E0E0E0));
                btnAtm.setTextColor(getResources().getColor(R.color.color_black));
            }
        });

        TextView btnDone = findViewById(R.id.btn_done);
        // The only path that saves. All writes run inside this one handler, after the launch of
        // MainActivity has been requested and before the screen finishes.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActivity only queues the launch, so the preference writes below still run
                // before this handler returns. The slide_left pair animates the change to
                // MainActivity.
                Intent intent = new Intent(getActivityContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_0, R.anim.slide_left_1);
                // Marks that the first settings pass has been completed and sets KEY_REMEMBER to
                // the text true. Both are written on every Done, not just the first.
                preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivityContext());
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getCurrentActivity());
                // The whole Settings object is saved here, and the same values are then written
                // again under the individual keys, because initViews reads only the individual
                // keys.
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getActivityContext());
                // Booleans are saved as text by string concatenation, giving exactly true or
                // false. These values round-trip through parseBoolean, and through the exact false
                // comparison used for distance, when initViews reads them back.
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getCurrentActivity());
                // isDistanceKm has no row on this screen, so it is saved as initViews read it. Lock
                // screen, notifications and the current location stay as the user set them.
                PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", settings.isDistanceKm + "", getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", getCurrentActivity());
                // The integer units are saved as settings holds them. An untouched row keeps
                // whatever number was stored, including numbers no button writes.
                PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, UnitSettingActivity.this);
                PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, UnitSettingActivity.this);
                PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, UnitSettingActivity.this);
                // All five registries are notified after every write above, so a listener that
                // reads these keys when notified gets the new values.
                AppState.homeRegistry.notifyListeners();
                AppState.hourlyRegistry.notifyListeners();
                AppState.dailyRegistry.notifyListeners();
                AppState.detailRegistry.notifyListeners();
                AppState.chartRegistry.notifyListeners();
                // Uses plain finish rather than closeScreen, so the slide_right exit transition is
                // not applied; the slide_left pair set after startActivity covers this exit.
                UnitSettingActivity.this.finish();
            }
        });

        // In right-to-left layouts each tab row gets an end margin on the right side.
        if (rtl) {
            // The cast needs the row's parent to be a LinearLayout, or it throws
            // ClassCastException. setMargins sets all four sides, so any left, top or bottom
            // margin from the layout is reset to 0.
            LinearLayout linearTabTemperature = findViewById(R.id.linear_tab_temperatures);
            LinearLayout.LayoutParams lpTemperature = (LinearLayout.LayoutParams) linearTabTemperature.getLayoutParams();
            // UtilsLib converts 16 dp to pixels for this device's density, so the gap looks the
            // same on every screen.
            lpTemperature.setMargins(0, 0, UtilsLib.convertDPtoPixel(this, 16), 0);
            // Setting the params back makes the view request a new layout with the changed margin.
            linearTabTemperature.setLayoutParams(lpTemperature);

            LinearLayout linearTabHourValue = findViewById(R.id.linear_tab_hour_value);
            LinearLayout.LayoutParams lpHourValue = (LinearLayout.LayoutParams) linearTabHourValue.getLayoutParams();
            lpHourValue.setMargins(0, 0, UtilsLib.convertDPtoPixel(this, 16), 0);
            linearTabHourValue.setLayoutParams(lpHourValue);

            LinearLayout linearTabInchValue = findViewById(R.id.linear_tab_inch_value);
            LinearLayout.LayoutParams lpInchValue = (LinearLayout.LayoutParams) linearTabInchValue.getLayoutParams();
            lpInchValue.setMargins(0, 0, UtilsLib.convertDPtoPixel(this, 16), 0);
            linearTabInchValue.setLayoutParams(lpInchValue);

            LinearLayout linearTabKnotsValue = findViewById(R.id.linear_tab_knots_value);
            LinearLayout.LayoutParams lpKnotsValue = (LinearLayout.LayoutParams) linearTabKnotsValue.getLayoutParams();
            lpKnotsValue.setMargins(0, 0, UtilsLib.convertDPtoPixel(this, 16), 0);
            linearTabKnotsValue.setLayoutParams(lpKnotsValue);

            LinearLayout linearTabKmHValue = findViewById(R.id.linear_tab_kmH_value);
            LinearLayout.LayoutParams lpKmHValue = (LinearLayout.LayoutParams) linearTabKmHValue.getLayoutParams();
            lpKmHValue.setMargins(0, 0, UtilsLib.convertDPtoPixel(this, 16), 0);
            linearTabKmHValue.setLayoutParams(lpKmHValue);
        }



    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Passes the container and the shared AppState.adViewSide value to AdHelper. It is reached
     * only from onCreate, when both the flag and the connection check pass.
     */
    private void loadAd() {
        AdHelper.loadBanner(adContainer, AppState.adViewSide);
    }

    /**
     * Synchronized, so two threads calling it at the same time enter closeScreen one after the
     * other. Like back and the toolbar arrow, it leaves without saving.
     */
    @Override
    public synchronized void finishSafely() {
        closeScreen();
    }

    /**
     * overridePendingTransition must follow finish directly for the hold and slide_right_1 pair to
     * apply to this exit. Nothing in settings is written here.
     */
    private void closeScreen() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_right_1);
    }

    @Override
    public void onItemSelected(View view, int position, boolean isSelected) {
        switch (view.getId()) {

            default:
                break;
        }
    }

    /**
     * Back is routed through closeScreen instead of the default handling, so it uses the same exit
     * animation and discards unsaved taps.
     */
    @Override
    public void onBackPressed() {
        closeScreen();
    }

}
