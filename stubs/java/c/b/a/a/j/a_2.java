// Stand-in for the MPAndroidChart library (names as the app uses them): a small line chart.
package c.b.a.a.j;

import android.graphics.Color;

/**
 * Colours for charts.
 */
public final class a_2 {

    private a_2() {
    }

    /** A light blue. */
    public static int a() {
        return Color.rgb(33, 150, 243);
    }
}
