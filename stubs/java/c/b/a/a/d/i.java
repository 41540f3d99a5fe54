// Stand-in for the MPAndroidChart library (names as the app uses them): a small line chart.
package c.b.a.a.d;

/**
 * One point of a chart: an x value and a y value.
 */
public class i {

    private final float x;
    private final float y;

    public i(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
