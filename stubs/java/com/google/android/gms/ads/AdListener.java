// Stand-in for the Google Mobile Ads SDK: nothing is fetched or shown.
package com.google.android.gms.ads;

/**
 * Receives ad events. Only the close event exists here, and it does nothing unless overridden.
 */
public class AdListener {

    public void onAdClosed() {
    }
}
