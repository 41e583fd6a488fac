/*
 * Shows the videos of one folder, ordered by a sort code taken from the launching intent. onCreate
 * starts loading an interstitial ad and sets up the toolbar. It then opens the database, picks one
 * of four folder queries by the code, and hands the cursor, folder name and code to a
 * TimeFormatter that becomes the RecyclerView's adapter. The cursor and database stay open for the
 * life of the screen and are closed in onDestroy. Choosing a sort item in the menu restarts the
 * screen with the same intent and a new "sort_value" extra.
 */
package com.lorvaria.vrvideoplayer.Activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.TimeFormatter;
import com.VideoDatabase;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.lorvaria.vrvideoplayer.R;

import java.lang.reflect.Field;

public class ListsVideoActivity extends AppCompatActivity
{
	TimeFormatter videoAdapter;
	Cursor c;
	VideoDatabase db;
	InterstitialAd interstitialAd;
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// The superclass call runs first, which closes the screen by default; the ad is then shown
		// only if its load has completed.
		if (interstitialAd.isAdLoaded())
			interstitialAd.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videolist);
		interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_interestial_id));
		interstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {

			}

			@Override
			public void onAdLoaded(Ad ad) {
				// The ad is shown as soon as it loads, so it can appear over the list right after
				// the screen opens.
				interstitialAd.show();
			}

			@Override
			public void onAdClicked(Ad ad) {

			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {

			}

			@Override
			public void onInterstitialDismissed(Ad ad) {

			}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		});

		// The listener must be set before this call so the result reaches onAdLoaded; a failed
		// load is ignored in onError, and the list works without an ad.
		interstitialAd.loadAd();

		Toolbar toolbar = (Toolbar) this.findViewById(R.id.ddToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The toolbar arrow goes through onBackPressed, so it gets the same ad check as
				// the back key.
				ListsVideoActivity.this.onBackPressed();
			}
		});


		db = new VideoDatabase(this);

		RecyclerView listVideo = ((RecyclerView) findViewById(R.id.ddVideoList));

		db.open();

		Intent i = this.getIntent();
		String folder = i.getStringExtra("folder");
		// Without the extra the code is 1, which selects the plain folder query.
		int sort = i.getIntExtra("sort_value", 1);
		getSupportActionBar().setTitle(folder);
		// Codes 1, 2 and 3 pick the folder, size and length queries; any other value, such as 4
		// from the date item, picks the date query.
		if (sort == 1)
			c = db.getVideosByFolder(folder);
		else if (sort == 2)
			c = db.getVideosBySize(folder);
		else if (sort == 3)
			c = db.getVideosByLength(folder);
		else
			c = db.getVideosByDate(folder);

		listVideo.setHasFixedSize(true);
		listVideo.setLayoutManager(new LinearLayoutManager(this));
		listVideo.setItemAnimator(new DefaultItemAnimator());
		
		videoAdapter = new TimeFormatter(this, c, folder, sort);
		listVideo.setAdapter(videoAdapter);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The list's cursor and its database are released with the screen, a restart for a new
		// order included.
		c.close();
		db.close();
	}

	// Creating menu on toolbar
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_videolist, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		SearchView.SearchAutoComplete search = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		if (search != null)
			search.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult));

		AutoCompleteTextView searchtxt = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
		try
		{
			// Reflection sets the search box's text caret to a drawable. If the field is missing
			// or inaccessible, or searchtxt is null, the exception is swallowed and the default
			// caret stays.
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(searchtxt, R.drawable.drawable_rectangle);
		} catch (Exception e)
		{
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			// Each item becomes the sort code matched in onCreate, from 1 for name to 4 for date.
			case R.id.action_name:
				reloadWithSortOrder(1);
				break;
			case R.id.action_size:
				reloadWithSortOrder(2);
				break;
			case R.id.action_length:
				reloadWithSortOrder(3);
				break;
			case R.id.action_date:
				reloadWithSortOrder(4);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// Re-load activity when order is changed
	private void reloadWithSortOrder(int order)
	{
		// This is the intent that started the screen, so its "folder" extra carries over to the
		// new instance.
		Intent intent = this.getIntent();
		// finish() only schedules the close. This instance's onDestroy later closes its own cursor
		// and database, while the new instance opens its own.
		finish();
		// Replaces the old code. For example, picking size stores 2, so the restarted onCreate
		// runs getVideosBySize.
		intent.putExtra("sort_value", order);
		startActivity(intent);
	}
}
