/*
 * Lists the saved places in a RecyclerView and lets the user delete them, either one row at a time
 * through its delete icon or, in selection mode, several rows chosen by tapping. Selected rows are
 * tracked by their formatted address text, not by position. Every delete goes through the
 * confirmDelete dialog, which picks single or bulk removal from selectionMode at the moment the
 * user confirms. After any removal the Callback's onDataChanged is invoked. Toggling the mode with
 * setSelectionMode clears the selection and rebinds every row, so the icons and highlights match
 * the new mode.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.database.Preference;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale.WeatherUtils;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.models.location.Address;
import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter is used for the saved locations.
 * It provides the delete button and a selection mode for deleting several locations.
 */

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {

    private Context context;
    private OnItemSelectedListener listener;
    private boolean selectionMode = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds formatted address strings, so two places with identical text are selected and
     * highlighted together.
     */
    private List<String> selectedAddresses = new ArrayList<>(); // Track selected addresses
    private Callback selectionCallback;

    public AddressAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode, OnItemSelectedListener listener, Callback callback) {
        this.context = context;
        // The caller's list is kept by reference, not copied, so deleteAt's removal also changes
        // the caller's list.
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.listener = listener;
        this.selectionCallback = callback;
    }

    /**
     * Returns the live list, so the caller sees later toggles and clears.
     */
    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * Replaces the list reference; later toggles and clears then change the caller's list.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        selectedAddresses.clear(); // Clear selections when toggling mode
        // Rebinds all rows so every delete icon and highlight reflects the new mode.
        notifyDataSetChanged();
    }

    public boolean hasNoSelection() {
        return selectedAddresses.isEmpty();
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address_layout, parent, false);
        return new AddressViewHolder(view);
    }

    /**
     * Resets the row background first because holders are recycled, so a highlight from an earlier
     * row does not carry over. The delete icon is hidden in selection mode, and a tap then toggles
     * the row's selection instead of opening the place.
     */
    @Override
    public void onBindViewHolder(AddressViewHolder holder, final int position) {
        // Reset background
        holder.rootLayout.setBackgroundColor(Color.parseColor("#00000000"));

        // Adjust delete icon visibility
        if (selectionMode) {
            holder.deleteIcon.setVisibility(View.GONE);

            // Highlight selected items
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                // The row is highlighted only in selection mode and only when its text is in
                // selectedAddresses.
                holder.rootLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }

        // Set address text
        holder.addressText.setText(addresses.get(position).getFormatted_address());

        // Set listeners
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time; deleteAt rebinds the later rows, so their
                // captured positions stay current.
                confirmDelete(position);
            }
        });

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    // Outside selection mode the tap is passed on with the adapter position and a
                    // false flag.
                    listener.onItemSelected(v, position, false);
                }
            }
        });

        // Handle RTL languages
        if (WeatherUtils.isRtl(context)) {
            // Right-aligns the text for right-to-left locales.
            holder.addressText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
    }

    // Toggle selection of an address
    private void toggleSelection(String addressName) {
        // A first tap adds the address and a second tap on the same text removes it.
        if (selectedAddresses.contains(addressName)) {
            selectedAddresses.remove(addressName);
        } else {
            selectedAddresses.add(addressName);
        }
        // Rebinds all rows so the highlight change shows.
        notifyDataSetChanged();
    }

    // Confirm deletion of item
    public void confirmDelete(final int position) {
        // Builds the dialog from the adapter's own context, so that context must be able to host a
        // dialog.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);

        // The title and message are wrapped in white font markup and shown through Html.fromHtml.
        builder.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + context.getResources().getString(R.string.delete_alert_title) + "</font>"));
        builder.setMessage(Html.fromHtml("<font color='#FFFFFF'>" + context.getResources().getString(R.string.delete_alert_sub_title) + "</font>"));

        builder.setPositiveButton(R.string.delete_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The branch is chosen when the button is pressed, so in selection mode every
                // selected place is deleted and the tapped position is ignored.
                if (selectionMode) {
                    deleteSelected();
                } else {
                    deleteAt(position);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        android.app.AlertDialog alert = builder.create();
        // The window background is set before show() so the dialog first appears with it.
        alert.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
        alert.show();
        // The buttons are only available after show(), so their text colors are set afterwards.
        alert.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorWhite));
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorWhite));
    }

    // Delete selected items
    private void deleteSelected() {
        // Storage entries are removed by formatted address text, one call for each selected
        // string.
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        // The addresses list itself is not changed here; only storage and the selection are
        // changed before the callback runs.
        selectedAddresses.clear(); // Clear selection after deletion
        selectionCallback.onDataChanged();
    }

    // Delete a single item
    private void deleteAt(int position) {
        // The list is changed before the notify calls, because RecyclerView reads the new size
        // when it animates the removal.
        addresses.remove(position);
        // Storage is addressed by the same index as the list, so this relies on the stored order
        // matching addresses.
        Preference.removeDataBase(context, position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed index onward so their click listeners capture their
        // shifted positions.
        notifyItemRangeChanged(position, addresses.size());
        selectionCallback.onDataChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    // ViewHolder class
    public static class AddressViewHolder extends RecyclerView.ViewHolder {
        /**
         * The three views are looked up once per holder and reused on every bind.
         */
        private TextView addressText;
        private ImageView deleteIcon;
        private LinearLayout rootLayout;

        public AddressViewHolder(View itemView) {
            super(itemView);
            addressText = itemView.findViewById(R.id.address_text);
            deleteIcon = itemView.findViewById(R.id.delete_icon);
            rootLayout = itemView.findViewById(R.id.root_layout);
        }
    }

    // Callback interface for data changes
    public interface Callback {
        /**
         * Called after each deletion, both single and bulk.
         */
        void onDataChanged();
    }
}
