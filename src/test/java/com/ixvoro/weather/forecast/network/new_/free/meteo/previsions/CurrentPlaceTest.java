/*
 * Drives MainActivity under Robolectric, with the StandInServer rule answering its requests, to
 * check how the main screen chooses and shows its current place. Every test starts with the
 * current-location setting on. A test then either stores nothing, so the screen falls back to the
 * IP lookup, or stores Lyon with a load time of now, so it asks for no new fix. The until helper
 * polls the server while stepping the main looper's clock, and the assertions read the toolbar
 * title and the current address that ApplicationModules stores. The coordinate-panel test needs
 * SearchLocationActivity to take the search word before the main screen is paused and resumed.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.MyLocationActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SearchLocationActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.LocalCity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The main screen's places: current place by IP, My locations' result, the hidden coordinate panel. */
@RunWith(RobolectricTestRunner.class)
public class CurrentPlaceTest {
    @Rule
    public StandInServer stand = new StandInServer();
    private Application app;

    @Before
    public void currentLocationOn() {
        app = RuntimeEnvironment.getApplication();
        // Saved before any MainActivity is built, so each screen created in these tests reads the
        // setting as on from its first launch.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
    }

    @After
    public void panelHidden() {
        // shouldRefreshOnLaunch is static, so it outlives the activity; clearing it after each
        // test stops one test's value from reaching the next.
        MainActivity.shouldRefreshOnLaunch = false;
    }

    /**
     * Builds an Address with the given name and a Geometry holding the given latitude and
     * longitude, the shape the app stores for its places.
     */
    private static Address place(String name, double lat, double lng) {
        Address a = new Address(name, false);
        a.setGeometry(new Geometry(new Location(lat, lng)));
        return a;
    }

    /** Waits for the server as StandInServer.idleUntil does, letting the main looper's clock run (the pager re-centres after 300 ms). */
    public static void until(BooleanSupplier done) {
        StandInServer.idleUntil(() -> {
            // Each poll moves the main looper on by 100 ms, so delayed posts run while the server
            // is awaited; after three polls the pager's 300 ms re-centring has run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** A current place found a moment ago: the main screen asks for no new fix. */
    private void locatedInLyon() {
        PreferenceHelper.saveObjectSPR(place("Lyon, France", 45.764, 4.8357), "KEY_OBJECT_ADDRESS", app);
        // Stamping the load time with the present moment makes the stored Lyon address count as
        // just found.
        PreferenceHelper.saveLongSPR("KEY_LOAD_CURRENT_LOCATION", System.currentTimeMillis(), app);
    }

    private static String title(Activity main) {
        // The toolbar title is the place name the tests wait on; it changes only once the screen
        // has settled on a place.
        return ((TextView) main.findViewById(R.id.nav_title_text)).getText().toString();
    }

    /** No permission, no fix: the IP lookup (key, then /me) names the current place and loads its country's city list. */
    @Test
    public void ipLookupGivesTheCurrentPlace() {
        // No location permission is granted in this test, which is what sends the screen to the IP
        // lookup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected title has no space after the comma because it is the exact name the
        // lookup's answer produces.
        until(() -> title(main).equals("Paris,France"));
        // The stored current address must carry the longitude from the lookup, to within 1e-6.
        assertEquals(2.3522, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLng(), 1e-6);
        boolean lyon = false;
        // The |= sets lyon if any entry in the loaded city list has this name; an empty list
        // leaves it false, so the assertion fails.
        for (LocalCity c : ApplicationModules.getInstance().getLocalCities(app)) lyon |= "Lyon, France".equals(c.address_name);
        assertTrue("FR city list loaded", lyon);
    }

    /** The toolbar's location button opens My locations; its answer (list changed, place picked) rebuilds the pages on that place. */
    @Test
    public void myLocationsAnswerShowsThePickedPlace() {
        locatedInLyon();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> title(main).equals("Lyon, France"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        main.findViewById(R.id.location_button_container).performClick();
        // My locations is started for a result, so its intent comes from the for-result queue, and
        // the same intent is passed back to receiveResult so the reply matches the request.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MyLocationActivity.class.getName(), open.getComponent().getClassName());

        // Reykjavik is saved before the reply arrives, so the rebuilt pages already contain the
        // place the reply names.
        Preference.addDataBase(app, place("Reykjavik, Iceland", 64.1466, -21.9426));
        // The first extra marks the list as changed and the second names the place to open on; the
        // title wait below checks that the pages were rebuilt on it.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent()
                .putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED")
                .putExtra("KEY_FORMATTED_ADDRESS", "Reykjavik, Iceland"));
        until(() -> title(main).equals("Reykjavik, Iceland"));
    }

    /** The search word opens the hidden panel on the main screen; typed coordinates become the current place (type 4/6). */
    @Test
    public void hiddenPanelResolvesTypedCoordinates() {
        locatedInLyon();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The coordinate panel starts hidden on a normal launch.
        assertEquals(View.GONE, main.findViewById(R.id.location_container).getVisibility());

        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        EditText word = search.findViewById(R.id.search_input);
        // The word is entered into a separate SearchLocationActivity; MainActivity shows the panel
        // only after the pause and resume below.
        word.setText("testkinhdovido");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.location_container).getVisibility());

        ((EditText) main.findViewById(R.id.txt)).setText("35.6762");
        ((EditText) main.findViewById(R.id.txt2)).setText("139.6503");
        // The button reads the two fields as latitude and longitude and resolves them into a
        // place, whose name starts the title.
        main.findViewById(R.id.btn).performClick();
        until(() -> title(main).startsWith("Tokyo"));
        // The typed latitude must now be the stored current address, to within 1e-6.
        assertEquals(35.6762, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-6);
    }
}
