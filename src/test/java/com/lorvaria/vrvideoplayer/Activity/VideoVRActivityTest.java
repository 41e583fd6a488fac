/*
 * Robolectric tests enter VideoVRActivity through the player's mode button and create both eye
 * surfaces. They check that the two players show the same video and pause and play together, and
 * that the mode button returns to the player on the same video. They also check that the home
 * screen's resume button opens whichever mode was used last, and that the end of the video closes
 * VR mode.
 */
package com.lorvaria.vrvideoplayer.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoVRActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestVideos.scan(tmp.getRoot());
    }

    // Opens VR mode from the player's mode button, on the third video of Camera by length
    static VideoVRActivity enterVrMode() {
        // Ordering Camera by length puts Beach.mp4 third, at position 2, which every test here
        // expects.
        VideoPlayerActivity player = TestVideos.play(VideoPlayerActivityTest.cameraByName(2).putExtra("sort_val", 3));
        player.modeButton.performClick();
        // The VR activity is built from the intent the mode button started.
        VideoVRActivity vr = Robolectric.buildActivity(VideoVRActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
        TestVideos.createSurface(vr.leftSurface);
        TestVideos.createSurface(vr.rightSurface);
        return vr;
    }

    /**
     * Presses the home screen's resume button, confirms its dialog with the positive button,
     * android.R.id.button1, runs the queued tasks and returns the class the home screen then
     * starts.
     */
    static String resume() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.resumeFab.performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void playsTheSameVideoForEachEye() {
        VideoVRActivity vr = enterVrMode();
        assertEquals("Beach.mp4", TestVideos.playing(vr.leftPlayer));
        assertEquals("Beach.mp4", TestVideos.playing(vr.rightPlayer));
        assertTrue(vr.leftPlayer.isPlaying() && vr.rightPlayer.isPlaying());

        vr.playPauseButton.performClick();
        assertFalse(vr.leftPlayer.isPlaying() || vr.rightPlayer.isPlaying());
        vr.playPauseButton.performClick();
        assertTrue(vr.leftPlayer.isPlaying() && vr.rightPlayer.isPlaying());
    }

    @Test
    public void modeButtonGoesBackToThePlayerAndResumeFollowsTheMode() {
        VideoVRActivity vr = enterVrMode();
        // Right after entering VR, resume reopens VR mode.
        assertEquals(VideoVRActivity.class.getName(), resume());

        vr.modeButton.performClick();
        assertTrue(vr.isFinishing());
        Intent player = shadowOf(vr).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The intent back to the player carries the same sort order, 3, and position, 2, which
        // again play Beach.mp4; after that, resume opens the player.
        assertEquals(3, player.getIntExtra("sort_val", 0));
        assertEquals(2, player.getIntExtra("position", 0));
        assertEquals("Beach.mp4", TestVideos.playing(TestVideos.play(player).mediaPlayer));
        assertEquals(VideoPlayerActivity.class.getName(), resume());
    }

    @Test
    public void theEndOfTheVideoClosesVrMode() {
        VideoVRActivity vr = enterVrMode();
        // 65 s is the whole length of Beach.mp4, 01:05, so its end is reached and VR mode
        // finishes.
        ShadowLooper.idleMainLooper(65000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(vr.isFinishing());
    }
}
