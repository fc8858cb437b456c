/*
 * Shows artists from a cursor in a RecyclerView as list or grid rows, each with the artist name, a
 * track count and a randomly chosen album cover, plus a checkbox whose state lives in
 * checkedStates indexed by row position. setLayoutMode must be called before rows are created,
 * since onCreateViewHolder reads layoutMode to pick the row layout. resetChecked should size
 * checkedStates to the row count before rows are bound. Row clicks report the artist id and name
 * to the ItemListener, and long clicks report the position. Fast-scroll section letters are built
 * from the titles list.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.libraries.CursorRecyclerAdapter;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ArtistAdapter extends CursorRecyclerAdapter<ArtistAdapter.ArtistViewHolder> implements SectionIndexer {

	/**
	 * Same cursor as given to the superclass; onBindViewHolder and the click handlers move it, so
	 * every read must position it first.
	 */
	private Cursor cursor;
	/**
	 * Labels the fast-scroll sections are derived from; they must follow the cursor's row order so
	 * that a title index is also a row index.
	 */
	private List<String> titles;
	/**
	 * First row index for each letter returned by getSections, parallel to that array; null until
	 * getSections has run.
	 */
	private ArrayList<Integer> sectionPositions;
	private ItemListener listener;
	private Context context;
	private String layoutMode;
	private SharedPreferences prefs;
	/**
	 * One entry per row, true when that row's checkbox is ticked; written by the checkbox listener
	 * and the toggle methods, read when binding.
	 */
	public final ArrayList<Boolean> checkedStates = new ArrayList<>();

	/**
	 * Read once in the constructor; when true the colour fields hold parsed preference colours,
	 * otherwise they stay 0 and rows use the ripple drawable.
	 */
	private boolean colorsEnabled;
	int backgroundColor;
	int titleColor;
	int artistColor;
	int trackColor;
	/**
	 * Drawable id looked up by name at construction; Resources.getIdentifier returns 0 when no
	 * such drawable exists.
	 */
	private int rippleResId;
	private SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
	private MediaStoreQueries trackStats = new MediaStoreQueries();
	AlbumQueries playlistIdLoader = new AlbumQueries();
	private PlaylistManager albumArtResolver = new PlaylistManager();
	/**
	 * Album ids fetched once in the constructor; the pool that random covers are drawn from.
	 */
	private ArrayList<Long> playlistIds;


	/**
	 * This method randomly selects an album art
	 *
	 * @return the art uri of a random album, or null if there are no albums
	 */
	private Uri getRandomAlbumArtUri() {
		// Picks a uniform index into playlistIds (with 5 ids, nextInt(5) yields 0 to 4) and asks
		// albumArtResolver for that album's art. A new pick is made on every bind, so the same
		// artist row may show a different cover after scrolling back.
		Random rand = new Random();
		Uri uri = null;
		long albumId;
		if (playlistIds.size()> 0) {
			int randomNumber = rand.nextInt(playlistIds.size());
			albumId = playlistIds.get(randomNumber);
			String albumIdString = Long.toString(albumId);
			uri = albumArtResolver.getAlbumArtUri(context, albumIdString);

		}
		return uri;
	}

	/**
	 * This method loads an image into the given view
	 *
	 */
	private void loadImage(ImageView v, Uri uri) {
		// A null uri draws nothing and leaves whatever image the view already held; a failed load
		// shows the space drawable instead, cropped to fill the view.
		if (uri != null) {
			Glide.with(context).load(uri.toString())
					.error(Glide.with(v).load(R.drawable.space))
					.apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
					.into(v);
		}
	}



	public void setAllChecked(boolean value) {
		if (checkedStates != null) {
			// Writes every existing entry without changing the list's size, then rebinds all rows
			// so the checkboxes and highlights follow.
			for (int n = checkedStates.size(); n > 0; n--) {
				checkedStates.set(n - 1, value);
			}
			notifyDataSetChanged();

		}
	}

	// returns cursor
	public Cursor getCursor() {
		return cursor;
	}

	public interface ItemListener {

		void onItemClick(String id, String label);

		void onItemLongClick(int adapterPosition);
	}

	public void resetChecked(int size) {
		// Replaces all states with size unchecked entries; no rebind is triggered here.
		checkedStates.clear();
		for (int i = 0; i < size; i++) {
			checkedStates.add(i, false);
		}
	}

	// getter method
	public ArrayList<Boolean> getCheckedStates() {
		return checkedStates;
	}

	// Constructor method (view and listener)
	public ArtistAdapter(Context context, Cursor cursor, ItemListener listener, List<String> titles) {
		// Colour preferences are parsed once with Integer.parseInt, so later changes to them only
		// show up in a new adapter.
		super(cursor);
		this.cursor = cursor;
		this.context = context;
		this.listener = listener;
		this.titles = titles;
		prefs = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
		rippleResId = this.context.getResources().getIdentifier("ripple_view", "drawable", this.context.getPackageName());

		playlistIds = playlistIdLoader.getAlbumIds(this.context);

		colorsEnabled = prefs.getBoolean(this.context.getString(R.string.background_new_selected), false);
		if (colorsEnabled) {
			backgroundColor = Integer.parseInt(prefs.getString(this.context.getString(R.string.new_background_selected), this.context.getString(R.string.background_colour_default)));
			titleColor = Integer.parseInt(prefs.getString(this.context.getString(R.string.TextViewLarge), this.context.getString(R.string.text_colour_default)));
			artistColor = Integer.parseInt(prefs.getString(this.context.getString(R.string.TextViewMedium), this.context.getString(R.string.text_colour_default)));
			trackColor = Integer.parseInt(prefs.getString(this.context.getString(R.string.TextViewSmall), this.context.getString(R.string.text_colour_default)));
		}
	}

	/**
	 * Left empty; all row binding is done in onBindViewHolder, which this class overrides
	 * directly.
	 */
	@Override
	public void bindView(ArtistViewHolder viewHolder, Cursor cursor) {

	}

	public class ArtistViewHolder extends RecyclerView.ViewHolder {
		public final TextView titleView;
		public final TextView albumCountView;
		public final CheckBox checkBox;
		public final ImageView imageView;
		public final RelativeLayout cardLayout;
		public final TextView trackCountView;


		// getting our views from xml

		public ArtistViewHolder(View view) {
			super(view);
			titleView = view.findViewById(R.id.title);
			albumCountView = view.findViewById(R.id.noalbums);
			imageView = view.findViewById(R.id.image);
			checkBox = view.findViewById(R.id.checkBox1);
			trackCountView = view.findViewById(R.id.notracks);
			cardLayout = view.findViewById(R.id.card_details);

			// The tag holds the row position set during binding, so it must be set before
			// setChecked runs. Ticking greys the row at alpha 80 of 255, and unticking restores
			// the preference colour or the ripple drawable. checkedStates.set throws if the tag is
			// outside the list, so resetChecked must have sized it.
			checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
				int tag = (int) buttonView.getTag();    // position of the row
				if (isChecked) {    // highlights the checked row
					checkedStates.set(tag, true);
					view.setBackgroundColor(Color.GRAY);
					view.getBackground().setAlpha(80);
					if (cardLayout != null) {
						cardLayout.setBackgroundColor(Color.GRAY);
						cardLayout.getBackground().setAlpha(80);
					}

				} else {    // restores the normal background
					if (colorsEnabled) {
						try {
							checkedStates.set(tag, false);
							view.setBackgroundColor(backgroundColor);
							if (cardLayout != null) {
								cardLayout.setBackgroundColor(backgroundColor);
							}
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
					} else {
						checkedStates.set(tag, false);
						view.setBackgroundResource(rippleResId);
						if (cardLayout != null) {
							cardLayout.setBackgroundResource(rippleResId);
						}
					}

				}

			});
		}
	}

	// inflates the list or the grid row layout
	@Override
	public ArtistAdapter.ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		// Any mode containing "list" gives the row layout and every other value the grid layout.
		if (layoutMode.contains("list")) {
			view = LayoutInflater.from(context).inflate(R.layout.all_artists_view_row, parent, false);
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.allartists_view_grid, parent, false);
		}

		return new ArtistViewHolder(view);
	}

	// This will manage the layout of the view
	public void setLayoutMode(String mode) {
		layoutMode = mode;
		// Clearing every tick and rebinding makes the rows pick up the new mode.
		setAllChecked(false);
	}


	// toggle checked states of single
	public void toggleChecked(int position) {
		// Flips one entry; get throws for a position outside checkedStates. The full rebind
		// updates the checkbox, which fires its listener to recolour the row.
		if (!checkedStates.get(position)) {
			checkedStates.set(position, true);
		} else {
			checkedStates.set(position, false);
		}
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(final ArtistViewHolder viewHolder, int position) {



		final int adapterPosition = viewHolder.getAdapterPosition();

		// The cursor is shared by all rows, so it is moved to this row before any column is read.
		cursor.moveToPosition(adapterPosition);

		// The handler captures the bind-time position and seeks the cursor again, because later
		// binds will have moved it elsewhere.
		viewHolder.itemView.setOnClickListener(view -> {
			// whenever clicking, move the cursor back to this row
			cursor.moveToPosition(adapterPosition);
			String ArtistId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
			String ARTIST = cursor.getString(cursor.getColumnIndex("name"));
			listener.onItemClick(ArtistId, ARTIST);
		});

		viewHolder.itemView.setOnLongClickListener(v -> {
			listener.onItemLongClick(adapterPosition);
			return true;
		});


		// Colours are applied before the checkbox state, so the grey highlight that the checkbox
		// listener sets on a ticked row paints over this background.
		if (colorsEnabled) {
			try {
				viewHolder.titleView.setTextColor(titleColor);
				viewHolder.trackCountView.setTextColor(trackColor);
				viewHolder.albumCountView.setTextColor(trackColor);
				viewHolder.itemView.setBackgroundColor(backgroundColor);
				if (viewHolder.cardLayout != null) {
					viewHolder.cardLayout.setBackgroundColor(backgroundColor);
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}

		// handling the checked states
		viewHolder.checkBox.setTag(adapterPosition);  // setting real dynamic position as tag
		// setChecked fires the listener, which reads the tag set just above. An out-of-range
		// position is caught here and leaves the box as it was.
		try {
			boolean itemChecked;
			itemChecked = checkedStates.get(adapterPosition);
			if (itemChecked) {
				viewHolder.checkBox.setChecked(true);
			} else {
				viewHolder.checkBox.setChecked(false);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Changing Artists details from cursor
		String ArtistId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
		int artistCount = 0;

		try {
			// A null or non-numeric id makes Long.valueOf throw NumberFormatException, which is
			// caught below, so the count stays 0 and the row shows "0 Tracks".
			long ArtistKey = Long.valueOf(ArtistId);
			if (ArtistId != null) {
				artistCount = trackStats.getGenreMemberCount(context, ArtistKey);
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

		String ARTIST = cursor.getString(cursor.getColumnIndex("name"));


		// adding artists details values in cursor to our views
		viewHolder.titleView.setText(ARTIST);
		viewHolder.trackCountView.setText(artistCount + " Tracks");

		// getting a random album art from our list

		Uri artUri = getRandomAlbumArtUri();
		// With no albums, the packaged space drawable is loaded through its resource uri instead.
		if (artUri == null) {
			loadImage(viewHolder.imageView, Uri.parse("android.resource://com.weldelix.freenewplaylistmanager/drawable/space"));
		} else { // now you have to set cover to imageview
			loadImage(viewHolder.imageView, artUri);
		}

	}

	@Override
	public int getItemCount() {
		// A null cursor yields an empty list.
		if (cursor != null) {
			return cursor.getCount();
		}
		return 0;
	}

	// Fast scroller code

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Requires getSections to have run first, since that fills sectionPositions; sectionIndex
		// is a position in the array it returned.
		return sectionPositions.get(sectionIndex);
	}

	// this is when we get all the sections letter from our titles
	@Override
	public Object[] getSections() {
		// Takes the upper-cased first character of each title and records the first index where it
		// appears; for example, titles abba, Adele, Beck give sections A, B with positions 0, 2.
		// An empty title throws on charAt, which is caught, and section keeps its previous value,
		// either null or a letter already added, so nothing new is recorded.
		List<String> sections = new ArrayList<>(26);
		sectionPositions = new ArrayList<>(26); // since there are 26 letters in EN
		int size = titles.size();
		String section = null;
		for (int i = 0; i < size; i++) {
			try {
				section = String.valueOf(titles.get(i).charAt(0)).toUpperCase();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!sections.contains(section) && section != null) {
				sections.add(section);
				sectionPositions.add(i);
			}
		}
		return sections.toArray(new String[0]);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position maps to section 0.
		return 0;
	}
}
