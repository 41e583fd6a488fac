/*
 * Shows the videos that match a query delivered by an ACTION_SEARCH intent. onCreate sets up the
 * toolbar, reads the "query" extra and passes it to showSearchResults. That method opens the
 * database, runs the search, and either binds the returned cursor to a list or shows a not-found
 * message. The database and cursor stay open for the screen's lifetime and are closed in
 * onDestroy.
 */
package com.lorvaria.vrvideoplayer.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.TimeFormatter;
import com.VideoDatabase;
import com.lorvaria.vrvideoplayer.R;

public class VideoSearchActivity extends AppCompatActivity {
    private VideoDatabase videoDatabase;
    private Cursor cu;

    /**
     * The cursor goes to the adapter, so it is kept in a field and closed only in onDestroy.
     */
    private void showSearchResults(String query) {
        videoDatabase = new VideoDatabase(this);
        videoDatabase.open();
        cu = videoDatabase.searchVideos(query);
        if (cu.getCount() > 0) {
            RecyclerView listVideo = (RecyclerView) findViewById(R.id.ddVideoList);
            listVideo.setHasFixedSize(true);
            listVideo.setLayoutManager(new LinearLayoutManager(this));
            listVideo.setItemAnimator(new DefaultItemAnimator());
            listVideo.setAdapter(new TimeFormatter(VideoSearchActivity.this, cu, query, 9));
        } else {
            TextView textView = (TextView) findViewById(R.id.ddNoVideos);
            textView.setText("Whoops! We couldn't find anything for '" + query + "'.");
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a search opened the database; its results are released with the screen.
        if (videoDatabase != null) {
            cu.close();
            // The cursor is closed before the database that produced it.
            videoDatabase.close();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_videosearch);
        Toolbar toolbar = (Toolbar) findViewById(R.id.ddToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Up arrow acts like the back key and finishes this screen.
                VideoSearchActivity.this.onBackPressed();
            }
        });
        Intent intent = getIntent();
        // Any other launch action leaves the title unchanged and never opens the database.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            getSupportActionBar().setTitle("Search Result For " + query);
            showSearchResults(query);
        }
    }
}
