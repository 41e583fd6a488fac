// Stand-in for the Audience Network SDK, which no registry here serves: only the members the app calls.
// Like an ad network with nothing to show, loadAd() reports no fill, unless a test has called fillNextLoad()
// with the ad's texts.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
    private static String[] nextFill;

    private AdListener listener;
    private String[] texts;

    public NativeAd(Context context, String placementId) {
    }

    /** For tests only: the next loadAd() of any native ad gets an ad with these texts. */
    public static void fillNextLoad(String title, String body, String socialContext, String callToAction) {
        nextFill = new String[] { title, body, socialContext, callToAction };
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        // Calls the listener before loadAd returns, where the SDK loads over the network and calls
        // back later.
        if (nextFill != null) {
            texts = nextFill;
            nextFill = null;
            listener.onAdLoaded(this);
        } else {
            listener.onError(this, AdError.NO_FILL);
        }
    }

    public String getAdTitle() {
        return texts[0];
    }

    public String getAdBody() {
        return texts[1];
    }

    public String getAdSocialContext() {
        return texts[2];
    }

    public String getAdCallToAction() {
        return texts[3];
    }

    /** The stand-in serves no images. */
    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    /**
     * Does nothing; the SDK's handles clicks and impressions on the view.
     */
    public void registerViewForInteraction(View view) {
    }

    public static class Image {
    }
}
