/*
 * Checks MainActivity's navigation drawer rows and switches, the toolbar lock button, back-key
 * handling, the ad views and the pro prompt under Robolectric with the StandInServer rule. Before
 * each test it grants location permission, simulates a GPS fix and confirms SettingActivity, so
 * the main screen opens beyond its first-run settings. The helpers open a screen and step the main
 * looper, tap a view and return the next started activity, find a shown view by id across the
 * window, and pick dialogs from ShadowDialog's record. Several tests open MainActivity more than
 * once, so preferences stored by one screen are read by the next within the same test.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.ChanceThemeActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.MyLocationActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.NotificationSetting;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SettingActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.UnitSettingActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.NavigationDrawerFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.AlarmService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.LockScreen;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.NotificationService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;

import com.utility.SharedPreference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The drawer's rows and switches, the toolbar lock button, back/exit/feedback, ads and the pro prompt. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndExitTest {
    @Rule
    public StandInServer stand = new StandInServer();
    /**
     * JUnit creates a new instance for each test method, so these fields are set up again for
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper prefs = new PreferenceHelper();

    @Before
    public void confirmFirstRunSettings() {
        // Grants the permission and feeds the location service a fix at the Paris coordinates, so
        // the screen has a device location to use.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        // The fix carries the current time as its timestamp.
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Confirms the settings screen once before each test; the activity it starts is then
        // cleared, so tests see only the intents their own taps start.
        settings.findViewById(R.id.setting_confirm).performClick();
        shadowOf(app).clearNextStartedActivities();
    }

    private MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Steps the main looper one second so work the screen posted while starting has run before
        // the test goes on.
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
        // Returns null when the tap started no activity; the taps that open a dialog or move the
        // pager ignore the return value.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the drawer's slide to its end (Robolectric draws no frames, so the slide is stepped here). */
    private static void settle() {
        // 100 steps of 10 ms make one second of looper time, with computeScroll after each step so
        // the drawer's scroller moves as it would on a drawn frame.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            NavigationDrawerFragment.drawerLayout.computeScroll();
        }
    }

    private boolean started(Class<?> service, boolean stopped) {
        // Reads from the shadow application's started-service or stopped-service queue, which
        // removes each entry it reads; it stops at the first intent for the given class and leaves
        // later entries queued.
        for (Intent i; (i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The first shown view with this id (a TextView only with text), or null. */
    private static View shown(View view, int id) {
        // A TextView with no text does not match, so the search goes on to a later shown view with
        // the same id that has been filled.
        if (view.getId() == id && view.isShown() && !(view instanceof TextView && ((TextView) view).length() == 0)) {
            return view;
        }
        // Depth-first over the children; for a view that is not a ViewGroup the loop condition
        // fails at once and the method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(MainActivity main, int id) {
        View view = shown(main.getWindow().getDecorView(), id);
        // Null when no shown view with text has the id, which the tests use to mean the page has
        // not loaded yet.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** A dialog button (button1 positive, button2 negative), platform or support AlertDialog. */
    private static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
    }

    /** The last dialog of the type shown: the page's load may show its progress dialog after it. */
    private static <T extends Dialog> T lastShown(Class<T> type) {
        // Goes through every dialog ShadowDialog recorded, in the order shown, keeping the last
        // one of the type; it returns null if none of that type was shown.
        T last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) last = type.cast(dialog);
        }
        return last;
    }

    private static boolean back(MainActivity main) {
        // Sends only the key-down event, and returns whether the screen handled it.
        return main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void drawerRowsOpenTheirScreensAndIntents() {
        MainActivity main = open();
        // Each row's tap returns the activity it started, compared by class name.
        assertEquals(MyLocationActivity.class.getName(), tap(main, R.id.homeLayout).getComponent().getClassName());
        assertEquals(UnitSettingActivity.class.getName(), tap(main, R.id.unitSettingsLayout).getComponent().getClassName());
        assertEquals(NotificationSetting.class.getName(), tap(main, R.id.notificationSettingLayout).getComponent().getClassName());
        assertEquals(ChanceThemeActivity.class.getName(), tap(main, R.id.aboutLayout).getComponent().getClassName());
        Intent settings = tap(main, R.id.settingsLayout);
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // The settings row opens SettingActivity with key_resetting_unit set to true.
        assertTrue(settings.getBooleanExtra("key_resetting_unit", false));
        // The link rows are checked only by the host of the URI they open.
        assertEquals("www.facebook.com", tap(main, R.id.facebookLayout).getData().getHost());
        assertEquals("twitter.com", tap(main, R.id.twitterLayout).getData().getHost());
        assertEquals("www.instagram.com", tap(main, R.id.instagramLayout).getData().getHost());
        assertEquals("market", tap(main, R.id.noadsLayout).getData().getScheme());
        // The share row starts a chooser, so the share intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent share = tap(main, R.id.shareLayout).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
        // Each row holds the drawer view id, the subject string and the message string for one of
        // the two mail rows.
        for (int[] row : new int[][]{{R.id.helpLayout, R.string.request_for_help_subject, R.string.request_for_help_message},
                {R.id.reportLayout, R.string.report_bugs_subject, R.string.report_bugs_message}}) {
            Intent mail = tap(main, row[0]);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            // The mailto URI's scheme-specific part has the address before any ?query, so
            // splitting on ? and taking the first part leaves only the address.
            assertEquals(AppState.supportEmail, mail.getData().getSchemeSpecificPart().split("\\?")[0]);
            // The subject must be the resource string followed by two spaces and weathergraph.
            assertEquals(main.getString(row[1]) + "  weathergraph", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(main.getString(row[2]), mail.getStringExtra(Intent.EXTRA_TEXT));
        }
        MainActivity loaded = main;
        // Waits until the pager holds at least three pages, so page 2 exists before it is
        // selected.
        StandInServer.idleUntil(() -> loaded.getViewPager().getAdapter().getCount() >= 3);
        main.getViewPager().setCurrentItem(2);
        tap(main, R.id.alertsLayout);
        // The alerts row moves the pager from page 2 to page 1.
        assertEquals(1, main.getViewPager().getCurrentItem());
    }

    @Test
    public void switchesStoreTheirPreferenceAndStartWhatTheyGovern() {
        // Overlays are allowed so the lock-screen switch can turn on without asking for
        // permission.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = open();
        // Waits until a page summary is shown, so the temperature read next is a loaded figure.
        StandInServer.idleUntil(() -> text(main, R.id.summary_text) != null);
        // Records the temperature in the default unit, before the Fahrenheit switch is clicked.
        String temperature = text(main, R.id.textView3);
        // on keeps each switch's state after its click, so the restarted screen can be checked
        // against it.
        boolean[] on = new boolean[3];
        int[] units = {R.id.fahrenheitToggle, R.id.kmToggle, R.id.timeFormat12Toggle};
        String[] keys = {"KEY_FAHRENHEIT_TEMPERATURE", "KEY_KM_DISTANCE", "KEY_FORMAT_TIME_12H"};
        for (int i = 0; i < 3; i++) {
            main.findViewById(units[i]).performClick();
            on[i] = ((ToggleButton) main.findViewById(units[i])).isChecked();
            // The unit switches store their state as the string "true" or "false", not as a
            // boolean.
            assertEquals(keys[i], String.valueOf(on[i]), PreferenceHelper.getStringKey(keys[i], app));
        }
        idle();
        // Example: 77 shown before the switch gives (77 - 32) / 1.8 = 25, and the new figure must
        // be within 1 of that.
        assertEquals("the page's figure follows °C (en_US: °F)", (Integer.parseInt(temperature) - 32) / 1.8, Integer.parseInt(text(main, R.id.textView3)), 1.0);
        main.findViewById(R.id.autoChangeBgToggle).performClick();
        boolean fixedBg = ((ToggleButton) main.findViewById(R.id.autoChangeBgToggle)).isChecked();
        // The stored auto-change value is the opposite of the toggle: a checked toggle stores
        // false.
        assertEquals(!fixedBg, prefs.getBooleanSPR("key_auto_change_bg", app));
        main.findViewById(R.id.lockScreenToggle).performClick();
        idle();
        assertTrue(prefs.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // started consumes the queued service intents, so this check must not be repeated later in
        // the test.
        assertTrue(started(LockScreen.class, false));
        // Unpaid: the notification switches show the purchase message and store nothing.
        main.findViewById(R.id.ongoingNotificationToggle).performClick();
        // Without a purchase the switch shows the this_feature message as a toast.
        assertEquals(main.getString(R.string.this_feature), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        // Paid (the test's own purchase record): the daily alarms and the ongoing notification start.
        app.getSharedPreferences("purchases", 0).edit().putBoolean("KEY_PURCHASED", true).commit();
        MainActivity paid = open();
        paid.findViewById(R.id.dailyNotificationToggle).performClick();
        paid.findViewById(R.id.ongoingNotificationToggle).performClick();
        // The daily switch stores the string "true", while the ongoing switch stores a boolean.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertTrue(prefs.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        // Counts the scheduled alarms whose PendingIntent targets AlarmService; turning the daily
        // switch on must schedule three of them.
        assertEquals(3, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().filter(alarm ->
                AlarmService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())).count());
        assertTrue(started(NotificationService.class, false));
        // A third screen, built only from stored preferences, must show every switch as it was
        // left.
        MainActivity restarted = open();
        for (int i = 0; i < 3; i++) {
            assertEquals(keys[i], on[i], ((ToggleButton) restarted.findViewById(units[i])).isChecked());
        }
        assertEquals(fixedBg, ((ToggleButton) restarted.findViewById(R.id.autoChangeBgToggle)).isChecked());
        for (int id : new int[]{R.id.lockScreenToggle, R.id.dailyNotificationToggle, R.id.ongoingNotificationToggle}) {
            assertTrue(((ToggleButton) restarted.findViewById(id)).isChecked());
        }
    }

    @Test
    public void lockButtonAsksForOverlayThenTurnsTheLockScreenOnAndOff() {
        // Overlays start denied, so the first tap on the lock button asks for the overlay
        // permission instead of turning anything on.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = open();
        Intent ask = tap(main, R.id.lock_button_container);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted before the result is delivered; the screen turns the lock
        // screen on even with result code 0 and no data, so it goes by the permission and not by
        // the result.
        shadowOf(main).receiveResult(ask, 0, null);
        idle();
        assertTrue(prefs.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertTrue(((ToggleButton) main.findViewById(R.id.lockScreenToggle)).isChecked());
        assertTrue(started(LockScreen.class, false));
        tap(main, R.id.lock_button_container);
        // With the lock screen on, a tap shows a support AlertDialog, and its positive button
        // turns the lock screen off.
        press(lastShown(android.support.v7.app.AlertDialog.class), android.R.id.button1);
        idle();
        assertFalse(prefs.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertFalse(((ToggleButton) main.findViewById(R.id.lockScreenToggle)).isChecked());
        // Turning it off must record a stop of the LockScreen service.
        assertTrue(started(LockScreen.class, true));
    }

    @Test
    public void backClosesTheDrawerThenAsksForFeedbackThenOffersExit() {
        MainActivity main = open();
        main.toggleDrawer();
        // The drawer is opened and then stepped to the end of its slide before the check.
        settle();
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START));
        // With the drawer open, the first back only closes it.
        back(main);
        settle();
        assertFalse(NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START));
        // An open list closes next.
        MainActivity loaded = main;
        StandInServer.idleUntil(() -> text(loaded, R.id.summary_text) != null);
        // Tapping the hourly info image pushes one fragment onto the back stack.
        shown(main.getWindow().getDecorView(), R.id.info_hourly_image).performClick();
        idle();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        // Back pops that fragment and leaves the screen running.
        back(main);
        idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(main.isFinishing());
        // First exit: the feedback dialog; the screen leaves once it is closed.
        back(main);
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing());
        // Pressing the negative button closes the feedback dialog, and the screen then finishes.
        press(feedback, android.R.id.button2);
        idle();
        assertTrue(main.isFinishing());
        // Later exits: the exit dialog with its ad banner (empty) and "don't ask again", then no dialog.
        main = open();
        back(main);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        View banner = exit.findViewById(R.id.bannerView);
        // The banner container's first child must be an AdView.
        assertTrue(((ViewGroup) banner).getChildAt(0) instanceof AdView);
        ((CheckBox) exit.findViewById(R.id.exit_app)).setChecked(true);
        press(exit, android.R.id.button1);
        idle();
        assertTrue(main.isFinishing());
        main = open();
        // Clears recorded dialogs, so any dialog seen after the next back comes from this screen.
        ShadowDialog.reset();
        back(main);
        idle();
        // No dialog was shown and the screen finished directly.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void adsGoThroughTheStandInAndShowNothing() {
        MainActivity main = open();
        // The four shared AdView fields must exist after launch and stay GONE.
        for (AdView ad : new AdView[]{AppState.adView, AppState.adViewTop, AppState.adViewBottom, AppState.adViewSide}) {
            assertNotNull(ad);
            assertEquals(View.GONE, ad.getVisibility());
        }
        // No interstitial ad has loaded.
        assertFalse(AppState.interstitialAd.isLoaded());
        // Tapping the refresh button hides it.
        tap(main, R.id.ad_refresh_button);
        assertEquals(View.GONE, main.findViewById(R.id.ad_refresh_button).getVisibility());
    }

    @Test
    public void proPromptOnTheThirdLaunchOpensTheStoreAndStops() {
        // Each open counts as a launch; the first two show no pro prompt.
        open();
        open();
        // instanceof is also false when no dialog was shown at all.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        open();
        // lastShown is used because the page's progress dialog may appear after the prompt.
        MaterialDialog prompt = lastShown(MaterialDialog.class);
        assertEquals(app.getString(R.string.pro_app), prompt.getTitleView().getText().toString());
        // Cleared so the next started activity is the one the prompt's button starts.
        shadowOf(app).clearNextStartedActivities();
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("market", shadowOf(app).getNextStartedActivity().getData().getScheme());
        // Clears recorded dialogs, so the null check below sees only what the next open shows.
        ShadowDialog.reset();
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 9);
        open();
        assertNull("no prompt on the 8th launch either", ShadowDialog.getLatestDialog());
    }

    /** A notification switch stored on (a string for daily, a boolean for ongoing) shows on after a restart, unasked. */
    @Test
    public void storedNotificationSwitchesLoadInTheFormTheyAreSaved() {
        // Stored the way each switch saves itself: a string for daily through the static helper,
        // and a boolean for ongoing through the instance helper.
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        prefs.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        MainActivity main = open();
        assertTrue(((ToggleButton) main.findViewById(R.id.dailyNotificationToggle)).isChecked());
        assertTrue(((ToggleButton) main.findViewById(R.id.ongoingNotificationToggle)).isChecked());
        // Loading stored switches must not show the purchase message, although nothing is
        // purchased in this test.
        assertFalse(ShadowToast.showedToast(main.getString(R.string.this_feature)));
    }
}
