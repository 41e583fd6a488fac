/*
 * Plays one video at a time from a list read out of VideoDatabase, drawing it with MediaPlayer on
 * a SurfaceView and layering touch controls over it. onCreate goes fullscreen, asks for a native
 * ad and adds the SurfaceView. surfaceCreated then builds the player and, once changing system
 * settings is allowed, calls startPlayback, which binds views, opens the list cursor, starts the
 * video, restores a saved position and wires every control. The handlers and their hide runnables,
 * videoCursor, position and the "my_prefs" preferences are shared by the listeners and the
 * lifecycle methods, and playbackReady tells those methods whether startPlayback has run. Seeking,
 * brightness and volume gestures all feed one small info overlay, which a 500 ms runnable hides
 * again.
 */
package com.lorvaria.vrvideoplayer.Activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TimeFormatter;
import com.VideoDatabase;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.lorvaria.vrvideoplayer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Acts as its own SurfaceHolder callback, so the surface's lifetime drives when the player is
 * created, and as its own ad listener, so onAdLoaded fills adContainer.
 */
public class VideoPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback, AdListener {

    Toolbar toolbar;
    LinearLayout videoControlLayout, controlsLayout, brightnessLayout;
    TextView nameText, startTimeText, endTimeText, progressInfoText, subtitleText ;
    SeekBar progressBar,brightnessBar,volumeBar;
    ImageView playPauseButton, lockButton, lockedIcon, prevButton, nextButton;
    ImageView screenshotButton, screenshotPreview, modeButton, rotateButton, infoIcon, subtitleButton;
    /**
     * videoPath and videoName come from the cursor row at position. folderName and sortValue come
     * from the intent and are passed on to the VR activity and to the preferences.
     */
    String videoPath, videoName, folderName;
    VideoDatabase database;
    /**
     * Rows of the current list, read by the column names "path", "name", "length" and "video_id".
     * position indexes into it.
     */
    Cursor videoCursor;
    /**
     * Each handler posts only its own runnable: progress updates, subtitle clearing, the info
     * overlay, controls auto-hide and the lock icon. They are created in startPlayback's setup
     * steps, so they are null before it runs.
     */
    Handler progressHandler, subtitleClearHandler, infoHandler,controlsHandler, lockHandler ;
    /**
     * Carries timed-text cues to subtitleText. It is recreated on each setupSubtitles call.
     */
    private Handler subtitleUiHandler ;
    Runnable subtitleClearRunnable, controlsHideRunnable, infoHideRunnable, lockHideRunnable;
    SharedPreferences prefs;
    /**
     * Reassigned each time preferences are written, always on the same "my_prefs" file.
     */
    SharedPreferences.Editor prefsEditor;
    GestureDetector gestureDetector;
    MediaPlayer mediaPlayer;
    AudioManager audioManager;
    SurfaceView surfaceView;
    FrameLayout videoFrame;
    SeekBar.OnSeekBarChangeListener progressListener,brightnessListener,volumeListener;
    /**
     * True once startPlayback has run. It guards onPause, onResume, onTouchEvent and what
     * onDestroy releases.
     */
    boolean playbackReady;
    /**
     * Set by onPause and read by onResume, which restarts the activity. startPlayback loads it
     * from the "isPaused" preference and clears it once the saved position is applied.
     */
    boolean paused = false;
    /**
     * controlsHidden follows the overlay for onSingleTapUp's toggle. locked blocks back, gestures
     * and taps, except on lockedIcon. portrait records the rotate button's last choice and starts
     * false.
     */
    boolean infoShowing, controlsHidden, locked = false, portrait;
    /**
     * Appended to screenshot file names, and raised only after a successful save.
     */
    int screenshotCount = 0;
    int sortValue;
    int position;
    /**
     * Brightness on the system 0..255 scale. The brightness listener keeps it at 10 or more.
     */
    int brightness;
	/**
	 * Scratch value for the next bar position in onFling.
	 */
	private int tempValue;
    /**
     * Shown while paused and hidden while playing, by the play/pause button.
     */
    LinearLayout adContainer;
    private NativeAd nativeAd;

    /**
     * Whether the user asked for subtitles. setupSubtitles, play/pause and onPause read it, and
     * playCurrentVideo resets it for each new video.
     */
    boolean subtitlesOn = false;
    
    /**
     * Refreshes the seek bar and both time labels once a second. It reposts itself
     * unconditionally, so it runs until a caller removes it. The mode button, onPause,
     * onBackPressed and onDestroy remove it, and the seek bar restarts it at once.
     */
    Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            // A duration of 0 or less means nothing is prepared yet, so only the reschedule
            // happens.
            if (mediaPlayer.getDuration() > 0) {

                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                startTimeText.setText(TimeFormatter.formatTime(mediaPlayer.getCurrentPosition()));
                // The end label counts down. With a duration of 90000 ms and a position of 30000
                // ms it shows a minus sign before the formatted 60000 ms.
                endTimeText.setText("-" + TimeFormatter.formatTime(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));

            }

            progressHandler.postDelayed(progressRunnable, 1000);

        }

    };

    /**
     * Wires the previous and next buttons. Both restart the 2 s auto-hide so the controls stay up
     * after a press, and both move position within videoCursor and hand off to playCurrentVideo.
     */
    private void setupNavigationButtons(){

        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                controlsHandler.removeCallbacks(controlsHideRunnable);
                controlsHandler.postDelayed(controlsHideRunnable, 2000);

                // The seek bar holds milliseconds, so past 2.5 s previous restarts the current
                // video. At 4000 ms it seeks to 0, while at 1000 ms with position 3 it plays entry
                // 2. At position 0 and under 2.5 s only a toast appears.
                if (progressBar.getProgress() >= 2500) {

                    mediaPlayer.seekTo(0);

                } else if (position != 0) {

                    position--;
                    playCurrentVideo();

                } else {

                    Toast.makeText(VideoPlayerActivity.this, "First Video",Toast.LENGTH_SHORT).show();

                }

            }

        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                controlsHandler.removeCallbacks(controlsHideRunnable);
                controlsHandler.postDelayed(controlsHideRunnable, 2000);

                // The last index is count minus one. With 5 videos, position 4 shows the toast
                // instead of advancing.
                if (position < videoCursor.getCount() - 1) {

                    position++;
                    playCurrentVideo();

                } else {

                    Toast.makeText(VideoPlayerActivity.this, "Last Video",
                            Toast.LENGTH_SHORT).show();

                }

            }

        });

    }

    /**
     * Wires the screenshot button and its preview. The one-slot array lets the click handlers
     * replace the captured frame, since a captured local must be final. playCurrentVideo calls
     * this again, which makes a new retriever for the new path and replaces both click listeners.
     */
    private void setupScreenshot() {

        final Bitmap[] frames = new Bitmap[1];

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The retriever is bound to the path current at setup time, so captures follow the video
        // that was playing when this last ran.
        retriever.setDataSource(videoPath);

        screenshotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The permission prompt is asynchronous and the capture goes on at once. If the
                // write then fails, the catch below reports it.
                if (ContextCompat.checkSelfPermission(VideoPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                }

                // Playback pauses and the controls close, so the preview shows over a still
                // picture. The preview dialog's cancel action resumes playback.
                mediaPlayer.pause();

                // getFrameAtTime takes microseconds, hence the factor 1000: 12345 ms becomes
                // 12345000 µs. OPTION_CLOSEST_SYNC returns the nearest sync frame, which may lie a
                // little before or after that time.
                frames[0] = retriever.getFrameAtTime(mediaPlayer.getCurrentPosition() * 1000L,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                playPauseButton.setImageResource(R.drawable.dd_play_circle);
                videoControlLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);

                // Screenshots go to a "VR Video Player" folder under the public Pictures
                // directory. mkdirs leaves an existing folder as it is.
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "VR Video Player");
                folder.mkdirs();
                // The name is the video name, the current epoch milliseconds and the counter, then
                // ".png", so repeated shots of one video get distinct names.
                final File file = new File(folder, videoName + Calendar.getInstance().getTimeInMillis() + screenshotCount + ".png");

                try {

                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    frames[0].compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    // Nothing was saved, so there is no file to announce or to register.
                    e.printStackTrace();
                    Toast.makeText(VideoPlayerActivity.this, "Image Not Saved", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reached only after the file was written and closed.
                screenshotCount++;
                screenshotPreview.setVisibility(View.VISIBLE);
                screenshotPreview.setImageBitmap(frames[0]);
                Toast.makeText(VideoPlayerActivity.this, "Image Saved to Pictures Folder",Toast.LENGTH_SHORT).show();
                // Registers the saved file in the MediaStore images table by its absolute path, so
                // gallery apps list it.
                ContentValues image = new ContentValues();
                image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                image.put(MediaStore.Images.Media.DATA, String.valueOf(file));
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

            }

        });

        screenshotPreview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog shows the last captured frame with share and cancel actions, on a
                // transparent window background.
                final Dialog dialogScreenshot = new Dialog(VideoPlayerActivity.this);
                dialogScreenshot.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogScreenshot.setContentView(R.layout.dialog_screenshot);
                dialogScreenshot.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ImageView ddImageView = (ImageView) dialogScreenshot.findViewById(R.id.ddImageView);
                ddImageView.setImageBitmap(frames[0]);
                TextView ddCancelText = (TextView) dialogScreenshot.findViewById(R.id.ddCancelText);
                TextView ddShare = (TextView) dialogScreenshot.findViewById(R.id.ddShare);
                ddShare.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // insertImage stores the bitmap as a further MediaStore image and returns
                        // its content URI as a string. The share intent carries that URI as
                        // EXTRA_STREAM.
                        String path = MediaStore.Images.Media.insertImage(
                                getContentResolver(), frames[0], "VR Video Player", null);
                        Uri screenshotUri = Uri.parse(path);

                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, "- via VR Video Player");
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                        sharingIntent.setType("image/png");
                        startActivity(Intent.createChooser(sharingIntent,"Share Image Using:"));
                        // Only the preview thumbnail is hidden here. The dialog stays open until
                        // cancel.
                        screenshotPreview.setVisibility(View.GONE);
                    }
                });

                ddCancelText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Cancel closes the dialog, hides the thumbnail and resumes playback with
                        // the pause icon.
                        dialogScreenshot.dismiss();
                        screenshotPreview.setVisibility(View.GONE);
                        mediaPlayer.start();
                        playPauseButton.setImageResource(R.drawable.dd_pause_circle);

                    }

                });

                dialogScreenshot.show();

            }

        });

    }

    /**
     * Asks for read and write storage access with request code 0, the same code the write-settings
     * screen uses. The rationale branch calls the platform's Activity.requestPermissions directly,
     * hence the API 23 target. The other branch goes through ActivityCompat.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(VideoPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        } else {
            ActivityCompat.requestPermissions(VideoPlayerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Switches to VideoVRActivity on the same list entry. The progress loop is stopped first, and
     * the folder, sort value and position travel as extras. "mode" is stored as 1 in "my_prefs"
     * before the new activity starts.
     */
    private void setupModeButton() {

        modeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                progressHandler.removeCallbacks(progressRunnable);
                // finish only marks this activity for ending, so the startActivity call below
                // still runs.
                finish();
                Intent mode = new Intent(VideoPlayerActivity.this,VideoVRActivity.class);
                mode.putExtra("folder_name", folderName);
                mode.putExtra("sort_val", sortValue);
                mode.putExtra("position", position);

                prefsEditor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
                prefsEditor.putInt("mode", 1);
                prefsEditor.apply();

                startActivity(mode);

            }

        });

    }

    /**
     * Creates the handler and the runnable that hide the info icon, the info text and both side
     * bars and clear infoShowing. This runs last in startPlayback. The volume and brightness
     * listeners refer to infoHandler, but they only run on later input.
     */
    private void setupInfoHandler() {

        infoHandler = new Handler();
        infoHideRunnable = new Runnable() {

            @Override
            public void run() {

                infoIcon.setVisibility(View.GONE);
                progressInfoText.setVisibility(View.GONE);
                volumeBar.setVisibility(View.GONE);
                brightnessBar.setVisibility(View.GONE);
                infoShowing = false;

            }

        };

    }

    /**
     * Returns the index of the first track whose type equals mediaTrackType, or -1. For tracks
     * [video, audio, timed text] and the timed-text type it returns 2. Below Jelly Bean no
     * comparison is made, so the result is -1.
     */
    private int findTrackIndex(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        for (int i = 0; i < trackInfo.length; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (trackInfo[i].getTrackType() == mediaTrackType) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Opens the system screen where the user lets this package change system settings. The
     * brightness listener needs this because it writes SCREEN_BRIGHTNESS. The two-argument
     * startActivityForResult reaches this class's three-argument override with request code 0.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettings() {

        startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), 0);

    }

    /**
     * Looks up every overlay view and installs the toolbar as the action bar. It must run before
     * loadVideoInfo, which writes to nameText and endTimeText.
     */
    private void bindViews(){
        toolbar = (Toolbar) findViewById(R.id.ddToolbar);
        videoControlLayout = (LinearLayout) findViewById(R.id.ddVideoControl);
        controlsLayout = (LinearLayout) findViewById(R.id.ddControls);
        brightnessLayout = (LinearLayout) findViewById(R.id.ddBrightnessLayout);

        progressBar = (SeekBar) findViewById(R.id.ddSeekBar);
        brightnessBar = (SeekBar) findViewById(R.id.ddSeekBright);
        volumeBar = (SeekBar) findViewById(R.id.ddSeekVolume);

        nameText = (TextView) findViewById(R.id.ddName);
        startTimeText = (TextView) findViewById(R.id.ddStartTime);
        endTimeText = (TextView) findViewById(R.id.ddEndTime);
        subtitleText = (TextView) findViewById(R.id.ddSubTitleText);
        progressInfoText = (TextView) findViewById(R.id.ddProgressInfo);

        playPauseButton = (ImageView) findViewById(R.id.ddImgPlay);
        lockButton = (ImageView) findViewById(R.id.ddImgLock);
        lockedIcon = (ImageView) findViewById(R.id.ddLocked);
        prevButton = (ImageView) findViewById(R.id.ddImgPre);
        nextButton = (ImageView) findViewById(R.id.ddImgNext);
        screenshotButton = (ImageView) findViewById(R.id.ddScreenShot);
        screenshotPreview = (ImageView) findViewById(R.id.ddSSPreview);
        modeButton = (ImageView) findViewById(R.id.ddVideoMode);
        rotateButton = (ImageView) findViewById(R.id.ddImgRotation);
        infoIcon = (ImageView) findViewById(R.id.ddVideoInfo);
        subtitleButton =(ImageView) findViewById(R.id.ddSubTitle);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's up arrow goes through onBackPressed, so the lock check and the
                // position saving there apply to it too.
                onBackPressed();
            }
        });
    }

    /**
     * Reads the folder, sort value and position from the launching intent, opens the database and
     * picks the query. It then moves the cursor to position and shows that row's name and stored
     * length. The database and cursor stay open for the activity's life.
     */
    private void loadVideoInfo(){

        Intent intent = getIntent();
        folderName = intent.getStringExtra("folder_name");
        sortValue = intent.getIntExtra("sort_val", 1);
        // Missing extras give sort value 1 and position 0.
        position = intent.getIntExtra("position", 0);

        database = new VideoDatabase(this);
        database.open();
        // Sort values 1..4 list one folder and 5..8 the sections. Any other value, such as the
        // search's 9, lists the videos whose names match folderName. The intent default is 1.
        if (sortValue == 1) {
            videoCursor = database.getVideosByFolder(folderName);
        } else if (sortValue == 2) {
            videoCursor = database.getVideosBySize(folderName);
        } else if (sortValue == 3) {
            videoCursor = database.getVideosByLength(folderName);
        } else if (sortValue == 4) {
            videoCursor = database.getVideosByDate(folderName);
        } else if (sortValue == 5) {
            videoCursor = database.queryAll();
        } else if (sortValue == 6) {
            videoCursor = database.queryRecent();
        } else if (sortValue == 7) {
            videoCursor = database.queryMovies();
        } else if (sortValue == 8) {
            videoCursor = database.queryOther();
        } else {
            videoCursor = database.searchVideos(folderName);
        }

        // Every later read of path, name and length comes from this row. playCurrentVideo moves
        // the same cursor for other entries.
        videoCursor.moveToPosition(position);
        videoPath = videoCursor.getString(videoCursor.getColumnIndex("path"));
        videoName = videoCursor.getString(videoCursor.getColumnIndex("name"));
        nameText.setText(videoCursor.getString(videoCursor.getColumnIndex("name")));
        // The end time first comes from the stored "length" column. progressRunnable replaces it
        // with the remaining time once a duration is known.
        endTimeText.setText(TimeFormatter.formatTime(videoCursor.getLong(videoCursor.getColumnIndex("length"))));

    }

    /**
     * Applies subtitlesOn to the player, on Jelly Bean and later. It reinstalls the toggle
     * listener, then either loads a sidecar .srt file and listens for cues, or hides the text and
     * detaches the listener. The toggle flips the flag and calls this method again, and the
     * play/pause button calls it on every press.
     */
    private void setupSubtitles() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            subtitleUiHandler = new Handler();

            subtitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (subtitlesOn) {
                        subtitleButton.setImageResource(R.drawable.ic_sub_off);
                        subtitlesOn = false;
                        setupSubtitles();
                    } else {
                        subtitleButton.setImageResource(R.drawable.ic_sub_on);
                        subtitlesOn = true;
                        setupSubtitles();
                    }
                }
            });
            if (subtitlesOn) {
                subtitleText.setVisibility(View.VISIBLE);
                // Two spaces keep the text view visible but blank until the first cue arrives.
                subtitleText.setText("  ");

                // the subtitle file sits next to the video with an .srt extension
                int indexOfExt = videoPath.lastIndexOf(".");
                String subtitlePath=null;
                // For "/sdcard/Movies/trip.mp4" the subtitle path is "/sdcard/Movies/trip.srt".
                // The last dot is used, so "a.b.mp4" gives "a.b.srt".
                if (indexOfExt > -1) {
                    subtitlePath = videoPath.substring(0, indexOfExt) + ".srt";
                }
                File file = new File(subtitlePath);
                if (file.exists()) {
                    try {
                        // The .srt is added as an extra timed-text source. It must then be
                        // selected as a track before the player emits its cues.
                        mediaPlayer.addTimedTextSource(subtitlePath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                        int textTrackIndex = findTrackIndex(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, mediaPlayer.getTrackInfo());
                        if (textTrackIndex >= 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mediaPlayer.selectTrack(textTrackIndex);
                            }
                        } else {
                            Log.w("test", "Cannot find text track!");
                        }
                        // Each cue is shown through subtitleUiHandler and rendered as HTML, so
                        // markup in the .srt file is applied rather than printed.
                        mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                            @Override
                            public void onTimedText(final MediaPlayer mp, final TimedText text) {
                                if (text != null) {
                                    subtitleUiHandler.post(new Runnable() {
                                        public void run() {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                subtitleText.setText(Html.fromHtml(text.getText()));

                                                // Each cue restarts a 5 s timer that blanks the
                                                // text, so a cue with no successor does not stay on
                                                // screen.
                                                subtitleClearHandler.removeCallbacks(subtitleClearRunnable);
                                                subtitleClearHandler.postDelayed(subtitleClearRunnable, 5000);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception e) {
                        // On a load or selection failure the text is hidden and the listener
                        // removed, while subtitlesOn and the button icon stay on.
                        Toast.makeText(this, "Exception Subtitle Not Found", Toast.LENGTH_SHORT).show();
                        subtitleText.setVisibility(View.GONE);
                        mediaPlayer.setOnTimedTextListener(null);
                    }
                } else {
                    // With no .srt beside the video, the flag and the icon revert to off, so the
                    // next toggle tries again from off.
                    Toast.makeText(this, "Subtitle Not Found", Toast.LENGTH_SHORT).show();
                    subtitleText.setVisibility(View.GONE);
                    subtitlesOn=false;
                    subtitleButton.setImageResource(R.drawable.ic_sub_off);
                    mediaPlayer.setOnTimedTextListener(null);
                }
            } else {
                subtitleText.setVisibility(View.GONE);
                mediaPlayer.setOnTimedTextListener(null);
            }
        }
    }

    /**
     * Once the player is prepared, sets the seek bar's range to the duration in milliseconds, so
     * bar progress and player positions share a unit. On completion it plays the next entry, or
     * stops and finishes after the last one: with 3 videos, the end of position 2 finishes the
     * activity.
     */
    private void setupPlayerListeners() {

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                progressBar.setMax(mediaPlayer.getDuration());

            }

        });

        // Keeps the display awake while the video plays.
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (position < videoCursor.getCount() - 1) {

                    position++;
                    playCurrentVideo();

                } else {

                    mediaPlayer.stop();
                    finish();

                }

            }

        });

    }

    /**
     * controlsHideRunnable hides the control bar and toolbar and reposts itself every 1000 ms.
     * Once it fires, the controls are hidden again each second until some action removes it and
     * schedules a new delay. The first hide comes 2 s after playback starts. subtitleClearRunnable
     * blanks the subtitle text when the 5 s cue timeout ends.
     */
    private void setupControlsAutoHide() {

        controlsHandler = new Handler();
        controlsHideRunnable = new Runnable() {

            @Override
            public void run() {

                videoControlLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                controlsHidden = true;
                controlsHandler.postDelayed(this, 1000);

            }

        };

        controlsHandler.postDelayed(controlsHideRunnable, 2000);

        subtitleClearHandler = new Handler();
        subtitleClearRunnable = new Runnable() {

            @Override
            public void run() {
                subtitleText.setText(" ");
            }

        };

    }

    /**
     * Makes the seek bar drive the player. A touch seeks and restarts the progress loop at once.
     * Dragging seeks on every change, hides the controls, shows the target time and detaches the
     * subtitle listener. Releasing seeks to the final value, updates both labels, reattaches
     * subtitles, shows the controls and restarts the 2 s hide timer.
     */
    private void setupProgressBar() {

        progressListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Cue delivery resumes after the drag whether or not subtitles are on. The
                    // listener body is the same as in setupSubtitles.
                    mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                        @Override
                        public void onTimedText(final MediaPlayer mp, final TimedText text) {
                            if (text != null) {
                                subtitleUiHandler.post(new Runnable() {
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            subtitleText.setText(Html.fromHtml(text.getText()));

                                            subtitleClearHandler.removeCallbacks(subtitleClearRunnable);
                                            subtitleClearHandler.postDelayed(subtitleClearRunnable, 5000);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }

                progressInfoText.setVisibility(View.GONE);
                mediaPlayer.seekTo(seekBar.getProgress());
                startTimeText.setText(TimeFormatter.formatTime(mediaPlayer.getCurrentPosition()));
                endTimeText.setText("-" + TimeFormatter.formatTime(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
                controlsHandler.removeCallbacks(controlsHideRunnable);
                controlsHandler.postDelayed(controlsHideRunnable, 2000);
                progressHandler.removeCallbacks(progressRunnable);
                // Delay 0 runs the progress loop on the next turn of the message queue, so the
                // labels and the bar catch up without waiting a second.
                progressHandler.postDelayed(progressRunnable, 0);
                controlsLayout.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                mediaPlayer.seekTo(seekBar.getProgress());
                progressHandler.removeCallbacks(progressRunnable);
                progressHandler.postDelayed(progressRunnable, 0);

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user seek. The updates from progressRunnable report fromUser
                // as false.
                if (fromUser) {

                    mediaPlayer.seekTo(progress);
                    controlsHandler.removeCallbacks(controlsHideRunnable);
                    // INVISIBLE keeps the controls' space in the layout while they are hidden,
                    // unlike the GONE used for the toolbar.
                    controlsLayout.setVisibility(View.INVISIBLE);
                    toolbar.setVisibility(View.GONE);
                    progressInfoText.setVisibility(View.VISIBLE);
                    progressInfoText.setText("Time "
                            + TimeFormatter.formatTime(mediaPlayer.getCurrentPosition()));
                    // A placeholder while cue delivery is off. The release step reattaches the
                    // listener.
                    subtitleText.setText("..");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mediaPlayer.setOnTimedTextListener(null);
                    }

                }

            }

        };

        progressBar.setOnSeekBarChangeListener(progressListener);

    }

    /**
     * Toggles between sensor landscape and fixed portrait. portrait starts false, so the first
     * press goes to portrait. The hide timer is removed without being posted again, so the
     * controls stay until another action reschedules it.
     */
    private void setupRotation() {
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlsHandler.removeCallbacks(controlsHideRunnable);

                if (portrait) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    portrait = false;
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    portrait = true;
                }

            }
        });
    }

    /**
     * Toggles playback. Each press first reapplies the subtitle state through setupSubtitles and
     * restarts the 2 s hide timer. Pausing shows the ad container and stops cue delivery. Playing
     * hides the ads and, with subtitles on, seeks to the bar's position and reattaches the cue
     * listener before start.
     */
    private void setupPlayPause() {

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupSubtitles();
                controlsHandler.removeCallbacks(controlsHideRunnable);
                controlsHandler.postDelayed(controlsHideRunnable, 2000);

                if (mediaPlayer.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.dd_play_circle);
                    mediaPlayer.pause();
                    adContainer.setVisibility(View.VISIBLE);

                    if (subtitlesOn) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mediaPlayer.setOnTimedTextListener(null);
                        }
                    }
                } else {
                    adContainer.setVisibility(View.GONE);
                    playPauseButton.setImageResource(R.drawable.dd_pause_circle);
                    if (subtitlesOn) {
                        // The bar holds milliseconds, so seeking to its progress puts the player
                        // where the bar shows.
                        mediaPlayer.seekTo(progressBar.getProgress());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                                @Override
                                public void onTimedText(final MediaPlayer mp, final TimedText text) {
                                    if (text != null) {
                                        subtitleUiHandler.post(new Runnable() {
                                            public void run() {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                    subtitleText.setText(Html.fromHtml(text.getText()));

                                                    subtitleClearHandler.removeCallbacks(subtitleClearRunnable);
                                                    subtitleClearHandler.postDelayed(subtitleClearRunnable, 5000);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                    mediaPlayer.start();
                }
            }

        });

    }

    /**
     * Lock mode hides the controls and sets locked, which onBackPressed, the gestures and single
     * taps respect. lockedIcon is the only way out: tapping it shows the controls, restarts the
     * hide timer and clears locked. lockHideRunnable hides the icon and reposts itself every 1.5
     * s, and each lock-related touch pushes it 1.5 s later.
     */
    private void setupLock() {
        lockHandler = new Handler();
        lockHideRunnable = new Runnable() {
            @Override
            public void run() {
                lockedIcon.setVisibility(View.GONE);
                lockHandler.postDelayed(this, 1500);
            }
        };

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoControlLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                lockedIcon.setVisibility(View.VISIBLE);
                lockHandler.removeCallbacks(lockHideRunnable);
                lockHandler.postDelayed(lockHideRunnable, 1500);
                locked = true;
            }
        });

        lockedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockedIcon.setVisibility(View.GONE);
                videoControlLayout.setVisibility(View.VISIBLE);
                controlsHandler.removeCallbacks(controlsHideRunnable);
                controlsHandler.postDelayed(controlsHideRunnable, 2000);
                toolbar.setVisibility(View.VISIBLE);
                locked = false;
            }
        });
    }

    /**
     * Requests a native ad with the placement ID from the string resources. This activity is the
     * listener, so the result arrives in onAdLoaded or onError.
     */
    protected void loadNativeAd() {
        nativeAd = new NativeAd(this, getResources().getString(R.string.fb_native));
        nativeAd.setAdListener(this);
        nativeAd.loadAd();


    }

    /**
     * Prepares and starts the video at the cursor row, then wires every control. Both callers set
     * playbackReady once it returns. The views and the cursor must be ready before the player, and
     * the player before the listeners that use it. A failure to open or prepare only shows a
     * toast, and the setup steps still run.
     */
    public void startPlayback() {

        gestureDetector = new GestureDetector(this, new GestureHandler());
        bindViews();
        loadVideoInfo();

        progressHandler = new Handler();

        try {

            mediaPlayer.setDataSource(videoPath);
            // Audio goes to the music stream, the same stream that the volume bar and the gestures
            // change.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare blocks until the source can play, so calling start right after it is valid.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (Exception e) {

            Toast.makeText(this, "Media Player Error", Toast.LENGTH_SHORT).show();

        }

        // The first progress refresh comes one second after start.
        progressHandler.postDelayed(progressRunnable, 1000);

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        paused = prefs.getBoolean("isPaused", false);
        
        // Restores the position and subtitle state saved by onPause or onBackPressed, when they
        // were saved for this video: "vid_path" still names the last video played. The in-memory
        // flag is cleared here.
        if (paused && videoPath.equals(prefs.getString("vid_path", null))) {
            // video_duration holds a position in milliseconds, not a length.
            mediaPlayer.seekTo(prefs.getInt("video_duration", 0));
            paused = false;
            // Only onPause writes the subtitle flag, so a back press leaves the previously stored
            // value in place.
            if(prefs.getBoolean("subtitle", false))
            {
            	subtitleButton.setImageResource(R.drawable.ic_sub_on);
            	subtitlesOn = true;
            }
        }

        mediaPlayer.setScreenOnWhilePlaying(true);
        setupSubtitles();
        setupPlayerListeners();
        setupControlsAutoHide();
        setupProgressBar();
        // Records the current entry, including "vid_path", which the restore check above compares
        // on the next start.
        savePlaybackState();
        setupScreenshot();
        setupVolume();
        setupBrightness();
        setupRotation();
        setupPlayPause();
        setupLock();
        setupNavigationButtons();
        setupModeButton();
        setupInfoHandler();
        // Taps on the control bar itself only push the auto-hide 2 s further.
        videoControlLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                controlsHandler.removeCallbacks(controlsHideRunnable);
                controlsHandler.postDelayed(controlsHideRunnable, 2000);
            }
        });

    }

    /**
     * Loads the entry at position into the same player. reset returns the player to the idle
     * state, which allows setDataSource again. It then saves the entry, rebinds the screenshot
     * retriever to the new path and turns subtitles off for the new video.
     */
    public void playCurrentVideo() {
        videoCursor.moveToPosition(position);
        videoPath = videoCursor.getString(videoCursor.getColumnIndex("path"));
        nameText.setText(videoCursor.getString(videoCursor.getColumnIndex("name")));
        endTimeText.setText(TimeFormatter.formatTime(videoCursor.getLong(videoCursor.getColumnIndex("length"))));
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            playPauseButton.setImageResource(R.drawable.dd_pause_circle);
        } catch (Exception e) {
            // On failure the stack trace is logged, and the labels already show the new entry.
            e.printStackTrace();
        }

        // savePlaybackState also refreshes videoName, which screenshot file names use.
        savePlaybackState();
        setupScreenshot();

        subtitleText.setVisibility(View.GONE);
        subtitleButton.setImageResource(R.drawable.ic_sub_off);
        subtitlesOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mediaPlayer.setOnTimedTextListener(null);
        }
    }

    /**
     * Writes the current entry to "my_prefs": its video_id, name, folder, sort value, position and
     * path, plus "firsttime" as true. onPause and onBackPressed write the playback position and
     * pause state instead. apply updates memory at once and writes to disk in the background.
     */
    public void savePlaybackState() {

    	prefsEditor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
        prefsEditor.putLong("id", videoCursor.getLong(videoCursor.getColumnIndex("video_id")));
        videoName = videoCursor.getString(videoCursor.getColumnIndex("name"));
        prefsEditor.putString("name", videoName);
        prefsEditor.putBoolean("firsttime", true);
        prefsEditor.putString("folder_name", folderName);
        prefsEditor.putInt("sort_value", sortValue);
        prefsEditor.putInt("position", position);
        prefsEditor.putString("vid_path", videoPath);
        prefsEditor.apply();
    }

    /**
     * Sets the brightness bar to the 0..255 range of the system setting and starts it at the
     * current system brightness. The progress is set before the listener is attached, so no
     * callback runs before infoHandler exists. The listener raises any value under 10 to 10:
     * progress 5 gives 10, and 128 stays 128.
     */
    public void setupBrightness(){
        brightnessBar.setMax(255);
        brightnessBar.setKeyProgressIncrement(1);
        try {
            brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            // the last known brightness value is kept
        }
        brightnessBar.setProgress(brightness);

        brightnessListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The overlay goes 500 ms after release, and the controls hide 2 s after release.
                infoHandler.removeCallbacks(infoHideRunnable);
                infoHandler.postDelayed(infoHideRunnable, 500);
                controlsHandler.removeCallbacks(controlsHideRunnable);
                controlsHandler.postDelayed(controlsHideRunnable, 2000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                controlsHandler.removeCallbacks(controlsHideRunnable);
                if (progress < 10) {
                    brightness = 10;
                } else {
                    brightness = progress;
                }

                // Only calls marked as from the user write the system setting, and the gestures
                // pass true to reach this. The window brightness below changes either way.
                if (fromUser) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                }
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // The window attribute takes a fraction: 128 gives 128/255, about 0.50.
                lp.screenBrightness = brightness / (float) 255;
                getWindow().setAttributes(lp);
                progressInfoText.setVisibility(View.VISIBLE);
                infoIcon.setVisibility(View.VISIBLE);
                // The label shows a tenth of the raw progress, so 128 reads 12 and full brightness
                // reads 25.
                progressInfoText.setText(progress / 10 + "");

                brightnessBar.setVisibility(View.VISIBLE);

                volumeBar.setVisibility(View.GONE);
                infoIcon.setImageResource(R.drawable.ic_brightness);

                // The pending hide is cancelled while the value changes. Release, or the gesture
                // code, reposts it.
                infoHandler.removeCallbacks(infoHideRunnable);

            }

        };

        brightnessBar.setOnSeekBarChangeListener(brightnessListener);

    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    /**
     * Fills the inflated layout from nativeAd's title, body, icon, social context and call to
     * action, and attaches its media view. adContainer is only shown while playback is paused.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        // Inflate the ad layout into the ad container
        LayoutInflater inflater = LayoutInflater.from(VideoPlayerActivity.this);
        LinearLayout nativeAdContainer = (LinearLayout) inflater.inflate(
                R.layout.item_data, adContainer, false);
        adContainer.addView(nativeAdContainer);

        ImageView nativeAdIcon = (ImageView) nativeAdContainer.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) nativeAdContainer.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = (TextView) nativeAdContainer.findViewById(R.id.native_ad_body);
        MediaView nativeAdMedia = (MediaView) nativeAdContainer.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) nativeAdContainer
                .findViewById(R.id.native_ad_social_context);
        Button nativeAdCallToAction = (Button) nativeAdContainer
                .findViewById(R.id.native_ad_call_to_action);

        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());

        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
        nativeAd.getAdCoverImage();

        nativeAdMedia.setNativeAd(nativeAd);

        // Get the ad choices icon and add it to your layout
        AdChoicesView adChoicesView = new AdChoicesView(VideoPlayerActivity.this,
                nativeAd, true);
        nativeAdContainer.addView(adChoicesView, 0);

        // Register the whole ad layout for clicks
        nativeAd.registerViewForInteraction(nativeAdContainer);
    }

    @Override
    public void onBackPressed() {

        // While locked, back is ignored entirely. Before playback has started there is no
        // position to save, and onDestroy releases the player.
        if (!locked) {

            // super finishes the activity first. The player state is still read below, before the
            // player is released.
            super.onBackPressed();

            if (playbackReady && mediaPlayer != null) {
                progressHandler.removeCallbacks(progressRunnable);
	
                prefsEditor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
                // Stores the position and isPaused, so the next start of the same path resumes
                // there.
                prefsEditor.putInt("video_duration", mediaPlayer.getCurrentPosition());
                prefsEditor.putBoolean("isPaused", true);
                prefsEditor.apply();
                // The surface is detached before the player is stopped and released. Setting
                // mediaPlayer to null tells onDestroy there is nothing left to release.
                videoFrame.removeView(surfaceView);
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;

            }

        }
        // System.gc only suggests a collection to the runtime.
        System.gc();
    }

    /**
     * Goes fullscreen with sticky immersive flags, requests the ad, and adds a SurfaceView whose
     * callback is this activity. All playback work waits for surfaceCreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow()
                .getDecorView()
                .setSystemUiVisibility((View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));

        setContentView(R.layout.activity_videoview);

        adContainer = (LinearLayout) findViewById(R.id.native_ad_container);

        loadNativeAd();
        System.gc();

        videoFrame = (FrameLayout) findViewById(R.id.ddFrame);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        surfaceView.getHolder().setKeepScreenOn(true);
        surfaceView.requestFocus();
        videoFrame.setKeepScreenOn(true);
        // Adding the view to the frame leads to surfaceCreated once the surface exists.
        videoFrame.addView(surfaceView);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_videoview, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mediaPlayer is already null if onBackPressed released it, so the player is not
        // released twice. A locked player is released too.
        if (mediaPlayer != null) {
            videoFrame.removeView(surfaceView);
            // Before startPlayback the player has no video, nothing to stop and no progress loop.
            if (playbackReady) {
                progressHandler.removeCallbacks(progressRunnable);

                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The controls, lock and info runnables and the video list live as long as the activity.
        if (playbackReady) {
            controlsHandler.removeCallbacks(controlsHideRunnable);
            lockHandler.removeCallbacks(lockHideRunnable);
            infoHandler.removeCallbacks(infoHideRunnable);
            videoCursor.close();
            database.close();
        }
        System.gc();
    }

    /**
     * Ad errors are ignored, so adContainer simply stays empty.
     */
    @Override
    public void onError(Ad ad, AdError error) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    /**
     * The two menu items switch the scaling between crop-to-fill and fit, each time pushing the
     * auto-hide 2 s out. Other items fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_crop:

                controlsHandler.removeCallbacks(controlsHideRunnable);
                controlsHandler.postDelayed(controlsHideRunnable, 2000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                }

                break;

            case R.id.action_default:

                controlsHandler.removeCallbacks(controlsHideRunnable);
                controlsHandler.postDelayed(controlsHideRunnable, 2000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                }
                break;


        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Pauses playback and saves the position, the pause flag and the subtitle flag, stopping the
     * progress loop and cue delivery. The paused field set here makes onResume restart the
     * activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (playbackReady && mediaPlayer != null) {
            progressHandler.removeCallbacks(progressRunnable);
        	
            if (subtitlesOn) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mediaPlayer.setOnTimedTextListener(null);
                }
            }
            // For example, a pause at 65000 ms stores 65000 as "video_duration".
            int seek = mediaPlayer.getCurrentPosition();
            paused = true;

         	prefsEditor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
            prefsEditor.putInt("video_duration", seek);
            prefsEditor.putBoolean("isPaused", paused);
            prefsEditor.putBoolean("subtitle", subtitlesOn);
            prefsEditor.apply();
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.dd_play_circle);
        }

    }

    /**
     * After a pause, restarts the activity with its original intent and the current position. The
     * new instance's startPlayback finds isPaused and the same path, seeks to the saved position
     * and restores subtitles.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (playbackReady) {
            if (paused) {
                progressHandler.removeCallbacks(progressRunnable);
                Intent backIntent = getIntent();
                finish();
                // position may have moved through next, previous or completion since launch, so
                // the extra is updated before the intent is reused.
                backIntent.putExtra("position", position);
                startActivity(backIntent);
            }
        }
        System.gc();
    }

    /**
     * gestureDetector is created in startPlayback, so touches before then only reach the default
     * handling.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event)
    {
		if (playbackReady) {
	        gestureDetector.onTouchEvent(event);
	    }
		return super.onTouchEvent(event);
    }

    /**
     * Turns touches on the screen into control actions. A tap shows or hides the controls, a
     * horizontal drag or fling seeks, and a vertical drag or fling changes brightness on the left
     * half and volume on the right. While locked, taps and vertical moves only flash the lock
     * icon, and horizontal moves do nothing.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (locked) {

                lockedIcon.setVisibility(View.VISIBLE);
                lockHandler.removeCallbacks(lockHideRunnable);
                lockHandler.postDelayed(lockHideRunnable, 1500);

            } else {

                controlsHandler.removeCallbacks(controlsHideRunnable);
                // Whichever way the toggle goes, the next automatic hide is 3 s away.
                controlsHandler.postDelayed(controlsHideRunnable, 3000);

                if (controlsHidden) {

                    videoControlLayout.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.VISIBLE);
                    controlsHidden = false;

                } else {

                    videoControlLayout.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    controlsHidden = true;

                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Reapplies the low-profile, hidden-navigation and sticky immersive flags on
                    // every unlocked tap.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }

            }

            return true;

        }

        /**
         * Scroll events arrive repeatedly during one drag, with e1 the drag's first touch, so each
         * event applies one step. The dominant axis of the whole drag picks seeking or adjusting.
         * It returns false.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Screen y grows downward, so a diffY above 0 means the finger moved down, which
            // lowers brightness or volume.
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (locked) {
                    // do nothing
                } else {
                    // Only a single finger seeks.
                    if (e2.getPointerCount() == 1) {

                        // Each scroll event seeks by 500 ms: a leftward drag steps back and a
                        // rightward drag steps forward.
                        if (diffX < 0) {

                            mediaPlayer.seekTo(mediaPlayer
                                    .getCurrentPosition() - 500);

                        } else {

                            mediaPlayer.seekTo(mediaPlayer
                                    .getCurrentPosition() + 500);

                        }

                        // The time overlay hides 500 ms after the last scroll step.
                        infoHandler.removeCallbacks(infoHideRunnable);
                        infoIcon.setVisibility(View.GONE);
                        progressInfoText.setVisibility(View.VISIBLE);
                        progressInfoText.setText("Time : "
                                + TimeFormatter.formatTime(mediaPlayer.getCurrentPosition()));
                        infoHandler.postDelayed(infoHideRunnable, 500);
                    }

                }
            } else {
                if (locked) {
                    lockedIcon.setVisibility(View.VISIBLE);
                    lockHandler.removeCallbacks(lockHideRunnable);
                    lockHandler.postDelayed(lockHideRunnable, 1500);
                } else {
                    if (diffY > 0) {
                        // The left half of the frame controls brightness and the right half
                        // controls volume.
                        if (e2.getX() < videoFrame.getWidth() / 2) {

                            brightnessBar.setVisibility(View.VISIBLE);
                            volumeBar.setVisibility(View.GONE);
                            if (brightnessBar.getProgress() > 0) {

                                // The step is 10 on the 0..255 scale. setProgress clamps, so 5
                                // becomes 0. Calling the listener with fromUser true then applies
                                // the value, raised to at least 10.
                                brightnessBar.setProgress(brightnessBar
                                        .getProgress() - 10);
                                infoIcon.setVisibility(View.VISIBLE);
                                infoIcon.setImageResource(R.drawable.ic_brightness);
                    			progressInfoText.setVisibility(View.VISIBLE);
                    			brightnessListener.onProgressChanged(brightnessBar, brightnessBar.getProgress(), true);
                    			progressInfoText.setText(brightnessBar.getProgress() / 10 + "");

                            } else {
                            	infoIcon.setImageResource(R.drawable.ic_brightness);
                    			progressInfoText.setVisibility(View.VISIBLE);
                    			brightnessListener.onProgressChanged(brightnessBar, brightnessBar.getProgress(), true);
                    			progressInfoText.setText(brightnessBar.getProgress() / 10 + "");
                            }

                        } else {

                            volumeBar.setVisibility(View.VISIBLE);
                            brightnessBar.setVisibility(View.GONE);
                            if (volumeBar.getProgress() > 0) {
                                // One bar step is half a volume step. With a bar of 0..30, 20
                                // becomes 19 and the stream goes to 19/2 = 9.
                                volumeBar.setProgress(volumeBar.getProgress() - 1);
                                infoIcon.setVisibility(View.VISIBLE);
                                infoIcon.setImageResource(R.drawable.ic_volume);
                    			progressInfoText.setVisibility(View.VISIBLE);
                    			volumeListener.onProgressChanged(volumeBar, volumeBar.getProgress(), true);
                    			progressInfoText.setText(volumeBar.getProgress() / 2 + "");
                            } else {
                            	infoIcon.setImageResource(R.drawable.ic_volume);
                    			progressInfoText.setVisibility(View.VISIBLE);
                    			volumeListener.onProgressChanged(volumeBar, volumeBar.getProgress(), true);
                    			progressInfoText.setText(volumeBar.getProgress() / 2 + "");
                            }

                        }
                    } else {

                        if (e2.getX() < videoFrame.getWidth() / 2) {

                            brightnessBar.setVisibility(View.VISIBLE);
                            volumeBar.setVisibility(View.GONE);
                            // The bar clamps at its maximum, so 250 plus 10 is set as 255.
                            int curProgress = brightnessBar.getProgress() + 10;
                            if (curProgress <= brightnessBar.getMax() + 10)  {
                                brightnessBar.setProgress(curProgress);
                                infoIcon.setVisibility(View.VISIBLE);
                                infoIcon.setImageResource(R.drawable.ic_brightness);
                    			progressInfoText.setVisibility(View.VISIBLE);
                    			brightnessListener.onProgressChanged(brightnessBar, brightnessBar.getProgress(), true);
                    			progressInfoText.setText(brightnessBar.getProgress() / 10 + "");
                            } else {
                            	infoIcon.setImageResource(R.drawable.ic_brightness);
                    			progressInfoText.setVisibility(View.VISIBLE);
                    			brightnessListener.onProgressChanged(brightnessBar, brightnessBar.getProgress(), true);
                    			progressInfoText.setText(brightnessBar.getProgress() / 10 + "");
                            }

                        } else {

                            volumeBar.setVisibility(View.VISIBLE);
                            brightnessBar.setVisibility(View.GONE);
                            if (volumeBar.getProgress() <= volumeBar.getMax()) {
                                // The bar clamps the increment at its maximum, so at the top the
                                // volume stays where it is.
                                volumeBar.setProgress(volumeBar.getProgress() + 1);
                                infoIcon.setVisibility(View.VISIBLE);
                                infoIcon.setImageResource(R.drawable.ic_volume);
                    			progressInfoText.setVisibility(View.VISIBLE);
                    			volumeListener.onProgressChanged(volumeBar, volumeBar.getProgress(), true);
                    			progressInfoText.setText(volumeBar.getProgress() / 2 + "");
                            } else {
                            	infoIcon.setImageResource(R.drawable.ic_volume);
                    			progressInfoText.setVisibility(View.VISIBLE);
                    			volumeListener.onProgressChanged(volumeBar, volumeBar.getProgress(), true);
                    			progressInfoText.setText(volumeBar.getProgress() / 2 + "");
                            }

                        }

                    }

                    // The overlay hides 500 ms after the last adjustment step.
                    infoHandler.removeCallbacks(infoHideRunnable);
                    infoHandler.postDelayed(infoHideRunnable, 500);
                }

            }

            return false;

        }
        
        /**
         * A fling is one event at the end of a fast swipe, so it applies a larger step than a
         * scroll. A horizontal fling longer than 100 px at over 100 px/s seeks 3000 ms and moves
         * the bar by the same amount. A vertical fling over 50 px at over 50 px/s changes
         * brightness by 10, or volume by 4 bar steps, which is two volume steps. Exceptions are
         * logged and the current handled value is returned.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (locked) {
                                    // do nothing
                    } else {
                                                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                                                                    if (diffX > 0) {
                    
                                                                                    if (mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration()) {
                                                                                                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 3000);
                                                                                                    progressBar.setProgress(progressBar.getProgress() + 3000);
                                                                                    }
                    
                                                                    } else {
                                                                                    if (mediaPlayer.getCurrentPosition() > 0) {
                                                                                                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 3000);
                                                                                                    progressBar.setProgress(progressBar.getProgress() - 3000);
                                                                                    }
                    
                                                                    }
                    
                                                    }
                                                    // handled is true for any unlocked horizontal fling,
                                                    // whether or not it passed the thresholds.
                                                    handled = true;
                    
                                    }
    
                    } else {
                                    if (Math.abs(diffY) > 50 && Math.abs(velocityY) > 50) {
                                                    if (locked) {
                                                                    lockedIcon.setVisibility(View.VISIBLE);
                                                                    lockHandler.removeCallbacks(lockHideRunnable);
                                                                    lockHandler.postDelayed(lockHideRunnable, 1500);
                                                    } else {
                                                                    if (diffY > 0) {
                                                                                    // Unlike onScroll, the half is measured on the
                                                                                    // surface view's width.
                                                                                    if (e2.getX() < surfaceView.getWidth() / 2) {

                                                                                                    brightnessBar.setVisibility(View.VISIBLE);
                                                                                                    if (brightnessBar.getProgress() > 0) {

                                                                                                                    brightnessBar.setProgress(brightnessBar .getProgress() - 10);
                                                                                                                    infoIcon.setVisibility(View.VISIBLE);
                                                                                                                    infoIcon.setImageResource(R.drawable.ic_brightness);
                                                                                                                    progressInfoText.setVisibility(View.VISIBLE);
                                                                                                                    brightnessListener.onProgressChanged(brightnessBar, brightnessBar.getProgress(), true);
                                                                                                                    progressInfoText.setText(brightnessBar.getProgress() / 10 + "");

                                                                                                    } else {
                                                                                                                    infoIcon.setImageResource(R.drawable.ic_brightness);
                                                                                                                    progressInfoText.setVisibility(View.VISIBLE);
                                                                                                                    brightnessListener.onProgressChanged(brightnessBar, brightnessBar.getProgress(), true);
                                                                                                                    progressInfoText.setText(brightnessBar.getProgress() / 10 + "");
                                                                                                    }

                                                                                    } else {

                                                                                                    volumeBar.setVisibility(View.VISIBLE);
                                                                                                    if (volumeBar.getProgress() > 0) {
                                                                                                                    // Four bar steps are two volume steps: bar 20
                                                                                                                    // becomes 16 and the stream 8. At 2 the bar clamps
                                                                                                                    // to 0.
                                                                                                                    volumeBar.setProgress(volumeBar.getProgress() - 4);
                                                                                                                    infoIcon.setVisibility(View.VISIBLE);
                                                                                                                    infoIcon.setImageResource(R.drawable.ic_volume);
                                                                                                                    progressInfoText.setVisibility(View.VISIBLE);
                                                                                                                    volumeListener.onProgressChanged(volumeBar, volumeBar.getProgress(), true);
                                                                                                                    progressInfoText.setText(volumeBar.getProgress() / 2 + "");
                                                                                                    } else {
                                                                                                                    infoIcon.setImageResource(R.drawable.ic_volume);
                                                                                                                    progressInfoText.setVisibility(View.VISIBLE);
                                                                                                                    volumeListener.onProgressChanged(volumeBar, volumeBar.getProgress(), true);
                                                                                                                    progressInfoText.setText(volumeBar.getProgress() / 2 + "");
                                                                                                    }

                                                                                    }
                                                                    } else {

                                                                                    if (e2.getX() < surfaceView.getWidth() / 2) {

                                                                                                    brightnessBar.setVisibility(View.VISIBLE);
                                                                                                    tempValue = brightnessBar.getProgress() + 10;
                                                                                                    // At 255 the sum 265 still passes, and the bar stays
                                                                                                    // at its maximum.
                                                                                                    if (tempValue <= brightnessBar.getMax() + 10)  {
                                                                                                                    brightnessBar.setProgress(tempValue);
                                                                                                                    infoIcon.setVisibility(View.VISIBLE);
                                                                                                                    infoIcon.setImageResource(R.drawable.ic_brightness);
                                                                                                                    progressInfoText.setVisibility(View.VISIBLE);
                                                                                                                    brightnessListener.onProgressChanged(brightnessBar, brightnessBar.getProgress(), true);
                                                                                                                    progressInfoText.setText(brightnessBar.getProgress() / 10 + "");
                                                                                                    } else {
                                                                                                                    infoIcon.setImageResource(R.drawable.ic_brightness);
                                                                                                                    progressInfoText.setVisibility(View.VISIBLE);
                                                                                                                    brightnessListener.onProgressChanged(brightnessBar, brightnessBar.getProgress(), true);
                                                                                                                    progressInfoText.setText(brightnessBar.getProgress() / 10 + "");
                                                                                                    }

                                                                                    } else {

                                                                                                    volumeBar.setVisibility(View.VISIBLE);
                                                                                                    tempValue = volumeBar.getProgress() + 4;
                                                                                                    // With a bar of 0..30, progress 27 gives 31, which
                                                                                                    // passes and is clamped to 30. Progress 28 gives 32,
                                                                                                    // which fails, so the else branch only redisplays
                                                                                                    // the current value.
                                                                                                    if (tempValue <= volumeBar.getMax() + 1) {
                                                                                                                    volumeBar.setProgress(tempValue);
                                                                                                                    infoIcon.setVisibility(View.VISIBLE);
                                                                                                                    infoIcon.setImageResource(R.drawable.ic_volume);
                                                                                                                    progressInfoText.setVisibility(View.VISIBLE);
                                                                                                                    volumeListener.onProgressChanged(volumeBar, volumeBar.getProgress(), true);
                                                                                                                    progressInfoText.setText(volumeBar.getProgress() / 2 + "");
                                                                                                    } else {
                                                                                                                    infoIcon.setImageResource(R.drawable.ic_volume);
                                                                                                                    progressInfoText.setVisibility(View.VISIBLE);
                                                                                                                    volumeListener.onProgressChanged(volumeBar, volumeBar.getProgress(), true);
                                                                                                                    progressInfoText.setText(volumeBar.getProgress() / 2 + "");
                                                                                                    }

                                                                                    }

                                                                    }
                                                    }

                                                    // Reached for locked vertical flings as well, so the
                                                    // overlay hide is rescheduled either way.
                                                    infoHandler.removeCallbacks(infoHideRunnable);
                                                    infoHandler.postDelayed(infoHideRunnable, 500);
                                                    handled = true;

                                    }
                    }
            } catch (Exception e) {
                    e.printStackTrace();
            }
            return handled;
    }

    }

    /**
     * Maps the music stream onto a bar with twice as many steps: a stream maximum of 15 gives a
     * bar of 0..30, and volume 7 starts the bar at 14. The listener halves back, so progress 29
     * sets volume 14. As with brightness, the start value is set before the listener exists.
     */
    public void setupVolume(){

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                * 2);
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 2);

        volumeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                infoHandler.removeCallbacks(infoHideRunnable);
                infoHandler.postDelayed(infoHideRunnable, 500);

                controlsHandler.removeCallbacks(controlsHideRunnable);
                controlsHandler.postDelayed(controlsHideRunnable, 2000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                controlsHandler.removeCallbacks(controlsHideRunnable);
                volumeBar.setVisibility(View.VISIBLE);
                brightnessBar.setVisibility(View.GONE);
                progressInfoText.setVisibility(View.VISIBLE);
                infoIcon.setVisibility(View.VISIBLE);
                progressInfoText.setText(progress / 2 + "");
                infoIcon.setImageResource(R.drawable.ic_volume);
                if (fromUser) {
                    // Flag 0 changes the volume without showing the system volume panel or playing
                    // a sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress / 2, 0);
                }
                infoHandler.removeCallbacks(infoHideRunnable);

            }

        };
        volumeBar.setOnSeekBarChangeListener(volumeListener);
    }
    
    /**
     * Every launch with request code 0 passes through here, including the settings screen from
     * requestWriteSettings. The permission check runs as soon as the launch call returns. If
     * changing system settings is already allowed, playback starts and playbackReady is set.
     * Otherwise a toast asks for it and WRITE_SETTINGS is requested through the runtime permission
     * call.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);

        if (requestCode == 0) {
            if (Settings.System.canWrite(this)) {
                startPlayback();
                playbackReady = true;
            } else {
                Toast.makeText(this, "Please, allow permissions to continue", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_SETTINGS}, 0);

            }

        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The player is created only once the surface exists, since setDisplay needs its holder.
        // A player made for an earlier surface is released first.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceHolder);
        // From Marshmallow on, changing system settings needs the user's explicit grant. Playback
        // waits for it because the brightness listener writes the system brightness.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                startPlayback();
                playbackReady = true;
            } else {
                requestWriteSettings();
                // Without the grant nothing plays, and the lifecycle guards skip their player
                // work.
                playbackReady = false;
            }

        } else {
            startPlayback();
            playbackReady = true;
        }

    }

    /**
     * Nothing is done when the surface goes away. The player is released in onBackPressed or
     * onDestroy.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

}
