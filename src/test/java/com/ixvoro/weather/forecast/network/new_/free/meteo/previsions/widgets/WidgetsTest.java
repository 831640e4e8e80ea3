/*
 * Places home-screen widgets through Robolectric's AppWidgetManager shadow, runs the work of
 * WidgetService and WidgetTransService directly for a saved place, and reads what the widgets draw
 * by view id. Before each test, setUp empties WidgetCache and saves PARIS and TOKYO. For each
 * provider, the WIDGETS table tells which views hold the name, the temperature and the day or
 * hour. The helpers add, work, tap and waitFor drive the code, while text, number, shown and above
 * read the drawn views. tearDown undoes any change to the default time zone.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.StandInServer;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.SettingActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateTimeHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.LocaleSettings;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.WidgetService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.WidgetTransService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The 14 home-screen widgets through AppWidgetManager and their own intents, WidgetService and
 * WidgetTransService against the forecast server stand-in, with two saved places.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Rule
    public StandInServer stand = new StandInServer();

    /**
     * Both go into the saved places in setUp; TOKYO's coordinates also appear as the string
     * "35.6762,139.6503" in the coordinates test.
     */
    private static final Address PARIS = place("Paris, France", 48.8566, 2.3522), TOKYO = place("Tokyo, Japan", 35.6762, 139.6503);

    /** Provider, the view with the place's name (0: it shows none), its temperature, a day, hour or summary. */
    private static final Object[][] WIDGETS = {
            {WidgetProvider21.class, 0, R.id.txtCurrentTemp, R.id.txtTime},
            {WidgetProvider21_bg.class, 0, R.id.txtCurrentTemp, R.id.txtTime},
            {WidgetProvider41_1.class, 0, R.id.tvTempMaxFirst, R.id.tvTimeFirst},
            {WidgetProvider41_1_bg.class, 0, R.id.widget_7_day1_max, R.id.widget_7_day1_day},
            {WidgetProvider41_2.class, 0, R.id.textview_best_forecast_temperature_even_full_card_4_1_2, R.id.second_day_full_card_4_1_2},
            {WidgetProvider41_2_bg.class, 0, R.id.tvTemp, R.id.tvDay2},
            {WidgetProvider41_3.class, 0, R.id.widgetTemperatureText, R.id.widgetTitleDay2},
            {WidgetProvider41_3_bg.class, 0, R.id.txtTemp, R.id.txtTempMin1},
            {WidgetProvider51.class, 0, R.id.txtTemp, R.id.txtDate},
            {WidgetProvider51_bg.class, 0, R.id.textTemperatureWeather, R.id.textSmall_clock},
            {WeatherWidgetProvider.class, R.id.widget_address_text_view, R.id.widget_currentTemperature_text_view, R.id.widget_24_1_hour_time_text_view},
            {WeatherWidgetProvider2.class, R.id.tvAddress, R.id.tvTemp, R.id.tvSummary},
            {WeatherWidgetProvider3.class, R.id.txt_address_widget, R.id.txt_temp_widget, R.id.txt_summary_widget},
            {ForecastWidgetProvider.class, R.id.tvHeaderLocationName, R.id.tvHourlyCurrentTemper, R.id.tvHourlyCurrentDescription},
    };

    private Application app;
    private AppWidgetManager manager;
    /**
     * Read when the test instance is built, before a test changes the default, so tearDown can put
     * it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Only the formatted address and the location are set; the tests compare the drawn name with
     * the formatted address.
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        // Robolectric hands an explicit broadcast also to every receiver whose filter takes its
        // action, where a device delivers it to the named class only: the providers are
        // registered again so that only their class name matches.
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
                app.registerReceiver(wrapper.broadcastReceiver, new IntentFilter("by class name only"));
            }
        }
        // WidgetCache is reached statically, so its content would carry over from one test to the
        // next; the first test relies on it being empty.
        WidgetCache.refreshingWidgets.clear();
        WidgetCache.clearCache(app);
        // Two saved places give the next and previous buttons another place to move to.
        Preference.addDataBase(app, PARIS);
        Preference.addDataBase(app, TOKYO);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Places one widget: the launcher's enabled and update broadcasts. */
    private int add(Class<? extends AppWidgetProvider> provider) {
        int id = shadowOf(manager).createWidget(provider, R.layout.widget_default);
        // The enabled broadcast goes straight to the provider instance, so the receiver filters
        // changed in setUp do not stop it.
        shadowOf(manager).getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        return id;
    }

    /** The work a widget enqueued (Robolectric's JobScheduler keeps no work items), done for this place. */
    private static void work(Class<? extends JobIntentService> service, Address place) {
        // The service is created but never started; onHandleWork is protected, so it is called by
        // reflection and runs on the test thread before work returns.
        JobIntentService instance = Robolectric.buildService(service).create().get();
        // The intent carries the refresh marker and the whole Address under ADDRESS_ENTITY.
        ReflectionHelpers.callInstanceMethod(instance, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class,
                new Intent().putExtra("WIDGET_REFRESH", "WIDGET_REFRESH").putExtra("ADDRESS_ENTITY", place)));
    }

    private View view(int widgetId, int viewId) {
        // getViewFor gives the view Robolectric built from the RemoteViews the widget was last
        // given, so the result follows each redraw.
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    /** "" while the widget shows another layout. */
    private String text(int widgetId, int viewId) {
        View view = view(widgetId, viewId);
        // The cast holds only for ids of TextViews.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /** The whole number a view shows, or Long.MIN_VALUE. */
    private long number(int widgetId, int viewId) {
        String text = text(widgetId, viewId);
        // Example: "-3" gives -3, while "" or "21°" gives Long.MIN_VALUE, which above treats as no
        // temperature yet.
        return text.matches("-?\\d+") ? Long.parseLong(text) : Long.MIN_VALUE;
    }

    private boolean shown(int widgetId, int viewId) {
        View view = view(widgetId, viewId);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private void tap(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        // Idling the main looper runs what the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock too: the services redraw after a delay) until done or 15 s; the asserts after it say what is missing. */
    private static void waitFor(BooleanSupplier done) {
        // The deadline is in real time, not on the Robolectric clock, which idleFor moves on by 50
        // ms each round.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep gives other threads time to go on between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Whether every widget shows a temperature above the given ones. */
    private boolean above(int[] ids, long[] than) {
        // Example: with than filled with Long.MIN_VALUE, any shown whole number passes; with than
        // holding the °C readings, a widget that showed 20 must now show 21 or more, as 68 does.
        for (int i = 0; i < ids.length; i++) {
            // i % WIDGETS.length pairs ids[i] with its row, in the order the test filled ids.
            if (number(ids[i], (int) WIDGETS[i % WIDGETS.length][2]) <= than[i]) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void everyWidgetDrawsThePlaceTheServiceFetchedAndRedrawsInANewUnit() {
        // Tokyo's offset differs from that of Paris, so the hour check below tells the place's
        // clock from the device's.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        int[] ids = new int[2 * WIDGETS.length]; // two of each: one update batch draws both
        for (int i = 0; i < ids.length; i++) {
            ids[i] = add((Class<? extends AppWidgetProvider>) WIDGETS[i % WIDGETS.length][0]);
        }
        // ids[0] is the first WidgetProvider21, whose time shows before any forecast is there.
        waitFor(() -> text(ids[0], R.id.txtTime).length() > 0);
        assertEquals("no forecast cached yet", "", text(ids[0], R.id.txtCurrentTemp));

        // Runs the fetch for Paris; the waits below end only once the widgets redraw with its
        // result.
        work(WidgetService.class, PARIS);
        // Long.MIN_VALUE as the threshold makes the first wait end when every widget shows any
        // whole number.
        long[] celsius = new long[ids.length];
        Arrays.fill(celsius, Long.MIN_VALUE);
        waitFor(() -> above(ids, celsius));
        for (int i = 0; i < ids.length; i++) {
            Object[] widget = WIDGETS[i % WIDGETS.length];
            String name = ((Class<?>) widget[0]).getSimpleName();
            assertTrue(name + " temperature", number(ids[i], (int) widget[2]) > Long.MIN_VALUE);
            // At least one word character, whatever the locale writes for the day or hour.
            assertTrue(name + " day/hour", text(ids[i], (int) widget[3]).matches(".*\\w.*"));
            if ((int) widget[1] != 0) {
                assertEquals(name, "Paris, France", text(ids[i], (int) widget[1]));
            }
            // Kept as the threshold each widget must pass once it draws in °F.
            celsius[i] = number(ids[i], (int) widget[2]);
        }
        // The clock shows the place's time, not the device's.
        int paris = ZoneId.of("Europe/Paris").getRules().getOffset(Instant.now()).getTotalSeconds() * 1000;
        // Only the first two characters are compared, so the minutes may differ between the draw
        // and this check.
        assertEquals(DateTimeHelper.formatTime(System.currentTimeMillis(), paris).substring(0, 2), text(ids[0], R.id.txtTime).substring(0, 2));

        // The minute tick after a unit change redraws every widget in °F (above °C from -40 up).
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        // No service work is run here: the redraw comes from the tick alone.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor(() -> above(ids, celsius));
        for (int i = 0; i < ids.length; i++) {
            assertTrue(((Class<?>) WIDGETS[i % WIDGETS.length][0]).getSimpleName() + " in °F", number(ids[i], (int) WIDGETS[i % WIDGETS.length][2]) > celsius[i]);
        }
    }

    @Test
    public void nextAndPreviousShowTheOtherPlaceAndATapOpensTheAppThere() {
        int id = add(ForecastWidgetProvider.class);
        // WidgetTransService is the one run for ForecastWidgetProvider here.
        work(WidgetTransService.class, PARIS);
        waitFor(() -> text(id, R.id.tvHeaderLocationName).equals("Paris, France"));
        assertEquals("Paris, France", text(id, R.id.tvHeaderLocationName));

        tap(id, R.id.imgHeaderNextLocation);
        // The tap only asks for Tokyo; the test runs that fetch itself, as work explains.
        work(WidgetTransService.class, TOKYO);
        waitFor(() -> text(id, R.id.tvHourlyCurrentTemper).length() > 0 && text(id, R.id.tvHeaderLocationName).equals("Tokyo, Japan"));
        ((TextView) view(id, R.id.tvHeaderLocationName)).setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor(() -> text(id, R.id.tvHeaderLocationName).length() > 0);
        assertEquals("stays after the next redraw", "Tokyo, Japan", text(id, R.id.tvHeaderLocationName));
        assertTrue(number(id, R.id.tvHourlyCurrentTemper) > Long.MIN_VALUE);

        // The settings tap starts an activity, which Robolectric records instead of showing.
        tap(id, R.id.layout_setting_widget);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        // With KEY_REMEMBER set to "true", SettingActivity is expected to start MainActivity as
        // soon as it is set up, passing on the place the widget showed.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Activity settings = Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Tokyo, Japan", main.getStringExtra("KEY_LOCATION_WIDGET"));

        // Previous from Tokyo leads back to Paris, the other of the two saved places; no work is
        // run, so the check rests on the name.
        tap(id, R.id.imgHeaderPrevLocation);
        waitFor(() -> text(id, R.id.tvHeaderLocationName).equals("Paris, France"));
        assertEquals("Paris, France", text(id, R.id.tvHeaderLocationName));
    }

    /** A refresh asked by coordinates alone finds the saved place, with current location on and none detected yet. */
    @Test
    public void aRefreshByCoordinatesFindsTheSavedPlace() {
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        JobIntentService instance = Robolectric.buildService(WidgetTransService.class).create().get();
        ReflectionHelpers.callInstanceMethod(instance, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class,
                new Intent().putExtra("WIDGET_REFRESH", "WIDGET_REFRESH").putExtra("ADDRESS_ENTITY_ID", "35.6762,139.6503")));
        // getWeatherData is looked up with the same "lat,lng" string; null means nothing was
        // stored yet.
        waitFor(() -> ApplicationModules.getInstance().getWeatherData(app, "35.6762,139.6503") != null);
        assertNotNull(ApplicationModules.getInstance().getWeatherData(app, "35.6762,139.6503"));
    }

    @Test
    public void aFailedFetchEndsTheSpinnerAndTheRequests() {
        int id = add(WeatherWidgetProvider2.class);
        // The wait ends once btLoading is visible; shown is false while the view is absent or
        // hidden.
        waitFor(() -> shown(id, R.id.btLoading));
        assertTrue("no forecast: the widget asks and spins", shown(id, R.id.btLoading));

        // Stopping the server makes the fetch below fail.
        stand.server.stop();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The jobs scheduled by the first draw are dropped, so the last check sees only what was
        // scheduled after the failure.
        jobs.cancelAll();
        work(WidgetService.class, PARIS);
        waitFor(() -> shown(id, R.id.btRefresh));
        assertTrue("still spinning", shown(id, R.id.btRefresh));
        assertEquals("--", text(id, R.id.tvAddress));
        assertNull("asks again after the failure", jobs.getPendingJob(103400));
    }

    @Test
    public void theDrawers12hToggleRedrawsTheWidgets() {
        LocaleSettings.applyLocaleDefaults(app); // as the first run's settings screen does
        int id = add(ForecastWidgetProvider.class);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        stand.server.stop(); // the main screen's own new weather would redraw the widgets too
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No view state marks the screen as settled, so the test runs the looper for a fixed 3 s
        // of real time.
        long settled = System.nanoTime() + 3_000_000_000L;
        waitFor(() -> System.nanoTime() > settled);
        assertTrue(text(id, R.id.tvCurrentTime), text(id, R.id.tvCurrentTime).matches("\\d\\d:\\d\\d [AP]M")); // en_US: 12 h
        ((TextView) view(id, R.id.tvCurrentTime)).setText("");
        // The toggle is on the main screen, and the widget must be redrawn for the text to come
        // back.
        main.findViewById(R.id.timeFormat12Toggle).performClick();
        waitFor(() -> text(id, R.id.tvCurrentTime).length() > 0);
        // Two digits, a colon and two digits with no AM or PM: the 24 h form.
        assertTrue(text(id, R.id.tvCurrentTime), text(id, R.id.tvCurrentTime).matches("\\d\\d:\\d\\d"));
    }
}
