/*
 * A LinearLayout that requests a native ad as soon as it is built, whether from code or from a
 * layout, and fills itself with it. Each constructor calls setUp, which starts one load. When the
 * ad arrives it is rendered with the 100-height template and added as a child. On error the view
 * hides itself with GONE, so it takes no space.
 */
package com.lorvaria.vrvideoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

public class CustomNative100 extends LinearLayout {

    public CustomNative100(Context context) {
        super(context);
        setUp();

    }

    public CustomNative100(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();

    }

    public CustomNative100(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp(){
        loadNativeAd();
    }

    private void loadNativeAd(){
        // The ad unit id comes from the fb_native string resource; the ad is final so the listener
        // can render it.
        final NativeAd nativeAd = new NativeAd(getContext(), getResources().getString(R.string.fb_native));
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Hide the view when no ad can be shown
                CustomNative100.this.setVisibility(GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                View adView = NativeAdView.render(getContext(),nativeAd, NativeAdView.Type.HEIGHT_100);
                addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }
}
