/*
 * Shared base for screens. It hides the soft keyboard when a touch ends outside the focused text
 * field and forwards activity results to every attached fragment. Registration in onCreate is
 * paired with unregistration in onDestroy. Subclasses overriding onCreate or onDestroy must call
 * super to keep the shared listener lists balanced.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.page.PageEventListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.events.location.LocationListener2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;

import java.util.List;

/**
 * Base for screens. It joins the page-event and location listener lists for its whole
 * lifetime and owns the loading dialogs.
 */
public abstract class BaseActivity extends AppCompatActivity implements
        BaseView, PageEventListener, LocationListener2 {
    private MaterialDialog loadingDialog;
    private ProgressDialog progressDialog;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is captured before dispatch, so the keyboard check only runs when a text field
        // held focus as the touch arrived.
        View v = getCurrentFocus();
        // The event is dispatched first and its result is returned unchanged, so hiding the
        // keyboard does not consume the touch.
        boolean ret = super.dispatchTouchEvent(event);

        if (v instanceof EditText) {
            // Focus is read again after dispatch, so the hit test uses whichever view holds focus
            // now, or the field itself when the touch cleared focus.
            View w = getCurrentFocus() != null ? getCurrentFocus() : v;
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // The raw screen point is moved into the parent's coordinate space by subtracting the
            // view's screen origin and adding its left and top. For example, rawX 500 with the
            // view at screen x 100 and left 20 gives x 420, which is outside when right is 300.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Only ACTION_UP counts, so a gesture ending inside the field keeps the keyboard. The
            // right edge counts as outside, while the bottom edge counts as inside.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                // Any exception while getting or calling the input method service is swallowed,
                // and the dispatch result is returned regardless.
                try {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
                } catch (Exception e) {

                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading dialog is built once per activity instance; onDestroy dismisses it and drops
        // it.
        createLoadingDialog();

        AppState.pageEventListeners.register(this);
        AppState.locationListeners.register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            // Null entries are skipped. Every other fragment receives the result whatever request
            // code it used, and this happens before super handles it.
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createLoadingDialog() {
        loadingDialog = WeatherUtils.buildDialog(this);
    }

    /**
     * Empty hook that BaseFrameLayout calls when a frame view is constructed with this activity as
     * its context.
     */
    public void onReady() {

    }

    public void hideProgressDialog() {
        if (progressDialog == null) {
            return;
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void hideLoadingDialog() {
        // Any exception from dismiss is ignored.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed before their references are cleared, so no shown dialog
        // outlives the activity. Unregistering mirrors onCreate so the shared lists keep no
        // destroyed activity.
        hideProgressDialog();
        hideLoadingDialog();
        loadingDialog = null;
        progressDialog = null;

        AppState.pageEventListeners.unregister(this);
        AppState.locationListeners.unregister(this);
        super.onDestroy();
    }
}
