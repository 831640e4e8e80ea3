/*
 * Runs the main weather screen: a pager over the saved addresses, with a placeholder entry kept at
 * the end of the list, and the controls around it for locating the device, the lock screen, ads
 * and leaving the app. The addresses list is shared with the pager adapter and its page listener,
 * so it is cleared and refilled in place, and then the adapter is rebuilt or notified. A current
 * position comes from the location service or, as a fallback, from an IP lookup whose answer
 * reaches onSuccess and is applied by a background task; location and connectivity broadcasts
 * start similar reload tasks. All three tasks apply their results on the main thread inside a
 * block synchronized on one shared lock. onCreate registers five broadcast receivers that
 * onDestroy unregisters, and it calls initViews before the posted ad loading runs, because that
 * loading uses views initViews finds.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.ixvoro.lib.FeedbackDialog;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.BaseActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.WeatherPagerAdapter2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.MyLocationActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar.RadarActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.custom.CustomViewPager;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.AdHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.NavigationActions;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.NetworkChecker;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.PlaceCityStore;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.ScreenUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.LocaleSettings;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.NavigationDrawerFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.DailyListFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.HourlyListFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments.HourlyForecastFragment;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.FamousCity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.GeoPlace;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.LocationNetwork;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address.AddressLocation;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address.Components;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.address.CurrentLocation;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Geometry;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Location;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.ApiUrls;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.BaseApplication;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.LocationDetector;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.RequestType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.WeatherRequestHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.LocationService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.NotificationService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.LockScreen;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.CirclePageIndicator;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.DebouncedClickListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnResultListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.pager.PagerPageListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own listener in three roles: it receives runtime permission answers, navigation
 * drawer item clicks, and lock-state results (onResult). initViews hands it to the drawer fragment
 * as the lock-screen listener.
 */
public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerFragment.NavigationDrawerCallbacks, OnResultListener {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    public static NavigationDrawerFragment drawerFragment;
    /**
     * Monitor shared by the main-thread completion steps of IpLocationTask, AddressLoadTask and
     * LocationRefreshTask. Each of them clears or replaces the address list and then rebuilds or
     * notifies the pager inside a block on this lock.
     */
    private static String syncLock = "syncUpdateUI";

    /**
     * Used to store the last screen title.
     */
    private String currentTitle;
    /**
     * The list handed to the pager adapter and the PagerPageListener in setupViewPager. Most
     * reloads clear and refill this same object so those holders see the change; setAddresses
     * instead swaps in a new list and rebuilds the pager. ensureAdViewItem keeps one placeholder
     * entry at its end.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private CustomViewPager viewPager;
    private CirclePageIndicator indicator;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    private LinearLayout locationButton;
    private LinearLayout locationContainer;
    private RelativeLayout mainContainer;
    private ImageView navIcon;
    private ImageView gpsButton;
    private ImageView adButton;
    private LinearLayout lockButton;
    private ImageView lockIcon;
    /**
     * Mirrors the KEY_LOCK_SCREEN preference; it is re-read before every use rather than trusted
     * between calls.
     */
    private boolean isLocked = false;
    /**
     * Loaded once from KEY_FIRT_SETTINGS in onCreate. While it is true, onResume with GPS off
     * shows the enable-location dialog one time and then clears both this field and the stored
     * preference.
     */
    private boolean isFirstSettings = false;
    private OnResultListener lockListener;
    /**
     * Set only by the GPS button. While true, the cancel button of the enable-location dialog
     * falls back to an IP lookup, and reloaded addresses jump the pager to page 1.
     */
    private boolean locationRequested = false;
    private int counter = 0;
    /**
     * Runs the IP-based location lookup; onSuccess and onError handle its CURRENT_LOCATION_IP
     * answers.
     */
    private LocationDetector locationIpRequester;
    private WeatherPagerAdapter2 pagerAdapter;
    private ProgressDialog progressDialog;
    /**
     * Coordinates parsed from the two text fields on each button press and read back when the
     * geocode answer arrives, so the answer is paired with the most recently pressed values.
     */
    private double lat;
    private double lng;
    private InterstitialAd interstitialAd;
    /**
     * Set by localeReceiver, possibly from another thread, and read in onRestoreInstanceState to
     * decide whether to relaunch the activity.
     */
    public volatile boolean localeChanged = false;
    /**
     * Starts true and is set false only in onDestroy. IP lookup callbacks that arrive after that
     * are ignored.
     */
    public volatile boolean isResumed = true;
    /**
     * Taken from the launching intent's KEY_LOCATION_WIDGET extra; while hasWidget is true, pager
     * rebuilds select the page whose formatted address matches it. The GPS button clears
     * hasWidget.
     */
    private String widgetLocation;
    private boolean hasWidget;
    private AlertDialog locationDialog;
    private ConnectivityManager connectivityManager;
    public DailyListFragment dailyFragment;
    public HourlyListFragment hourlyFragment;
    public HourlyForecastFragment detailFragment;
    Handler titleHandler;
    private Handler handler = new Handler();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private PagerPageListener pagerListener;

    private int adLoadCount = 0;
    /**
     * Counts the back presses that found a loaded interstitial; showInterstitialIfReady shows the
     * ad when the count is 0 or a multiple of 3.
     */
    private int interstitialCount = 0;
    LinearLayout rootLayout;
    private AlertDialog exitDialog;
    private LinearLayout adContainer;


    /**
     * Assigned in onCreate; getInstance returns it.
     */
    public static MainActivity instance;
    /**
     * Read in onResume to show or hide the coordinate form container, and reset to false by
     * finishSafely.
     */
    public static boolean shouldRefreshOnLaunch = false;

    public void setLockListener(OnResultListener lockListener) {
        this.lockListener = lockListener;
    }

    /**
     * Returns the activity stored by onCreate, or a newly constructed object when none has been
     * stored yet.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Paints rootLayout from the key_chance_interface_unit setting (default 1): values 0, 1 and 4
     * set a solid color, and 2, 3 and 5 set a drawable. Any other value leaves the current
     * background unchanged. rootLayout must already be assigned, as it is in onCreate just before
     * the call.
     */
    @Override
    public void onCallback() {
        super.onCallback();
        int unit = PreferenceHelper.getIntSPR("key_chance_interface_unit", getActivityContext(), 1);
        if (unit == 0) {
            rootLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.color_289157));
        } else if (unit == 1) {
            rootLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.color_39b54a));
        } else if (unit == 2) {
            rootLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.bg_spring));
        } else if (unit == 3) {
            rootLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.bg_summer));
        } else if (unit == 4) {
            rootLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.color_fdeaa5));
        } else if (unit == 5) {
            rootLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.bg_winter));

        }
    }

    /**
     * Parses in two steps, from text to a JsonObject and then to CurrentLocation through a
     * TypeToken. Any exception, such as malformed JSON, is swallowed and gives null, which the
     * caller checks.
     */
    private CurrentLocation parseCurrentLocation(String json) {
        CurrentLocation result = null;

        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            TypeToken<CurrentLocation> token = new TypeToken<CurrentLocation>() {
            };
            result = gson.fromJson(jsonObject, token.getType());

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Builds a coordinate entry form: two prefilled text fields and a button. The button geocodes
     * the typed position, and on success the result is stored as the current address, a
     * location-service broadcast is sent, widgets are refreshed and the place is saved.
     */
    private void setupCoordinateInput() {
        // This container is the one onResume shows or hides according to shouldRefreshOnLaunch, so
        // this method must run before the first onResume.
        adContainer = (LinearLayout) findViewById(R.id.location_container);
        final EditText txtLat = (EditText) findViewById(R.id.txt);
        txtLat.setText("13.754155");
        final EditText txtLng = (EditText) findViewById(R.id.txt2);
        txtLng.setText("100.625222");

        Button btn = (Button) findViewById(R.id.btn);
        final WeatherListener requestListener = new WeatherListener() {
            @Override
            public void onSuccess(RequestType type, String response, String tag) {
                // Only ADDRESS_DETAILS answers are handled; a null or empty response does nothing,
                // not even the broadcast.
                if (type == RequestType.ADDRESS_DETAILS) {
                    if (response != null && !response.isEmpty()) {
                        DebugLog.loge("\nAlex response: " + response);
                        CurrentLocation currentLocation = parseCurrentLocation(response);
                        if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                            try {
                                String fullName = currentLocation.getResults().get(0).getFormatted_address();
                                String shortName = buildLocationName(currentLocation.getResults().get(0));
                                // With GPS enabled the page shows the full formatted address;
                                // otherwise it shows the region-and-country name from
                                // buildLocationName.
                                String name = WeatherUtils.isGpsEnabled(MainActivity.this) ? fullName : shortName;
                                Address selectedAddress = new Address();
                                Geometry geometry = new Geometry(new Location(lat, lng));
                                String formattedAddress = WeatherUtils.formatAddress(currentLocation.getResults().get(0), name);
                                selectedAddress.setFormatted_address(formattedAddress);
                                selectedAddress.setGeometry(geometry);
                                // Stored under the same key that IpLocationTask writes and onError
                                // reads, so this typed position replaces any IP-derived current
                                // address.
                                PreferenceHelper.saveObjectSPR(selectedAddress, "KEY_OBJECT_ADDRESS", MainActivity.this);
                                PreferenceHelper.saveKeyWeatherDataCurAllChange(MainActivity.this, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                                // The broadcast reaches locationServiceReceiver, registered in
                                // onCreate, which reloads the address list through
                                // AddressLoadTask.
                                Intent i = new Intent("com.droidteam.weather.location.service");
                                sendBroadcast(i);
                                WeatherUtils.refreshWidgets(MainActivity.this);
                                // The pattern keeps up to four fraction digits and drops trailing
                                // zeros, with DecimalFormat's default half-even rounding: 2.123456
                                // gives "2.1235" and 1.50000 gives "1.5".
                                DecimalFormat decimalFormat = new DecimalFormat("#.####");
                                GeoPlace location = new GeoPlace();
                                location.latitude = decimalFormat.format(lat);
                                location.longitude = decimalFormat.format(lng);
                                location.full_address_name = formattedAddress;
                                location.short_address_name = shortName;
                                PlaceCityStore.savePlace(MainActivity.this, location);
                            } catch (Exception e) {
                            }
                        } else {
                            // An answer with no results still sends the broadcast, so the list is
                            // reloaded from storage anyway.
                            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                        }
                    }
                }
            }

            @Override
            public void onError(RequestType type, int status, String message) {
                Toast.makeText(getActivityContext(), "get address Error", Toast.LENGTH_LONG).show();
            }
        };
        // A field that does not parse as a double throws NumberFormatException; the catch below
        // shows its message in a toast and sends no request. When offline, only a no-network toast
        // appears.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String latText = txtLat.getText().toString();
                    String lngText = txtLng.getText().toString();
                    lat = Double.parseDouble(latText.trim());
                    lng = Double.parseDouble(lngText.trim());
                    if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                        WeatherRequestHelper weatherRequestHelper = new WeatherRequestHelper();
                        weatherRequestHelper.getResponseWithTag(ApiUrls.getGeocodeUrl(lat, lng), "GET_ADDRESS_FROM_LAT_LNG", true, requestListener, RequestType.ADDRESS_DETAILS);
                    } else {
                        Toast.makeText(getActivityContext(), getString(R.string.title_no_network), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivityContext(), ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Walks the components in order and appends each administrative_area_level_1 long name, plus
     * ", " and the long name for each country entry. Components "A" (region) then "B" (country)
     * give "A, B"; a country alone gives ", B", because trim removes only whitespace. A null input
     * gives "", and any exception falls back to the formatted address.
     */
    private String buildLocationName(AddressLocation currentLocation) {
        if (currentLocation == null) {
            return "";
        } else {
            try {
                StringBuilder s = new StringBuilder();
                ArrayList<Components> components = currentLocation.address_components;
                for (int j = 0; j < components.size(); j++) {
                    if (components.get(j).types.contains("administrative_area_level_1")) {
                        s.append(components.get(j).long_name);
                    }
                    if (components.get(j).types.contains("country")) {
                        s.append(", ").append(components.get(j).long_name);
                    }
                }
                return s.toString().trim();
            } catch (Exception ex) {
                DebugLog.loge(ex);
                return currentLocation.getFormatted_address();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the support fragment manager restores no
        // fragments from a previous instance; the screen is always built from scratch.
        super.onCreate(null);
        setContentView(R.layout.activity_main1);
        // Runs before initViews, so adContainer exists by the time onResume reads it.
        setupCoordinateInput();

        LocaleSettings.applyLocaleDefaults(this);

        rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
        // onCallback paints rootLayout, so it must come after the lookup above.
        onCallback();
        // In right-to-left layouts the main content is pinned to the parent's right edge.
        if (WeatherUtils.isRtl(this)) {
            LinearLayout contentMain = (LinearLayout) findViewById(R.id.content_main_layout);
            RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            contentMain.setLayoutParams(rll);
        }
        try {
            // From Lollipop on, the status bar becomes translucent, and the root is padded by the
            // status bar height so its content starts below the bar rather than under it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setStatusBarColor(0x00000000);
                LinearLayout ctnRoot = (LinearLayout) findViewById(R.id.rootLayout);
                ctnRoot.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        UtilsLib.preventCrashError(this);

        locationIpRequester = new LocationDetector(this);

        // Read once here; onResume and onActivityResult consult the field, and both clear it
        // together with the preference.
        isFirstSettings = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        //register receivers
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Each of the five receivers registered here, the connectivity one just above included, is
        // unregistered in onDestroy. Unregistering a receiver that was never registered throws
        // IllegalArgumentException, so the two lists must stay paired.
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationServiceReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockScreenReceiver, new IntentFilter("com.chanel.weather.forecast.accu.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter("android.intent.action.TIME_TICK"));

        // Seeds the famous-city store from assets when it is empty, before any view needs it.
        checkFamousCities();
        updateLockScreenService();

        // Published before initViews so other classes reaching getInstance during setup get this
        // activity.
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        initViews();
        clearOldWeatherData();
        // A zero-delay post runs after onCreate returns, once initViews has found adButton, which
        // loadRetryingAd uses.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WeatherUtils.isNetworkAvailable(MainActivity.this))
                    loadAds();
            }
        }, 0);
        scheduleProPrompt();

    }

    /**
     * The prompt runs only when ads are disabled. A launch counter is stored, and the prompt shows
     * on the 3rd launch and on multiples of 5. On the 3rd launch the counter jumps to 5, so the
     * prompts fall on launches 3, 8, 13, 18 and so on. They stop once GET_PRO_APP_VERSION_DISABLE
     * is true.
     */
    private void scheduleProPrompt() {
        if (!FeatureFlags.enableAds) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!SharedPreference.getBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                        int numberOfLunch = SharedPreference.getInt(getActivityContext(), "GET_PRO_APP_VERSION", 0) + 1;
                        SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", numberOfLunch);
                        if (numberOfLunch > 0 && (numberOfLunch == 3 || numberOfLunch % 5 == 0)) {
                            if (numberOfLunch == 3) {
                                SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", 5);
                            }
                            showProPrompt();
                        }
                    }
                }
            }, 0);
        }
    }

    /**
     * Either button sets GET_PRO_APP_VERSION_DISABLE, so after any button press the counter in
     * scheduleProPrompt is never touched again. The positive button also opens the pro version.
     */
    public void showProPrompt() {
        new MaterialDialog.Builder(this)
                .title(R.string.pro_app)
                .content(getString(R.string.pro_app_content))
                .positiveText(getString(R.string.get_pro_app))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        NavigationActions.openProVersion(getActivityContext());
                    }
                })
                .negativeText(getString(R.string.no_ask_later))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    }
                })
                .build()
                .show();
    }

    /**
     * A dialog offering location settings appears when the GPS provider is on but the location
     * mode is not high accuracy. The location service is enqueued in every case, even while that
     * dialog is open, and the method always returns true.
     */
    public boolean requestLocationUpdate() {
        if (!isLocationEnabled() && isGpsEnabled()) {
            showLocationSettingsDialog();
        }
        LocationService.enqueue(this, new Intent(this, LocationService.class));
        return true;
    }

    /**
     * Clears outdated hourly weather data.
     */
    private void clearOldWeatherData() {
        // Posted so the hourly cleanup runs after the current main-thread work instead of inside
        // onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getActivityContext());
            }
        }, 0);
    }

    /**
     * Checks whether the location mode is set to high accuracy.
     */
    public boolean isLocationEnabled() {
        boolean locationEnabled = false;
        // From KitKat on, only LOCATION_MODE_HIGH_ACCURACY counts. A missing setting leaves
        // locationMode at 0, which counts as disabled. On older versions any non-empty provider
        // list counts as enabled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getActivityContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            locationEnabled = locationMode != 0 &&
                    locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProviders = Settings.Secure.getString(getActivityContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return locationEnabled;
    }

    /**
     * Shows a dialog prompting user to open location settings.
     */
    private void showLocationSettingsDialog() {
        // The dialog cannot be cancelled by touch or back; the user must pick a button. Cancel
        // clears locationRequested and the progress dialog, and the settings button uses request
        // code 116, which onActivityResult answers by retrying GPS or falling back to IP.
        new MaterialDialog.Builder(getActivityContext())
                .title(R.string.title_location_permission)
                .cancelable(false)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        locationRequested = false;
                        dismissProgress();
                    }
                })
                .positiveText(R.string.open_location_settings)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(myIntent, 116);
                    }
                })
                .build()
                .show();
    }


    /**
     * Called when the activity becomes active.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The refresh is throttled to once per 300000 ms (five minutes) since the
        // KEY_LOAD_CURRENT_LOCATION timestamp. For example, a stored 1,000,000 and a current time
        // of 1,200,000 differ by 200,000, so nothing happens; it also does nothing while offline.
        if ((System.currentTimeMillis() - PreferenceHelper.getLongSPR("KEY_LOAD_CURRENT_LOCATION", this)) >= 300000L) {
            if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                    // GPS on, or the first-settings flag already cleared, means a normal update.
                    // Otherwise the enable-location dialog is shown this one time and the flag is
                    // cleared in memory and in preferences.
                    if (isGpsEnabled() || !isFirstSettings) {
                        requestLocationUpdate();
                    } else {
                        isFirstSettings = false;
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                        showEnableLocationDialog();
                    }
                } else {
                    RuntimePermissions.requestLocationPermission(getActivityContext());
                }
            }
        }

        // Paired with markInactive in onPause, so the application's active flag follows the
        // visible state of this screen.
        BaseApplication.markActive();
        updateLockIcon();
        // Reloads the visible page each time the screen returns; pagerAdapter stays null until the
        // posted setupViewPager has run.
        if (pagerAdapter != null) {
            pagerAdapter.refreshFragment(viewPager.getCurrentItem());
        }
        if (shouldRefreshOnLaunch) {
            adContainer.setVisibility(View.VISIBLE);
        } else {
            adContainer.setVisibility(View.GONE);
        }


    }


    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.markInactive();
    }

    @Override
    protected void onStop() {
        // Hides the soft keyboard before the activity leaves the screen.
        WeatherUtils.toggleKeyboard(this, false);
        super.onStop();
    }

    /**
     * Cleans up receivers before activity destruction.
     */
    @Override
    protected void onDestroy() {
        // Cleared first so IP lookup callbacks arriving during or after destruction are ignored.
        isResumed = false;
        unregisterReceiver(locationServiceReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockScreenReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-arms the notification alarm each time the activity becomes visible.
        startNotificationAlarm();
    }

    /**
     * Only acts when KEY_NOTIFICATION_ONGOING is set. FLAG_CANCEL_CURRENT replaces any earlier
     * pending intent, so repeated onStart calls leave one alarm. It fires now and then every
     * 1800000 ms (30 minutes); from KitKat on the platform treats setRepeating as inexact. The
     * service is also started directly so it runs without waiting for the alarm.
     */
    public void startNotificationAlarm() {
        boolean isNotification = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isNotification) {
            Intent intentNotification = new Intent(MainActivity.this, NotificationService.class);
            AlarmManager schedulerNotification = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntentNotification = PendingIntent.getService(MainActivity.this, 0, intentNotification, PendingIntent.FLAG_CANCEL_CURRENT);
            schedulerNotification.setRepeating(AlarmManager.RTC_WAKEUP,
                    Calendar.getInstance().getTimeInMillis(),
                    1800000L,
                    pendingIntentNotification);
            startService(new Intent(MainActivity.this, NotificationService.class));
        }
    }

    /**
     * Restarts the activity when the locale has changed.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs only when the activity is recreated with saved state. If the locale changed
        // meanwhile, a fresh task is started with this activity, and this instance finishes.
        if (localeChanged) {
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        }
    }


    /**
     * Loads the ads when they are enabled and the network is connected.
     */
    private void loadAds() {
        // Each loader stores its view in AppState for other screens to place. loadRetryingAd
        // touches adButton, so this must not run before initViews.
        if (FeatureFlags.enableSync && UtilsLib.isNetworkConnect(getActivityContext())) {
            loadTopAd();
            loadRetryingAd();
            loadMiddleAd();
            loadBottomAd();
            loadInterstitialAd();
            loadSecondaryAd();
        }
    }

    /**
     * Fills AppState.adViewTop and shows it once it has loaded; the null check covers the field
     * being replaced or cleared before the callback.
     */
    private void loadSecondaryAd() {
        if (FeatureFlags.enableSync && UtilsLib.isNetworkConnect(getActivityContext())) {
            AppState.adViewTop = AdHelper.createTopAdView(getActivityContext(), new AdListener() {
                @Override

                public void onAdLoaded() {

                    if (AppState.adViewTop != null) {
                        AppState.adViewTop.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Loads an ad view and shows it once loaded.
     */
    private void loadTopAd() {
        // Has no feature or network check of its own and relies on loadAds for both. The view goes
        // into AppState.adViewBottom and becomes visible once loaded.
        AppState.adViewBottom = AdHelper.createAdView(getActivityContext(), new AdListener() {
            @Override
            public void onAdLoaded() {
                AppState.adViewBottom.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads an ad view and tells the list fragments once it is loaded.
     */
    private void loadBottomAd() {
        // Once loaded, the list fragments that exist are told so each can place the banner;
        // fragments not yet created are skipped.
        AppState.adViewSide = AdHelper.createAdView(getActivityContext(), new AdListener() {
            @Override
            public void onAdLoaded() {
                AppState.adViewSide.setVisibility(View.VISIBLE);
                if (hourlyFragment != null) {
                    hourlyFragment.loadBanner();
                }
                if (dailyFragment != null) {
                    dailyFragment.loadBanner();
                }
            }
        });

    }

    /**
     * Hides the ad button and loads the interstitial shown from it.
     */
    private void loadRetryingAd() {
        // The ad button stays hidden until the interstitial reports loaded. After it is closed,
        // the button hides again and a new ad is requested, so the next press finds one ready; a
        // failed load keeps the button hidden.
        adButton.setVisibility(View.GONE);
        AppState.interstitialAd = AdHelper.createInterstitialAd(getActivityContext());
        AppState.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adButton.setVisibility(View.VISIBLE);
            }


            @Override
            public void onAdClosed() {
                adButton.setVisibility(View.GONE);
                AppState.interstitialAd.loadAd(AdHelper.adRequest);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                adButton.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Loads the interstitial ad shown when leaving a screen.
     */
    private void loadInterstitialAd() {
        // Creates a new interstitial on every call, and reloads it after each close so the next
        // eligible back press can show it.
        if (FeatureFlags.enableSync && UtilsLib.isNetworkConnect(getActivityContext())) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.key_interstitial_ads));

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    try {
                        interstitialAd.loadAd(AdHelper.adRequest);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            interstitialAd.loadAd(AdHelper.adRequest);
        }
    }

    /**
     * Returns whether GPS provider is enabled.
     */
    public boolean isGpsEnabled() {
        // Checks only the GPS provider; isLocationEnabled checks the overall location mode
        // instead, and requestLocationUpdate combines the two.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + isLocationEnabled);
        return isLocationEnabled;
    }

    /**
     * Displays dialog asking user to enable location services.
     */
    private void showEnableLocationDialog() {
        // Not cancelable. OK opens location settings with request code 116. Cancel after a GPS
        // button press falls back to an IP lookup with progress; otherwise the location service is
        // enqueued anyway.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.title_enable_location);
        builder.setMessage(R.string.title_message_enable_location);
        builder.setPositiveButton(R.string.title_ok_button_dialog,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(myIntent, 116);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (locationRequested) {
                            requestLocationByIp(true);
                        } else {
                            LocationService.enqueue(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                        }
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * Handles runtime permission results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1004 handles the location permission and 1010 only reports a denial with a toast.
        switch (requestCode) {
            case 1004:
                // An empty result array, as on an interrupted request, is treated as a denial.
                boolean locationGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (locationGranted) {
                    // Search gps location
                    if (isGpsEnabled()) {
                        requestLocationUpdate();
                    } else {
                        // The first-settings flag is cleared here too, so onResume will not show
                        // the same dialog again.
                        showEnableLocationDialog();
                        isFirstSettings = false;
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    }
                } else {
                    // Request current from IP
                    locationRequested = false;
                    // Without permission, the position comes from the IP lookup; locationRequested
                    // is cleared so that result does not jump the pager.
                    requestLocationByIp(true);
                }
                break;

            case 1010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    UtilsLib.showToast(this, getString(R.string.msg_grant_permission_sms));
                }
                break;
        }
    }


    /**
     * Opens Wi-Fi settings if the device is offline.
     *
     * @return true if connectivity was missing and settings opened.
     */
    public boolean ensureNetworkConnected() {
        // Returns true only when the device is offline and Wi-Fi settings were opened with request
        // code 115; onActivityResult handles that code by dismissing the no-network dialog and
        // retrying the location.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent, 115);
            return true;
        }
        return false;
    }

    /**
     * Starts or stops the lock screen service based on user preference.
     */
    private void updateLockScreenService() {
        // Brings the service in line with the stored preference on every launch.
        boolean isLocked = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",
                this);
        if (isLocked) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    /**
     * Starts the lock screen service and the network checker if it is not running.
     */
    private void startLockScreenService() {
        startService(new Intent(MainActivity.this, LockScreen.class));
        // The checker is started only when not already running, so repeated starts do not stack.
        if (!NetworkChecker.getInstance().isRunning(getActivityContext())) {
            NetworkChecker.getInstance().start(getActivityContext());
        }
    }

    /**
     * Stops the lock screen service.
     */
    private void stopLockScreenService() {
        stopService(new Intent(this, LockScreen.class));
    }

    /**
     * Returns the main ViewPager instance.
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Shows a progress dialog with the supplied message.
     */
    private void showProgress(String message) {
        // Any earlier dialog is closed first, so the field holds at most one. The new dialog
        // cannot be cancelled and stays until dismissProgress runs. Exceptions, such as showing
        // while the window is gone, are only printed.
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads saved addresses and requests the current location if it is missing.
     */
    private void loadAddressesAndLocation() {
        // Runs from initViews before the pager views are found, so it only prepares the list; the
        // posted setupViewPager builds the pager from it later. It also sets the
        // hasCurrentLocation field. When online with current location enabled but no stored
        // geometry, an IP lookup starts; when offline, the no-network dialog appears.
        List<Address> list = ApplicationModules.getAddressList(getActivityContext());
        addresses.clear();
        addresses.addAll(list);
        ensureAdViewItem(addresses);
        hasCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
            Address address = ApplicationModules.getCurrentAddress(getActivityContext());
            if (hasCurrentLocation && (address == null || address.getGeometry() == null)) {
                requestLocationByIp(true);
            }
        } else {
            showNoNetworkDialog();
        }
    }

    /**
     * Requests current location by IP fallback.
     */
    private void requestLocationByIp(boolean shouldShowProgress) {
        // Skipped while a detection is already running or the device is offline, so repeated
        // triggers never start a second lookup.
        if (!locationIpRequester.isDetecting() && WeatherUtils.isNetworkAvailable(MainActivity.this)) {
            DebugLog.loge("requestLocationIP");
            if (shouldShowProgress)
                showProgress(getString(R.string.title_none_wifi));
            locationIpRequester.detectLocation(getActivityContext());
        }
    }

    /**
     * Shows alert dialog to inform about network loss.
     */
    private void showNoNetworkDialog() {
        // Kept in locationDialog so that connectivityReceiver, LocationRefreshTask and the result
        // for code 115 can close it once the network is back. OK opens Wi-Fi settings only if
        // still offline.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.title_no_network);
        builder.setMessage(R.string.title_check_wifi);
        builder.setPositiveButton(R.string.title_ok_button_dialog,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ensureNetworkConnected();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        locationDialog = builder.create();
        locationDialog.show();
    }


    /**
     * Sets up the ViewPager with its adapter.
     */
    private void setupViewPager() {
        // Builds a new adapter over the current addresses list on every call. The indicator radius
        // is 5 dp converted to pixels, for example 10 px at density 2.0. With at least two entries
        // it selects page 1, the same page selectAddressByName picks for the first list entry. Any
        // exception is swallowed, leaving whatever part was already set up.
        try {
            pagerAdapter = new WeatherPagerAdapter2(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);
            // Up to three pages on each side of the current one stay alive.
            viewPager.setOffscreenPageLimit(3);
            indicator.setViewPager(viewPager);
            final DisplayMetrics dm = getResources().getDisplayMetrics();
            indicator.setRadius(5 * dm.density);
            pagerListener = new PagerPageListener(viewPager, pagerAdapter, addresses);

            indicator.setOnPageChangeListener(pagerListener);
            if (addresses.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
            ImageButton btnPrevious;
            ImageButton btnNext;
            // Right-to-left layouts swap which arrow container is visible and which buttons get
            // the listeners; the other container is INVISIBLE rather than GONE, so it still takes
            // up layout space.
            if (WeatherUtils.isRtl(this)) {
                LinearLayout rightContainer = (LinearLayout) findViewById(R.id.my_location_container_disable);
                rightContainer.setVisibility(View.VISIBLE);
                LinearLayout leftContainer = (LinearLayout) findViewById(R.id.my_location_container);
                leftContainer.setVisibility(View.INVISIBLE);
                btnPrevious = (ImageButton) findViewById(R.id.left_rtl);
                btnNext = (ImageButton) findViewById(R.id.right_rtl);
            } else {
                LinearLayout rightContainer = (LinearLayout) findViewById(R.id.my_location_container);
                rightContainer.setVisibility(View.VISIBLE);
                LinearLayout leftContainer = (LinearLayout) findViewById(R.id.my_location_container_disable);
                leftContainer.setVisibility(View.INVISIBLE);
                btnPrevious = (ImageButton) findViewById(R.id.left);
                btnNext = (ImageButton) findViewById(R.id.right);
            }
            btnPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Moves one page back through the page listener; exceptions from its
                        // selectPage are ignored.
                        pagerListener.selectPage(viewPager.getCurrentItem() - 1);
                    } catch (Exception ex) {
                    }
                }
            });
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        pagerAdapter.toRealPosition(viewPager.getCurrentItem() + 1);
                        pagerListener.selectPage(viewPager.getCurrentItem() + 1);
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Selects a ViewPager page by formatted address name.
     */
    private void selectAddressByName(String name) {
        // Takes the first entry whose formatted address matches ignoring case and selects the page
        // one past its index; a match at index 2 selects page 3. A null name matches nothing, and
        // nothing happens before the pager view exists.
        if (viewPager != null) {
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address()
                        .equalsIgnoreCase(name)) {
                    viewPager.setCurrentItem(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Updates address list and rebuilds pager with ad view handling.
     */
    public void setAddresses(ArrayList<Address> addresses) {
        // ensureAdViewItem runs before the null check; for a null list it works on its own new
        // list, so nothing changes. Otherwise the field is replaced by this list and the pager is
        // rebuilt on it, so the caller must not keep changing the list.
        ensureAdViewItem(addresses);
        if (addresses != null) {
            this.addresses = addresses;
            setupViewPager();
            if (hasWidget) {
                selectAddressByName(widgetLocation);
            }
        }
    }

    /**
     * Set in loadAddressesAndLocation from KEY_CURRENT_LOCATION; onActivityResult reads the
     * preference into a local of the same name instead.
     */
    private boolean hasCurrentLocation;

    /**
     * Initializes views, navigation drawer, ViewPager and listeners.
     */
    private void initViews() {
        // Read before the list loads; it decides whether the GPS button is shown.
        boolean currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Fills addresses before viewPager is looked up; the pager itself is built by the runnable
        // posted below.
        loadAddressesAndLocation();
        // The widget extras are read before the posted runnable runs, because it uses them to
        // choose the page.
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        viewPager = (CustomViewPager) findViewById(R.id.vp);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The zero-delay post defers pager setup until onCreate and this method have returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupViewPager();
                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
                // NavigationActions.openMaps (the lock screen's maps item) asks for the radar of this
                // page, once.
                if (getIntent().getBooleanExtra("KEY_OPEN_RADAR", false)) {
                    getIntent().removeExtra("KEY_OPEN_RADAR");
                    openRadar();
                }
            }
        }, 0);
        //find view
        locationContainer = (LinearLayout) findViewById(R.id.content_main_layout);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer);
        View navigationDrawer = findViewById(R.id.fragment_navigation_drawer);
        // In right-to-left layouts the drawer is moved to the right edge, and the params are set
        // again so the change applies.
        if (WeatherUtils.isRtl(this)) {
            ((DrawerLayout.LayoutParams) navigationDrawer.getLayoutParams()).gravity = Gravity.RIGHT;
            navigationDrawer.setLayoutParams(navigationDrawer.getLayoutParams());
        }
        mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        locationButton = (LinearLayout) findViewById(R.id.location_button_container);
        navIcon = (ImageView) findViewById(R.id.menu_nav_btn);
        gpsButton = (ImageView) findViewById(R.id.location_indicator);
        adButton = (ImageView) findViewById(R.id.ad_refresh_button);
        lockIcon = (ImageView) findViewById(R.id.lock_icon);
        lockButton = (LinearLayout) findViewById(R.id.lock_button_container);
        subtitleView = (TextView) findViewById(R.id.nav_title_subtext);
        // A TextView marquee scrolls only while the view is selected, so both title views are
        // selected.
        subtitleView.setSelected(true);
        subtitleView.setHorizontalFadingEdgeEnabled(false);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu_drawer_24dp);
        titleView = (TextView) toolbar.findViewById(R.id.nav_title_text);
        titleView.setText(getString(R.string.app_name));
        titleView.setSelected(true);
        // Hidden until an interstitial has loaded; loadRetryingAd shows it then.
        adButton.setVisibility(View.GONE);
        //apply to
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setLockScreenListener(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;

        assert navigationDrawer != null;
        // The drawer takes 80% of the screen width, for example 864 px on a 1080 px screen.
        navigationDrawer.getLayoutParams().width = width * 8 / 10;
        if (currentLocationEnabled) {
            gpsButton.setVisibility(View.VISIBLE);
        } else {
            gpsButton.setVisibility(View.GONE);
        }
        drawerFragment.setUp(
                R.id.fragment_navigation_drawer,
                drawerLayout,
                toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // While the drawer is open the pager stops taking clicks; closing the drawer restores
        // them.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });
        // Uses DebouncedClickListener's onSafeClick. It is ignored while the drawer is open;
        // otherwise it opens the address list with request code 110 and locks the drawer closed,
        // or shows the no-network dialog when offline.
        locationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    return;
                } else {
                    if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                        Intent addLocation = new Intent(MainActivity.this, MyLocationActivity.class);
                        startActivityForResult(addLocation, 110);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        showNoNetworkDialog();
                    }
                }
            }
        });

        assert locationContainer != null;
        // Clears widget selection so reloads do not jump back to the widget's page, and sets
        // locationRequested so the next reload selects page 1. GPS on shows progress and asks for
        // an update; GPS off shows the enable dialog; no permission asks for it; offline shows the
        // no-network dialog.
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasWidget = false;
                locationRequested = true;
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                        if (isGpsEnabled()) {
                            showProgress(getString(R.string.title_none_wifi));
                            requestLocationUpdate();
                        } else {
                            showEnableLocationDialog();

                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getActivityContext());
                    }
                } else {
                    showNoNetworkDialog();
                }
            }
        });
        // Online, this shows or reloads the interstitial; offline, it opens Wi-Fi settings
        // instead.
        adButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasInternet = WeatherUtils.isNetworkAvailable(getActivityContext());
                if (hasInternet) {
                    showInterstitial();
                } else {
                    ensureNetworkConnected();
                }
            }
        });
        // Enabling needs the draw-over-other-apps permission: with it, the preference, icon,
        // listener and service are all switched on here; without it, the permission screen opens
        // and onActivityResult code 1102 finishes the job. When already locked, a confirmation
        // dialog asks to disable. lockListener is used without a null check, so setLockListener
        // must have been called first.
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLocked = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
                AppState.isPremium = false;
                if (!isLocked) {
                    if (WeatherUtils.canDrawOverlays(MainActivity.this)) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                        lockIcon.setImageResource(R.drawable.ic_lock_closed);
                        lockListener.onResult(true, "LOCK_HOME");
                        Toast.makeText(getActivityContext(), R.string.lock_screen_enabled, Toast.LENGTH_LONG).show();
                        startLockScreenService();
                    } else {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);
                    }
                } else {
                    showDisableLockDialog();
                }
            }
        });

        updateLockIcon();

    }

    /**
     * Handles toolbar navigation up.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar's up action the same as the back button.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Displays dialog asking to disable the lock screen service.
     */
    private void showDisableLockDialog() {
        // Only Yes changes anything: it clears the preference, resets the icon, tells the lock
        // listener and stops the service. No leaves everything as it was.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.disable_lock_screen_description);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivityContext());
                lockIcon.setImageResource(R.drawable.ic_lock_open);
                lockListener.onResult(false, "LOCK_HOME");
                stopLockScreenService();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Updates lock icon based on preference value.
     */
    private void updateLockIcon() {
        // Also refreshes the isLocked field, so the icon and field agree with the stored
        // preference.
        isLocked = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
        if (isLocked) {
            lockIcon.setImageResource(R.drawable.ic_lock_closed);
        } else {
            lockIcon.setImageResource(R.drawable.ic_lock_open);
        }
    }

    /**
     * Toggles clickable state for location button and container.
     */
    public void setNavigationClickable(boolean clickable) {
        // Sets both the location container and the location button to the same state;
        // setLocationButtonsDisabled does the same with the flag inverted.
        locationContainer.setClickable(clickable);
        locationButton.setClickable(clickable);
    }

    /**
     * Changes navigation icon for the toolbar.
     */
    public void setNavigationIcon(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    /**
     * Updates title view and resets marquee animation.
     */
    public void setTitleText(String title) {
        // Stores the title so back navigation can put it back after leaving a stacked fragment.
        titleView.setText(title);
        updateMarquee();
        currentTitle = title;
    }

    /**
     * Told by a weather page when a pull-to-refresh starts or a load ends: this screen's own
     * progress dialog is closed, the page shows its own spinner.
     */
    public void updateRefreshState(boolean done) {
        if (done) dismissProgress();
    }

    /**
     * The page's reload button: loads the visible page again, as onResume does.
     */
    public void reload() {
        if (pagerAdapter != null) {
            pagerAdapter.refreshFragment(viewPager.getCurrentItem());
        }
    }

    /**
     * Applies marquee behavior to title view.
     */
    public void updateMarquee() {
        // Starts with END ellipsizing, then posts marqueeRunnable to switch to marquee scrolling.
        // Removing pending callbacks first means rapid calls leave at most one queued switch.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (this.titleHandler == null) {
            this.titleHandler = new Handler();
        }
        this.titleHandler.removeCallbacks(marqueeRunnable);
        this.titleHandler.postDelayed(marqueeRunnable, 0);
    }

    /**
     * Handles activity results for various request codes.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is tested on its own. 115 comes from Wi-Fi settings, 110 from the
        // address list, 116 from location settings, 1102 from the overlay permission and 888 from
        // the radar screen.
        boolean hasCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {

                if (locationDialog != null) {
                    if (locationDialog.isShowing()) locationDialog.dismiss();
                }
                // With permission and current location enabled, GPS off and the first-settings
                // flag still set, the enable-location dialog is offered.
                if ((RuntimePermissions.checkAccessLocationPermission(getActivityContext())) && hasCurrentLocation && !isGpsEnabled() && isFirstSettings) {
                    showEnableLocationDialog();
                }

                // A current address without geometry is located again, by GPS when possible or
                // else by IP; otherwise the visible page only refreshes its info.
                if ((currentAddress == null || currentAddress.getGeometry() == null) && hasCurrentLocation) {
                    if (WeatherUtils.isGpsEnabled(getActivityContext()) && RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                        requestLocationUpdate();
                    } else {
                        requestLocationByIp(true);
                    }
                } else {
                    if (pagerAdapter != null) {
                        pagerAdapter.updateFragmentInfo(viewPager.getCurrentItem());
                    }
                }
            } else {
                showNoNetworkDialog();
            }
        }

        // For code 110 with RESULT_OK, data is read without a null check, so the address screen
        // must return an intent. A changed list reloads storage and rebuilds the pager before the
        // named page is selected.
        if (resultCode == Activity.RESULT_OK && requestCode == 110) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupViewPager();
                WeatherUtils.refreshWidgets(this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String address = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                selectAddressByName(address);
            }
        }
        // Back from location settings: GPS now on leads to progress and an update; still off falls
        // back to the IP lookup.
        if (requestCode == 116) {
            boolean isLocation = isGpsEnabled();
            if (isLocation) {
                showProgress(getString(R.string.title_none_wifi));
                requestLocationUpdate();
            } else {
                requestLocationByIp(true);
            }
        }
        // The overlay permission is checked again because the settings screen reports no result of
        // its own; denial tells the lock listener false.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockListener.onResult(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                lockIcon.setImageResource(R.drawable.ic_lock_closed);
                lockListener.onResult(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.lock_screen_enabled, Toast.LENGTH_LONG).show();
                startLockScreenService();
            }
            updateLockIcon();
        }
        // The radar screen returns ADDRESS_NAME; the pager is rebuilt first if the list changed,
        // so the name can be matched against the fresh entries.
        if (resultCode == Activity.RESULT_OK && requestCode == 888
                && data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupViewPager();
                WeatherUtils.refreshWidgets(this);
            }
            String name = data.getExtras().getString("ADDRESS_NAME");
            selectAddressByName(name);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads saved addresses and syncs views with current location flag.
     */
    private void reloadAddresses() {
        // Refills the shared list in place, but callers must rebuild the pager themselves. A first
        // entry marked as the current address without geometry triggers an IP lookup, and the GPS
        // button follows the current-location preference.
        List<Address> list = ApplicationModules.getAddressList(getActivityContext());
        addresses.clear();
        addresses.addAll(list);
        ensureAdViewItem(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
            requestLocationByIp(true);
        }
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext())) {
            gpsButton.setVisibility(View.VISIBLE);
        } else {
            gpsButton.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the active progress dialog.
     */
    private void dismissProgress() {
        // Nulling the field lets the next showProgress start fresh and makes repeated calls
        // harmless.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads cached addresses as a fallback when remote data fails.
     */
    private void loadAddressesFallback() {
        // Used when the IP lookup fails and no current address is stored. A null list from storage
        // keeps the existing entries, and the placeholder and pager are refreshed either way.
        try {
            dismissProgress();
            List<Address> list = ApplicationModules.getAddressList(this);
            if (list != null) {
                addresses.clear();
                addresses.addAll(list);
            }
            ensureAdViewItem(addresses);
            setupViewPager();

        } catch (Exception e) {
        }
    }

    /**
     * Dismisses the progress dialog when a request fails.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgress();
    }

    /**
     * Handles error callbacks from weather requests.
     */
    @Override
    public void onError(RequestType requestType, int status, String tag) {
        // Only IP lookup failures are handled, and only before onDestroy. If no stored current
        // address has geometry, the pager is rebuilt from storage and the failure tag is shown as
        // a toast.
        super.onError(requestType, status, tag);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (isResumed) {
                dismissProgress();
                Type type = new TypeToken<Address>() {
                }.getType();
                Address currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, getActivityContext());
                if (currentAddress == null || currentAddress.getGeometry() == null) {
                    loadAddressesFallback();
                    UtilsLib.showToast(this, tag);
                }
            }
        }
    }


    /**
     * Handles successful responses from IP geolocation lookup.
     */
    @Override
    public void onSuccess(RequestType type, String response, String tag) {
        // An answer is accepted only if its text contains "country_code". Any earlier
        // IpLocationTask is cancelled, so only the newest answer is applied. Exceptions, including
        // one from a null response, are swallowed.
        super.onSuccess(type, response, tag);
        try {
            if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
                if (isResumed) {
                    if (response.contains("country_code")) {
                        gpsButton.setVisibility(View.VISIBLE);
                        if (this.ipTask != null) {
                            this.ipTask.cancel(true);
                            this.ipTask = null;
                        }

                        this.ipTask = new IpLocationTask(response);
                        this.ipTask.execute(new String[]{""});
                    }
                }

            }
        } catch (Exception e) {
        }
    }

    private IpLocationTask ipTask;

    /**
     * Parses a LocationNetwork object from a response string.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        // Parses through a JsonObject into LocationNetwork; a failure is printed and gives null,
        // which fetchIpLocation's try block absorbs.
        LocationNetwork locationNetwork = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObj = gson.fromJson(response, JsonObject.class);
            TypeToken<LocationNetwork> token = new TypeToken<LocationNetwork>() {
            };
            locationNetwork = gson.fromJson(jsonObj, token.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationNetwork;
    }

    /**
     * Replaces the active fragment in the content container.
     */
    public void showFragment(Fragment fragment, boolean addBackStack) {
        // Replaces whatever is in content_frame, optionally adding the change to the back stack.
        // Exceptions are swallowed, such as the IllegalStateException that commit throws after the
        // state has been saved.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            if (addBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
        }
    }


    /**
     * Shows an interstitial ad periodically if it is ready.
     */
    private void showInterstitialIfReady() {
        // Counts only presses that find a loaded ad. With an ad always ready, presses 1, 4 and 7
        // show it (counts 0, 3 and 6); the others load a new interstitial.
        if (FeatureFlags.enableSync && interstitialAd != null && interstitialAd.isLoaded()) {
            if (interstitialCount == 0 || (interstitialCount % 3 == 0)) {
                interstitialAd.show();
            } else {
                loadInterstitialAd();
            }
            interstitialCount++;
        }
    }

    /**
     * Handles back navigation and lifecycle coordination.
     */
    @Override
    public synchronized void finishSafely() {
        // Clears the launch refresh flag, then runs the normal back handling.
        shouldRefreshOnLaunch = false;
        handleBackPress();
    }

    /**
     * Custom back press handling to manage fragments and drawers.
     */
    public void handleBackPress() {
        // popBackStack is asynchronous, so the count read after it still includes the entry being
        // popped. One entry before the pop still reads 1, and the main screen's drawer, title,
        // icon and buttons are restored. With no back stack, an open drawer closes; otherwise the
        // feedback dialog, the exit dialog or a plain finish follows.
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                mainContainer.setVisibility(View.VISIBLE);
                showInterstitialIfReady();
                WeatherUtils.toggleKeyboard(this, false);

                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setTitleText(currentTitle);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_drawer_24dp));
                    restoreLocationButton();
                    mainContainer.setVisibility(View.VISIBLE);
                    setLocationButtonsDisabled(false);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                // When showDialog returns true, finishing waits for the feedback dialog to close;
                // when it returns false, the exit dialog shows unless the user chose never to see
                // it.
                if (!FeedbackDialog.showDialog(this, 1, AppState.supportEmail, getString(R.string.app_label) + " bggraph" + getString(R.string.feedback))) {
                    SharedPreferences sharedPref = getSharedPreferences("com.chanel.weather.forecast.accu.EXIT_APP_PREF", Context.MODE_PRIVATE);
                    boolean isNeverShow = sharedPref.getBoolean("EXIT_APP_SEL", false);
                    if (!isNeverShow) {
                        showExitDialog();
                    } else {
                        finish();
                    }
                } else {
                    exitAfterDelay();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void exitAfterDelay() {
        // Starts the polling loop in exitRunnable on the main thread.
        handler.postDelayed(exitRunnable, 0);
    }

    /**
     * Waits until the feedback dialog is closed, then finishes the activity.
     */
    private Runnable exitRunnable = new Runnable() {
        // Re-posts itself with no delay until the feedback dialog reports closed, then resets that
        // flag, drops itself and the handler, and finishes. Because handler is null afterwards,
        // exitAfterDelay cannot run again on this instance.
        @Override
        public void run() {
            if (FeedbackDialog.isClosed()) {
                FeedbackDialog.setClosed(false);
                handler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 0);
            }
        }
    };

    /**
     * Restores location buttons to their default state.
     */
    private void restoreLocationButton() {
        // The GPS button is re-enabled only when current location is on; otherwise it stays
        // hidden.
        locationButton.setEnabled(true);
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            gpsButton.setEnabled(true);
            gpsButton.setVisibility(View.VISIBLE);
        } else {
            gpsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Loads and shows the middle banner when allowed.
     */
    private void loadMiddleAd() {
        // AppState.adView is the banner that showExitDialog places in the exit prompt.
        if (FeatureFlags.enableSync && UtilsLib.isNetworkConnect(getActivityContext())) {
            AppState.adView = AdHelper.createBannerAdView(getActivityContext(), new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (AppState.adView != null) {
                        AppState.adView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Displays exit confirmation dialog with ad view.
     */
    private void showExitDialog() {
        // Reuses the stored banner inside the prompt. The checkbox writes EXIT_APP_SEL on every
        // change, so the choice is kept even if the user then cancels. Exit dismisses the dialog
        // and finishes through a post.
        AlertDialog.Builder exitAlert = new AlertDialog.Builder(this);
        exitAlert.setTitle(R.string.exit_message);
        //inflate view
        View promptsView = getLayoutInflater().inflate(R.layout.exit_alert, null);
        LinearLayout mAdView = (LinearLayout) promptsView.findViewById(R.id.bannerView);
        AdHelper.addAdView(mAdView, AppState.adView);

        CheckBox exitApp = (CheckBox) promptsView.findViewById(R.id.exit_app);
        exitApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences shared = getSharedPreferences("com.chanel.weather.forecast.accu.EXIT_APP_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });
        exitAlert.setView(promptsView);
        exitAlert.setPositiveButton(R.string.action_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // exitDialog is assigned below before show, so it is set by the time a button can
                // be pressed.
                exitDialog.dismiss();
                finishDelayed();
            }
        });
        exitAlert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        exitDialog = exitAlert.create();
        exitDialog.show();
    }

    /**
     * Shows the interstitial ad if it is loaded, otherwise loads it again.
     */
    public void showInterstitial() {
        // Shows the stored interstitial when it is ready; otherwise it creates and listens for a
        // new one through loadRetryingAd.
        if (AppState.interstitialAd != null && AppState.interstitialAd.isLoaded()) {
            AppState.interstitialAd.show();
        } else {
            loadRetryingAd();
        }
    }

    /**
     * Finishes the activity from a posted runnable.
     */
    private void finishDelayed() {
        // Finishing from a post lets the dialog dismissal finish first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.finish();
            }
        }, 0);
    }

    /**
     * Toggles drawer or back stack based on current state.
     */
    public void toggleDrawer() {
        // The same asynchronous pop rule as in handleBackPress applies: a count above 1 after the
        // pop request means more fragments remain, so the back arrow stays. Otherwise the main
        // screen is restored. With no back stack, the drawer is toggled.
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                mainContainer.setVisibility(View.VISIBLE);
                WeatherUtils.toggleKeyboard(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.actionbar_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_drawer_24dp));
                    restoreLocationButton();
                    setTitleText(currentTitle);
                    setLocationButtonsDisabled(false);
                    mainContainer.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles navigation drawer item clicks.
     */
    @Override
    public void onDrawerItemSelected(int position) {
        // Item 0 opens the address list, as the location button does, and item 1 jumps to the
        // first address page; other positions do nothing.
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent addLocation = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(addLocation, 110);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNoNetworkDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
        }

    }

    /**
     * Opens the location management screen.
     */
    public void openMyLocation() {
        // Unlike the location button and drawer item 0, this opens the list without checking the
        // network.
        Intent myLocationIntent = new Intent(MainActivity.this,
                MyLocationActivity.class);
        startActivityForResult(myLocationIntent, 110);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Enables or disables navigation location elements.
     */
    public void setLocationButtonsDisabled(boolean disabled) {
        // true makes both views unclickable, and false makes them clickable.
        if (disabled) {
            locationContainer.setClickable(false);
            locationButton.setClickable(false);
        } else {
            locationContainer.setClickable(true);
            locationButton.setClickable(true);
        }
    }

    /**
     * Ensures the ad placeholder item exists at the end of addresses list.
     */
    private void ensureAdViewItem(ArrayList<Address> list) {
        // Moves the first placeholder to the end, or appends a new one: [A, Ad, B] becomes [A, B,
        // Ad] and [A, B] becomes [A, B, Ad]. Calling it twice gives the same list. For null it
        // works on a local list only, so the caller's reference stays null.
        try {
            if (list == null) list = new ArrayList<>();
            Address adView = null;
            for (int i = 0; i < list.size(); i++) {
                Address item = list.get(i);
                if (item.isAdView()) {
                    adView = item;
                    list.remove(i);
                    break;
                }
            }
            if (adView != null) {
                list.add(adView);
            } else {
                adView = new Address(getString(R.string.app_name), true);
                list.add(adView);
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }


    /**
     * Receives lock state changes and updates the lock icon.
     */
    @Override
    public void onResult(boolean isSuccess, String response) {
        // Only the icon changes; the response text is ignored, and the preference is left to the
        // caller.
        if (isSuccess) {
            lockIcon.setImageResource(R.drawable.ic_lock_closed);
        } else {
            lockIcon.setImageResource(R.drawable.ic_lock_open);
        }
    }

    /**
     * Inserts initial famous cities data if not already stored.
     */
    public void checkFamousCities() {
        // Seeds only when the stored list is null or empty, so later launches keep the existing
        // data.
        List<FamousCity> famousCities = ApplicationModules.getInstance().getFamousCities(this);
        if (famousCities == null || famousCities.isEmpty()) {
            PlaceCityStore.insertFamousCities(this, WeatherUtils.readAssetText(this, "Famous_Cities"));
        }
    }

    /**
     * Builds and starts the radar activity for the current address.
     */
    public void openRadar() {
        // Maps the pager position to a list index. A placeholder with at least two entries falls
        // back to the previous entry, and missing geometry is filled with (0, 0). The last index,
        // which holds the placeholder, then switches to entry 0: with [Home, Paris, Ad] at index
        // 2, the radar opens for Home. The result comes back under request code 888.
        WeatherPagerAdapter2 adapter = pagerAdapter;
        try {
            if (adapter != null) {
                int current = pagerAdapter.toRealPosition(viewPager.getCurrentItem());
                Address address = addresses.get(current);
                if (address.isAdView() && addresses.size() >= 2) {
                    address = addresses.get(current - 1);
                }
                if (address == null || address.getGeometry() == null
                        || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }
                    Location location = new Location(0d, 0d);
                    Geometry geometry = new Geometry(location);
                    address.setGeometry(geometry);
                }
                String name = "";
                try {
                    name = addresses.get(current).getFormatted_address();
                    if (current == addresses.size() - 1) {
                        address = addresses.get(0);
                        name = addresses.get(0).getFormatted_address();
                    } else if (address.isAdView() && addresses.size() >= 2) {
                        address = addresses.get(0);
                        name = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getActivityContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", name);
                intent.putExtra("ADDRESS_LAT",
                        address.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG",
                        address.getGeometry().getLocation().getLng());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 888);
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Reloads the address list when a location has been found.
     */
    private BroadcastReceiver locationServiceReceiver = new BroadcastReceiver() {
        // Cancels any running load so only the newest list reaches the pager.
        public void onReceive(Context context, Intent intent) {
            if (addressTask != null) {
                addressTask.cancel(true);
                addressTask = null;
            }
            addressTask = new AddressLoadTask();
            addressTask.execute(new String[]{""});
        }
    };
    private AddressLoadTask addressTask;

    /**
     * Notifies that a locale change occurred and the activity should restart.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        // Only marks the change; onRestoreInstanceState performs the restart.
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };
    private LocationRefreshTask refreshTask;
    /**
     * Reloads data when connectivity is restored.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // CONNECTIVITY_ACTION is a sticky broadcast, so this also runs right after onCreate
        // registers it. When online it closes the no-network dialog and restarts
        // LocationRefreshTask; when offline it closes the progress dialog and shows a toast.
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = false;
            try {
                isConnected = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {
            }
            try {
                if (isConnected) {
                    if (locationDialog != null && locationDialog.isShowing()) {
                        locationDialog.dismiss();
                    }

                    if (refreshTask != null) {
                        refreshTask.cancel(true);
                        refreshTask = null;
                    }

                    refreshTask = new LocationRefreshTask();
                    refreshTask.execute(new String[]{""});
                } else {
                    dismissProgress();
                    Toast.makeText(getActivityContext(), getActivityContext().getString(R.string.title_no_network), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Synchronizes the lock icon with preference changes.
     */
    private BroadcastReceiver lockScreenReceiver = new BroadcastReceiver() {
        // Re-reads the preference, because the change may come from outside this screen, and calls
        // the drawer fragment's onResume so its lock item can refresh.
        public void onReceive(Context context, Intent intent) {
            boolean isLocked = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (isLocked) {
                lockIcon.setImageResource(R.drawable.ic_lock_closed);
            } else {
                lockIcon.setImageResource(R.drawable.ic_lock_open);
            }
            if (drawerFragment != null) {
                drawerFragment.onResume();
            }
        }
    };

    /**
     * Applies marquee scrolling to the title text.
     */
    Runnable marqueeRunnable = new Runnable() {
        // A repeat limit of -1 makes the marquee scroll without end.
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    /**
     * Refreshes time-dependent data when the clock ticks.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        // TIME_TICK arrives each minute and only reaches receivers registered in code; each tick
        // tells the current weather listeners to refresh.
        public void onReceive(Context context, Intent intent) {
            AppState.CurrentWeatherCache.notifyListeners();
        }
    };

    /**
     * Stores the location resolved from the IP lookup and refreshes the pager.
     */
    private class IpLocationTask extends AsyncTask {
        /**
         * doInBackground runs fetchIpLocation off the main thread, and onPostExecute runs
         * applyIpLocation on it. The raw AsyncTask type is why the overrides cast their arguments.
         */
        LocationNetwork network;
        String response;
        List addressList;

        IpLocationTask(String response) {
            this.response = response;
        }

        /**
         * Persists the IP-derived address and reloads address list.
         */
        protected Boolean fetchIpLocation(String... params) {
            // A null parse result makes the try block throw. The stored current address is then
            // kept, and a blank name becomes the not-found text. The update flag and list reload
            // still happen.
            network = parseLocationNetwork(response);
            Address address = ApplicationModules.getCurrentAddress(getActivityContext());
            if (address == null) {
                address = new Address();
            }
            try {
                // Stored as city and country joined by a comma with no space, for example "X,Y".
                address.setFormatted_address(network.getCity() + "," + network.getCountry());
                address.setGeometry(new Geometry(new Location(network.getLatitude(), network.getLongitude())));
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getActivityContext());
            } catch (Exception e) {
                if ((address.getFormatted_address() == null) || (address.getFormatted_address().isEmpty())) {
                    address.setFormatted_address(getString(R.string.not_found));
                }
            }
            PreferenceHelper.saveKeyWeatherDataCurAllChange(getActivityContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);
            addressList = ApplicationModules.getAddressList(getActivityContext());
            return true;
        }

        /**
         * Updates the pager and selects the IP-resolved page if requested.
         */
        protected void applyIpLocation(Boolean flag) {

            // Runs on the main thread, so the progress dialog and pager can be touched here.
            dismissProgress();
            synchronized (syncLock) {
                // The pager's list changes on the main thread, right before its adapter is told.
                addresses.clear();
                addresses.addAll(addressList);
                ensureAdViewItem(addresses);
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                // The page-1 jump happens once per GPS button press, because locationRequested is
                // cleared here.
                if ((viewPager != null) && (addresses.size() >= 2) && (locationRequested)) {
                    locationRequested = false;
                    viewPager.setCurrentItem(1);
                }
                // This runs after setupViewPager or notifyDataSetChanged (which rebuilds the pages),
                // so the page shown is refreshed against the reloaded list.
                pagerAdapter.updateFragmentInfo(viewPager.getCurrentItem());
                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
            // Loads local cities for the resolved country code after the pager is updated.
            PlaceCityStore.loadLocalCitiesIfNeeded(MainActivity.this, network.country_code);
        }

        protected void onIpProgress(Void... values) {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchIpLocation((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyIpLocation((Boolean) result);

        }


        @Override
        protected void onProgressUpdate(Object[] values) {
            onIpProgress((Void[]) values);

        }
    }


    /**
     * Loads addresses and applies them on completion.
     */
    private class AddressLoadTask extends AsyncTask {
        /**
         * Filled by loadAddressList in the background and copied into the shared list on the main
         * thread.
         */
        List loaded;

        /**
         * Hides progress dialog.
         */
        protected void onPreExecute() {
            // Runs on the main thread before the background load.
            dismissProgress();
        }

        /**
         * Loads addresses from persistence.
         */
        protected Boolean loadAddressList(String... params) {
            loaded = ApplicationModules.getAddressList(getActivityContext());
            return true;
        }

        /**
         * Updates pager adapter and applies selected page when ready.
         */
        protected void refreshAdapter(Boolean success) {
            synchronized (syncLock) {
                // As in IpLocationTask: the list changes on the main thread, right before the adapter is told.
                MainActivity.this.addresses.clear();
                MainActivity.this.addresses.addAll(loaded);
                ensureAdViewItem(MainActivity.this.addresses);
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                // Unlike IpLocationTask, this leaves locationRequested set, so later reloads also
                // jump to page 1 until an IP result clears it.
                if ((viewPager != null) && (addresses.size() >= 2) && (locationRequested)) {
                    viewPager.setCurrentItem(1);
                }
                pagerAdapter.updateFragmentInfo(viewPager.getCurrentItem());
            }
        }

        protected void onProgress(Void... values) {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAddressList((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            refreshAdapter((Boolean) result);
        }


        @Override
        protected void onProgressUpdate(Object[] values) {
            onProgress((Void[]) values);

        }
    }

    /**
     * Loads current address details before refreshing the pager adapter.
     */
    private class LocationRefreshTask extends AsyncTask {
        /**
         * The background step reads the current address and list; when a current address is
         * expected but missing, it starts an IP lookup on the main thread and returns false, so
         * applyResult does nothing.
         */
        Address currentAddress = null;
        boolean hasLoc = false;
        ArrayList<Address> tempAddress;

        /**
         * Runs on the main thread before the background work and closes the no-network dialog.
         */
        protected void onPreExecute() {
            if (locationDialog != null) {
                if (locationDialog.isShowing()) locationDialog.dismiss();
            }
        }

        /**
         * Loads current location info and stored addresses.
         */
        protected Boolean fetchLocationData(String... params) {
            hasLoc = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
            currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());
            if (currentAddress == null && hasLoc) {
                // The progress dialog needs the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestLocationByIp(true);
                    }
                });
                return false;
            }
            // A new list is copied so setAddresses can adopt it as the pager's list without
            // sharing the object returned by storage.
            tempAddress = new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));
            return true;
        }

        /**
         * Applies loaded addresses to the pager adapter.
         */
        protected void applyResult(Boolean success) {
            // setAddresses rebuilds the pager on the new list and applies any widget selection.
            synchronized (syncLock) {
                if (success && tempAddress != null) {
                    setAddresses(tempAddress);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchLocationData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResult((Boolean) result);

        }

    }
}
