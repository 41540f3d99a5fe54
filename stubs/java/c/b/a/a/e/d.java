// Stand-in for the MPAndroidChart library (names as the app uses them): a small line chart.
package c.b.a.a.e;

/**
 * Turns an axis value into the label written for it.
 */
public interface d {

    String a(float value, c.b.a.a.c.a_2 axis);
}
