/*
 * Shows songs from a cursor as list or grid rows with title, artist, album, year, formatted
 * duration and album art. A star rating is added when a supported Poweramp version is found and
 * ratings are enabled in preferences. Two per-row flag lists drive two checkboxes: checkedStates
 * for the main tick and dummyCheckedStates set by markChecked, and both must be sized with
 * resetChecked and resetDummyChecked before rows bind. bindView fills each row from the cursor it
 * receives, and click, long-click, menu and rating events report the bound position to the
 * RowListener. setLayoutMode must be called before any row is created.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.libraries.CursorRecyclerAdapter;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampVersionChecker;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.util.ArrayList;
import java.util.List;

public class LibraryAdapter extends CursorRecyclerAdapter<LibraryAdapter.LibraryViewHolder> implements SectionIndexer {

	/**
	 * Kept alongside the superclass's cursor; the click handlers seek this one, so its position
	 * changes as rows are clicked.
	 */
	public Cursor cursor;
	private List<String> titles;

	public RowListener listener;
	private TimeUtils durationFormatter = new TimeUtils();
	private SharedPreferences prefs;

	private SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
	private final PowerampVersionChecker powerampDetector = new PowerampVersionChecker();

	public String layoutMode;
	private MediaStoreQueries trackStats = new MediaStoreQueries();
	private ArrayList<Integer> sectionPositions;
	private PlaylistManager albumArtResolver = new PlaylistManager();
	private final PowerampLibraryHelper ratingReader = new PowerampLibraryHelper();
	Context context = null;

	public final ArrayList<Boolean> checkedStates = new ArrayList<>();
	/**
	 * Per-row flags for the second checkbox, set by markChecked and by that checkbox's listener,
	 * and cleared only by resetDummyChecked.
	 */
	private ArrayList<Boolean> dummyCheckedStates = new ArrayList<>();
	/**
	 * Read once at construction; when false the colour fields stay 0 and rows fall back to
	 * rippleResId.
	 */
	private boolean colorsEnabled;
	int backgroundColor;
	/**
	 * Media id of the row bound most recently.
	 */
	private long lastId = 0;
	int titleColor;
	int artistColor;
	/**
	 * Applied to the year, album and duration text alike.
	 */
	int yearColor;
	int rippleResId;

	/**
	 * Positions passed to these callbacks are captured at bind time, so they index the cursor,
	 * checkedStates and titles alike.
	 */
	public interface RowListener {

		void onItemClick(String id);

		void onItemLongClick(int adapterPosition);

		void onRatingChanged(int adapterPosition, int rating);

		void onMenuClick(int adapterPosition);
	}


	public void setAllChecked(boolean val) {
		if (checkedStates != null) {
			// Overwrites the existing entries only; the list keeps the size resetChecked gave it.
			for (int i = checkedStates.size(); i > 0; i--) {
				checkedStates.set(i - 1, val);
			}
			notifyDataSetChanged();
		}
	}

	// returns cursor
	public Cursor getCursor() {
		return cursor;
	}


	// reset method for DUMMY checked state
	public void resetDummyChecked(int size) {
		// Unlike resetChecked, this also rebinds every row at once.
		dummyCheckedStates.clear();
		for (int i = 0; i < size; i++) {
			dummyCheckedStates.add(i, false);
		}
		notifyDataSetChanged();

	}

	// reset method for checked state
	public void resetChecked(int size) {
		checkedStates.clear();
		for (int i = 0; i < size; i++) {
			checkedStates.add(i, false);
		}
	}

	// getter method
	public ArrayList<Boolean> getCheckedStates() {
		return checkedStates;
	}

	/**
	 * Colour preferences are parsed once with Integer.parseInt, so later edits to them only take
	 * effect in a new adapter.
	 */
	public LibraryAdapter(Context context, Cursor cursor, RowListener listener, List<String> items) {
		super(cursor);
		// cursor for library of songs
		this.cursor = cursor;
		this.context = context;
		this.listener = listener;
		this.titles = items;
		prefs = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
		rippleResId = this.context.getResources().getIdentifier("ripple_view", "drawable", this.context.getPackageName());

		colorsEnabled = prefs.getBoolean(this.context.getString(R.string.background_new_selected), false);

		if (colorsEnabled) {
			backgroundColor = Integer.parseInt(prefs.getString(this.context.getString(R.string.new_background_selected), this.context.getString(R.string.background_colour_default)));
			String titleColorValue = prefs.getString(this.context.getString(R.string.TextViewLarge), this.context.getString(R.string.text_colour_default));
			String artistColorValue = prefs.getString(this.context.getString(R.string.TextViewMedium), this.context.getString(R.string.text_colour_default));
			String yearColorValue = prefs.getString(this.context.getString(R.string.TextViewSmall), this.context.getString(R.string.text_colour_default));
			titleColor = Integer.parseInt(titleColorValue);
			artistColor = Integer.parseInt(artistColorValue);
			yearColor = Integer.parseInt(yearColorValue);

		}

	}

	@Override
	public void bindView(LibraryViewHolder libraryViewHolder, Cursor cursor) {
		// With recycling off, a holder is not reused for another position, so a dummy tick, which
		// binding never clears, stays on its own row.
		libraryViewHolder.setIsRecyclable(false);

		// Captured once; every listener below uses this value rather than the holder's later
		// position.
		int adapterPosition = libraryViewHolder.getAdapterPosition();

		libraryViewHolder.itemView.setOnClickListener(view -> {
			LibraryAdapter.this.cursor.moveToPosition(adapterPosition);
			String _id = LibraryAdapter.this.cursor.getString(LibraryAdapter.this.cursor.getColumnIndex(MediaStore.Audio.Media._ID));
			listener.onItemClick(_id);
		});

		libraryViewHolder.itemView.setOnLongClickListener(v -> {
			listener.onItemLongClick(adapterPosition);
			return true;
		});

		// Colours are set before the checkboxes, so a ticked row's grey highlight from the
		// checkbox listener ends up on top.
		if (colorsEnabled) {
			try {
				// Title and artist use their own colours; yearColor is applied to the other three text views.
				libraryViewHolder.titleView.setTextColor(titleColor);
				libraryViewHolder.durationView.setTextColor(yearColor);
				libraryViewHolder.albumView.setTextColor(yearColor);
				libraryViewHolder.artistView.setTextColor(artistColor);
				libraryViewHolder.yearView.setTextColor(yearColor);
				libraryViewHolder.itemView.setBackgroundColor(backgroundColor);
				if (libraryViewHolder.cardLayout != null) {
					libraryViewHolder.cardLayout.setBackgroundColor(backgroundColor);
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}

		// handling the checked states
		libraryViewHolder.checkBox.setTag(adapterPosition);  // setting real dynamic position as tag
		libraryViewHolder.dummyCheckBox.setTag(adapterPosition);
		// setChecked fires the listener, which reads the tags set just above and recolours the
		// row; an out-of-range position is caught and leaves the box unchanged.
		try {
			boolean itemChecked;
			itemChecked = checkedStates.get(adapterPosition);
			if (itemChecked) {
				libraryViewHolder.checkBox.setChecked(true);
			} else {
				libraryViewHolder.checkBox.setChecked(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Only ever ticks the dummy box here; it is never unticked during binding.
			if (dummyCheckedStates.get(adapterPosition)) {
				libraryViewHolder.dummyCheckBox.setChecked(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// dotMenu
		libraryViewHolder.menuButton.setOnClickListener(view -> listener.onMenuClick(adapterPosition));

		//	set rating onclick listener
		libraryViewHolder.ratingBar.setOnClickListener(view -> {
			// Whatever the bar shows is truncated to whole stars before it is reported, e.g. 3.5
			// becomes 3.
			float current = libraryViewHolder.ratingBar.getRating();
			// the current rating is passed as an int to the listener, which deals with the changes
			listener.onRatingChanged(adapterPosition, (int) current);
		});


		// Detail columns are read from the cursor parameter, while the click handler above reads
		// from the field.
		long trackId = cursor.getLong(cursor.getColumnIndex(Audio.Media._ID));
		lastId = trackId;

		String path = null;
		// The file path is the key for the rating lookup below.
		path = trackStats.getFilePath(context, String.valueOf(trackId));
		boolean isRatingShown = prefs.getBoolean(context.getString(R.string.show_ratings_key), true);

		// If either condition fails, the bar is made invisible rather than gone, so the row keeps
		// its layout space.
		if (powerampDetector.isSupportedPowerampVersion(context) && isRatingShown) { // only when ratings are enabled in preferences
			int rating = ratingReader.getRating(context, path);
			libraryViewHolder.ratingBar.setRating(rating);
		} else {
			libraryViewHolder.ratingBar.setVisibility(View.INVISIBLE);
		}

		this.cursor.getString(this.cursor.getColumnIndex(Audio.Media._ID));
		long DURATION_LONG = cursor.getLong(cursor.getColumnIndex((Audio.Media.DURATION)));
		// The duration column is read as a long and turned into display text by TimeUtils.
		String DURATION = durationFormatter.formatDuration(DURATION_LONG);
		String TITLE = cursor.getString(cursor.getColumnIndex((Audio.Media.TITLE)));
		String ALBUM = cursor.getString(cursor.getColumnIndex((Audio.Media.ALBUM)));
		String ARTIST = cursor.getString(cursor.getColumnIndex((Audio.Media.ARTIST)));
		String YEAR = cursor.getString(cursor.getColumnIndex(Audio.Media.YEAR));


		libraryViewHolder.titleView.setText(TITLE);
		libraryViewHolder.artistView.setText(ARTIST);
		libraryViewHolder.albumView.setText(ALBUM);
		libraryViewHolder.yearView.setText(YEAR);
		libraryViewHolder.durationView.setText(DURATION);

		String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
		// A null uri loads nothing and keeps the art the view already held; a failed load falls
		// back to the app icon.
		Uri artUri = albumArtResolver.getAlbumArtUri(context, albumId);
		if (artUri != null) {
			try {
				Glide.with(context)
						.load(artUri)
						.error(Glide.with(libraryViewHolder.artView)
								.load(R.drawable.app_icon))
						.into(libraryViewHolder.artView);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}


	public class LibraryViewHolder extends RecyclerView.ViewHolder {
		public final TextView titleView;
		public final TextView artistView;
		public final TextView albumView;
		public final TextView yearView;
		public final TextView durationView;
		public final ImageView artView;
		public final ImageView handleView;
		public final CheckBox checkBox;
		public final SimpleRatingBar ratingBar;
		public final CheckBox dummyCheckBox;
		public final RelativeLayout cardLayout;
		public final ImageButton menuButton;

		public LibraryViewHolder(View view) {
			super(view);

//		PRIMARY VIEWS

			artView = view.findViewById(R.id.image);
			titleView = view.findViewById(R.id.title);
			albumView = view.findViewById(R.id.albumname);
			artistView = view.findViewById(R.id.text1);
			yearView = view.findViewById(R.id.text2);
			menuButton = view.findViewById(R.id.dot_menu);

			checkBox = view.findViewById(R.id.checkBox1);
			dummyCheckBox = view.findViewById(R.id.checkBox_dummy);
			durationView = view.findViewById(R.id.duration);

			handleView = view.findViewById(R.id.handle);
			// The drag handle is hidden in every row.
			handleView.setVisibility(View.INVISIBLE);
			ratingBar = view.findViewById(R.id.ratingBar);
			cardLayout = view.findViewById(R.id.card_details);

//		if cannot find poweramp
			if (!powerampDetector.isSupportedPowerampVersion(context)) {
				// Hidden up front when no supported Poweramp version is found; bindView may also
				// hide it when ratings are switched off in preferences.
				ratingBar.setVisibility(View.INVISIBLE);
			}

			// The tag is the bind-time position, so it must be set before setChecked runs. Ticking
			// greys the row at alpha 80 of 255, and unticking restores the preference colour or
			// the ripple drawable. set throws if the tag is outside checkedStates.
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

			// Same highlighting as the main checkbox, but the state goes into dummyCheckedStates,
			// which resetDummyChecked must have sized.
			dummyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
				int tag = (int) buttonView.getTag();    // position of the row
				if (isChecked) {    // highlights the checked row
					dummyCheckedStates.set(tag, true);
					view.setBackgroundColor(Color.GRAY);
					view.getBackground().setAlpha(80);
					if (cardLayout != null) {
						cardLayout.setBackgroundColor(Color.GRAY);
						cardLayout.getBackground().setAlpha(80);
					}
				} else {    // restores the normal background
					if (colorsEnabled) {
						try {
							dummyCheckedStates.set(tag, false);
							view.setBackgroundColor(backgroundColor);
							if (cardLayout != null) {
								cardLayout.setBackgroundColor(backgroundColor);
							}
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
					} else {
						dummyCheckedStates.set(tag, false);
						view.setBackgroundResource(rippleResId);
						if (cardLayout != null) {
							cardLayout.setBackgroundResource(rippleResId);
						}
					}
				}
			});
		}
	}

	@Override
	public LibraryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		// Any mode containing "list" inflates the row layout and every other value the grid
		// layout; a null layoutMode fails here.
		if (layoutMode.contains("list")) {
			view = LayoutInflater.from(context).inflate(R.layout.libary_details_row, parent, false);
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.playlist_details_grid, parent, false);
		}
		return new LibraryViewHolder(view);
	}


	// This will manage the layout of the view
	public void setLayoutMode(String mode) {
		layoutMode = mode;
		// Clears every tick and rebinds, so the rows are redrawn with the new mode.
		setAllChecked(false);
	}


	// toggle checked states of single
	public void toggleChecked(int position) {
		if (checkedStates != null) {
			// Flips one entry, and get throws for a position outside the list. The full rebind
			// then sets the checkbox, whose listener recolours the row.
			if (!checkedStates.get(position)) {
				checkedStates.set(position, true);
			} else {
				checkedStates.set(position, false);
			}
			notifyDataSetChanged();
		}
	}

	public void markChecked(int position) {

		// set throws unless resetDummyChecked has created an entry for this position; the rebind
		// then ticks the dummy box.
		dummyCheckedStates.set(position, true);

		notifyDataSetChanged();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Requires getSections to have run first, since that fills sectionPositions.
		return sectionPositions.get(sectionIndex);
	}

	@Override
	public Object[] getSections() {
		// Same first-letter scan as in the artist adapter: titles abba, Adele, Beck give A at 0
		// and B at 2. section is reset to null for each title, so an empty title that throws on
		// charAt is simply skipped.
		List<String> sections = new ArrayList<>(26);
		sectionPositions = new ArrayList<>(26);
		int size = titles.size();
		for (int i = 0; i < size; i++) {
			String section = null;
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
	public int getItemCount() {

		// A null cursor yields an empty list.
		if (cursor != null) {
			return cursor.getCount();
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position maps to section 0.
		return 0;
	}
}
