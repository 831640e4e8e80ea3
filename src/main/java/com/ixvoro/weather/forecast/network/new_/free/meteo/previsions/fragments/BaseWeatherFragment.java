/*
 * Gives the weather screens one base that is subscribed to every AppState event registry while it
 * exists: onCreate registers the fragment with each registry and onDestroy removes it from each
 * one before the framework teardown. Every listener callback is an empty default, so a subclass
 * overrides only the events it reacts to. The three unit helpers read string preferences through
 * getContext(), which returns BaseActivity's current activity rather than the attached host.
 * Subclasses call updateBackground, refreshList and similar hooks through super, so these defaults
 * must stay free of side effects.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.BaseActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.FragmentHolder;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.refresh.RefreshListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.callback.CallbackListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.page.PageEventListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.data.DataListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.settings.SettingsListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.location.LocationListener2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.unlock.UnlockListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.theme.ThemeListener;

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener, WeatherListener, RefreshListener, CallbackListener, PageEventListener, DataListener, SettingsListener, LocationListener2, UnlockListener, ThemeListener {
    /**
     * Captured when the fragment object is constructed, so it holds whatever getInstance returns
     * at that moment; onAttach overwrites it only when the host is a MainActivity.
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    private FragmentHolder fragmentHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The drawer fragment is built in setContentView, before MainActivity.instance is this one.
        if (activity instanceof MainActivity) mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Every registry joined here has a matching unregister in onDestroy; a registration added
        // to one method needs its counterpart in the other.
        this.fragmentHolder = new FragmentHolder(this);
        AppState.callbackRegistry.register(this);
        AppState.pageEventListeners.register(this);

        AppState.listenerRegistry.register(this);
        AppState.unlockListeners.register(this);

        AppState.dataListeners.register(this);
        AppState.locationListeners.register(this);
        AppState.settingsListeners.register(this);
        AppState.themeListeners.register(this);
    }

    @Override
    public void onDestroy() {
        // Removal happens before super.onDestroy, so the fragment leaves every registry before the
        // framework finishes destroying it.
        AppState.callbackRegistry.unregister(this);
        AppState.pageEventListeners.unregister(this);

        AppState.listenerRegistry.unregister(this);
        AppState.unlockListeners.unregister(this);

        AppState.dataListeners.unregister(this);

        AppState.locationListeners.unregister(this);
        AppState.settingsListeners.unregister(this);
        AppState.themeListeners.unregister(this);

        super.onDestroy();
    }

    /**
     * The network callbacks do nothing here; HourlyForecastFragment overrides onSuccess and
     * onError and calls these first through super.
     */
    @Override
    public void onSuccess(RequestType requestType, String result, String requestUrl) {
        //Do nothing
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        //Do nothing
    }

    @Override
    public void onError(RequestType requestType, int responseCode, String errorMessage) {
        //Do nothing
    }

    @Override
    public Context getContext() {
        // Returns the activity reported by BaseActivity, not necessarily the one this fragment is
        // attached to. The preference reads below go through this value; the subclasses' toolbars
        // go on getActivity(), the fragment's own host.
        return BaseActivity.getCurrentActivity();
    }

    @Override
    public void onRefresh() {
        //Do nothing
    }

    @Override
    public void onCallback() {
        //Do nothing
    }

    /**
     * The list fragments override this hook and refreshList and reloadList to rebuild their
     * adapters; other subclasses inherit the empty versions.
     */
    @Override
    public void onDataRefresh() {

    }

    @Override
    public void refreshList() {

    }

    @Override
    public void reloadList() {

    }

    @Override
    public void onDataUpdate() {
        //Do nothing
    }

    @Override
    public void onThemeApplied() {
        //Do nothing
    }

    @Override
    public void onThemeReset() {
        //Do nothing
    }

    @Override
    public void onThemeChanged() {
        //Do nothing
    }

    /**
     * Subclasses call this through super and then apply their own theme background.
     */
    @Override
    public void updateBackground() {
    }

    /**
     * The flag is stored as a string, and parseBoolean gives true only for "true" in any letter
     * case, so any other value, including null, counts as 24-hour format.
     */
    public boolean isTwelveHourFormat() {
        String savedValue = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext());
        return Boolean.parseBoolean(savedValue);
    }

    /**
     * Same string-to-boolean rule as the time format: only "true" selects Fahrenheit.
     */
    public boolean isFahrenheit() {
        String value = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext());
        return Boolean.parseBoolean(value);
    }

    /**
     * Only a stored "true" selects kilometres; anything else gives false.
     */
    public boolean isKilometers() {
        String value = PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext());
        return Boolean.parseBoolean(value);
    }

    /**
     * Concatenating with "" turns a null message into the text "null" instead of passing null to
     * makeText; the toast uses MainActivity.getInstance(), not this fragment's host.
     */
    public void showToast(String message) {
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }
}
