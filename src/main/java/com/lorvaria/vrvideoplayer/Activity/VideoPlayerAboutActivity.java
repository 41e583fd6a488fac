/*
 * Shows a static About screen whose toolbar is titled "About" and whose up arrow acts as the back
 * key.
 */
package com.lorvaria.vrvideoplayer.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lorvaria.vrvideoplayer.R;

public class VideoPlayerAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoabout);

        Toolbar toolbar = (Toolbar)this.findViewById( R.id.ddToolbar );
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The arrow calls onBackPressed, which closes this screen just like the back key.
                VideoPlayerAboutActivity.this.onBackPressed();
            }
        });

        getSupportActionBar().setTitle("About");
    }
}
