/*
 * Runs MainActivity under Robolectric against five videos that TestVideos writes into a temporary
 * folder. Starting the activity scans the media store into VideoDatabase and fills the folder
 * list. The tests then read the list rows and the database, and drive taps, menus and dialogs.
 * They also deliver permission results and move the main looper forward. Shared preferences
 * written by savePlayed feed the resume button.
 */
package com.lorvaria.vrvideoplayer.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.VideoDatabase;
import com.facebook.ads.NativeAd;
import com.lorvaria.device.MediaStoreProvider;
import com.lorvaria.vrvideoplayer.CustomNative100;
import com.lorvaria.vrvideoplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Tests remove entries from its videos list before the next scan, so that those videos are no
     * longer found.
     */
    MediaStoreProvider mediaStore;

    @Before
    public void setUp() throws Exception {
        mediaStore = TestVideos.install(tmp.getRoot());
    }

    /**
     * setup runs create, start and resume, so the scan has already run when this returns.
     */
    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * getView reads FolderAdapter's cursor, which exists only after getCount has run.
     */
    static String rowText(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.ddFolderName)).getText() + " "
                + ((TextView) view.findViewById(R.id.ddFolderCount)).getText();
    }

    /**
     * A second helper on the same database file sees the rows the activity wrote.
     */
    int videoRows() {
        VideoDatabase db = new VideoDatabase(RuntimeEnvironment.getApplication());
        db.open();
        return db.queryAll().getCount();
    }

    @Test
    public void startScansVideosAndListsFolders() {
        MainActivity activity = start();
        ListView folders = activity.findViewById(R.id.ddFolderList);
        // Two folders: Camera with four videos and Movies with one, in name order.
        assertEquals(2, folders.getAdapter().getCount());
        assertEquals("Camera 4 Videos", rowText(folders, 0));
        assertEquals("Movies 1 Video", rowText(folders, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.ddNotFound1).getVisibility());

        VideoDatabase db = new VideoDatabase(activity);
        db.open();
        Cursor beach = db.searchVideos("Beach");
        beach.moveToFirst();
        assertEquals(new File(tmp.getRoot(), "Camera/Beach.mp4").getAbsolutePath(), beach.getString(beach.getColumnIndex("path")));
        // The length comes from the list file's 65000 ms, and the size from the 300 bytes written
        // to the file.
        assertEquals(65000, beach.getLong(beach.getColumnIndex("length")));
        assertEquals(300, beach.getLong(beach.getColumnIndex("size")));
        // Empty typed text matches every suggestion, one per scanned video.
        assertEquals(5, db.getSuggestions("").getCount());
    }

    @Test
    public void tapOnFolderOpensItsVideos() {
        MainActivity activity = start();
        ListView folders = activity.findViewById(R.id.ddFolderList);
        // Row 1 is Movies, since folders are in name order.
        folders.getAdapter().getView(1, null, folders).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListsVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Movies", next.getStringExtra("folder"));
    }

    @Test
    public void noVideosShowsBothNotFoundLabels() {
        // Cleared before start, so the first scan finds nothing.
        mediaStore.videos.clear();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ddNotFound1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ddNoVideos).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.ddFolderList)).getAdapter().getCount());
    }

    // Answers the storage request as the system's permission screen would
    static void answerPermission(MainActivity activity, int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.READ_EXTERNAL_STORAGE })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    @Test
    public void withoutPermissionAsksAndAsksAgainAfterDenial() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // denied once before: the system says a rationale is due
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        MainActivity activity = start();
        // Without the permission, the activity asks for it and does not scan.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, videoRows());

        // When a rationale is due, a denial shows the toast and asks again, which leaves a new
        // request pending for the grant below.
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Allow permissions to continue..", ShadowToast.getTextOfLatestToast());
        assertEquals(0, videoRows());

        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        // Granting the permission runs the scan, which adds all five rows.
        assertEquals(5, videoRows());
    }

    @Test
    public void aDenialForGoodIsNotAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start();
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Allow permissions to continue..", ShadowToast.getTextOfLatestToast());
        // Without a rationale, a denial ends the asking: no further request is pending.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refreshRescansAfterTheSpinner() {
        MainActivity activity = start();
        // Index 4 is the Movies video, so after the rescan only the Camera folder remains.
        mediaStore.videos.remove(4);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ddRefresh));
        assertTrue(activity.refreshLayout.isRefreshing());
        // Within one second of main-looper time, the spinner stops and the rescan is done.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(activity.refreshLayout.isRefreshing());
        // the rescan replaces the rows of the last one
        assertEquals(4, videoRows());
        assertEquals(1, ((ListView) activity.findViewById(R.id.ddFolderList)).getAdapter().getCount());
    }

    /**
     * Writes the preferences that the resume button reads. commit writes at once, so the next tap
     * sees them.
     */
    void savePlayed(String path, int mode) {
        RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", 0).edit()
                .putBoolean("firsttime", true).putString("vid_path", path).putString("folder_name", "Camera")
                .putInt("sort_value", 3).putInt("position", 2).putInt("mode", mode).commit();
    }

    /**
     * Taps resume and then the dialog's positive (button1) or negative (button2) button. Returns
     * the activity started, or null if none was.
     */
    Intent resume(MainActivity activity, int button) {
        activity.resumeFab.performClick();
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(button == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void resumeReopensTheLastVideoInTheModeLastUsed() {
        String path = new File(tmp.getRoot(), "Camera/Concert.mp4").getAbsolutePath();
        MainActivity activity = start();
        savePlayed(path, 0);
        Intent player = resume(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Camera", player.getStringExtra("folder_name"));
        // The saved sort_value 3 and position 2 are passed on as sort_val and position.
        assertEquals(3, player.getIntExtra("sort_val", 0));
        assertEquals(2, player.getIntExtra("position", 0));

        savePlayed(path, 1);
        assertEquals(VideoVRActivity.class.getName(), resume(activity, DialogInterface.BUTTON_POSITIVE).getComponent().getClassName());
        // The negative button starts nothing.
        assertNull(resume(activity, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void resumeSaysVideoNotFound() {
        MainActivity activity = start();
        // Nothing has been saved yet, so the toast appears and no dialog opens.
        activity.resumeFab.performClick();
        assertEquals("Video Not Found", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // A path that was never written: the dialog still opens, and confirming it shows the toast
        // instead of starting a player.
        savePlayed(new File(tmp.getRoot(), "Camera/Gone.mp4").getAbsolutePath(), 0);
        ShadowToast.reset();
        assertNull(resume(activity, DialogInterface.BUTTON_POSITIVE));
        assertEquals("Video Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floatingButtonsOpenTheSections() {
        MainActivity activity = start();
        activity.allVideosFab.performClick();
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectVideoActivity.class.getName(), all.getComponent().getClassName());
        // The all-videos button opens section 1 and the movies button opens section 3, the numbers
        // SelectVideoActivity uses for those lists.
        assertEquals(1, all.getIntExtra("value", 0));
        activity.moviesFab.performClick();
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("value", 0));
    }

    @Test
    public void optionsMenuOpensAboutAndRate() {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Intent aboutIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerAboutActivity.class.getName(), aboutIntent.getComponent().getClassName());
        VideoPlayerAboutActivity about = Robolectric.buildActivity(VideoPlayerAboutActivity.class, aboutIntent).setup().get();
        assertEquals("About", about.getSupportActionBar().getTitle());
        TestVideos.tapUpArrow(about);
        assertTrue(about.isFinishing());

        // With activity checking on, starting an activity that nothing handles fails, so rating
        // falls back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity activity = start();
        activity.onBackPressed();
        assertEquals("Click Again to Exit !!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After two seconds the first press has expired, so the next press counts as a first one,
        // and the press right after it leaves.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nativeAdViewHidesWithoutAnAdAndShowsOne() {
        MainActivity activity = start();
        // No ad has loaded at start, so the ad view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ddNativeAd).getVisibility());

        // Makes the next native ad load succeed with these texts; CustomNative100 then shows the
        // first two joined by a newline.
        NativeAd.fillNextLoad("Great Game", "Play now", "1M players", "Install");
        CustomNative100 ad = new CustomNative100(activity);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Great Game\nPlay now", ((TextView) ad.getChildAt(0)).getText().toString());
    }
}
