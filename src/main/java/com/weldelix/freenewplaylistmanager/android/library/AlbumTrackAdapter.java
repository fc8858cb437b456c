/*
 * Binds rows of a MediaStore audio cursor to album_detail_dialog_track_row views showing track
 * number, title and formatted duration. The constructor reads the same colour preferences the
 * fragment uses. bindView applies those colours and connects two controls to the
 * TrackClickListener: a row tap reports the track's _ID, and the menu button reports the row's
 * position with a null title. Row values and click lookups go through the cursor reference stored
 * by the constructor.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.libraries.CursorRecyclerAdapter;

public class AlbumTrackAdapter extends CursorRecyclerAdapter<AlbumTrackAdapter.TrackViewHolder> {

    private SelectionPreferenceActivity selectionPreferences = new SelectionPreferenceActivity();
    private final TimeUtils durationFormatter = new TimeUtils();

    boolean hasCustomColours;
    int backgroundColour;
    int textSmallColour;
    int textMediumColour;
    int textLargeColour;

    private Context context;
    /**
     * Stored separately from the base adapter's cursor; the row click handler moves it to the
     * clicked position before reading the _ID.
     */
    private Cursor cursor;
    private SharedPreferences preferences;

    TrackClickListener listener;

    public AlbumTrackAdapter(Context context, Cursor cursor, TrackClickListener listener) {
        this.cursor = cursor;
        this.context = context;
        this.listener = listener;

        // Colours are parsed once at construction, so preference changes apply only to a newly
        // created adapter.
        preferences = context.getSharedPreferences(context.getString(R.string.preferences), 0);

        hasCustomColours = this.preferences.getBoolean(
                this.context.getString(R.string.background_new_selected), false);

        if (hasCustomColours) {
            String background = preferences.getString(this.context.getString(R.string.new_background_selected), this.context.getString(R.string.background_colour_default));
            String textMedium = preferences.getString(this.context.getString(R.string.TextViewLarge), this.context.getString(R.string.text_colour_default));
            String textSmall = preferences.getString(this.context.getString(R.string.TextViewMedium), this.context.getString(R.string.text_colour_default));
            String textLarge = preferences.getString(this.context.getString(R.string.TextViewSmall), this.context.getString(R.string.text_colour_default));

            backgroundColour = Integer.parseInt(background);
            textLargeColour = Integer.parseInt(textMedium);
            textMediumColour = Integer.parseInt(textSmall);
            textSmallColour = Integer.parseInt(textLarge);

        }

    }

    @Override
    public void bindView(TrackViewHolder viewHolder, Cursor cursor) {

        // Holders are never returned to the recycling pool, so the click listeners set below, with
        // their captured position, stay with this row.
        viewHolder.setIsRecyclable(false);
        // Captured by both click handlers; for the third row this is 2, which leads to
        // moveToPosition(2) or onTrackMenuRequested(2, null).
        final int position = viewHolder.getAdapterPosition();

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlbumTrackAdapter.this.cursor.moveToPosition(position);

                String trackId = AlbumTrackAdapter.this.cursor.getString(
                        AlbumTrackAdapter.this.cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                );
                listener.onTrackSelected(trackId);

            }
        });

        if (hasCustomColours) {
            try {
                viewHolder.trackNumberView.setTextColor(textSmallColour);
                viewHolder.titleView.setTextColor(textLargeColour);
                viewHolder.durationView.setTextColor(textMediumColour);

                viewHolder.itemView.setBackgroundColor(backgroundColour);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                             listener.onTrackMenuRequested(position, null);
                    }
                });

                int trackNumberColumn = this.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK);
                int trackTitleColumn = this.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                int durationColumn = this.cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);

                String tracktitle = this.cursor.getString(trackTitleColumn);
                String trackNumber = this.cursor.getString(trackNumberColumn);
                Long duration = this.cursor.getLong(durationColumn);
                // DURATION holds milliseconds; the text format comes from
                // TimeUtils.formatDuration.
                String trackDuration = durationFormatter.formatDuration(duration);

                viewHolder.trackNumberView.setText(trackNumber);
                viewHolder.durationView.setText(trackDuration);
                viewHolder.titleView.setText(tracktitle);
            }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        LayoutInflater inflator = LayoutInflater.from(context);
        View view = inflator.inflate(R.layout.album_detail_dialog_track_row, viewGroup, false);

        return new TrackViewHolder(view);
    }

    /**
     * onTrackSelected receives the track's MediaStore _ID as a string, and onTrackMenuRequested
     * receives the adapter position.
     */
    public interface TrackClickListener {
        void onTrackSelected(String trackId);
        void onTrackMenuRequested(int position, String title);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder {

        public final ImageView artView;
        public final TextView titleView;
        public final TextView trackNumberView;
        public final ImageButton menuButton;
        public final TextView durationView;

        public TrackViewHolder(View itemView) {

            super(itemView);

            artView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.track_title);
            trackNumberView = itemView.findViewById(R.id.trackno);
            menuButton = itemView.findViewById(R.id.dot_menu);
            durationView = itemView.findViewById(R.id.duration);
        }
    }
}
