package com.lorvaria.vrvideoplayer.Activity;

import com.lorvaria.device.Device;
import com.lorvaria.device.MediaStoreProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Puts videos on the device stand-in: four in Camera, whose four sort orders all differ, and one
 * in Movies.
 */
class TestVideos {
    static final long DAY = 24 * 3600 * 1000L;

    static File write(File root, String path, int size, long date) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(1700000000000L + date);
        return file;
    }

    static MediaStoreProvider install(File root) throws IOException {
        write(root, "Camera/Beach.mp4", 300, DAY);
        write(root, "Camera/Birthday.mp4", 100, 3 * DAY);
        write(root, "Camera/Concert.mp4", 200, 2 * DAY);
        write(root, "Camera/Dog.mp4", 400, 0);
        write(root, "Movies/Trailer.mp4", 50, 4 * DAY);
        File list = new File(root, "videos.txt");
        Files.write(list.toPath(), ("Camera/Beach.mp4|65000|1920x1080\n"
                + "Camera/Birthday.mp4|3725000|1280x720\n"
                + "Camera/Concert.mp4|30000|1280x720\n"
                + "Camera/Dog.mp4|120000|640x480\n"
                + "Movies/Trailer.mp4|150000|1920x1080\n").getBytes());
        return Device.install(list);
    }
}
