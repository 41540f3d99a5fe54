// Stand-in for the MPAndroidChart library: a small line chart.
package com.github.mikephil.charting.components;

/**
 * The description of a chart. It has no text here, so only whether it is enabled is kept.
 */
public class Description {

    /**
     * Never drawn, unlike MPAndroidChart's description text.
     */
    private boolean enabled = true;

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
