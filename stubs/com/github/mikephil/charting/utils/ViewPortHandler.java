// Stand-in for MPAndroidChart's com.github.mikephil.charting.utils.ViewPortHandler (library not served):
// holds the chart's content rectangle (the view minus its offsets), set by LineChart on each draw.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
