// Stand-in for the MPAndroidChart library: a small line chart.
package com.github.mikephil.charting.data;

/**
 * One point of a chart: an x value and a y value.
 */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
