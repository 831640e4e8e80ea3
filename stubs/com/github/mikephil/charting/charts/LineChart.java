// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (library not served): a View that
// draws its LineData as a polyline of the entries scaled into the content area (the view less 15dp, or the extra
// offsets if larger, on each side), a circle at each entry and, for sets that draw values, a label above each
// entry made by the set's IValueFormatter (a plain number without one). x runs over the x axis range, cut to the
// visible x range if set; y over the left axis range. Axes, legend and description are kept as settings but not
// drawn, and touches (drag, scale, highlight) are not handled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private float extraBottomOffset, minVisibleXRange, maxVisibleXRange;
    private boolean dragEnabled = true, scaleEnabled = true, pinchZoom, touchEnabled = true;
    private boolean drawGridBackground, dragDecelerationEnabled = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public LineData getData() { return data; }

    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setDragDecelerationEnabled(boolean enabled) { dragDecelerationEnabled = enabled; }

    /** In dp, as in the library. */
    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = dp(offset);
    }

    /** The x span shown, counted from the axis minimum, lies between these (never beyond the whole range). */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        minVisibleXRange = minXRange;
        maxVisibleXRange = maxXRange;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Recomputes the axis ranges from the data (call after the data changed; redraw with invalidate()). */
    public void notifyDataSetChanged() {
        if (data == null || data.getDataSetCount() == 0) return;
        xAxis.calculate(data.getXMin(), data.getXMax());
        axisLeft.calculate(data.getYMin(), data.getYMax());
        axisRight.calculate(data.getYMin(), data.getYMax());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float min = dp(15);
        RectF c = viewPortHandler.getContentRect();
        c.set(min, min, getWidth() - min, getHeight() - Math.max(min, extraBottomOffset));
        float x0 = xAxis.getAxisMinimum(), xRange = xAxis.getAxisMaximum() - x0;
        float xSpan = maxVisibleXRange > 0 ? Math.min(xRange, Math.max(minVisibleXRange, Math.min(maxVisibleXRange, xRange))) : xRange;
        float y0 = axisLeft.getAxisMinimum(), yRange = axisLeft.getAxisMaximum() - y0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            int n = set.getEntryCount();
            float[] px = new float[n * 2];
            Path path = new Path();
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                px[2 * i] = c.left + (e.getX() - x0) / xSpan * c.width();
                px[2 * i + 1] = c.bottom - (e.getY() - y0) / yRange * c.height();
                if (i == 0) path.moveTo(px[0], px[1]);
                else path.lineTo(px[2 * i], px[2 * i + 1]);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth());
            paint.setColor(set.getColor());
            canvas.save();
            canvas.clipRect(c);
            canvas.drawPath(path, paint);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(set.getValueTextSize());
            for (int i = 0; i < n; i++) {
                float x = px[2 * i], y = px[2 * i + 1];
                if (x < c.left - 1 || x > c.right + 1) continue;
                paint.setColor(set.getCircleColor(i));
                canvas.drawCircle(x, y, set.getCircleRadius(), paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, set.getCircleHoleRadius(), paint);
                }
                // Labels are drawn however many entries there are, whereas the library draws no
                // value labels once the data holds 100 or more entries at normal zoom.
                if (set.isDrawValuesEnabled()) {
                    Entry e = set.getEntryForIndex(i);
                    // With no formatter the label is the value rounded to one decimal by
                    // Math.round(y * 10) / 10f, so 2.46 gives "2.5" and 3 gives "3.0"; the library
                    // instead always has a default formatter, whose number of decimals depends on
                    // the data.
                    String label = set.getValueFormatter() != null
                            ? set.getValueFormatter().getFormattedValue(e.getY(), e, s, viewPortHandler)
                            : String.valueOf(Math.round(e.getY() * 10) / 10f);
                    paint.setColor(set.getValueTextColor());
                    canvas.drawText(label, x, y - (int) (set.getCircleRadius() * 1.75f), paint);
                }
            }
        }
    }
}
