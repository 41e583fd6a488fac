// Stand-in for the Audience Network SDK, which no registry here serves: only the members the app calls.
// Like an ad network with nothing to show, loadAd() reports no fill, unless a test has called fillNextLoad().
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private static boolean fillNext;

    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean shown;

    /**
     * The context and placementId are ignored, and no request is ever made.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    /** For tests only: the next loadAd() of any interstitial gets an ad. */
    public static void fillNextLoad() {
        fillNext = true;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        if (fillNext) {
            fillNext = false;
            loaded = true;
            listener.onAdLoaded(this);
        } else {
            listener.onError(this, AdError.NO_FILL);
        }
    }

    public boolean isAdLoaded() {
        return loaded && !shown;
    }

    public boolean show() {
        if (!isAdLoaded())
            return false;
        shown = true;
        listener.onInterstitialDisplayed(this);
        return true;
    }

    public boolean isShown() {
        return shown;
    }
}
