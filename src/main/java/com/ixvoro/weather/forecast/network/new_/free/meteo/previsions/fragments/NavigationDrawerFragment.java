/*
 * Builds and runs the app's navigation drawer: a panel of navigation rows and setting toggles that
 * read from and write to shared preferences and schedule background alarms. onCreate registers a
 * broadcast receiver and casts the host to MainActivity, onCreateView inflates the layout and
 * calls setupViews to wire each row and toggle, and setUp, called by the host, attaches the shared
 * DrawerLayout and its toggle. Toggle changes save preferences, notify AppState registries, and
 * start or cancel AlarmManager schedules for NotificationService and AlarmService. The
 * ignoreToggleEvents flag lets code set the lock-screen toggle without running that toggle's
 * listener.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.MainActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.ChanceThemeActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.NotificationSetting;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.UnitSettingActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.DataHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.NavigationActions;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.NetworkChecker;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.Settings;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.AlarmService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.NotificationService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.LockScreen;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnResultListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.ForecastWidgetProvider;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WeatherWidgetProvider;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WeatherWidgetProvider2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.widgets.WeatherWidgetProvider3;
import com.google.gson.reflect.TypeToken;
import com.utility.UtilsLib;

import java.util.Calendar;

/**
 * Drawer fragment that also receives lock-screen results through OnResultListener, since
 * onCreateView hands it to the host with setLockListener.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener , OnResultListener{


    /**
     * Static, so every instance shares the last DrawerLayout passed to setUp; closeDrawer and
     * selectItem skip the layout while it is null.
     */
    public static DrawerLayout drawerLayout;
    /**
     * The drawer's own view, found in setUp by the fragment id; it is what closeDrawer and
     * selectItem close.
     */
    public static View drawerView;
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Tracks whether the user has already opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Assigned only in setUp, so onOptionsItemSelected needs setUp to have run first.
     */
    private static ActionBarDrawerToggle drawerToggle;
    LinearLayout themeLayout;
    private NavigationDrawerCallbacks callbacks;
    private View rootView;
    /**
     * Index last passed to selectItem; it is saved in onSaveInstanceState and restored in
     * onCreate, and defaults to 1.
     */
    private int selectedPosition = 1;
    /**
     * Loaded in onCreate and set to true the first time the drawer opens, which also persists it.
     */
    private boolean drawerLearned;
    private ToggleButton fahrenheitToggle;
    private ToggleButton kmToggle;
    private ToggleButton timeFormat12Toggle;
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingNotificationToggle;
    private MainActivity hostActivity;
    private TextView scrollingTitleText;
    private ToggleButton autoChangeBgToggle;
    private LinearLayout notificationSettingLayout;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Set from outside through setLockScreenListener; both lock-screen paths call it without a
     * null check, so it must be set before the user changes that toggle.
     */
    private OnResultListener lockScreenListener;

    /**
     * When true, the next lock-screen listener call clears it and returns early. Only that
     * listener reads it; the other toggle listeners ignore it.
     */
    private boolean ignoreToggleEvents = false;

    private DataHelper premiumHelper;
    /**
     * Holds the source string from the last onResult call.
     */
    private String lockSource;

    public void setLockScreenListener(OnResultListener lockScreenListener) {
        this.lockScreenListener = lockScreenListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads three toggles from preferences so changes made in other screens show on return.
        // The flag only keeps the lock-screen listener from running again; if the daily or ongoing
        // state changes, their listeners still reschedule or cancel alarms.
        ignoreToggleEvents = true;
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION",getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        ignoreToggleEvents = false;
    }

    @Override
    public void updateBackground(){
        super.updateBackground();
        // Reads the stored theme index, defaulting to 1. Indexes 0, 1 and 4 set a plain color, and
        // 2, 3 and 5 set a drawable. Any other value leaves the current background in place.
        int  unit = PreferenceHelper.getIntSPR("key_chance_interface_unit",getContext(),1);

        if (unit==0){
            themeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.black));
        }
        else if (unit==1){
            themeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.color_rite));
        }
        else  if (unit==2){
            themeLayout.setBackground(getContext().getResources().getDrawable(R.drawable.bg1));
        } else if (unit==3){
            themeLayout.setBackground(getContext().getResources().getDrawable(R.drawable.bg2));
        } else if (unit==4){
            themeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.blue));
        } else if (unit==5){
            themeLayout.setBackground(getContext().getResources().getDrawable(R.drawable.bg5));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper is built before setupViews reads isFeatureUnlocked from it.
        super.onCreate(savedInstanceState);
        premiumHelper=new DataHelper(getContext());
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            // Restores the drawer selection index after recreation; the key is written in
            // onSaveInstanceState.
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // hostActivity is used later in onCreateView, setupViews and onDestroy, so it must be
        // assigned here, before the view exists.
        hostActivity=(MainActivity)getActivity();
        // The receiver re-syncs the lock-screen and daily toggles when the broadcast arrives. It
        // is registered on the host activity, so onDestroy must unregister it from that same
        // activity.
        hostActivity.registerReceiver(this.unlockReceiver, new IntentFilter("com.chanel.weather.forecast.accu.unlock"));
        setHasOptionsMenu(true);

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; it uses hostActivity because getActivity may
        // already be null by this point.
        hostActivity.unregisterReceiver(this.unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // themeLayout has to be found before updateBackground runs, and setupViews has to assign
        // the toggles before reloadList calls setChecked on kmToggle.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        themeLayout = (LinearLayout) rootView.findViewById(R.id.themeLayout);
        updateBackground();
        setHasOptionsMenu(true);
        setupViews();
        reloadList();
        // Registers this fragment with the host, so lock-screen outcomes come back through
        // onResult.
        hostActivity.setLockListener(this);
        return rootView;
    }

    /**
     * Finds every drawer view and sets click listeners on all rows. For most toggles it loads the
     * initial checked state before attaching the listener, so that first load causes no side
     * effects. autoChangeBgToggle is the exception: its listener is attached first.
     */
    public void setupViews() {
        TextView versionTxt = (TextView) rootView.findViewById(R.id.version);
        try {
            // The version name is read from the package manager. Any exception is ignored and the
            // version text stays as the layout set it.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            versionTxt.setText(getResources().getString(R.string.version_txt) +" "+ version);
        } catch (Exception e) {

        }
        LinearLayout facebookLayout = (LinearLayout) rootView.findViewById(R.id.facebookLayout);
        LinearLayout alertsLayout = (LinearLayout) rootView.findViewById(R.id.alertsLayout);
        LinearLayout twitterLayout = (LinearLayout) rootView.findViewById(R.id.twitterLayout);
        LinearLayout helpLayout = (LinearLayout) rootView.findViewById(R.id.helpLayout);
        LinearLayout reportLayout = (LinearLayout) rootView.findViewById(R.id.reportLayout);
        LinearLayout instagramLayout = (LinearLayout) rootView.findViewById(R.id.instagramLayout);
        LinearLayout noadsLayout = (LinearLayout) rootView.findViewById(R.id.noadsLayout);
        LinearLayout shareLayout = (LinearLayout) rootView.findViewById(R.id.shareLayout);
        LinearLayout homeLayout = (LinearLayout) rootView.findViewById(R.id.homeLayout);
        LinearLayout aboutLayout = (LinearLayout) rootView.findViewById(R.id.aboutLayout);
        LinearLayout settingsLayout = (LinearLayout) rootView.findViewById(R.id.settingsLayout);
        fahrenheitToggle = (ToggleButton) rootView.findViewById(R.id.fahrenheitToggle);
        kmToggle = (ToggleButton) rootView.findViewById(R.id.kmToggle);
        timeFormat12Toggle = (ToggleButton) rootView.findViewById(R.id.timeFormat12Toggle);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.lockScreenToggle);
        dailyNotificationToggle = (ToggleButton) rootView.findViewById(R.id.dailyNotificationToggle);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.ongoingNotificationToggle);
        scrollingTitleText = (TextView) rootView.findViewById(R.id.scrollingTitleText);
        scrollingTitleText.setSelected(true);
        autoChangeBgToggle = (ToggleButton) rootView.findViewById(R.id.autoChangeBgToggle);

        // For right-to-left layouts, the expandable rows keep a 16dp start margin, align their
        // arrow block to the left and show a left-pointing arrow. The about row is rebuilt with
        // RelativeLayout rules so its text sits between the left block and the arrow.
        if (WeatherUtils.isRtl(hostActivity)) {
            //setGravity
            LinearLayout facebookRtl = (LinearLayout) rootView.findViewById(R.id.facebookRtl);
            LinearLayout.LayoutParams facebookIconParams = (LinearLayout.LayoutParams) facebookRtl.getLayoutParams();
            facebookIconParams.setMargins( UtilsLib.convertDPtoPixel(hostActivity,16), 0, 0, 0);
            facebookRtl.setLayoutParams(facebookIconParams);
            facebookRtl.setGravity(Gravity.LEFT);
            ImageView facebookDownIcon = (ImageView) rootView.findViewById(R.id.facebookDownIcon);
            facebookDownIcon.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp);

            LinearLayout twitterRtl = (LinearLayout) rootView.findViewById(R.id.twitterRtl);
            LinearLayout.LayoutParams twitterIconParams = (LinearLayout.LayoutParams) twitterRtl.getLayoutParams();
            twitterIconParams.setMargins( UtilsLib.convertDPtoPixel(hostActivity,16), 0, 0, 0);
            twitterRtl.setLayoutParams(twitterIconParams);
            twitterRtl.setGravity(Gravity.LEFT);
            ImageView twitterDownIcon = (ImageView) rootView.findViewById(R.id.twitterDownIcon);
            twitterDownIcon.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp);

            LinearLayout instagramRtl = (LinearLayout) rootView.findViewById(R.id.instagramRtl);
            LinearLayout.LayoutParams instagramIconParams = (LinearLayout.LayoutParams) instagramRtl.getLayoutParams();
            instagramIconParams.setMargins( UtilsLib.convertDPtoPixel(hostActivity,16), 0, 0, 0);
            instagramRtl.setLayoutParams(instagramIconParams);
            instagramRtl.setGravity(Gravity.LEFT);
            ImageView instagramDownIcon = (ImageView) rootView.findViewById(R.id.instagramDownIcon);
            instagramDownIcon.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp);

            LinearLayout noadsRtl = (LinearLayout) rootView.findViewById(R.id.noadsRtl);
            LinearLayout.LayoutParams noadsIconParams = (LinearLayout.LayoutParams) noadsRtl.getLayoutParams();
            noadsIconParams.setMargins( UtilsLib.convertDPtoPixel(hostActivity,16), 0, 0, 0);
            noadsRtl.setLayoutParams(noadsIconParams);
            noadsRtl.setGravity(Gravity.LEFT);
            ImageView noadsDownIcon = (ImageView) rootView.findViewById(R.id.noadsDownIcon);
            noadsDownIcon.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp);

            LinearLayout helpRtl = (LinearLayout) rootView.findViewById(R.id.helpRtl);
            LinearLayout.LayoutParams helpIconParams = (LinearLayout.LayoutParams) helpRtl.getLayoutParams();
            helpIconParams.setMargins( UtilsLib.convertDPtoPixel(hostActivity,16), 0, 0, 0);
            helpRtl.setLayoutParams(helpIconParams);
            helpRtl.setGravity(Gravity.LEFT);
            ImageView helpDownIcon = (ImageView) rootView.findViewById(R.id.helpDownIcon);
            helpDownIcon.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp);

            LinearLayout aboutLeft = (LinearLayout) rootView.findViewById(R.id.aboutLeft);
            // New params replace the layout's own, so only the rules added here apply to
            // aboutLeft.
            RelativeLayout.LayoutParams aboutLeftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            aboutLeftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            aboutLeftParams.addRule(RelativeLayout.CENTER_VERTICAL);
            aboutLeft.setLayoutParams(aboutLeftParams);

            ImageView settingsKeyboardArrowUp = (ImageView) rootView.findViewById(R.id.settingsKeyboardArrowUp);
            RelativeLayout.LayoutParams settingsKeyboardArrowUpParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            settingsKeyboardArrowUpParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            settingsKeyboardArrowUpParams.addRule(RelativeLayout.CENTER_VERTICAL);
            settingsKeyboardArrowUpParams.setMargins( UtilsLib.convertDPtoPixel(hostActivity,13), 0, UtilsLib.convertDPtoPixel(hostActivity,13), 0);
            settingsKeyboardArrowUp.setLayoutParams(settingsKeyboardArrowUpParams);

            TextView aboutTxt = (TextView) rootView.findViewById(R.id.aboutTxt);
            RelativeLayout.LayoutParams aboutTxtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // aboutTxt is placed relative to the aboutLeft and settingsKeyboardArrowUp ids, so
            // both views must stay in the same RelativeLayout.
            aboutTxtParams.addRule(RelativeLayout.RIGHT_OF, R.id.aboutLeft);
            aboutTxtParams.addRule(RelativeLayout.LEFT_OF, R.id.settingsKeyboardArrowUp);
            aboutTxtParams.setMargins( UtilsLib.convertDPtoPixel(hostActivity,5), UtilsLib.convertDPtoPixel(hostActivity,13),  0, UtilsLib.convertDPtoPixel(hostActivity,13));
            aboutTxt.setLayoutParams(aboutTxtParams);

            LinearLayout shareRtl = (LinearLayout) rootView.findViewById(R.id.shareRtl);
            LinearLayout.LayoutParams shareIconParams = (LinearLayout.LayoutParams) shareRtl.getLayoutParams();
            shareIconParams.setMargins( UtilsLib.convertDPtoPixel(hostActivity,16), 0, 0, 0);
            shareRtl.setLayoutParams(shareIconParams);
            shareRtl.setGravity(Gravity.LEFT);
            ImageView shareDownIcon = (ImageView) rootView.findViewById(R.id.shareDownIcon);
            shareDownIcon.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp);


        }






        // The stored key is the inverse of the toggle: checked saves false and unchecked saves
        // true. This listener is attached before the initial load at the remember-setting branch,
        // so that setChecked can fire it and write the value back.
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg",false, getActivity());
                } else {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, getActivity());
                }
                // Tells background listeners to re-read the preference just saved.
                AppState.backgroundRegistry.notifyListeners();
            }
        });

        notificationSettingLayout= (LinearLayout) rootView.findViewById(R.id.notificationSettingLayout);
        notificationSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), NotificationSetting.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

        // Handled by the shared onClick switch, like the other rows below.
        final LinearLayout unitSettingsLayout = (LinearLayout) rootView.findViewById(R.id.unitSettingsLayout);
        unitSettingsLayout.setOnClickListener(this);

        homeLayout.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);
        twitterLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
        instagramLayout.setOnClickListener(this);
        alertsLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        // For premium users the twitterLayout row is hidden; it still gets a listener but cannot
        // be tapped.
        if (AppState.isPremium) {
            twitterLayout.setVisibility(View.GONE);
        }
        noadsLayout.setOnClickListener(this);


        // Settings is stored as a serialized object; when nothing is stored, a default Settings
        // instance is used instead.
        Settings requestedSettings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        if (requestedSettings == null)
            requestedSettings = new Settings();


        // Chooses where the toggles get their initial state. When true, they read the individual
        // preference keys and the unit listeners persist changes. When false, they show the
        // Settings object, and the three unit listeners do nothing.
        boolean rememberSetting = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER",getActivity()));

        // The daily toggle is made clickable only when the feature is unlocked. The ongoing toggle
        // is forced to match, but the branches below can overwrite it, and no listener is attached
        // yet, so nothing is scheduled here.
        if (premiumHelper.isFeatureUnlocked()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        }else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        if (rememberSetting) {
            timeFormat12Toggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",getActivity())));
            fahrenheitToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",getActivity())));
            kmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE",getActivity())));
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION",getActivity())));
            ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",getActivity()));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            // Shown inverted, to match the inverted write in its listener. The default is
            // AppState.trueFlag when the key is missing.
            autoChangeBgToggle.setChecked(!preferenceHelper.getBooleanSPR("key_auto_change_bg",getActivity(), AppState.trueFlag));

        }else {
            timeFormat12Toggle.setChecked(requestedSettings.isTimeFormat12);
            fahrenheitToggle.setChecked(requestedSettings.isTemperatureF);
            kmToggle.setChecked(requestedSettings.isDistanceKm);
            dailyNotificationToggle.setChecked(requestedSettings.isDailyNotification);
            ongoingNotificationToggle.setChecked(requestedSettings.isOngoingNotification);
            lockScreenToggle.setChecked(requestedSettings.isLockScreen);

        }
        // The choice is captured once, so the listeners keep the mode that was in force when the
        // views were set up.
        final boolean finalRememberSetting = rememberSetting;
        fahrenheitToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (finalRememberSetting) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE","true",getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE","false",getActivity());
                    }
                    // The running notification reflects the temperature unit, so its alarm is
                    // cancelled and started again; startNotificationAlarm also restarts
                    // NotificationService right away.
                    if (ongoingNotificationToggle.isChecked()) {
                        cancelNotificationAlarm();
                        startNotificationAlarm();
                    }
                    AppState.temperatureRegistry.notifyListeners();
                }
            }
        });

        kmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (finalRememberSetting) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }
                    AppState.distanceRegistry.notifyListeners();
                }
            }
        });


        timeFormat12Toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (finalRememberSetting) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H","true",getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H","false",getActivity());
                    }
                    AppState.timeFormatRegistry.notifyListeners();
                    // Widgets are redrawn so they show the new time format. The ongoing alarm is
                    // restarted without a cancel; its FLAG_CANCEL_CURRENT PendingIntent replaces
                    // the earlier one.
                    updateWidgets();
                    if (ongoingNotificationToggle.isChecked()) {
                        startNotificationAlarm();
                    }
                }
            }
        });
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Consumes a programmatic change: whoever set the flag expected this call. The
                // flag is cleared, so only one event is skipped.
                if (ignoreToggleEvents) {
                    ignoreToggleEvents = false;
                    return;
                }
                if (!isChecked) {
                    // Turning off needs confirmation. The toggle already shows unchecked, and the
                    // dialog either confirms that state or puts the check back.
                    confirmDisableLockScreen();
                    return;
                } else if (WeatherUtils.canDrawOverlays(getActivity())){
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN",true, getActivity());
                    lockScreenListener.onResult(true,"LOCK_SETTINGS");
                    startLockScreen();
        } else {
                    WeatherUtils.requestOverlayPermission(getActivity());
                }

            }
        });
        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the feature is locked the toggle can still change state (for example
                // through setChecked), but only a message appears; no alarm or preference changes.
                if (premiumHelper.isFeatureUnlocked()) {
                    if (isChecked) {
                        // Alarms are scheduled before the preference is saved; scheduleDailyAlarms
                        // first clears the three existing alarms, so toggling on twice does not
                        // stack them.
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION","true",getActivity());
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION","false",getActivity());
                    }
                }else {
                    Toast.makeText(getActivity(), R.string.this_feature,Toast.LENGTH_LONG).show();
                }
            }
        });
        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as the daily toggle: a locked feature gets a message only, while an
                // unlocked one starts or cancels the half-hourly alarm and saves the choice.
                if (premiumHelper.isFeatureUnlocked()){
                if (isChecked) {
                    startNotificationAlarm();
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING",true, getActivity());
                } else {
                    cancelNotificationAlarm();
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING",false, getActivity());
                }
            }else {
                Toast.makeText(getActivity(), R.string.this_feature,Toast.LENGTH_LONG).show();
            }
            }
        });
    }

    /**
     * Starts the LockScreen service, then turns on whatever NetworkChecker controls if its
     * isEnabled check returns false.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.lockscreen_enabled, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), LockScreen.class);
        getActivity().startService(intent);

        NetworkChecker networkChecker = NetworkChecker.getInstance();
        if (!networkChecker.isEnabled(getContext()))
            NetworkChecker.getInstance().enable(getContext());
    }

    /**
     * Non-cancelable, so the user has to pick one answer and the toggle cannot be left out of sync
     * with the saved state.
     */
    private void confirmDisableLockScreen() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage(R.string.disable_lock_screen_confirm);
        alertDialogBuilder.setPositiveButton(getString(R.string.yes_txt),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // On yes: stops the service, saves false and reports the change with the
                        // LOCK_SETTINGS source.
                        getActivity().stopService(new Intent(getActivity(), LockScreen.class));
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN",false, getActivity());
                        lockScreenListener.onResult(false,"LOCK_SETTINGS");
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.no_txt),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // On no: the flag makes the listener skip this programmatic re-check, so
                        // the enable path (permission check, service start) does not run again.
                        ignoreToggleEvents = true;
                        lockScreenToggle.setChecked(true);
                    }
                });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    private void closeDrawer() {
        if (drawerLayout != null)
            drawerLayout.closeDrawer(drawerView);
    }
    /**
     * Redraws every placed widget so time-format changes reach them (none of the widgets has a
     * collection for notifyAppWidgetViewDataChanged to refresh).
     */
    private void updateWidgets() {
        WeatherUtils.refreshWidgets(getContext());
    }


    /**
     * Runs for every row registered with this. Most cases close the drawer first and then open an
     * activity or a NavigationActions target.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.homeLayout:
                closeDrawer();
                // Locks the drawer closed before switching to item 0, so it cannot be swiped open
                // from that screen until something unlocks it.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.unitSettingsLayout:
                closeDrawer();
                Intent unitIntent  = new Intent(getContext(), UnitSettingActivity.class);
                unitIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getContext().startActivity(unitIntent);
                getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;
            case R.id.facebookLayout:
                closeDrawer();
                NavigationActions.openFacebook(getActivity());
                break;

            case R.id.twitterLayout:
                closeDrawer();
                NavigationActions.openTwitter(getContext());
                break;

            case R.id.shareLayout:
                closeDrawer();
                NavigationActions.shareApp(getContext());
                break;

            case R.id.helpLayout:{
                closeDrawer();
                // Help and bug-report emails go to AppState.supportEmail, with a fixed suffix
                // added to the localized subject.
                String subjectString = getString(R.string.request_for_help_subject) + "  weathergraph";
                String bodyMessage = getString(R.string.request_for_help_message);
                com.ixvoro.lib.EmailUtils.sendEmail(getContext(), AppState.supportEmail, subjectString, bodyMessage);
                break;
            }
            case R.id.reportLayout:{
                closeDrawer();
                String subjectString = getString(R.string.report_bugs_subject) + "  weathergraph";
                String bodyMessage = getString(R.string.report_bugs_message);
               com.ixvoro.lib.EmailUtils.sendEmail(getContext(), AppState.supportEmail, subjectString, bodyMessage);
                break;
            }
            case R.id.instagramLayout: {
                closeDrawer();
                NavigationActions.openInstagram(getContext());
                break;
            }
            case R.id.noadsLayout: {
                closeDrawer();
                // The pro-version page opens only when the context is MainActivity; any other host
                // does nothing.
                if (getContext() instanceof MainActivity) {
                    NavigationActions.openProVersion(getContext());
                }
                break;
            }
            case R.id.alertsLayout:
                // selectItem(1, true) already closes the drawer, so the closeDrawer that follows
                // has nothing left to do.
                selectItem(1, true);
                closeDrawer();
                break;

            case R.id.aboutLayout:
                closeDrawer();
                // The about row opens the theme chooser. SINGLE_TOP reuses it if it is already on
                // top.
                Intent themeIntent = new Intent(getContext(), ChanceThemeActivity.class);
                themeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getContext().startActivity(themeIntent);
                getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;
            case R.id.settingsLayout:
                closeDrawer();
                NavigationActions.openSettings(getContext());
                break;
            default:
                break;
        }
    }

    /**
     * Must be called by the host after the fragment is attached. It stores the drawer view and
     * layout in the static fields and installs the toggle that onOptionsItemSelected depends on.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, so the isAdded check
                // comes before any getActivity call.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // The first open is persisted once, under PREF_USER_LEARNED_DRAWER, in default
                // shared preferences.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Runs after the layout pass, so syncState sees the drawer's restored open or closed
        // state. The hamburger indicator is disabled, so the toolbar shows no drawer icon.
        NavigationDrawerFragment.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clear message if the host does not implement
            // NavigationDrawerCallbacks.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; selectItem checks for null, so a late call does not reach a gone
        // activity.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the home button first; other items fall through to the
        // default handling.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        public void onDrawerItemSelected(int index);
    }

    /**
     * Records the index for state saving and can close the drawer. It forwards the index to the
     * host only while attached.
     */
    public void selectItem(int index, boolean closeDrawer) {
        selectedPosition = index;
        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onDrawerItemSelected(index);
        }
    }

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is left set. The lock-screen listener clears it the next time it runs, so
            // that setChecked does not re-trigger the enable or disable flow. The daily listener
            // does not check the flag.
            ignoreToggleEvents = true;
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",getActivity()));
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION",getActivity())));
        }
    };

    @Override
    public void onResult(boolean success, String source) {
        // Sets the flag, the check and clears the flag in sequence. The listener fires only if the
        // state changes, and then it consumes the flag and returns, so the host's outcome shows
        // without a loop.
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(success);
        ignoreToggleEvents = false;

        this.lockSource = source;
    }

    @Override
    public void reloadList() {
        super.reloadList();
        // Re-syncs the distance toggle from its stored string. If the state changes, the listener
        // writes the same value back, or does nothing when the remember mode is off.
        kmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE",getActivity())));
    }

    @Override
    public void refreshList() {
        super.refreshList();
        // Re-syncs the temperature toggle the same way. When the state changes with remember mode
        // on, that also restarts the ongoing-notification alarm if it is active.
        fahrenheitToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",getActivity())));
    }

    @Override
    public void onDataRefresh() {
        super.onDataRefresh();
        // Re-syncs the 12-hour toggle. A state change in remember mode also redraws widgets.
        timeFormat12Toggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",getActivity())));
    }

    /**
     * Schedules NotificationService every half hour, starting now, and also starts it directly so
     * the notification updates without waiting for the first alarm.
     */
    private void startNotificationAlarm() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with this same intent is what cancelNotificationAlarm rebuilds, so the
        // two must stay identical for the cancel to match.
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        getActivity().startService( new Intent(getActivity(), NotificationService.class));
    }

    private void cancelNotificationAlarm() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
        // Besides stopping the schedule, removes the notification with id 1122.
        notificationManager.cancel(1122);
    }

    private void scheduleDailyAlarms() {
        // Clears all three daily alarms before re-creating them, so a second enable does not leave
        // duplicates.
        cancelDailyAlarms();
        // Each time gets its own request code (111 at 6:00, 112 at 12:00, 113 at 18:00), so the
        // three PendingIntents stay separate. cancelDailyAlarms must use the same codes.
        scheduleAlarm(111, 6, 0, 0);
        scheduleAlarm(112, 12, 0, 0);
        scheduleAlarm(113, 18, 0, 0);
    }

    private void scheduleAlarm(int requestCode,int hour, int min, int sec) {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        // The extra tells AlarmService which slot fired. Extras are not part of PendingIntent
        // matching, so the cancel path can build the intent without it.
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // The trigger is today at the given hour. At 14:00, the 6:00 and 12:00 start times are
        // already past, and AlarmManager delivers past-due alarms at once before repeating daily.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    private void cancelDailyAlarms() {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Rebuilds each PendingIntent with the request codes used in scheduleDailyAlarms so
        // AlarmManager can match and cancel it.
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent = PendingIntent.getService(getActivity(), 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent = PendingIntent.getService(getActivity(), 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
