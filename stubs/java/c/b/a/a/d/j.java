// Stand-in for the MPAndroidChart library (names as the app uses them): a small line chart.
package c.b.a.a.d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The line data of a chart: its data sets, plus the text style of the values written at the
 * points.
 */
public class j {

    private final List<k> dataSets;
    private int valueTextColor = 0xFF000000;
    private float valueTextSizeDp = 9f;

    public j(k... dataSets) {
        this.dataSets = Collections.unmodifiableList(new ArrayList<k>(Arrays.asList(dataSets)));
    }

    public List<k> getDataSets() {
        return dataSets;
    }

    /** Sets the colour of the value texts. */
    public void b(int color) {
        valueTextColor = color;
    }

    /** Sets the size of the value texts, in dp. */
    public void a(float sizeDp) {
        valueTextSizeDp = sizeDp;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public float getValueTextSize() {
        return valueTextSizeDp;
    }
}
