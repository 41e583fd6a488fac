/*
 * Binds a cursor of video rows to a RecyclerView and turns video lengths into clock text. Each
 * bind moves the shared cursor to the row's position and reads the "name" and "length" columns by
 * name. A tap starts VideoPlayerActivity with name, sortValue and the row's adapter position. The
 * player can then build the same list in the same order and pick that row. The cursor comes from
 * the caller and is never closed here.
 */
package com;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvaria.vrvideoplayer.Activity.VideoPlayerActivity;
import com.lorvaria.vrvideoplayer.R;

import java.util.Locale;

/**
 * The adapter of every video list: a row per cursor row with the video's name and length. A tap
 * opens the player on that row of the same list, named by name and sortValue.
 */
public class TimeFormatter extends RecyclerView.Adapter<TimeFormatter.VideoHolder>
{
	Context context;
	Cursor cursor;
	/**
	 * Either a folder name or a search text, depending on sortValue, and passed on unchanged to
	 * the player.
	 */
	String name;
	int sortValue;

	public TimeFormatter(Context context, Cursor cursor, String name, int sortValue)
	{
		this.context = context;
		this.cursor = cursor;
		this.name = name;
		this.sortValue = sortValue;
	}

	// "mm:ss", and "h:mm:ss" from an hour on
	public static String formatTime(long milliseconds)
	{
		long seconds = milliseconds / 1000;
		long hours = seconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		// Below an hour the minutes are not wrapped, so 3599999 ms (3599 s) gives "59:59".
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.row_video, parent, false));
	}

	@Override
	public void onBindViewHolder(VideoHolder holder, int position)
	{
		// The one cursor serves every row, so it must be moved to this position before each read.
		cursor.moveToPosition(position);
		holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
		holder.length.setText(formatTime(cursor.getLong(cursor.getColumnIndex("length"))));
	}

	@Override
	public int getItemCount()
	{
		return cursor.getCount();
	}

	public class VideoHolder extends RecyclerView.ViewHolder
	{
		TextView name, length;

		VideoHolder(View itemView)
		{
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.ddVideoName);
			length = (TextView) itemView.findViewById(R.id.ddVideoLength);
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent(context, VideoPlayerActivity.class);
					i.putExtra("folder_name", TimeFormatter.this.name);
					i.putExtra("sort_val", sortValue);
					// The position is read when the tap happens, not when the row is bound,
					// because a holder is reused for other rows.
					i.putExtra("position", getAdapterPosition());
					context.startActivity(i);
				}
			});
		}
	}
}
