/*
 * Lets the user pick one of six background themes and applies the saved theme to this screen.
 * onCallback reads the stored theme index and paints the content area. The thumbnail grid opens
 * with that same index selected. The Apply button saves the adapter's chosen index, notifies the
 * shared registries so other open screens repaint, and closes the screen.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.FeatureFlags;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.IconPickerAdapter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.AdHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.AppState;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemSelectedListener;
import com.utility.UtilsLib;

public class ChanceThemeActivity extends BaseActivity implements OnItemSelectedListener {

    Toolbar toolbar;
    LinearLayout contentLayout;
    private LinearLayout adLayout;

    @Override
    public void onCallback() {
        super.onCallback();
        // The third argument, 1, is passed as the fallback index. Values 0 to 5 each pick a
        // background, and any other stored value leaves the current background as it is.
        int mode = PreferenceHelper.getIntSPR("key_chance_interface_unit", getActivityContext(), 1);
        if (mode == 0) {
            // Modes 0, 1 and 4 set a plain colour, while modes 2, 3 and 5 set a drawable through
            // setBackground.
            contentLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.clear_bg));
        } else if (mode == 1) {
            contentLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.light_cloudy));
        } else if (mode == 2) {
            contentLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.cloudy_bg));
        } else if (mode == 3) {
            contentLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.day_bg));
        } else if (mode == 4) {
            contentLayout.setBackgroundColor(getActivityContext().getResources().getColor(R.color.cloudy));
        } else if (mode == 5) {
            contentLayout.setBackground(getActivityContext().getResources().getDrawable(R.drawable.rain_bg));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_theme);
        // contentLayout must be assigned before onCallback runs, because onCallback dereferences
        // it; swapping these two lines would throw a NullPointerException.
        contentLayout = (LinearLayout) findViewById(R.id.content_frame);
        onCallback();
        initViews();
        if (WeatherUtils.isRtl(this)) {
            ImageView themeIcon = (ImageView) findViewById(R.id.img_theme);
            // In RTL the icon is pinned to the left and the title placed to its right.
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Fresh LayoutParams replace the ones inflated from the layout file, so only the rules
            // added here apply to the icon and the title.
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            themeIcon.setLayoutParams(iconParams);

            TextView themeTitle = (TextView) findViewById(R.id.txtTitleThemes);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.img_theme);
            themeTitle.setLayoutParams(layoutParams);
        }
        // The banner loads only when the flag is on and a network connection is reported;
        // otherwise adLayout stays empty.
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
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        adLayout = (LinearLayout) findViewById(R.id.adViewSide);
        if (WeatherUtils.isRtl(this)) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_rtl);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });


        final GridView gridView = (GridView) findViewById(R.id.gridview);

        // The array has six entries, matching the six indices 0 to 5 that onCallback handles.
        Integer[] mThumbIds = {
                R.drawable.pack_thumb_0,
                R.drawable.pack_thumb_2,
                R.drawable.pack_thumb_4,
                R.drawable.pack_thumb_6,
                R.drawable.pack_thumb_8,
                R.drawable.pack_thumb_10
        };
        // The same preference key as onCallback, so the grid starts from the theme currently
        // shown.
        int index = PreferenceHelper.getIntSPR("key_chance_interface_unit", this, 1);

        final IconPickerAdapter iconPickerAdapter = new IconPickerAdapter(this, mThumbIds, index);

        gridView.setAdapter(iconPickerAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                Object object = gridView.getItemAtPosition(position);

            }
        });
        TextView txtApply = (TextView) findViewById(R.id.txtApply);
        txtApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The new theme is saved before the open screens (activities through the callback
                // registry, fragments through themeRegistry) read it. Back or the toolbar leave without saving.
                PreferenceHelper.saveIntSPR("key_chance_interface_unit", iconPickerAdapter.getSelectedIndex(), ChanceThemeActivity.this);
                AppState.callbackRegistry.notifyCallbacks();
                AppState.themeRegistry.notifyListeners();
                finish();
            }
        });
    }

    @Override
    public synchronized void finishSafely() {
        closeScreen();
    }

    private void closeScreen() {
        finish();
        // The transition is set right after finish so that it applies to this screen's exit.
        overridePendingTransition(R.anim.activity_prev_out, R.anim.activity_next_out);
    }

    @Override
    public void onItemSelected(View v, int position, boolean itemValue) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }
}
