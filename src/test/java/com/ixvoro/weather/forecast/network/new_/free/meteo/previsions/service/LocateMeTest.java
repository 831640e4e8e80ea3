/*
 * Follows a "locate me" request from a GPS fix to the current place shown on the main screen.
 * @Before turns the current-location setting on, stores Paris as the saved address, grants
 * location permissions and feeds a GPS fix near Tokyo. Each test builds MainActivity, then
 * runLocationJob does the system's part: it checks that the LocationService job is queued, runs
 * its work on a worker thread, picks up the FetchAddressIntentService start and runs that service
 * by hand. The tests then wait on the main screen's title. In the first test the server names the
 * place; in the second, the KnownGeocoder shadow does.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.CurrentPlaceTest;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.StandInServer;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.WeatherPagerAdapter2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** "Locate me": a GPS fix goes through LocationService and FetchAddressIntentService to the current place and page. */
@RunWith(RobolectricTestRunner.class)
public class LocateMeTest {
    @Rule
    public StandInServer stand = new StandInServer();
    private Application app;

    /**
     * Paris is saved first so that the fix must replace a different, earlier place.
     */
    @Before
    public void knownPlaceAndTokyoFix() {
        app = RuntimeEnvironment.getApplication();
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        Address paris = new Address("Paris, France", false);
        // Fully qualified because android.location.Location is already imported for the GPS fix.
        paris.setGeometry(new Geometry(new com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location(48.8566, 2.3522)));
        PreferenceHelper.saveObjectSPR(paris, "KEY_OBJECT_ADDRESS", app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The GPS provider is enabled and the simulated fix, stamped with the current time,
        // becomes what LocationManager reports.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6762);
        fix.setLongitude(139.6503);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The platform Geocoder knows nothing here: the server (type 4/6) names the fix; the main screen reloads on the broadcast. */
    @Test
    public void gpsFixBecomesTheCurrentPlaceNamedByTheServer() throws InterruptedException {
        // The main screen exists before the job runs, so the title can only change through the
        // reload that follows the location work.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runLocationJob();
        // Polls until the title names Tokyo and the shown page has a non-empty summary, meaning
        // the new place's forecast has been drawn.
        CurrentPlaceTest.until(() -> title(main).startsWith("Tokyo") && summary(main).length() > 0);
        // The stored current address must carry the fix's latitude to within 1e-6.
        assertEquals(35.6762, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-6);
    }

    /** A Geocoder answer is used whole: its first address line is kept. */
    @Test
    @Config(shadows = KnownGeocoder.class)
    public void geocoderAddressKeepsItsFirstLine() throws InterruptedException {
        // With the Geocoder shadow in place, the title must equal the address line exactly, with
        // nothing trimmed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runLocationJob();
        StandInServer.idleUntil(() -> title(main).equals("1-1 Shibuya, Tokyo, Japan"));
    }

    /**
     * What the system does with the enqueued job: runs LocationService's work off the main thread, destroying the
     * service once the work returns, and the address service it starts.
     */
    private void runLocationJob() throws InterruptedException {
        // Fails unless building MainActivity left a job with id 104654 pending.
        assertNotNull("LocationService enqueued", app.getSystemService(JobScheduler.class).getPendingJob(104654));
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // The work runs off the main thread. onDestroy is posted to the main looper, so it runs on
        // the main thread at the next idle after the work returns.
        Thread job = new Thread(() -> {
            service.onHandleWork(new Intent(app, LocationService.class));
            new Handler(Looper.getMainLooper()).post(service::onDestroy);
        });
        job.start();
        // Waits at most 200 ms; if the work is still running, the polling below keeps idling until
        // the address service has been started.
        job.join(200);
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] fetch = new Intent[1];
        StandInServer.idleUntil(() -> {
            // Started services are taken one per poll; any that are not FetchAddressIntentService
            // are dropped.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && FetchAddressIntentService.class.getName().equals(next.getComponent().getClassName())) {
                fetch[0] = next;
            }
            return fetch[0] != null;
        });
        // The address service is built with the caught intent, and onHandleIntent runs directly on
        // the test thread.
        Robolectric.buildService(FetchAddressIntentService.class, fetch[0]).create().get().onHandleIntent(fetch[0]);
    }

    /** The weather summary of the page shown. */
    private static CharSequence summary(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.vp);
        // The adapter is asked for the fragment at the current item; its view is null until
        // created, and "" then keeps the polling condition false instead of throwing.
        View page = ((WeatherPagerAdapter2) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return page == null ? "" : ((TextView) page.findViewById(R.id.summary_text)).getText();
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.nav_title_text)).getText().toString();
    }

    /**
     * Robolectric shadow replacing Geocoder.getFromLocation. It returns one English address at the
     * asked coordinates, whatever max is passed.
     */
    @Implements(Geocoder.class)
    public static class KnownGeocoder {
        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address a = new android.location.Address(Locale.ENGLISH);
            a.setAddressLine(0, "1-1 Shibuya, Tokyo, Japan");
            a.setLatitude(lat);
            a.setLongitude(lng);
            return Collections.singletonList(a);
        }
    }
}
