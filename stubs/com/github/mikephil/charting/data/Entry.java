// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry (library not served): one x/y point.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x, y;
    private final Object data;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
