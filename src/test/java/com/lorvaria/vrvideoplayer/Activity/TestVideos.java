/*
 * Helpers shared by MainActivityTest and VideoListsTest. install writes five files with set sizes
 * and modification times and a list file of lengths and resolutions, then builds the media store
 * from that list through Device.install. scan also runs MainActivity once, so VideoDatabase holds
 * all five rows. The other helpers read names from a list, tap the toolbar's up arrow, and create
 * a player's surface. They also report the name of the file a MediaPlayer was given.
 */
package com.lorvaria.vrvideoplayer.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvaria.device.Device;
import com.lorvaria.device.MediaStoreProvider;
import com.lorvaria.vrvideoplayer.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts videos on the device stand-in: four in Camera, whose four sort orders all differ, and one
 * in Movies.
 */
class TestVideos {
    /**
     * One day in milliseconds, used to space the modification times.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * The file holds size zero bytes, so its length equals size. Its modification time is one
     * fixed base plus date, so the date order depends only on the offsets.
     */
    static File write(File root, String path, int size, long date) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(1700000000000L + date);
        return file;
    }

    static MediaStoreProvider install(File root) throws IOException {
        // Names sort Beach, Birthday, Concert, Dog. Sizes sort 400, 300, 200, 100, giving Dog,
        // Beach, Concert, Birthday. Dates by newest give Birthday, Concert, Beach, Dog. Trailer is
        // the newest of all five.
        write(root, "Camera/Beach.mp4", 300, DAY);
        write(root, "Camera/Birthday.mp4", 100, 3 * DAY);
        write(root, "Camera/Concert.mp4", 200, 2 * DAY);
        write(root, "Camera/Dog.mp4", 400, 0);
        write(root, "Movies/Trailer.mp4", 50, 4 * DAY);
        File list = new File(root, "videos.txt");
        // Each line is path|length in ms|resolution. By length: Birthday 3725000, Dog 120000,
        // Beach 65000, Concert 30000.
        Files.write(list.toPath(), ("Camera/Beach.mp4|65000|1920x1080\n"
                + "Camera/Birthday.mp4|3725000|1280x720\n"
                + "Camera/Concert.mp4|30000|1280x720\n"
                + "Camera/Dog.mp4|120000|640x480\n"
                + "Movies/Trailer.mp4|150000|1920x1080\n").getBytes());
        return Device.install(list);
    }

    /** Installs the videos and scans them as the home screen does. */
    static MediaStoreProvider scan(File root) throws IOException {
        MediaStoreProvider mediaStore = install(root);
        Robolectric.buildActivity(MainActivity.class).setup();
        return mediaStore;
    }

    static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for rows that are not laid out; all five
            // test rows fit on the screen.
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ddVideoName)).getText().toString());
        }
        return names;
    }

    static void tapUpArrow(android.app.Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.ddToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The up arrow is the Toolbar's ImageButton child, so every ImageButton child gets
            // clicked.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** Creates the surface as Android would, which starts the player. */
    static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callback list is copied, so callbacks that register or remove themselves during the
        // calls do not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    static VideoPlayerActivity play(Intent intent) {
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The player starts only once its surface exists, so the surface is created right after
        // setup.
        createSurface(activity.surfaceView);
        return activity;
    }

    static String playing(MediaPlayer player) {
        DataSource source = shadowOf(player).getDataSource();
        // The path set on the player is read through the data source's "dataSource" field, and
        // only the file name is returned.
        return new File((String) ReflectionHelpers.getField(source, "dataSource")).getName();
    }
}
