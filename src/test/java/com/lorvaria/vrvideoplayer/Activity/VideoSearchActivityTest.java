/*
 * Robolectric tests open VideoSearchActivity with an ACTION_SEARCH intent whose query is the typed
 * text. They check the title, the rows it lists from the videos scanned into a fresh temporary
 * folder, and the message shown when nothing matches. They also check that the search field of the
 * home, folder and section screens sends its text here, and that the suggestions the search
 * manager asks for match names regardless of case. VideoListsTest's helpers open the other screens
 * and tap the rows.
 */
package com.lorvaria.vrvideoplayer.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.lorvaria.vrvideoplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoSearchActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Only the scan matters here; the returned provider is not kept.
        TestVideos.scan(tmp.getRoot());
    }

    static VideoSearchActivity search(String query) {
        // The query travels in SearchManager.QUERY, the same way a search field sends it.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), VideoSearchActivity.class)
                .putExtra(SearchManager.QUERY, query);
        // setup() runs the activity up to resume, and the checks read its results straight after.
        return Robolectric.buildActivity(VideoSearchActivity.class, intent).setup().get();
    }

    @Test
    public void searchListsTheMatchingVideosWhateverTheCase() {
        // R matches Birthday, Concert and Trailer in any case, while Beach and Dog contain no r;
        // Trailer.mp4 is not one of the four Camera videos, so the search covers every folder.
        VideoSearchActivity results = search("R");
        // The title keeps the query as it was typed.
        assertEquals("Search Result For R", results.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Birthday.mp4", "Concert.mp4", "Trailer.mp4"),
                TestVideos.rowNames((RecyclerView) results.findViewById(R.id.ddVideoList)));
        assertEquals(View.GONE, results.findViewById(R.id.ddNoVideos).getVisibility());
    }

    @Test
    public void searchWithNoMatchSaysSo() {
        VideoSearchActivity results = search("zzz");
        TextView message = results.findViewById(R.id.ddNoVideos);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Whoops! We couldn't find anything for 'zzz'.", message.getText().toString());
        // With no match, the list gets no adapter at all rather than an empty one.
        assertNull(((RecyclerView) results.findViewById(R.id.ddVideoList)).getAdapter());
    }

    @Test
    public void tapOnAResultPlaysThatVideo() {
        // A lowercase r gives the same three rows, so the third one is Trailer.mp4.
        VideoListsTest.tapThirdThenNext(search("r").getWindow().getDecorView(), "Trailer.mp4", "Trailer.mp4");
    }

    // The search field of each screen sends the typed text to VideoSearchActivity
    static void submit(android.app.Activity screen) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.ddToolbar)).getMenu();
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The second argument submits the query, as pressing search on the keyboard would.
        searchView.setQuery("bir", true);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, sent.getAction());
        assertEquals(VideoSearchActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("bir", sent.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void searchFieldsOpenTheSearchScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        submit(home);
        submit(VideoListsTest.openFolder("Camera", 1));
        submit(VideoListsTest.openSection(1));
    }

    @Test
    public void suggestionsGiveTheMatchingNames() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchManager searchManager = (SearchManager) home.getSystemService(SearchManager.class);
        // as the search field asks for them while typing
        Cursor suggestions = ReflectionHelpers.callInstanceMethod(searchManager, "getSuggestions",
                ClassParameter.from(SearchableInfo.class, searchManager.getSearchableInfo(home.getComponentName())),
                ClassParameter.from(String.class, "CON"));
        suggestions.moveToFirst();
        // An uppercase CON matches only Concert.mp4, and the same name fills the query column, so
        // choosing the suggestion searches for that full name.
        assertEquals(1, suggestions.getCount());
        assertEquals("Concert.mp4", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("Concert.mp4", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
    }
}
