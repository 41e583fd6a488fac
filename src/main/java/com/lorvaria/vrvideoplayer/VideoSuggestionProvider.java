/*
 * Answers the toolbar SearchView's suggestion queries from the suggestions table. Only query is
 * supported; every write method throws. The helper is created in onCreate, and the database is
 * opened on each query. The typed text arrives as selectionArgs[0].
 */
package com.lorvaria.vrvideoplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.VideoDatabase;

/**
 * Search suggestions for the toolbar's SearchView: the names of the last scan that contain what is
 * typed. searchable.xml passes the typed text as the only selection argument.
 */
public class VideoSuggestionProvider extends ContentProvider
{
	VideoDatabase db;

	@Override
	public boolean onCreate()
	{
		// Creating the helper does not open the database; query does that.
		db = new VideoDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// SQLiteOpenHelper keeps the database it has opened, so calling open on every query reuses
		// the same connection.
		db.open();
		// The returned cursor belongs to the caller, which closes it.
		return db.getSuggestions(selectionArgs[0]);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Suggestions are written only by the app's own database code, never through this
		// provider.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}
}
