/*
 * Turns a view to a wind bearing with an 800 ms ObjectAnimator on View.ROTATION, taking the
 * shorter direction. updateData only stores the bearing; start animates from the view's current
 * angle. pause, resume and clear act on the last animator, and clear also drops both view
 * references.
 */
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Turns a compass pointer to the wind bearing (degrees clockwise from north) with a short
 * rotation animation. The pointer is pointerView, or imageView when that is not set.
 */
public class WindCompass {
    public ImageView imageView;
    public ImageView pointerView;
    private float bearing;
    private ObjectAnimator animator;

    /**
     * The context is not used.
     */
    public WindCompass(Context context) {
    }

    /** Sets the bearing and turns the pointer at once. */
    public void setBearing(float bearing) {
        updateData(bearing);
        start();
    }

    /** Sets the bearing; the pointer turns on start(). */
    public void updateData(float bearing) {
        this.bearing = bearing;
    }

    public void start() {
        View view = pointerView != null ? pointerView : imageView;
        if (view == null) return;
        // Cancelling leaves the view at its current angle, so the new turn starts from there.
        if (animator != null) animator.cancel();
        // Java's % keeps the sign, so a rotation of -400 becomes -40; this stops the angle from
        // growing with every turn.
        float from = view.getRotation() % 360f;
        // Turn the short way round: from 350 to 10 goes +20, not -340.
        float to = from + ((bearing - from) % 360f + 540f) % 360f - 180f;
        animator = ObjectAnimator.ofFloat(view, View.ROTATION, from, to);
        animator.setDuration(800);
        animator.start();
    }

    public void pause() {
        if (animator != null) animator.pause();
    }

    public void resume() {
        if (animator != null) animator.resume();
    }

    /** Stops the animation and lets go of the views. */
    public void clear() {
        if (animator != null) animator.cancel();
        animator = null;
        // After clear, start does nothing until a view is assigned again.
        imageView = null;
        pointerView = null;
    }
}
