// Stand-in for the MPAndroidChart library: a small line chart.
package com.github.mikephil.charting.components;

/**
 * The x axis. Its labels go along the top or the bottom of the chart.
 */
public class XAxis extends AxisBase {

    /** Where the labels go; the INSIDE ones are written within the plot area. */
    public enum XAxisPosition {
        TOP,
        BOTTOM,
        TOP_INSIDE,
        BOTTOM_INSIDE
    }

    /**
     * Defaults to BOTTOM here; MPAndroidChart's x axis defaults to TOP.
     */
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition labelPosition) {
        position = labelPosition;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
