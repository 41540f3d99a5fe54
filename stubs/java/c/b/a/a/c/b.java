// Stand-in for the MPAndroidChart library (names as the app uses them): a small line chart.
package c.b.a.a.c;

/**
 * The description of a chart. It has no text here, so only whether it is enabled is kept.
 */
public class b {

    private boolean enabled = true;

    public void a(boolean isEnabled) {
        enabled = isEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
