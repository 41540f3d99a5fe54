// Stand-in for the Google Mobile Ads SDK: nothing is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that is never fetched or shown. loadAd makes it count as loaded, and show()
 * acts as if the user closed the ad at once: a loaded ad becomes not loaded and the listener's
 * onAdClosed() runs. It stays not loaded until the next loadAd.
 */
public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Loaded at once, with no unit id check; the SDK loads asynchronously and throws without a
        // unit id.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
