/*
 * Tests the video list screens. ListsVideoActivity shows one folder in one of four orders, and
 * SelectVideoActivity shows a section. Before each test, scan fills the database with the five
 * TestVideos rows. Each screen is built from an intent with the same extras the app sends. The
 * tests check the row order, length text, ads, cursor closing and the empty-section message. They
 * also check that a tap opens the player on the same video of the same sorted list.
 */
package com.lorvaria.vrvideoplayer.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.TimeFormatter;
import com.facebook.ads.InterstitialAd;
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
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoListsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MediaStoreProvider mediaStore;

    @Before
    public void setUp() throws Exception {
        // scan runs MainActivity once, so every test starts with the five rows in the database.
        mediaStore = TestVideos.scan(tmp.getRoot());
    }

    static ListsVideoActivity openFolder(String folder, int sort) {
        // "folder" and "sort_value" are the extras FolderAdapter sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListsVideoActivity.class).putExtra("folder", folder).putExtra("sort_value", sort);
        return Robolectric.buildActivity(ListsVideoActivity.class, intent).setup().get();
    }

    static SelectVideoActivity openSection(int value) {
        // Values 1 to 4 are all, recent, movies and other.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectVideoActivity.class).putExtra("name", "Section").putExtra("value", value);
        return Robolectric.buildActivity(SelectVideoActivity.class, intent).setup().get();
    }

    // Picks an order from the menu, then opens the list again as the restart does
    static ListsVideoActivity sortBy(int item) {
        ListsVideoActivity list = openFolder("Camera", 1);
        list.onOptionsItemSelected(new RoboMenuItem(item));
        assertTrue(list.isFinishing());
        Intent restart = shadowOf(list).getNextStartedActivity();
        // Picking an order finishes the screen and restarts it with the new sort value; the
        // restart intent is built here into the screen being checked.
        return Robolectric.buildActivity(ListsVideoActivity.class, restart).setup().get();
    }

    static RecyclerView list(View activity) {
        return activity.findViewById(R.id.ddVideoList);
    }

    @Test
    public void eachMenuItemGivesTheOrderItNames() {
        // The expected orders follow from the sizes, lengths and dates set in TestVideos.install.
        assertEquals(Arrays.asList("Beach.mp4", "Birthday.mp4", "Concert.mp4", "Dog.mp4"),
                TestVideos.rowNames(list(sortBy(R.id.action_name).getWindow().getDecorView())));
        assertEquals(Arrays.asList("Dog.mp4", "Beach.mp4", "Concert.mp4", "Birthday.mp4"),
                TestVideos.rowNames(list(sortBy(R.id.action_size).getWindow().getDecorView())));
        assertEquals(Arrays.asList("Birthday.mp4", "Dog.mp4", "Beach.mp4", "Concert.mp4"),
                TestVideos.rowNames(list(sortBy(R.id.action_length).getWindow().getDecorView())));
        assertEquals(Arrays.asList("Birthday.mp4", "Concert.mp4", "Beach.mp4", "Dog.mp4"),
                TestVideos.rowNames(list(sortBy(R.id.action_date).getWindow().getDecorView())));
    }

    @Test
    public void folderListShowsLengthsAndItsUpArrowGoesBack() {
        ListsVideoActivity activity = openFolder("Camera", 1);
        assertEquals("Camera", activity.getSupportActionBar().getTitle());
        View row = list(activity.getWindow().getDecorView()).findViewHolderForAdapterPosition(1).itemView;
        // Row 1 in name order is Birthday: 3725000 ms gives "1:02:05".
        assertEquals("1:02:05", ((TextView) row.findViewById(R.id.ddVideoLength)).getText().toString());

        TestVideos.tapUpArrow(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialShowsWhenOneLoads() {
        // Each fillNextLoad makes only the next ad load succeed, so the first screen shows no
        // interstitial.
        assertFalse(openFolder("Camera", 1).interstitialAd.isShown());
        InterstitialAd.fillNextLoad();
        assertTrue(openFolder("Camera", 1).interstitialAd.isShown());
        InterstitialAd.fillNextLoad();
        assertTrue(openSection(1).interstitialAd.isShown());
    }

    @Test
    public void sectionsListTheirVideos() {
        assertEquals(Arrays.asList("Beach.mp4", "Birthday.mp4", "Concert.mp4", "Dog.mp4", "Trailer.mp4"),
                TestVideos.rowNames(list(openSection(1).getWindow().getDecorView())));
        // Newest first: Trailer (4 days), Birthday (3), Concert (2), Beach (1), Dog (0).
        assertEquals(Arrays.asList("Trailer.mp4", "Birthday.mp4", "Concert.mp4", "Beach.mp4", "Dog.mp4"),
                TestVideos.rowNames(list(openSection(2).getWindow().getDecorView())));
        assertEquals(Arrays.asList("Trailer.mp4"), TestVideos.rowNames(list(openSection(3).getWindow().getDecorView())));
        // Section 4 holds the four videos outside Movies.
        assertEquals(4, list(openSection(4).getWindow().getDecorView()).getAdapter().getItemCount());
        assertEquals(View.GONE, openSection(3).findViewById(R.id.ddNoVideos).getVisibility());
    }

    @Test
    public void leavingASectionClosesItsCursor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectVideoActivity.class).putExtra("value", 1);
        // destroy runs after setup, and the section's cursor c must be closed by then.
        SelectVideoActivity section = Robolectric.buildActivity(SelectVideoActivity.class, intent).setup().destroy().get();
        assertTrue(section.c.isClosed());
    }

    @Test
    public void emptySectionShowsItsMessage() {
        // the Movies video is gone at the next scan
        mediaStore.videos.remove(4);
        // Scans again, so the database no longer holds the Movies video.
        Robolectric.buildActivity(MainActivity.class).setup();
        TextView message = openSection(3).findViewById(R.id.ddNoVideos);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Sorry! You don't have any videos in this section.", message.getText().toString());
    }

    // A tap on the third row opens the player on that video, and next plays the list's fourth
    static void tapThirdThenNext(View listScreen, String third, String fourth) {
        RecyclerView list = list(listScreen);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), tap.getComponent().getClassName());
        VideoPlayerActivity player = TestVideos.play(tap);
        assertEquals(third, TestVideos.playing(player.mediaPlayer));
        player.nextButton.performClick();
        assertEquals(fourth, TestVideos.playing(player.mediaPlayer));
    }

    @Test
    public void tapOpensThePlayerOnThatVideoOfTheSameList() {
        // By length the order is Birthday, Dog, Beach, Concert. The player rebuilds that order
        // from sort_val, so the third row is Beach and next plays Concert.
        tapThirdThenNext(sortBy(R.id.action_length).getWindow().getDecorView(), "Beach.mp4", "Concert.mp4");
        // By date the order is Trailer, Birthday, Concert, Beach, Dog, so the third row is Concert
        // and the fourth is Beach.
        tapThirdThenNext(openSection(2).getWindow().getDecorView(), "Concert.mp4", "Beach.mp4");
    }

    @Test
    public void formatTimeGivesMinutesAndHours() {
        // Fractions of a second are dropped, and the hour field appears only from 3600000 ms on.
        assertEquals("00:00", TimeFormatter.formatTime(999));
        assertEquals("01:05", TimeFormatter.formatTime(65000));
        assertEquals("59:59", TimeFormatter.formatTime(3599999));
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
        assertEquals("1:02:05", TimeFormatter.formatTime(3725000));
    }
}
