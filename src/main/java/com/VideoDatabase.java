/*
 * Keeps the app's own SQLite copy of the scanned videos and the search suggestions. open must be
 * called before any other method, because the db field is only set there. Every query goes through
 * the same table with a WHERE clause and its arguments. Names sort ascending without regard to
 * case; size, length and date sort descending. Each query returns a new Cursor that the caller
 * owns and must close.
 */
package com;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

/**
 * The app's own SQLite store: the videos of the last MediaStore scan and the search suggestions
 * made from their names.
 */
public class VideoDatabase extends SQLiteOpenHelper
{
	public static final String videoTable = "videos";
	public static final String suggestTable = "suggestions";

	/**
	 * Null until open is called.
	 */
	SQLiteDatabase db;

	public VideoDatabase(Context context)
	{
		// Schema version 1; onUpgrade does nothing, so a later version number would keep the
		// existing tables unchanged.
		super(context, "videos.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// length, date and size are integers so that they sort as numbers
		db.execSQL("CREATE TABLE " + videoTable + " (name TEXT, path TEXT, folder TEXT, folder_id TEXT, video_id TEXT,"
				+ " length INTEGER, resolution TEXT, date INTEGER, size INTEGER)");
		// The suggestion columns carry the SearchManager column names, so a SearchView can read
		// the cursor directly; _id is the row id that cursor adapters need.
		db.execSQL("CREATE TABLE " + suggestTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT, " + SearchManager.SUGGEST_COLUMN_QUERY + " TEXT, "
				+ SearchManager.EXTRA_DATA_KEY + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public void open()
	{
		db = getWritableDatabase();
	}

	public long insert(String table, ContentValues values)
	{
		return db.insert(table, null, values);
	}

	public void clearTable(String table)
	{
		db.delete(table, null, null);
	}

	/**
	 * A null column list returns every column, so callers read columns by name.
	 */
	private Cursor videos(String where, String[] args, String order)
	{
		return db.query(videoTable, null, where, args, null, null, order);
	}

	// One folder's videos, in the four orders of ListsVideoActivity's menu
	public Cursor getVideosByFolder(String folder)
	{
		return videos("folder = ?", new String[] { folder }, "name COLLATE NOCASE");
	}

	public Cursor getVideosBySize(String folder)
	{
		return videos("folder = ?", new String[] { folder }, "size DESC");
	}

	public Cursor getVideosByLength(String folder)
	{
		return videos("folder = ?", new String[] { folder }, "length DESC");
	}

	public Cursor getVideosByDate(String folder)
	{
		return videos("folder = ?", new String[] { folder }, "date DESC");
	}

	// The sections of SelectVideoActivity
	public Cursor queryAll()
	{
		return videos(null, null, "name COLLATE NOCASE");
	}

	public Cursor queryRecent()
	{
		return videos(null, null, "date DESC");
	}

	public Cursor queryMovies()
	{
		return videos("folder = ?", new String[] { Environment.DIRECTORY_MOVIES }, "name COLLATE NOCASE");
	}

	public Cursor queryOther()
	{
		// In SQLite, IS NOT also matches rows whose folder is NULL, which "!=" would leave out.
		return videos("folder IS NOT ?", new String[] { Environment.DIRECTORY_MOVIES }, "name COLLATE NOCASE");
	}

	public Cursor searchVideos(String query)
	{
		// The text is wrapped in % on both sides, so it matches anywhere in the name, and any % or
		// _ it contains acts as a wildcard.
		return videos("name LIKE ?", new String[] { "%" + query + "%" }, "name COLLATE NOCASE");
	}

	public Cursor getFolders()
	{
		// For example, the test videos give the rows ("Camera", 4) and ("Movies", 1).
		// FolderAdapter reads these by index 0 and 1.
		return db.rawQuery("SELECT folder, COUNT(*) AS count FROM " + videoTable + " GROUP BY folder ORDER BY folder COLLATE NOCASE", null);
	}

	public Cursor getSuggestions(String typed)
	{
		// Empty typed text becomes "%%", which matches every suggestion.
		return db.query(suggestTable, new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY },
				SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ?", new String[] { "%" + typed + "%" }, null, null,
				SearchManager.SUGGEST_COLUMN_TEXT_1 + " COLLATE NOCASE");
	}
}
