package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SettingActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.DailyListFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.HourlyForecastFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.HourlyListFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.WeatherFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A saved place's page (London) against the stand-in, then its detail popups, list screens and one day hour by hour. */
@RunWith(RobolectricTestRunner.class)
public class WeatherDetailsTest {
    @Rule
    public StandInServer stand = new StandInServer();
    private MainActivity main;
    /**
     * London's loaded WeatherFragment view, set by openPage; it stays null until then, so every
     * helper that reads it needs openPage first.
     */
    private View page;

    private void openPage() {
        // Settings is built first because its confirm stores the units and starts MainActivity;
        // main is then built from that started intent.
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_btn_wind_kmh).performClick(); // en_US gives mph and kPa
        settings.findViewById(R.id.setting_btn_pressure_hpa).performClick();
        settings.findViewById(R.id.setting_confirm).performClick();
        Address london = new Address("London, UK", false);
        london.setGeometry(new Geometry(new Location(51.5074, -0.1278)));
        Preference.addDataBase(settings, london);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        StandInServer.idleUntil(() -> loadedPage(null) != null); // the page the app opens on
        // page stays null only when the page opened on is not London's, and then the pager is
        // searched for it.
        if ((page = loadedPage("London, UK")) == null) {
            // A swipe to London's own page (not the wrap-around copy at 0); the pager refreshes it 300 ms later.
            ViewPager pager = main.getViewPager();
            // Starts at 1 when there are several items and at 0 when there is one. For example, a
            // count of 3 checks positions 1 and 2.
            for (int i = pager.getAdapter().getCount() > 1 ? 1 : 0; i < pager.getAdapter().getCount(); i++) {
                if (london(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i))) {
                    pager.setCurrentItem(i, false);
                    break;
                }
            }
            // Advances 500 ms, past the pager's delayed refresh, before waiting on the network
            // result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StandInServer.idleUntil(() -> (page = loadedPage("London, UK")) != null);
        }
    }

    /**
     * Returns the first WeatherFragment view whose trimmed summary is non-empty. A null place
     * accepts any page; any non-null place selects through london, which always compares against
     * London, UK.
     */
    private View loadedPage(String place) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WeatherFragment && (place == null || london(f)) && f.getView() != null
                    && text(f.getView(), R.id.summary_text).length() > 0) {
                return f.getView();
            }
        }
        return null;
    }

    private static boolean london(Fragment f) {
        // Matches the formatted address in the fragment's Address argument exactly.
        return f instanceof WeatherFragment && ((Address) f.getArguments().getSerializable("Address")).getFormatted_address().equals("London, UK");
    }

    private static String text(View root, int id) {
        // Trimmed, so text made only of whitespace counts as empty in loadedPage.
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    /**
     * Clicks a page control, takes the latest dialog, and returns its root view after dismissing
     * it. The root is found through detail_wind_speed, so it only works for dialogs that contain
     * that view.
     */
    private View popup(int id) {
        page.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(R.id.detail_wind_speed).getRootView();
        dialog.dismiss();
        // Runs the work queued by the dismissal, so the next click starts with no dialog showing.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Runs pending fragment transactions, then asserts that content_frame holds the given type; a
     * failure message names the fragment actually found.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(f), type.isInstance(f));
        return type.cast(f);
    }

    private void back() {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back must pop the list screen and leave content_frame empty.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    private View dayBar(int position) {
        RecyclerView bars = page.findViewById(R.id.daily_bar_recycler);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
        // visible days can be tapped.
        return bars.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container);
    }

    @Test
    public void popupsShowThePageFiguresInTheChosenUnits() {
        openPage();
        View today = popup(R.id.today_layout);
        // The today popup must repeat the page's own temperature and wind figures exactly.
        assertEquals(text(page, R.id.textView44), text(today, R.id.detail_temperature));
        assertEquals(text(page, R.id.textView55), text(today, R.id.detail_wind_speed));
        assertTrue(text(today, R.id.detail_wind_speed).endsWith(" km/h"));
        // A grouped integer in hPa, for example 1,013 hPa.
        assertTrue(text(today, R.id.detail_pressure), text(today, R.id.detail_pressure).matches("\\d{1,3}(,\\d{3})* hPa"));
        // The tomorrow and info popups are checked against the page's tomorrow and current
        // temperature views.
        assertEquals(text(page, R.id.textView45), text(popup(R.id.tomorrow_layout), R.id.detail_temperature));
        assertEquals(text(page, R.id.textView3), text(popup(R.id.info_image), R.id.detail_temperature));

        // Index 1 of each key: mph (the forecast's own unit, so km/h = mph / 0.62137) and hPa -> mmHg at index 0.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, main);
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, main);
        View again = popup(R.id.today_layout);
        String mph = text(again, R.id.detail_wind_speed);
        assertTrue(mph, mph.endsWith(" mph"));
        // The first popup's km/h value is the reference. The mph figure divided by 0.62137 must
        // lie within 1.5 of it, which allows for rounding on both sides. For example, 10 mph gives
        // 16.09, so a shown 15 or 17 km/h passes.
        long kmh = Long.parseLong(text(today, R.id.detail_wind_speed).split(" ")[0]);
        assertTrue(mph + " vs " + kmh, Math.abs(Long.parseLong(mph.split(" ")[0]) / 0.62137 - kmh) <= 1.5);
        // mmHg has a point or comma followed by exactly three digits.
        assertTrue(text(again, R.id.detail_pressure).matches("\\d+[.,]\\d{3} mmHg"));
    }

    @Test
    public void listScreensShowThePlacesHoursAndDays() {
        openPage();
        page.findViewById(R.id.info_hourly_image).performClick();
        HourlyListFragment hours = shown(HourlyListFragment.class);
        assertEquals("London, UK", text(hours.getView(), R.id.text_address));
        // The hourly list must hold 49 rows for this place.
        assertEquals(49, ((ListView) hours.getView().findViewById(R.id.list_hourly)).getAdapter().getCount());
        back();

        // Another screen resumed last, beside this one (split screen): the list's up arrow still leads back here.
        Robolectric.buildActivity(SettingActivity.class).setup();
        page.findViewById(R.id.info_daily_image).performClick();
        DailyListFragment days = shown(DailyListFragment.class);
        assertEquals(8, ((ListView) days.getView().findViewById(R.id.list_daily)).getAdapter().getCount());
        ViewGroup bar = days.getView().findViewById(R.id.toolbar_daily);
        // Every ImageButton child of the toolbar is clicked; the up arrow is among them.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));

        // A tap on an hour of the page's strip opens the hourly list as well.
        RecyclerView strip = page.findViewById(R.id.hourly_recycler2);
        // Taps the first hour of the page's horizontal strip.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_layout).performClick();
        shown(HourlyListFragment.class);
    }

    @Test
    public void aTappedDayShowsItsHoursFromTheServerThenFromTheCache() {
        openPage();
        // No hourly data is stored before a day is tapped, so the first list must come from the
        // server.
        assertTrue(main.getSharedPreferences(PreferenceHelper.syncHourlyWeatherData, 0).getAll().isEmpty());
        dayBar(1).performClick();
        HourlyForecastFragment day = shown(HourlyForecastFragment.class);
        // time is the key the day's hours are stored under; it is used below to check the cache.
        long time = day.getArguments().getLong("time");
        ListView list = day.getView().findViewById(R.id.list_hourly);
        // The list fills asynchronously, so the test waits for an adapter that has rows.
        StandInServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int count = list.getAdapter().getCount();
        // Between 23 and 25 hours are accepted, which allows for a day that is an hour short or
        // long.
        assertTrue(count >= 23 && count <= 25);
        // Loading must have written the day into the cache under its time key.
        assertNotNull(ApplicationModules.getInstance().getHourlyWeatherData(main, time));
        assertEquals(View.GONE, day.getView().findViewById(R.id.progressBar).getVisibility());
        back();

        // With the server stopped, the same day's list can only come from the cache, and it must
        // have the same row count.
        stand.server.stop();
        dayBar(1).performClick();
        // No wait here: the cached list must be filled by the time the looper has idled in shown.
        ListView cached = shown(HourlyForecastFragment.class).getView().findViewById(R.id.list_hourly);
        assertEquals(count, cached.getAdapter().getCount());
    }
}
