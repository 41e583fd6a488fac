/*
 * Robolectric tests drive VideoPlayerActivity on the videos that setUp scans from a fresh
 * temporary folder. They work through the activity's exposed views, players and listeners and
 * check what a user would see: names and times, pause and ads, previous and next, gestures,
 * controls and lock, rotation, screenshots, subtitles, saved positions, the wait for
 * write-settings access and the switch to VR mode. Time never passes by itself, so each test moves
 * the main looper forward with idle(). That lets the activity's posted work, such as the
 * once-a-second progress update and the hiding of the controls, run at chosen moments. The static
 * helpers build the Camera intent, synthesize touch sequences and read icons, and the VR tests
 * reuse cameraByName.
 */
package com.lorvaria.vrvideoplayer.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.lorvaria.device.MediaStoreProvider;
import com.lorvaria.vrvideoplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * A new folder for every test, removed afterwards; files written into it, such as the subtitle
     * file below, sit beside the scanned videos.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so the screenshot test can see which images the app registers in the media store.
     */
    MediaStoreProvider mediaStore;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the same freshly scanned set of videos.
        mediaStore = TestVideos.scan(tmp.getRoot());
    }

    // The Camera folder by name: Beach, Birthday, Concert, Dog
    static Intent cameraByName(int position) {
        // sort_val 1 is the order by name and position indexes that order, so 0 plays Beach.mp4
        // and 3 plays Dog.mp4.
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("folder_name", "Camera").putExtra("sort_val", 1).putExtra("position", position);
    }

    static void idle(long millis) {
        // Advances the main looper clock by millis and runs every task due by then; idle(0) runs
        // only what is already due, such as work posted by a click.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static int icon(ImageView view) {
        // The resource id the shown drawable was loaded from, so icons can be compared with
        // R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void playsWithNameTimesAndAFollowingProgressBar() {
        VideoPlayerActivity player = TestVideos.play(cameraByName(0));
        assertEquals("Beach.mp4", text(player.nameText));
        // Before any time passes, the end label shows the whole length, 01:05, which is the 65000
        // ms used as the bar's maximum.
        assertEquals("01:05", text(player.endTimeText));
        idle(1000);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(65000, player.progressBar.getMax());
        int progress = player.progressBar.getProgress();
        // One idle second puts progress at about 1000, and the check allows up to 99 ms beyond it.
        assertTrue(progress >= 1000 && progress < 1100);
        assertEquals("00:01", text(player.startTimeText));
        // The end label now counts down the remaining time: 65 s minus about 1 s gives -01:04, or
        // -01:03 if the rounding goes the other way.
        assertTrue(text(player.endTimeText).matches("-01:0[34]"));
    }

    @Test
    public void pauseShowsTheAdAndPlayResumes() {
        // Queues the texts the next native ad load receives; the title and the call to action are
        // read back from adContainer once the video is paused.
        NativeAd.fillNextLoad("Great Game", "Play now", "1M players", "Install");
        VideoPlayerActivity player = TestVideos.play(cameraByName(0));
        player.playPauseButton.performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        // Pausing swaps the button to the play icon and shows the ad; resuming below swaps the
        // icon back and hides the ad.
        assertEquals(R.drawable.dd_play_circle, icon(player.playPauseButton));
        assertEquals(View.VISIBLE, player.adContainer.getVisibility());
        assertEquals("Great Game", text((TextView) player.adContainer.findViewById(R.id.native_ad_title)));
        assertEquals("Install", text((TextView) player.adContainer.findViewById(R.id.native_ad_call_to_action)));

        player.playPauseButton.performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.dd_pause_circle, icon(player.playPauseButton));
        assertEquals(View.GONE, player.adContainer.getVisibility());
    }

    @Test
    public void previousAndNextStopAtTheEndsOfTheList() {
        VideoPlayerActivity player = TestVideos.play(cameraByName(0));
        // Position 0 has nothing before it, so previous only shows the toast.
        player.prevButton.performClick();
        assertEquals("First Video", ShadowToast.getTextOfLatestToast());
        player.nextButton.performClick();
        assertEquals("Birthday.mp4", TestVideos.playing(player.mediaPlayer));
        assertEquals("Birthday.mp4", text(player.nameText));

        // the bar follows the player once a second
        idle(4000);
        // Four seconds into Birthday.mp4, previous restarts it instead of going back, so its
        // position is under 100 ms right after.
        player.prevButton.performClick();
        idle(0);
        assertEquals("Birthday.mp4", TestVideos.playing(player.mediaPlayer));
        assertTrue(player.mediaPlayer.getCurrentPosition() < 100);
        idle(1000);
        // Only one second in, previous goes back to Beach.mp4, so the restart threshold lies above
        // about 1 s and at most 4 s.
        player.prevButton.performClick();
        assertEquals("Beach.mp4", TestVideos.playing(player.mediaPlayer));

        player = TestVideos.play(cameraByName(3));
        // Dog.mp4 is the last video, so next only shows the toast and keeps playing it.
        player.nextButton.performClick();
        assertEquals("Last Video", ShadowToast.getTextOfLatestToast());
        assertEquals("Dog.mp4", TestVideos.playing(player.mediaPlayer));
    }

    @Test
    public void theEndOfAVideoPlaysTheNextAndTheLastClosesThePlayer() {
        VideoPlayerActivity player = TestVideos.play(cameraByName(2));
        // Starting from Concert.mp4, 30 s is enough for it to end and for Dog.mp4 to start, and
        // the player stays open.
        idle(30000);
        assertEquals("Dog.mp4", TestVideos.playing(player.mediaPlayer));
        assertFalse(player.isFinishing());
        // Another 120 s lets Dog.mp4, the last video, end, and that finishes the activity instead
        // of moving on.
        idle(120000);
        assertTrue(player.isFinishing());
    }

    /**
     * Sends a down at (x, y), a move to the midpoint at 10 ms, a move to (toX, toY) at 20 ms and
     * then the up there at 1000 ms, all straight to onTouchEvent and all sharing the down time.
     */
    static void scroll(VideoPlayerActivity player, float x, float y, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        player.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        player.onTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
        player.onTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        player.onTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * A 50 ms press at (100, 100) with no movement, which the controls and lock tests expect to
     * count as a single tap.
     */
    static void tap(VideoPlayerActivity player) {
        long down = SystemClock.uptimeMillis();
        player.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        player.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void gesturesSeekAndChangeVolumeAndBrightness() throws Exception {
        VideoPlayerActivity player = TestVideos.play(cameraByName(0));
        // Ten seconds in, so a backward seek has room to go down.
        idle(10000);
        int width = player.videoFrame.getWidth();
        int height = player.videoFrame.getHeight();

        int position = player.mediaPlayer.getCurrentPosition();
        // A horizontal drag to the right from a quarter of the width seeks forward; the drag back
        // to the left below seeks back.
        scroll(player, width / 4f, height / 2f, width - 10, height / 2f);
        // Lets any work posted by the seek run before the position is read.
        idle(0);
        assertTrue(player.mediaPlayer.getCurrentPosition() > position);
        position = player.mediaPlayer.getCurrentPosition();
        scroll(player, width - 10, height / 2f, width / 4f, height / 2f);
        idle(0);
        assertTrue(player.mediaPlayer.getCurrentPosition() < position);

        // dragging the progress bar, as the SeekBar reports it
        player.progressListener.onStartTrackingTouch(player.progressBar);
        // SeekBar.setProgress called from code reports fromUser as false, so the drag's own
        // report, with true, is sent by hand between the start and stop of tracking.
        player.progressBar.setProgress(30000);
        player.progressListener.onProgressChanged(player.progressBar, 30000, true);
        player.progressListener.onStopTrackingTouch(player.progressBar);
        idle(0);
        // Releasing the bar seeks to exactly the dragged value.
        assertEquals(30000, player.mediaPlayer.getCurrentPosition());

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Called after the level is set to 5, so the activity takes up that level before the drag.
        player.setupVolume();
        // A drag down near the right edge, from a quarter of the height to near the bottom, turns
        // the music volume down.
        scroll(player, width - 20, height / 4f, width - 20, height - 20);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 5);

        Settings.System.putInt(player.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        // In the same way, the activity takes up the brightness of 100 before the drag.
        player.setupBrightness();
        // A drag up near the left edge raises brightness, both in the system setting and in the
        // window.
        scroll(player, 20, height - 20, 20, height / 4f);
        assertTrue(Settings.System.getInt(player.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) > 100);
        // The window attribute is a fraction of full brightness, so the setting of 100 on the 0 to
        // 255 scale is 100/255, about 0.39.
        assertTrue(player.getWindow().getAttributes().screenBrightness > 100 / 255f);
    }

    @Test
    public void aTapTogglesTheControlsWhichHideByThemselves() {
        VideoPlayerActivity player = TestVideos.play(cameraByName(0));
        // The controls show at launch and hide on their own within two seconds; each tap then
        // toggles them.
        assertEquals(View.VISIBLE, player.videoControlLayout.getVisibility());
        idle(2000);
        assertEquals(View.GONE, player.videoControlLayout.getVisibility());
        tap(player);
        assertEquals(View.VISIBLE, player.videoControlLayout.getVisibility());
        tap(player);
        assertEquals(View.GONE, player.videoControlLayout.getVisibility());
    }

    @Test
    public void lockIgnoresBackUntilTheLockIconIsTapped() {
        VideoPlayerActivity player = TestVideos.play(cameraByName(0));
        // Locking hides the controls; while locked, back does not close the player and a tap shows
        // only the lock icon.
        player.lockButton.performClick();
        assertEquals(View.GONE, player.videoControlLayout.getVisibility());
        player.onBackPressed();
        assertFalse(player.isFinishing());
        tap(player);
        assertEquals(View.GONE, player.videoControlLayout.getVisibility());
        assertEquals(View.VISIBLE, player.lockedIcon.getVisibility());

        // Tapping the lock icon unlocks and brings back the controls, and after that back closes
        // the player.
        player.lockedIcon.performClick();
        assertEquals(View.VISIBLE, player.videoControlLayout.getVisibility());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void rotateTogglesPortraitAndLandscape() {
        VideoPlayerActivity player = TestVideos.play(cameraByName(0));
        // Each press flips the requested orientation: portrait first, then sensor landscape.
        player.rotateButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        player.rotateButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test
    public void screenshotSavesAPngAndItsPreviewShares() throws Exception {
        VideoPlayerActivity player = TestVideos.play(cameraByName(0));
        idle(1000);
        // a file where the folder should be: nothing is saved, announced or registered
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VR Video Player");
        // An empty file at the folder's path blocks creating the folder, so the save fails with a
        // toast and nothing reaches mediaStore.images.
        folder.getParentFile().mkdirs();
        folder.createNewFile();
        player.screenshotButton.performClick();
        assertEquals("Image Not Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(mediaStore.images.isEmpty());
        // Deleted so that the second press can create the real folder.
        folder.delete();

        player.screenshotButton.performClick();
        File[] shots = folder.listFiles();
        assertEquals(1, shots.length);
        // The file name begins with the video's name, Beach.mp4.
        assertTrue(shots[0].getName().startsWith("Beach.mp4"));
        byte[] png = Files.readAllBytes(shots[0].toPath());
        // Every PNG file begins with the byte 0x89 followed by the letters PNG, so byte 1 is 'P'.
        assertEquals('P', png[1]);
        // The saved file is also registered in the media store under its full path.
        assertEquals(shots[0].getPath(), mediaStore.images.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertEquals(View.VISIBLE, player.screenshotPreview.getVisibility());

        // Tapping the preview opens a dialog whose share button starts a chooser wrapping an
        // ACTION_SEND intent.
        player.screenshotPreview.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ddShare).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // After cancel, the video is playing and the preview is hidden.
        dialog.findViewById(R.id.ddCancelText).performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(View.GONE, player.screenshotPreview.getVisibility());
    }

    @Test
    public void subtitlesTurnOnWithAnSrtBesideTheVideo() throws Exception {
        // One cue, Hello from 1 s to 2 s, written to Beach.srt beside Camera/Beach.mp4 before the
        // player opens.
        Files.write(new File(tmp.getRoot(), "Camera/Beach.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes());
        VideoPlayerActivity player = TestVideos.play(cameraByName(0));
        player.subtitleButton.performClick();
        assertTrue(player.subtitlesOn);
        assertEquals(R.drawable.ic_sub_on, icon(player.subtitleButton));
        assertEquals(View.VISIBLE, player.subtitleText.getVisibility());

        // Birthday.mp4 has no .srt beside it, so pressing the button there ends with subtitles
        // off, the off icon and the not-found toast.
        player.nextButton.performClick();
        player.subtitleButton.performClick();
        assertEquals("Subtitle Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(player.subtitlesOn);
        assertEquals(R.drawable.ic_sub_off, icon(player.subtitleButton));
    }

    // Robolectric's MediaPlayer keeps no scaling mode: this checks that both items go through
    @Test
    public void cropAndDefaultKeepThePlayerPlaying() {
        VideoPlayerActivity player = TestVideos.play(cameraByName(0));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_crop));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_default));
        assertTrue(player.mediaPlayer.isPlaying());
    }

    @Test
    public void backSavesThePositionAndTheNextStartResumesThere() {
        VideoPlayerActivity player = TestVideos.play(cameraByName(1));
        // Five seconds into Birthday.mp4, back saves the position in my_prefs under video_duration
        // and closes the player.
        idle(5000);
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Mode 0 is Context.MODE_PRIVATE, and the default of 0 makes the check below fail if
        // nothing was saved.
        int saved = player.getSharedPreferences("my_prefs", 0).getInt("video_duration", 0);
        assertTrue(saved >= 5000);

        // Opening the same video again resumes at exactly the saved position, while Concert.mp4
        // below starts at 0, so the saved position applies only to its own video.
        VideoPlayerActivity again = TestVideos.play(cameraByName(1));
        idle(0);
        assertEquals(saved, again.mediaPlayer.getCurrentPosition());
        // another video starts at its beginning
        VideoPlayerActivity other = TestVideos.play(cameraByName(2));
        idle(0);
        assertEquals(0, other.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void leavingTheAppSavesThePositionAndComingBackResumesThere() {
        // Built by hand rather than with TestVideos.play, so the lifecycle can be driven step by
        // step; setup() runs create, start and resume, and the surface is created after that.
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, cameraByName(1)).setup();
        VideoPlayerActivity player = controller.get();
        TestVideos.createSurface(player.surfaceView);
        idle(5000);
        // Locked before leaving, which decides what happens on the way back.
        player.lockButton.performClick();
        // Pausing and stopping store isPaused as true and the current position, which is at least
        // 5000 ms.
        controller.pause().stop();
        SharedPreferences prefs = controller.get().getSharedPreferences("my_prefs", 0);
        assertTrue(prefs.getBoolean("isPaused", false));
        int saved = prefs.getInt("video_duration", 0);
        assertTrue(saved >= 5000);

        // Coming back while locked does not resume in place: the activity finishes, and the intent
        // it starts is replayed below.
        controller.restart().start().resume();
        assertTrue(player.isFinishing());
        // the locked player goes with its activity, and so do its self-posting runnables
        controller.pause().stop().destroy();
        // Destroying the activity releases its player, leaving the field null, and removes both
        // hide runnables from their handlers.
        assertNull(player.mediaPlayer);
        assertFalse(player.controlsHandler.hasCallbacks(player.controlsHideRunnable));
        assertFalse(player.lockHandler.hasCallbacks(player.lockHideRunnable));

        // The started intent brings up a fresh player, which plays Birthday.mp4 again from the
        // saved position once its surface exists.
        VideoPlayerActivity again = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
        // This tap comes while no surface exists yet and must be handled without failing the test.
        tap(again); // before its surface exists
        TestVideos.createSurface(again.surfaceView);
        idle(0);
        assertEquals("Birthday.mp4", TestVideos.playing(again.mediaPlayer));
        assertEquals(saved, again.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void withoutWriteSettingsAccessThePlayerWaits() {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the write-settings app op to errored for this app's uid, so the app has no
        // write-settings access.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, cameraByName(0)).setup();
        VideoPlayerActivity player = controller.get();
        TestVideos.createSurface(player.surfaceView);
        // Without access, the player only asks for it with a toast and leaves the video unplayed,
        // even though a surface exists.
        assertEquals("Please, allow permissions to continue", ShadowToast.getTextOfLatestToast());
        assertFalse(player.mediaPlayer.isPlaying());
        // back before access is granted closes the player
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Destroying releases the player here too, although nothing played.
        controller.destroy();
        assertNull(player.mediaPlayer);
    }

    @Test
    public void modeButtonOpensVrModeOnTheSameVideo() {
        VideoPlayerActivity player = TestVideos.play(cameraByName(2));
        // The mode button hands the same folder, sort order and position to VideoVRActivity,
        // stores mode 1 in my_prefs and closes the player.
        player.modeButton.performClick();
        Intent vr = shadowOf(player).getNextStartedActivity();
        assertEquals(VideoVRActivity.class.getName(), vr.getComponent().getClassName());
        assertEquals("Camera", vr.getStringExtra("folder_name"));
        assertEquals(1, vr.getIntExtra("sort_val", 0));
        assertEquals(2, vr.getIntExtra("position", 0));
        assertEquals(1, player.getSharedPreferences("my_prefs", 0).getInt("mode", 0));
        assertTrue(player.isFinishing());
    }
}
