/*
 * Shows a list of daily forecasts that the caller supplies entirely through the fragment
 * arguments: the day list, an offset, a time zone and an address name. onCreateView inflates the
 * layout, applies the theme background, counts the view creation in AppState and then runs
 * initViews, which copies the arguments into the displayed list and builds the adapter. The
 * adapter receives the unit settings when it is constructed, so refreshList and reloadList build a
 * new adapter over the same list to pick up changed preferences. No data is fetched here.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.FeatureFlags;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.DayListAdapter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.AdHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class DailyListFragment extends BaseWeatherFragment {

    private Toolbar toolbar;
    private TextView addressView;
    private ListView listView;
    private LinearLayout bannerLayout;

    private DayListAdapter adapter;
    /**
     * This is the list the adapter displays; resetList refills it in place from allDaily, so the
     * adapter's reference to it stays valid.
     */
    private ArrayList<DataDay> dailyList = new ArrayList<>();
    /**
     * Replaced by the serialized list from the arguments in initViews; the initial empty list only
     * matters before that.
     */
    private ArrayList<DataDay> allDaily = new ArrayList<>();
    private String addressName;
    private String timeZone;
    /**
     * Read from KEY_OFFSET, and getInt yields 0 when the key is absent.
     */
    private int offset = 0;
    private View rootView;
    private RelativeLayout backgroundLayout;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public DailyListFragment() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void updateBackground() {
        super.updateBackground();
        // Theme index from preferences, defaulting to 1 when unset: 0, 1 and 4 set plain colours
        // and 2, 3 and 5 set drawables, so a stored 3 applies theme_background_3; any other value
        // leaves the layout's own background.
        int checkedId = preferenceHelper.getIntSPR("key_chance_interface_unit", getContext(), 1);
        if (checkedId == 0) {
            // Resources come from getContext(), BaseActivity's current activity, and
            // backgroundLayout must already be found, so this works only after onCreateView has
            // inflated the view.
            backgroundLayout.setBackgroundColor(getContext().getResources().getColor(R.color.theme_background_0));
        } else if (checkedId == 1) {
            backgroundLayout.setBackgroundColor(getContext().getResources().getColor(R.color.theme_background_1));
        } else if (checkedId == 2) {
            backgroundLayout.setBackground(getContext().getResources().getDrawable(R.drawable.theme_background_2));
        } else if (checkedId == 3) {
            backgroundLayout.setBackground(getContext().getResources().getDrawable(R.drawable.theme_background_3));
        } else if (checkedId == 4) {
            backgroundLayout.setBackgroundColor(getContext().getResources().getColor(R.color.theme_background_4));
        } else if (checkedId == 5) {
            backgroundLayout.setBackground(getContext().getResources().getDrawable(R.drawable.theme_background_5));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_daily_list, container, false);
        backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.layout_background_daily);
        // Runs before initViews because it needs only backgroundLayout.
        updateBackground();
        // Counts each time a view is created, so returning to an existing fragment instance counts
        // again.
        AppState.clickCount++;
        initViews();
        return rootView;
    }

    private void resetList() {
        dailyList.clear();
        // Requires KEY_DAY in the arguments: a null allDaily makes addAll throw here.
        dailyList.addAll(allDaily);
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressView = (TextView) rootView.findViewById(R.id.text_address);
        listView = (ListView) rootView.findViewById(R.id.list_daily);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.layout_banner);

        //setSupportActionBar of ToolBar
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The banner is requested only when the flag is on and the network is connected while the
        // view is being built; it is not retried later.
        if (FeatureFlags.enableSync && UtilsLib.isNetworkConnect(getContext())) {
            loadBanner();
        }

        // The arguments must be set before the view is created, because every read below
        // dereferences them.
        Bundle args = getArguments();
        allDaily = (ArrayList<DataDay>) args.getSerializable("KEY_DAY");
        offset = args.getInt("KEY_OFFSET");
        timeZone = args.getString("KEY_TIMEZONE");
        addressName = args.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);
        resetList();
        // The three unit flags are fixed inside the adapter from this point on; a preference
        // change shows only after refreshList or reloadList builds a new one.
        adapter = new DayListAdapter(getActivity(), dailyList, timeZone, offset, isFahrenheit(), isKilometers(), isTwelveHourFormat());

        listView.setAdapter(adapter);
        // Visibility is decided only here, from the list as first loaded; the refresh methods do
        // not change it.
        if (dailyList.size() == 0) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    public void loadBanner() {
        AdHelper.showBanner(bannerLayout,
                AppState.adViewSide);
    }

    @Override
    public void refreshList() {
        super.refreshList();
        // Both hooks rebuild the adapter over the current dailyList with fresh unit settings and
        // do not re-read the arguments.
        adapter = new DayListAdapter(getActivity(), dailyList, timeZone, offset, isFahrenheit(), isKilometers(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void reloadList() {
        super.reloadList();
        adapter = new DayListAdapter(getActivity(), dailyList, timeZone, offset, isFahrenheit(), isKilometers(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
