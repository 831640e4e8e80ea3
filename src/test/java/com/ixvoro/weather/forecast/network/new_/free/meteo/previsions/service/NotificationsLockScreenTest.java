/*
 * Checks the daily and ongoing notifications, the screen-on and minute-tick receivers, and the
 * lock screen window against the StandInServer rule. @Before saves Paris. cached() reads the
 * forecast the app stored under the "lat,lng" key, so expected texts come from the same data the
 * app drew rather than fixed numbers. Two helpers do the system's part: runJob runs a job's work
 * on its own thread while the test waits, and lockScreen creates the LockScreen service and takes
 * the last window it added. @After restores the default time zone, which the daily test replaces.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service;

import static com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.StandInServer;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherDataLoader;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.UnlockBar;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider21;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WidgetProvider21_bg;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Supplier;

/** The daily and ongoing notifications and the weather lock screen, against the forecast server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsLockScreenTest {
    /**
     * Paris's coordinates, used both for the saved place and for the cache key.
     */
    private static final double LAT = 48.8566, LNG = 2.3522;
    @Rule
    public StandInServer stand = new StandInServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper prefs = new PreferenceHelper();
    private NotificationManager notifications;
    /**
     * Captured when the test instance is built, before any test changes the default, so restore
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void paris() {
        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(LAT, LNG)));
        Preference.addDataBase(app, paris);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    private WeatherEntity cached() {
        // The key is the two doubles joined by a comma: "48.8566,2.3522".
        return ApplicationModules.getInstance().getWeatherData(app, LAT + "," + LNG);
    }

    /** The server's forecast for the place, as the app's requests receive it. */
    private static String forecast() {
        // The one-element array is filled by onSuccess. Errors are ignored, so a failing request
        // leaves the wait below unfinished.
        String[] body = new String[1];
        new WeatherDataLoader(new WeatherListener() {
            public void onSuccess(RequestType type, String result, String tag) {
                body[0] = result;
            }

            public void onError(RequestType type, int code, String message) {
            }
        }).getWeatherData(LAT, LNG, 0);
        idleUntil(() -> body[0] != null);
        return body[0];
    }

    /** As the system runs a job: its work off the main thread; the job ends when the work returns. */
    private static void runJob(Runnable work) {
        // The work runs on a new thread, and the test waits through idleUntil until that thread
        // has ended.
        Thread job = new Thread(work);
        job.start();
        idleUntil(() -> !job.isAlive());
    }

    /**
     * Rounds the Celsius value, formats it and appends a degree sign; 50 °F gives 10 °C, so
     * formatNumber's text for 10 followed by "°".
     */
    private static String celsius(double fahrenheit) {
        return WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit))) + "\u00b0";
    }

    @Test
    public void dailyAlarmAtSixPostsThePlacesForecast() {
        // The clock reads 06:02: the alarm's hour, inside its five minutes.
        long offset = Math.floorMod(6 * 3600000L + 120000L - System.currentTimeMillis(), 86400000L);
        // The offset puts local time at 06:02. With the clock at 10:00 UTC, floorMod(21,720,000 −
        // 36,000,000, 86,400,000) = 72,120,000 ms (+20:02), and 10:00 + 20:02 wraps to 06:02. The
        // result lies in [0, 86,400,000), so the int cast cannot overflow.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "06:02"));
        // HOUR_OF_DAY 6 matches the hour the clock now reads.
        Intent alarm = new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", 6);
        AlarmService service = Robolectric.buildService(AlarmService.class, alarm).create().get();
        // The job ends once the fetched forecast is posted.
        runJob(() -> service.onHandleWork(alarm));
        assertNotNull(shadowOf(notifications).getNotification(1100));

        // The expected text is built from the cached forecast in Celsius, since no Fahrenheit
        // setting is saved. The morning line is the current temperature and translated summary;
        // the evening line is today's min/max and summary.
        WeatherEntity forecast = cached();
        DataDay today = forecast.getDaily().getData().get(0);
        String text = shadowOf(notifications).getNotification(1100).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        String morning = "Morning: " + celsius(forecast.getCurrently().getTemperature()) + " "
                + WeatherUtils.translateWeatherStatus(forecast.getCurrently().getSummary(), app) + ".";
        assertEquals(morning + "\nEvening: " + celsius(today.getTemperatureMin()) + "/" + celsius(today.getTemperatureMax())
                + " " + WeatherUtils.translateWeatherStatus(today.getSummary(), app), text);
        // The first notification channel is named after the place.
        assertEquals("Paris, France", notifications.getNotificationChannels().get(0).getName());

        // API 24-25 (the branch that repeated the API < 24 test) titles it with the morning line.
        notifications.cancelAll();
        // SDK_INT is changed through reflection for one run. finally sets it back to 35 even if
        // the job throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            runJob(() -> service.onHandleWork(alarm));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(morning, shadowOf(notifications).getNotification(1100).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void ongoingNotificationShowsTheTemperatureInTheChosenUnit() {
        // onHandleIntent(null) starts the service's work. onSuccess is then called by hand with a
        // body fetched from the same server, so the first notification comes from that body.
        prefs.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onHandleIntent(null);
        // The answer's body, not its tag, is the forecast.
        service.onSuccess(RequestType.NOTIFI_TEMP_WEATHER, forecast(), "");
        // The cache is read after onSuccess, so the expected values come from what the service
        // stored.
        double temperature = cached().getCurrently().getTemperature();
        Notification celsius = shadowOf(notifications).getNotification(1122);
        // The text starts with the rounded Celsius value, for example "10°C (" for 50 °F; the icon
        // level carries the same integer, and the notification must be ongoing.
        assertTrue(text(celsius).startsWith(Math.round(WeatherUtils.fahrenheitToCelsius(temperature)) + "\u00b0C ("));
        assertEquals((int) Math.round(WeatherUtils.fahrenheitToCelsius(temperature)), celsius.iconLevel);
        assertTrue((celsius.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The Fahrenheit setting is stored as the string "true". The second pass is awaited until
        // the text shows °F, then the rounded Fahrenheit value must lead with no conversion.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        service.onHandleIntent(null);
        idleUntil(() -> text(shadowOf(notifications).getNotification(1122)).contains("\u00b0F"));
        assertTrue(text(shadowOf(notifications).getNotification(1122)).startsWith(Math.round(temperature) + "\u00b0F ("));
    }

    private String text(Notification notification) {
        // Applies the notification's RemoteViews into a throwaway FrameLayout and reads the
        // notification_date_1 text.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.notification_date_1)).getText().toString();
    }

    @Test
    public void screenOnStartsTheLockScreenOnlyWhenItIsOn() {
        prefs.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // Sent through the application and followed by a main-looper idle, so registered receivers
        // handle it before the assertions.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drain(shadowOf(app)::getNextStartedService).contains(LockScreen.class.getName()));
        // ScreenReceiver enqueues the day's first daily notification as well.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(105105));
        // Empties the stopped-service queue so the later assertion sees only stops caused by the
        // second broadcast.
        drain(shadowOf(app)::getNextStoppedService);

        // Off, a running lock screen is stopped, widgets or not.
        prefs.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
        // A placed widget provider is recorded, and ActivityManager reports LockScreen as running.
        // With the setting off, nothing may start and exactly LockScreen must be stopped.
        PreferenceHelper.setWidgetProviderName(app, "WidgetProvider21");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LockScreen.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        new ReceiverLockScreen().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(drain(shadowOf(app)::getNextStartedService).isEmpty());
        assertEquals(Collections.singletonList(LockScreen.class.getName()), drain(shadowOf(app)::getNextStoppedService));
    }

    /** The drawer's daily alarms start AlarmService itself: the start becomes the notification job. */
    @Test
    public void alarmStartIsQueuedAsTheNotificationJob() {
        Intent alarm = new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", 6);
        // startCommand delivers the start as the system would, with flags 0 and start id 1. The
        // same job id as in the screen-on test must then be pending.
        Robolectric.buildService(AlarmService.class, alarm).create().startCommand(0, 1);
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(105105));
    }

    @Test
    public void minuteTickRedrawsThePlacedWidgets() {
        ComponentName widget = new ComponentName(app, WidgetProvider21.class);
        // Widget id 7 is bound to WidgetProvider21, so the update broadcast must list 7 first.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, widget);
        // A stored name that begins with this one does not keep it from being recorded.
        PreferenceHelper.setWidgetProviderName(app, WidgetProvider21_bg.class.getName());
        PreferenceHelper.setWidgetProviderName(app, WidgetProvider21.class.getName());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first broadcast aimed at WidgetProvider21 among all the intents the
        // application sent.
        Intent update = shadowOf(app).getBroadcastIntents().stream().filter(i -> widget.equals(i.getComponent())).findFirst().get();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(7, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }

    /**
     * Calls the supplier until it returns null and collects the class names of the intents'
     * components, in order; one call empties the queue.
     */
    private static List<String> drain(Supplier<Intent> next) {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = next.get()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private static List<View> windows() {
        // The views currently added to the window manager, as Robolectric's window manager shadow
        // records them.
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews();
    }

    /** Starts the lock screen service with the overlay granted; its view is the last window. */
    private View lockScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(LockScreen.class).create();
        // The last window added is taken as the lock view, and its type must be an application
        // overlay.
        View lock = windows().get(windows().size() - 1);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) lock.getLayoutParams()).type);
        return lock;
    }

    private static String shown(View lock, int id) {
        return ((TextView) lock.findViewById(id)).getText().toString();
    }

    @Test
    public void lockScreenShowsThePlacesWeatherAndTheUnlockBarRemovesIt() {
        View lock = lockScreen();
        // Waits until the temperature view exists and shows text. A single-digit Celsius value is
        // expected zero-padded ("7" becomes "07"); "^(\d)$" leaves "12" or "-3" unchanged.
        idleUntil(() -> lock.findViewById(R.id.tv_temp_lock) != null && !shown(lock, R.id.tv_temp_lock).isEmpty());
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(cached().getCurrently().getTemperature()))).replaceFirst("^(\\d)$", "0$1"),
                shown(lock, R.id.tv_temp_lock));
        assertEquals("Paris, France", shown(lock, R.id.tv_address_lock));
        RecyclerView hours = lock.findViewById(R.id.weather_hourly_recycler_view_lock);
        assertTrue(hours.getAdapter().getItemCount() >= 48);

        UnlockBar bar = lock.findViewById(R.id.unlockBar);
        // A positive measured width means the bar has been laid out. The drag then goes from x=5
        // to the full width at y=10, over 200 ms.
        int width = bar.getMeasuredWidth();
        assertTrue(width > 0);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, width, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, width, 10, 0));
        // Both of its windows go: the lock view and the touch blocker.
        assertTrue(windows().isEmpty());
    }

    @Test
    public void offlineLockScreenLeavesNoSpinnerTurning() {
        // The network is cleared before the service starts, so the refresh spinner must be off
        // from its first load.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        View lock = lockScreen();
        assertFalse(((SwipeRefreshLayout) lock.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void freshCacheIsDrawnAndThePagesButtonsReachTheLockScreen() {
        // The server's body has its current temperature set to 212 °F, and the server is stopped,
        // so only the cache can supply data. 212 °F is 100 °C, so "100" on screen shows the saved
        // entry was drawn.
        JsonObject json = JsonParser.parseString(forecast()).getAsJsonObject();
        json.getAsJsonObject("currently").addProperty("temperature", 212);
        stand.server.stop();
        WeatherEntity fresh = WeatherUtils.parseWeatherEntity(json.toString());
        // Stamped with the current time and the place's name before being saved under the Paris
        // key.
        fresh.setUpdatedTime(System.currentTimeMillis());
        fresh.setAddressFormatted("Paris, France");
        ApplicationModules.getInstance().saveWeatherData(app, LAT + "," + LNG, fresh);
        View lock = lockScreen();
        idleUntil(() -> "100".equals(shown(lock, R.id.tv_temp_lock)));

        // Page 1's radar button opens the main screen on the radar and closes the lock screen.
        lock.findViewById(R.id.btn_share).performClick();
        // The started activity must carry KEY_OPEN_RADAR set to true, and the lock view must have
        // left the window list.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("KEY_OPEN_RADAR", false));
        assertFalse(windows().contains(lock));
    }

    @Test
    public void lockDialogSchedulesTheDailyAlarmsWithTheirHoursOnlyWhenPaid() {
        View lock = lockScreen();
        idleUntil(() -> !shown(lock, R.id.tv_temp_lock).isEmpty());
        // Without a subscription, turning notifications on from the dialog must schedule no
        // alarms.
        lock.findViewById(R.id.btn_share_two_lock).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.turn_on_notification).performClick();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // commit writes synchronously, so the next click already sees the subscription. The old
        // dialog is dismissed, and the dialog is opened again.
        app.getSharedPreferences("purchases", 0).edit().putBoolean("KEY_SUBSCRIBED", true).commit();
        ShadowDialog.getLatestDialog().dismiss();
        lock.findViewById(R.id.btn_share_two_lock).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.turn_on_notification).performClick();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Exactly three alarms must be scheduled. Each one's HOUR_OF_DAY is read from its
        // PendingIntent with a default of -100, so a missing extra cannot reach the expected sum
        // of 36.
        assertEquals(3, scheduled.size());
        int hours = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            hours += shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -100);
        }
        assertEquals(6 + 12 + 18, hours);
    }
}
