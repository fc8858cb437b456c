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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.libraries.CursorRecyclerAdapter;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;

/**
 * Shows one row per album from an album cursor and keeps a parallel list of checked states indexed
 * by cursor position.
 */
public class AlbumListAdapter extends CursorRecyclerAdapter<AlbumListAdapter.AlbumViewHolder> {
    Context context;
    int backgroundColor;
    int largeTextColor;
    int mediumTextColor;
    int smallTextColor;
    Cursor cursor;
    private SharedPreferences preferences;
    private SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
    private boolean customColors;
    private PlaylistManager mediaHelper = new PlaylistManager();
    /**
     * One entry per cursor row; every get and set by position needs the list sized to the row
     * count first.
     */
    public final ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
    private int rippleResId;
    AlbumClickListener clickListener;

    public AlbumListAdapter (Context context, Cursor cursor, AlbumClickListener clickListener){
        //cursor adapter that takes Cursor
        super(cursor);
        this.context = context;
        this.cursor = cursor;
        this.clickListener = clickListener;
        preferences = this.context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        rippleResId = this.context.getResources().getIdentifier("ripple_view", "drawable", this.context.getPackageName());
        // Custom colours are read once here; later preference changes only apply to a new adapter.
        customColors = preferences.getBoolean(this.context.getString(R.string.background_new_selected), false);
        if (customColors) {
            // Each colour preference must be a signed decimal int string for these parses to
            // succeed.
            backgroundColor = Integer.parseInt(preferences.getString(this.context.getString(R.string.new_background_selected), this.context.getString(R.string.background_colour_default)));
            String largeListTextColor = preferences.getString(this.context.getString(R.string.TextViewLarge), this.context.getString(R.string.text_colour_default));
            String mediumListTextColor = preferences.getString(this.context.getString(R.string.TextViewMedium), this.context.getString(R.string.text_colour_default));
            String smallListTextColor = preferences.getString(this.context.getString(R.string.TextViewSmall), this.context.getString(R.string.text_colour_default));
            largeTextColor = Integer.parseInt(largeListTextColor);
            mediumTextColor = Integer.parseInt(mediumListTextColor);
            smallTextColor = Integer.parseInt(smallListTextColor);
        }
    }
    /**
     * Only rewrites existing entries; the list size never changes here.
     */
    public void setAllChecked(boolean isChecked) {
        if (checkedStates != null) {
            for(int i = checkedStates.size(); i > 0; i--) {
                checkedStates.set(i-1,isChecked);
            }
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor(){
        return cursor;
    }
    // set default values in the ArrayList, must be called when the Cursor is changed
    public void resetChecked(int size) {
        // Rebuilds the list as size entries, all false, so indices match the new cursor rows.
        checkedStates.clear();
        for (int i = 0; i < size; i++) {
            checkedStates.add(i, false);
        }
    }

    // return the ArrayList containing the checked states
    public ArrayList<Boolean> getCheckedStates() {
        return checkedStates;
    }


    @Override
    public void onBindViewHolder(final AlbumViewHolder viewHolder, int position) {

        // Captured at bind time so the click handlers below act on this row, not on wherever the
        // shared cursor later points.
        final int cursorPosition = viewHolder.getAdapterPosition();
        // The cursor is shared by all rows, so it is moved to this row before bindCursor reads it.
        cursor.moveToPosition(position);
        //check for click on item
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is shared by all rows, so it is moved to this row before the id is
                // read.
                cursor.moveToPosition(cursorPosition);
                String albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                clickListener.onItemClick(albumId);


            }
        });
        //check for long click on item
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clickListener.onItemLongClick(cursorPosition);
                return true;
            }
        });

        //set state of checkbox and set tag to relate cursor position to it's view
        viewHolder.checkBox.setTag(cursorPosition);
        try {
            if (checkedStates.get(cursorPosition)) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        }catch (Exception e){e.printStackTrace();}

        //if user selected colours - set them

        if(customColors){
            try {
                viewHolder.albumTitle.setTextColor(largeTextColor);
                viewHolder.trackCountText.setTextColor(mediumTextColor);
                viewHolder.yearText.setTextColor(smallTextColor);
                if (!viewHolder.checkBox.isChecked()) {
                    viewHolder.itemView.setBackgroundColor(backgroundColor);
                    if (viewHolder.cardLayout != null){
                        viewHolder.cardLayout.setBackgroundColor(backgroundColor);
                    }
                }
            }catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
        viewHolder.bindCursor(cursor);

    }

    @Override
    public void bindView(AlbumViewHolder viewHolder, Cursor cursor) {
        //not required in this case

    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate from my layout and get the view that this row of the list to be displayed in will use
        View albumView = LayoutInflater.from(context).
                inflate(R.layout.artist_album_detail_dialog_row, parent, false);

        //create instance of ViewHolder
        return new AlbumViewHolder(albumView);
    }
    /**
     * This callback method toggles the checked state
     */
    public void toggleChecked(int position) {
        // position must already have an entry in checkedStates.
        if (checkedStates != null) {
            // toggle
            if (!checkedStates.get(position)) {
                checkedStates.set(position, true);
            } else {
                checkedStates.set(position, false);
            }
            // notify the RecyclerView to get any view associated to the
            // changed model so UI can be changed accordingly
            notifyDataSetChanged();
        }
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public final TextView albumTitle, yearText, trackCountText;
        public final ImageView artwork;
        public final CheckBox checkBox;
        public final RelativeLayout cardLayout;

        public AlbumViewHolder (View itemView) {
            super(itemView);

            //get reference to views of the row layout and cache them
            artwork = (ImageView) itemView.findViewById(R.id.image);
            albumTitle = (TextView) itemView.findViewById(R.id.album);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox1);
            trackCountText = (TextView) itemView.findViewById(R.id.notracks);
            yearText = (TextView) itemView.findViewById(R.id.year);
            cardLayout = (RelativeLayout) itemView.findViewById(R.id.card_details);

            //hide checkbox by default
            checkBox.setVisibility(View.INVISIBLE);

            //create a checked changed listener for the checkbox that records its state and highlights the row
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The row index comes from the tag set at bind time, because this holder is
                    // reused for different rows.
                    int position = (Integer) buttonView.getTag();
                    if (isChecked) {
                        checkedStates.set(position, true);
                        //  show the touched child view is selected
                        itemView.setBackgroundColor(Color.GRAY);
                        // Alpha 80 of 255 makes the grey about 31% opaque, so the row stays
                        // readable while marked.
                        itemView.getBackground().setAlpha(80);
                        if (cardLayout != null) {
                            cardLayout.setBackgroundColor(Color.GRAY);
                            cardLayout.getBackground().setAlpha(80);
                        }
                    }
                    else if (customColors) {
                        try {
                            checkedStates.set(position, false);
                            itemView.setBackgroundColor(backgroundColor);
                            if (cardLayout != null) {
                                cardLayout.setBackgroundColor(outerAdapter().backgroundColor);
                            }
                        }catch (NumberFormatException e) {e.printStackTrace();}
                    }else{
                        checkedStates.set(position, false);
                        itemView.setBackgroundResource(rippleResId);
                        if (cardLayout != null) {
                            cardLayout.setBackgroundResource(outerAdapter().rippleResId);
                        }
                    }
                }
            });

        }

        /*method to retrieve data from a cursor and add to views
        // Remember, cursor has to refer to a row of data.
        */

        public void bindCursor (Cursor cursor) {
            //check if we're dealing with a valid cursor
            if (cursor != null) {
                //get albums listed in cursor
                String albumString = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
                if (albumString == null) {
                    // Albums without a title are shown as "unknown".
                    albumString = "unknown";
                }
                albumTitle.setText(albumString);
                //add year and track number to views
                String yearString = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR));
                if (yearString != null) {
                    yearText.setText(yearString);
                }
                String tracksString = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
                if (tracksString != null) {
                    trackCountText.setText(tracksString);
                }
            }
            //get the albumId and retrieve the image for the albumid
            String ArtistAlbumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
            Uri uri = mediaHelper.getAlbumArtUri(context, ArtistAlbumId);
            //load the album art, showing the app icon as thumbnail
            if (uri != null) {
                com.bumptech.glide.Glide.with(context)
                        .load(uri)
                        .error(com.bumptech.glide.Glide.with(artwork)
                                .load(R.drawable.app_icon))
                        .into(artwork);
            }
        }

        /**
         * Gives the inner listener an explicit reference to the adapter that owns it.
         */
        final AlbumListAdapter outerAdapter() {
            return AlbumListAdapter.this;
        }

    }
    public interface AlbumClickListener {
        void onItemLongClick(int position);
        void onItemClick(String albumId);
    }
}
