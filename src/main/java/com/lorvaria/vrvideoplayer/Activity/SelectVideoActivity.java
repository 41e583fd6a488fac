/*
 * Shows one section of the video database, chosen by the "value" extra that MainActivity sends
 * along with a "name" used as the title. onCreate starts loading an interstitial ad, sets up the
 * toolbar and opens the database. It then picks a query by the value, shows a message when no rows
 * come back, and sets a TimeFormatter over the cursor as the list's adapter. The cursor and
 * database stay open until onDestroy.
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

public class SelectVideoActivity extends AppCompatActivity
{
	Cursor c;
	VideoDatabase db;
	InterstitialAd interstitialAd;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// As in the folder list, the superclass call closes the screen first, and a loaded ad is
		// shown after it.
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
				// The ad is shown as soon as it loads; load errors are ignored in onError.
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
				SelectVideoActivity.this.onBackPressed();
			}
		});

		db = new VideoDatabase(this);

		RecyclerView listVideo = ((RecyclerView) findViewById(R.id.ddVideoList));

		db.open();

		Intent i = this.getIntent();
		String name = i.getStringExtra("name");
		// A missing extra means 1, all videos.
		int sort = i.getIntExtra("value", 1);
		getSupportActionBar().setTitle(name);
		// Value 1 is all, 2 recent, 3 movies and 4 other; any other value falls back to all.
		if (sort == 1)
			c = db.queryAll();
		else if (sort == 2)
			c = db.queryRecent();
		else if (sort == 3)
			c = db.queryMovies();
		else if (sort == 4)
			c = db.queryOther();
		else
			c = db.queryAll();

		// The adapter is still set with the empty cursor, so the list stays blank under the
		// message.
		if (c.getCount() == 0)
		{
			TextView notFound2 = (TextView) findViewById(R.id.ddNoVideos);
			notFound2.setVisibility(View.VISIBLE);
			notFound2.setText("Sorry! You don't have any videos in this section.");

		}

		listVideo.setHasFixedSize(true);
		listVideo.setLayoutManager(new LinearLayoutManager(this));
		listVideo.setItemAnimator(new DefaultItemAnimator());

		// The adapter gets the section code plus 4, so Movies 3 becomes 7. The folder list passes
		// its sort codes 1 to 4, so for these four sections the codes do not overlap.
		listVideo.setAdapter(new TimeFormatter(this, c, name, sort + 4));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The section's cursor and its database are released with the screen.
		c.close();
		db.close();
	}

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

		// Same caret reflection as the other screens; failures are printed.
		AutoCompleteTextView searchtxt = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);

		try
		{
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(searchtxt, R.drawable.drawable_rectangle);
		} catch (Exception e)
		{
			System.out.println("Exception Search " + e);
		}

		return true;
	}
}
