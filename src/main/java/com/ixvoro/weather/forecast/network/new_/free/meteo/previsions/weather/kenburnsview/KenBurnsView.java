/*
 * Drives its own animation from onDraw: each draw interpolates a window between two picked
 * rectangles by elapsed uptime, maps that window onto the view through the image matrix, and
 * requests the next frame, so it moves only while it is being drawn. A new drawable restarts from
 * two fresh picks; after each DURATION the old target becomes the new start. Nothing moves until
 * both the drawable and the view have positive sizes.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

/**
 * Shows its drawable through a window that glides and zooms between random rectangles of the
 * drawable, one move every DURATION ms, while the view is drawn.
 */
public class KenBurnsView extends ImageView {

    private static final long DURATION = 10000;
    private final Random random = new Random();
    private final Matrix matrix = new Matrix();
    private final RectF from = new RectF();
    private final RectF to = new RectF();
    private final RectF window = new RectF();
    private final RectF viewRect = new RectF();
    private Drawable shown;
    private long start;

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type so that setImageMatrix takes effect; ImageView ignores the matrix
        // under other scale types.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            long now = SystemClock.uptimeMillis();
            // An identity comparison: setting a new Drawable object restarts the motion, even when
            // it holds the same image.
            if (d != shown) {
                shown = d;
                pick(from, d);
                pick(to, d);
                start = now;
            } else if (now - start >= DURATION) {
                // Starting from the old target keeps the motion continuous, with no jump between
                // moves.
                from.set(to);
                pick(to, d);
                start = now;
            }
            // t runs from 0 towards 1 over DURATION: 2500 ms in gives 0.25, a quarter of the way
            // from from to to.
            float t = (now - start) / (float) DURATION;
            window.set(from.left + (to.left - from.left) * t, from.top + (to.top - from.top) * t,
                    from.right + (to.right - from.right) * t, from.bottom + (to.bottom - from.bottom) * t);
            viewRect.set(0, 0, getWidth(), getHeight());
            // FILL maps the window exactly onto the view; both picks share the view's aspect, and
            // so does every interpolation between them, so the image is not stretched.
            matrix.setRectToRect(window, viewRect, Matrix.ScaleToFit.FILL);
            setImageMatrix(matrix);
            // Schedules the next frame; without this the animation stops after one draw.
            postInvalidateOnAnimation();
        }
        super.onDraw(canvas);
    }

    /** A rectangle of the view's shape, 70 to 100% of the largest that fits the drawable. */
    private void pick(RectF r, Drawable d) {
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        float aspect = getWidth() / (float) getHeight();
        // min(dw, dh * aspect) is the widest rectangle of the view's shape that fits, then scaled
        // by 0.7 to 1: for a 1000x800 drawable and aspect 0.5 the maximum is 400, so w is 280..400
        // and h is twice that.
        float w = Math.min(dw, dh * aspect) * (0.7f + 0.3f * random.nextFloat());
        float h = w / aspect;
        // w is at most dw and h at most dh, so both ranges are non-negative and the rectangle
        // stays inside the drawable.
        float left = random.nextFloat() * (dw - w), top = random.nextFloat() * (dh - h);
        r.set(left, top, left + w, top + h);
    }
}
