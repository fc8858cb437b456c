/*
 * Binds a playlist's tracks from a MediaStore cursor into list or grid rows, and keeps two per-row
 * boolean lists, selected and dummySelected, indexed by adapter position. bindView stores each
 * row's position as the tag of both check boxes, so the holder's check listeners can write back
 * into those lists and recolour the row. Clicks, long clicks, menu taps and moves reach the host
 * through ItemActionListener, and a touch on the drag handle hands the holder to the
 * ViewHolderBinder. canSelect reorders the caller's id list in place together with both selection
 * lists, keeping all three in the on-screen row order.
 */
package com.weldelix.freenewplaylistmanager.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.libraries.ActionCallback;
import com.weldelix.freenewplaylistmanager.libraries.CursorRecyclerAdapter;
import com.weldelix.freenewplaylistmanager.libraries.SelectionListener;
import com.weldelix.freenewplaylistmanager.libraries.ViewHolderBinder;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDetailsAdapter extends CursorRecyclerAdapter<PlaylistDetailsAdapter.PlaylistRowHolder>
		implements SelectionListener
{
	/**
	 * Receives every row event; each call passes the holder's adapter position at the moment of
	 * the event.
	 */
	private final ItemActionListener listener;
	/**
	 * Started from the drag handle's ACTION_DOWN in bindView.
	 */
	private final ViewHolderBinder dragHelper;
	private SelectionPreferenceActivity preferenceHelper =
			new SelectionPreferenceActivity();
	private final PowerampLibraryHelper trackHelper = new PowerampLibraryHelper();
	/**
	 * These are parsed from preferences in the constructor only when custom colours are enabled,
	 * otherwise they stay 0; the holder reads backgroundColor again when a check box is cleared.
	 */
	int backgroundColor;
	int largeTextColor;
	int mediumTextColor;
	int smallTextColor;
	private SharedPreferences preferences;
	private Context context;
	/**
	 * Held by reference, not copied, so the caller sees the new order after canSelect rearranges
	 * this same list.
	 */
	private List<String> playlistIds;
	private PlaylistManager playlistHelper = new PlaylistManager();
	private AlbumQueries albumHelper = new AlbumQueries();
	private TimeUtils durationHelper = new TimeUtils();
	private MediaStoreQueries artworkHelper = new MediaStoreQueries();
	/**
	 * Decides, in bindView and in both check listeners, whether rows use the parsed colours or the
	 * ripple drawable.
	 */
	private boolean customColorsEnabled;
	/**
	 * Set to 0 if no drawable named ripple_view exists, since getIdentifier returns 0 for a
	 * missing resource.
	 */
	private int rippleDrawableId;
	// Need to initialise this manually
	private ArrayList<Boolean> selected = new ArrayList<>();
	// Need to initialise this manually to all false
	private ArrayList<Boolean> dummySelected = new ArrayList<>();
	/**
	 * Must be set through setLayoutType before the first onCreateViewHolder call; a value
	 * containing "list" picks the row layout, and any other value picks the grid layout.
	 */
	private String layoutType;

	public PlaylistDetailsAdapter(final Context context, ItemActionListener listener, ViewHolderBinder dragHelper,
	                              List<String> playlistIds)
	{
		this.context = context;
		this.listener = listener;
		this.dragHelper = dragHelper;
		this.playlistIds = playlistIds;
		preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
		rippleDrawableId = this.context.getResources().getIdentifier("ripple_view", "drawable", this.context.getPackageName());
		customColorsEnabled = preferences.getBoolean(this.context.getString(R.string.background_new_selected), false);
		// The stored colours are strings holding int values; Integer.parseInt throws
		// NumberFormatException out of the constructor if one of them does not parse.
		if (customColorsEnabled)
		{
			backgroundColor = Integer.parseInt(preferences.getString(this.context.getString(R.string.new_background_selected), this.context.getString(R.string.background_colour_default)));
			largeTextColor = Integer.parseInt(preferences.getString(this.context.getString(R.string.TextViewLarge), this.context.getString(R.string.text_colour_default)));
			mediumTextColor = Integer.parseInt(preferences.getString(this.context.getString(R.string.TextViewMedium), this.context.getString(R.string.text_colour_default)));
			smallTextColor = Integer.parseInt(preferences.getString(this.context.getString(R.string.TextViewSmall), this.context.getString(R.string.text_colour_default)));
		}
	}
	
	/**
	 * Overwrites each existing entry without changing the list's size, so an empty list stays
	 * empty; notifyDataSetChanged then rebinds all rows so the check boxes show the new state.
	 */
	public void setAllSelected(boolean select)
	{
		if (selected != null)
		{
			int size = selected.size();
			for (int i = size; i > 0; i--)
			{
				selected.set(i - 1, select);
			}
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds dummySelected as size false entries; bindView reads it by position, so size should
	 * match getItemCount. Every row click calls this.
	 */
	public void initDummySelection(int size)
	{
		dummySelected.clear();
		for (int i = 0; i < size; i++)
		{
			dummySelected.add(i, false);
		}
	}
	
	/**
	 * Rebuilds selected as size false entries, dropping earlier state; if a bound position falls
	 * outside the list, bindView's lookup throws, the exception is caught and printed, and the box
	 * stays as it was.
	 */
	public void initSelection(int size)
	{
		selected.clear();
		for (int i = 0; i < size; i++)
		{
			selected.add(i, false);
		}
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's changes show up in later binds and check
	 * events.
	 */
	public ArrayList<Boolean> getSelected()
	{
		return selected;
	}
	
	@Override
	public void bindView(final PlaylistRowHolder holder, Cursor cursor)
	{
		// The row is not recycled while bound, and the drag handle's touch listener turns
		// recycling back on. The position is read once at bind time and stored as both check
		// boxes' tag, and their listeners use that tag as the index into the selection lists.
		holder.setIsRecyclable(false);
		// Get the position for the CheckBox
		final int position = holder.getAdapterPosition();
		
		holder.dragHandle.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				holder.setIsRecyclable(true);
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Trigger the drag of the ViewHolder
					dragHelper.bindViewHolder(holder);
				}
				// Returning false lets the touch go on to other handlers after the drag has been
				// started.
				return false;
			}
		});
		
		holder.checkBox.setTag(position);
		holder.dummyCheckBox.setTag(position);
		try
		{
			// setChecked here fires the holder's check listener, which writes the same value back
			// into selected and sets the row background to grey or to the normal colour.
			boolean result = selected.get(position);
			if (result)
			{
				holder.checkBox.setChecked(true);
			}
			else
			{
				holder.checkBox.setChecked(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// Only a true entry checks the dummy box; a false entry leaves the box as it is.
			boolean dummyResult = dummySelected.get(position);
			if (dummyResult)
			{
				holder.dummyCheckBox.setChecked(true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// for the context menu
		holder.dotMenu.setOnClickListener(new View.OnClickListener()
		{
			// store the new selection
			@Override
			public void onClick(View v)
			{
				// Flips the row's selected entry before the host hears about the menu tap; the
				// check box itself is not changed by this.
				toggleSelection(holder.getAdapterPosition());
				listener.onMenuClick(holder.getAdapterPosition());
			}
		});
		
		// When enabled, these colours are applied on each bind; the holder's listeners apply the
		// background again whenever a box is unchecked.
		if (customColorsEnabled)
		{
			try
			{
				holder.title.setTextColor(largeTextColor);
				holder.duration.setTextColor(smallTextColor);
				holder.albumName.setTextColor(smallTextColor);
				holder.artist.setTextColor(smallTextColor);
				holder.year.setTextColor(smallTextColor);
				holder.itemView.setBackgroundColor(backgroundColor);
				if (holder.cardDetails != null)
				{
					holder.cardDetails.setBackgroundColor(backgroundColor);
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		
		// Get the information from the cursor here
		String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
		// Each lookup expects the cursor to have that column; getColumnIndex returns -1 for a
		// missing one, and reading column -1 throws.
		holder.title.setText(title);
		String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		holder.artist.setText(artist);
		String year = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
		holder.year.setText(year);
		long songMs = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
		// songMs is the MediaStore duration in milliseconds; TimeUtils turns it into the text
		// shown in the row.
		String seconds = durationHelper.formatDuration(songMs);
		holder.duration.setText(seconds);
		String albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
		// The cursor gives only the album id, so the album name comes from a separate lookup on
		// every bind.
		String albumName = albumHelper.getAlbumNameById(context, albumId);
		holder.albumName.setText(albumName);
		// Then go on to get the artwork
		Uri uri = playlistHelper.getAlbumArtUri(context, albumId);
		// With no art URI the image view keeps what it already shows; if a URI fails to load,
		// Glide falls back to the app icon.
		if (uri != null)
		{
			Glide.with(context).load(uri)
					.error(Glide.with(holder.image).load(R.drawable.app_icon))
					.into(holder.image);
		}
		String audioIdString = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
		artworkHelper.getFilePath(context, audioIdString);
		
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Resets every dummy check state to false, sized to the current item count, before
				// the host handles the click.
				initDummySelection(getItemCount());
				listener.onItemClick(holder.getAdapterPosition());
			}
		});
		
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				listener.onItemLongClick(holder.getAdapterPosition());
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});
	}
	
	// This method creates a new ViewHolder object for each item in the list.
	@Override
	public PlaylistRowHolder onCreateViewHolder(final ViewGroup parent, int viewType)
	{
		View view1;
		// Both layouts must contain the views PlaylistRowHolder looks up; only card_details may be
		// absent.
		if (layoutType.contains("list"))
		{
			view1 = LayoutInflater.from(context).inflate(R.layout.playlist_details_row, parent, false);
		}
		else
		{
			view1 = LayoutInflater.from(context).inflate(R.layout.playlist_details_grid, parent, false);
		}
		return new PlaylistRowHolder(view1);
	}
	
	public void setLayoutType(String type)
	{
		this.layoutType = type;
		// Changing the layout also clears every selection and rebinds all rows.
		setAllSelected(false);
	}
	
	/**
	 * pos must be an index inside selected; the callers pass the holder's adapter position, which
	 * is -1 for a row no longer in the adapter.
	 */
	public void toggleSelection(int pos)
	{
		if (selected != null)
		{
			if (!selected.get(pos))
			{
				selected.set(pos, true);
			}
			else
			{
				selected.set(pos, false);
			}
		}
	}
	
	// Moves the id at fromPosition to toPosition, shifting the ones in between
	@Override
	public boolean canSelect(int fromPosition, int toPosition)
	{
		// A missing or empty list, or any out-of-range index, returns true without moving anything
		// or notifying.
		if (playlistIds == null || playlistIds.size() == 0 || fromPosition < 0 || fromPosition >= playlistIds.size() ||
				toPosition < 0 || toPosition >= playlistIds.size())
		{
			return true;
		}
		if (fromPosition == toPosition)
		{
			return true;
		}
		
		// Example: ids [a,b,c,d] with from 3 and to 1 gives movedId d, then the loop shifts c into
		// slot 3 and b into slot 2, giving [a,b,b,c], and the final set gives [a,d,b,c].
		String movedId = playlistIds.get(fromPosition);
		if (fromPosition > toPosition)
		{
			for (int i = fromPosition; i > toPosition; --i)
			{
				playlistIds.set(i, playlistIds.get(i - 1));
			}
		}
		else
		{
			for (int i = fromPosition; i < toPosition; ++i)
			{
				playlistIds.set(i, playlistIds.get(i + 1));
			}
		}
		playlistIds.set(toPosition, movedId);
		// The selection lists move only when both indices lie inside them; remove followed by add
		// at toPosition gives the same rotation as the id loop above.
		if (Math.max(fromPosition, toPosition) < selected.size())
		{
			selected.add(toPosition, selected.remove(fromPosition));
		}
		if (Math.max(fromPosition, toPosition) < dummySelected.size())
		{
			dummySelected.add(toPosition, dummySelected.remove(fromPosition));
		}
		
		// The RecyclerView and the host are told about the move only after all lists have been
		// reordered; the method returns true in every case.
		notifyItemMoved(fromPosition, toPosition);
		listener.onItemMove(fromPosition, toPosition);
		return true;
	}
	
	@Override
	public void onSelect(int position)
	{
		// Only notifies the RecyclerView; playlistIds and both selection lists are left unchanged
		// here.
		notifyItemRemoved(position);
	}
	
	/**
	 * Callbacks to the host; positions are the rows' current adapter positions.
	 */
	public interface ItemActionListener
	{
		/**
		 * A holder's onStart calls this with true.
		 */
		void onSelectAllChanged(boolean allSelected);
		
		void onItemClick(int position);
		
		void onItemLongClick(int position);
		
		void onMenuClick(int position);
		
		void onItemMove(int from_position, int to_position);
	}
	
	/**
	 * This class helps provide all of the references to the View objects
	 * for each data item (Track in this case).
	 */
	class PlaylistRowHolder extends RecyclerView.ViewHolder implements ActionCallback
	{
		public final TextView title;
		public final TextView duration;
		public final TextView albumName;
		public final TextView year;
		public final TextView artist;
		public final ImageView image;
		public final CheckBox checkBox;
		public final CheckBox dummyCheckBox;
		public final ImageButton dotMenu;
		public final ImageView dragHandle;
		public final SimpleRatingBar ratingBar;
		/**
		 * Present only in some layouts, so every use checks it for null.
		 */
		public final RelativeLayout cardDetails;
		
		public PlaylistRowHolder(View item)
		{
			super(item);
			this.image = (ImageView) item.findViewById(R.id.image);
			this.title = (TextView) item.findViewById(R.id.title);
			this.albumName = (TextView) item.findViewById(R.id.albumname);
			this.artist = (TextView) item.findViewById(R.id.text1);
			this.year = (TextView) item.findViewById(R.id.text2);
			this.dotMenu = (ImageButton) item.findViewById(R.id.dot_menu);
			this.checkBox = (CheckBox) item.findViewById(R.id.checkBox1);
			this.dummyCheckBox = (CheckBox) item.findViewById(R.id.checkBox_dummy);
			this.duration = (TextView) item.findViewById(R.id.duration);
			this.dragHandle = (ImageView) item.findViewById(R.id.handle);
			this.ratingBar = (SimpleRatingBar) item.findViewById(R.id.ratingBar);
			// The rating bar is always hidden in these rows; unlike cardDetails it is not
			// null-checked, so each layout must include it.
			ratingBar.setVisibility(View.GONE);
			this.cardDetails = (RelativeLayout) item.findViewById(R.id.card_details);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// The tag is the position that bindView stored when this row was last bound.
					int getPosition = (Integer) buttonView.getTag();
					if (isChecked)
					{
						// Set the boolean to true so that the right check box is selected
						selected.set(getPosition, true);
						itemView.setBackgroundColor(Color.GRAY);
						// An alpha of 80 out of 255 leaves the grey about a third opaque.
						itemView.getBackground().setAlpha(80);
						if (cardDetails != null)
						{
							cardDetails.setBackgroundColor(Color.GRAY);
							cardDetails.getBackground().setAlpha(80);
						}
					}
					else if (customColorsEnabled)
					{
						try
						{
							selected.set(getPosition, false);
							// An unchecked row goes back to the custom background, or to the
							// ripple drawable in the branch below when custom colours are off.
							itemView.setBackgroundColor(getAdapter().backgroundColor);
							if (cardDetails != null)
							{
								cardDetails.setBackgroundColor(getAdapter().backgroundColor);
							}
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						selected.set(getPosition, false);
						itemView.setBackgroundResource(getAdapter().rippleDrawableId);
						if (cardDetails != null)
						{
							cardDetails.setBackgroundResource(getAdapter().rippleDrawableId);
						}
					}
				}
			});
			// Handles the dummy box the same way as the main check box, but updates dummySelected
			// instead of selected.
			dummyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					int getPosition = (Integer) buttonView.getTag();
					if (isChecked)
					{
						// Set the boolean to true so that the right check box is selected
						dummySelected.set(getPosition, true);
						itemView.setBackgroundColor(Color.GRAY);
						itemView.getBackground().setAlpha(80);
						if (cardDetails != null)
						{
							cardDetails.setBackgroundColor(Color.GRAY);
							cardDetails.getBackground().setAlpha(80);
						}
					}
					else if (customColorsEnabled)
					{
						try
						{
							dummySelected.set(getPosition, false);
							itemView.setBackgroundColor(getAdapter().backgroundColor);
							if (cardDetails != null)
							{
								cardDetails.setBackgroundColor(getAdapter().backgroundColor);
							}
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						dummySelected.set(getPosition, false);
						itemView.setBackgroundResource(rippleDrawableId);
						if (cardDetails != null)
						{
							cardDetails.setBackgroundResource(getAdapter().rippleDrawableId);
						}
					}
				}
			});
		}
		
		@Override
		public void onStart()
		{
			// In the ActionCallback start step the host gets onSelectAllChanged(true) and the row
			// background turns transparent; onStop turns it light grey instead.
			listener.onSelectAllChanged(true);
			itemView.setBackgroundColor(Color.TRANSPARENT);
			
		}
		
		@Override
		public void onStop()
		{
			itemView.setBackgroundColor(Color.LTGRAY);
		}

		
		/**
		 * Gives the listeners above access to the outer adapter's colour and drawable fields.
		 */
		final PlaylistDetailsAdapter getAdapter()
		{
			return PlaylistDetailsAdapter.this;
		}
	}
}
