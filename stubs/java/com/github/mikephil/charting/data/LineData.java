// Stand-in for the MPAndroidChart library: a small line chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The line data of a chart: its data sets, plus the text style of the values written at the
 * points.
 */
public class LineData {

    private final List<LineDataSet> dataSets;
    private int valueTextColor = 0xFF000000;
    private float valueTextSizeDp = 9f;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Collections.unmodifiableList(new ArrayList<LineDataSet>(Arrays.asList(dataSets)));
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /** Sets the colour of the value texts. */
    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    /** Sets the size of the value texts, in dp. */
    public void setValueTextSize(float sizeDp) {
        valueTextSizeDp = sizeDp;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public float getValueTextSize() {
        return valueTextSizeDp;
    }
}
