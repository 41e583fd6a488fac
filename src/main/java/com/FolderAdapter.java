/*
 * Shows one row per folder in the videos table, with that folder's video count, and opens the
 * folder's list on a tap. getCount runs getFolders again on every call and closes the cursor it
 * replaces, so the row count and the rows bound after it come from the same fresh result. getItem
 * and getView read the cursor that getCount left behind, so they need getCount to have run first.
 * A tap starts ListsVideoActivity with the folder name and sort value 1.
 */
package com;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvaria.vrvideoplayer.Activity.ListsVideoActivity;
import com.lorvaria.vrvideoplayer.R;

/**
 * The home screen's folder list: one row per folder of the database as it stands when the list
 * asks, with its number of videos. A tap opens the folder's videos.
 */
public class FolderAdapter extends BaseAdapter
{
	Context context;
	VideoDatabase db;
	/**
	 * Result of the last getFolders call: column 0 holds the folder name, column 1 its row count.
	 */
	Cursor folders;

	public FolderAdapter(Context context)
	{
		this.context = context;
		db = new VideoDatabase(context);
		db.open();
	}

	@Override
	public int getCount()
	{
		// The previous result is closed before it is replaced, so each getCount call leaves
		// exactly one cursor open.
		if (folders != null)
			folders.close();
		folders = db.getFolders();
		return folders.getCount();
	}

	@Override
	public Object getItem(int position)
	{
		folders.moveToPosition(position);
		return folders.getString(0);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.row_folder, parent, false);

		folders.moveToPosition(position);
		final String folder = folders.getString(0);
		int count = folders.getInt(1);
		((TextView) convertView.findViewById(R.id.ddFolderName)).setText(folder);
		((TextView) convertView.findViewById(R.id.ddFolderCount)).setText(count + (count == 1 ? " Video" : " Videos"));

		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(context, ListsVideoActivity.class);
				i.putExtra("folder", folder);
				// Sort value 1 makes the list screen use getVideosByFolder, which orders by name
				// without regard to case.
				i.putExtra("sort_value", 1);
				context.startActivity(i);
			}
		});
		return convertView;
	}
}
