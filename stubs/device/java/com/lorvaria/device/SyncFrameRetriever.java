// Device stand-in: Robolectric's MediaMetadataRetriever, which keeps the frames that Device gives
// every FRAME_STEP ms, answers OPTION_CLOSEST_SYNC with the nearest of them, as a real
// retriever gives the nearest sync frame. Registered in robolectric.properties.
package com.lorvaria.device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class SyncFrameRetriever extends ShadowMediaMetadataRetriever {
    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (option == MediaMetadataRetriever.OPTION_CLOSEST_SYNC) {
            long step = Device.FRAME_STEP * 1000;
            // Halfway rounds up (150000 µs to 200000); real sync frames lie where the file's
            // encoder put them.
            timeUs = Math.round((double) timeUs / step) * step;
        }
        return super.getFrameAtTime(timeUs, option);
    }
}
