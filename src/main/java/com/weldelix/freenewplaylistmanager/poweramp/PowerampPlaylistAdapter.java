/*
 * Binds a cursor of playlists to RecyclerView rows or grid cells. Each row shows the playlist's
 * name, id, track count, total duration and up to four album covers. For each row, bindView
 * queries that playlist's tracks and sums their durations. It then maps each track's file path to
 * an album id and an art URI, and loads the covers with Glide. A parallel Boolean list holds each
 * row's checked state; the adapter methods and every holder's checkbox listener share it, indexed
 * by adapter position. Custom colours are read from preferences once, in the constructor.
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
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
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.libraries.ActionCallback;
import com.weldelix.freenewplaylistmanager.libraries.CursorRecyclerAdapter;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import java.util.ArrayList;

public class PowerampPlaylistAdapter extends CursorRecyclerAdapter<PowerampPlaylistAdapter.PlaylistViewHolder> {
    public final PowerampLibraryHelper trackQuery = new PowerampLibraryHelper();
    private final PlaylistManager uriResolver = new PlaylistManager();
    private final TimeUtils durationFormatter = new TimeUtils();
    private final AlbumQueries pathResolver = new AlbumQueries();
    /**
     * Receives click, long-click and menu events, each carrying the position captured when the row
     * was bound.
     */
    OnPlaylistActionListener listener;

    /**
     * These four colours are assigned only when customColours is true, and are read only in that
     * case.
     */
    int backgroundColour;
    int mediumTextColour;
    int largeTextColour;
    int smallTextColour;

    private Context context;
    private Cursor cursor;
    private String layoutMode;
    private int rippleResId;
    private boolean customColours;
    private SharedPreferences preferences;
    /**
     * Holds one entry per row, indexed by adapter position. It starts empty and is filled only by
     * resetSelection. toggleSelection and the checkbox listener call get/set by index with no
     * bounds check, so resetSelection must size the list to the row count before either touches a
     * position.
     */
    private ArrayList<Boolean> selected = new ArrayList<>();

    public PowerampPlaylistAdapter(Context context, Cursor c, OnPlaylistActionListener listener) {
        this.context = context;
        this.cursor = c;
        this.listener = listener;
        this.preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        // Looks up the ripple drawable by name at runtime. An unchecked row gets it back as its
        // background when custom colours are off. getIdentifier returns 0 if no such drawable
        // exists.
        this.rippleResId = this.context.getResources().getIdentifier("ripple_view", "drawable",
                this.context.getPackageName());

        this.customColours = preferences.getBoolean(this.context.getString(R.string.background_new_selected), false);

        if (customColours) {
            // Colours are stored as decimal integer strings. A non-numeric stored value makes
            // Integer.parseInt throw NumberFormatException here in the constructor.
            backgroundColour = Integer.parseInt(preferences.getString(this.context.getString(R.string.new_background_selected), this.context.getString(R.string.background_colour_default)));

            String largeText = preferences.getString(this.context.getString(R.string.TextViewLarge), this.context.getString(R.string.text_colour_default));
            String mediumText = preferences.getString(this.context.getString(R.string.TextViewMedium), this.context.getString(R.string.text_colour_default));
            String smallText = preferences.getString(this.context.getString(R.string.TextViewSmall), this.context.getString(R.string.text_colour_default));

            largeTextColour = Integer.parseInt(largeText);
            mediumTextColour = Integer.parseInt(mediumText);
            smallTextColour = Integer.parseInt(smallText);
        }
    }

    /**
     * Walks from the last index down to 0 and sets every entry, then redraws all rows. An empty
     * list sets nothing but still refreshes.
     */
    public void selectAll(boolean selEverything) {
        if (selected != null) {
            int length = selected.size();
            while (length > 0) {
                selected.set(length - 1, selEverything);
                length--;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The contains check skips the counting loop when nothing is selected. For example, [true,
     * false, true] gives 2.
     */
    public int countSelected() {
        int selCount = 0;
        if (selected != null) {
            if (selected.contains(true)) {
                int length = selected.size();
                while (length > 0) {
                    if (selected.get(length - 1)) selCount++;
                    length--;
                }
            }
        }
        return selCount;
    }

    /**
     * Rebuilds the list with count false entries; count 3 gives [false, false, false]. It does not
     * notify the adapter, so visible checkboxes change only on the next bind.
     */
    public void resetSelection(int count) {
        selected.clear();
        for (int i = 0; i < count; i++) {
            selected.add(i, false);
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and their changes affect the
     * adapter.
     */
    public ArrayList<Boolean> getSelected() {
        return selected;
    }

    @Override
    public void bindView(PlaylistViewHolder viewHolder, Cursor cursor) {
        String playlistName = "";
        int trackCount = 0;
        long playlistDuration = 0;
        long playlistId = 0;

        // Captured once per bind. The tag and all three listeners below use this value until the
        // holder is bound again.
        final int position = viewHolder.getAdapterPosition();

        // Text colours are always applied. The background is reset only when the checkbox is
        // unchecked, so a recycled checked view keeps its grey highlight until setChecked below
        // updates it.
        if (customColours) {
            try {
                if (customColours) {
                    viewHolder.titleText.setTextColor(largeTextColour);
                    viewHolder.tracksText.setTextColor(mediumTextColour);
                    viewHolder.durationText.setTextColor(smallTextColour);
                    if (!viewHolder.checkBox.isChecked()) {
                        viewHolder.itemView.setBackgroundColor(backgroundColour);

                        if (viewHolder.cardDetails != null) {
                            viewHolder.cardDetails.setBackgroundColor(backgroundColour);
                        }
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // The tag must be set before setChecked. setChecked fires the holder's listener, which
        // reads the tag to find which selection entry to update. Without it, a recycled holder
        // would update the previous row's entry.
        viewHolder.checkBox.setTag(position);
        try {
            // If the list is shorter than position, get throws. The catch then leaves the checkbox
            // in whatever state the recycled view had.
            if (selected.get(position)) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Playlist name and id come from the adapter's own cursor
        playlistName = this.cursor.getString(this.cursor.getColumnIndex(trackQuery.playlistNameAlias));
        playlistId = this.cursor.getLong(this.cursor.getColumnIndex("_id"));

        // Runs one track query per bound row, on the thread that binds views. A null or empty
        // result leaves the duration at 0 and the track count at 0.
        Cursor audio = trackQuery.queryPlaylistTracks(context, playlistId, null);

        String albumId;

        if (audio != null && audio.moveToFirst()) {
            int columnDuration = audio.getColumnIndex(trackQuery.fileDurationAlias);

            audio.moveToFirst();
            while (!audio.isAfterLast()) {
                // A failed read for one track is logged and skipped, so the other durations are
                // still added. Two tracks of 180000 and 240000 give 420000.
                try {
                    playlistDuration = playlistDuration + audio.getLong(columnDuration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                audio.moveToNext();
            }

            trackCount = 0;
            // getCount is the number of result rows, so a 12-track playlist shows "12 Tracks".
            if (audio.moveToFirst()) trackCount = audio.getCount();
        }

        viewHolder.titleText.setText(playlistName);
        viewHolder.durationText.setText(durationFormatter.formatDuration(playlistDuration));

        viewHolder.tracksText.setText(String.valueOf(trackCount) + " Tracks");

        viewHolder.playlistIdText.setText("(" + String.valueOf(playlistId) + ")");

        // Four slots, one per cover view. A slot left null clears its view below.
        String[] albumArtUri = new String[4];

        // count advances for every track, including tracks with no art, so slot n is set only when
        // track n (0-based) has art. The first track with art at index 0 fills all four slots. For
        // tracks A (art), B (none) and C (art), the slots become [A, A, C, A]. At index 3 the
        // cursor jumps to the last row, so the next moveToNext ends the loop.
        if (audio != null) {
            int count = 0;
            audio.moveToFirst();
            while (!audio.isAfterLast()) {
                String filePath = audio.getString(audio.getColumnIndex(trackQuery.fileNameAlias));
                albumId = pathResolver.findAlbumIdByDataPath(context, filePath);
                Uri albumArt = uriResolver.getAlbumArtUri(context, albumId);

                if (albumArt != null) {
                    switch (count) {
                        case 0:
                            albumArtUri[0] = albumArt.toString();
                            albumArtUri[1] = albumArt.toString();
                            albumArtUri[2] = albumArt.toString();
                            albumArtUri[3] = albumArt.toString();

                            // Second cover image if possible
                            albumArtUri[1] = uriResolver.getAlbumArtUri(context, albumId).toString();
                            break;
                        case 1:
                            albumArtUri[1] = uriResolver.getAlbumArtUri(context, albumId).toString();
                            break;
                        case 2:
                            albumArtUri[2] = uriResolver.getAlbumArtUri(context, albumId).toString();
                            break;
                        case 3:
                            albumArtUri[3] = uriResolver.getAlbumArtUri(context, albumId).toString();
                            audio.moveToLast();
                            break;
                    }
                }
                count++;
                audio.moveToNext();
            }
            // Closed only after both passes over the result have finished.
            audio.close();
        }

        // A null slot clears this view instead of loading.
        if (viewHolder.coverImage1 != null) {
            if (albumArtUri[0] != null) {
                // If the image fails to load, Glide shows the app icon in its place.
                Glide.with(context)
                        .load(Uri.parse(albumArtUri[0]))
                        .error(Glide.with(viewHolder.coverImage1)
                                .load(R.drawable.app_icon))
                        .into(viewHolder.coverImage1);
            } else {
                Glide.with(context).clear(viewHolder.coverImage1);
            }
        }

        if (viewHolder.coverImage2 != null) {
            if (albumArtUri[1] != null) {
                Glide.with(context)
                        .load(Uri.parse(albumArtUri[1]))
                        .error(Glide.with(viewHolder.coverImage2)
                                .load(R.drawable.app_icon))
                        .into(viewHolder.coverImage2);
            } else {
                Glide.with(context).clear(viewHolder.coverImage2);
            }
        }

        if (viewHolder.coverImage3 != null) {
            if (albumArtUri[2] != null) {
                Glide.with(context)
                        .load(Uri.parse(albumArtUri[2]))
                        .error(Glide.with(viewHolder.coverImage3)
                                .load(R.drawable.app_icon))
                        .into(viewHolder.coverImage3);
            } else {
                Glide.with(context).clear(viewHolder.coverImage3);
            }
        }

        if (viewHolder.coverImage4 != null) {
            if (albumArtUri[3] != null) {
                Glide.with(context)
                        .load(Uri.parse(albumArtUri[3]))
                        .error(Glide.with(viewHolder.coverImage4)
                                .load(R.drawable.app_icon))
                        .into(viewHolder.coverImage4);
            } else {
                Glide.with(context).clear(viewHolder.coverImage4);
            }
        }

        // Listeners are replaced on every bind so that a recycled view reports its current
        // position rather than an old one.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onItemLongClick(position);
                return true;
            }
        });
        // Toggles this row's selection and redraws all rows before telling the listener, so the
        // listener sees the new state.
        viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelection(position);
                listener.onMenuClick(position);
            }
        });
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView;
        if (layoutMode.contains("list")) {
            itemView = LayoutInflater.from(context).inflate(R.layout.activity_main_row, viewGroup, false);
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.activity_main_grid, viewGroup, false);
        }
        return new PlaylistViewHolder(itemView);
    }

    /**
     * Changing the layout also clears every selection and redraws all rows.
     */
    public void setLayoutMode(String layoutMode) {
        this.layoutMode = layoutMode;
        selectAll(false);
    }

    /**
     * Flips one entry and redraws. The rebind then calls setChecked, and that fires the checkbox
     * listener, which sets the matching background.
     */
    public void toggleSelection(int value) {
        if (selected != null) {
            if (!selected.get(value)) {
                selected.set(value, true);
            } else {
                selected.set(value, false);
            }
            notifyDataSetChanged();
        }
    }

    public interface OnPlaylistActionListener {
        void onItemClick(int position);

        void onItemLongClick(int position);

        void onMenuClick(int position);
    }

    /**
     * Views that may be missing from a layout (cardDetails and the four covers) are checked for
     * null wherever they are used.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements ActionCallback {
        public final CheckBox checkBox;
        public final TextView titleText;
        public final TextView durationText;
        public final TextView tracksText;
        public final TextView playlistIdText;
        public final RelativeLayout cardDetails;
        public final ImageButton menuButton;
        public final ImageView coverImage1;
        public final ImageView coverImage2;
        public final ImageView coverImage3;
        public final ImageView coverImage4;

        public PlaylistViewHolder(View itemView) {
            super(itemView);

            this.tracksText = (TextView) itemView.findViewById(R.id.tracks);
            this.coverImage1 = (ImageView) itemView.findViewById(R.id.image);
            this.coverImage2 = (ImageView) itemView.findViewById(R.id.image2);
            this.coverImage3 = (ImageView) itemView.findViewById(R.id.image3);
            this.coverImage4 = (ImageView) itemView.findViewById(R.id.image4);
            this.titleText = (TextView) itemView.findViewById(R.id.title);
            this.menuButton = (ImageButton) itemView.findViewById(R.id.dot_menu);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkBox1);
            this.durationText = (TextView) itemView.findViewById(R.id.duration);
            this.playlistIdText = (TextView) itemView.findViewById(R.id.playlist_id);
            this.cardDetails = (RelativeLayout) itemView.findViewById(R.id.card_details);

            // One listener per holder, reused across binds; it reads the row position from the tag
            // set in bindView. Besides updating the selection list, it repaints the row: grey when
            // checked, and otherwise the custom background colour or the ripple drawable.
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    final int position = (Integer) cb.getTag();

                    if (isChecked) {
                        selected.set(position, true);
                        itemView.setBackgroundColor(Color.GRAY);
                        // After setBackgroundColor the background is a ColorDrawable. Alpha 80 out
                        // of 255 makes the grey about 31% opaque.
                        itemView.getBackground().setAlpha(80);
                        if (cardDetails != null) {
                            cardDetails.setBackgroundColor(Color.GRAY);
                            cardDetails.getBackground().setAlpha(80);
                        }
                    } else if (customColours) {
                        try {
                            selected.set(position, false);
                            itemView.setBackgroundColor(backgroundColour);

                            if (cardDetails != null) {
                                cardDetails.setBackgroundColor(backgroundColour);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        selected.set(position, false);
                        itemView.setBackgroundResource(rippleResId);

                        if (cardDetails != null) {
                            cardDetails.setBackgroundResource(rippleResId);
                        }
                    }
                }
            });
        }

        /**
         * The ActionCallback lifecycle hooks; the holder does nothing in them.
         */
        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }
    }
}
