package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities;

import static com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils.formatNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.StandInServer;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.HourlyListAdapter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.WeatherPagerAdapter2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.WeatherDetailPopup;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataHour;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherDataLoader;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.ScreenService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Supplier;

/** The settings screens: first run and its forwarding, units, theme, daily notification times. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Rule
    public StandInServer stand = new StandInServer();

    /**
     * One application for every screen built in a test, so preferences stored by one screen are
     * read by the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper prefs = new PreferenceHelper();

    /**
     * A button counts as chosen when its text color equals the given color resource; the first-run
     * and unit screens use different colors.
     */
    private static boolean selected(Activity screen, int id, int color) {
        return ((TextView) screen.findViewById(id)).getCurrentTextColor() == screen.getColor(color);
    }

    /**
     * Consumes started-service intents until it finds the class or the list runs out. Intents it
     * reads are gone, so a later call sees only later starts.
     */
    private boolean started(Class<?> service) {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(service.getName())) return true;
        }
        return false;
    }

    /**
     * Depth-first, one line per TextView, in child order.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    @Test
    public void firstRunShowsLocaleDefaultsConfirmStoresChoicesAndLaterLaunchesForward() {
        SettingActivity first = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Merely building the first-run screen starts ScreenService.
        assertTrue(started(ScreenService.class));
        // en_US: the United States' own defaults, °F, 12 h, in, mph, kPa
        for (int id : new int[]{R.id.setting_btn_fahrenheit, R.id.setting_btn_12h, R.id.setting_btn_precip_inch,
                R.id.setting_btn_wind_mph, R.id.setting_btn_pressure_kpa}) {
            assertTrue(selected(first, id, R.color.unit_button_text_selected));
        }
        // Picks the other button of each pair, so each stored value differs from the locale
        // default.
        for (int id : new int[]{R.id.setting_btn_celsius, R.id.setting_btn_24h, R.id.setting_btn_precip_mm,
                R.id.setting_btn_wind_kmh, R.id.setting_btn_pressure_atm}) {
            first.findViewById(id).performClick();
        }
        first.findViewById(R.id.setting_confirm).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
        assertEquals(R.anim.settings_close_enter, shadowOf(first).getPendingTransitionEnterAnimationResourceId());
        // Temperature and time format are stored as the strings true and false, the other units as
        // indexes. The default of 1 in each read shows that a value was really written: mm and
        // km/h give 0, atm gives 2.
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        assertEquals(0, PreferenceHelper.getIntSPR("key_precipitation_unit", app, 1));
        assertEquals(0, PreferenceHelper.getIntSPR("key_wind_speed_unit", app, 1));
        assertEquals(2, PreferenceHelper.getIntSPR("key_pressure_unit", app, 1));
        // Confirm also turns current location on.
        assertTrue(prefs.getBooleanSPR("KEY_CURRENT_LOCATION", app));

        Intent fromWidget = new Intent(app, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "Lyon, France");
        // Only create runs: once first run is done, a launch that carries the widget's place goes
        // straight on to main, passing that place and KEY_HAS_WIDGET.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, fromWidget).create().get();
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Lyon, France", main.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(main.getBooleanExtra("KEY_HAS_WIDGET", false));
        assertTrue(again.isFinishing());
    }

    @Test
    public void unitSettingsDoneStoresAndOpensMainBackDiscards() {
        UnitSettingActivity units = Robolectric.buildActivity(UnitSettingActivity.class).setup().get();
        units.findViewById(R.id.btn_fahrenheit).performClick();
        units.findViewById(R.id.btn_in_Hg).performClick();
        units.findViewById(R.id.btn_done).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(units).getNextStartedActivity().getComponent().getClassName());

        units = Robolectric.buildActivity(UnitSettingActivity.class).setup().get();
        // Reopening shows the stored choices as selected, in white.
        assertTrue(selected(units, R.id.btn_fahrenheit, R.color.color_white));
        assertTrue(selected(units, R.id.btn_in_Hg, R.color.color_white));
        units.findViewById(R.id.btn_centigrade).performClick();
        units.findViewById(R.id.btn_hPa).performClick();
        // Back discards the centigrade and hPa clicks; the stored values stay those from the
        // previous done.
        units.onBackPressed();
        assertTrue(units.isFinishing());
        assertNull(shadowOf(units).getNextStartedActivity());
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals(2, PreferenceHelper.getIntSPR("key_pressure_unit", app, 1));

        units = Robolectric.buildActivity(UnitSettingActivity.class).setup().get();
        units.findViewById(R.id.btn_centigrade).performClick();
        units.findViewById(R.id.btn_kilometers_hour).performClick();
        units.findViewById(R.id.btn_hPa).performClick();
        units.findViewById(R.id.btn_done).performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        // On this screen hPa is stored as index 1.
        assertEquals(1, PreferenceHelper.getIntSPR("key_pressure_unit", app, 1));

        Address paris = new Address("Paris, France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addDataBase(app, paris);
        // Main is built from the intent that done started, with Paris saved, and must show km/h
        // and Celsius.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(units).getNextStartedActivity()).setup().get();
        // Advances 400 ms before polling, so work the screen posted with a delay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewPager pager = main.findViewById(R.id.vp);
        // Read anew on every call, so each check sees the fragment that is current at that moment.
        Supplier<View> page = () -> ((WeatherPagerAdapter2) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        StandInServer.idleUntil(() -> ((TextView) page.get().findViewById(R.id.textView3)).getText().length() > 0);
        assertTrue(((TextView) page.get().findViewById(R.id.textView8)).getText().toString().endsWith(" km/h"));
        assertTrue(((TextView) page.get().findViewById(R.id.textView22)).getText().toString().endsWith("C"));
    }

    @Test
    public void applyChangesTheBackgroundOfOpenScreens() {
        NotificationSetting times = Robolectric.buildActivity(NotificationSetting.class).setup().get();
        UnitSettingActivity units = Robolectric.buildActivity(UnitSettingActivity.class).setup().get();
        ChanceThemeActivity theme = Robolectric.buildActivity(ChanceThemeActivity.class).setup().get();
        GridView grid = theme.findViewById(R.id.gridview);
        ((ViewGroup) grid.getAdapter().getView(4, null, grid)).getChildAt(0).performClick();
        theme.findViewById(R.id.txtApply).performClick();
        assertEquals(4, PreferenceHelper.getIntSPR("key_chance_interface_unit", app, 1));
        // Screens opened before apply change their background as well: the notification screen to
        // cloudy and the unit screen to background_interface_4.
        assertEquals(app.getColor(R.color.cloudy), ((ColorDrawable) times.findViewById(R.id.content_frame).getBackground()).getColor());
        assertEquals(app.getColor(R.color.background_interface_4), ((ColorDrawable) units.findViewById(R.id.layout).getBackground()).getColor());
        assertTrue(theme.isFinishing());
    }

    @Test
    public void dailySwitchesAreKeptAndStartOrStopScreenService() {
        NotificationSetting times = Robolectric.buildActivity(NotificationSetting.class).setup().get();
        ToggleButton morning = times.findViewById(R.id.morningToggle);
        ToggleButton evening = times.findViewById(R.id.eveningToggle);
        // Both switches start out on.
        assertTrue(morning.isChecked() && evening.isChecked());
        morning.performClick();
        evening.performClick();
        // With both switches off, ScreenService has been stopped.
        assertEquals(ScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        started(Object.class); // drains the list of started services
        morning.performClick();
        // Turning one switch back on starts it again.
        assertTrue(started(ScreenService.class));

        times = Robolectric.buildActivity(NotificationSetting.class).setup().get();
        // A new screen shows the stored states: morning on, evening off.
        assertTrue(((ToggleButton) times.findViewById(R.id.morningToggle)).isChecked());
        assertFalse(((ToggleButton) times.findViewById(R.id.eveningToggle)).isChecked());
    }

    /** Each key_wind_speed_unit / key_pressure_unit index has one meaning: the picked button's unit is what the readers show. */
    @Test
    public void pickedUnitIsTheUnitThePopupAndListsShow() {
        String[] got = new String[1];
        // Fetches the Paris forecast straight from the loader. onError sets an empty string, so
        // the wait also ends on failure.
        new WeatherDataLoader(new WeatherListener() {
            public void onSuccess(RequestType type, String result, String tag) { got[0] = result; }
            public void onError(RequestType type, int code, String message) { got[0] = ""; }
        }).getWeatherData(48.8566, 2.3522, 0);
        StandInServer.idleUntil(() -> got[0] != null);
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(got[0]);
        // The first day and first hour feed both readers for every unit pick.
        DataDay day = weather.getDaily().getData().get(0);
        DataHour hour = weather.getHourly().getData().get(0);
        Activity host = Robolectric.buildActivity(NotificationSetting.class).setup().get();

        // Four wind and pressure pairs. Each button's label is read as the unit string the readers
        // must print.
        int[][] picks = {{R.id.btn_kilometers_hour, R.id.btn_hPa}, {R.id.btn_knots, R.id.btn_mm_Hg},
                {R.id.btn_meters_second, R.id.btn_in_Hg}, {R.id.btn_meters_second, R.id.btn_bar}};
        for (int[] pick : picks) {
            UnitSettingActivity units = Robolectric.buildActivity(UnitSettingActivity.class).setup().get();
            String wind = ((TextView) units.findViewById(pick[0])).getText().toString();
            String pressure = ((TextView) units.findViewById(pick[1])).getText().toString();
            units.findViewById(pick[0]).performClick();
            units.findViewById(pick[1]).performClick();
            units.findViewById(R.id.btn_done).performClick();

            new WeatherDetailPopup().showDailyDetails(host, day, 2, 0, "EEE");
            String popup = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(popup, popup.contains(windValue(wind, day.getWindSpeed()) + " " + wind));
            assertTrue(popup, popup.contains(pressureValue(pressure, day.getPressure()) + " " + pressure));

            // One hourly row, built directly by the adapter with this hour as its only item.
            View row = new HourlyListAdapter(host, new ArrayList<>(Collections.singletonList(hour)), "", 0, false, true, false)
                    .getView(0, null, new FrameLayout(host));
            String list = texts(row);
            // The hourly row writes mph as mi/h, while the popup keeps mph.
            assertTrue(list, list.contains(windValue(wind, hour.getWindSpeed()) + " " + (wind.equals("mph") ? "mi/h" : wind)));
            assertTrue(list, list.contains(pressureValue(pressure, hour.getPressure()) + " " + pressure));
        }
    }

    /** The forecast gives mph and hPa. */
    private static String windValue(String unit, double mph) {
        // km/h multiplies by 1.609344 and m/s by 0.44704; any other label keeps the value. For
        // example, 10 mph gives 16.09344, rounded to 16 km/h, or 4.4704, rounded to 4 m/s.
        double value = unit.equals("km/h") ? mph * 1.609344 : unit.equals("m/s") ? mph * 0.44704 : mph;
        return formatNumber(Math.round(value));
    }

    private static String pressureValue(String unit, double hPa) {
        switch (unit) {
            // Three decimals through String.format in the default locale. For example, 1013 hPa
            // gives 759.812 mmHg, 1.000 atm or 101.300 kPa; any other label gets the rounded hPa
            // figure through formatNumber.
            case "mmHg": return String.format("%.3f", hPa * 0.7500616);
            case "atm": return String.format("%.3f", hPa * 0.000987);
            case "kPa": return String.format("%.3f", hPa * 0.1);
            default: return formatNumber(Math.round(hPa));
        }
    }

    @Test
    public void confirmAndDoneKeepDistanceLockNotificationAndPlaceChoices() {
        // First run is confirmed first, so the later screens run as repeat visits.
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.setting_confirm).performClick();
        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", app); // miles, from the drawer
        prefs.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        prefs.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        prefs.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);

        // key_resetting_unit reopens the first-run screen to reset units. Its confirm, and then
        // the unit screen's done, must leave the distance, lock screen, notification and place
        // keys as they were set above.
        Intent reset = new Intent(app, SettingActivity.class).putExtra("key_resetting_unit", true);
        Robolectric.buildActivity(SettingActivity.class, reset).setup().get().findViewById(R.id.setting_confirm).performClick();
        Robolectric.buildActivity(UnitSettingActivity.class).setup().get().findViewById(R.id.btn_done).performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_KM_DISTANCE", app));
        assertTrue(prefs.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertTrue(prefs.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertFalse(prefs.getBooleanSPR("KEY_CURRENT_LOCATION", app));
    }
}
