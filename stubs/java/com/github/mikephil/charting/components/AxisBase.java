// Stand-in for the MPAndroidChart library: a small line chart.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * What every chart axis has: label text style, label formatter, label spacing, grid lines and
 * the axis line.
 */
public class AxisBase {

    private static final IAxisValueFormatter DEFAULT_FORMATTER = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Whole numbers lose the fraction and others get one decimal, while MPAndroidChart's
            // default formatter picks its decimals from the axis range.
            if (value == (long) value) {
                return String.valueOf((long) value);
            }
            return String.format(java.util.Locale.US, "%.1f", value);
        }
    };

    private float textSizeDp = 10f;
    private int textColor = 0xFF000000;
    private IAxisValueFormatter valueFormatter;
    private boolean granularityEnabled = false;
    private float granularity = 1f;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;

    /** Sets the label text size, in dp. */
    public void setTextSize(float sizeDp) {
        // Kept as given, while MPAndroidChart clamps the size to 6 to 24 dp.
        textSizeDp = sizeDp;
    }

    /** Sets the label text colour. */
    public void setTextColor(int color) {
        textColor = color;
    }

    /** Sets the formatter that gives the label of each value. */
    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** Turns the least distance between labels on or off. */
    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    /** Sets the least distance between two labels, in axis units. */
    public void setGranularity(float interval) {
        granularity = interval;
    }

    /** Turns the grid lines at the labels on or off. */
    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    /** Turns the axis line on or off. */
    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public float getTextSize() {
        return textSizeDp;
    }

    public int getTextColor() {
        return textColor;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : DEFAULT_FORMATTER;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    public float getGranularity() {
        return granularity;
    }

    public boolean isDrawGridLines() {
        return drawGridLines;
    }

    public boolean isDrawAxisLine() {
        return drawAxisLine;
    }
}
