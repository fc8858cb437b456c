/*
 * Shows a list of tracks as RecyclerView rows or grid cells, with title, artist, album, year,
 * duration and album art. The track details come from the library queried through mediaColumns,
 * and the art is found by matching the album name through albumIdLookup. Colour preferences are
 * read once in the constructor and applied on each bind. Checkbox state is kept in selectedItems
 * by adapter position and is changed by the checkbox listener, selectAll and toggleSelection.
 * Callers must give a layout mode before views are created and size the selection with
 * resetSelection, while clicks and long-clicks go out through OnTrackActionListener.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.util.ArrayList;
import java.util.List;

public class PlaylistTrackAdapter extends RecyclerView.Adapter<PlaylistTrackAdapter.TrackViewHolder> {

    private TimeUtils durationFormatter = new TimeUtils();
    private PlaylistManager albumArtResolver = new PlaylistManager();
    private AlbumQueries albumIdLookup = new AlbumQueries();
    private final PowerampLibraryHelper mediaColumns = new PowerampLibraryHelper();

    Context context = null;
    /**
     * Entry i holds the checked state of row i. It gets entries only from resetSelection, so the
     * caller keeps its size equal to the number of paths.
     */
    public final ArrayList<Boolean> selectedItems = new ArrayList<>();
    private List<String> paths;
    private boolean useCustomColors;
    private SharedPreferences prefs;
    int backgroundColor;
    int largeTextColor;
    int mediumTextColor;
    int smallTextColor;
    private long lastTrackId = 0;
    /**
     * Null until setLayoutMode runs. onCreateViewHolder reads it unguarded, so a mode must be set
     * first.
     */
    public String layoutMode;
    /**
     * Resolved by name. The value is 0 when the app has no drawable called ripple_view. Without
     * custom colours, unchecked rows fall back to this background.
     */
    int rippleResId;
    public OnTrackActionListener listener;

    public interface OnTrackActionListener {
        void onItemClick(String filePath);

        void onItemLongClick(int position);
    }

    public PlaylistTrackAdapter(Context context, ArrayList<String> paths, OnTrackActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.paths = paths;
        prefs = this.context.getSharedPreferences((this.context.getString(R.string.preferences)), Context.MODE_PRIVATE);
        rippleResId = this.context.getResources().getIdentifier("ripple_view", "drawable", this.context.getPackageName());

        useCustomColors = prefs.getBoolean(this.context.getString(R.string.background_new_selected), false);
        if (useCustomColors) {

            // Each colour is a decimal integer string in preferences. A value that cannot be
            // parsed throws NumberFormatException out of the constructor.
            backgroundColor = Integer.parseInt(prefs.getString(this.context.getString(R.string.new_background_selected), this.context.getString(R.string.background_colour_default)));
            String largeTextColour = prefs.getString(this.context.getString(R.string.TextViewLarge), this.context.getString(R.string.text_colour_default));
            String mediumTextCol = prefs.getString(this.context.getString(R.string.TextViewMedium), this.context.getString(R.string.text_colour_default));
            String smallTextColour = prefs.getString(this.context.getString(R.string.TextViewSmall), this.context.getString(R.string.text_colour_default));

            largeTextColor = Integer.parseInt(largeTextColour);
            mediumTextColor = Integer.parseInt(mediumTextCol);
            smallTextColor = Integer.parseInt(smallTextColour);
        }
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder {
        public final ImageView albumArt, dragHandle;
        public final TextView title, artist, album, durationText, year;
        public final ImageButton menuButton;
        public final CheckBox checkBox;
        public final SimpleRatingBar ratingBar;
        public final RelativeLayout cardDetails;

        /**
         * Caches child views once. The drag handle, menu button and rating bar are hidden but
         * still keep their place in the layout.
         */
        public TrackViewHolder(View itemView) {
            super(itemView);
            albumArt = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            album = itemView.findViewById(R.id.albumname);
            artist = itemView.findViewById(R.id.text1);
            year = itemView.findViewById(R.id.text2);
            menuButton = itemView.findViewById(R.id.dot_menu);
            checkBox = itemView.findViewById(R.id.checkBox1);
            durationText = itemView.findViewById(R.id.duration);
            dragHandle = itemView.findViewById(R.id.handle);
            ratingBar = itemView.findViewById(R.id.ratingBar);
            cardDetails = itemView.findViewById(R.id.card_details);


            dragHandle.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);

            ratingBar.setVisibility(View.INVISIBLE);


            // Finds its row through the tag placed by onBindViewHolder. It fires both for taps and
            // for setChecked during binding whenever the state changes.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = (int) buttonView.getTag();
                if (isChecked) {
                    selectedItems.set(position, true);
                    int color = -7829368;
                    itemView.setBackgroundColor(color);
                    // Alpha 80 of 255 keeps the fixed tint at roughly 31% opacity.
                    itemView.getBackground().setAlpha(80);
                    if (cardDetails != null) {
                        cardDetails.setBackgroundColor(color);
                        cardDetails.getBackground().setAlpha(80);
                    }
                } else if (useCustomColors) {
                    try {
                        selectedItems.set(position, false);
                        itemView.setBackgroundColor(backgroundColor);

                        if (cardDetails != null) {
                            cardDetails.setBackgroundColor(backgroundColor);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    selectedItems.set(position, false);
                    itemView.setBackgroundResource(rippleResId);

                    if (cardDetails != null) {
                        cardDetails.setBackgroundResource(rippleResId);
                    }
                }
            });

        }
    }

    /**
     * Sets entries from the highest index down to 0, for example size 2 sets index 1 then index 0.
     * It then redraws every row.
     */
    public void selectAll(boolean isSelected) {
        if (selectedItems != null) {
            int arraySize = selectedItems.size();
            while (arraySize > 0) {
                selectedItems.set(arraySize - 1, isSelected);
                arraySize--;
            }
            notifyDataSetChanged();
        }

    }

    public boolean isSelected(int position) {
        return selectedItems != null && selectedItems.get(position);
    }

    /**
     * Rebuilds the selection as size false entries, for example 2 gives [false, false]. No notify
     * is sent.
     */
    public void resetSelection(int size) {
        selectedItems.clear();
        for (int i = 0; i < size; i++) {
            selectedItems.add(i, false);
        }
    }

    /**
     * Hands out the adapter's own list object, so the caller sees later changes to it.
     */
    public ArrayList<Boolean> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Keeps this holder tied to one position instead of being recycled.
        holder.setIsRecyclable(false);
        // The listeners below use this captured position and path, not the holder's position at
        // click time.
        int adapterPosition = holder.getAdapterPosition();

        holder.itemView.setOnClickListener(v -> {
            String filePath = paths.get(adapterPosition);
            listener.onItemClick(filePath);
        });

        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(adapterPosition);

            return true;
        });

        if (useCustomColors) {
            try {
                holder.title.setTextColor(largeTextColor);
                holder.durationText.setTextColor(smallTextColor);
                holder.album.setTextColor(smallTextColor);
                holder.artist.setTextColor(smallTextColor);
                holder.year.setTextColor(smallTextColor);
                holder.itemView.setBackgroundColor(backgroundColor);
                if (holder.cardDetails != null) {
                    holder.cardDetails.setBackgroundColor(backgroundColor);
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Must come before setChecked, because the checkbox listener uses this tag as the
        // selectedItems index.
        holder.checkBox.setTag(adapterPosition);
        // An index past the end of selectedItems is caught here and printed, and the checkbox is
        // left unchanged.
        try {
            if (selectedItems.get(adapterPosition)) {
                holder.checkBox.setChecked(true);

            } else {
                holder.checkBox.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (paths != null) {
            String filePath = paths.get(adapterPosition);
            // Builds a parameterised WHERE clause on the id column, with the path string as its
            // only argument. The path is bound rather than pasted into the SQL text.
            String selection = mediaColumns.fileIdColumn + " =?";
            String[] selectionArgs = {filePath};
            android.database.Cursor cursor = mediaColumns.queryFilesByWhere(context, selection, selectionArgs);

            if (cursor != null && cursor.moveToFirst()) {
                // The column aliases defined by mediaColumns name the cursor columns, so they must
                // match the projection used by queryFilesByWhere.
                long duration = cursor.getLong(cursor.getColumnIndex(mediaColumns.fileDurationAlias));
                String formattedDuration = durationFormatter.formatDuration(duration);
                String title = cursor.getString(cursor.getColumnIndex(mediaColumns.fileTitleTagAlias));
                String album = cursor.getString(cursor.getColumnIndex(mediaColumns.albumNameAlias));
                String artist = cursor.getString(cursor.getColumnIndex(mediaColumns.artistNameAlias));
                String year = cursor.getString(cursor.getColumnIndex(mediaColumns.fileYearAlias));

                holder.title.setText(title);
                holder.artist.setText(artist);
                holder.album.setText(album);
                holder.year.setText(year);
                holder.durationText.setText(formattedDuration);

                // The album id is found from the album name, not from the track row. Two albums
                // with the same name resolve to whichever id findAlbumIdByName returns.
                String albumId = albumIdLookup.findAlbumIdByName(context, album);

                Uri albumArtUri = albumArtResolver.getAlbumArtUri(context, albumId);
                if (albumArtUri != null) {
                    try {
                        // The art is loaded asynchronously and circle-cropped. On failure the app
                        // icon is shown instead, and a null URI skips loading altogether.
                        com.bumptech.glide.Glide.with(context)
                                .load(albumArtUri)
                                .error(com.bumptech.glide.Glide.with(holder.albumArt).load(R.drawable.app_icon))
                                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                                .into(holder.albumArt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            // Closed on every bind, including when the query found no row.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // A mode string containing "list" selects the row layout. Anything else gets the grid
        // layout.
        if (layoutMode.contains("list")) {
            view = LayoutInflater.from(context).inflate(R.layout.playlist_details_row, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.playlist_details_grid, parent, false);
        }

        return new TrackViewHolder(view);
    }

    public void setLayoutMode(String mode) {
        this.layoutMode = mode;

        // Switching modes clears every checkbox and redraws through selectAll.
        selectAll(false);

    }

    /**
     * Inverts the flag at position and refreshes all rows. A position past the list size throws.
     */
    public void toggleSelection(int position) {
        if (selectedItems != null) {
            if (!selectedItems.get(position)) {
                selectedItems.set(position, true);
            } else {
                selectedItems.set(position, false);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rows when no path list was given.
        if (paths != null) {
            return paths.size();
        }
        return 0;
    }


}
