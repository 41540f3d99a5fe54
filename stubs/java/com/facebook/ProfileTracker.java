// Stand-in for the Facebook SDK: nobody is signed in, nothing is sent and no dialog shows.
package com.facebook;

/**
 * Tells its subclass when the signed-in profile changes. As nobody ever signs in, the change
 * callback never runs.
 */
public abstract class ProfileTracker {

    private boolean tracking = true;

    /**
     * No receiver registered here, unlike the SDK.
     */
    protected ProfileTracker() {
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile newProfile);

    public void stopTracking() {
        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }
}
