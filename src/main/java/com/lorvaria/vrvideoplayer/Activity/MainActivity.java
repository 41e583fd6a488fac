/*
 * Entry screen: scans the device's videos from MediaStore into the local database and lists them
 * by folder. onCreate wires the floating menu, swipe refresh and toolbar, then either scans at
 * once or asks for storage read permission and scans when the grant arrives. Each scan clears the
 * video and suggestion tables, inserts one row per video into each, toggles the not-found labels
 * and attaches the FolderAdapter. Swipe and the refresh menu item rerun the scan after one second.
 * The floating buttons resume the last played video from saved preferences or open
 * SelectVideoActivity sections, and back must be pressed twice within two seconds to leave.
 */
package com.lorvaria.vrvideoplayer.Activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.FolderAdapter;
import com.VideoDatabase;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.lorvaria.vrvideoplayer.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity
{
	public static String websiteUrl = "http://www.appmaker.example/index.html";
	public static String developerStoreUrl = "https://play.google.com/store/apps/developer?id=Example+Developer";

	/**
	 * Created in onCreate and opened again by each loadVideos run; it holds the video and
	 * suggestion tables.
	 */
	VideoDatabase dbHelper;

	/**
	 * Created in onCreate but attached to folderList only by loadVideos, so the list has no
	 * adapter until a scan has run.
	 */
	FolderAdapter folderAdapter;
	ListView folderList;

	SwipeRefreshLayout refreshLayout;
	Handler refreshHandler;

	/**
	 * Stays true for two seconds after a first back press; see onBackPressed.
	 */
	boolean backPressedOnce = false;

	FloatingActionMenu fabMenu;
	FloatingActionButton resumeFab, allVideosFab, moviesFab;

	SharedPreferences prefs;
	/**
	 * Holds the intent built by the resume dialog and is replaced on each resume.
	 */
	private Intent launchIntent;

	// Scanning videos from MediaStore into the database and showing the folder list
	private void loadVideos()
	{
		fabMenu.close(true);

		dbHelper.open();

		// Both tables are emptied first, so every scan rebuilds them from scratch, and a video
		// deleted since the last scan drops out.
		dbHelper.clearTable(dbHelper.videoTable);
		dbHelper.clearTable(dbHelper.suggestTable);

		// Getting info from MediaStore to store in database
		String[] projection = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.DATE_TAKEN,
				MediaStore.Video.Media.SIZE};

		// With no selection and no sort order, every video MediaStore lists on external storage
		// comes back, in provider order.
		Cursor vidCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

		// Both value sets are reused for every row. Each key is put again on every pass, so
		// nothing carries over from the previous video.
		ContentValues cv = new ContentValues();
		ContentValues cv2 = new ContentValues();

		for (int i = 0; i < vidCursor.getCount(); i++)
		{
			vidCursor.moveToPosition(i);
			// Numeric columns such as duration, size and date are also read with getString and
			// stored as text.
			cv.put("name", vidCursor.getString(vidCursor.getColumnIndex(projection[0])));
			cv.put("path", vidCursor.getString(vidCursor.getColumnIndex(projection[1])));
			cv.put("folder", vidCursor.getString(vidCursor.getColumnIndex(projection[2])));
			cv.put("folder_id", vidCursor.getString(vidCursor.getColumnIndex(projection[3])));
			cv.put("video_id", vidCursor.getString(vidCursor.getColumnIndex(projection[4])));

			cv.put("length", vidCursor.getString(vidCursor.getColumnIndex(projection[5])));
			cv.put("resolution", vidCursor.getString(vidCursor.getColumnIndex(projection[6])));
			cv.put("date", vidCursor.getString(vidCursor.getColumnIndex(projection[7])));
			cv.put("size", vidCursor.getString(vidCursor.getColumnIndex(projection[8])));

			// Adding them to databse
			dbHelper.insert(dbHelper.videoTable, cv);

			// The suggestion text and query are both the display name, so picking a suggestion
			// searches for that name.
			cv2.put(SearchManager.SUGGEST_COLUMN_TEXT_1, vidCursor.getString(vidCursor.getColumnIndex(projection[0])));
			cv2.put(SearchManager.SUGGEST_COLUMN_QUERY, vidCursor.getString(vidCursor.getColumnIndex(projection[0])));
			// The scan time in milliseconds is taken per row, so all rows of one scan get nearly
			// the same value.
			cv2.put(SearchManager.EXTRA_DATA_KEY, Calendar.getInstance().getTimeInMillis());

			dbHelper.insert(dbHelper.suggestTable, cv2);
		}

		// With zero rows, both not-found labels are shown, and a scan that finds videos hides them
		// again. The folder adapter is still set after this.
		if (vidCursor.getCount() == 0)
		{
			final TextView notFound1 = (TextView) findViewById(R.id.ddNotFound1);
			final TextView notFound2 = (TextView) findViewById(R.id.ddNoVideos);
			notFound2.setVisibility(View.VISIBLE);
			notFound1.setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.ddNoVideos).setVisibility(View.GONE);
			findViewById(R.id.ddNotFound1).setVisibility(View.GONE);
		}
		// Closed only after its count was read for the labels above.
		vidCursor.close();
		System.out.println(5);
		// Set adapterForFolders
		folderList.setAdapter(folderAdapter);
	}

	// Requesting storage permission -> Must read permission
	@TargetApi(Build.VERSION_CODES.M)
	private void requestStoragePermission()
	{
		// After an earlier denial a rationale is due: it shows as a toast before the request.
		// Request code 1 must match the check in onRequestPermissionsResult.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			Toast.makeText(this, "Allow permissions to continue..", Toast.LENGTH_LONG).show();
		}
		// Requesting READ_EXTERNAL_STORAGE permission
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
	}

	// Resume last video
	private void resumeLastVideo()
	{
		// Getting shared preferences
		prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);

		// Getting last played video details
		final Boolean isResumed = prefs.getBoolean("firsttime", false);

		// The "firsttime" flag defaults to false, so when no video was saved the else branch shows
		// "Video Not Found".
		if (isResumed)
		{
			final long id = prefs.getLong("id", 0);
			prefs.getString("name", "Name Not Found");
			final String videoPath = prefs.getString("vid_path", "No Video Found");
			final String folderName = prefs.getString("folder_name", "No folder name found");

			// Defaults used when a key is missing: sort 1, position 0, mode 0.
			final int sortValue = prefs.getInt("sort_value", 1);
			final int position = prefs.getInt("position", 0);
			final int mode = prefs.getInt("mode", 0);

			ContentResolver crThumb = getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MINI_KIND, options);

			// Asking user if he wants to start this video
			AlertDialog.Builder resumeDialog = new AlertDialog.Builder(this);

			resumeDialog.setMessage("Do you wish to resume your video?");
			resumeDialog.setPositiveButton("Resume", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					fabMenu.close(true);
					// The saved path may point to a file deleted since. A missing "vid_path" key
					// yields the default text, which names no existing file, so the toast is
					// shown.
					File file = new File(videoPath);


					if(!file.exists()){
						Toast.makeText(MainActivity.this, "Video Not Found", Toast.LENGTH_LONG).show();
					}else{
						// Mode 1 opens VideoVRActivity; any other value, including the default 0,
						// opens VideoPlayerActivity. Both get the same three extras, with the key
						// "sort_val" for the sort code.
						if (mode == 1)
						{
							launchIntent = new Intent(MainActivity.this, VideoVRActivity.class);
							launchIntent.putExtra("folder_name", folderName);
							launchIntent.putExtra("sort_val", sortValue);
							launchIntent.putExtra("position", position);

							startActivity(launchIntent);
						}
						else
						{
							launchIntent = new Intent(MainActivity.this, VideoPlayerActivity.class);
							launchIntent.putExtra("folder_name", folderName);
							launchIntent.putExtra("sort_val", sortValue);
							launchIntent.putExtra("position", position);

							startActivity(launchIntent);
						}
					}


				}
			});
			// Cancel does nothing beyond the dialog closing.
			resumeDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{

				}
			});
			resumeDialog.show();

		}
		else
			Toast.makeText(this, "Video Not Found", Toast.LENGTH_LONG).show();
	}

	// Going to AllVideos
	private void showAllVideos()
	{
		fabMenu.close(true);
		Intent i = new Intent(this, SelectVideoActivity.class);
		i.putExtra("name", "All Videos");
		// Section code 1, which SelectVideoActivity maps to queryAll.
		i.putExtra("value", 1);
		startActivity(i);
	}

	// Going to movies
	private void showMovies()
	{
		fabMenu.close(true);
		Intent j = new Intent(this, SelectVideoActivity.class);
		j.putExtra("name", "Movies");
		// Section code 3, which SelectVideoActivity maps to queryMovies.
		j.putExtra("value", 3);
		startActivity(j);
	}

	public void rateApp() {
		// Opens the store's details page for this app's package. If no app handles the URI,
		// startActivity throws ActivityNotFoundException and a toast is shown instead.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
		}
	}

	// Called when back button is pressed twice to exit. After single press, toast is showed
	@Override
	public void onBackPressed()
	{
		// Two presses within two seconds exit. A first press at 0 ms sets the flag and posts a
		// reset at 2000 ms. A second press at 1500 ms then reaches super.onBackPressed, while one
		// at 2500 ms counts as a first press again.
		if (backPressedOnce)
		{
			super.onBackPressed();
		}
		else
		{
			backPressedOnce = true;
			Toast.makeText(this, "Click Again to Exit !!", Toast.LENGTH_SHORT).show();

			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					backPressedOnce = false;
				}
			}, 2000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videomain);

		// FAB initialisation
		fabMenu = (FloatingActionMenu) this.findViewById(R.id.ddFabButton);
		resumeFab = (FloatingActionButton) this.findViewById(R.id.ddItem1);
		allVideosFab = (FloatingActionButton) this.findViewById(R.id.ddItem2);
		moviesFab = (FloatingActionButton) this.findViewById(R.id.ddItem3);

		// The icon is not rotated; the toggle listener below swaps its image instead, shrink when
		// open and expand when closed.
		fabMenu.setIconAnimated(false);
		fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener()
		{
			@Override
			public void onMenuToggle(boolean opened)
			{
				int drawable = opened ? R.drawable.ic_fabshrink : R.drawable.ic_fabexpand;
				fabMenu.getMenuIconView().setImageDrawable(getResources().getDrawable(drawable));
			}
		});

		resumeFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resumeLastVideo();
			}
		});

		allVideosFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAllVideos();
			}
		});

		moviesFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMovies();
			}
		});

		// Swipe refresh listener
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.ddRefresh);
		// loadVideos runs on the main thread inside the delayed runnable. The spinner is therefore
		// turned off just before the scan starts, and the list updates after about one second plus
		// the scan time.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Start refreshing
				refreshLayout.setRefreshing(true);

				// Refresh for 1 second and call loadVideos()
				refreshHandler = new Handler();
				refreshHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Stop refreshing
						refreshLayout.setRefreshing(false);

						loadVideos();
					}
				}, 1000);
			}
		});

		folderList = ((ListView) findViewById(R.id.ddFolderList));

		Toolbar toolbar = (Toolbar) findViewById(R.id.ddToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("VR Player");

		dbHelper = new VideoDatabase(this);
		folderAdapter = new FolderAdapter(this);

		// Check for permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			System.out.println(1);
			// The answer arrives later in onRequestPermissionsResult with request code 1; nothing
			// is loaded until then.
			requestStoragePermission();
		}
		else
		{
			System.out.println(2);
			// Permission is already granted, so the scan runs at once.
			loadVideos();
		}
	}

	// Creating menu on toolbar
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		SearchView.SearchAutoComplete search = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		if (search != null)
			search.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult));

		AutoCompleteTextView searchtxt = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
		try
		{
			// Same reflection on the search box caret as in the list screens; here a failure is
			// printed and the default caret stays.
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(searchtxt, R.drawable.drawable_rectangle);
		} catch (Exception e)
		{
			System.out.println("Exception Search " + e);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			// A menu item with this id repeats the swipe path: spinner on, then after 1000 ms
			// spinner off and loadVideos.
			case R.id.ddRefresh:
				// Start refreshing
				refreshLayout.setRefreshing(true);

				// Refresh for 1 second and call loadVideos()
				refreshHandler = new Handler();
				refreshHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Stop refreshing
						refreshLayout.setRefreshing(false);

						loadVideos();
					}
				}, 1000);
				break;
			case R.id.action_about:
				Intent i = new Intent(this, VideoPlayerAboutActivity.class);
				startActivity(i);
				break;



			case R.id.action_rate:
				rateApp();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// Callback after permission is granted
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Code 1 is the one used by both permission requests in this class.
		if (requestCode == 1)
		{
			// If request is granted, call loadVideos() else show toast and request again
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				loadVideos();
			else
			{
				// An empty grantResults counts as denied. Each denial shows a toast and asks for
				// the permission again, unless the user chose not to be asked again: no rationale
				// is due then, and a new request would be refused at once and end here again.
				Toast.makeText(this, "Allow permissions to continue..", Toast.LENGTH_LONG).show();

				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs after onCreate too, and on each return to this screen. The FolderAdapter is asked
		// to redraw only while storage read permission is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			folderAdapter.notifyDataSetChanged();
	}
}
