// Stand-in for the MPAndroidChart library: a small line chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of points drawn as one line, with its label and drawing style.
 */
public class LineDataSet {

    private final List<Entry> entries;
    private final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private int color = ColorTemplate.getHoloBlue();
    private int circleColor = ColorTemplate.getHoloBlue();
    private int fillColor = ColorTemplate.getHoloBlue();
    private int fillAlpha = 85;
    private int highlightColor = 0xFFFF0000;
    /**
     * MPAndroidChart's default is 2.5 dp.
     */
    private float lineWidthDp = 1f;
    private boolean drawFilled = false;
    private boolean drawValues = true;
    private boolean drawCircles = true;

    public LineDataSet(List<Entry> entries, String label) {
        // Copies the list, so later changes to the caller's list are not drawn; MPAndroidChart
        // keeps the caller's list itself.
        this.entries = Collections.unmodifiableList(new ArrayList<Entry>(entries));
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /** Sets the y axis the set is drawn against. */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    /** Sets the colour of the line. */
    public void setColor(int lineColor) {
        color = lineColor;
    }

    /** Sets the colour of the circles at the points. */
    public void setCircleColor(int colorOfCircles) {
        circleColor = colorOfCircles;
    }

    /** Sets the line width, in dp. */
    public void setLineWidth(float widthDp) {
        lineWidthDp = widthDp;
    }

    /** Turns the filled area under the line on or off. */
    public void setDrawFilled(boolean enabled) {
        drawFilled = enabled;
    }

    /** Turns the value texts at the points on or off. */
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** Turns the circles at the points on or off. */
    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    /** Sets the alpha of the filled area, 0 to 255. */
    public void setFillAlpha(int alpha) {
        // Clamps to 0 to 255, while MPAndroidChart keeps the value as given.
        fillAlpha = Math.max(0, Math.min(255, alpha));
    }

    /** Sets the colour of the filled area. */
    public void setFillColor(int colorOfFill) {
        fillColor = colorOfFill;
    }

    /** Sets the colour used to highlight a point. Nothing is highlighted here. */
    public void setHighLightColor(int colorOfHighlight) {
        highlightColor = colorOfHighlight;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public int getColor() {
        return color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public float getLineWidth() {
        return lineWidthDp;
    }

    public boolean isDrawFilled() {
        return drawFilled;
    }

    public boolean isDrawValues() {
        return drawValues;
    }

    public boolean isDrawCircles() {
        return drawCircles;
    }
}
