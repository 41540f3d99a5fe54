// Stand-in for the MPAndroidChart library: a small line chart.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Colours for charts.
 */
public final class ColorTemplate {

    private ColorTemplate() {
    }

    /** A light blue. */
    public static int getHoloBlue() {
        // MPAndroidChart's getHoloBlue gives rgb(51, 181, 229); this stub gives another blue.
        return Color.rgb(33, 150, 243);
    }
}
