/*
 * Shows weather in a full-screen overlay window drawn over other apps, run as a started service.
 * onCreate checks the overlay permission, and that check also adds the windows. It then finds the
 * views, shows weather cached in preferences and starts a refresh. A refresh reads the
 * per-coordinate cache in WeatherFetchTask and, when that data is stale or missing, starts a
 * network load. The reply arrives in onSuccess, which saves it and rebuilds the pager adapter. The
 * swipe layout and toggle callbacks end the overlay by stopping the service, and onDestroy removes
 * both windows.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.WeatherPagerAdapter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DataHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.NavigationActions;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.weather.WeatherEntity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.BaseApplication;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherDataLoader;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.CirclePageIndicatorLockScreen;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnViewToggleListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnLoadStateListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.kenburnsview.KenBurnsView;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class LockScreen extends Service implements Response.ErrorListener, WeatherPagerAdapter.Callback,
        WeatherListener, OnViewToggleListener, OnLoadStateListener {

    /**
     * Obtained in onCreate and used to add and remove the lock view; addOverlayViews adds the
     * blocker through a second WindowManager lookup.
     */
    private WindowManager windowManager;
    /**
     * Inflated in onCreate with no parent, so it has no container until it is added as its own
     * window.
     */
    private View lockView;

    private ViewPager viewPager;
    private WeatherPagerAdapter pagerAdapter;
    private CirclePageIndicatorLockScreen pageIndicator;
    private KenBurnsView kenBurnsView;
    private SwipeLayout swipeLayout;
    private SwipeRefreshLayout refreshLayout;

    private Context context;
    private DataHelper dataHelper;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Last weather shown or loaded; WeatherFetchTask also writes it from its background thread.
     */
    private WeatherEntity weather;

    /**
     * A bare View added as a zero-by-zero overlay window next to the lock view, and removed with
     * it in onDestroy.
     */
    private View touchBlocker;
    /**
     * Makes updateWeatherView register the page and swipe listeners once per service instance.
     */
    private boolean listenersAdded;

    /**
     * Starts as an empty Address and is replaced by the first saved address on each refresh;
     * onSuccess reads it to build the save key.
     */
    private Address address = new Address();

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    /**
     * Returns true only when overlays may be drawn, and in that case has already added both
     * overlay windows as a side effect. On API 23 and later without the permission, it opens the
     * system settings screen for this package and returns false, so onCreate stops the service;
     * after granting, the service has to be started again.
     */
    public boolean checkOverlayPermission() {
        boolean canDrawOverlays = true;
        /* check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                /* if not construct intent to request permission */
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // NEW_TASK is needed because the activity is started from a service context, which
                // has no task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                /* request permission via start activity */
                startActivity(intent);
                canDrawOverlays = false;
            } else {
                addOverlayViews();
            }
        } else {
            /* below M no permission needed */
            addOverlayViews();
        }
        return canDrawOverlays;
    }


    public void addOverlayViews() {
        // Zero width and height, so the blocker window takes no screen area.
        WindowManager.LayoutParams blockerParams = new WindowManager.LayoutParams(
                0,
                0,
                // From API 26 an app targeting 26 or later may add only the application overlay type.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT
        );
        WindowManager blockerManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        blockerManager.addView(touchBlocker, blockerParams);
        // The lock view fills the screen. FLAG_NOT_TOUCH_MODAL sends touches outside this window
        // to the windows behind it, and FLAG_WATCH_OUTSIDE_TOUCH reports such touches to the view
        // as ACTION_OUTSIDE.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(lockView, params);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        dataHelper = new DataHelper(context);
        touchBlocker = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated before the permission check because addOverlayViews, called from that check,
        // adds this view.
        lockView = layoutInflater.inflate(R.layout.activity_lock_screen, null);

        // Order matters: initViews must find the views before updateWeatherView touches the pager
        // and background, and the cached weather is shown first so the screen is not empty while
        // refreshWeather runs.
        if (checkOverlayPermission()) {

            initViews();
            // May be null, in which case updateWeatherView installs an adapter with no weather.
            weather = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {
            }.getType(), context);
            updateWeatherView(weather);
            refreshWeather();

            int sdkInt = Build.VERSION.SDK_INT;

            // Below HONEYCOMB no system UI flags are set. From ICE_CREAM_SANDWICH on, the layout
            // extends under the status and navigation bars and the navigation bar is hidden, with
            // sticky immersive mode letting it reappear briefly on an edge swipe.
            if (sdkInt >= Build.VERSION_CODES.HONEYCOMB && sdkInt < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // SDK version between HONEYCOMB and ICE_CREAM_SANDWICH
                lockView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            } else if (sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // SDK Version is equal or above ICE_CREAM_SANDWICH
                lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            // The permission is missing and the settings screen was opened; nothing was added to
            // the window manager.
            stopSelf();
        }

    }

    private void initViews() {
        swipeLayout = (SwipeLayout) lockView.findViewById(R.id.lock_swipe_layout);
        refreshLayout = (SwipeRefreshLayout) lockView.findViewById(R.id.swipe_refresh_layout);
        viewPager = (ViewPager) lockView.findViewById(R.id.lock_pager);
        kenBurnsView = (KenBurnsView) lockView.findViewById(R.id.background);
        pageIndicator = (CirclePageIndicatorLockScreen) lockView.findViewById(R.id.indicator);
        final float density = getResources().getDisplayMetrics().density;
        // 5 dp converted to pixels, e.g. 10 px at density 2.0.
        pageIndicator.setRadius(5 * density);
        // The pull gesture is disabled, so the spinner appears only through the setRefreshing
        // calls in this class.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });
        // Consumes every touch on the indicator, so tapping a dot does not change the page.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Matches page 0, the pager's first page, which uses the left-edge drag.
        setLeftSwipeMode();


    }

    /**
     * Lets the layout be pulled open from the left edge only, revealing left_view; PullOut moves
     * that view in alongside the surface.
     */
    private void setLeftSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        View bottomView = swipeLayout.findViewById(R.id.left_view);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, bottomView);
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of setLeftSwipeMode: the same left_view is attached to the right edge and only right
     * swipes are allowed.
     */
    private void setRightSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        View bottomView = swipeLayout.findViewById(R.id.left_view);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, bottomView);
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Called on each page change: page 0 opens from the left and page 1 from the right; any other
     * page keeps the current mode.
     */
    void updateSwipeMode() {
        if (viewPager.getCurrentItem() == 0) {
            setLeftSwipeMode();
        } else if (viewPager.getCurrentItem() == 1) {
            setRightSwipeMode();
        }
    }

    /**
     * Uses the first saved address. If the list is null or empty, the address from the previous
     * call is kept. With no coordinates, no request is made. The spinner turns on only when a load
     * starts, as only a load turns it off.
     */
    private void refreshWeather() {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null && !addressList.isEmpty()) {
            address = addressList.get(0);
        }
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            if (WeatherUtils.isNetworkAvailable(this)) {
                refreshLayout.setRefreshing(true);
                synchronized (this) {
                    // The key has the form "lat,lng", e.g. "48.85,2.35". onSuccess builds the
                    // same string to save the result, so both must stay in step.
                    String coordinate = latitude + "," + longitude;
                    // The task reads the cache off the main thread and decides in onPostExecute
                    // whether to call loadWeather; the empty string argument reaches
                    // fetchWeatherData, which does not read it.
                    new WeatherFetchTask(this, coordinate, latitude, longitude).execute("");
                }
            } else {
                // With coordinates but no network, only a toast is shown and the current pages
                // stay.
                Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void loadWeather(double latitude, double longitude) {
        try {
            // LOCK_WEATHER tags the request so that onSuccess accepts the reply; this service
            // receives the callbacks.
            WeatherDataLoader weatherDataLoader = new WeatherDataLoader(RequestType.LOCK_WEATHER, this);
            weatherDataLoader.getWeatherDataHourly(latitude, longitude, 0);
        } catch (Exception e) {
            // A failure here is only printed, and no callback follows.
            e.printStackTrace();
        }
    }

    @Override
    public void onViewToggled(View view, boolean isOpen) {
        // Each case that ends the overlay calls stopSelf and then onDestroy directly, so the
        // windows are removed at once rather than when the system destroys the service.
        switch (view.getId()) {
            case R.id.lock_open_main_app:
            case R.id.btn_share_lock:
                // If the app's process is not running, it is launched through its launcher intent.
                // If it runs but BaseApplication reports it inactive, the current MainActivity is
                // finished and a new one is started in a cleared task. Otherwise no activity is
                // started and only the overlay closes.
                if (!WeatherUtils.isProcessRunning(context, "com.ixvoro.weather.forecast.network.new.free.meteo.previsions")) {
                    // Null when the package has no launchable activity, in which case nothing is
                    // started.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.ixvoro.weather.forecast.network.new.free.meteo.previsions");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } else if (!BaseApplication.isActive()) {
                    MainActivity.getInstance().finish();
                    Intent i = new Intent(this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
                stopSelf();
                onDestroy();
                break;
            case R.id.lock_menu_hourly:
            case R.id.btn_share_two:
                stopSelf();
                onDestroy();
                // The overlay is removed before the hourly screen opens, so it does not cover that
                // screen.
                NavigationActions.openHourly(context);
                break;
            case R.id.lock_menu_maps:
            case R.id.btn_share:
                stopSelf();
                onDestroy();
                NavigationActions.openMaps(context);
                break;
            case R.id.lock_cancel:
                stopSelf();
                onDestroy();
                break;
            case R.id.lock_dismiss:
            case R.id.cancel_button:
                // Dismissal works only while the lock screen preference is off; with it on, these
                // buttons do nothing. After stopping, an unlock broadcast goes to any receiver
                // registered for that action.
                if (!preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.chanel.weather.forecast.accu.unlock"));
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each removal is guarded and wrapped because this method can run more than once and may
        // run when the views were never added; removeView throws for a view that is not attached,
        // and the exception is caught.
        try {
            if (lockView != null && windowManager != null)
                windowManager.removeView(lockView);
            if (touchBlocker != null && windowManager != null)
                windowManager.removeView(touchBlocker);

        } catch (Exception e) {
            e.printStackTrace();

        }
        try {
            // pagerAdapter is null when the permission check failed, so this call can throw; the
            // exception is caught and logged.
            pagerAdapter.unregisterTimeReceiver();
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Replies for other request types are ignored.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            // Parsing may return null; then nothing is saved or shown, and the spinner is still
            // stopped below.
            weather = WeatherUtils.parseWeatherEntity(response);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    try {
                        // Uses the same "lat,lng" form that WeatherFetchTask reads, so a refresh
                        // within 15 minutes finds this data; a missing geometry throws and is
                        // caught, which skips only the save.
                        String keyAddress = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(this, keyAddress, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                updateWeatherView(weather);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The adapter is created with null only while there is none; each weather gets a new adapter,
     * so the pages are bound again with it.
     */
    private void updateWeatherView(WeatherEntity weather) {
        if (weather != null) {
            // The background image follows the weather's current icon.
            kenBurnsView.setImageResource(WeatherUtils.getWeatherIconLargeResId(weather.getCurrently().getIcon()));
            String addressTitle = weather.getAddressFormatted();

            if (pagerAdapter != null) {
                // The old adapter's time receiver is unregistered before that adapter is dropped,
                // so it does not stay registered.
                pagerAdapter.unregisterTimeReceiver();
            }
            pagerAdapter = new WeatherPagerAdapter(this, weather, addressTitle, this, this, this, dataHelper, viewPager);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
        } else {
            if (pagerAdapter == null) {
                pagerAdapter = new WeatherPagerAdapter(this, null, null, this, this, this, dataHelper, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }

        pagerAdapter.notifyDataSetChanged();

        // This method runs from onCreate and after every successful load; the page listener and
        // the swipe listener are added on the first call only.
        if (listenersAdded) {
            return;
        }
        listenersAdded = true;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the swipe edge in step with the visible page.
                updateSwipeMode();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {

            }

            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                // Fully opening the swipe layout ends the overlay, so a completed swipe unlocks
                // the screen.
                onHide();
            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {

            }

            @Override
            public void onClose(SwipeLayout swipeLayout) {
                // Restores full opacity after onUpdate has faded the pager.
                viewPager.setAlpha(1f);
            }

            // Opacity falls linearly with drag distance: an offset of 150 px gives (300 - 150) /
            // 300 = 0.5, and 300 px gives 0; offsets past 300 give a negative value.
            @Override
            public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {
                // Fade the pager out as the layout is dragged sideways
                viewPager.setAlpha((300 - Math.abs(leftOffset)) / 300f);
            }

            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {

            }
        });

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On a Volley failure, the spinner stops and the current pages stay.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMsg) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onShow() {
        // Stops the pager from taking over the touch stream, so a gesture in a child view is not
        // read as a page swipe.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onHide() {
        stopSelf();
        onDestroy();
    }

    /**
     * Reads the local cache off the main thread. Back on the main thread, data younger than 15
     * minutes is shown and stops the spinner; anything older, or missing, starts a network load.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String coordinates;
        double latitude, longitude;

        public WeatherFetchTask(Context context, String coordinates, double latitude, double longitude) {
            this.context = context;
            this.coordinates = coordinates;
            this.longitude = longitude;
            this.latitude = latitude;
        }


        protected WeatherEntity fetchWeatherData(String... params) {
            // Writes the outer weather field and also returns it; the key is the "lat,lng" string
            // built in refreshWeather.
            weather = ApplicationModules.getInstance().getWeatherData(context, coordinates);
            return weather;
        }

        protected void onDataLoaded(WeatherEntity weatherEntity) {
            // 15 * 60 * 1000 is 900000 ms. Data saved 10 minutes ago is shown as it is and the
            // spinner stops. Data saved 20 minutes ago, or no data, calls loadWeather, and the
            // spinner stays on until a reply.
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                updateWeatherView(weatherEntity);
                refreshLayout.setRefreshing(false);
            } else {
                loadWeather(latitude, longitude);
            }
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return this.fetchWeatherData(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            this.onDataLoaded(weatherEntity);
        }
    }
}
