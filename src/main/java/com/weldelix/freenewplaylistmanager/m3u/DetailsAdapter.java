/*
 * Shows the entries of one playlist in a RecyclerView as a list or a grid, where each row has a
 * title, album art, a checkbox, a drag handle and a rating bar. The constructor takes the entry
 * list and sizes checkedStates to match, and onBindViewHolder reads both by position, looks the
 * entry path up in MediaStore to find its album id, and loads the album art with Glide. A drag is
 * handled in three steps: a touch on the handle records the start index and passes the holder to
 * dragStarter, canSelect records each target and moves the row, and the holder's onStart reports
 * both indices to the listener. Fast-scroll sections are built from sectionSource by first letter.
 * setLayoutStyle must run before rows are created, because both view creation and binding read
 * layoutStyle.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import com.bumptech.glide.Glide;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.libraries.ActionCallback;
import com.weldelix.freenewplaylistmanager.libraries.SelectionListener;
import com.weldelix.freenewplaylistmanager.libraries.ViewHolderBinder;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.util.ArrayList;
import java.util.List;

public class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.DetailsRowHolder> implements SelectionListener, SectionIndexer {

    ///////////////////////////////// SCREEN COLOUR FEATURE ///////////////////////////////////
    int backgroundColour;
    /**
     * Text colours are parsed from preferences only when customColours is on, and stay 0
     * otherwise.
     */
    int textSmallColour;
    int textMediumColour;
    int textLargeColour;

    /**
     * Read once in the constructor. It decides whether rows get the stored colours or the ripple
     * drawable when they are bound or unchecked.
     */
    private boolean customColours;

    private SelectionPreferenceActivity selectionPreferences = new SelectionPreferenceActivity();

    private Context context;
    private SharedPreferences preferences;

    /** Items of the playlist */
    private List<String> items = new ArrayList<>();

    /**
     * Holds one flag per item, at the same index as in items. Only resetChecked changes its size,
     * so it must be called whenever the item count changes.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<>();

    private final PlaylistManager playlistHelper= new PlaylistManager();
    private final MediaStoreQueries trackLookup = new MediaStoreQueries();

    private AlbumQueries mediaStoreHelper = new AlbumQueries();
    /**
     * Receives the row holder when its handle is pressed, which starts the drag.
     */
    private final ViewHolderBinder dragStarter;
    /**
     * The handle listener, canSelect and the holder's onStart all share these two indices, and
     * onStart sets both back to 0 after reporting them.
     */
    private int dragFromPosition = 0;
    private int dragToPosition = 0;

    /** For Fast Scroll */
    private List<String> sectionSource;
    /**
     * Filled by getSections, so getPositionForSection only works after getSections has run.
     */
    private ArrayList<Integer> sectionStartIndices;

    /**
     * Stays null until setLayoutStyle is called. Any value containing "list" picks the row layout,
     * and exactly "grid" makes binding show only the file name.
     */
    private String layoutStyle;

    /**
     * Interface to handle interactions with RecycleView
     */
    public interface DetailsListener {
        void onItemClick(int position);
        /**
         * Called from the holder's onStart with the start index and the last target recorded
         * during the drag.
         */
        void onItemMoved(int fromPosition, int toPosition);
        /**
         * Called from onSelect with the index passed to it.
         */
        void onItemDropped(int position);
        void onItemLongClick(int position);
        void onMenuClick(int position);
        void onRatingChanged(int position, int rating);

    }
    public DetailsListener listener;

    /**
     * Constructor of the class
     */
    public DetailsAdapter(final Context context, final List items, DetailsListener listener,
                          ViewHolderBinder dragStarter, List<String> sectionSource) {
        this.items = items;
        this.listener = listener;
        this.context = context;
        // Colours and the music folder are read from one private preferences file whose name is a
        // string resource.
        this.preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        this.dragStarter = dragStarter;
        // Runs before any row is bound, so checkedStates has an entry for each item; for example 5
        // items give five false flags.
        this.resetChecked(getItemCount());
        this.sectionSource = sectionSource;
        // Looks up the ripple drawable by name at run time. It is the unchecked background when
        // custom colours are off.
        this.rippleResId = this.context.getResources().getIdentifier("ripple_view", "drawable", this.context.getPackageName());

        ///////////////////////////////// SCREEN COLOUR FEATURE ///////////////////////////////////
        //Set the background colour of card
        customColours = preferences.getBoolean(context.getString(R.string.background_new_selected),false);
        if(customColours) {
            // Colours are stored as decimal integer strings. A value that does not parse makes the
            // constructor throw NumberFormatException, because nothing here catches it.
            backgroundColour = Integer.parseInt(preferences.getString(context.getString(R.string.new_background_selected),context.getString(R.string.background_colour_default)));

            String tempStringLarge = preferences.getString(context.getString(R.string.TextViewLarge), context.getString(R.string.text_colour_default));
            String tempStringMedium = preferences.getString(context.getString(R.string.TextViewMedium), context.getString(R.string.text_colour_default));
            String tempStringSmall = preferences.getString(context.getString(R.string.TextViewSmall), context.getString(R.string.text_colour_default));

            textLargeColour = Integer.parseInt(tempStringLarge);
            textMediumColour = Integer.parseInt(tempStringMedium);
            textSmallColour = Integer.parseInt(tempStringSmall);
        }
    }

    /** Set all items to checked or unchecked */
    public void selectAll(boolean value) {
        // Walks from the last index to the first and changes values only, never the size, then
        // redraws the rows so their boxes show the new state.
        int size = checkedStates.size();
        while (size > 0) {
            checkedStates.set(size - 1, value);
            size--;
        }
        notifyDataSetChanged();
    }

    /** When new data is set, the number of selectionStates must be updated */
    public void resetChecked(int amount) {
        // Fills the list with false flags; an amount of 3 gives [false, false, false], and 0 gives
        // an empty list.
        checkedStates.clear();
        for (int i=0 ; i < amount; ++i)
            checkedStates.add(i, false);
    }

    /**
     * Get the list of checked items
     */
    public ArrayList<Boolean> getChecked() {
        // Returns the adapter's own list rather than a copy, so callers read and change the same
        // flags that rows are bound from.
        return checkedStates;
    }

    /**
     * Bind the row: drag handle, listeners, colours, title and album art.
     */
    @Override
    public void onBindViewHolder(final DetailsRowHolder holder, final int position) {
        // Every listener set below uses this index, captured once at bind time.
        final int adapterPosition = holder.getAdapterPosition();


        ///////////////////////////////// SCREEN COLOUR FEATURE ///////////////////////////////////
        //Set the Screen colours
        if(customColours) {
            try {
                holder.title.setTextColor(textLargeColour);
                holder.duration.setTextColor(textSmallColour);
                holder.itemView.setBackgroundColor(backgroundColour);

                if (holder.cardDetails != null) {
                    holder.cardDetails.setBackgroundColor(backgroundColour);
            }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }


        // Keeps RecyclerView from reusing this holder for another item, so the listeners and index
        // captured here stay tied to one row.
        holder.setIsRecyclable(false);

        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the press starts a drag. Returning false lets the touch event go on to
                // other handlers.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragFromPosition = adapterPosition;
                    dragStarter.bindViewHolder(holder);
                }

                return false;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(adapterPosition);
            }
        });

        /**
         * Set the state of the checkbox
         */

        holder.checkBox.setTag(adapterPosition);
        // The holder's change listener reads back the tag set just above. When setChecked changes
        // the state, that listener rewrites the flag and paints the background. An index outside
        // checkedStates is logged and skipped.
        try {
            if (checkedStates.get(adapterPosition)) {
                holder.checkBox.setChecked(true);
            }
            else {
                holder.checkBox.setChecked(false);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        /**
         * Handle ClickListener for the dot-menu
         */
        holder.dotMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuClick(adapterPosition);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(adapterPosition);

                return true;
            }
        });

        String albumId = null;
        String trackName = null;
        try {
            trackName = items.get(position);

            // Keeps only the text after the last "/". For example "Music/Rock/song.mp3" becomes
            // "song.mp3", and a name with no slash stays whole, since lastIndexOf gives -1 and the
            // cut starts at 0.
            if(layoutStyle.equals("grid")){
                trackName = trackName.substring(trackName.lastIndexOf("/") + 1, trackName.length());
            }

            holder.title.setText(trackName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The rating bar is hidden on every bind.
        holder.ratingBar.setVisibility(View.INVISIBLE);

        Cursor cursor;

        //Get the path of the track.
        String filePath = items.get(position);

        //Replace ".." with the local music folder preference for relative paths.
        if (filePath.startsWith("./")) {
            filePath = filePath.replace("..", preferences.getString(context.getString(R.string.pref_local_music_folder), context.getString(R.string.pref_music_folder_default)));
        }
        // A leading "./" or "../" is dropped, so the rest of the path is found inside the full one.
        filePath = filePath.replaceFirst("^(\\.{1,2}/)+", "/");

        //Query to find the track.
        cursor = trackLookup.searchSongsByPath(context, filePath);

        //If a track has been found...
        if (cursor != null && cursor.moveToFirst()) {
            //...get the track id...
            int trackId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            long current = cursor.getLong(trackId);

            //...and the matching album id.
            albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        }

        // The cursor is closed whether or not a row matched, and albumId stays null when no track
        // was found.
        if (cursor != null) {
            cursor.close();
        }

        //Query the album by its id.
        mediaStoreHelper.getAlbumNameById(context, albumId);

        //Load the album art if there is any.
        Uri artworkUri = playlistHelper.getAlbumArtUri(context, albumId);
        // Art is loaded only for a non-null URI; otherwise the image keeps its layout default. If
        // the load fails, Glide shows the app icon.
        if (artworkUri!=null) {
            Glide.with(context).load(artworkUri).error(Glide.with(holder.imageView).load(R.drawable.app_icon)).into(holder.imageView);
        }


        holder.ratingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float rating = holder.ratingBar.getRating();
                // The float rating is cut down to an int, so 3.5 is reported as 3.
                listener.onRatingChanged(adapterPosition, (int) rating);
            }
        });
    }

    /**
     * Create the view holder.
     */
    @Override
    public DetailsRowHolder onCreateViewHolder(ViewGroup parent, int viewType)  {
        View inflatedView;

        //Change layout depending on the setting...
        if(layoutStyle.contains("list")) {
            // Any style containing "list" inflates the row layout, and every other style inflates
            // the grid.
            inflatedView = LayoutInflater.from(context).inflate(R.layout.playlist_details_row, parent, false);
        }else{
            inflatedView = LayoutInflater.from(context).inflate(R.layout.playlist_details_grid, parent, false);
        }

        return new DetailsRowHolder(inflatedView);
    }

    /**
     * An inner class, so its listeners read and write the adapter's checkedStates, colours,
     * listener and drag indices directly.
     */
    @SuppressWarnings("unused")
    public class DetailsRowHolder extends RecyclerView.ViewHolder implements ActionCallback {
        public final TextView title;
        public final TextView firstText;
        public final TextView secondText;
        public final TextView duration;
        public final CheckBox checkBox;
        public final ImageView handle;
        public final ImageView imageView;
        public final ImageButton dotMenu;
        public final SimpleRatingBar ratingBar;
        public final RelativeLayout cardDetails;

        public DetailsRowHolder(final View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.image);
            dotMenu = (ImageButton) itemView.findViewById(R.id.dot_menu);
            duration = (TextView) itemView.findViewById(R.id.duration);
            title = (TextView) itemView.findViewById(R.id.title);
            firstText = (TextView) itemView.findViewById(R.id.text1);
            secondText = (TextView) itemView.findViewById(R.id.text2);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox1);
            handle =  (ImageView) itemView.findViewById(R.id.handle);
            ratingBar = (SimpleRatingBar) itemView.findViewById(R.id.ratingBar);
            // These rows show only the title, art, checkbox, handle and rating bar. Nothing in
            // this adapter makes these four views visible again.
            dotMenu.setVisibility(this.itemView.GONE);
            firstText.setVisibility(this.itemView.GONE);
            secondText.setVisibility(this.itemView.GONE);
            duration.setVisibility(this.itemView.GONE);


            // May be absent from the inflated layout, so every use checks for null.
            cardDetails = (RelativeLayout) itemView.findViewById(R.id.card_details);

            /**
             * Handle checked and unchecked states
             */
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position comes from the tag set in onBindViewHolder.
                    int getPosition = (Integer) buttonView.getTag();

                    if (isChecked) {
                        checkedStates.set(getPosition, true);
                        // A checked row is painted gray with alpha 80 out of 255, so it shows as a
                        // light tint.
                        itemView.setBackgroundColor(Color.GRAY);
                        itemView.getBackground().setAlpha(80);

                        if(cardDetails != null) {
                            cardDetails.setBackgroundColor(Color.GRAY);
                            cardDetails.getBackground().setAlpha(80);
                        }

                    } else {

                        // An unchecked row gets the stored background colour when custom colours
                        // are on, and the ripple drawable when they are off.
                        if(customColours) {
                            try {
                                checkedStates.set(getPosition, false);
                                itemView.setBackgroundColor(backgroundColour);

                                if (cardDetails != null) {
                                    cardDetails.setBackgroundColor(backgroundColour);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            checkedStates.set(getPosition, false);
                            itemView.setBackgroundResource(rippleResId);

                            if (cardDetails != null) {
                                cardDetails.setBackgroundResource(rippleResId);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Handle onStart and onStop methods of position and background changes.
         */
        @Override
        public void onStart() {
            // Called through ActionCallback. It reports the recorded move, clears both indices for
            // the next drag and makes the row transparent.
            listener.onItemMoved(dragFromPosition, dragToPosition);
            dragFromPosition = dragToPosition = 0;
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onStop() {
            // Paints the row light gray.
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

    /**
     * Set the layout style.
     */
    public void setLayoutStyle(String style){
        layoutStyle = style;
        // Changing the style clears every selection and redraws all rows.
        selectAll(false);
    }

    private int rippleResId;

    /**
     * Toggle checked and unchecked states
     */
    public void toggleChecked(int position) {
        if (checkedStates != null) {

            // Flips the flag and redraws every row. A position outside the list throws
            // IndexOutOfBoundsException.
            if (!checkedStates.get(position)) {
                checkedStates.set(position, true);
            } else {
                checkedStates.set(position, false);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean canSelect(int from, int to) {
        // Each call overwrites dragToPosition, so onStart reports only the last target. Every move
        // is accepted.
        dragToPosition = to;
        notifyItemMoved(from, to);
        return true;
    }

    @Override
    public void onSelect(int position) {
        // Tells the listener, removes the row from the view and rebuilds the sections. The items
        // list itself is not changed here.
        Log.i("m3u adapter", "Dropped at position " + position);
        listener.onItemDropped(position);
        notifyItemRemoved(position);
        getSections();
    }

    /**
     * Get the number of items.
     */
    @Override
    public int getItemCount() {
        // A null list counts as no items.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Always reports the first section, whatever the position.
        return 0;
    }

    @Override
    public int getPositionForSection(int i) {
        // Index i refers to the array last returned by getSections.
        return (sectionStartIndices.get(i));
    }

    @Override
    public Object[] getSections() {
        // Each new uppercase first letter becomes a section, and its index is recorded. For
        // example ["apple", "Banana", "avocado"] gives sections ["A", "B"] and indices [0, 1]. An
        // empty or null name throws inside the try, so section keeps the previous letter, and that
        // entry adds nothing.
        List<String> sections = new ArrayList<>(26);
        sectionStartIndices = new ArrayList<>(26);
        String name = null;
        String section = null;

        for (int i = 0, max = sectionSource.size(); i < max; i++) {
            try {
                name = sectionSource.get(i);
                section = String.valueOf(name.charAt(0)).toUpperCase();
            } catch(Exception e) {
                e.printStackTrace();
            }
            if (!sections.contains(section) && section != null) {
                sections.add(section);
                sectionStartIndices.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }
}
