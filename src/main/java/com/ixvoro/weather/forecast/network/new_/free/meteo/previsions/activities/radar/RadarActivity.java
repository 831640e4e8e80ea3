/*
 * Shows a web map of one radar layer centred on a place taken from the launching intent, with a
 * layer picker beneath it. onCreate reads the place, sets the result handed back to the caller,
 * builds a vertical layout and loads the stored layer. Each later pick from the picker arrives in
 * onRadarTypeSelected and reloads the page through showRadar. The WebView is kept in a field so it
 * can be destroyed with the activity.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar.views.RadarTypeListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar.views.RadarView;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.base.BaseActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.radar.RadarType;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.network.ApiUrls;

/**
 * Radar screen opened by MainActivity.openRadar: a map of the chosen layer around the place in the
 * ADDRESS_NAME / ADDRESS_LAT / ADDRESS_LNG extras, with the RadarView layer picker below it.
 * The map page comes from the server (ApiUrls.base: the weather.api.url setting) at /radar.
 */
public class RadarActivity extends BaseActivity implements RadarTypeListener {
    private WebView mapView;
    private String name;
    private double lat;
    private double lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        name = intent.getStringExtra("ADDRESS_NAME");
        // A missing latitude or longitude falls back to 0, so the map is then requested for
        // lat=0.0 or lng=0.0.
        lat = intent.getDoubleExtra("ADDRESS_LAT", 0d);
        lng = intent.getDoubleExtra("ADDRESS_LNG", 0d);
        // Without a name the activity keeps its default title.
        if (name != null) setTitle(name);
        // However the screen is left, MainActivity (request 888) selects the page of ADDRESS_NAME.
        setResult(RESULT_OK, new Intent().putExtra("ADDRESS_NAME", name));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mapView = new WebView(this);
        // JavaScript is turned on for the loaded page, and the plain WebViewClient keeps link
        // navigation inside this WebView instead of handing it to a browser.
        mapView.getSettings().setJavaScriptEnabled(true);
        mapView.setWebViewClient(new WebViewClient());
        // The map and the picker both get zero height with weights 2 and 1, so the map takes two
        // thirds of the height and the picker one third.
        root.addView(mapView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f));
        // The picker saves a default type when none is stored yet, so it is built before the read.
        root.addView(new RadarView(this, this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        showRadar(PreferenceHelper.getRadarType(this));
    }

    /** RadarView has already stored the type. */
    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        showRadar(radarType.type);
    }

    private void showRadar(String type) {
        // When the new radar types are on, the stored type goes through
        // WeatherParameters.toApiKey; otherwise it is sent exactly as stored.
        String layer = RadarTypeProvider.useNewRadarTypes ? WeatherParameters.toApiKey(type) : type;
        // The doubles are added as Java prints them, so lat 48.85 and lng 2.35 give
        // "?lat=48.85&lng=2.35&layer=…". WeatherParameters.getQueryParams is appended straight
        // after the layer, with no separator added here.
        mapView.loadUrl(ApiUrls.base("https://api.forecast-proxy.example") + "/radar?lat=" + lat + "&lng=" + lng
                + "&layer=" + layer + WeatherParameters.getQueryParams(this, type));
    }

    @Override
    protected void onDestroy() {
        // mapView must not be used after this call.
        mapView.destroy();
        super.onDestroy();
    }
}
