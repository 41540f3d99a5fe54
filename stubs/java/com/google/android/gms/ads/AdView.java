// Stand-in for the Google Mobile Ads SDK: nothing is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A banner view that stays empty. It takes up no room until a size is set, and then asks for
 * that size in dp.
 */
public class AdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private boolean loaded = false;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The SDK's AdView throws on a second size; this stub allows repeats.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** Nothing is fetched; the banner only counts as loaded. */
    public void loadAd(AdRequest adRequest) {
        // No check here; the SDK throws unless ad size and unit id were set first.
        loaded = true;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        loaded = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec);
        int height = resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
