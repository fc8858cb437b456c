/*
 * Binds a cursor of playlist tracks to RecyclerView rows, filling title, artist, year, formatted
 * duration, album name and album art, the last two found through a media-store search on the
 * track's file name. Two parallel Boolean lists, selections and secondarySelections, hold the
 * check state for each position. They must be sized with resetSelections and
 * resetSecondarySelections before rows bind, and each row's checkboxes write back into them
 * through their position tags. Row clicks, long clicks, menu presses and moves go to the
 * PlaylistDetailsListener, and drag starts go to the ViewHolderBinder. setFilter must run before
 * any row is created, because onCreateViewHolder reads the view mode it stores.
 */
package com.weldelix.freenewplaylistmanager.poweramp;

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
import com.weldelix.freenewplaylistmanager.libraries.ViewHolderBinder;
import com.weldelix.freenewplaylistmanager.libraries.CursorRecyclerAdapter;
import com.weldelix.freenewplaylistmanager.libraries.SelectionListener;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor-backed row adapter that also acts as a SelectionListener: canSelect reports a move and
 * onSelect animates a removal.
 */
public class PlaylistDetailsAdapter
	extends CursorRecyclerAdapter<PlaylistDetailsAdapter.PlaylistRowHolder>
	implements SelectionListener
{
	/**
	 * Kept apart from the base adapter's cursor; bindView reads columns from this field, not from
	 * the cursor argument it is given.
	 */
	private Cursor cursor;
	private Context context;
	private SelectionPreferenceActivity preferenceActivity = new SelectionPreferenceActivity();
	private PlaylistManager albumArtHelper = new PlaylistManager();
  private final PowerampLibraryHelper queryHelper = new PowerampLibraryHelper();
  private AlbumQueries albumInfoHelper = new AlbumQueries();
  private TimeUtils timeFormatter = new TimeUtils();
  private MediaStoreQueries mediaStoreHelper = new MediaStoreQueries();
  /**
   * One flag per adapter position. bindView catches an out-of-range read, but toggleSelection and
   * the checkbox listeners index it directly, so its size must cover every bound position.
   */
  private ArrayList<Boolean> selections = new ArrayList<>();
  private ArrayList<Boolean> secondarySelections = new ArrayList<>();
  /**
   * Written both with the media-store _ID found while binding and with the row id looked up on
   * click; only the click value reaches the listener.
   */
  private long lastPlaylistId = 0;
  /**
   * The four colours are parsed only when customColours is true; otherwise they stay 0 and no code
   * path applies them.
   */
  int largeTextColour;
  int mediumTextColour;
  int smallTextColour;
  int backgroundColour;
  private boolean hasPendingChange = false;
  private final PlaylistDetailsListener listener;
	private final ViewHolderBinder dragListener;
  /**
   * Resource id of the drawable named ripple_view, found by name; getIdentifier gives 0 when no
   * such drawable exists.
   */
  private int rippleResId;
  private List<String> itemNames;
  private boolean customColours;
  /**
   * Set only by setFilter; a value containing "list" picks the row layout, and any other value
   * picks the grid layout.
   */
  private String viewMode;
  private SharedPreferences preferences;

	public PlaylistDetailsAdapter(Context context, Cursor cursor, PlaylistDetailsListener listener,
	                              ViewHolderBinder dragListener, List<String> itemNames)
	{
		this.cursor = cursor;
    this.context = context;
    this.listener = listener;
		this.dragListener = dragListener;
		this.itemNames = itemNames;

    preferences = context.getSharedPreferences(context.getString(R.string.preferences),
        Context.MODE_PRIVATE);

		rippleResId = this.context.getResources().getIdentifier("ripple_view", "drawable",
				this.context.getPackageName());

		// Colours are stored as decimal integer strings, for example "-16777216" for opaque black;
		// Integer.parseInt throws NumberFormatException for any other text.
		customColours = preferences.getBoolean(this.context.getString(R.string.background_new_selected), false);
		if (customColours) {
			String customLargeTextColour = preferences.getString(this.context.getString(R.string.TextViewLarge),
					context.getString(R.string.text_colour_default));
			String customMediumTextColour = preferences.getString(this.context.getString(R.string.TextViewMedium),
					context.getString(R.string.text_colour_default));
			String customSmallTextColour = preferences.getString(this.context.getString(R.string.TextViewSmall),
					context.getString(R.string.text_colour_default));
			String customBackgroundColour = preferences.getString(this.context.getString(R.string.new_background_selected),
					context.getString(R.string.background_colour_default));

			backgroundColour = Integer.parseInt(customBackgroundColour);
			largeTextColour = Integer.parseInt(customLargeTextColour);
			mediumTextColour = Integer.parseInt(customMediumTextColour);
			smallTextColour = Integer.parseInt(customSmallTextColour);
		}
	}

  /**
   * Overwrites every flag in place without changing the list size, then redraws all rows so their
   * checkboxes show the new value.
   */
  public void setAllSelected(boolean isSelected)
  {
    if (selections != null)
    {
      for (int i = selections.size(); i > 0; i--)
      {
        selections.set(i-1, isSelected);
      }
      notifyDataSetChanged();
    }
  }

  /**
   * Rebuilds the list as size false entries; size should equal getItemCount so every bound
   * position has a flag.
   */
  public void resetSecondarySelections(int size)
  {
    secondarySelections.clear();
    for (int i = 0; i < size; i++)
    {
      secondarySelections.add(i, false);
    }
  }

  public void resetSelections(int size)
  {
    selections.clear();
    for (int i = 0; i < size; i++)
    {
      selections.add(i, false);
    }
  }

  /**
   * Hands out the live list, so changes made by the caller change the adapter's own state.
   */
  public ArrayList<Boolean> getSelections()
  {
    return selections;
  }

  /**
   * Fills one row from this.cursor at its current position and wires its click, long-click, menu
   * and drag handlers to the bound position.
   */
  @Override
	public void bindView(PlaylistRowHolder holder, Cursor cursor)
	{
    // The holder stays out of the recycle pool until its drag handle is touched.
    holder.setIsRecyclable(false);
    final int position = holder.getAdapterPosition();
    holder.dragHandle.setOnTouchListener(new View.OnTouchListener()
    {
	    @Override
	    public boolean onTouch(View v, MotionEvent event)
	    {
		    holder.setIsRecyclable(true);
		    // Only the first press of a touch starts a drag; returning false lets the touch go on
		    // to other handlers.
		    if (event.getAction() == MotionEvent.ACTION_DOWN)
		    {
	        dragListener.bindViewHolder(holder);
		    }
		    return false;
	    }
    });

    // The tags must be set before setChecked below, because the listeners built in the holder
    // constructor read the position from them.
    holder.selectCheckBox.setTag(position);
    holder.secondaryCheckBox.setTag(position);

    try
    {
      // setChecked fires the holder's listener when the state changes, so a checked row is also
      // tinted grey here.
      if (selections.get(position))
      {
        holder.selectCheckBox.setChecked(true);
      }
      else
      {
        holder.selectCheckBox.setChecked(false);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      // The checkbox follows the flag.
      if (secondarySelections.get(position))
      {
        holder.secondaryCheckBox.setChecked(true);
      }
      else
      {
        holder.secondaryCheckBox.setChecked(false);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

		holder.menuButton.setOnClickListener(new View.OnClickListener()
	    {
		    @Override
		    public void onClick(View v)
		    {
			    // The row's flag is flipped before the listener is told about the menu press.
			    toggleSelection(position);
			    listener.onMenuClick(position);
		    }
      });
    
    if (customColours)
    {
	    try
	    {
		    holder.titleView.setTextColor(largeTextColour);
		    holder.durationView.setTextColor(smallTextColour);
		    holder.albumView.setTextColor(smallTextColour);
		    holder.subtitleView.setTextColor(smallTextColour);
		    holder.detailsView.setTextColor(smallTextColour);
		    holder.itemView.setBackgroundColor(backgroundColour);
		    if (holder.cardLayout != null)
		    {
		    	holder.cardLayout.setBackgroundColor(backgroundColour);
		    }
	    }
	    catch (NumberFormatException e)
	    {
		    e.printStackTrace();
	    }
    }
		
		// Column indexes are looked up by alias on every bind; the value under fileNameAlias is
		// shown as the title and is also the key for the media-store search.
		String fileName = this.cursor.getString(this.cursor.getColumnIndex(queryHelper.fileNameAlias));
		holder.titleView.setText(fileName);

		String artist =
				this.cursor.getString(this.cursor.getColumnIndex(queryHelper.artistNameAlias));
		holder.subtitleView.setText(artist);

		holder.detailsView.setText(
				this.cursor.getString(this.cursor.getColumnIndex(queryHelper.fileYearAlias)));
    long duration =
        this.cursor.getLong(this.cursor.getColumnIndex(queryHelper.fileDurationAlias));
    String formattedDuration = timeFormatter.formatDuration(duration);
    holder.durationView.setText(formattedDuration);

		// get song details
    Cursor songDetails = mediaStoreHelper.searchSongsByPath(this.context, fileName);
    // albumID stays null when the search returns no row, and the album name and art lookups below
    // then receive null.
    String albumID = null;
    if (songDetails != null && songDetails.moveToFirst())
    {
      lastPlaylistId = songDetails.getLong(songDetails.getColumnIndex(MediaStore.Audio.Media._ID));
      albumID = songDetails.getString(songDetails.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
    }
    // The search cursor is closed whether or not it had a row.
    if (songDetails != null)
    {
      songDetails.close();
    }
		// get album information

		String albumName = this.albumInfoHelper.getAlbumNameById(this.context, albumID);
		holder.albumView.setText(albumName);
		
    Uri albumArtUri = this.albumArtHelper.getAlbumArtUri(this.context, albumID);
    // With no art URI the ImageView is left untouched; if loading the URI fails, Glide shows the
    // app icon.
    if (albumArtUri != null)
    {
	    Glide.with(this.context).load(albumArtUri).error(
	    		Glide.with(holder.albumArt).load(R.drawable.app_icon)).into(holder.albumArt);
    }

    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
	    @Override
	    public void onClick(View v)
	    {
	    	// At click time the adapter re-reads the row at its bound position and looks up the
	    	// row id by file name, instead of reusing the id found while binding.
	    	Cursor itemCursor = (Cursor) getItem(position);
	    	String titleName = itemCursor.getString(itemCursor.getColumnIndex(queryHelper.fileNameAlias));
	    	lastPlaylistId = queryHelper.getTrackRowId(context, titleName);
		    listener.onPlaylistClick(lastPlaylistId);
	    }
    });

    holder.itemView.setOnLongClickListener( new  View.OnLongClickListener()
    {
	    @Override
	    public boolean onLongClick(View view)
	    {
		    listener.onItemLongClick(position);
		    return true;
	    }
    });
	}
  
  @Override
  public PlaylistRowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
    final View view;
    if (viewMode.contains("list"))
    {
      view = LayoutInflater.from(this.context)
	        .inflate(R.layout.playlist_details_row, parent, false);
    }
    else
    {
      view = LayoutInflater.from(this.context)
	        .inflate(R.layout.playlist_details_grid, parent, false);
    }
    return new PlaylistRowHolder(view);
  }
  
  /**
   * Stores the given text as the view mode and clears every selection flag; it does not filter
   * rows.
   */
  public void setFilter(String filterText)
  {
    viewMode = filterText;
    setAllSelected(false);
  }

  @Override
  public boolean canSelect(int fromPosition, int toPosition)
  {
    notifyItemMoved(fromPosition, toPosition);
    listener.onItemMoved(fromPosition, toPosition);
    return true;
  }

  /**
   * Flips one flag without redrawing the row; pos must lie inside the list or get throws
   * IndexOutOfBoundsException.
   */
  public void toggleSelection(int pos)
  {
    if (selections != null)
    {
      if (!selections.get(pos))
      {
        selections.set(pos, true);
      }
      else
      {
        selections.set(pos, false);
      }
    }
  }

  @Override
  public void onSelect(int pos)
  {
    notifyItemRemoved(pos);
  }

  /**
   * Only ever sets a flag to true; flags are cleared through resetSecondarySelections or by
   * unticking the checkbox.
   */
  public void setSecondarySelected(int pos)
  {
    secondarySelections.set(pos, true);
  }
  
	@Override
	public int getItemCount()
	{
		// A null cursor counts as an empty list.
		return this.cursor != null ? this.cursor.getCount() : 0;
	}
  
  /**
   * Looks up every row view once; cardLayout may be null, so each use of it is checked first.
   */
  class PlaylistRowHolder extends RecyclerView.ViewHolder
      implements ActionCallback
  {
    public final CheckBox selectCheckBox;
    public final CheckBox secondaryCheckBox;
    public final ImageButton menuButton;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView detailsView;
    public final ImageView dragHandle;
	  public final RelativeLayout cardLayout;

    public final ImageView albumArt;
    public final TextView albumView;
    public final TextView durationView;
    public final SimpleRatingBar ratingBar;
    public PlaylistRowHolder(View view)
    {
      super(view);
      this.albumArt = (ImageView) view.findViewById(R.id.image);
      this.titleView = (TextView) view.findViewById(R.id.title);
      this.albumView = (TextView) view.findViewById(R.id.albumname);
      this.subtitleView = (TextView) view.findViewById(R.id.text1);
      this.detailsView = (TextView) view.findViewById(R.id.text2);
      this.menuButton = (ImageButton) view.findViewById(R.id.dot_menu);
      this.selectCheckBox = (CheckBox) view.findViewById(R.id.checkBox1);
      this.secondaryCheckBox = (CheckBox) view.findViewById(R.id.checkBox_dummy);
      this.durationView = (TextView) view.findViewById(R.id.duration);
      this.dragHandle = (ImageView) view.findViewById(R.id.handle);
      this.ratingBar = (SimpleRatingBar) view.findViewById(R.id.ratingBar);
      // The rating bar is looked up but always hidden in these rows.
      this.ratingBar.setVisibility(View.GONE);
      this.cardLayout = (RelativeLayout) itemView.findViewById(R.id.card_details);

        // Checking a row records the flag and tints the row and card grey at alpha 80 of 255;
        // unchecking restores either the custom background colour or the ripple drawable.
        this.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            int i = (Integer) buttonView.getTag();
            if (isChecked)
            {
              selections.set(i, true);
              itemView.setBackgroundColor(Color.GRAY);
              itemView.getBackground().setAlpha(80);
	            if (cardLayout != null)
	            {
		            cardLayout.setBackgroundColor(Color.GRAY);
		            cardLayout.getBackground().setAlpha(80);
	            }
            }
            else
            {
	            if (customColours)
	            {
		            try
		            {
			            selections.set(i, false);
			            itemView.setBackgroundColor(backgroundColour);
			            if (cardLayout != null)
			            {
				            cardLayout.setBackgroundColor(backgroundColour);
			            }
		            }
		            catch (NumberFormatException e)
		            {
			            e.printStackTrace();
		            }
	            }
	            else
	            {
                  selections.set(i, false);
                  itemView.setBackgroundResource(rippleResId);
		            if (cardLayout != null)
		            {
			            cardLayout.setBackgroundResource(rippleResId);
		            }
              }
            }
          }
        });
	      
	      // Mirrors the second checkbox into secondarySelections and changes nothing visible.
	      this.secondaryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	      {
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		      {
			      int i = (Integer) buttonView.getTag();
			      if (isChecked)
			      {
				      secondarySelections.set(i, true);
			      }
			      else
			      {
				      secondarySelections.set(i, false);
			      }
		      }
	      });
    }

    @Override
    public void onStart()
    {
      listener.onSelectionModeChanged(true);
      itemView.setBackgroundColor(0);
    }

    @Override
    public void onStop()
    {
      itemView.setBackgroundColor(Color.LTGRAY);
    }

  }

	/**
	 * Callbacks the adapter fires; onPlaylistClick receives the track row id looked up when the
	 * row is clicked.
	 */
	public interface PlaylistDetailsListener
	{
		void onPlaylistClick(long rowID);
    void onItemMoved(int from, int to);
		void onMenuClick(int position);
    void onItemLongClick(int position);
	  void onSelectionModeChanged(boolean selectionModeOn);
  }
}
