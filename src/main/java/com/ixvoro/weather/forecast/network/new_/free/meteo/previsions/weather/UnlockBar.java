/*
 * Slide-to-unlock bar. The inflated unlockbar layout supplies an arrow image and a thumb image,
 * and touches drag the thumb by changing its left margin. A drag starts only on ACTION_DOWN inside
 * the thumb's horizontal span, then follows the finger on ACTION_MOVE, clamped to the bar, and
 * fades the arrow as the thumb moves right. On ACTION_UP or ACTION_OUTSIDE, a thumb at the right
 * end calls the UnlockListener; otherwise the thumb animates back to the left and the arrow
 * returns to full opacity. startPulse blinks the arrow on its own.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.weather;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.R;

public class UnlockBar extends RelativeLayout {

    public interface UnlockListener {
        void onUnlock();
    }

    private UnlockListener unlockListener = null;
    private ImageView arrowView = null;
    private ImageView thumbView = null;
    private int thumbWidth = 0;

    public void setOnUnlockListener(UnlockListener listener) {
        unlockListener = listener;
    }

    public void startPulse() {
        // Start fading arrow
        Animation anim = new AlphaAnimation(0.2f, 1.0f);
        anim.setDuration(300); //You can manage the blinking time with this parameter
        // Infinite reverse repeats swing the arrow between 20% and full opacity, taking 300 ms
        // each way, and fill-after keeps the last frame.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setFillAfter(true);
        arrowView.startAnimation(anim);
    }

    public void resetThumb() {
        final RelativeLayout.LayoutParams marginParams = (LayoutParams) thumbView.getLayoutParams();
        // Animates from the current left margin down to 0 over 300 ms. Each value is written into
        // the same LayoutParams and a layout is requested, so the thumb slides back.
        ValueAnimator marginAnimator = ValueAnimator.ofInt(marginParams.leftMargin, 0);
        marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                marginParams.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                thumbView.requestLayout();
            }
        });
        marginAnimator.setDuration(300);
        marginAnimator.start();
        // The arrow is restored at once, not animated.
        arrowView.setAlpha(1.0f);
    }

    public UnlockBar(Context context) {
        super(context);
        initView(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public UnlockBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.unlockbar, this, true);

        arrowView = (ImageView) findViewById(R.id.arrow);
        thumbView = (ImageView) findViewById(R.id.thumb);

        // The width is fixed at 40 dp converted to pixels rather than measured from the thumb
        // image. Hit tests and clamping both rely on this value.
        thumbWidth = dpToPx(40);

    }

    /**
     * Drag state kept across touch events. startOffset and touchStartX record where the drag
     * began, so ACTION_MOVE can add the finger's travel to them.
     */
    boolean dragging = false;
    private int thumbOffset = 0;
    int startOffset = 0;

    float touchStartX = 0;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result of super is ignored and true is always returned, so this view consumes every
        // gesture it receives.
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The bounds are strict. Example: with thumbOffset 0 and a 40 dp thumb at density 2
            // (80 px), a touch at x=50 starts a drag, while touches at x=0 or x=100 do not.
            if (event.getX() > thumbOffset && event.getX() < thumbOffset + thumbWidth) {
                // touch on thumb, start dragging
                dragging = true;
                touchStartX = event.getX();
                startOffset = thumbOffset;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // Only a thumb clamped to the right end, where offset equals the measured width minus
            // thumbWidth, unlocks. In that case dragging stays true and the thumb stays at the
            // end.
            if (thumbOffset >= getMeasuredWidth() - thumbWidth) {
                if (unlockListener != null) unlockListener.onUnlock();
            } else {
                dragging = false;
                thumbOffset = 0;
                resetThumb();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                // Modify margin now
                thumbOffset = (int) (startOffset + (event.getX() - touchStartX));

                if (thumbOffset <= 0) thumbOffset = 0;
                if (thumbOffset >= getMeasuredWidth() - thumbWidth) {
                    thumbOffset = getMeasuredWidth() - thumbWidth;
                } else {
                    // Calc new alpha
                    int span = getMeasuredWidth() - thumbWidth;
                    // Example: a width of 480 px and a thumbWidth of 80 give a span of 400. At
                    // offset 200 the ratio is 50 and the alpha is 1 - 50*0.02 = 0, so the arrow
                    // vanishes by the midpoint. At the clamped right end the alpha is left
                    // unchanged.
                    int ratio = (int) (thumbOffset * 100 / (span * 1.0f));
                    // Yup update alpha
                    arrowView.setAlpha(1.0f - ratio * 0.02f);
                }
                // setMarginLeft sets the margins to (offset, 0, 0, 0) and reassigns the params,
                // which makes the thumb lay out again.
                setMarginLeft(thumbOffset);
            }
        }
        return true;
    }

    private void setMarginLeft(int leftMargin) {
        if (thumbView != null) {
            LayoutParams thumbParams = (LayoutParams) thumbView.getLayoutParams();
            thumbParams.setMargins(leftMargin, 0, 0, 0);
            thumbView.setLayoutParams(thumbParams);
        }
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Multiplies by the display density and rounds. For example, 40 dp at density 2.75 gives
        // 110 px.
        return Math.round(dp * (displayMetrics.density));
    }


}
