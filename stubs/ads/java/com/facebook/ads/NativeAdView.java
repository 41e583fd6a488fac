// Stand-in for the Audience Network SDK, which no registry here serves: renders a loaded ad's title and body.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class NativeAdView {
    public enum Type {
        HEIGHT_100
    }

    /**
     * Plain text, not the SDK's template layout.
     */
    public static View render(Context context, NativeAd nativeAd, Type type) {
        TextView view = new TextView(context);
        view.setText(nativeAd.getAdTitle() + "\n" + nativeAd.getAdBody());
        nativeAd.registerViewForInteraction(view);
        return view;
    }
}
