/*
 * Shows the saved places as a simple list for AdapterView widgets, forwarding a tap on any row to
 * the listener with that row's position. Each row view is inflated once and then reused through a
 * holder stored in the view's tag, and it is refilled on every getView call.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemSelectedListener;

import java.util.ArrayList;

/**
 * The caller's list is kept by reference, so changes the caller makes show after the next refresh
 * of the view.
 */
public class AddressListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Address> addresses;
    private OnItemSelectedListener listener;

    public AddressListAdapter(Context context, ArrayList<Address> addresses, OnItemSelectedListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AddressListViewHolder holder = null;

        if (convertView == null) {

            holder = new AddressListViewHolder();
            // Inflated without a parent, so attributes that depend on the parent's layout params
            // in the row's root are not applied.
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_address_list_layout, null);

            holder.addressText = (TextView) convertView.findViewById(R.id.address_name);
            holder.container = (LinearLayout) convertView.findViewById(R.id.address_container);

            // Storing the holder in the tag lets a recycled view skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (AddressListAdapter.AddressListViewHolder) convertView.getTag();
        }

        Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());

        // The listener is set again on every call so that a reused view reports its current
        // position, not the one it was created for.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(v, position, false);
            }
        });

        // Check if RTL
        if(WeatherUtils.isRtl(context)){
            // Both the container and the text are right-aligned for right-to-left locales.
            holder.container.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            holder.addressText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        return convertView;
    }

    public class AddressListViewHolder {
        TextView addressText;
        LinearLayout container;
    }
}
