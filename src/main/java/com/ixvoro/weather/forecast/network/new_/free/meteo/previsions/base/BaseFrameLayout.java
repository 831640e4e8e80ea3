/*
 * FrameLayout base that, when built with a BaseActivity context, stores that activity and calls
 * its onReady hook immediately. With any other context getBaseActivity returns null. Subclasses
 * supply initContent and decide when to call it.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements BaseFrameView {
    private BaseActivity activity;

    public BaseFrameLayout(Context context) {
        super(context);
        bindActivity(context);
    }

    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
            activity.onReady();
        }
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    protected abstract void initContent();
}
