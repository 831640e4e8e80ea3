/*
 * Smoke tests under Robolectric. One test inflates every layout file found on disk, looking up
 * each file name as an R.layout field by reflection; one reads the activity list from the package
 * manager and starts each activity with setup(); one presses the launcher's Confirm button and
 * checks that a second launch goes straight on. Robolectric gives each test fresh app state, so
 * the last test's two launches share storage only with each other.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The app opens: every layout inflates, every declared activity starts, the launcher leads to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppOpensTest {
    @Rule
    public StandInServer stand = new StandInServer();

    @Test
    public void everyLayoutInflates() throws Exception {
        // A started activity is the inflation context so theme attributes resolve; the theme is
        // applied on top of it after setup.
        Activity host = Robolectric.buildActivity(SettingActivity.class).setup().get();
        host.setTheme(R.style.AppTheme_NoActionBar);
        // The path is relative to the working directory, so the test must run from the module
        // root; anywhere else listFiles returns null and the next line throws.
        File[] layouts = new File("src/main/res/layout").listFiles();
        // A floor on the count catches a wrong directory or lost layouts rather than passing on an
        // empty one.
        assertTrue(layouts.length >= 49);
        for (File file : layouts) {
            // The file name without .xml is the R.layout field name, read by reflection below.
            String name = file.getName().replace(".xml", "");
            String xml = new String(Files.readAllBytes(file.toPath()));
            if (xml.contains("<fragment")) {
                continue; // needs its activity as host: MainActivity opens it below
            }
            // A <merge> root can only inflate attached to a parent, so attachToRoot follows the
            // file.
            boolean merge = xml.contains("<merge");
            assertNotNull(name, LayoutInflater.from(host).inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(host), merge));
        }
    }

    @Test
    public void everyDeclaredActivityOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // A floor, so a manifest read that returns few or no activities fails instead of passing
        // trivially.
        assertTrue(activities.length >= 8);
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName(app, info.name);
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
            // Runs the work each activity posted; a crash in it fails the test at this point.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNotNull(info.name, activity.getWindow().getDecorView());
        }
    }

    @Test
    public void launcherConfirmOpensTheMainScreenAndIsRemembered() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry is the settings screen, not MainActivity.
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
        settings.findViewById(R.id.setting_confirm).performClick();
        // On a first run, Confirm starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // A second launch in the same test skips the settings: it starts MainActivity at once and
        // finishes itself, which shows the Confirm choice was stored.
        Activity again = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
