/*
 * Runs MainActivity with Paris and Reykjavik saved, and checks the pages the pager builds for
 * them: their figures and lists, moving between them, widget deep links, pull-to-refresh against
 * cache age, the server-down state, and rebuilding when a place is added. open keeps the activity
 * and its pager in fields, and page, text and items then read from the WeatherFragment at the
 * pager's current item. shows must run before a page is read, because it steps past the pager's
 * re-centring and waits for the title and summary. forecastRequests counts type=2 requests in the
 * server's log, so a test can tell whether a refresh went to the network.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.WeatherPagerAdapter2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.custom.CustomViewPager;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.WeatherFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;

/**
 * The main screen with two saved places (Paris, Reykjavik) against the forecast server stand-in. Native
 * graphics give the page's views their real sizes, so a scroll the page makes on its own shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    @Rule
    public StandInServer stand = new StandInServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private CustomViewPager pager;

    @Before
    public void twoSavedPlaces() {
        // Saved in this order, which is the order the pager shows them.
        Preference.addDataBase(app, place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(app, place("Reykjavik, Iceland", 64.1466, -21.9426));
    }

    private static Address place(String name, double lat, double lng) {
        Address a = new Address(name, false);
        a.setGeometry(new Geometry(new Location(lat, lng)));
        return a;
    }

    private void open(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        pager = main.findViewById(R.id.vp);
    }

    private WeatherFragment page() {
        // Asks the WeatherPagerAdapter2 for the fragment at the current index, so the helpers
        // always read the page on screen.
        return (WeatherFragment) ((WeatherPagerAdapter2) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private String text(int id) {
        return ((TextView) page().getView().findViewById(id)).getText().toString();
    }

    private int items(int id) {
        RecyclerView list = page().getView().findViewById(id);
        // Returns 0 while the list has no adapter yet, rather than failing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.nav_title_text)).getText().toString();
    }

    /** Runs the pager's 300 ms re-centring and page refresh, then waits for the page's weather. */
    private String shows(String name) {
        // 400 ms runs the 300 ms re-centring and the refresh it starts before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        StandInServer.idleUntil(() -> title().equals(name) && !text(R.id.summary_text).isEmpty());
        // Checked on every call, so every page reached must show its top.
        assertEquals(0, page().getView().findViewById(R.id.scroll_main).getScrollY()); // the page shows its top
        // The four figures joined by | make a fingerprint, so pages for different places can be
        // compared as strings.
        return text(R.id.textView3) + "|" + text(R.id.textView12) + "|" + text(R.id.textView67) + "|" + text(R.id.textView46);
    }

    private int forecastRequests() {
        // Forecast requests are the logged ones containing type=2&.
        return (int) stand.server.log.stream().filter(r -> r.contains("type=2&")).count();
    }

    private void swipeLeft() {
        long t = SystemClock.uptimeMillis();
        float w = pager.getWidth(), y = pager.getHeight() / 4f;
        // Drags from 90% to 10% of the width: move i is at w * (0.9 - 0.1 * i), so i = 4 is at
        // 0.5w, and the up comes at 90 ms, a fast leftward fling.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
    }

    @Test
    public void showsEachSavedPlaceBySwipeAndArrows() {
        open(null);
        String paris = shows("Paris, France");
        // A loaded page lists 25 hourly entries and 8 daily bars.
        assertEquals(25, items(R.id.hourly_recycler));
        assertEquals(8, items(R.id.daily_bar_recycler));
        // A saved place's times are its own zone's (only the current place follows the device's).
        SimpleDateFormat zone = new SimpleDateFormat("hh:mm a"); // en_US: 12 h
        zone.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        // Cached weather is keyed by "lat,lng" text.
        WeatherEntity cached = ApplicationModules.getInstance().getWeatherData(app, "48.8566,2.3522");
        // Sunrise time is in seconds, so it is multiplied by 1000 to get milliseconds before it is
        // formatted in the Paris zone.
        assertEquals(zone.format(cached.getDaily().getData().get(0).getSunriseTime() * 1000L), text(R.id.textView50));
        // Online, with no current place in use: no "no network" dialog.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()));

        // The swipe moves to the next saved place.
        swipeLeft();
        String reykjavik = shows("Reykjavik, Iceland");
        assertNotEquals(paris, reykjavik);
        assertEquals(25, items(R.id.hourly_recycler));
        // The left arrow returns to Paris with the same figures, and the right arrow returns to
        // Reykjavik.
        main.findViewById(R.id.left).performClick();
        assertEquals(paris, shows("Paris, France"));
        main.findViewById(R.id.right).performClick();
        assertEquals(reykjavik, shows("Reykjavik, Iceland"));
    }

    @Test
    public void widgetDeepLinkOpensItsPlace() {
        // The widget extra names the place in lower case, and the screen still opens the saved
        // place of that name.
        open(new Intent().putExtra("KEY_LOCATION_WIDGET", "reykjavik, iceland").putExtra("KEY_HAS_WIDGET", true));
        shows("Reykjavik, Iceland");
    }

    /** Near the pole in its winter half (the stand-in's seasons turn on 21 April and 21 October) no day thaws. */
    @Test
    public void barsOfDaysBelowZeroSpanFromTheColdestToTheWarmestDay() {
        int day = java.time.LocalDate.now().getDayOfYear();
        // Days of the year 112 to 293 choose latitude -89 and all others choose 89; for example
        // day 200 gives -89.
        Preference.addDataBase(app, place("Pole", day > 111 && day < 294 ? -89 : 89, 0));
        open(new Intent().putExtra("KEY_LOCATION_WIDGET", "pole").putExtra("KEY_HAS_WIDGET", true));
        shows("Pole");
        RecyclerView bars = page().getView().findViewById(R.id.daily_bar_recycler);
        // One bar row per day, eight in all.
        assertEquals(8, bars.getChildCount());
        int top = Integer.MAX_VALUE; // the warmest day's maximum sits at the top of the chart
        for (int i = 0; i < bars.getChildCount(); i++) {
            TextView max = bars.getChildAt(i).findViewById(R.id.max_temp);
            assertTrue(max.getText().toString(), max.getText().toString().startsWith("-"));
            // Keeps the smallest top margin among the maximum labels.
            top = Math.min(top, ((ViewGroup.MarginLayoutParams) max.getLayoutParams()).topMargin);
        }
        // The warmest day's bar starts at the top of the chart, so the smallest margin must be 0.
        assertEquals(0, top);
    }

    @Test
    public void pullToRefreshAsksTheServerOnceTheCacheIsOld() {
        open(null);
        shows("Paris, France");
        int before = forecastRequests();
        SwipeRefreshLayout swipe = page().getView().findViewById(R.id.swipe_refresh);

        page().onRefresh(); // the swipe layout's listener: a cache under 15 minutes old answers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Waits for the refresh indicator to stop, by which time the page has answered from its
        // cache.
        StandInServer.idleUntil(() -> !swipe.isRefreshing());
        // The fresh cache answered, so no forecast request was made.
        assertEquals(before, forecastRequests());

        String key = "48.8566,2.3522";
        WeatherEntity cached = ApplicationModules.getInstance().getWeatherData(app, key);
        // Backdates the cache by 16 * 60 * 1000 = 960000 ms, past the 15-minute limit.
        cached.setUpdatedTime(System.currentTimeMillis() - 16 * 60 * 1000L);
        ApplicationModules.getInstance().saveWeatherData(app, key, cached);
        ((TextView) page().getView().findViewById(R.id.textView3)).setText("");
        page().onRefresh();
        StandInServer.idleUntil(() -> !text(R.id.textView3).isEmpty() && !swipe.isRefreshing());
        assertEquals(before + 1, forecastRequests());
        // The last logged request must be for this place's key.
        assertTrue(stand.server.log.get(stand.server.log.size() - 1).endsWith(key));
    }

    @Test
    public void serverStoppedShowsTheErrorStateWithoutFigures() {
        // Stopped before the screen opens, so its first load fails.
        stand.server.stop();
        open(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        SwipeRefreshLayout swipe = page().getView().findViewById(R.id.swipe_refresh);
        // Waits until a dialog has appeared and then closed, meaning the failed load has finished.
        StandInServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Paris, France", title());
        // The failed page keeps its title but shows no summary.
        assertEquals("", text(R.id.summary_text));
        assertFalse(swipe.isRefreshing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void currentPlaceComesFirstAndANewPlaceRebuildsThePages() {
        PreferenceHelper.saveObjectSPR(place("Lyon, France", 45.764, 4.8357), "KEY_OBJECT_ADDRESS", app);
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // A current place found just now, so the screen uses Lyon without asking for a fix.
        PreferenceHelper.saveLongSPR("KEY_LOAD_CURRENT_LOCATION", System.currentTimeMillis(), app);
        open(null);
        shows("Lyon, France");
        // The current place comes first after a page named Weather, then the saved places in
        // order, and the list ends with the Weather and Lyon pages again.
        assertEquals("[Weather, Lyon, France, Paris, France, Reykjavik, Iceland, Weather, Lyon, France]", pages());

        // A second main screen opens (as a widget's link does), then a place is added and the location
        // service's broadcast arrives: this screen's pages are rebuilt and its page sets its own title.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The place is added after the second screen opens, so only the broadcast can bring it
        // into this screen's pages.
        Preference.addDataBase(app, place("Tokyo, Japan", 35.6762, 139.6503));
        ((TextView) main.findViewById(R.id.nav_title_text)).setText("");
        // Blanking the title first means the wait that follows proves the rebuilt page set the
        // title again.
        main.sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        shows("Lyon, France");
        // Tokyo is inserted after the last saved place, before the closing copies.
        assertEquals("[Weather, Lyon, France, Paris, France, Reykjavik, Iceland, Tokyo, Japan, Weather, Lyon, France]", pages());
        main.findViewById(R.id.left).performClick(); // round the ring to the ad page, then the new place
        // The looper is stepped between the two arrow taps so the re-centring after the first tap
        // runs before the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        main.findViewById(R.id.left).performClick();
        shows("Tokyo, Japan");
    }

    /** The place each pager page was built for. */
    private String pages() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            // Each page fragment carries its place in the Address argument; the list collects the
            // formatted names in pager order.
            names.add(((Address) ((WeatherPagerAdapter2) pager.getAdapter()).getItem(p).getArguments().getSerializable("Address")).getFormatted_address());
        }
        return names.toString();
    }
}
