/*
 * Plays one video twice, side by side, for a VR headset. onCreate looks up the video's path, then
 * closes the database. Both SurfaceViews share one callback, which counts created surfaces and
 * starts playback at the second. Each surface gets its own MediaPlayer on the same file; only the
 * left one has sound. Play/pause acts on both players. Whichever player finishes first, and also
 * back, destroy and the mode button, release both players. The mode button switches to the flat
 * player on the same video and records that choice.
 */
package com.lorvaria.vrvideoplayer.Activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.VideoDatabase;
import com.lorvaria.vrvideoplayer.R;

/**
 * VR mode: plays the video at "position" of the list that "folder_name" and "sort_val" name side
 * by side, once for each eye, on two SurfaceViews with a MediaPlayer each. Both start together
 * once both surfaces exist.
 */
public class VideoVRActivity extends AppCompatActivity {

    SurfaceView leftSurface, rightSurface;
    MediaPlayer leftPlayer, rightPlayer;
    ImageView playPauseButton, modeButton;
    String videoPath, folderName;
    int sortValue, position;
    /**
     * Only the value 2 starts playback; later surfaceCreated calls push the count past 2 and start
     * nothing.
     */
    int surfacesReady = 0;

    private Cursor loadVideoList(VideoDatabase database) {
        // The same list for the same sort value as VideoPlayerActivity.loadVideoInfo
        if (sortValue == 1) {
            // Values 1 to 4 are the orders of one folder, 5 to 8 are the sections, and any other
            // value treats folderName as a search text.
            return database.getVideosByFolder(folderName);
        } else if (sortValue == 2) {
            return database.getVideosBySize(folderName);
        } else if (sortValue == 3) {
            return database.getVideosByLength(folderName);
        } else if (sortValue == 4) {
            return database.getVideosByDate(folderName);
        } else if (sortValue == 5) {
            return database.queryAll();
        } else if (sortValue == 6) {
            return database.queryRecent();
        } else if (sortValue == 7) {
            return database.queryMovies();
        } else if (sortValue == 8) {
            return database.queryOther();
        }
        return database.searchVideos(folderName);
    }

    /**
     * prepare is synchronous, so the player is ready to start when this returns.
     */
    private MediaPlayer preparePlayer(SurfaceHolder holder) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDisplay(holder);
        player.setDataSource(videoPath);
        player.prepare();
        // The first player to reach its end releases both players and closes the screen, so the
        // other eye never plays alone.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                releasePlayers();
                finish();
            }
        });
        return player;
    }

    /**
     * A failure while preparing either player shows a toast, and neither player is started, since
     * both start calls come after both prepares.
     */
    private void startPlayback() {
        try {
            leftPlayer = preparePlayer(leftSurface.getHolder());
            rightPlayer = preparePlayer(rightSurface.getHolder());
            // Only one eye is heard
            rightPlayer.setVolume(0, 0);
            leftPlayer.start();
            rightPlayer.start();
        } catch (Exception e) {
            Toast.makeText(this, "Media Player Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each player is set to null after release, so the second and later calls do nothing. The play
     * button also checks leftPlayer for null.
     */
    void releasePlayers() {
        if (leftPlayer != null) {
            leftPlayer.release();
            leftPlayer = null;
        }
        if (rightPlayer != null) {
            rightPlayer.release();
            rightPlayer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_videovr);

        Intent intent = getIntent();
        folderName = intent.getStringExtra("folder_name");
        // Without extras, this is the first row of sort 1.
        sortValue = intent.getIntExtra("sort_val", 1);
        position = intent.getIntExtra("position", 0);

        VideoDatabase database = new VideoDatabase(this);
        database.open();
        Cursor videoCursor = loadVideoList(database);
        videoCursor.moveToPosition(position);
        // Only the path is kept, so the cursor and database are closed right away.
        videoPath = videoCursor.getString(videoCursor.getColumnIndex("path"));
        videoCursor.close();
        database.close();

        leftSurface = (SurfaceView) findViewById(R.id.ddLeftEye);
        rightSurface = (SurfaceView) findViewById(R.id.ddRightEye);
        SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                surfacesReady++;
                if (surfacesReady == 2) {
                    startPlayback();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        };
        leftSurface.getHolder().addCallback(callback);
        rightSurface.getHolder().addCallback(callback);

        playPauseButton = (ImageView) findViewById(R.id.ddImgPlay);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // leftPlayer is null until both surfaces exist and after release, so taps at those
                // times are ignored.
                if (leftPlayer == null) {
                    return;
                }
                if (leftPlayer.isPlaying()) {
                    leftPlayer.pause();
                    rightPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.dd_play_circle);
                } else {
                    leftPlayer.start();
                    rightPlayer.start();
                    playPauseButton.setImageResource(R.drawable.dd_pause_circle);
                }
            }
        });

        modeButton = (ImageView) findViewById(R.id.ddVideoMode);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 0 is saved so that the home screen's resume opens the flat player; mode 1
                // opens this screen.
                getSharedPreferences("my_prefs", MODE_PRIVATE).edit().putInt("mode", 0).apply();
                Intent mode = new Intent(VideoVRActivity.this, VideoPlayerActivity.class);
                mode.putExtra("folder_name", folderName);
                mode.putExtra("sort_val", sortValue);
                mode.putExtra("position", position);
                // Released before the next screen starts, so two screens never hold players for
                // the same file.
                releasePlayers();
                startActivity(mode);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Released before the screen closes; the later onDestroy call then finds both players
        // null.
        releasePlayers();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayers();
    }
}
