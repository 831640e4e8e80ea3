/*
 * Drives the radar flow end to end. Two places are saved, and the lock screen service's maps item
 * is toggled. The MainActivity started by that toggle opens RadarActivity for a result. The test
 * checks the map's URL and the page the StandInServer serves for it. It then picks layers through
 * the picker, first online and then offline. Last, it hands the radar's back result to the main
 * screen and checks which page it lands on. The steps must run in this order, because each reads
 * state the previous one left: the saved radar type, the last loaded URL and the pager position.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.StandInServer;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.LockScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** J14: the lock screen's maps item opens the radar of the shown place; the layer picker; back to that place. */
@RunWith(RobolectricTestRunner.class)
public class RadarScreenTest {
    /**
     * The rule's server supplies the base URL that every expected radar URL is built from, and it
     * serves the pages that fetch reads.
     */
    @Rule
    public StandInServer stand = new StandInServer();

    @Test
    public void mapsEntryShowsTheRadarOfThePlacePicksLayersAndReturnsToThePlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Paris is saved before Lyon; the final check expects pager item 1 for Paris once item 2
        // has been Lyon.
        Preference.addDataBase(app, place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(app, place("Lyon, France", 45.764, 4.8357));

        // The lock screen is drawn as an overlay window, so overlay drawing is allowed before the
        // service is built.
        ShadowSettings.setCanDrawOverlays(true);
        LockScreen lock = Robolectric.buildService(LockScreen.class).create().get();
        // A bare View carrying the maps item's id is handed straight to onViewToggled with toggled
        // set to true.
        View mapsItem = new View(lock);
        mapsItem.setId(R.id.lock_menu_maps);
        lock.onViewToggled(mapsItem, true);
        // MainActivity is built from the intent the application recorded as next started, so
        // whatever the lock screen put in it reaches the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Running the main looper's pending work lets the main screen start the radar for result.
        shadowOf(Looper.getMainLooper()).idle();
        // The same intent is reused below, both to build RadarActivity and to deliver its result
        // back with receiveResult.
        ShadowActivity.IntentForResult radarIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(888, radarIntent.requestCode);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, radarIntent.intent).setup().get();
        // find walks the decor view depth-first and takes the first WebView.
        WebView map = find(radar.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(map).getLastLoadedUrl();
        // The units follow the locale: with the en_US test locale, the temperature layer asks for
        // metric=F.
        assertEquals(stand.server.baseUrl() + "/radar?lat=48.8566&lng=2.3522&layer=temp&metric=F", url); // en_US: °F
        // A real HTTP GET to the server checks that the page echoes the query: the layer as
        // heading, the unit and the place name.
        String page = fetch(url);
        assertTrue(page, page.contains("<h1>temp</h1>") && page.contains("Units: F") && page.contains("Paris"));

        // The wind unit is stored only after the radar has opened, yet the wind URL must carry
        // metricWind=mph, so the unit is read when the layer is picked.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, app); // mph, as chosen in the settings
        RecyclerView layers = find(radar.getWindow().getDecorView(), RecyclerView.class);
        // Child 0 of the layer list is the wind entry. Clicking its container must store "WIND",
        // turn its title white and reload the map.
        layers.getChildAt(0).findViewById(R.id.radar_type_item_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WIND", PreferenceHelper.getRadarType(app));
        assertEquals(Color.WHITE, ((TextView) layers.getChildAt(0).findViewById(R.id.radar_type_item_title)).getCurrentTextColor());
        assertEquals(stand.server.baseUrl() + "/radar?lat=48.8566&lng=2.3522&layer=wind&metricWind=mph", shadowOf(map).getLastLoadedUrl());
        assertTrue(fetch(shadowOf(map).getLastLoadedUrl()).contains("Units: mph"));

        // With no active network, picking child 1 must only show the no-connection toast, leaving
        // the stored type and the loaded URL on wind.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        layers.getChildAt(1).findViewById(R.id.radar_type_item_container).performClick();
        assertEquals(app.getString(R.string.msg_no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("WIND", PreferenceHelper.getRadarType(app));
        assertTrue(shadowOf(map).getLastLoadedUrl().contains("layer=wind"));

        // The main screen stays alive behind the radar. Moving its pager to Lyon shows that the
        // result, not the page left showing, decides where it returns.
        ViewPager pager = main.findViewById(R.id.vp);
        pager.setCurrentItem(2); // Lyon meanwhile
        // Robolectric does not deliver results between activities, so the radar's result code and
        // intent are handed to the main screen by hand.
        radar.onBackPressed();
        assertTrue(radar.isFinishing());
        shadowOf(main).receiveResult(radarIntent.intent, shadowOf(radar).getResultCode(), shadowOf(radar).getResultIntent());
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * Builds a saved place from a name, the flag false and a geometry at lat/lng.
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /**
     * Reads the whole body over java.net and decodes it as UTF-8; try-with-resources closes the
     * stream, and any I/O failure propagates and fails the test.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Pre-order depth-first search: the view itself if it matches, otherwise the first match among
     * its children in index order, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
