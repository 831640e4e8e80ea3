/*
 * One scripted start in steps: set the default time zone, grant location permission and push a GPS
 * fix into the shadow location manager, open and capture the settings screen, press Confirm and
 * build the activity it asked for, then run by hand the location job and address service that the
 * shadow scheduler never runs. It waits with StandInServer.idleUntil on two conditions, a stored
 * current address near the fix and a visible summary text, and captures the main screen even when
 * a wait fails. The system properties start.zone, start.lat and start.lng replace the default
 * place.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SettingActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.FetchAddressIntentService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.LocationService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.TimeZone;

/**
 * The app's start in its host here, Robolectric (README: the start command; not part of the test run):
 * the forecast server stand-in on a loopback port, location permission and a fix, the launcher (first-run
 * settings), Confirm, then the main screen until the fix is the current place and the weather shows; prints the visible texts and saves
 * target/start-settings.png and target/start-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class AppStart {
    @Rule
    public StandInServer stand = new StandInServer();

    @Test
    public void start() throws Exception {
        // The device is where its fix is: its clock in that place's zone (the page of the current place uses it).
        TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("start.zone", "Europe/Paris")));
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so the app's permission checks pass from its first
        // look.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The fix is stamped with the current time and pushed only after GPS is enabled, all
        // before any activity starts.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("start.lat", "48.8566")));
        fix.setLongitude(Double.parseDouble(System.getProperty("start.lng", "2.3522")));
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);

        // Built with no intent, as a fresh first run.
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        show("first-run settings", settings, "start-settings.png");
        settings.findViewById(R.id.setting_confirm).performClick();
        // The intent Confirm tried to start; Robolectric records it but opens nothing, so
        // MainActivity is built from it next.
        Intent next = shadowOf(settings).getNextStartedActivity();

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Must run before waiting: the current address is stored only once the job and the address
        // service have run.
        runLocationJob(app);
        try {
            // Waits until the stored current address lies within 0.01 degrees of the fix in
            // latitude, so a different place already stored does not count.
            StandInServer.idleUntil(() -> {
                Address place = ApplicationModules.getCurrentAddress(app);
                return place != null && place.getGeometry() != null
                        && Math.abs(place.getGeometry().getLocation().getLat() - fix.getLatitude()) < 0.01;
            });
            // Then waits until the summary TextView is shown and holds text, meaning the weather
            // has been drawn.
            StandInServer.idleUntil(() -> hasText(main.getWindow().getDecorView(), R.id.summary_text));
        } finally {
            // In finally, so the texts and screenshot are saved even when a wait fails, showing
            // how far the start got.
            show("main screen", main, "start-main.png");
        }
    }

    /**
     * Robolectric's JobScheduler runs no jobs: do what the system does with the location job that
     * MainActivity enqueues, and with the address service that job starts once it has the fix.
     */
    private static void runLocationJob(Application app) throws Exception {
        // Returns at once when no job with this id is pending, leaving the waits to show the
        // outcome.
        if (app.getSystemService(JobScheduler.class).getPendingJob(104654) == null) {
            return;
        }
        // Reached by reflection with access checks off, since the test calls the work directly
        // rather than through a scheduler.
        Method work = LocationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // create() runs onCreate first, as the system would before any work.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // Off the main thread, as the system runs it: the work waits for callbacks on the main thread.
        new Thread(() -> {
            try {
                // Runs the work with a plain intent for the service, standing for the one the job
                // would deliver.
                work.invoke(service, new Intent(app, LocationService.class));
            } catch (ReflectiveOperationException e) {
                // Rethrown on the worker thread, where it does not fail the test directly.
                throw new RuntimeException(e);
            }
        }).start();
        // A one-slot array, so the lambda can store the intent it finds; a captured local must be
        // effectively final.
        Intent[] fetch = new Intent[1];
        StandInServer.idleUntil(() -> {
            // Each check takes the next started service off the queue; any other service is
            // skipped and dropped.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(FetchAddressIntentService.class.getName())) {
                fetch[0] = started;
            }
            return fetch[0] != null;
        });
        // Runs the address service's handler on the test thread, with the exact intent the job
        // sent.
        Method handle = FetchAddressIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(FetchAddressIntentService.class, fetch[0]).create().get(), fetch[0]);
    }

    /**
     * A depth-first search for a shown TextView with this id that holds text; a matching but empty
     * view only ends its own branch, and its siblings are still searched.
     */
    private static boolean hasText(View view, int id) {
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            return ((TextView) view).getText().length() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the text of shown TextViews in tree order, indented two spaces with line breaks
     * flattened; a hidden view cuts off its whole subtree.
     */
    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Prints the title and the collected texts, then draws the decor view into a bitmap of its own
     * size and saves it as a PNG under target.
     */
    private static void show(String title, Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder(title + ":\n");
        texts(root, out);
        System.out.print(out);
        // The view must be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; target must already exist, or opening the stream
        // fails.
        File file = new File("target", png);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + file);
    }
}
