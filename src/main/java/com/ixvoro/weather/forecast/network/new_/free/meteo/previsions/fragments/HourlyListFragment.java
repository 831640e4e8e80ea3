/*
 * Shows an hourly forecast list that the caller supplies through the arguments: the serialized
 * hours, a time zone, an offset and an address name. onCreateView inflates the layout, applies the
 * theme background, counts the view creation in AppState and calls initViews, which copies the
 * arguments into the displayed list and builds the adapter. Because the adapter fixes the unit
 * settings when it is built, refreshList, reloadList and onDataRefresh each construct a new
 * adapter over the same hourlyList. Nothing is loaded from the network or the cache here.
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
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.HourlyListAdapter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.AdHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataHour;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyListFragment extends BaseWeatherFragment {

    private HourlyListAdapter adapter;
    private Toolbar toolbar;
    private TextView addressView;
    private TextView dateView;
    private ListView listView;
    private LinearLayout bannerLayout;
    /**
     * The list the adapter shows; it is refilled in place from allHourly so the adapter's
     * reference stays valid.
     */
    private ArrayList<DataHour> hourlyList = new ArrayList<>();
    /**
     * Set from KEY_HOURLY in initViews and may be null when that key is absent.
     */
    private ArrayList<DataHour> allHourly = new ArrayList<>();
    private String addressName;
    private String timeZone;
    /**
     * Read from KEY_OFFSET; getInt gives 0 when the key is missing.
     */
    private int offset = 0;
    private View rootView;
    private RelativeLayout backgroundLayout;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public HourlyListFragment() {
    }

    @Override
    public void updateBackground() {
        super.updateBackground();
        // Theme index, default 1 when unset: 0, 1 and 4 set colours, 2, 3 and 5 set drawables, and
        // other values leave the layout's own background; backgroundLayout must already be found.
        int checkedId = preferenceHelper.getIntSPR("key_chance_interface_unit", getContext(), 1);
        if (checkedId == 0) {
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
        rootView = inflater.inflate(R.layout.fragment_hourly_list, container, false);
        backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.layout_background);
        updateBackground();
        // Counts every view creation, including a rebuild of an existing fragment instance.
        AppState.clickCount++;
        initViews();
        return rootView;
    }

    private void resetHourlyList() {
        // When KEY_HOURLY is absent the list keeps its old contents, empty on first creation, so
        // the list view ends up hidden.
        if (allHourly != null) {
            hourlyList.clear();
            hourlyList.addAll(allHourly);
        }
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        addressView = (TextView) rootView.findViewById(R.id.text_address);
        dateView = (TextView) rootView.findViewById(R.id.text_date);
        listView = (ListView) rootView.findViewById(R.id.list_hourly);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.layout_banner);

        //setSupportActionBar of ToolBar
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (FeatureFlags.enableSync && UtilsLib.isNetworkConnect(getContext())) {
            loadBanner();
        }

        // The arguments must be set before the view is created; every read below dereferences
        // them.
        Bundle args = getArguments();
        allHourly = (ArrayList<DataHour>) args.getSerializable("KEY_HOURLY");
        resetHourlyList();
        timeZone = args.getString("KEY_TIMEZONE");
        offset = args.getInt("KEY_OFFSET");
        addressName = args.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);
        dateView.setText(getContext().getString(R.string.hourly_list_header));

        // Unit flags are fixed inside this adapter; later preference changes need one of the
        // rebuild hooks below.
        adapter = new HourlyListAdapter(getActivity(), hourlyList, timeZone, offset, isFahrenheit(), isKilometers(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Visibility is set only here, from the list as first loaded; the rebuild hooks leave it
        // unchanged.
        if (hourlyList.size() == 0) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void loadBanner() {
        AdHelper.showBanner(bannerLayout,
                AppState.adViewSide);
    }

    @Override
    public void refreshList() {
        super.refreshList();
        // Rebuilds from the current hourlyList and fields without re-reading the arguments.
        adapter = new HourlyListAdapter(getActivity(), hourlyList, timeZone, offset, isFahrenheit(), isKilometers(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void reloadList() {
        super.reloadList();
        adapter = new HourlyListAdapter(getActivity(), hourlyList, timeZone, offset, isFahrenheit(), isKilometers(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDataRefresh() {
        super.onDataRefresh();
        // Also rebuilds only from hourlyList as it stands, so this picks up new unit settings but
        // no new hourly data.
        adapter = new HourlyListAdapter(getActivity(), hourlyList, timeZone, offset, isFahrenheit(), isKilometers(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
