// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet (library not served): entries plus
// the line, circle and value-label style. As in the library, defaults are pixels and setters take dp.
package com.github.mikephil.charting.data;

import android.content.res.Resources;
import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    private List<Entry> values;
    private final String label;
    private int color = Color.rgb(140, 234, 255), circleColor = color, valueTextColor = Color.BLACK;
    private int highLightColor = Color.rgb(255, 187, 115);
    private float lineWidth = 2.5f, circleRadius = 8f, circleHoleRadius = 4f, valueTextSize = 17f;
    private boolean drawValues = true, drawCircleHole = true;
    private IValueFormatter valueFormatter;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<Entry>() : values;
        this.label = label;
    }

    private static float dp(float v) {
        return v * Resources.getSystem().getDisplayMetrics().density;
    }

    public void setValues(List<Entry> values) {
        this.values = values;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    /** Width in dp, kept within 0.2..10 as the library does. */
    public void setLineWidth(float width) {
        lineWidth = dp(Math.max(0.2f, Math.min(10f, width)));
    }

    public void setValueTextSize(float size) {
        valueTextSize = dp(size);
    }

    /** Highlights come from touches, which this stand-in does not handle; the colour is kept only. */
    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        // Null is stored here, so getValueFormatter() then gives null and LineChart falls back to
        // its one-decimal label; the library ignores a null formatter and always returns one.
        valueFormatter = formatter;
    }

    @Override public int getEntryCount() { return values.size(); }
    @Override public Entry getEntryForIndex(int index) { return values.get(index); }
    @Override public int getColor() { return color; }
    @Override public float getLineWidth() { return lineWidth; }
    @Override public int getCircleColor(int index) { return circleColor; }
    @Override public float getCircleRadius() { return circleRadius; }
    @Override public float getCircleHoleRadius() { return circleHoleRadius; }
    @Override public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
    @Override public IValueFormatter getValueFormatter() { return valueFormatter; }
    @Override public int getValueTextColor() { return valueTextColor; }
    @Override public float getValueTextSize() { return valueTextSize; }
}
