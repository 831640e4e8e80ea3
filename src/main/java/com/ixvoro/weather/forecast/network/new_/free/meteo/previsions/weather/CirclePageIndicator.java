/*
 * Draws the indicator straight onto its canvas, with no child views. setViewPager ties it to a
 * pager, listening to page selection and to the adapter's data changes; each change calls
 * invalidate, and onDraw recomputes the circle count and the filled index from the adapter and
 * currentPage. Scroll and state events are not used here and only pass through to the optional
 * outside listener, so this view can take a pager's single listener slot while another listener
 * still receives the events.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.adapters.WeatherPagerAdapter2;

/**
 * One circle per page of a ViewPager, centred, the current page filled. On a looping
 * WeatherPagerAdapter2 the two copy pages get no circle of their own. Page changes are passed on
 * to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Redraws when the adapter reports changes, so the number of circles follows
     * notifyDataSetChanged.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }
    };
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float radius;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A radius of 3 dp in pixels: at a density of 2.0 that is 6 px, and the stroke width, a
        // third of it, is 2 px.
        radius = 3 * getResources().getDisplayMetrics().density;
        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 3);
    }

    /**
     * Detaches from the old pager and adapter first so that their events stop reaching this view;
     * the adapter is read once here, so a later setAdapter on the pager is not seen until this is
     * called again.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        viewPager = pager;
        adapter = pager.getAdapter();
        if (adapter != null) adapter.registerDataSetObserver(observer);
        pager.addOnPageChangeListener(this);
        // Takes the pager's current page so a pager that is not on page 0 is shown correctly at
        // once.
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        strokePaint.setStrokeWidth(radius / 3);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null) return;
        int count = adapter.getCount();
        int current = currentPage;
        // A looping adapter has a copy page at each end: 5 adapter pages give 3 circles, and the
        // pager position is mapped through toRealPosition; with a single page nothing is
        // subtracted.
        if (adapter instanceof WeatherPagerAdapter2 && count > 1) {
            count -= 2;
            current = ((WeatherPagerAdapter2) adapter).toRealPosition(current);
        }
        // Nothing is drawn for an empty adapter, or for a looping one with exactly 2 pages.
        if (count <= 0) return;
        float step = radius * 3;
        // Centres run 3 radii apart and the row is centred: with 4 circles, radius 6 and width
        // 300, the step is 18 and the first x is (300 - 54) / 2 = 123.
        float x = (getWidth() - (count - 1) * step) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += step) {
            // A current index outside 0..count-1 leaves every circle hollow.
            canvas.drawCircle(x, y, radius, i == current ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only selection moves the filled circle; scrolling between pages does not animate it.
        currentPage = position;
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        if (listener != null) listener.onPageScrolled(position, offset, offsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
