/*
 * Shows device albums from a MediaStore cursor in a RecyclerView as either list rows or grid
 * cards, and keeps a per-row checked flag for multi-selection. The constructor reads colour
 * preferences once, and onBindViewHolder applies them, moves the shared cursor to the row and
 * hands it to AlbumViewHolder.bindCursor. Taps, long presses and checkbox changes go back to the
 * AlbumClickListener or update checkedStates, which must be sized with resetChecked before rows
 * are bound. getSections builds a letter index from the titles list, which getPositionForSection
 * then reads.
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.CursorRecyclerAdapter;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends CursorRecyclerAdapter<AlbumAdapter.AlbumViewHolder> implements SectionIndexer {
    private PlaylistManager helper = new PlaylistManager();
    String viewType;
    /**
     * Holds one flag per row, indexed by adapter position, and is shared with the holders'
     * checkbox listeners.
     */
    public final ArrayList<Boolean> checkedStates = new ArrayList<>();
    /**
     * Filled only by getSections and holds, for each section letter, the index of the first title
     * starting with it.
     */
    private ArrayList<Integer> sectionPositions;
    int smallTextColour;
    int mediumTextColour;
    int largeTextColour;
    Context context;
    int rippleResId;
    Cursor cursor;
    private int selectedPosition = -1;
    AlbumClickListener listener;
    int selectedBackgroundColour;
    private SharedPreferences preferences;
    private List<String> titles;

    public AlbumAdapter(Context context, Cursor c, AlbumClickListener listener, List<String> titles) {
        super(c);
        cursor = c;
        this.context = context;
        this.listener = listener;
        this.titles = titles;

        // Colours are stored in preferences as decimal strings and parsed once here; when the flag
        // is false the colour fields stay 0 and the ripple drawable is used instead.
        preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        // The ripple drawable is looked up by name at runtime, and getIdentifier gives 0 when no
        // such drawable exists.
        rippleResId = this.context.getResources().getIdentifier("ripple_view", "drawable", this.context.getPackageName());
        if (preferences.getBoolean(this.context.getString(R.string.background_new_selected), false)) {
            selectedBackgroundColour = Integer.parseInt(preferences.getString(this.context.getString(R.string.new_background_selected), this.context.getString(R.string.background_colour_default)));
            String largeTextString = preferences.getString(this.context.getString(R.string.TextViewLarge), this.context.getString(R.string.text_colour_default));
            String mediumTextString = preferences.getString(this.context.getString(R.string.TextViewMedium), this.context.getString(R.string.text_colour_default));
            String smallTextString = preferences.getString(this.context.getString(R.string.TextViewSmall), this.context.getString(R.string.text_colour_default));
            largeTextColour = Integer.parseInt(largeTextString);
            mediumTextColour = Integer.parseInt(mediumTextString);
            smallTextColour = Integer.parseInt(smallTextString);
        }
    }

    /**
     * Walks the list from the end down to index 0, so the list size never changes and only
     * existing rows are set; then every row is redrawn.
     */
    public void setAllChecked(boolean value) {
        if (checkedStates != null) {
            for (int i = checkedStates.size(); i > 0; i--) {
                checkedStates.set(i - 1, value);
            }
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Rebuilds the list as count false entries, for example count 3 gives [false, false, false];
     * call it whenever the cursor's row count changes so later get and set calls stay in range.
     */
    public void resetChecked(int count) {
        checkedStates.clear();
        for (int i = 0; i < count; i++) {
            checkedStates.add(i, false);
        }
    }

    public ArrayList<Boolean> getCheckedStates() {
        return checkedStates;
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        // The position is captured once here, so the click listeners below act on the row this
        // holder was bound to.
        final int adapterPosition = holder.getAdapterPosition();
        // The cursor is shared by all rows, so it is moved to this row before bindCursor reads it.
        cursor.moveToPosition(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping moves the shared cursor back to this row before reading the album _ID,
                // because other binds may have moved it since.
                cursor.moveToPosition(adapterPosition);
                int index = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                String album_filter = cursor.getString(index);
                listener.onItemClick(album_filter);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(adapterPosition);
                return true;
            }
        });
        // Custom text and background colours are applied only when the preference flag is on,
        // using the values parsed in the constructor.
        if (preferences.getBoolean(context.getString(R.string.background_new_selected), false)) {
            try {
                holder.album.setTextColor(largeTextColour);
                holder.duration.setTextColor(smallTextColour);
                holder.artist.setTextColor(smallTextColour);
                holder.year.setTextColor(smallTextColour);
                holder.trackCount.setTextColor(smallTextColour);
                holder.itemView.setBackgroundColor(selectedBackgroundColour);
                if (holder.cardLayout != null) {
                    holder.cardLayout.setBackgroundColor(selectedBackgroundColour);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // The tag must be set before setChecked below, because setChecked fires the checkbox
        // listener, which reads this tag as the row index.
        holder.checkBox.setTag(adapterPosition);

        try {
            // A checked row gets a gray background at alpha 80 of 255; setAlpha works on the
            // colour drawable just set by setBackgroundColor, so the two calls must stay in this
            // order.
            if (checkedStates.get(adapterPosition)) {
                holder.checkBox.setChecked(true);
                holder.itemView.setBackgroundColor(Color.GRAY);
                holder.itemView.getBackground().setAlpha(80);
                if (holder.cardLayout != null) {
                    holder.cardLayout.setBackgroundColor(Color.GRAY);
                    holder.cardLayout.getBackground().setAlpha(80);
                }
            } else {
                holder.checkBox.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCheckClick(adapterPosition);
            }
        });
        // bindCursor reads the row the cursor was moved to above.
        holder.bindCursor(cursor);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Uses the viewType field set through setViewType, not the parameter, so setViewType must
        // be called before the first row is created; a value containing "list" gives the row
        // layout and anything else the grid card.
        if (this.viewType.contains("list")) {
            view = LayoutInflater.from(context).inflate(R.layout.libary_details_row, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.playlist_details_grid, parent, false);
        }
        return new AlbumViewHolder(view);
    }

    /**
     * Changing the layout clears every checked flag and redraws all rows.
     */
    public void setViewType(String input) {
        viewType = input;
        setAllChecked(false);
    }

    /**
     * Flips one flag, so position must be within the size given to resetChecked.
     */
    public void toggleChecked(int position) {
        if (!checkedStates.get(position)) {
            checkedStates.set(position, true);
        } else {
            checkedStates.set(position, false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Depends on getSections having run first, since sectionPositions is only created there.
        return sectionPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int sectionIndex) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Takes the uppercased first letter of each title and records the first index where it
        // appears; for example titles ["abba", "Alpha", "Beatles"] give sections ["A", "B"] with
        // positions [0, 2].
        List<String> sections = new ArrayList<>(26);
        sectionPositions = new ArrayList<>(26);
        int size = titles.size();
        String section = null;
        for (int i = 0; i < size; i++) {
            try {
                // An empty or null title throws here and is caught, so section keeps the previous
                // letter and the title is skipped as a duplicate, or stays null if it is the first
                // title.
                section = String.valueOf(titles.get(i).charAt(0)).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!sections.contains(section) && section!=null) {
                sections.add(section);
                sectionPositions.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }

    @Override
    public int getItemCount() {
        // A null cursor is reported as an empty list rather than read.
        if (cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public void bindView(AlbumViewHolder holder, Cursor cursor) {

    }

    /**
     * Implemented by the screen that owns the adapter; onItemClick gets the album _ID as a string,
     * while the other two get the row position.
     */
    public interface AlbumClickListener {
        void onItemLongClick(int position);

        void onCheckClick(int position);

        void onItemClick(String s);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public final TextView album, trackCount, year, artist, duration;
        public final ImageView albumArt, handle;
        public final CheckBox checkBox;
        public final ImageButton menuButton;
        public final SimpleRatingBar ratingBar;
        public final RelativeLayout cardLayout;
        /**
         * Views missing from the inflated layout come back null; only cardLayout is null-checked
         * later, so the other ids must exist in both the row and grid layouts.
         */
        public AlbumViewHolder(final View itemView) {
            super(itemView);
            albumArt = itemView.findViewById(R.id.image);
            album = itemView.findViewById(R.id.title);
            year = itemView.findViewById(R.id.text1);
            trackCount = itemView.findViewById(R.id.text2);
            artist = itemView.findViewById(R.id.albumname);
            menuButton = itemView.findViewById(R.id.dot_menu);
            checkBox = itemView.findViewById(R.id.checkBox1);
            duration = itemView.findViewById(R.id.duration);
            handle = itemView.findViewById(R.id.handle);
            // The drag handle, rating bar, menu button and duration are hidden because album rows
            // do not use them.
            handle.setVisibility(View.INVISIBLE);
            ratingBar = itemView.findViewById(R.id.ratingBar);
            ratingBar.setVisibility(View.INVISIBLE);
            cardLayout = itemView.findViewById(R.id.card_details);

            menuButton.setVisibility(View.GONE);
            duration.setVisibility(View.GONE);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The row index comes from the tag set in onBindViewHolder, since a recycled
                    // holder may show a different row than when it was created.
                    final int getPosition = (Integer) compoundButton.getTag();
                    if (b) {
                        checkedStates.set(getPosition, true);
                        itemView.setBackgroundColor(Color.GRAY);
                        itemView.getBackground().setAlpha(80);
                        if (cardLayout != null) {
                            cardLayout.setBackgroundColor(Color.GRAY);
                            cardLayout.getBackground().setAlpha(80);
                        }
                    } else {
                        // Unchecking restores the background that the row would have had: the
                        // custom colour when the preference is on, otherwise the ripple drawable.
                        if (preferences.getBoolean(context.getString(R.string.background_new_selected), false)) {
                            try {
                                checkedStates.set(getPosition, false);
                                itemView.setBackgroundColor(selectedBackgroundColour);
                                if (cardLayout != null) {
                                    cardLayout.setBackgroundColor(getAlbumAdapter().selectedBackgroundColour);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            checkedStates.set(getPosition, false);
                            itemView.setBackgroundResource(rippleResId);
                            if (cardLayout != null) {
                                cardLayout.setBackgroundResource(getAlbumAdapter().rippleResId);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Each text field falls back to the no_tag_details string when its column is null; for
         * example NUMBER_OF_SONGS of 12 is shown as "12 Tracks".
         */
        public void bindCursor(Cursor cursor) {
            if (cursor != null) {
                // The album title column is read into id, and the album's real _ID is read further
                // down for the artwork.
                final String id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                String album_txt, artist_txt, year_txt, tracks;
                if (id == null) {
                    album_txt = context.getString(R.string.no_tag_details);
                } else {
                    album_txt = id;
                }
                String artist_id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                if (artist_id == null) {
                    artist_txt = context.getString(R.string.no_tag_details);
                } else {
                    artist_txt = artist_id;
                }
                int year_id = cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR);
                String year_string = cursor.getString(year_id);
                if (year_string == null) {
                    year_txt = context.getString(R.string.no_tag_details);
                } else {
                    year_txt = year_string;
                }
                int track_id = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
                String track_string = cursor.getString(track_id);
                if (track_string == null) {
                    tracks = context.getString(R.string.no_tag_details);
                } else {
                    tracks = track_string;
                }

                album.setText(album_txt);
                artist.setText(artist_txt);
                year.setText(year_txt);
                trackCount.setText(tracks + " Tracks");

                int art = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                String _id = cursor.getString(art);
                // The artwork URI is looked up from the album _ID through PlaylistManager, and a
                // null result means the placeholder icon is shown.
                Uri uri = helper.getAlbumArtUri(context, _id);
                // Art is requested when a URI was found, otherwise the placeholder icon is shown.
                // The placeholder icon is passed into the chain.
                if (uri != null) {
                    try {
                        com.bumptech.glide.Glide.with(context).load(uri).error(com.bumptech.glide.Glide.with(albumArt).load(R.drawable.app_icon)).into(albumArt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        com.bumptech.glide.Glide.with(albumArt).load(R.drawable.app_icon).into(albumArt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Lets the checkbox listener reach adapter fields such as selectedBackgroundColour and
         * rippleResId through an explicit reference to the enclosing adapter.
         */
        final AlbumAdapter getAlbumAdapter() {
            return AlbumAdapter.this;
        }
    }
}
