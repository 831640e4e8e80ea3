/*
 * Listens to a ViewPager backed by WeatherPagerAdapter2 and keeps it on inner pages. 300 ms after
 * a page is selected, it jumps from either end page to the matching inner page and asks the
 * adapter to refresh a fragment. Selection and scroll positions are passed to an optional delegate
 * shifted down by one. selectPage moves directly to a position, mapping the end pages in the same
 * way. As a Handler callback, it answers message 1 by having the adapter ensure the fragment at
 * the bundled position.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.pager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.WeatherPagerAdapter2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;

import java.util.ArrayList;

public class PagerPageListener implements Handler.Callback, ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private WeatherPagerAdapter2 pagerAdapter;

    private ViewPager.OnPageChangeListener delegate;

    public PagerPageListener(ViewPager pager, WeatherPagerAdapter2 adapter, ArrayList<Address> addrList) {
        this.viewPager = pager;
        this.pagerAdapter = adapter;
    }

    @Override
    public void onPageSelected(int index) {
        // The jump is posted 300 ms later instead of being made inside this callback, while the
        // delegate hears about the selection at once.
        recenterDelayed(index);
        notifyPageSelected(index);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                Bundle bundle = msg.getData();
                // Messages without a position key are ignored; getInt would otherwise return 0 for
                // a missing key.
                if (bundle != null && bundle.containsKey("position")) {
                    if (pagerAdapter != null) {
                        pagerAdapter.ensureFragment(bundle.getInt("position"));
                    }
                }
                break;
            }
        }
        // Returning false lets the Handler go on to its own handleMessage as well.
        return false;
    }

    private void recenterDelayed(final int index) {
        this.viewPager.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                recenter(index);
            }
        }, 300);
    }

    // The first and last pages are wrap-around copies; jump to the matching inner page.
    private void recenter(int index) {
        // Example: with 5 items (last index 4), page 0 jumps to 3 and page 4 jumps to 1, both
        // without animation; other pages stay put. refreshFragment still receives the selected
        // index, not the page jumped to.
        int itemCount = viewPager.getAdapter().getCount();
        int lastItem = itemCount - 1;
        if (index == 0) {
            viewPager.setCurrentItem(lastItem - 1, false);
        } else if (index == lastItem) {
            viewPager.setCurrentItem(1, false);
        }
        pagerAdapter.refreshFragment(index);
    }

    public void selectPage(int position) {
        int itemCount = viewPager.getAdapter().getCount();
        int lastItem = itemCount - 1;
        pagerAdapter.toRealPosition(position);
        // Unlike recenter, this also covers out-of-range positions: anything below 0 maps like 0,
        // anything past the end maps like the last page, and inner positions are set directly.
        if (position <= 0) {
            viewPager.setCurrentItem(lastItem - 1, false);
        } else if (position >= lastItem) {
            viewPager.setCurrentItem(1, false);
        } else {
            viewPager.setCurrentItem(position, false);
        }
        pagerAdapter.refreshFragment(position);
    }

    private void notifyPageSelected(final int position) {
        if (delegate != null) {
            // Example: page 1, the first inner page, reaches the delegate as 0, and the end pages
            // arrive as -1 and itemCount - 2.
            delegate.onPageSelected(position  - 1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        notifyScrollState(state);
    }

    private void notifyScrollState(final int state) {
        if (delegate != null) {
            delegate.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int pixels) {
        notifyScrolled(position, positionOffset, pixels);
    }

    private void notifyScrolled(final int position, float positionOffset, final int pixels) {
        if (delegate != null) {
            delegate.onPageScrolled(position - 1, positionOffset, pixels);
        }
    }

}
