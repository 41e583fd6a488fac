// Device stand-in: the start. Launches the app's launcher activity under Robolectric, as Android
// would, on the videos of the list given as the first argument, prints what the home screen lists
// and writes a PNG of the screen to the path given as the second argument.
package com.lorvaria.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvaria.vrvideoplayer.Activity.MainActivity;
import com.lorvaria.vrvideoplayer.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStart {

    public static void main(String[] args) {
        System.setProperty("device.videos", args[0]);
        System.setProperty("device.screenshot", args[1]);
        Result result = new JUnitCore().run(DeviceStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    all.append(all.length() > 0 ? "  " : "").append(text);
                }
            }
        }
        return all.toString();
    }

    @Test
    public void start() throws Exception {
        Device.install(new File(System.getProperty("device.videos")));
        // setup() carries the activity through create, start and resume to visible before
        // returning, where Android drives these steps separately from the system.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView folders = activity.findViewById(R.id.ddFolderList);
        ListAdapter adapter = folders.getAdapter();
        System.out.println("Home screen: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with no recycled view builds every row, so all folders print, even those a
            // real screen would leave scrolled out of view.
            System.out.println("  " + texts(adapter.getView(i, null, folders)));
        }
        if (activity.findViewById(R.id.ddNotFound1).getVisibility() == View.VISIBLE) {
            System.out.println("  " + texts(activity.findViewById(R.id.ddNotFound1)) + ": " + texts(activity.findViewById(R.id.ddNoVideos)));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("device.screenshot"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
