/*
 * Manages the saved address list, a switch for using the device location, and a search entry that
 * adds new addresses. The addresses field is loaded from Preference and wrapped in an
 * AddressAdapter, which reports row taps through onItemSelected and edits through onDataChanged;
 * each reload builds a new adapter over the refreshed list. Every change to the list or the switch
 * sets addressChanged, refreshes the widgets, and restarts the ongoing notification service when
 * that is enabled. Leaving returns RESULT_OK, adding a change marker when addressChanged is set,
 * but Back and the toolbar arrow are blocked with a toast unless the check in finishWithResult
 * passes.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.b.a.b_2;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.FeatureFlags;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.AddressAdapter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.ApplicationModules;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.AdHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.ScreenUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.service.NotificationService;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemSelectedListener;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements AddressAdapter.Callback, OnItemSelectedListener {

    Toolbar toolbar;
    RelativeLayout rootLayout;
    private LinearLayout searchLayout;
    private RecyclerView addressList;
    private AddressAdapter addressAdapter;
    /**
     * After initViews this is never null: a null or empty load is replaced by a new empty list, so
     * size() and get() can be called safely.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * True while the adapter is in selection mode. showAllAddresses turns it on, and the arrow
     * handler turns it off once nothing is selected.
     */
    private boolean showAll = false;
    private boolean useCurrentLocation = false;
    private ImageView clearButton;
    private ImageView arrowButton;
    private LinearLayout adLayout;
    private Address selectedAddress;
    /**
     * Set by the location switch, by search results and by adapter edits, and never reset on this
     * screen. It decides whether the returned Intent carries KEY_ADDRESS_LIST_BE_CHANGED.
     */
    private boolean addressChanged = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private ToggleButton currentLocationToggle;

    @Override
    public void onCallback() {
        super.onCallback();
        int mode = PreferenceHelper.getIntSPR("key_chance_interface_unit", getActivityContext(), 1);
        if (mode == 0) {
            rootLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.clear_bg));
        } else if (mode == 1) {
            rootLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.light_cloudy));
        } else if (mode == 2) {
            rootLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.cloudy_bg));
        } else if (mode == 3) {
            rootLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.day_bg));
        } else if (mode == 4) {
            rootLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.cloudy));
        } else if (mode == 5) {
            rootLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.rain_bg));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b_2.a(this);
        setContentView(R.layout.activity_my_location);


        rootLayout = (RelativeLayout) findViewById(R.id.content_frame);
        // rootLayout is assigned first because onCallback paints its background.
        onCallback();
        LinearLayout toolbarMargin = (LinearLayout) findViewById(R.id.toolbarMargin);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) toolbarMargin.getLayoutParams();
        // The spacer takes the height from ScreenUtils.getStatusBarHeight, which pushes the
        // toolbar down by that amount.
        layoutParams.height = ScreenUtils.getStatusBarHeight(this);
        toolbarMargin.setLayoutParams(layoutParams);

        initViews();
        if (WeatherUtils.isRtl(this)) {
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.layoutBtn);
            buttonLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
            // In RTL the button row is moved to the left, with a 5 dp left margin and a 45 dp
            // right margin. The label gets 10 dp above and below and 20 dp on the right.
            buttonParams.setMargins(UtilsLib.convertDPtoPixel(this, 5), 0, UtilsLib.convertDPtoPixel(this, 45), 0);
            buttonLayout.setLayoutParams(buttonParams);

            TextView currentLocationLabel = (TextView) findViewById(R.id.current_location);
            LinearLayout.LayoutParams labelParams = ((LinearLayout.LayoutParams) currentLocationLabel.getLayoutParams());
            labelParams.setMargins(0, UtilsLib.convertDPtoPixel(this, 10), UtilsLib.convertDPtoPixel(this, 20), UtilsLib.convertDPtoPixel(this, 10));
            currentLocationLabel.setLayoutParams(labelParams);
        }
        if (FeatureFlags.enableSync && UtilsLib.isNetworkConnect(getActivityContext())) {
            loadAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadAd() {
        AdHelper.loadBanner(adLayout, AppState.adViewSide);
    }

    private void initViews() {
        addresses = Preference.getAddressList(this);
        // A null list and an empty list are both replaced by a new ArrayList, so the adapter and
        // the later size checks always get a real list.
        if (addresses == null || (addresses != null && addresses.size() == 0)) {
            addresses = new ArrayList<>();

        }
        if (addresses.size() > 0) {
            selectedAddress = addresses.get(0);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        adLayout = (LinearLayout) findViewById(R.id.adViewSide);
        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        currentLocationToggle = (ToggleButton) findViewById(R.id.currentLocationToggle);
        clearButton = (ImageView) findViewById(R.id.clearButton);
        arrowButton = (ImageView) findViewById(R.id.arrowButton);
        addressList = (RecyclerView) findViewById(R.id.recyclerViewLocation);

        // The activity is passed as the context and also as the last two arguments, so it receives
        // both the adapter's data callback and its item-selection events.
        addressAdapter = new AddressAdapter(this, addresses, showAll, this, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivityContext(), LinearLayoutManager.VERTICAL, false);
        addressList.setLayoutManager(layoutManager);
        addressList.setItemAnimator(new DefaultItemAnimator());
        addressList.setAdapter(addressAdapter);
        addressAdapter.notifyDataSetChanged();
        // The arrow button starts hidden, and clearButton is hidden at the end of this method
        // after its listener is attached.
        arrowButton.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        if (WeatherUtils.isRtl(this)) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_rtl);
        }

        // The label colour is set only here from the saved value, white when the switch is on and
        // black when it is off. Toggling the switch later does not change it.
        useCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        currentLocationToggle.setChecked(useCurrentLocation);
        TextView currentLocationLabel = (TextView) findViewById(R.id.current_location);
        if (useCurrentLocation) {
            currentLocationLabel.setTextColor(Color.WHITE);
        } else {
            currentLocationLabel.setTextColor(Color.BLACK);
        }

        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is set before saving, so the exit still reports a change even if the
                // user switches back to the original state.
                addressChanged = true;
                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());
                    useCurrentLocation = true;
                } else {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getActivityContext());
                    useCurrentLocation = false;
                }
                // Widgets refresh and the notification service restarts on every toggle, the same
                // pair of steps run after search results and adapter edits.
                WeatherUtils.refreshWidgets(getActivityContext());
                restartNotificationService();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllAddresses();
            }
        });
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addressAdapter != null) {
                    // With nothing selected, the tap leaves selection mode and hides the arrow.
                    // Otherwise it hands off to the adapter's confirmDelete with argument 0.
                    boolean noSelection = addressAdapter.hasNoSelection();
                    if (noSelection) {
                        showAll = false;
                        arrowButton.setVisibility(View.GONE);
                        addressAdapter.setSelectionMode(false);
                    } else {
                        addressAdapter.confirmDelete(0);
                    }
                }
            }
        });
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // Request code 115 is the one onActivityResult matches to reload the list.
                startActivityForResult(intent, 115);
            }
        });
        clearButton.setVisibility(View.GONE);
    }

    @Override
    public synchronized void finishSafely() {
        finishWithResult();

    }

    private void finishWithResult() {
        boolean useCurrent = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        // && binds tighter than ||, so this reads as (stored list non-null and in-memory list null
        // or non-empty) or the switch is on. Example: stored list non-null, addresses empty,
        // switch off: the toast shows and the screen stays open. With the switch on, the screen
        // always closes.
        if (ApplicationModules.getAddressList(getActivityContext()) != null && (addresses == null || addresses.size() != 0) || useCurrent) {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            if (addressChanged) {
                // The extra is put on the same Intent object that was passed to setResult above.
                returnIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
            overridePendingTransition(R.anim.activity_prev_out, R.anim.activity_next_out);
        } else {
            Toast.makeText(getActivityContext(), getString(R.string.msg_short_location), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply for request 115 is handled; any other reply leaves the list
        // untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 115:
                    addressChanged = true;
                    addresses = Preference.getAddressList(this);
                    if (addresses == null || (addresses != null && addresses.size() == 0)) {
                        addresses = new ArrayList<>();
                    }

                    // The selection is read from the old adapter and restored on the new one, so
                    // it survives the rebuild.
                    List<String> selectedAddresses = new ArrayList<>();
                    if (addressAdapter != null) {
                        selectedAddresses = addressAdapter.getSelectedAddresses();
                    }
                    addressAdapter = new AddressAdapter(this, addresses, showAll, this, this);
                    addressAdapter.setSelectedAddresses(selectedAddresses);
                    addressList.setAdapter(addressAdapter);

                    addressAdapter.notifyDataSetChanged();
                    // With an empty list, both list buttons are hidden.
                    if (addresses == null || addresses.size() == 0) {
                        clearButton.setVisibility(View.GONE);
                        arrowButton.setVisibility(View.GONE);
                    } else if (showAll) {

                    }
                    WeatherUtils.refreshWidgets(getActivityContext());
                    restartNotificationService();
                    break;

            }
        }
    }

    private void restartNotificationService() {
        Context context = MyLocationActivity.this;
        // The service is only started here. If the ongoing notification is off, nothing is started
        // and nothing is stopped.
        boolean showOngoingNotification = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
        if (showOngoingNotification) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }

    private void showAllAddresses() {
        // The guard stops repeated taps from showing the toast again or resetting the adapter.
        if (!showAll) {
            showAll = true;
            clearButton.setVisibility(View.GONE);
            UtilsLib.showToast(this, getString(R.string.alert_delete_location));

            // A missing adapter is created already in selection mode; an existing one is switched
            // over in place.
            if (addressAdapter == null) {
                addressAdapter = new AddressAdapter(this, addresses, showAll, this, this);
                addressList.setAdapter(addressAdapter);
            } else {
                addressAdapter.setSelectionMode(showAll);
            }
            addressAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemSelected(View v, int position, boolean itemValue) {
        switch (v.getId()) {
            case R.id.root_layout:
                // A row tap returns the formatted address at that position, so position must be a
                // valid index into addresses. Unlike finishWithResult, this path skips the
                // location check and the exit animation.
                Intent returnIntent = new Intent();
                if (addressChanged) {
                    returnIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
                }
                returnIntent.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
                setResult(RESULT_OK, returnIntent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onDataChanged() {
        // Only in selection mode is the list reloaded from storage and the adapter rebuilt,
        // without carrying the selection over as onActivityResult does. Outside selection mode the
        // in-memory list is kept.
        if (showAll) {
            List<Address> storedAddresses = Preference.getAddressList(getActivityContext());
            if (storedAddresses == null || (storedAddresses != null && storedAddresses.size() == 0)) {
                addresses = new ArrayList<>();
            } else {
                // The cast requires the stored list to be an ArrayList.
                addresses = (ArrayList<Address>) storedAddresses;
            }
            addressAdapter = new AddressAdapter(this, addresses, showAll, this, this);
            addressList.setAdapter(addressAdapter);
        }
        addressChanged = true;
        // An empty list after the edit hides both list buttons.
        if (addresses.size() == 0) {
            clearButton.setVisibility(View.GONE);
            arrowButton.setVisibility(View.GONE);

        } else if (showAll) {

        }
        WeatherUtils.refreshWidgets(getActivityContext());
        restartNotificationService();
    }
}
