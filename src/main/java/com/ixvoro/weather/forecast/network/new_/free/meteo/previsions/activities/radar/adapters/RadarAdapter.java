/*
 * Fills a grid of radar-type tiles from a list of RadarType items and highlights the tile whose
 * type matches the active type. Each bind sets the title, icon, background and text colour from
 * either the active set or the default set. It also sets a click handler that reports that tile's
 * RadarType to the RadarTypeListener. The adapter keeps the list reference it was given, so
 * changes to that list show at the next bind or notify. setActiveType moves the highlight and
 * redraws every row.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.activities.radar.views.RadarTypeListener;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.radar.RadarType;

import java.util.List;

public class RadarAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<RadarType> radarTypes;
    private RadarTypeListener listener;
    /**
     * Compared case-insensitively with each RadarType.type; when it matches none, no tile is
     * highlighted.
     */
    private String activeType;

    public RadarAdapter(Context context, List<RadarType> radarTypes,
                        RadarTypeListener listener, String activeType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.activeType = activeType;
    }

    public void setActiveType(String type) {
        // A null type makes every equalsIgnoreCase check fail, so no tile shows as active.
        this.activeType = type;
        // Every row is rebound because both the old and the new active tile must change their
        // look.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public RadarViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_radar_type, parent, false);
        return new RadarViewHolder(view);
    }

    /**
     * There is only one view type, so every holder comes from item_radar_type, and the cast in
     * onBindViewHolder depends on that.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRadarType((RadarViewHolder) holder, position);
    }

    public void bindRadarType(RadarViewHolder holder, int position) {
        RadarType radarType = radarTypes.get(position);

        holder.titleView.setText(radarType.title);

        // Both branches set every styled property because recycled holders keep the look of their
        // previous item. For example, with activeType "rain", a tile of type "RAIN" gets the
        // active icon, the highlight background and white text.
        if (radarType.type.equalsIgnoreCase(activeType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.background_grid_item_highlight);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.md_white_1000));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.background_grid_item_default);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.md_black_1000));
        }

        // A new listener is set on each bind and captures this bind's radarType, so a recycled
        // holder reports its current item.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    /**
     * The views are looked up once per holder, when it is created, and reused for every later
     * bind.
     */
    public class RadarViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public RadarViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.radar_type_item_title);
            iconView = (ImageView) itemView.findViewById(R.id.radar_type_item_icon);
            container = (ViewGroup) itemView.findViewById(R.id.radar_type_item_container);
        }
    }
}
