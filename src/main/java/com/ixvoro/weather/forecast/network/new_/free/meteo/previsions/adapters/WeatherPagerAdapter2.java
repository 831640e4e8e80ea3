/*
 * Feeds one WeatherFragment per saved place to a ViewPager. With more than one place it adds a
 * copy of the last place before the first page and a copy of the first place after the last page.
 * Fragments are created lazily and cached in a sparse array keyed by pager position.
 * toRealPosition maps a pager position back to an address index. notifyDataSetChanged empties the
 * cache, and getItemPosition returns POSITION_NONE, so every page is rebuilt after the list
 * changes.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.WeatherFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;

import java.util.ArrayList;

/**
 * This adapter loads the multiple pages fragments into the ViewPager.
 * It uses 'circular' ViewPager technique creating 2 dummy views
 * to emulate infinite scroll.
 */
public class WeatherPagerAdapter2 extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Keyed by pager position; a null entry means the page has not been created since the last
     * reset.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean circular = true;

    public WeatherPagerAdapter2(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);

        this.addresses = addresses;

        if (this.addresses == null) this.addresses = new ArrayList<>();

        resetFragments();
    }

    private void resetFragments() {

        fragments.clear();

        int count = this.addresses.size();
        // Example: 3 places give 5 pages, where page 0 copies place 2, pages 1 to 3 are places 0
        // to 2, and page 4 copies place 0. A single place gives just one page.
        if (count > 1) count += 2;
        for (int i = 0; i < count; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int pos) {
        int which = toRealPosition(pos);
        if(fragments.get(pos) == null) {
            // The flag passed to newInstance is false only for pager position 1.
            fragments.put(pos, WeatherFragment.newInstance(addresses.get(which), (pos != 1)));
        }
        return fragments.get(pos);
    }

    // The first and last pages are copies of the last and first address
    public int toRealPosition(int position) {
        int realCount = addresses.size();
        // With one place, position 0 maps to index 0; with 3 places, position 0 maps to 2 and
        // position 4 maps to 0.
        if (position == 0) return realCount - 1;
        if (position == realCount + 1) return 0;

        return position - 1;
    }

    @Override
    public int getCount() {
        int count = addresses.size();
        if (count > 1) count += 2;
        return count;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the adapter saves no page state when the pager's state is saved.
        return null;
    }

    // After the place list changes every page is built again from it.
    @Override
    public void notifyDataSetChanged() {
        resetFragments();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on each data change.
        return POSITION_NONE;
    }

    public void refreshFragment(int position) {
        int which = toRealPosition(position);
        // The copy pages at either end are skipped, so only the real page for a place is updated
        // and asked to load ads.
        boolean isCopy = position == 0 || position == addresses.size() + 1;
        if (fragments.get(position) != null && !isCopy) {
            WeatherFragment fragment = (WeatherFragment) fragments.get(position);
            fragment.updateAddress(addresses.get(which), addresses.get(which).isCurrentAddress);
            fragment.loadAds();
        }
    }

    public void updateFragmentInfo(int position) {
        int which = toRealPosition(position);
        if(fragments.get(position) != null) {
            ((WeatherFragment) fragments.get(position)).updateAddress(addresses.get(which), addresses.get(which).isCurrentAddress);
        }
    }

    public void ensureFragment(int position) {
        try {
            if(fragments.get(position) != null) {
                WeatherFragment fragment = (WeatherFragment) fragments.get(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getAddressCount() {
        // Returns 0 when addresses is null.
        return addresses == null ? 0 : addresses.size();
    }
}
