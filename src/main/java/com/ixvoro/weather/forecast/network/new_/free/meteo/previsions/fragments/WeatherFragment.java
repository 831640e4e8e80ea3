/*
 * Shows the weather for one address as a fragment page: current conditions, cards for today and
 * tomorrow, a 25-hour list with a line chart, and a daily list with range bars, or an ad page
 * instead when the address is marked as one. updateAddress starts WeatherFetchTask, which reads
 * the cached entity stored under a "lat,lng" key, draws it and, when it is missing or older than
 * 30 minutes, calls startWeatherTask. WeatherDbLoadTask then either accepts a cache entry younger
 * than 15 minutes or asks WeatherDataLoader for a network answer. onSuccess parses that answer,
 * saves it under the same key and passes it to updateUi. updateUi stores the entity, the UTC
 * offset and the hour and day lists that the list, chart, popup and navigation handlers read
 * later. isFahrenheit, isTwelveHourFormat and isRtlLayout are asked again at each redraw, so
 * refreshList, reloadList, onDataRefresh and updateWindLabels redraw from the stored data without
 * a new request.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.FeatureFlags;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.BarChartAdapter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.DayAdapter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.HourlyAdapter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.custom.DegreeValueFormatter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.AdHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DateFormatter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.NavigationActions;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WindCompass;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.BarChartItem;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.Currently;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataDay;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.DataHour;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherDataLoader;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemIndexListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemSelectedListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnViewToggleListener;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment is the listener for its own views and adapters. The swipe layout calls onRefresh,
 * clickable views call onClick, and the hourly, daily and bar adapters receive this fragment to
 * report onItemSelected, onViewToggled and onItemIndexChanged. WeatherDataLoader is also built
 * with it, and the WEATHER_REQUEST results are handled by onSuccess and onError below.
 */
public class WeatherFragment extends BaseWeatherFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OnItemSelectedListener, OnViewToggleListener, OnItemIndexListener {

    private ImageView errorImage, refreshImage;
    private TextView reloadText;
    private WeatherDataLoader weatherRequest;
    private TextView sunriseTimeText, sunsetTimeText;
    private TextView dailyMinTempText, dailyMaxTempText;
    /**
     * Null until updateUi first runs, after which it holds the entity's timezone string.
     * onDataRefresh treats a non-null value as its sign that data has been drawn, and the value is
     * passed on to the adapters, the detail popup and the list screens.
     */
    private String timezone;
    /**
     * Entity currently on screen, set only by updateUi. WeatherFetchTask compares its updated time
     * with the cached entry's to skip redrawing identical data. WeatherDbLoadTask draws a fresh
     * cached entity only while this is still null.
     */
    private WeatherEntity weatherEntity;
    private SwipeRefreshLayout swipeRefresh;
    private TextView timeText, temperatureUnitText;
    private LinearLayout apiInfoLayout, menuLayout, rootLayout;
    private LinearLayout topAdLayout, sideAdLayout, footerAdLayout, contentLayout, bannerTopLayout, bannerBottomLayout;
    private TextView todayMaxText, todayMinText, todayUnitTop, todayUnitBottom, todayWindText, todayCloudText, todayPrecipText, todayHumidityText, todaySummaryText, tomorrowMaxText, tomorrowMinText, tomorrowUnitTop, tomorrowUnitBottom, tomorrowWindText, tomorrowCloudText, tomorrowPrecipText, tomorrowHumidityText, tomorrowSummaryText;
    private RelativeLayout adLayout;
    private ProgressBar progressBar;
    private ImageView conditionBackground, iconCurrentSmall, todayIconView, tomorrowIconImage, settingsButton, unitsButton, sideImage;
    private RecyclerView hourlyRecycler, hourlyRecycler2, dailyRecycler, dailyBarRecycler;
    private HourlyAdapter hourlyAdapter, hourlyAdapter2;
    private FrameLayout backgroundFrame;
    private WeatherDetailPopup detailPopup;
    private WebView webView;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private LineChart hourlyChart;
    /**
     * isWebPending and isLoadingWeb together gate webLoadingTimeout and the WebView's stop and
     * cache clearing in onDestroy.
     */
    private boolean isCurrentLocation, isLoadingWeb;
    private boolean isWebPending = false;
    private boolean isDestroyed = false;
    boolean isApi19 = false;
    private HorizontalScrollView scrollHourly, scrollDaily;
    /**
     * Latest cache-read tasks of each kind. Each new start cancels the previous task of the same
     * kind inside synchronized(this) before replacing the field. AsyncTask.cancel(true) keeps a
     * task that is still running from reaching onPostExecute, so only the newest read draws.
     */
    WeatherFetchTask fetchTask;
    WeatherDbLoadTask dbLoadTask;
    /**
     * Offset of the shown place from UTC in milliseconds. DateFormatter calls apply it, and it is
     * passed to the adapters and detail screens. It is 0 until updateUi parses an offset, and it
     * keeps the previous value when parsing fails.
     */
    private int timezoneOffset = 0;
    private long startTime = System.currentTimeMillis();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * These are static, so every instance and any other class reads the last values written.
     * onCreateView overwrites both with the localized texts minus their token. Code that reads
     * them before any view is created sees these English defaults.
     */
    public static String chanceOfRain = "Chance of Rain", chanceOfSnow = "Chance of Snow";
    private DayAdapter dailyAdapter;

    private View rootView;
    private ScrollView scrollMain, scrollSecond;
    private TextView summaryLabel, summaryText, sunriseText, temperatureText, unitText, maxTempText, minTempText, windSpeedText, pressureText, windBearingText, windText, precipText;
    private ImageView conditionIcon, precipIcon;
    private WindCompass windCompass;
    /**
     * These start as empty objects, so handlers such as refreshList, onClick and
     * updateWeatherBackground find a non-null value before the first load.
     */
    private Address address = new Address();
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private DataDay tomorrow = new DataDay();
    /**
     * Holds at most the first 25 hours of the latest entity. updateUi clears and refills it in
     * place, and updateHourlyList reads exactly 25 entries from it.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();

    /**
     * Acts only when a web load is marked pending but not yet loading. It then clears both flags,
     * stops and destroys the WebView, shows the error image and hides the progress bar. The null
     * check lets it run harmlessly if no WebView exists.
     */
    private Runnable webLoadingTimeout = new Runnable() {
        @Override
        public void run() {
            if (!isLoadingWeb && isWebPending && webView != null) {
                isWebPending = false;
                isLoadingWeb = false;
                webView.stopLoading();
                webView.destroy();
                webView.clearCache(true);
                errorImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Puts the address, as a Serializable, and the Load flag into the arguments Bundle, which
     * survives re-creation of the fragment. onCreateView reads the address back from there.
     */
    public static WeatherFragment newInstance(Address address, boolean isLoad) {
        WeatherFragment f = new WeatherFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", isLoad);
        args.putSerializable("Address", address);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and bound only on the first call. Later calls return the same
        // rootView with its texts and listeners intact, so bindViews and every listener it
        // registers run once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_weather, container, false);
            bindViews();
            address = (Address) getArguments().getSerializable("Address");
            // The loader is built with this fragment, and its WEATHER_REQUEST results are handled
            // by onSuccess and onError.
            weatherRequest = new WeatherDataLoader(this);
            TextView cachedRainLabel = rootView.findViewById(R.id.textView14);
            TextView cachedSnowLabel = rootView.findViewById(R.id.textView16);
            // Each label keeps its localized text with the {rain} or {snow} token removed, and
            // everything else stays as it is. For example, a text "Rain {rain}" becomes "Rain ",
            // with its trailing space. The result goes both to the static field and to the
            // matching label on the page.
            chanceOfRain = getString(R.string.chance_of_rain);
            chanceOfSnow = getString(R.string.chance_of_snow);

            if (chanceOfRain != null && cachedRainLabel != null) {
                chanceOfRain = chanceOfRain.replace("{rain}", "");
                cachedRainLabel.setText(chanceOfRain);
            }

            if (cachedSnowLabel != null & chanceOfSnow != null) {
                chanceOfSnow = chanceOfSnow.replace("{snow}", "");
                cachedSnowLabel.setText(chanceOfSnow);
            }
        }
        return rootView;
    }

    /**
     * Binds the page to a new address and shows it. The address becomes the title, then the page
     * switches to either the ad layout or the weather content. For a weather page that has a
     * geometry, it starts a cache read and leaves any network decision to WeatherFetchTask.
     * Requires bindViews to have run and mainActivity to be set.
     */
    public void updateAddress(Address address, boolean isCurrentLocation) {
        this.address = address;

        // An address that stands for the device location but has no name yet gets the localized
        // current-location label. That label then becomes the title and, in onSuccess, the address
        // stored in the entity.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress)
            this.address.setFormatted_address(getString(R.string.current_location));

        this.isCurrentLocation = isCurrentLocation;
        boolean isAdsView = this.address.isAdView();

        assert mainActivity != null;
        mainActivity.setTitleText(this.address.getFormatted_address());

        // An ad page hides the weather content and shows only the banner rows whose AppState flag
        // is set. The else branch scrolls the content to the top and starts the cache read; the ad
        // branch reads no weather at all.
        if (isAdsView) {
            contentLayout.setVisibility(View.GONE);
            adLayout.setVisibility(View.VISIBLE);
            setLayoutVisible(bannerBottomLayout, AppState.bannerVisible);
            setLayoutVisible(bannerTopLayout, AppState.adLoaded);
            scrollSecond.fullScroll(ScrollView.FOCUS_UP);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            adLayout.setVisibility(View.GONE);
            scrollMain.fullScroll(ScrollView.FOCUS_UP);
            if (this.address != null && this.address.getGeometry() != null) {
                synchronized (this) {
                    // The key is latitude, a comma, then longitude, as Java prints doubles: 48.85
                    // and 2.35 give "48.85,2.35". startWeatherTask and onSuccess build the key the
                    // same way, so reads and saves hit the same cache entry.
                    String cacheKey = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                    if (fetchTask != null) {
                        fetchTask.cancel(true);
                    }
                    fetchTask = new WeatherFetchTask(getContext(), cacheKey);
                    fetchTask.execute("");
                }
            }
        }
    }

    /**
     * Shows ad containers only when FeatureFlags.enableSync is on and a network is connected. An
     * ad page gets its top and bottom banners and scrolls to the top. A weather page only gets its
     * side ad, whose visibility comes from AppState.adViewBottom.
     */
    public void loadAds() {
        if (FeatureFlags.enableSync && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                contentLayout.setVisibility(View.GONE);
                adLayout.setVisibility(View.VISIBLE);
                AdHelper.setVisible(bannerTopLayout, AppState.adViewTop);
                AdHelper.setVisible(bannerBottomLayout, AppState.adViewBottom);
                scrollSecond.fullScroll(ScrollView.FOCUS_UP);
            } else {
                AdHelper.setVisible(sideAdLayout, AppState.adViewBottom);
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a banner row that has not loaded leaves no blank space
     * in the layout.
     */
    private void setLayoutVisible(LinearLayout view, boolean isLoaded) {
        if (isLoaded) view.setVisibility(View.VISIBLE);
        else view.setVisibility(View.GONE);
    }

    /**
     * Starts the second cache read, which decides whether a network request is needed. It does
     * nothing unless the address has a geometry with a location. The key and the coordinates are
     * handed to WeatherDbLoadTask, which passes latitude first to the loader.
     */
    private void startWeatherTask() {
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();

            DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);

            try {
                synchronized (this) {
                    if (dbLoadTask != null) {
                        dbLoadTask.cancel(true);
                    }
                    String cacheKey = latitude + "," + longitude;
                    dbLoadTask = new WeatherDbLoadTask(getContext(), cacheKey, longitude, latitude);
                    dbLoadTask.execute("");
                }

            } catch (Exception e) {
                // ignore
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (windCompass != null)
            windCompass.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (windCompass != null)
            windCompass.resume();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh goes through the same cache check as other loads, so within 15 minutes
        // of the last save it only stops the spinner. The spinner is cleared by WeatherDbLoadTask,
        // onSuccess, onError or onErrorResponse.
        swipeRefresh.setRefreshing(true);
        startWeatherTask();
        mainActivity.updateRefreshState(true);
    }

    /**
     * Looks up every view once, builds the WindCompass and WebView, applies the right-to-left
     * layout changes, and registers the click, touch and scroll listeners. It ends by drawing the
     * background from the empty Currently object. It reads rootView and mainActivity, so
     * onCreateView must inflate the view first.
     */
    public void bindViews() {
        menuLayout = rootView.findViewById(R.id.menu_layout);
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.toggleDrawer();
            }
        });

        bannerTopLayout = rootView.findViewById(R.id.banner_top_layout);
        bannerBottomLayout = rootView.findViewById(R.id.banner_bottom_layout);
        topAdLayout = rootView.findViewById(R.id.top_ad_layout);
        sideAdLayout = rootView.findViewById(R.id.side_ad_layout);
        footerAdLayout = rootView.findViewById(R.id.footer_ad_layout);
        contentLayout = rootView.findViewById(R.id.content_layout);
        adLayout = rootView.findViewById(R.id.ad_layout);
        conditionBackground = rootView.findViewById(R.id.imageView9);

        // The WebView is built in code from the fragment's context. webLoadingTimeout and
        // onDestroy are where it gets stopped and destroyed.
        webView = new WebView(getContext());

        rootLayout = rootView.findViewById(R.id.root_layout);
        apiInfoLayout = rootView.findViewById(R.id.api_info_layout);
        // Only API 19 exactly, not 19 and above, hides the API info row and records the result in
        // isApi19.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            apiInfoLayout.setVisibility(View.GONE);
            isApi19 = true;
        }

        errorImage = rootView.findViewById(R.id.error_image);
        progressBar = rootView.findViewById(R.id.progressBar);
        refreshImage = rootView.findViewById(R.id.refresh_butn);
        hourlyChart = rootView.findViewById(R.id.hour_chart);
        dailyBarRecycler = rootView.findViewById(R.id.daily_bar_recycler);
        reloadText = rootView.findViewById(R.id.reload_text);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

        scrollMain = rootView.findViewById(R.id.scroll_main);
        scrollSecond = rootView.findViewById(R.id.scroll_second);

        assert mainActivity != null;

        summaryLabel = rootView.findViewById(R.id.textView1);
        summaryText = rootView.findViewById(R.id.summary_text);
        sunriseText = rootView.findViewById(R.id.textView2);
        temperatureText = rootView.findViewById(R.id.textView3);
        unitText = rootView.findViewById(R.id.unit_text);
        maxTempText = rootView.findViewById(R.id.textView4);
        minTempText = rootView.findViewById(R.id.textView6);
        windSpeedText = rootView.findViewById(R.id.textView8);

        conditionIcon = rootView.findViewById(R.id.imageView2);
        // The compass is built on the activity and draws on conditionIcon. updateUi sets its
        // bearing, and onPause and onResume pause and restart it.
        windCompass = new WindCompass(mainActivity);
        windCompass.imageView = conditionIcon;

        windBearingText = rootView.findViewById(R.id.textView10);
        pressureText = rootView.findViewById(R.id.textView11);
        windText = rootView.findViewById(R.id.textView12);
        iconCurrentSmall = rootView.findViewById(R.id.imageView4);

        unitsButton = rootView.findViewById(R.id.imageView8);
        settingsButton = rootView.findViewById(R.id.imageView10);

        precipText = rootView.findViewById(R.id.textView7);
        precipIcon = rootView.findViewById(R.id.imageView1);
        sideImage = rootView.findViewById(R.id.side_image);

        dailyRecycler = rootView.findViewById(R.id.daily_recycler);
        hourlyRecycler2 = rootView.findViewById(R.id.hourly_recycler2);
        hourlyRecycler = rootView.findViewById(R.id.hourly_recycler);

        ImageView currentInfoButton = rootView.findViewById(R.id.info_image);
        ImageView hourlyInfoButton = rootView.findViewById(R.id.info_hourly_image);
        ImageView dailyInfoButton = rootView.findViewById(R.id.info_daily_image);
        TextView hourlyMoreText = rootView.findViewById(R.id.more_hour_text);
        // The four section labels are upper-cased in code from their localized layout text, using
        // the default locale's casing rules.
        hourlyMoreText.setText(hourlyMoreText.getText().toString().toUpperCase());
        TextView dailyMoreText = rootView.findViewById(R.id.more_daily_text);
        dailyMoreText.setText(dailyMoreText.getText().toString().toUpperCase());
        TextView lblDailyText = rootView.findViewById(R.id.lbl_daily_text);
        lblDailyText.setText(lblDailyText.getText().toString().toUpperCase());
        TextView lblHourlyText = rootView.findViewById(R.id.lbl_hourly_text);
        lblHourlyText.setText(lblHourlyText.getText().toString().toUpperCase());
        // In a right-to-left layout, the rain and snow badges move to opposite bottom corners and
        // the info and more-row margins move to the other side. The chart arrow rows are rebuilt
        // so that each left pane hugs the parent's left edge and its right pane sits to its right.
        // The more texts go to the right edge and the info buttons to the left.
        if (isRtlLayout()) {
            LinearLayout chanceOfPrecip = rootView.findViewById(R.id.layout_chance_of_pre);
            FrameLayout.LayoutParams chanceOfPrecipParams = (FrameLayout.LayoutParams) chanceOfPrecip.getLayoutParams();
            chanceOfPrecipParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            chanceOfPrecip.setLayoutParams(chanceOfPrecipParams);

            LinearLayout chanceOfSnow = rootView.findViewById(R.id.layout_chance_of_snow);
            FrameLayout.LayoutParams chanceOfSnowParams = (FrameLayout.LayoutParams) chanceOfSnow.getLayoutParams();
            chanceOfSnowParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            chanceOfSnow.setLayoutParams(chanceOfSnowParams);
            chanceOfSnow.setGravity(Gravity.LEFT);

            LinearLayout.LayoutParams infoImageLayoutParams = (LinearLayout.LayoutParams) currentInfoButton.getLayoutParams();
            infoImageLayoutParams.setMargins(0, 0, (int) mainActivity.getResources().getDimension(com.intuit.sdp.R.dimen._6sdp), 0);
            currentInfoButton.setLayoutParams(infoImageLayoutParams);

            LinearLayout hourlyForecastLayout = rootView.findViewById(R.id.layout_more_hour);
            LinearLayout.LayoutParams hourlyForecastParams = (LinearLayout.LayoutParams) hourlyForecastLayout.getLayoutParams();
            hourlyForecastParams.setMargins((int) mainActivity.getResources().getDimension(com.intuit.sdp.R.dimen._10sdp), 0, 0, 0);
            hourlyForecastLayout.setLayoutParams(hourlyForecastParams);

            LinearLayout hourChartLeftLayout = rootView.findViewById(R.id.layout_hour_chart_left);
            RelativeLayout.LayoutParams hourChartLeftLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            hourChartLeftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            hourChartLeftLayoutParams.setMargins(0, UtilsLib.convertDPtoPixel(mainActivity, 7), 0, 0);
            hourChartLeftLayout.setLayoutParams(hourChartLeftLayoutParams);
            hourChartLeftLayout.setGravity(Gravity.LEFT);

            LinearLayout hourChartRightLayout = rootView.findViewById(R.id.layout_hour_chart_right);
            RelativeLayout.LayoutParams hourChartRightLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            hourChartRightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            hourChartRightLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.layout_hour_chart_left);
            hourChartRightLayoutParams.setMargins((int) mainActivity.getResources().getDimension(com.intuit.sdp.R.dimen._5sdp), UtilsLib.convertDPtoPixel(mainActivity, 5), 0, 0);
            hourChartRightLayout.setLayoutParams(hourChartRightLayoutParams);

            LinearLayout dailyChartLeftLayout = rootView.findViewById(R.id.layout_daily_chart_left);
            RelativeLayout.LayoutParams dailyChartLeftLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            dailyChartLeftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            dailyChartLeftLayoutParams.setMargins(0, UtilsLib.convertDPtoPixel(mainActivity, 7), 0, 0);
            dailyChartLeftLayout.setLayoutParams(dailyChartLeftLayoutParams);
            dailyChartLeftLayout.setGravity(Gravity.LEFT);

            LinearLayout dailyChartRightLayout = rootView.findViewById(R.id.layout_daily_chart_right);
            RelativeLayout.LayoutParams dailyChartRightLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            dailyChartRightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            dailyChartRightLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.layout_daily_chart_left);
            dailyChartRightLayoutParams.setMargins((int) mainActivity.getResources().getDimension(com.intuit.sdp.R.dimen._5sdp), UtilsLib.convertDPtoPixel(mainActivity, 5), 0, 0);
            dailyChartRightLayout.setLayoutParams(dailyChartRightLayoutParams);

            TextView moreHourText = rootView.findViewById(R.id.more_hour_text);
            RelativeLayout.LayoutParams moreHourTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            moreHourTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            moreHourTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
            moreHourText.setLayoutParams(moreHourTextParams);

            ImageButton hourlyMoreButton = rootView.findViewById(R.id.info_hourly_image);
            RelativeLayout.LayoutParams hourlyMoreButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            hourlyMoreButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            hourlyMoreButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            hourlyMoreButton.setLayoutParams(hourlyMoreButtonParams);

            TextView textView = rootView.findViewById(R.id.more_daily_text);
            RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            textView.setLayoutParams(textViewParams);

            ImageButton dailyMoreButton = rootView.findViewById(R.id.info_daily_image);
            RelativeLayout.LayoutParams dailyMoreButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            dailyMoreButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            dailyMoreButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            dailyMoreButton.setLayoutParams(dailyMoreButtonParams);


        }

        sunriseTimeText = rootView.findViewById(R.id.textView50);
        sunsetTimeText = rootView.findViewById(R.id.textView51);
        dailyMinTempText = rootView.findViewById(R.id.textView67);
        dailyMaxTempText = rootView.findViewById(R.id.textView46);

        temperatureUnitText = rootView.findViewById(R.id.textView22);
        timeText = rootView.findViewById(R.id.textView24);
        backgroundFrame = rootView.findViewById(R.id.background_frame);
        // Runs once: the listener removes itself on the background frame's first layout pass, and
        // only then shows the background image.
        backgroundFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                backgroundFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                backgroundFrame.getMeasuredWidth();
                backgroundFrame.getMeasuredHeight();
                conditionBackground.setVisibility(View.VISIBLE);
            }
        });

        // All ad containers start hidden and the progress bar starts gone; loadAds and
        // updateAddress show whatever applies later.
        topAdLayout.setVisibility(View.GONE);
        footerAdLayout.setVisibility(View.GONE);
        sideAdLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        (rootView.findViewById(R.id.today_layout)).setOnClickListener(this);
        (rootView.findViewById(R.id.tomorrow_layout)).setOnClickListener(this);

        todayMaxText = rootView.findViewById(R.id.textView44);
        todayMinText = rootView.findViewById(R.id.textView54);
        todayUnitTop = rootView.findViewById(R.id.textView42);
        todayUnitBottom = rootView.findViewById(R.id.textView52);
        todayWindText = rootView.findViewById(R.id.textView55);
        todayCloudText = rootView.findViewById(R.id.textView38);
        todayPrecipText = rootView.findViewById(R.id.textView35);
        todayHumidityText = rootView.findViewById(R.id.textView39);
        todaySummaryText = rootView.findViewById(R.id.textView59);

        todayIconView = rootView.findViewById(R.id.imageView5);
        tomorrowMaxText = rootView.findViewById(R.id.textView45);
        tomorrowMinText = rootView.findViewById(R.id.textView56);
        tomorrowUnitTop = rootView.findViewById(R.id.textView43);
        tomorrowUnitBottom = rootView.findViewById(R.id.textView53);
        tomorrowWindText = rootView.findViewById(R.id.textView57);
        tomorrowCloudText = rootView.findViewById(R.id.textView37);
        tomorrowPrecipText = rootView.findViewById(R.id.textView36);
        tomorrowHumidityText = rootView.findViewById(R.id.textView40);
        tomorrowSummaryText = rootView.findViewById(R.id.textView60);
        tomorrowIconImage = rootView.findViewById(R.id.imageView6);

        currentInfoButton.setOnClickListener(this);
        hourlyInfoButton.setOnClickListener(this);
        dailyInfoButton.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        refreshImage.setOnClickListener(this);
        reloadText.setOnClickListener(this);


        scrollMain.fullScroll(ScrollView.FOCUS_UP);
        scrollSecond.fullScroll(ScrollView.FOCUS_UP);

        // Returning false leaves each touch to the ScrollView; the call only lets the refresh
        // layout intercept touches again. updateUi later installs a listener that asks for the
        // opposite.
        scrollMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        scrollMain.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollMain.getScrollY() == 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActions.openSettings(getActivity());
            }
        });

        unitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActions.openUnits(getContext());
            }
        });

        scrollHourly = (HorizontalScrollView) rootView.findViewById(R.id.hourly_chart_scroll);
        ((ImageButton) rootView.findViewById(R.id.hour_chart_left_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each arrow tap shifts the hourly strip by 100 pixels; the daily arrows below
                    // do the same for the daily strip. Any exception is dropped, so a tap can at
                    // worst do nothing.
                    int pos = scrollHourly.getScrollX();
                    scrollHourly.setScrollX(pos - 100);
                } catch (Exception e) {

                }
            }
        });
        ((ImageButton) rootView.findViewById(R.id.hour_chart_right_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int pos = scrollHourly.getScrollX();
                    scrollHourly.setScrollX(pos + 100);
                } catch (Exception e) {

                }
            }
        });
        scrollDaily = (HorizontalScrollView) rootView.findViewById(R.id.daily_chart_scroll);
        ((ImageButton) rootView.findViewById(R.id.daily_chart_left_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int pos = scrollDaily.getScrollX();
                    scrollDaily.setScrollX(pos - 100);
                } catch (Exception e) {

                }
            }
        });
        ((ImageButton) rootView.findViewById(R.id.daily_chart_right_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int pos = scrollDaily.getScrollX();
                    scrollDaily.setScrollX(pos + 100);
                } catch (Exception e) {

                }
            }
        });
        updateWeatherBackground();
    }

    /**
     * Gives the hourly chart 20 dp side margins with the 12-hour clock and 7 dp otherwise.
     * initHourlyChart calls it on every build, so a clock-format change takes effect on the next
     * redraw.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams layoutNew = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTwelveHourFormat()) {
            layoutNew.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 20);
            layoutNew.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 20);
        } else {
            layoutNew.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            layoutNew.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(layoutNew);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String params) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.dismissProgressDialog();
        swipeRefresh.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequest.setLoading(false);
            WeatherEntity entity = WeatherUtils.parseWeatherEntity(response);
            if (entity != null) {
                entity.setAddressFormatted(address.getFormatted_address());
                // The entity is stamped with this page's address and the current clock time. That
                // updated time is what the 30-minute and 15-minute cache checks and the redraw
                // test in WeatherFetchTask compare against.
                entity.setUpdatedTime(System.currentTimeMillis());
                updateUi(entity);
                if (address != null) {
                    try {
                        // If the address has no geometry or location, this line throws and the
                        // exception is only printed. The page is still updated, but nothing is
                        // cached for it.
                        String cacheKey = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(getContext(), cacheKey, entity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                WeatherUtils.refreshWidgets(getContext());
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.updateRefreshState(true);
        }
        super.onSuccess(requestType, response, params);
    }

    /**
     * Copies one entity into the page. It stores the entity and offset, fills hourlyData,
     * dailyData, today and tomorrow, writes every text and icon, rebuilds the hourly and daily
     * lists and the chart, and redraws the background. For the current location it also saves the
     * entity and the device offset to preferences. Later handlers such as onClick, refreshList and
     * onDataRefresh read the fields set here.
     */
    private void updateUi(WeatherEntity entity) {
        if (isCurrentLocation) {
            PreferenceHelper.saveObjectSPR(entity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (entity != null) {
            DebugLog.loge("updateUI");
            weatherEntity = entity;
            try {
                // The offset arrives as hours in a string and becomes milliseconds: "5.5" gives
                // 5.5 × 3,600,000 = 19,800,000 and "-3" gives -10,800,000. If the string does not
                // parse, the previous offset is kept.
                timezoneOffset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {

            }
            scrollMain.fullScroll(ScrollView.FOCUS_UP);
            scrollSecond.fullScroll(ScrollView.FOCUS_UP);
            currently = entity.getCurrently();
            timezone = entity.getTimezone();

            if (isCurrentLocation) {
                // For the device's own location, the device clock decides the offset: the raw zone
                // offset plus DST savings while daylight time is in effect. For example, 3,600,000
                // plus 3,600,000 gives 7,200,000. That value replaces the parsed one and is saved
                // under KEY_HOME_ADDRESS_OFFSET.
                int curTimeoffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                    curTimeoffset = curTimeoffset + TimeZone.getDefault().getDSTSavings();
                if (timezoneOffset != curTimeoffset) {
                    timezoneOffset = curTimeoffset;
                }
                PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timezoneOffset, getContext());
            }
            ArrayList<DataHour> hourList = weatherEntity.getHourly().getData();
            hourlyData.clear();

            // Copies at most 25 hours because index 25 breaks the loop. A 48-hour answer keeps
            // hours 0 to 24, and a shorter one keeps all it has.
            for (int i = 0; i < hourList.size(); i++) {
                if (i == 25)
                    break;
                hourlyData.add(hourList.get(i));
            }
            dailyData = weatherEntity.getDaily().getData();
            // Day 0 is today and day 1 is tomorrow, so the daily list needs at least two entries.
            // With fewer, this line throws IndexOutOfBoundsException before anything below is
            // drawn.
            today = dailyData.get(0);
            tomorrow = dailyData.get(1);
            // Entity times are in seconds. Multiplying by 1000L turns them into milliseconds as a
            // long, even if the getter returns an int.
            summaryText.setText(DateFormatter.formatDate(today.getTime() * 1000L, timezoneOffset, true, false));
            sunriseText.setText(DateFormatter.formatTime(currently.getTime() * 1000L, timezoneOffset, "HH:mm"));


            timeText.setText(DateFormatter.formatTime(currently.getTime() * 1000L, timezoneOffset, "HH:mm"));

            windText.setText(WeatherUtils.translateWeatherStatus(currently.getSummary(), getContext()));
            windText.setSelected(true);

            if (!isTwelveHourFormat()) {
                sunriseTimeText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));
                sunsetTimeText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm"));

            } else {
                // In 12-hour mode, periods are dropped from the day-half marker and the result is
                // upper-cased. A locale that writes "06:12 p.m." therefore shows "06:12 PM".
                sunriseTimeText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", "").toUpperCase());
                sunsetTimeText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", "").toUpperCase());
            }
            updateTimeText();
            // Temperatures arrive in Fahrenheit: this branch shows them as they are, and the other
            // branch converts each one through fahrenheitToCelsius. Both round with Math.round,
            // which rounds halves up: 20.5 becomes 21 and -2.5 becomes -2. Right-to-left layouts
            // put the degree sign on the other side of the number and the unit.
            if (isFahrenheit()) {
                String add;
                if (isRtlLayout()) {
                    add = getContext().getString(R.string.fahrenheit) + "°";
                    temperatureText.setText("" + WeatherUtils.formatNumber(Math.round(currently.getTemperature())));
                    temperatureUnitText.setText(add);

                    dailyMinTempText.setText("°" + WeatherUtils.formatNumber(Math.round(today.getTemperatureMin())));
                    dailyMaxTempText.setText("°" + WeatherUtils.formatNumber(Math.round(today.getTemperatureMax())));
                } else {
                    add = "°" + getContext().getString(R.string.fahrenheit);
                    temperatureText.setText("" + WeatherUtils.formatNumber(Math.round(currently.getTemperature())));
                    temperatureUnitText.setText(add);

                    dailyMinTempText.setText(WeatherUtils.formatNumber(Math.round(today.getTemperatureMin())) + "°");
                    dailyMaxTempText.setText(WeatherUtils.formatNumber(Math.round(today.getTemperatureMax())) + "°");
                }

                todayMaxText.setText("  " + WeatherUtils.formatNumber(Math.round(today.getTemperatureMax())));
                todayMinText.setText("" + WeatherUtils.formatNumber(Math.round(today.getTemperatureMin())));
                todayUnitTop.setText(add);
                todayUnitBottom.setText(add);

                tomorrowMaxText.setText("  " + WeatherUtils.formatNumber(Math.round(tomorrow.getTemperatureMax())));
                tomorrowMinText.setText("" + WeatherUtils.formatNumber(Math.round(tomorrow.getTemperatureMin())));

                tomorrowUnitTop.setText(add);
                tomorrowUnitBottom.setText(add);

            } else {
                String add;
                if (isRtlLayout()) {
                    add = getContext().getString(R.string.celsius) + "°";
                    temperatureText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                    temperatureUnitText.setText(add);

                    dailyMinTempText.setText("°" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
                    dailyMaxTempText.setText("°" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));

                } else {
                    add = "°" + getContext().getString(R.string.celsius);
                    temperatureText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                    temperatureUnitText.setText(add);

                    dailyMinTempText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))) + "°");
                    dailyMaxTempText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))) + "°");

                }

                todayMaxText.setText("  " + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
                todayMinText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));

                todayUnitTop.setText(add);
                todayUnitBottom.setText(add);


                tomorrowMaxText.setText("  " + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(tomorrow.getTemperatureMax()))));
                tomorrowMinText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(tomorrow.getTemperatureMin()))));

                tomorrowUnitTop.setText(add);
                tomorrowUnitBottom.setText(add);


            }
            // key_wind_speed_unit maps 1 to mph (the stored speed, already mph), 0 to km/h and any
            // other value to m/s, as every other screen does. reloadList and updateWindLabels
            // repeat the same mapping.
            int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
            if (unit == 1) {
                windSpeedText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.convertToMph(currently.getWindSpeed()))) + " " + getContext().getString(R.string.mph));
                todayWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.convertToMph(today.getWindSpeed()))) + " " + getContext().getString(R.string.mph));
                tomorrowWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.convertToMph(tomorrow.getWindSpeed()))) + " " + getContext().getString(R.string.mph));
            } else if (unit == 0) {
                windSpeedText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.milesToKilometers(currently.getWindSpeed()))) + " " + getContext().getString(R.string.kmph));
                todayWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.milesToKilometers(today.getWindSpeed()))) + " " + getContext().getString(R.string.kmph));
                tomorrowWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.milesToKilometers(tomorrow.getWindSpeed()))) + " " + getContext().getString(R.string.kmph));
            } else {
                windSpeedText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed()))) + " " + getContext().getString(R.string.meters_per_second));
                todayWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(today.getWindSpeed()))) + " " + getContext().getString(R.string.meters_per_second));
                tomorrowWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(tomorrow.getWindSpeed()))) + " " + getContext().getString(R.string.meters_per_second));
            }

            if (isRtlLayout()) {
                // Cloud cover, humidity and precipitation chance are fractions shown as whole
                // percents: 0.436 × 100 = 43.6, which rounds to 44. Right-to-left layouts put the
                // percent sign first.
                todayCloudText.setText("%" + WeatherUtils.formatNumber(Math.round(today.getCloudCover() * 100.0)));
                tomorrowCloudText.setText("%" + WeatherUtils.formatNumber(Math.round(tomorrow.getCloudCover() * 100.0)));
                todayHumidityText.setText("%" + WeatherUtils.formatNumber(Math.round(today.getHumidity() * 100.0)));
                tomorrowHumidityText.setText("%" + WeatherUtils.formatNumber(Math.round(tomorrow.getHumidity() * 100.0)));
                todayPrecipText.setText("%" + WeatherUtils.formatNumber(Math.round(today.getPrecipProbability() * 100.0)));
                tomorrowPrecipText.setText("%" + WeatherUtils.formatNumber(Math.round(tomorrow.getPrecipProbability() * 100.0)));
                precipText.setText("%" + WeatherUtils.formatNumber(Math.round(currently.getPrecipProbability() * 100.0)));
            } else {
                todayCloudText.setText(WeatherUtils.formatNumber(Math.round(today.getCloudCover() * 100.0)) + "%");
                tomorrowCloudText.setText(WeatherUtils.formatNumber(Math.round(tomorrow.getCloudCover() * 100.0)) + "%");
                todayHumidityText.setText(WeatherUtils.formatNumber(Math.round(today.getHumidity() * 100.0)) + "%");
                tomorrowHumidityText.setText(WeatherUtils.formatNumber(Math.round(tomorrow.getHumidity() * 100.0)) + "%");
                todayPrecipText.setText(WeatherUtils.formatNumber(Math.round(today.getPrecipProbability() * 100.0)) + "%");
                tomorrowPrecipText.setText(WeatherUtils.formatNumber(Math.round(tomorrow.getPrecipProbability() * 100.0)) + "%");
                precipText.setText(WeatherUtils.formatNumber(Math.round(currently.getPrecipProbability() * 100.0)) + "%");
            }

            todayIconView.setImageResource(WeatherUtils.getWeatherIconResId(today.getIcon()));
            tomorrowIconImage.setImageResource(WeatherUtils.getWeatherIconResId(tomorrow.getIcon()));
            todaySummaryText.setText(WeatherUtils.translateWeatherStatus(today.getSummary(), getContext()));

            ((TextView) rootView.findViewById(R.id.today_date)).setText(DateFormatter.formatDate(today.getTime() * 1000L, timezoneOffset, true, false));

            tomorrowSummaryText.setText(WeatherUtils.translateWeatherStatus(tomorrow.getSummary(), getContext()));

            try {
                if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow")) {
                    precipIcon.setImageResource(R.drawable.clear_day);
                } else
                    precipIcon.setImageResource(R.drawable.clear_day);
            } catch (Exception e) {
                precipIcon.setImageResource(R.drawable.clear_day);
            }

            // Both lists, and the chart built inside updateHourlyList, read the fields set above,
            // so they are rebuilt only after today, tomorrow, dailyData, hourlyData and
            // timezoneOffset are in place.
            updateHourlyList();
            updateDailyList();

            // The compass needle and the range text are both driven by the current wind bearing in
            // degrees.
            windCompass.setBearing((float) currently.getWindBearing());
            windBearingText.setText(WeatherUtils.getWindRangeText(currently.getWindBearing(), getContext()));
            WeatherUtils.getCompassDirection(currently.getWindBearing(), getContext());

            iconCurrentSmall.setImageResource(WeatherUtils.getWeatherIconResId(currently.getIcon()));
            updateWeatherBackground();
            scrollMain.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    swipeRefresh.requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            });
            // A view keeps only one touch listener, so this is the one in effect after updateUi.
            // Every touch asks the refresh layout not to intercept, and the scroll listener below
            // decides whether pull-to-refresh is enabled.
            scrollMain.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    swipeRefresh.requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            // Pull-to-refresh is enabled only while the page is at the very top (scrollY 0), so a
            // downward drag mid-page scrolls instead of refreshing. Each call replaces the listener
            // the previous call added; the one from bindViews has the same effect.
            scrollMain.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            scrollMain.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (scrollMain.getScrollY() == 0)
                        swipeRefresh.setEnabled(true);
                    else
                        swipeRefresh.setEnabled(false);
                }
            });

            DataDay dataDay = dailyData.get(0);
            int daylightDuration = (int) (dataDay.getSunsetTime() - dataDay.getSunriseTime());
            long currentTime = weatherEntity.getCurrently().getTime();

            if (!isLoadingWeb) {
                try {
                    boolean kitKat = isApi19;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Builds one BarChartItem per day for the bar list, with each day's range and the extremes of
     * the whole list. Nothing happens when there is no entity or the daily list is empty.
     */
    public void setupDailyBars() {
        if (weatherEntity != null && weatherEntity.getDaily() != null && !weatherEntity.getDaily().getData().isEmpty()) {
            ArrayList<BarChartItem> elements = new ArrayList<>();
            int maxProgres = 0;
            double maxTemp = -5000;
            // The 5000 start lies above any daily minimum and the -5000 start below any daily
            // maximum, so the first day replaces both.
            double minTemp = 5000;
            for (DataDay elem : weatherEntity.getDaily().getData()) {
                double maxVal = Math.round(elem.getTemperatureMax());
                double minVal = Math.round(elem.getTemperatureMin());
                // The Celsius path truncates toward zero with an int cast, while the Fahrenheit
                // path rounds. So 22.9 °C shows as 22 and -3.7 °C as -3, whereas 71.6 °F shows as
                // 72.
                if (!isFahrenheit()) {
                    maxVal = (int) WeatherUtils.fahrenheitToCelsius(elem.getTemperatureMax());
                    minVal = (int) WeatherUtils.fahrenheitToCelsius(elem.getTemperatureMin());
                }
                // The bar length is the day's span. For example, days of 75/60 and 70/50 give
                // spans 15 and 20, a largest span of 20, a maximum of 75 and a minimum of 50.
                int prog = (int) Math.abs(maxVal - minVal);
                if (maxProgres < prog)
                    maxProgres = prog;

                if (maxTemp < maxVal)
                    maxTemp = maxVal;

                if (minTemp > minVal)
                    minTemp = minVal;
                elements.add(new BarChartItem(prog, (int) minVal, (int) maxVal));
            }

            // Only after every day is seen does each item get the list-wide largest span and
            // extremes, so the adapter can draw all bars on one shared scale. In the example
            // above, every item gets 20, 75 and 50.
            for (int i = 0; i < elements.size(); i++) {
                elements.get(i).progressMax = maxProgres;
                elements.get(i).tempMax = (int) maxTemp;
                elements.get(i).tempMin = (int) minTemp;

            }

            setupDailyAdapter(elements);
        }
    }

    /**
     * Attaches a new horizontal BarChartAdapter over the bar items and dailyData on each call. On
     * API 24 and up, the recycler's minimum width is 56 dp per day, so 8 days give 448 dp.
     */
    public void setupDailyAdapter(ArrayList<BarChartItem> elements) {

        final BarChartAdapter adapter = new BarChartAdapter(getContext(), elements, dailyData, timezone, this);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyBarRecycler.setLayoutManager(layoutManager);
        dailyBarRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyBarRecycler.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            dailyBarRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
    }


    /**
     * Turns the hours into whole degrees in the display unit, rounding in both units, and then
     * hands them to initHourlyChart. The list order is kept as the chart's x order.
     */
    public void setupHourlyChart(ArrayList<DataHour> dataHourlyList) {
        ArrayList<Integer> values = new ArrayList<>();
        for (DataHour hourlyData : dataHourlyList) {
            int value = (int) Math.round(hourlyData.getTemperature());
            value = !isFahrenheit() ? (int) Math.round(WeatherUtils.fahrenheitToCelsius(hourlyData.getTemperature())) : value;
            values.add(value);
        }
        initHourlyChart(values);
    }

    /**
     * Sorts a copy so the plotted order stays untouched. It then sets the axis from 5 below the
     * lowest value to 2 above the highest: 11, 14 and 18 give an axis from 6 to 20. An empty list
     * leaves the axis unchanged.
     */
    private void setupChartAxis(ArrayList<Integer> values, YAxis leftAxis) {
        ArrayList<Integer> sortedValues = new ArrayList<>(values);

        Collections.sort(sortedValues);

        if (!sortedValues.isEmpty()) {
            int maxVal = sortedValues.get(sortedValues.size() - 1);
            int minVal = sortedValues.get(0);
            leftAxis.setAxisMaximum(maxVal + 2f);
            leftAxis.setAxisMinimum(minVal - 5f);
        }
    }

    /**
     * Sets up a static chart with no touch, drag, zoom, legend, grid or visible x axis, then loads
     * the values. It returns early when the chart view is missing or there are no values, so the
     * previous drawing stays.
     */
    public void initHourlyChart(ArrayList<Integer> values) {
        Log.d("initChartHourly", "" + values.size());
        if (hourlyChart == null || values.isEmpty())
            return;
        XAxis xAxis;
        updateChartMargins();
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);
        // Right-to-left layouts plot the hours in reverse, so the first hour sits at the right
        // edge, matching the reversed list above it.
        if (isRtlLayout()) {
            ArrayList<Integer> reversedValues = new ArrayList<>();
            for (int i = values.size() - 1; i >= 0; i--) {
                reversedValues.add(values.get(i));
            }
            setupChartData(reversedValues);
        } else {
            setupChartData(values);
        }
        hourlyChart.getLegend().setEnabled(false);
        xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(0);
        hourlyChart.getXAxis().setEnabled(false);
        // On API 24 and up the visible x span is fixed: 24 units, which covers indices 0 to 24 of
        // the 25 hours, or 21 units in 12-hour mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!isTwelveHourFormat())
                hourlyChart.setVisibleXRange(24f, 24f);
            else {
                hourlyChart.setVisibleXRange(21f, 21f);

            }
        }
    }

    /**
     * Plots each value at its list index. The left axis range comes from setupChartAxis before the
     * axis is hidden, and both axes are then disabled.
     */
    public void setupChartData(ArrayList<Integer> values) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        setupChartAxis(values, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);

        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);
        ArrayList<Entry> chartValues = new ArrayList<>();

        for (int index = 0; index < values.size(); index++) {
            chartValues.add(new Entry(index, values.get(index), null));
        }
        // Once the chart has a data set, later calls only swap its values and notify the chart.
        // The colours, line width, value formatter and offset set in the else branch stay from the
        // first build.
        if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {
            LineDataSet chartData = (LineDataSet) hourlyChart.getData().getDataSetByIndex(0);
            chartData.setValues(chartValues);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet set1;

            set1 = new LineDataSet(chartValues, "");
            set1.setDrawValues(true);
            set1.setColor(Color.parseColor("#fc961e"));
            set1.setCircleColor(Color.parseColor("#fc961e"));
            set1.setDrawCircleHole(false);
            set1.setValueTextColor(Color.WHITE);
            set1.setLineWidth(1.5f);
            set1.setValueTextSize(14f);
            set1.setHighLightColor(Color.WHITE);
            set1.setValueFormatter(new DegreeValueFormatter(getContext()));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            hourlyChart.setData(data);

            // The negative extra bottom offset is applied only when the data set is first created,
            // and later calls keep it.
            hourlyChart.setExtraBottomOffset(-50f);
        }
        hourlyChart.invalidate();
    }

    /**
     * Rebuilds both hourly recyclers and the chart from the first 25 entries of hourlyData. Both
     * recyclers get the current offset, unit and clock format, and in right-to-left layouts the
     * strip is scrolled to its right end.
     */
    public void updateHourlyList() {
        try {
            ArrayList<DataHour> hourlyList = new ArrayList<>();

            // Exactly 25 entries are read. If hourlyData holds fewer, get throws, the catch logs
            // it, and neither the recyclers nor the chart are changed.
            for (int iX = 0; iX < 25; iX++)
                hourlyList.add(hourlyData.get(iX));

            hourlyAdapter = new HourlyAdapter(getContext(), hourlyList, timezoneOffset, isFahrenheit(), isTwelveHourFormat(), this, this, false);

            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyRecycler2.setLayoutManager(layoutManager);
            hourlyRecycler2.setItemAnimator(new DefaultItemAnimator());
            hourlyRecycler2.setAdapter(hourlyAdapter);
            // On API 24 and up, each recycler is at least 60 dp per hour in 12-hour mode and 50 dp
            // otherwise: 25 hours give 1500 dp or 1250 dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isTwelveHourFormat()) {
                    hourlyRecycler2.setMinimumWidth(hourlyList.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                } else
                    hourlyRecycler2.setMinimumWidth(hourlyList.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
            }

            // The second adapter shows the same 25 hours in hourlyRecycler and differs only in its
            // last constructor flag, which is true here and false for hourlyRecycler2.
            hourlyAdapter2 = new HourlyAdapter(getContext(), hourlyList, timezoneOffset, isFahrenheit(), isTwelveHourFormat(), this, this, true);

            final LinearLayoutManager layoutManager2 = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyRecycler.setLayoutManager(layoutManager2);
            hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
            hourlyRecycler.setAdapter(hourlyAdapter2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isTwelveHourFormat()) {
                    hourlyRecycler.setMinimumWidth(hourlyList.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                } else
                    hourlyRecycler.setMinimumWidth(hourlyList.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
            }


            setupHourlyChart(hourlyList);
        } catch (Exception e) {
            DebugLog.loge(e);

        }
        try {
            if (isRtlLayout()) {
                // Posting with a zero delay runs the scroll after the pending layout pass, when
                // the strip has its width. In a right-to-left layout, fullScroll to the right then
                // shows where the list starts.
                scrollHourly.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollHourly.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Below API 17 the direction comes from the default locale; from API 17 on, it comes from the
     * resource configuration. It needs an attached context, since getContext is read directly.
     */
    public boolean isRtlLayout() {
        boolean isRtl;
        Configuration config = getContext().getResources().getConfiguration();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isRtl = (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL);
        } else {
            isRtl = config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return isRtl;
    }

    /**
     * Rebuilds the daily recycler and the daily bars from dailyData and timezone. On API 24 and up
     * it sets a minimum width of 56 dp per day, and in right-to-left layouts it scrolls the strip
     * to its right end, as updateHourlyList does.
     */
    public void updateDailyList() {

        try {
            dailyAdapter = new DayAdapter(getContext(), dailyData, timezone, this);

            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyRecycler.setLayoutManager(layoutManager);
            dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            dailyRecycler.setAdapter(dailyAdapter);

            setupDailyBars();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                dailyRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            if (isRtlLayout()) {
                scrollDaily.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollDaily.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 0);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Redraws every temperature text in the current unit from the stored currently, today and
     * tomorrow, then rebuilds both lists and the chart. It also writes minTempText, maxTempText
     * and unitText, which updateUi leaves alone. Before the first load it reads the empty model
     * objects.
     */
    @Override
    public void refreshList() {
        super.refreshList();
        if (isFahrenheit()) {
            {
                temperatureText.setText("" + WeatherUtils.formatNumber(Math.round(currently.getTemperature())));
                minTempText.setText("" + WeatherUtils.formatNumber(Math.round(today.getTemperatureMin())));
                maxTempText.setText("" + WeatherUtils.formatNumber(Math.round(today.getTemperatureMax())));
                unitText.setText("F");
            }
            String add;
            if (isRtlLayout()) {
                add = getContext().getString(R.string.fahrenheit) + "°";

                todayMaxText.setText("  " + WeatherUtils.formatNumber(Math.round(today.getTemperatureMax())));
                todayMinText.setText("" + WeatherUtils.formatNumber(Math.round(today.getTemperatureMin())));
                todayUnitTop.setText(add);
                todayUnitBottom.setText(add);

                dailyMinTempText.setText("°" + WeatherUtils.formatNumber(Math.round(today.getTemperatureMin())));
                dailyMaxTempText.setText("°" + WeatherUtils.formatNumber(Math.round(today.getTemperatureMax())));
            } else {
                add = "°" + getContext().getString(R.string.fahrenheit);

                todayMaxText.setText("  " + WeatherUtils.formatNumber(Math.round(today.getTemperatureMax())));
                todayMinText.setText("" + WeatherUtils.formatNumber(Math.round(today.getTemperatureMin())));
                todayUnitTop.setText(add);
                todayUnitBottom.setText(add);

                dailyMinTempText.setText(WeatherUtils.formatNumber(Math.round(today.getTemperatureMin())) + "°");
                dailyMaxTempText.setText(WeatherUtils.formatNumber(Math.round(today.getTemperatureMax())) + "°");
            }

            tomorrowMaxText.setText("  " + WeatherUtils.formatNumber(Math.round(tomorrow.getTemperatureMax())));
            tomorrowMinText.setText("" + WeatherUtils.formatNumber(Math.round(tomorrow.getTemperatureMin())));
            tomorrowUnitTop.setText(add);
            tomorrowUnitBottom.setText(add);
            temperatureUnitText.setText(add);

        } else {

            minTempText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
            maxTempText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
            unitText.setText("C");
            // In Celsius, a rounded current temperature from 1 to 9 gets a leading zero: 4.6
            // rounds to 5 and shows as "05". Values of 0, negative values and values of 10 or more
            // are shown as they are.
            boolean isSingleDigit = (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0);
            if (isSingleDigit) {
                temperatureText.setText("0" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            } else {
                temperatureText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            }
            String add;
            if (isRtlLayout()) {
                add = getContext().getString(R.string.celsius) + "°";
                todayMaxText.setText("  " + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
                todayMinText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
                todayUnitTop.setText(add);
                todayUnitBottom.setText(add);

                dailyMinTempText.setText("°" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
                dailyMaxTempText.setText("°" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
            } else {
                add = "°" + getContext().getString(R.string.celsius);
                todayMaxText.setText("  " + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
                todayMinText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
                todayUnitTop.setText(add);
                todayUnitBottom.setText(add);

                dailyMinTempText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))) + "°");
                dailyMaxTempText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))) + "°");
            }


            tomorrowMaxText.setText("  " + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(tomorrow.getTemperatureMax()))));
            tomorrowMinText.setText("" + WeatherUtils.formatNumber(Math.round(WeatherUtils.fahrenheitToCelsius(tomorrow.getTemperatureMin()))));
            tomorrowUnitTop.setText(add);
            tomorrowUnitBottom.setText(add);

            temperatureUnitText.setText(add);
        }
        updateHourlyList();
        updateDailyList();
    }

    /**
     * Only the background is redrawn here. A change to key_auto_change_bg switches between the
     * condition picture and the animation.
     */
    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
        updateWeatherBackground();
    }

    @Override
    public void reloadList() {
        super.reloadList();
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (unit == 1) {
            windSpeedText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.convertToMph(currently.getWindSpeed()))) + " " + getContext().getString(R.string.mph));
        } else if (unit == 0) {
            windSpeedText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.milesToKilometers(currently.getWindSpeed()))) + " " + getContext().getString(R.string.kmph));
        } else {
            windSpeedText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed()))) + " " + getContext().getString(R.string.meters_per_second));
        }
    }

    @Override
    public void onDataRefresh() {
        super.onDataRefresh();
        if (timezone != null) {
            if (!isTwelveHourFormat()) {
                sunriseTimeText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));
                sunsetTimeText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm"));
            } else {
                sunriseTimeText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", "").toUpperCase());
                sunsetTimeText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", "").toUpperCase());
            }
            updateTimeText();
            updateHourlyList();
        }
    }

    @Override
    public void updateWindLabels() {
        super.updateWindLabels();
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (unit == 1) {
            windSpeedText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.convertToMph(currently.getWindSpeed()))) + " " + getContext().getString(R.string.mph));

            todayWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.convertToMph(today.getWindSpeed()))) + " " + getContext().getString(R.string.mph));
            tomorrowWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.convertToMph(tomorrow.getWindSpeed()))) + " " + getContext().getString(R.string.mph));
        } else if (unit == 0) {
            windSpeedText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.milesToKilometers(currently.getWindSpeed()))) + " " + getContext().getString(R.string.kmph));
            todayWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.milesToKilometers(today.getWindSpeed()))) + " " + getContext().getString(R.string.kmph));
            tomorrowWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.milesToKilometers(tomorrow.getWindSpeed()))) + " " + getContext().getString(R.string.kmph));
        } else {
            windSpeedText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed()))) + " " + getContext().getString(R.string.meters_per_second));
            todayWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(today.getWindSpeed()))) + " " + getContext().getString(R.string.meters_per_second));
            tomorrowWindText.setText(WeatherUtils.formatNumber(Math.round(WeatherUtils.mphToMetersPerSecond(tomorrow.getWindSpeed()))) + " " + getContext().getString(R.string.meters_per_second));
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String response) {
        WeatherUtils.dismissProgressDialog();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequest.setLoading(false);
            mainActivity.updateRefreshState(true);
            // Error code -101 is the only code that leaves the current background in place; every
            // other code switches to the plain main background.
            if (errorCode != -101)
                conditionBackground.setBackgroundResource(R.color.main_background);
            swipeRefresh.setRefreshing(false);
            if (!response.isEmpty())
                showToast(response);
        }
        super.onError(requestType, errorCode, response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        conditionBackground.setBackgroundResource(R.color.main_background);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tomorrow_layout:
                // One popup object is created on first use and reused for later taps. The day
                // index passed along is 0 for today and 1 for tomorrow.
                if (detailPopup == null)
                    detailPopup = new WeatherDetailPopup();
                if (tomorrow != null) {
                    detailPopup.showDailyDetails(getContext(), tomorrow, 1, timezoneOffset, timezone);
                }
                break;
            case R.id.today_layout:
                if (detailPopup == null)
                    detailPopup = new WeatherDetailPopup();
                if (today != null)
                    detailPopup.showDailyDetails(getContext(), today, 0, timezoneOffset, timezone);
                break;
            case R.id.info_image:
                if (detailPopup == null)
                    detailPopup = new WeatherDetailPopup();
                if (currently != null) {
                    detailPopup.showHourlyDetails(getContext(), currently, timezoneOffset, null);
                }
                break;
            case R.id.info_hourly_image:
                // Each list screen opens only once updateUi has filled its data; the list gets
                // every hour of the answer, not only the page's 25.
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyFragment = new HourlyListFragment();
                    Bundle bdl = new Bundle();
                    bdl.putSerializable("KEY_HOURLY", weatherEntity.getHourly().getData());
                    bdl.putString("KEY_TIMEZONE", timezone);
                    bdl.putInt("KEY_OFFSET", timezoneOffset);
                    bdl.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyFragment.setArguments(bdl);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyFragment, true);
                }
                break;
            case R.id.info_daily_image:
                if (dailyData.size() != 0) {
                    mainActivity.dailyFragment = new DailyListFragment();
                    Bundle bdl = new Bundle();
                    bdl.putSerializable("KEY_DAY", dailyData);
                    bdl.putString("KEY_TIMEZONE", timezone);
                    bdl.putInt("KEY_OFFSET", timezoneOffset);
                    bdl.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(bdl);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyFragment, true);
                }
                break;
            // Both reload views share this case, and nothing happens when the host context is not
            // a MainActivity.
            case R.id.reload_text:
            case R.id.refresh_butn:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).reload();
                }
                break;
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewToggled(View view, boolean isOn) {
        switch (view.getId()) {
            case R.id.daily_item_layout:
                mainActivity.dailyFragment = new DailyListFragment();
                Bundle bdl = new Bundle();
                bdl.putSerializable("KEY_DAY", dailyData);
                bdl.putString("KEY_TIMEZONE", timezone);
                bdl.putInt("KEY_OFFSET", timezoneOffset);
                bdl.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.dailyFragment.setArguments(bdl);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.dailyFragment, true);
                break;
            // HourlyAdapter sends its row, R.id.root_layout.
            case R.id.root_layout:
                mainActivity.hourlyFragment = new HourlyListFragment();
                Bundle bdl2 = new Bundle();
                bdl2.putSerializable("KEY_HOURLY", weatherEntity.getHourly().getData());
                bdl2.putString("KEY_TIMEZONE", timezone);
                bdl2.putInt("KEY_OFFSET", timezoneOffset);
                bdl2.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.hourlyFragment.setArguments(bdl2);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.hourlyFragment, true);
        }
    }

    @Override
    public void onItemSelected(View view, int position, boolean isSelected) {
        switch (view.getId()) {
            // BarChartAdapter and DayAdapter send their day cell, R.id.container.
            case R.id.container:
                try {
                    if (weatherEntity != null) {
                        String addressFormatted = address.getFormatted_address();
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        // The position indexes the entity's daily list. A position outside it, or
                        // an address with no geometry, throws, and the catch only logs it.
                        long cachedTime = weatherEntity.getDaily().getData().get(position).getTime();

                        mainActivity.detailFragment = HourlyForecastFragment.newInstance(addressFormatted, timezone, lat, lng, cachedTime);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.showFragment(mainActivity.detailFragment, true);
                        break;
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;
        }

    }

    @Override
    public void onItemIndexChanged(View view, int position) {
        switch (view.getId()) {
            case R.id.daily_item_layout:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.hourly_item_layout:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
        }

    }

    /**
     * Destroys the WebView that bindViews created, stopping it and clearing the cache first only
     * while a load is pending or running. It clears the flags so that a webLoadingTimeout run
     * after this point does nothing.
     */
    @Override
    public void onDestroy() {
        try {
            if (webView != null) {
                if (isWebPending || isLoadingWeb) {
                    webView.stopLoading();
                    webView.clearCache(true);
                }
                webView.destroy();
            }
            isDestroyed = true;
            isWebPending = false;
            isLoadingWeb = false;

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void updateTimeText() {
        try {
            if (!isTwelveHourFormat()) {
                timeText.setText(DateFormatter.formatNow(timezoneOffset, "HH:mm"));
            } else {
                String timeFormat = DateFormatter.formatNow(timezoneOffset, "a").replaceAll("\\.", "");
                timeText.setText(DateFormatter.formatNow(timezoneOffset, "hh:mm") + " " + timeFormat.toUpperCase());
            }
        } catch (Exception e) {
        }
    }


    /**
     * Draws the page background for the current condition icon. With key_auto_change_bg on, which
     * is the default, it shows a rounded large picture and the overlay colour, and hides and stops
     * the animation. With it off, it shows the plain background, the overlay shape and the running
     * animation. It needs mainActivity and rootView, both read directly.
     */
    public void updateWeatherBackground() {
        final boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", mainActivity, AppState.trueFlag);
        if (isAutoChangeBg) {
            final Resources res = mainActivity.getResources();
            // A 6 dp corner radius is converted to pixels for the screen density, for example 18
            // px at density 3.
            final float corner = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 6, res.getDisplayMetrics());
            final RoundedBitmapDrawable image = RoundedBitmapDrawableFactory.create(res, BitmapFactory.decodeResource(res,
                    WeatherUtils.getWeatherIconLargeResId(currently.getIcon())));
            image.setCornerRadius(corner);
            conditionBackground.setBackground(image);
            backgroundFrame.setBackgroundColor(mainActivity.getResources().getColor(R.color.main_overlay));


            AnimationDrawable anim;
            final ImageView snowImg = rootView.findViewById(R.id.imgSnow);
            snowImg.setVisibility(View.GONE);
            snowImg.setImageResource(WeatherUtils.getAnimationResource(currently.getIcon()));
            anim = (AnimationDrawable) snowImg.getDrawable();
            try {
                anim.stop();
            } catch (Exception e) {

            }
        } else {
            conditionBackground.setBackgroundResource(R.color.main_background);

            backgroundFrame.setBackground(mainActivity.getResources().getDrawable(R.drawable.overlay_shape));

            AnimationDrawable anim;
            final ImageView snowImg = rootView.findViewById(R.id.imgSnow);
            snowImg.setVisibility(View.VISIBLE);
            snowImg.setImageResource(WeatherUtils.getAnimationResource(currently.getIcon()));
            anim = (AnimationDrawable) snowImg.getDrawable();
            anim.start();
        }
    }

    /**
     * First cache read, started by updateAddress. It loads the entity stored under the lat,lng key
     * on a background thread and decides on the main thread whether to draw it and whether
     * startWeatherTask must run.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String location;

        public WeatherFetchTask(Context context, String location) {
            this.context = context;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadFromDatabase(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            handleFetchedResult(weatherEntity);
        }

        protected WeatherEntity loadFromDatabase(String... params) {
            return ApplicationModules.getInstance().getWeatherData(getContext(), location);
        }

        /**
         * A missing entry, or one older than 1,800,000 ms, starts startWeatherTask. An entry saved
         * 40 minutes ago is 2,400,000 ms old, so the network check starts and the old data is
         * still drawn while it runs. An entry saved 20 minutes ago is only drawn.
         */
        protected void handleFetchedResult(WeatherEntity weatherDBCachedEntity) {
            if (weatherDBCachedEntity != null) {
                // cached data older than 30 minutes triggers a new load
                if (System.currentTimeMillis() - weatherDBCachedEntity.getUpdatedTime() > 1800000L) {
                    startWeatherTask();
                }
                // Draws the cached entity unless the page already shows one with the same updated
                // time, which avoids redrawing identical data.
                if (weatherEntity == null || (weatherEntity.getUpdatedTime() != weatherDBCachedEntity.getUpdatedTime())) {
                    updateUi(weatherDBCachedEntity);
                }
            } else {
                startWeatherTask();
            }
        }
    }

    /**
     * Second cache read, started by startWeatherTask. It reloads the entry on a background thread
     * and, on the main thread, either accepts it or asks the loader for fresh data using the
     * coordinates it was given.
     */
    private class WeatherDbLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String cacheKey;
        double longitude, latitude;

        public WeatherDbLoadTask(Context context, String cacheKey, double longitude, double latitude) {
            this.context = context;
            this.cacheKey = cacheKey;
            this.longitude = longitude;
            this.latitude = latitude;

        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadFromDatabase(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherDBCachedEntity) {
            handleCachedResult(weatherDBCachedEntity);
        }

        protected WeatherEntity loadFromDatabase(String... params) {
            return ApplicationModules.getInstance().getWeatherData(context, cacheKey);
        }

        /**
         * An entry saved 10 minutes ago, 600,000 ms old, is accepted and the spinner stops. An
         * entry 20 minutes old, 1,200,000 ms, or no entry at all leads to a network request, or to
         * a toast when no network is available.
         */
        protected void handleCachedResult(WeatherEntity weatherDBCachedEntity) {
            // cached data younger than 15 minutes is used without a network request
            if (weatherDBCachedEntity != null && System.currentTimeMillis() - weatherDBCachedEntity.getUpdatedTime() < 900000L) {

                {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherDBCachedEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                }
                // A fresh cached entry is drawn only on a page that has nothing shown yet, so a
                // pull-to-refresh on a loaded page just ends the spinner.
                if (weatherEntity == null) {
                    updateUi(weatherDBCachedEntity);
                }
                swipeRefresh.setRefreshing(false);
                mainActivity.updateRefreshState(true);
            } else {
                // With a network, a progress dialog is shown and the loader asks for the
                // coordinates with latitude first. The answer is handled by onSuccess or onError,
                // which dismiss the dialog. Without a network, the page falls back to the plain
                // background and shows a toast.
                if (WeatherUtils.isNetworkAvailable(context)) {
                    WeatherUtils.showProgressDialog(context, context.getString(R.string.update_address));
                    weatherRequest.getWeatherData(latitude, longitude, 0L);
                } else {
                    conditionBackground.setBackgroundResource(R.color.main_background);
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.no_internet_connection));
                }
            }
        }

    }
}
