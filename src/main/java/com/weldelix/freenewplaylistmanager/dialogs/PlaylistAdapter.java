/*
 * Fills playlist rows from a cursor with a "name" column, resolving each name to an id through
 * PlaylistManager. It then reads that playlist's members to show a track count and a summed
 * duration. A parallel list of checked flags, indexed by adapter position, records the selection;
 * row clicks and checkbox changes write to it and then call the PlaylistRowListener. setItemCount
 * clears and resizes the flags and must follow any cursor change, because bindView, toggleChecked
 * and the checkbox listener all index the list by position.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.libraries.CursorRecyclerAdapter;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;

public class PlaylistAdapter extends CursorRecyclerAdapter<PlaylistAdapter.PlaylistViewHolder> {
	
	private final PlaylistRowListener listener;
	private final TimeUtils durationFormatter = new TimeUtils();
	private final PlaylistManager playlistHelper = new PlaylistManager();
	/**
	 * Each bindView overwrites this, so it holds the id of the most recently bound row, not a user
	 * selection.
	 */
	private Long selectedPlaylistId;
	public boolean showCheckBoxes;
	/**
	 * Stored by the constructor; bindView works on its own cursor parameter instead.
	 */
	public Cursor cursor;
	private Context context;
	private ArrayList<Boolean> checkedStates = new ArrayList<>();
	
	public PlaylistAdapter(Context context, Cursor cursor, PlaylistRowListener listener) {
		this.listener = listener;
		this.context = context;
		this.cursor = cursor;

	}
	
	public int countChecked() {
		int count = 0;
		
		for (int x = 0; x < checkedStates.size(); x++) {
			
			if (checkedStates.get(x)) {
				count++;
			}
			
		}
		
		return count;
		
	}
	
	/**
	 * save the position and its checked state for all child items
	 */
	public void setItemCount(int itemCount) {
		
		checkedStates.clear();
		
		for (int x = 0; x < itemCount; x++) {
			checkedStates.add(x, false);
			
		}
		
		notifyDataSetChanged();
	}
	
	public ArrayList<Boolean> getCheckedStates() {
		return checkedStates;
	}
	
	@Override
	public void bindView(PlaylistViewHolder holder, Cursor cursor) {
		
		// Holders are not recycled, so the position captured below stays valid for this holder's
		// click listener and tag.
		holder.setIsRecyclable(false);
		final int position = holder.getAdapterPosition();
		
		if (cursor != null) {
			long playlistDuration = 0;
			String pname = cursor.getString(cursor.getColumnIndex("name"));
			// A null id means no playlist matched the name, and the row's text views are left
			// unset.
			selectedPlaylistId = playlistHelper.getPlaylistIdByName(context, pname);
			
			if (selectedPlaylistId != null) {
				int memberCount = playlistHelper.getPlaylistMemberCount(context, selectedPlaylistId);
				// A playlist with no members is deleted through the helper; the row below is still
				// filled, showing 0 tracks.
				if (memberCount == 0) {
					playlistHelper.deletePlaylistById(context, selectedPlaylistId);
				}

				String ptracks = Integer.toString(memberCount);

				Cursor c = playlistHelper.queryPlaylistMembers(context, selectedPlaylistId);
				// Adds up every member's DURATION, so members of 200000 and 100000 sum to 300000
				// before formatting. Unreadable values are logged and skipped, and the cursor is
				// closed whether or not it had rows.
				if (c != null && c.moveToFirst()) {
					int durationColumn = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
					c.moveToFirst();
					while (!c.isAfterLast()) {
						try {
							long fileDur = c.getLong(durationColumn);
							playlistDuration += fileDur;
						} catch (Exception e) {
							e.printStackTrace();
						}
						c.moveToNext();
					}
				}
				if (c != null) {
					c.close();
				}

				holder.playlistName.setText(pname);
				holder.trackCount.setText(ptracks + " " + context.getString(R.string.Tracks));
				holder.durationText.setText(durationFormatter.formatDuration(playlistDuration));

			}

		}

		// The tag must be set before setChecked, since the checkbox listener may fire on that call
		// and reads the position from it.
		holder.checkBox.setTag(position);
		try {

			// A position outside the flag list throws; the exception is logged and the checkbox is
			// left unchanged.
			if (checkedStates.get(position)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is toggled first, so the host sees the clicked row's new state in
				// onRowClick.
				toggleChecked(position);
				listener.onRowClick(position);
			}
		});

	}
	
	@Override
	public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.playlists_listview_row_checkbox, parent, false);
		return new PlaylistViewHolder(v);
	}
	
	public void toggleChecked(int position) {
		if (checkedStates != null) {
			
			if (!checkedStates.get(position)) {
				checkedStates.set(position, true);
			} else {
				checkedStates.set(position, false);
			}
		}
		
	}
	
	/**
	 * Read only when a holder is constructed, so it must be called before rows are created;
	 * holders already built keep their visibility.
	 */
	public void setShowCheckBoxes(boolean showCheckBoxes) {
		this.showCheckBoxes = showCheckBoxes;
	}
	
	public interface PlaylistRowListener {
		
		void onRowClick(int position);
		
		void onCheckChanged(int position);
		
	}
	
	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	class PlaylistViewHolder extends RecyclerView.ViewHolder {
		public final TextView playlistName;
		public final TextView trackCount;
		public final TextView durationText;
		public final CheckBox checkBox;
		
		public PlaylistViewHolder(View v) {
			super(v);
			playlistName = (TextView) v.findViewById(R.id.playlist);
			trackCount = (TextView) v.findViewById(R.id.tracks);
			durationText = (TextView) v.findViewById(R.id.duration);
			checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
			
			// Holders are never recycled, so each row's checkbox visibility stays fixed once the
			// holder is created.
			if (showCheckBoxes) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			
			// Runs for user taps and for any setChecked call in bindView that changes the state,
			// then stores the flag and notifies the host.
			checkBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					int position = (Integer) buttonView.getTag();
					
					if (isChecked) {
						
						checkedStates.set(position, true);
						listener.onCheckChanged(position);
						
						
					} else {
						checkedStates.set(position, false);
						listener.onCheckChanged(position);
						
					}
					
				}
				
			});
			
		}
	}
	
}
