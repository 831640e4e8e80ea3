// Stand-in for daimajia's AndroidSwipeLayout com.daimajia.swipe.SwipeLayout (library not served): a FrameLayout
// whose surface view (its last child) is dragged sideways with a ViewDragHelper to reveal the bottom view added
// for the Left or Right edge; on release it settles open or closed by fling velocity or by how far it was pulled
// (past 25% when it was closed, 75% when it was open), and tells its SwipeListeners as the library does.
// Only the horizontal edges are dragged; the Top/Bottom flags are kept only.
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {
    public enum DragEdge {Left, Top, Right, Bottom}

    /**
     * Only PullOut exists in this stub; the library's ShowMode also has LayDown.
     */
    public enum ShowMode {PullOut}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragEdges = new EnumMap<>(DragEdge.class);
    private final boolean[] swipeEnabled = {true, true, true, true};
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private int surfaceLeft, eventCounter;
    private boolean closedBeforeDrag = true;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == getSurfaceView();
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return Math.max(distance(DragEdge.Left), distance(DragEdge.Right));
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(getPaddingLeft() - distance(DragEdge.Right),
                        Math.min(getPaddingLeft() + distance(DragEdge.Left), left));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // The top never moves, so Top and Bottom bottom views are never revealed here,
                // while the library drags those edges vertically.
                return child.getTop();
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                closedBeforeDrag = surfaceLeft == 0;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                surfaceLeft = left - getPaddingLeft();
                placeBottomView();
                dispatchSwipeEvent(surfaceLeft > 0 ? dx > 0 : dx < 0);
                invalidate();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                for (SwipeListener l : new ArrayList<>(listeners)) l.onHandRelease(SwipeLayout.this, xvel, yvel);
                DragEdge edge = currentEdge();
                int target = 0;
                if (edge != null) {
                    int sign = edge == DragEdge.Left ? 1 : -1, d = distance(edge);
                    float v = xvel * sign, minVel = dragHelper.getMinVelocity();
                    boolean open = v > minVel || (v >= -minVel && Math.abs(surfaceLeft) > d * (closedBeforeDrag ? 0.25f : 0.75f));
                    target = open ? sign * d : 0;
                }
                dragHelper.settleCapturedViewAt(getPaddingLeft() + target, releasedChild.getTop());
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        });
    }

    /**
     * Empty here: the mode is ignored and the bottom view is always placed beside the surface,
     * while the library keeps the mode and lays out by it.
     */
    public void setShowMode(ShowMode mode) {
    }

    /** Makes child the bottom view of the edge, adding it under the surface (moved there if already a child). */
    public void addDrag(DragEdge dragEdge, View child) {
        if (child == null) return;
        if (child.getParent() == this) removeView(child);
        addView(child, 0);
        dragEdges.put(dragEdge, child);
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setLeftSwipeEnabled(boolean enabled) { swipeEnabled[DragEdge.Left.ordinal()] = enabled; }
    public void setRightSwipeEnabled(boolean enabled) { swipeEnabled[DragEdge.Right.ordinal()] = enabled; }
    public void setTopSwipeEnabled(boolean enabled) { swipeEnabled[DragEdge.Top.ordinal()] = enabled; }
    public void setBottomSwipeEnabled(boolean enabled) { swipeEnabled[DragEdge.Bottom.ordinal()] = enabled; }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** The drag distance of an edge: its bottom view's width, 0 when it has none or is disabled. */
    private int distance(DragEdge edge) {
        View v = dragEdges.get(edge);
        return v == null || !swipeEnabled[edge.ordinal()] ? 0 : v.getWidth();
    }

    private DragEdge currentEdge() {
        return surfaceLeft > 0 ? DragEdge.Left : surfaceLeft < 0 ? DragEdge.Right : null;
    }

    /** Puts the current edge's bottom view beside the surface (PullOut). */
    private void placeBottomView() {
        View surface = getSurfaceView();
        DragEdge edge = currentEdge();
        if (edge == null) edge = distance(DragEdge.Left) > 0 || distance(DragEdge.Right) == 0 ? DragEdge.Left : DragEdge.Right;
        View bottom = dragEdges.get(edge);
        if (surface == null || bottom == null || bottom == surface) return;
        int left = edge == DragEdge.Left ? surface.getLeft() - bottom.getWidth() : surface.getRight();
        bottom.offsetLeftAndRight(left - bottom.getLeft());
    }

    /** As the library: onStartOpen/onStartClose first, onUpdate each move, then onOpen or onClose at the end. */
    private void dispatchSwipeEvent(boolean open) {
        if (listeners.isEmpty()) return;
        eventCounter++;
        DragEdge edge = currentEdge();
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (eventCounter == 1) {
                if (open) l.onStartOpen(this);
                else l.onStartClose(this);
            }
            l.onUpdate(this, surfaceLeft, 0);
        }
        if (edge == null) {
            for (SwipeListener l : new ArrayList<>(listeners)) l.onClose(this);
            eventCounter = 0;
        } else if (Math.abs(surfaceLeft) == distance(edge)) {
            for (SwipeListener l : new ArrayList<>(listeners)) l.onOpen(this);
            eventCounter = 0;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface != null) surface.offsetLeftAndRight(surfaceLeft);
        placeBottomView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return super.onTouchEvent(ev);
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }
}
