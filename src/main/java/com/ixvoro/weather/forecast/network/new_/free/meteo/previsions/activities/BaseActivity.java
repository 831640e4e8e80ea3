/*
 * Base activity that records the most recently created or resumed instance in a static field and
 * registers itself with AppState.callbackRegistry from onCreate until onDestroy. It hides the soft
 * keyboard when a touch ends outside a focused text field. It implements the network, Volley error
 * and callback listener interfaces with empty bodies, so subclasses override only what they use.
 * The back key goes through finishSafely, which calls finish at most once until the next onStop
 * clears the flag.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.observers.callback.CallbackListener;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, WeatherListener, CallbackListener {
    /**
     * Set in onCreate and onResume and not reset on destroy, so it holds whichever instance last
     * ran either method.
     */
    private static BaseActivity currentActivity;
    /**
     * Guards finishSafely against a second finish call; onStop sets it back to false.
     */
    private boolean finishRequested = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch because the touch itself may move or clear it.
        View focusedEditView = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (focusedEditView instanceof EditText) {
            // The hit test uses the view focused after the touch, or that field when the touch
            // cleared focus.
            View v = getCurrentFocus() != null ? getCurrentFocus() : focusedEditView;
            int[] scrcoords = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Turns the raw screen point into the coordinates of the view's parent, the same frame
            // as getLeft and getRight. Example: raw x 300, view on screen at x 100 and left 20
            // gives x 220, which is outside when right is 200.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            // Only the finger-up event of a touch outside the field hides the keyboard; the event
            // was already dispatched, so the return value is unaffected.
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y > v.getBottom())) {
                try {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        currentActivity = this;
        AppState.callbackRegistry.register(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Forwards the result to every attached fragment so a fragment that started an
            // activity for a result receives it; null entries in the list are skipped.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    protected void onStop() {
        super.onStop();
        this.finishRequested = false;
    }

    @Override
    public void onError(RequestType requestType, int status, String errorMessage) {
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String key) {
    }

    @Override
    public void onCallback() {
    }

    public void onErrorResponse(VolleyError error) {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back never reaches the superclass here; finishSafely replaces the default back
                // handling, and false reports the key as not consumed.
                finishSafely();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public Context getActivityContext() {
        return this;
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    protected synchronized void finishSafely() {
        if (!this.finishRequested) {
            this.finishRequested = true;
            super.finish();
        }
    }

    protected void onDestroy() {
        // Unregisters before super.onDestroy, pairing the register call in onCreate, so the
        // registry no longer holds this instance.
        AppState.callbackRegistry.unregister(this);
        super.onDestroy();
    }
}
