/*
 * Lets the user pick temperature, time-format, precipitation, wind-speed and pressure units, or
 * skips straight to MainActivity once a choice has been remembered. onCreate reads the reset flag
 * from the launching intent and may start the notification service. It then either lets
 * openMainIfRemembered forward and finish, or has setupViews build the toggle groups. Each group
 * copies its stored value into the shared settings object, paints the selected button and installs
 * click handlers that change only settings and the button styles. Nothing is persisted until the
 * confirm button writes every value to preferences, notifies the AppState caches and closes the
 * screen.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.analytics.AnalyticsHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.LocaleSettings;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.LocationNetwork;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.Settings;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.LocationDetector;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.UtilsLib;

public class SettingActivity extends BaseActivity {

    /**
     * Working copy of the choices, filled from preferences in setupViews and changed by the click
     * handlers. The confirm handler saves it whole under KEY_SETTINGS and also writes its fields
     * to separate keys, so both copies agree right after a confirm.
     */
    private Settings settings = new Settings();

    /**
     * True only when the launching intent carries key_resetting_unit set to true. It makes
     * onCreate skip the remembered-choice redirect, and it stops the confirm handler from forcing
     * KEY_CURRENT_LOCATION on.
     */
    private boolean resetting = false;

    int mTempUnitIndex = -1;
    int mPrecipUnitIndex = -1;
    int mWindUnitIndex = 0;
    int mPressureUnitIndex = 0;
    int mOtherUnitIndex = 0;
    /**
     * Instance used for the boolean keys; string, int and object keys go through static
     * PreferenceHelper methods instead.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Starts the screen service through NotificationSetting when either daily notification is on.
     * Any exception is printed and dropped, so onCreate continues to the redirect check.
     */
    private void updateNotificationSetting() {
        try {
            // Both reads default to true, so when neither key has been stored yet the service is
            // started.
            if (preferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION_MORNING", this, true) || preferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION_EVENING", this, true)) {
                NotificationSetting.startScreenService(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.init(this);

        // The layout is set before the redirect decision, so it is inflated even when the activity
        // finishes at once; setupViews relies on it being in place for its findViewById calls.
        setContentView(R.layout.activity_setting);

        // getExtras() is null when the activity is started without extras, and the resulting
        // NullPointerException is swallowed, leaving resetting false. A bundle without the key
        // also yields false.
        try {
            resetting = getIntent().getExtras().getBoolean("key_resetting_unit");
        } catch (Exception ex) {
        }

        // Called before the redirect check, so it runs on every creation, including those that
        // forward to MainActivity at once.
        updateNotificationSetting();

        // The || short-circuits. With resetting true, openMainIfRemembered is never called, so
        // there is neither a redirect nor a widget refresh and the form is always shown. Otherwise
        // the form is shown only when that method returns false, meaning this screen stayed open.
        if (resetting || !openMainIfRemembered()) {
            // Reached only on paths that keep this screen open; a redirect skips both this call
            // and the view setup.
            LocaleSettings.applyLocaleDefaults(this);
            setupViews();
        }
    }


    /**
     * Returns whether KEY_REMEMBER holds true, and acts on it. When true it launches MainActivity
     * and finishes this activity; when false it refreshes the widgets and leaves the caller to
     * build the form. The confirm handler stores the value as the string "true".
     * Boolean.parseBoolean gives false for null or any other text, so a missing key means the form
     * is shown.
     */
    private boolean openMainIfRemembered() {
        boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (remember) {
            Intent intent = new Intent(SettingActivity.this, MainActivity.class);
            // CLEAR_TOP removes any activities above an existing MainActivity in the task instead
            // of stacking a second copy on top of them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // When the launching intent carries KEY_LOCATION_WIDGET, its string value is copied to
            // the new intent along with KEY_HAS_WIDGET set to true. The null check covers launches
            // with no extras, where containsKey could not be called.
            if (getIntent().getExtras() != null &&
                    getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }

            // NO_ANIMATION suppresses the default launch animation, leaving the transition
            // requested below.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            // overridePendingTransition affects the transition started by the preceding
            // startActivity or finish, so it has to stay after them.
            overridePendingTransition(R.anim.settings_close_enter, R.anim.settings_close_exit);
        } else {
            // Only this path refreshes widgets; the redirect path does not, and neither does the
            // reset path, which never calls this method.
            WeatherUtils.refreshWidgets(getActivityContext());
        }

        return remember;
    }

    /**
     * Base handling runs first for every request type. Only replies to CURRENT_LOCATION_IP whose
     * text contains country_code are parsed here; other replies pass through untouched.
     */
    @Override
    public void onSuccess(RequestType requestType, String result, String url) {
        super.onSuccess(requestType, result, url);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && result.contains("country_code")) {
            try {
                Gson gson = new Gson();

                // Parsing goes in two steps, text to a JsonObject and then the tree to
                // LocationNetwork, so malformed text fails at the first step. Any such exception
                // is caught below and the reply is ignored.
                JsonObject jObject = gson.fromJson(result, JsonObject.class);
                LocationNetwork location = gson.fromJson(jObject, new TypeToken<LocationNetwork>() {
                }.getType());
                String countryCode = location.country_code;
            } catch (Exception ex) {

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new LocationDetector is built on every resume, so detection runs again each time the
        // screen returns to the foreground, not only on first creation.
        new LocationDetector(this).detectLocation(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Runs the base finish first, then applies the close transition, so this exit uses the same
     * animation as Back and the confirm button.
     */
    @Override
    protected synchronized void finishSafely() {
        super.finishSafely();

        overridePendingTransition(R.anim.settings_close_enter, R.anim.settings_close_exit);
    }


    /**
     * Same close transition as finishSafely, requested right after the base handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.settings_close_enter, R.anim.settings_close_exit);
    }


    /**
     * Builds five groups from the inflated layout. Each one reads its stored value, copies it into
     * settings, paints the selected button and attaches click handlers. A selected button gets a
     * shaped drawable and the selected text color. Every other button in its group gets the plain
     * background color, which replaces any drawable, and the normal text color. Handlers only
     * restyle their group and set one settings field, so leaving without confirm saves nothing.
     * setContentView must have run first. The method ends by adjusting row margins in RTL.
     */
    public void setupViews() {
        //          Temperature
        final TextView mCButton = (TextView) findViewById(R.id.setting_btn_celsius);
        final TextView mFButton = (TextView) findViewById(R.id.setting_btn_fahrenheit);
        // KEY_FAHRENHEIT_TEMPERATURE is stored as text, and a missing key parses as false, so
        // Celsius starts selected. parseBoolean never returns null, so unboxing in the tests below
        // cannot throw.
        Boolean isFahrenheitTemperature = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        settings.isTemperatureF = isFahrenheitTemperature;
        // Distance has no control here: it keeps the stored choice, km when none is stored.
        settings.isDistanceKm = !"false".equals(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", this));
        // Read once and captured by every click handler below, so all styling on this screen uses
        // the direction found here.
        final boolean rtl = WeatherUtils.isRtl(this);
        // In RTL the edge drawables swap. The first button of a group uses R.drawable.unit_button_right in RTL and
        // R.drawable.unit_button_left in LTR, and the last button the reverse. This keeps each edge shape on the
        // side where the button is drawn.
        if (rtl) {
            // The initial painting mirrors what the Celsius and Fahrenheit handlers do, so the
            // screen opens looking as if the stored choice had just been clicked.
            if (!isFahrenheitTemperature) {
                mCButton.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                mCButton.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                // setBackgroundColor swaps the whole background for a flat color, which is how an
                // earlier selection loses its edge shape.
                mFButton.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                mFButton.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else {
                mFButton.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                mFButton.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                mCButton.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                mCButton.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        } else {
            if (!isFahrenheitTemperature) {
                mCButton.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                mCButton.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                mFButton.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                mFButton.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else {
                mFButton.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                mFButton.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                mCButton.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                mCButton.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        }

        // Selecting Celsius sets the flag and repaints both buttons. The drawable matches the
        // initial painting, right edge in RTL and left in LTR, so a click and a fresh start look
        // the same.
        mCButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.isTemperatureF = false;
                if (rtl) {
                    mCButton.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                } else {
                    mCButton.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                }
                mCButton.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                mFButton.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                mFButton.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });


        // Fahrenheit is the last button of the group, so it gets the opposite edge from Celsius:
        // left in RTL, right in LTR.
        mFButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.isTemperatureF = true;
                if (rtl) {
                    mFButton.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                } else {
                    mFButton.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                }
                mFButton.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                mCButton.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                mCButton.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });
        //          TIME
        final TextView btn12 = (TextView) findViewById(R.id.setting_btn_12h);
        final TextView btn24 = (TextView) findViewById(R.id.setting_btn_24h);
        // A missing KEY_FORMAT_TIME_12H parses as false, so 24-hour time starts selected.
        Boolean isTimeFormat12 = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
        settings.isTimeFormat12 = isTimeFormat12;

        if (rtl) {
            if (isTimeFormat12) {
                btn12.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                btn12.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btn24.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btn24.setTextColor(getResources().getColor(R.color.unit_button_text_normal));

            } else {
                btn24.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                btn24.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btn12.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btn12.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        } else {
            if (isTimeFormat12) {
                btn12.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                btn12.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btn24.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btn24.setTextColor(getResources().getColor(R.color.unit_button_text_normal));

            } else {
                btn24.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                btn24.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btn12.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btn12.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        }

        // Only this handler and the one for btn24 change settings.isTimeFormat12; the confirm
        // handler writes the flag back as "true" or "false".
        btn12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.isTimeFormat12 = true;
                if (rtl) {
                    btn12.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                } else {
                    btn12.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                }
                btn12.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btn24.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btn24.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });


        // 24-hour is the last button in its group, so it takes the left shape in RTL and the right
        // in LTR, the reverse of btn12.
        btn24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.isTimeFormat12 = false;
                if (rtl) {
                    btn24.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                } else {
                    btn24.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                }
                btn24.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btn12.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btn12.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });
        //          Precipitation unit
        final TextView btnP0 = (TextView) findViewById(R.id.setting_btn_precip_mm);
        final TextView btnP1 = (TextView) findViewById(R.id.setting_btn_precip_inch);
        // Stored as an int with default 0, so btnP0 (id setting_btn_precip_mm) is selected when
        // nothing is stored. Any other stored value highlights btnP1, while settings keeps the raw
        // value until a button is clicked. For example, a stored 5 shows btnP1 selected and is
        // written back as 5 on confirm if left untouched.
        int precipitationIndex = PreferenceHelper.getIntSPR("key_precipitation_unit", this, 0);
        settings.precipitationUnit = precipitationIndex;

        if (rtl) {
            if (precipitationIndex == 0) {
                btnP0.setBackground(getResources().getDrawable(R.drawable.unit_button_right));

                btnP0.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnP1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnP1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else {
                btnP1.setBackground(getResources().getDrawable(R.drawable.unit_button_left));

                btnP1.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnP0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnP0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        } else {
            if (precipitationIndex == 0) {
                btnP0.setBackground(getResources().getDrawable(R.drawable.unit_button_left));

                btnP0.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnP1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnP1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else {
                btnP1.setBackground(getResources().getDrawable(R.drawable.unit_button_right));

                btnP1.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnP0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnP0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        }

        btnP0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.precipitationUnit = 0;
                if (rtl) {
                    btnP0.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                } else {
                    btnP0.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                }
                btnP0.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnP1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnP1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });


        // btnP1 sets index 1. Together with btnP0, these are the only values a click can produce;
        // the initial read can pass other numbers through.
        btnP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.precipitationUnit = 1;
                if (rtl) {
                    btnP1.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                } else {
                    btnP1.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                }
                btnP1.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnP0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnP0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });
        //          Wind Speed unit
        final TextView btnW0 = (TextView) findViewById(R.id.setting_btn_wind_kmh);
        final TextView btnW1 = (TextView) findViewById(R.id.setting_btn_wind_mph);
        final TextView btnW2 = (TextView) findViewById(R.id.setting_btn_wind_ms);
        // Default 0 selects btnW0, and index 1 selects btnW1. Every other value falls to the last
        // branch and highlights btnW2, while settings keeps the stored number unchanged until a
        // click.
        int windSpeedIndex = PreferenceHelper.getIntSPR("key_wind_speed_unit", this, 0);
        settings.windSpeedUnit = windSpeedIndex;

        if (rtl) {
            if (windSpeedIndex == 0) {
                btnW0.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                btnW0.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnW1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnW2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else if (windSpeedIndex == 1) {
                // Middle buttons use R.drawable.unit_button_center in both directions. That is why the click handler
                // for btnW1 has no RTL branch.
                btnW1.setBackground(getResources().getDrawable(R.drawable.unit_button_center));
                btnW1.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnW0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnW2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else {
                btnW2.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                btnW2.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnW0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnW1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        } else {
            if (windSpeedIndex == 0) {
                btnW0.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                btnW0.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnW1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnW2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else if (windSpeedIndex == 1) {
                btnW1.setBackground(getResources().getDrawable(R.drawable.unit_button_center));
                btnW1.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnW0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnW2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else {
                btnW2.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                btnW2.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnW0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnW1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        }

        // Each handler writes the index that matches its position: btnW0 is 0, btnW1 is 1 and
        // btnW2 is 2, the same numbers the initial painting tests.
        btnW0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.windSpeedUnit = 0;
                if (rtl) {
                    btnW0.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                } else {
                    btnW0.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                }
                btnW0.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnW1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnW2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });


        btnW1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.windSpeedUnit = 1;
                btnW1.setBackground(getResources().getDrawable(R.drawable.unit_button_center));
                btnW1.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnW0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnW2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });


        btnW2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.windSpeedUnit = 2;
                if (rtl) {
                    btnW2.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                } else {
                    btnW2.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                }
                btnW2.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnW0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnW1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnW1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });
        //          Pressure unit
        final TextView btnPre0 = (TextView) findViewById(R.id.setting_btn_pressure_mmhg);
        final TextView btnPre1 = (TextView) findViewById(R.id.setting_btn_pressure_hpa);
        final TextView btnPre2 = (TextView) findViewById(R.id.setting_btn_pressure_atm);
        final TextView btnPre3 = (TextView) findViewById(R.id.setting_btn_pressure_kpa);
        // Unlike the other int keys, the default is 1, so btnPre1 (id setting_btn_pressure_hpa)
        // starts selected when nothing is stored. Values 0 to 2 select the matching button.
        // Anything else, such as 3 or a stray 7, falls to the last branch and highlights btnPre3.
        int pressIndex = PreferenceHelper.getIntSPR("key_pressure_unit", this, 1);
        settings.pressureUnit = pressIndex;

        if (rtl) {
            if (pressIndex == 0) {
                btnPre0.setBackground(getResources().getDrawable(R.drawable.unit_button_right));

                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre3.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else if (pressIndex == 1) {
                // Both inner buttons of this four-button row use the center drawable in either
                // direction. So only btnPre0 and btnPre3 change shape with RTL, and the handlers
                // for btnPre1 and btnPre2 have no direction branch.
                btnPre1.setBackground(getResources().getDrawable(R.drawable.unit_button_center));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre3.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else if (pressIndex == 2) {
                btnPre2.setBackground(getResources().getDrawable(R.drawable.unit_button_center));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre3.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else {
                btnPre3.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        } else {
            if (pressIndex == 0) {
                btnPre0.setBackground(getResources().getDrawable(R.drawable.unit_button_left));

                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre3.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else if (pressIndex == 1) {
                btnPre1.setBackground(getResources().getDrawable(R.drawable.unit_button_center));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre3.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else if (pressIndex == 2) {
                btnPre2.setBackground(getResources().getDrawable(R.drawable.unit_button_center));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre3.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            } else {
                btnPre3.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        }

        // Handler indices follow button order, 0 for btnPre0 through 3 for btnPre3, matching the
        // values the initial painting tests.
        btnPre0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.pressureUnit = 0;
                if (rtl) {
                    btnPre0.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                } else {
                    btnPre0.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                }
                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre3.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });


        btnPre1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.pressureUnit = 1;
                btnPre1.setBackground(getResources().getDrawable(R.drawable.unit_button_center));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre3.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });


        btnPre2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.pressureUnit = 2;
                btnPre2.setBackground(getResources().getDrawable(R.drawable.unit_button_center));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre3.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });

        btnPre3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.pressureUnit = 3;
                if (rtl) {
                    btnPre3.setBackground(getResources().getDrawable(R.drawable.unit_button_left));
                } else {
                    btnPre3.setBackground(getResources().getDrawable(R.drawable.unit_button_right));
                }
                btnPre3.setTextColor(getResources().getColor(R.color.unit_button_text_selected));
                btnPre0.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre0.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre1.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre1.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
                btnPre2.setBackgroundColor(getResources().getColor(R.color.unit_button_bg_normal));
                btnPre2.setTextColor(getResources().getColor(R.color.unit_button_text_normal));
            }
        });

        // Save settings
        final TextView confirmSettings = (TextView) findViewById(R.id.setting_confirm);
        // Order matters here. MainActivity is started first with the open transition, then every
        // value is written, the AppState caches are notified, and this activity finishes with the
        // close transition. startActivity only queues the launch, and MainActivity is created
        // after this handler returns, so every write call below has returned before then. This
        // intent carries no flags, unlike the redirect in openMainIfRemembered.
        confirmSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivityContext(), MainActivity.class);
                startActivity(intent);
                // Must follow startActivity directly, since it sets the animation for the
                // transition that call started.
                SettingActivity.this.overridePendingTransition(R.anim.settings_open_enter, R.anim.settings_open_exit);

                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivityContext());
                // Stored as the string "true", the form openMainIfRemembered parses, so later
                // launches without the reset flag go straight to MainActivity.
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getCurrentActivity());
                // The object copy and the separate keys below are written from the same settings
                // instance in one pass, so they hold the same units when this handler ends.
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getActivityContext());
                // Concatenation with an empty string yields "true" or "false". For example,
                // isTimeFormat12 true becomes "true", which Boolean.parseBoolean in setupViews
                // reads back as true.
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getCurrentActivity());
                // Distance has no control on this screen; it is saved as setupViews read it. Lock
                // screen and the notifications are left as the user set them.
                PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", settings.isDistanceKm + "", getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", getCurrentActivity());
                // The first run switches the current location on; a reset keeps the user's choice.
                if (!resetting) preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());
                // These keys match the ones setupViews reads, with defaults 0, 0 and 1, so a saved
                // choice comes back as the selected button on the next reset visit.
                PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, SettingActivity.this);
                // This is the last unit write. The cache notifications below come after every
                // write, so any listener that reads preferences in response sees the new choices.
                PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, SettingActivity.this);

                // Clear cached weather data
                AppState.ForecastCache.notifyListeners();
                AppState.CurrentWeatherCache.notifyListeners();
                AppState.HourlyCache.notifyListeners();
                AppState.DailyCache.notifyListeners();
                AppState.AlertCache.notifyListeners();
                // Finishing takes this screen off the back stack, so Back from MainActivity does
                // not return here.
                SettingActivity.this.finish();
                SettingActivity.this.overridePendingTransition(R.anim.settings_close_enter, R.anim.settings_close_exit);
            }
        });


        // In RTL, the rows get their margin at the end side
        if (rtl) {

            // Each cast needs the row's parent to be a LinearLayout; any other parent type throws
            // ClassCastException. setMargins replaces all four margins: left, top and bottom
            // become 0 and right becomes 16 dp converted to pixels, discarding whatever the layout
            // file set.
            LinearLayout llTemp = (LinearLayout) findViewById(R.id.setting_row_temperature);
            LinearLayout.LayoutParams paramsTemp = (LinearLayout.LayoutParams) llTemp.getLayoutParams();
            paramsTemp.setMargins(0, 0, UtilsLib.convertDPtoPixel(this, 16), 0);
            // Passing the params back through setLayoutParams makes the row request a new layout.
            // Changing the params object alone would leave the row where it was.
            llTemp.setLayoutParams(paramsTemp);


            // The same margin change repeats for the wind, distance, time and pressure rows,
            // giving all five rows identical values.
            LinearLayout llWind = (LinearLayout) findViewById(R.id.setting_row_wind);
            LinearLayout.LayoutParams paramsWind = (LinearLayout.LayoutParams) llWind.getLayoutParams();
            paramsWind.setMargins(0, 0, UtilsLib.convertDPtoPixel(this, 16), 0);
            llWind.setLayoutParams(paramsWind);

            LinearLayout llDistance = (LinearLayout) findViewById(R.id.setting_row_distance);
            LinearLayout.LayoutParams paramsDistance = (LinearLayout.LayoutParams) llDistance.getLayoutParams();
            paramsDistance.setMargins(0, 0, UtilsLib.convertDPtoPixel(this, 16), 0);
            llDistance.setLayoutParams(paramsDistance);

            LinearLayout llTime = (LinearLayout) findViewById(R.id.setting_row_time);
            LinearLayout.LayoutParams paramsTime = (LinearLayout.LayoutParams) llTime.getLayoutParams();
            paramsTime.setMargins(0, 0, UtilsLib.convertDPtoPixel(this, 16), 0);
            llTime.setLayoutParams(paramsTime);

            LinearLayout llPressure = (LinearLayout) findViewById(R.id.setting_row_pressure);
            LinearLayout.LayoutParams paramsPressure = (LinearLayout.LayoutParams) llPressure.getLayoutParams();
            paramsPressure.setMargins(0, 0, UtilsLib.convertDPtoPixel(this, 16), 0);
            llPressure.setLayoutParams(paramsPressure);


        }

    }


}
