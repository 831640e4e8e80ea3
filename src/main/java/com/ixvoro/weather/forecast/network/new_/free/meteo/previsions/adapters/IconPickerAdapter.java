/*
 * Shows a row of icon choices in a BaseAdapter and tracks which one the user has picked. Each item
 * is a FrameLayout holding one ImageView, built in code and reused through convertView; the icon
 * comes from the iconIds array at that position. Tapping an icon stores its position and calls
 * notifyDataSetChanged, so every item is redrawn and the chosen one swaps to the matching drawable
 * from highlightIconIds. Callers read the choice through getSelectedIndex, where -1 means nothing
 * is selected.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;

public class IconPickerAdapter extends BaseAdapter {
    /**
     * Highlight drawables are looked up by the same position as iconIds, so entry n is the
     * selected form of icon n; six entries are listed.
     */
    Integer[] highlightIconIds = {R.drawable.other_notification_1_icon,
            R.drawable.other_notification_2_icon, R.drawable.other_notification_3_icon,
            R.drawable.other_notification_4_icon, R.drawable.other_notification_5_icon,
            R.drawable.other_notification_6_icon,};

    private Context context;
    private Integer[] iconIds;
    /**
     * -1 means no icon is selected; the constructor may set an initial choice.
     */
    private int selectedIndex = -1;

    public IconPickerAdapter(Context context, Integer[] iconIds, int selectedIndex) {
        this.context = context;
        this.iconIds = iconIds;
        this.selectedIndex = selectedIndex;
    }

    public int getCount() {
        return this.iconIds.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        FrameLayout layout;

        if (convertView == null) {
            // The ImageView is added at child index 0 so a reused layout can find it again with
            // getChildAt(0).
            layout = new FrameLayout(context);
            imageView = new ImageView(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                    .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are set in raw pixels, not dp.
            params.topMargin = 10;
            params.bottomMargin = 10;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(imageView, 0);
        } else {
            layout = (FrameLayout) convertView;
            imageView = (ImageView) layout.getChildAt(0);
        }

        // The normal icon is set first on every bind, so a reused view that was highlighted before
        // returns to the plain icon unless it is still the selection.
        imageView.setImageResource(iconIds[position]);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the tap and redraws all items so the old selection loses its highlight
                // and the new one gains it.
                selectedIndex = position;
                notifyDataSetChanged();
            }
        });

        // show highlight if item is selected
        if (selectedIndex >= 0 && selectedIndex == position) {
            imageView.setImageResource(highlightIconIds[position]);
        }
        return layout;
    }

    /**
     * The only way callers learn the choice, since getItem returns null and getItemId returns 0.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }
}
