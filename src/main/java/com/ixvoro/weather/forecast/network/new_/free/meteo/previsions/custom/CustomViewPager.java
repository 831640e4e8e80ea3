/*
 * ViewPager whose swiping can be switched off and which swallows exceptions from page changes and
 * touch handling. Failures in setCurrentItem are logged. If touch or intercept handling fails, it
 * returns false, so the pager neither consumes nor steals the gesture.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {

    /**
     * Defaults to true. When false, both touch paths return false so swipes pass through, while
     * setCurrentItem still changes pages from code.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public void setCurrentItem(int item) {
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Touches are handled only with paging on, at least one child, and an adapter that is
            // absent or has items. For example, an adapter with count 0 makes the pager ignore the
            // gesture.
            if (this.pagingEnabled && getChildCount() != 0
                    && (getAdapter() == null || getAdapter().getCount() != 0)) {
                return super.onTouchEvent(event);
            }
            return false;
        } catch (Exception e) {
            return false;
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (this.pagingEnabled && getChildCount() != 0
                    && (getAdapter() == null || getAdapter().getCount() != 0)) {
                return super.onInterceptTouchEvent(event);
            }
            return false;
        } catch (Exception e) {

        }
        return false;
    }

}
