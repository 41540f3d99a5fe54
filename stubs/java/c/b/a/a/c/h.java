// Stand-in for the MPAndroidChart library (names as the app uses them): a small line chart.
package c.b.a.a.c;

/**
 * The x axis. Its labels go along the top or the bottom of the chart.
 */
public class h extends c.b.a.a.c.a_2 {

    /** Where the labels go; the INSIDE ones are written within the plot area. */
    public enum a_2 {
        TOP,
        BOTTOM,
        TOP_INSIDE,
        BOTTOM_INSIDE
    }

    private a_2 position = a_2.BOTTOM;

    public void a(a_2 labelPosition) {
        position = labelPosition;
    }

    public a_2 getPosition() {
        return position;
    }
}
