// Device stand-in: plays the phone's part for the app under Robolectric. It reads a list of videos,
// one a line: "path|duration in ms|resolution" (a relative path is taken from the list's folder;
// the folder is the file's parent directory, size and date come from the file). It serves them from
// a MediaStore provider, tells Robolectric's MediaPlayer each duration and its
// MediaMetadataRetriever a plain frame, and grants what a user would: storage and write-settings.
package com.lorvaria.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Process;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class Device {
    /** Frames are given every FRAME_STEP ms, the steps in which the player seeks. */
    static final long FRAME_STEP = 100;

    public static MediaStoreProvider install(File list) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        // Every frame of every video is this one plain bitmap, where a real retriever decodes the
        // video's own pictures.
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(30, 90, 160));
        int id = 0;
        for (String line : Files.readAllLines(list.toPath())) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|");
            File file = new File(fields[0]);
            if (!file.isAbsolute()) {
                file = new File(list.getAbsoluteFile().getParentFile(), fields[0]);
            }
            String path = file.getCanonicalPath();
            long duration = Long.parseLong(fields[1].trim());
            String folder = file.getParentFile().getName();

            Map<String, Object> video = new LinkedHashMap<>();
            video.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
            video.put(MediaStore.Video.Media.DATA, path);
            video.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, folder);
            video.put(MediaStore.Video.Media.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
            video.put(MediaStore.Video.Media._ID, ++id);
            video.put(MediaStore.Video.Media.DURATION, duration);
            video.put(MediaStore.Video.Media.RESOLUTION, fields.length > 2 ? fields[2].trim() : null);
            video.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
            video.put(MediaStore.Video.Media.SIZE, file.length());
            mediaStore.videos.add(video);

            DataSource source = DataSource.toDataSource(path);
            // Preparation delay 0: prepare finishes at once, where a real player needs time to
            // open the file.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) duration, 0));
            // A 250 ms video gets frames only at 0, 100 and 200 ms; a real file has one per video
            // frame.
            for (long t = 0; t <= duration; t += FRAME_STEP) {
                ShadowMediaMetadataRetriever.addFrame(source, t * 1000, frame);
            }
        }
        return mediaStore;
    }
}
