// Stand-in for the MPAndroidChart library (names as the app uses them): a small line chart.
package c.b.a.a.c;

import c.b.a.a.e.d;

/**
 * What every chart axis has: label text style, label formatter, label spacing, grid lines and
 * the axis line.
 */
public class a_2 {

    private static final d DEFAULT_FORMATTER = new d() {
        @Override
        public String a(float value, a_2 axis) {
            if (value == (long) value) {
                return String.valueOf((long) value);
            }
            return String.format(java.util.Locale.US, "%.1f", value);
        }
    };

    private float textSizeDp = 10f;
    private int textColor = 0xFF000000;
    private d valueFormatter;
    private boolean granularityEnabled = false;
    private float granularity = 1f;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;

    /** Sets the label text size, in dp. */
    public void a(float sizeDp) {
        textSizeDp = sizeDp;
    }

    /** Sets the label text colour. */
    public void a(int color) {
        textColor = color;
    }

    /** Sets the formatter that gives the label of each value. */
    public void a(d formatter) {
        valueFormatter = formatter;
    }

    /** Turns the least distance between labels on or off. */
    public void b(boolean enabled) {
        granularityEnabled = enabled;
    }

    /** Sets the least distance between two labels, in axis units. */
    public void b(float interval) {
        granularity = interval;
    }

    /** Turns the grid lines at the labels on or off. */
    public void c(boolean enabled) {
        drawGridLines = enabled;
    }

    /** Turns the axis line on or off. */
    public void d(boolean enabled) {
        drawAxisLine = enabled;
    }

    public float getTextSize() {
        return textSizeDp;
    }

    public int getTextColor() {
        return textColor;
    }

    public d getValueFormatter() {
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
