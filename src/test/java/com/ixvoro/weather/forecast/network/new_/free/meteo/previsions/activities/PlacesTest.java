/*
 * Checks the saved-places screen and the place search, with Lyon then Berlin saved before each
 * test. The helpers read state two ways: rows reads the rows the RecyclerView shows after idling
 * the main looper, and names reads the stored address list, so the tests can see that screen and
 * storage agree after each delete. Search results arrive on other threads, so they are polled with
 * idleUntil. first and lists read the result adapter.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.StandInServer;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.PlaceCityStore;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** My locations (saved places, tap, delete, current-location switch) and the place search (local lists, server). */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    @Rule
    public StandInServer stand = new StandInServer();
    private Application app;

    @Before
    public void lyonAndBerlinSaved() {
        app = RuntimeEnvironment.getApplication();
        // The order of saving gives the row order: Lyon, then Berlin.
        Preference.addDataBase(app, new Address("Lyon, France", false));
        Preference.addDataBase(app, new Address("Berlin, Germany", false));
    }

    /**
     * Reads only the attached children, so it lists the rows that are laid out, not the whole
     * adapter.
     */
    private static List<String> rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.address_text)).getText().toString());
        }
        return names;
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Address a : Preference.getAddressList(RuntimeEnvironment.getApplication())) names.add(a.getFormatted_address());
        return names;
    }

    /**
     * null when the list has no adapter or no rows, so a wait can compare against it before any
     * answer has come.
     */
    private static String first(ListView results) {
        return results.getAdapter() == null || results.getAdapter().getCount() == 0 ? null
                : ((Address) results.getAdapter().getItem(0)).getFormatted_address();
    }

    /**
     * Scans every result, for entries that need not be first.
     */
    private static boolean lists(ListView results, String name) {
        for (int i = 0; i < results.getCount(); i++) {
            if (name.equals(((Address) results.getAdapter().getItem(i)).getFormatted_address())) return true;
        }
        return false;
    }

    /**
     * Presses the positive button of the latest alert dialog, then idles so the deletion reaches
     * the list.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingASavedPlaceReturnsItForTheMainScreen() {
        MyLocationActivity screen = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewLocation);
        assertEquals(List.of("Lyon, France", "Berlin, Germany"), rows(list));
        // Row 1 is Berlin, saved second. The screen must finish with OK and return that formatted
        // address.
        list.getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Berlin, Germany", shadowOf(screen).getResultIntent().getStringExtra("KEY_FORMATTED_ADDRESS"));
    }

    @Test
    public void deleteAsksThenRemovesAndBackKeepsAtLeastOnePlace() {
        MyLocationActivity screen = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewLocation);
        rows(list);
        // Deleting row 0 removes Lyon; both storage and the shown rows must then hold only Berlin.
        list.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        confirm();
        assertEquals(List.of("Berlin, Germany"), names());
        assertEquals(List.of("Berlin, Germany"), rows(list));

        // The selection mode (its button is hidden): ticked rows go after one confirmation, the list shows what is left.
        Preference.addDataBase(app, new Address("Lyon, France", false));
        screen.findViewById(R.id.clearButton).performClick();
        // Ticks row 0, which is Berlin; the arrow then asks to delete the ticked rows.
        list.getChildAt(0).performClick();
        screen.findViewById(R.id.arrowButton).performClick();
        confirm();
        assertEquals(List.of("Lyon, France"), names());
        assertEquals(List.of("Lyon, France"), rows(list));
        screen.findViewById(R.id.arrowButton).performClick(); // nothing ticked: leaves the selection mode

        // Deleting the last place leaves none, so back must refuse to leave and show the
        // short-location toast.
        list.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        confirm();
        screen.onBackPressed();
        assertFalse("no place left: the screen stays", screen.isFinishing());
        assertEquals(screen.getString(R.string.msg_short_location), ShadowToast.getTextOfLatestToast());

        ((View) screen.findViewById(R.id.currentLocationToggle)).performClick();
        assertTrue(new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", app));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    @Test
    public void searchListsLocalCitiesAsTypedAndAddsAServerCity() throws InterruptedException {
        // A blank segment after the last record is skipped, not the whole list.
        PlaceCityStore.insertFamousCities(app, WeatherUtils.readAssetText(app, "Famous_Cities") + " ");
        PlaceCityStore.insertLocalCities(app, WeatherUtils.readAssetText(app, "DE") + " ");
        // The screen is built only after both lists are stored, so local matches can come from
        // them.
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        EditText input = search.findViewById(R.id.search_input);
        ListView results = search.findViewById(R.id.search_result_list);
        Thread.sleep(300); // a user types once the screen is up: its search stream subscribes on a background thread
        input.setText("barcel"); // a famous city the server does not know
        // Barcelona can only come from the famous-cities list.
        StandInServer.idleUntil(() -> "Barcelona, Spain".equals(first(results)));
        input.setText("brem"); // a German city of DE's list only
        StandInServer.idleUntil(() -> "Bremen, Germany".equals(first(results)));

        input.setText("Li "); // local hits; the search key asks the server for the trimmed text
        StandInServer.idleUntil(() -> "Berlin, Germany".equals(first(results)));
        // Lisbon is looked for anywhere in the results, because server answers need not come
        // first.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StandInServer.idleUntil(() -> lists(results, "Lisbon, Portugal"));

        input.setText("Reykj"); // in no local list: asked of the server (type 4/7)
        StandInServer.idleUntil(() -> "Reykjavik, Iceland".equals(first(results)));
        // Clicking the result's own view must save it after the two saved places and finish with
        // OK.
        results.getAdapter().getView(0, null, results).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(List.of("Lyon, France", "Berlin, Germany", "Reykjavik, Iceland"), names());
    }

    @Test
    public void touchThatTakesFocusFromTheSearchFieldHidesTheKeyboard() {
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        EditText input = search.findViewById(R.id.search_input);
        InputMethodManager keyboard = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field takes focus and the keyboard is shown, so the touch has something to hide.
        shadowOf(search).setCurrentFocus(input);
        keyboard.showSoftInput(input, 0);
        // A touch below the field whose handling leaves no view holding focus.
        search.getWindow().getDecorView().setOnTouchListener((v, e) -> {
            shadowOf(search).setCurrentFocus(null);
            return false;
        });
        // An ACTION_UP at (10, 400). The listener returns false, so the activity still handles the
        // event after focus has been cleared.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void searchWithoutMatchSaysNoPlaceFound() {
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        EditText input = search.findViewById(R.id.search_input);
        // The text matches no local list, and the search key asks the server; the test expects the
        // no-result toast and an empty list.
        input.setText("Qwzx");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StandInServer.idleUntil(() -> search.getString(R.string.search_no_result).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) search.findViewById(R.id.search_result_list)).getAdapter().getCount());
    }
}
