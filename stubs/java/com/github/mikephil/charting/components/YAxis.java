// Stand-in for the MPAndroidChart library: a small line chart.
package com.github.mikephil.charting.components;

/**
 * A y axis. Only its side is used here.
 */
public class YAxis extends AxisBase {

    /** The side of the chart a y axis is on. */
    public enum AxisDependency {
        LEFT,
        RIGHT
    }
}
