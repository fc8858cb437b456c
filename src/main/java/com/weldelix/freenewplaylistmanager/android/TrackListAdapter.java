/*
 * Binds one row per playlist from a cursor of playlists and keeps a check state for each adapter
 * position. For each row, bindView runs a second query for the playlist's members, which totals
 * their duration, counts them and collects up to four album art URIs that Glide loads into the
 * tiles. The selections list must be sized through initSelections before rows bind. setViewType
 * must be called before any holder is created, because it picks the row or grid layout. Clicks,
 * long clicks and the menu button report the bound position to an ItemActionListener.
 */
package com.weldelix.freenewplaylistmanager.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Playlists;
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
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.libraries.CursorRecyclerAdapter;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;

public class TrackListAdapter extends CursorRecyclerAdapter<TrackListAdapter.ViewHolder> {
    /**
     * Receives item, long-click and menu events with the adapter position captured when the row
     * was bound.
     */
    ItemActionListener listener;
    /**
     * Colour ints parsed from string preferences in the constructor; they stay 0 unless custom
     * colours are enabled.
     */
    int backgroundColour, largeTextColour, mediumTextColour, smallTextColour;
    private final PlaylistManager trackQuery = new PlaylistManager();
    private final SelectionPreferenceActivity selectionPreferences = new SelectionPreferenceActivity();
    private final TimeUtils formatUtils = new TimeUtils();
    /**
     * Selects the row layout when it contains "list" and the grid layout otherwise.
     */
    private String layoutType;
    /**
     * One entry per adapter position, true when that row is checked; the checkbox listener and
     * toggleSelection write to it, and getSelections returns this same list.
     */
    private ArrayList<Boolean> selections = new ArrayList<>();
    private boolean customColours;
    private int rippleResId;
    private Context context;
    private SharedPreferences preferences;

    /**
     * Reads the same preference keys as the track detail screen; a stored colour that is not a
     * decimal integer makes Integer.parseInt throw from here.
     */
    public TrackListAdapter(Context context, ItemActionListener listener) {
        this.context = context;
        this.listener = listener;
        preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        rippleResId = this.context.getResources().getIdentifier("ripple_view", "drawable", this.context.getPackageName());
        customColours = preferences.getBoolean(this.context.getString(R.string.background_new_selected), false);
        if (customColours) {

            backgroundColour = Integer.parseInt(preferences.getString(this.context.getString(R.string.new_background_selected),
                    this.context.getString(R.string.background_colour_default)));
            largeTextColour = Integer.parseInt(preferences.getString(this.context.getString(R.string.TextViewLarge),
                    this.context.getString(R.string.text_colour_default)));
            mediumTextColour = Integer.parseInt(preferences.getString(this.context.getString(R.string.TextViewMedium),
                    this.context.getString(R.string.text_colour_default)));
            smallTextColour = Integer.parseInt(preferences.getString(this.context.getString(R.string.TextViewSmall),
                    this.context.getString(R.string.text_colour_default)));
        }
    }

    /**
     * Sets every entry to value and rebinds all rows; with an empty list, only the rebind happens.
     */
    public void selectAll(boolean value) {
        if (selections != null) {
            int ids = selections.size();
            for (int i = ids; i > 0; i--) {
                selections.set(i - 1, value);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Must be called with the cursor's row count before binding, so size 3 gives [false, false,
     * false]; any earlier entries are discarded.
     */
    public void initSelections(int size) {
        selections.clear();
        for (int i = 0; i < size; i++) {
            selections.add(i, false);
        }
    }

    public ArrayList<Boolean> getSelections() {
        return selections;
    }

    @Override
    public void bindView(ViewHolder viewHolder, Cursor cursor) {
        // Holders are not reused, so the position and listeners captured here stay tied to this
        // row.
        viewHolder.setIsRecyclable(false);
        int position = viewHolder.getAdapterPosition();
        if (customColours) {
            try {
                viewHolder.titleText.setTextColor(largeTextColour);
                viewHolder.tracksText.setTextColor(mediumTextColour);
                viewHolder.durationText.setTextColor(smallTextColour);
                viewHolder.itemView.setBackgroundColor(backgroundColour);
                if (viewHolder.cardDetails != null) {
                    viewHolder.cardDetails.setBackgroundColor(backgroundColour);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The tag carries the position to the checkbox listener, which has no other way to find
        // its row.
        viewHolder.checkBox.setTag(Integer.valueOf(position));
        // setChecked fires the listener in ViewHolder, which writes the same value back and
        // restyles the background; a position missing from selections is printed and leaves the
        // checkbox as it was.
        try {
            if (selections.get(position)) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String title = cursor.getString(cursor.getColumnIndex(Playlists.NAME));
        long playlistId = cursor.getLong(cursor.getColumnIndex(Playlists._ID));

        //Sum up the playlist's total duration
        long size = 0L;
        // One member query per bound row; the same cursor is reused below for album art and the
        // track count, then closed at the end of bindView.
        Cursor trackCursor = trackQuery.queryPlaylistMembers(context, playlistId);
        if (trackCursor != null && trackCursor.moveToFirst()) {
            int durationColumn = trackCursor.getColumnIndex(Audio.Media.DURATION);
            trackCursor.moveToFirst();
            // Durations are summed in milliseconds, so tracks of 180000, 200000 and 220000 give
            // 600000 for formatDuration; a row that cannot be read is skipped.
            while (!trackCursor.isAfterLast()) {
                try {
                    size += trackCursor.getLong(durationColumn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                trackCursor.moveToNext();
            }
        }

        viewHolder.titleText.setText(title);

        String playlistIdToString = String.valueOf(playlistId);
        // The id is shown in parentheses, so playlist 42 shows "(42)".
        viewHolder.idText.setText("(" + playlistIdToString + ")");
        viewHolder.durationText.setText(formatUtils.formatDuration(size));

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(position);
                return true;
            }
        });

        viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemMenuClick(position);
            }
        });

        //Show album art
        Uri albumArtUri;
        // The first art found fills all four slots, and each later find replaces slots 1 to 3 in
        // order, so tracks with art A then B give A, B, A, A; tracks with no art URI do not
        // advance find.
        String[] picturesUris = new String[4];
        int find = 0;
        if (trackCursor != null) {
            trackCursor.moveToFirst();
            while (!trackCursor.isAfterLast()) {
                long albumId = trackCursor.getLong(trackCursor.getColumnIndex(Audio.Media.ALBUM_ID));
                albumArtUri = trackQuery.getAlbumArtUri(context, Long.toString(albumId));
                if (albumArtUri != null) {
                    switch (find) {
                        case 0:
                            picturesUris[0] = albumArtUri.toString(); //Set the default album art
                            picturesUris[1] = albumArtUri.toString();
                            picturesUris[2] = albumArtUri.toString();
                            picturesUris[3] = albumArtUri.toString();
                            picturesUris[1] = trackQuery.getAlbumArtUri(context, Long.toString(albumId)).toString();
                            break;
                        case 1:
                            picturesUris[1] = trackQuery.getAlbumArtUri(context, Long.toString(albumId)).toString();
                            break;
                        case 2:
                            picturesUris[2] = trackQuery.getAlbumArtUri(context, Long.toString(albumId)).toString();
                            break;
                        case 3:
                            picturesUris[3] = trackQuery.getAlbumArtUri(context, Long.toString(albumId)).toString();
                            // After the fourth find, the cursor moves to the last row so that the
                            // moveToNext below ends the loop.
                            trackCursor.moveToLast();
                            break;
                    }
                    find++;
                }
                trackCursor.moveToNext();
            }
        }

        // Each tile is loaded only if it exists in the inflated layout; Glide shows the app icon
        // if the URI fails to load.
        if (viewHolder.albumArt1 != null && picturesUris[0] != null) {
            Glide.with(context)
                    .load(Uri.parse(picturesUris[0]))
                    .error(Glide.with(viewHolder.albumArt1).load(R.drawable.app_icon))
                    .into(viewHolder.albumArt1);
        }
        if (viewHolder.albumArt2 != null && picturesUris[1] != null) {
            Glide.with(context)
                    .load(Uri.parse(picturesUris[1]))
                    .error(Glide.with(viewHolder.albumArt2).load(R.drawable.app_icon))
                    .into(viewHolder.albumArt2);
        }
        if (viewHolder.albumArt3 != null && picturesUris[2] != null) {
            Glide.with(context)
                    .load(Uri.parse(picturesUris[2]))
                    .error(Glide.with(viewHolder.albumArt3).load(R.drawable.app_icon))
                    .into(viewHolder.albumArt3);
        }
        if (viewHolder.albumArt4 != null && picturesUris[3] != null) {
            Glide.with(context)
                    .load(Uri.parse(picturesUris[3]))
                    .error(Glide.with(viewHolder.albumArt4).load(R.drawable.app_icon))
                    .into(viewHolder.albumArt4);
        }

        // Counted before the cursor is closed; with no cursor the row shows "0 Tracks".
        int tracks = trackCursor != null ? trackCursor.getCount() : 0;
        if (trackCursor != null) {
            trackCursor.close();
        }
        viewHolder.tracksText.setText(String.valueOf(tracks) + " Tracks");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // layoutType must be set before the first holder is created.
        if (layoutType.contains("list")) {
            v = LayoutInflater.from(context).inflate(R.layout.activity_main_row, parent, false);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.activity_main_grid, parent, false);
        }
        return new ViewHolder(v);
    }

    /**
     * Switching the layout clears every check mark.
     */
    public void setViewType(String layout) {
        layoutType = layout;
        selectAll(false);
    }

    /**
     * Flips the entry and rebinds all rows; an out-of-range position is printed, and the rebind
     * still happens.
     */
    public void toggleSelection(int position) {
        if (selections != null) {
            try {
                if (!selections.get(position)) {
                    selections.set(position, true);
                } else {
                    selections.set(position, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        }
    }

    public interface ItemActionListener {
        void onItemClick(int itemId);

        void onItemLongClick(int itemId);

        void onItemMenuClick(int itemId);
    }

    /**
     * Holds a row's views; a field is null when the inflated layout lacks that view, which
     * bindView checks for the art tiles and cardDetails.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView durationText;
        public final CheckBox checkBox;
        public final ImageButton menuButton;
        public final TextView titleText;
        public final ImageView albumArt1, albumArt2, albumArt3, albumArt4;
        public final TextView tracksText;
        public final TextView idText;
        public final RelativeLayout cardDetails;

        public ViewHolder(View view) {
            super(view);
            tracksText = view.findViewById(R.id.tracks);
            albumArt1 = view.findViewById(R.id.image);
            albumArt2 = view.findViewById(R.id.image2);
            albumArt3 = view.findViewById(R.id.image3);
            albumArt4 = view.findViewById(R.id.image4);
            titleText = view.findViewById(R.id.title);
            menuButton = view.findViewById(R.id.dot_menu);
            checkBox = view.findViewById(R.id.checkBox1);
            durationText = view.findViewById(R.id.duration);
            idText = view.findViewById(R.id.playlist_id);
            cardDetails = view.findViewById(R.id.card_details);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position comes from the tag set in bindView.
                    int position = (Integer) buttonView.getTag();
                    if (isChecked) {
                        selections.set(position, true);
                        // A checked row turns grey at alpha 80 of 255, so it shows as a light
                        // tint.
                        itemView.setBackgroundColor(Color.GRAY);
                        itemView.getBackground().setAlpha(80);
                        if (cardDetails != null) {
                            cardDetails.setBackgroundColor(Color.GRAY);
                            cardDetails.getBackground().setAlpha(80);
                        }

                    } else {
                        // Unchecking restores the custom background or, without custom colours,
                        // the ripple drawable found by name.
                        if (customColours) {
                            try {
                                selections.set(position, false);
                                itemView.setBackgroundColor(backgroundColour);
                                if (cardDetails != null) {
                                    cardDetails.setBackgroundColor(backgroundColour);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            selections.set(position, false);
                            itemView.setBackgroundResource(rippleResId);

                            if (cardDetails != null) {
                                cardDetails.setBackgroundResource(rippleResId);
                            }
                        }
                    }
                }
            });
        }
    }
}
