/*
 * Shows the hourly forecast for one place and moment, loading it from a local cache or over the
 * network. newInstance packs the address, time zone, coordinates and time into the arguments;
 * onCreate unpacks them and creates the WeatherDataLoader only when an address is present, and
 * only then does onCreateView build the UI and call loadData. loadData uses a cached entity for
 * the time if one exists, shows a toast if offline, and otherwise asks the loader, whose answer
 * returns through onSuccess or onError. showWeather turns the entity's hour offset into
 * milliseconds, sets the date header once, and rebuilds the adapter with the current unit
 * settings.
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
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.AdHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateFormatter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataHour;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherDataLoader;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyForecastFragment extends BaseWeatherFragment {
    /**
     * Bundle keys shared only by newInstance and onCreate; they are different strings from the
     * KEY_ names the list fragments read.
     */
    private static final String KEY_ADDRESS_NAME = "address_name";
    private static final String KEY_TIMEZONE = "timeZone";
    private static final String KEY_LAT = "latitude";
    private static final String KEY_LON = "longitude";
    private static final String KEY_TIME = "time";

    private Toolbar toolbar;
    private TextView addressView;
    private TextView dateView;
    private ListView listView;
    private LinearLayout bannerLayout;

    private HourlyListAdapter adapter;
    private ArrayList<DataHour> hourlyList = new ArrayList<>();
    private ArrayList<DataHour> allHourly = new ArrayList<>();
    /**
     * Derived from the entity's offset in showWeather; it stays at its previous value, 0 at first,
     * when the offset text cannot be parsed.
     */
    private int offsetMillis = 0;
    private String addressName;
    private String timeZone;
    private double latitude;
    private double longitude;
    /**
     * A time in seconds: showWeather multiplies it by 1000 before formatting, and the same value
     * keys the cache lookup and the request.
     */
    private long time;
    private View rootView;
    /**
     * Created in onCreate only when the arguments carry an address; without one onCreateView skips
     * loadData, so this is never used while null.
     */
    private WeatherDataLoader presenter;
    private View progressBar;
    private RelativeLayout backgroundLayout;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public HourlyForecastFragment() {
    }

    /**
     * The arguments are available only through this factory; a fragment made with the bare
     * constructor has no address and builds no view of its own.
     */
    public static HourlyForecastFragment newInstance(String cityName, String timeZone, double latitude, double longitude, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + cityName);
        args.putString(KEY_ADDRESS_NAME, cityName);
        args.putString(KEY_TIMEZONE, timeZone);
        args.putDouble(KEY_LAT, latitude);
        args.putDouble(KEY_LON, longitude);
        args.putLong(KEY_TIME, time);

        HourlyForecastFragment fragment = new HourlyForecastFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void updateBackground() {
        super.updateBackground();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without the address key every field stays at its default and no loader is made, which
        // sends onCreateView down its fallback branch.
        if (args != null && args.containsKey(KEY_ADDRESS_NAME)) {
            addressName = args.getString(KEY_ADDRESS_NAME);
            timeZone = args.getString(KEY_TIMEZONE);
            latitude = args.getDouble(KEY_LAT);
            longitude = args.getDouble(KEY_LON);
            time = args.getLong(KEY_TIME);

            presenter = new WeatherDataLoader(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no address the default Fragment implementation is used, which gives no view, and
        // initViews and loadData never run.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_hourly_list, container, false);
            backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.layout_background);
            updateBackground();
            initViews();
            // Must follow initViews, because loadData uses progressBar and may call showWeather,
            // which writes to dateView and listView.
            loadData();
            return rootView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        addressView = (TextView) rootView.findViewById(R.id.text_address);
        dateView = (TextView) rootView.findViewById(R.id.text_date);
        listView = (ListView) rootView.findViewById(R.id.list_hourly);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.layout_banner);

        if (FeatureFlags.enableSync && UtilsLib.isNetworkConnect(getContext())) {
            loadBanner();
        }
        // The spinner stays up until loadData finds a cached entity or goes offline, or until
        // onSuccess or onError hides it.
        progressBar.setVisibility(View.VISIBLE);
        addressView.setText(addressName);
        // Placeholder header; the first showWeather replaces it with the formatted date.
        dateView.setText(getContext().getString(R.string.hourly_list_header));

        //setSupportActionBar of ToolBar
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void loadData() {
        // A cached entity for this time is shown directly and no network request is made.
        WeatherEntity savedEntity = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), time);
        if (savedEntity != null) {
            progressBar.setVisibility(View.GONE);
            showWeather(savedEntity);
        } else if (!UtilsLib.isNetworkConnect(getContext())) {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.no_network));
            progressBar.setVisibility(View.GONE);
        } else {
            // The spinner keeps spinning here; onSuccess or onError hides it when the loader
            // answers.
            presenter.requestWeatherDataHourly(latitude, longitude, time);
        }
    }

    public void loadBanner() {
        AdHelper.showBanner(bannerLayout,
                AppState.adViewSide);
    }

    /**
     * A null list leaves the current contents untouched; otherwise the field list the adapter
     * holds is refilled in place.
     */
    private void setHourlyList(List<DataHour> hourlyList) {
        if (hourlyList != null) {
            this.hourlyList.clear();
            this.hourlyList.addAll(hourlyList);
        }
    }

    /**
     * Keeps the date header from being rewritten when showWeather runs again for the same fragment
     * instance.
     */
    private boolean dateShown = false;

    public void showWeather(WeatherEntity entity) {
        if (entity != null) {
            try {
                // The offset is read as hours, so "5.5" gives 5.5 × 60 × 60 × 1000 = 19,800,000
                // ms, and "-3" gives -10,800,000 ms.
                float offset = Float.parseFloat(entity.getOffset());
                offsetMillis = (int) (offset * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }
            if (!dateShown) {
                // time is in seconds, so it is multiplied by 1000 to get the milliseconds passed
                // along with offsetMillis.
                dateView.setText(DateFormatter.formatDate(time * 1000, offsetMillis, false,true));
                dateShown = true;
            }

            // allHourly keeps the entity's own list, while hourlyList is filled with a copy of its
            // elements.
            allHourly = entity.getHourly().getData();
            setHourlyList(entity.getHourly().getData());
            timeZone = entity.getTimezone();
            // The time zone comes from the entity, not the arguments, and the unit flags are read
            // now, so every call builds a new adapter.
            adapter = new HourlyListAdapter(getActivity(), hourlyList, entity.getTimezone(), offsetMillis, isFahrenheit(), isKilometers(), isTwelveHourFormat());

            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (hourlyList.size() == 0) {
                listView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String url) {
        super.onSuccess(requestType, result, url);
        // The spinner is hidden for any request type, including ones this method otherwise
        // ignores.
        progressBar.setVisibility(View.GONE);
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Clears the loader's loading flag only for an hourly response.
            presenter.setLoading(false);
            WeatherEntity entity = WeatherUtils.parseWeatherEntity(result);
            if (entity != null) {
                try {
                    // An entity without a currently block is neither shown nor saved.
                    if (entity.getCurrently() != null) {
                        showWeather(entity);
                        // Saved only after showWeather returns without throwing; an exception in
                        // either step is logged and the list keeps what showWeather had already
                        // set.
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), url, entity);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String url) {
        // An error only hides the spinner: no message is shown and the list stays as it was.
        super.onError(requestType, statusCode, url);
        progressBar.setVisibility(View.GONE);
    }
}
