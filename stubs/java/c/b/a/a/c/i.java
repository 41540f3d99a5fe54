// Stand-in for the MPAndroidChart library (names as the app uses them): a small line chart.
package c.b.a.a.c;

/**
 * A y axis. Only its side is used here.
 */
public class i extends c.b.a.a.c.a_2 {

    /** The side of the chart a y axis is on. */
    public enum a_2 {
        LEFT,
        RIGHT
    }
}
