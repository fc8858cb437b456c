/*
 * Binds each playlist row of a library cursor to a RecyclerView row that shows the name, track
 * count, total duration and a checkbox. It also keeps a parallel list of checked flags, indexed by
 * adapter position. bindView reads the columns through PowerampLibraryHelper aliases, sums that
 * playlist's track durations from a second query, and then restores the checkbox from the flags.
 * Row clicks and checkbox changes both write the flag before calling the CursorRowListener, so the
 * host can read the selection back. setItemCount must run once the cursor is set, because every
 * lookup by position expects the list to be as long as the row count.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.content.Context;
import android.database.Cursor;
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
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import java.util.ArrayList;

public class CursorPlaylistAdapter extends CursorRecyclerAdapter<CursorPlaylistAdapter.CursorViewHolder> {
	
	private final CursorRowListener listener;
	private final TimeUtils durationFormatter = new TimeUtils();
	public PowerampLibraryHelper playlistContract = new PowerampLibraryHelper();
	public boolean showCheckBoxes;
	
	private Context context;
	/**
	 * Holds one flag per adapter position; only setItemCount sizes and resets it.
	 */
	private ArrayList<Boolean> checkedStates = new ArrayList<>();
	
	public CursorPlaylistAdapter(Context context, CursorRowListener listener) {
		this.listener = listener;
		this.context = context;
		
	}
	
	/**
	 * Counts the true flags, so [true, false, true] gives 2 and an empty list gives 0.
	 */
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
		
		// Clearing first discards every earlier selection, so afterwards all itemCount flags are
		// false.
		checkedStates.clear();
		
		for (int x = 0; x < itemCount; x++) {
			checkedStates.add(x, false);
			
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the adapter's own list rather than a copy, so the caller sees later toggles.
	 */
	public ArrayList<Boolean> getCheckedStates() {
		
		return checkedStates;
	}
	
	@Override
	public void bindView(CursorViewHolder holder, Cursor cursor) {
		
		// Holders are not recycled, so each stays tied to the position captured below for its
		// click listener and checkbox tag.
		holder.setIsRecyclable(false);
		final int position = holder.getAdapterPosition();
		
		if (cursor != null) {
			String pname = cursor.getString(cursor.getColumnIndex(playlistContract.playlistNameAlias));
			long cursorPlaylistId = cursor.getLong(cursor.getColumnIndex(playlistContract.idColumn));
			String cursorFileCount = cursor.getString(cursor.getColumnIndex(playlistContract.playlistFileCountAlias));
			long playlistDuration = 0;
			
			if (cursorPlaylistId != 0) {
				// A null file count deletes the playlist through the helper and requests a full
				// rebind; this row's views are still filled below.
				if (cursorFileCount == null) {
					playlistContract.deletePlaylist(context, String.valueOf(cursorPlaylistId));
					notifyDataSetChanged();
				}
				Cursor c = playlistContract.queryPlaylistTracks(context, cursorPlaylistId, null);
				
				// An empty track cursor fails moveToFirst, which leaves the duration at 0.
				// Otherwise each track's duration is added, so 180000 and 240000 give 420000 for
				// formatDuration. A value that cannot be read is logged and skipped.
				if (c != null && c.moveToFirst()) {
					int durationColumn = c.getColumnIndex(playlistContract.fileDurationAlias);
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
					c.close();
				}
				
				holder.trackCount.setText(String.format("%s %s", cursorFileCount, context.getString(R.string.Tracks)));
				holder.playlistName.setText(pname);
				holder.durationText.setText(durationFormatter.formatDuration(playlistDuration));
			}

		}
		
		// The tag is set before setChecked because the checkbox listener can fire during that call
		// and reads the row's position from the tag.
		holder.checkBox.setTag(position);
		try {
			// A position outside the list, for example before setItemCount has run, throws here;
			// the exception is logged and the checkbox keeps its previous state.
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
				// The flag is flipped before the listener runs, so a host reading the checked list
				// already sees the clicked row included.
				toggleChecked(position);
				listener.onRowClick(position);
			}
		});

		}
	
	@Override
	public CursorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.playlists_listview_row_checkbox, parent, false);
		return new CursorViewHolder(v);
	}
	
	/**
	 * Flips one flag; a position beyond the list throws IndexOutOfBoundsException.
	 */
	public void toggleChecked(int position) {
		if (checkedStates != null) {
			
			if (!checkedStates.get(position)) {
				checkedStates.set(position, true);
			} else {
				checkedStates.set(position, false);
			}
		}
		
	}
	
	public void setShowCheckBoxes(boolean showCheckBoxes) {
		this.showCheckBoxes = showCheckBoxes;
	}
	
	/**
	 * Host callbacks: onRowClick runs after a row's flag is toggled, and onCheckChanged runs after
	 * a checkbox change is stored.
	 */
	public interface CursorRowListener {
		
		void onRowClick(int position);
		
		void onCheckChanged(int position);
		
	}

	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	class CursorViewHolder extends RecyclerView.ViewHolder {

		public final TextView playlistName;
		public final TextView trackCount;
		public final TextView durationText;
		public final CheckBox checkBox;
		
		// We also create a constructor that accepts the entire item row
		// and does the view lookups to find each subview
		public CursorViewHolder(View v) {
			
			super(v);
			playlistName = (TextView) v.findViewById(R.id.playlist);
			trackCount = (TextView) v.findViewById(R.id.tracks);
			durationText = (TextView) v.findViewById(R.id.duration);
			checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
			checkBox.setVisibility(View.VISIBLE);
			
			// Fires on user taps, and also when bindView calls setChecked with a different value.
			// The row comes from the tag that bindView set.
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
