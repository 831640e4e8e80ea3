/*
 * Builds the radar-type picker. It inflates view_radar, loads the types from RadarTypeProvider
 * into its own list, and restores the saved choice from PreferenceHelper. It then shows the types
 * in a two-column grid through RadarAdapter. A tap only takes effect when the network check
 * passes. In that case the choice is saved, the adapter's highlight moves and RadarActivity is
 * notified.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar.views;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar.RadarActivity;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar.adapters.RadarAdapter;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.base.BaseFrameLayout;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.PreferenceHelper;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar.RadarTypeProvider;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.radar.RadarType;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarView extends BaseFrameLayout implements RadarTypeListener {

    private Context context;
    private View contentView;
    private RadarAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * This same list instance is handed to the adapter, so it is filled before initContent builds
     * the adapter.
     */
    private List<RadarType> radarTypes = new ArrayList<>();
    private String selectedType = "";
    private RadarActivity radarActivity;

    public RadarView(Context context,
                     RadarActivity radarActivity) {
        super(context);
        this.radarActivity = radarActivity;
        this.context = context;
        // Fields are assigned before setupViews runs, since initContent and the click path read
        // context and radarActivity.
        setupViews();
    }

    public void setupViews() {
        // With a null parent the layout root's layout params are not applied; the view is then
        // added as this frame's child.
        contentView = LayoutInflater.from(context).inflate(R.layout.view_radar, null);
        addView(contentView);

        // loadRadarTypes must run first because the adapter receives selectedType by value when it
        // is built.
        loadRadarTypes();
        initContent();
    }

    private void loadRadarTypes() {
        radarTypes.clear();
        radarTypes.addAll(RadarTypeProvider.getRadarTypes(context));

        selectedType = PreferenceHelper.getRadarType(context);
        // An empty stored value makes the first provider entry the default, and that default is
        // written back. An empty provider list would throw at get(0).
        if (selectedType.isEmpty()) {
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void initContent() {

        adapter = new RadarAdapter(context, radarTypes, this, selectedType);

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view_radar);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Without a connection the tap is ignored after a toast, and the selection, the preference
        // and the highlight stay unchanged.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.msg_no_connection));
            return;
        }

        // The choice is saved, the highlight is moved and only then is the activity told about it.
        this.selectedType = radarType.type;
        PreferenceHelper.setRadarType(context, selectedType);

        adapter.setActiveType(selectedType);
        radarActivity.onRadarTypeSelected(radarType);
    }
}
