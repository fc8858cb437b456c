/*
 * Binds rows of an artist cursor to list or grid cards, each showing the artist name, track and
 * album counts, and the artwork of the first album found for that artist. Selection is kept in
 * checkedItems, one flag per adapter position, so resetChecked must size that list to the row
 * count before rows are bound or toggled. The checkbox listener, toggleChecked and setAllChecked
 * all write to that list. Custom colours come from shared preferences, and setViewMode must run
 * before the first onCreateViewHolder. Fast-scroll sections come from the separate artistNames
 * list, and getSections must run before getPositionForSection.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.CursorRecyclerAdapter;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;
import java.util.List;

public class AllArtistsAdapter extends CursorRecyclerAdapter<AllArtistsAdapter.ArtistViewHolder> implements SectionIndexer {

    /**
     * One flag per row, indexed by adapter position; its size must match the cursor's row count or
     * get and set calls go out of range.
     */
    public final ArrayList<Boolean> checkedItems = new ArrayList<Boolean>();
    ArtistClickListener listener;
    /**
     * This is the cursor that onBindViewHolder, the click handler, getCursor and getItemCount all
     * read.
     */
    Cursor cursor;
    Context context;
    /**
     * Parsed from preferences only when the custom-background flag is set; every use is behind a
     * check of that same flag.
     */
    int textColourLarge, textColourMedium, textColourSmall;
    /**
     * onCreateViewHolder inflates the row layout when this contains "list", and the grid layout
     * otherwise.
     */
    String viewMode;
    int backgroundColour;
    private SharedPreferences preferences;
    /**
     * getIdentifier returns 0 when no drawable named ripple_view exists.
     */
    private int rippleResId;
    AlbumQueries albumHelper = new AlbumQueries();
    private PlaylistManager artworkHelper = new PlaylistManager();
    /**
     * Expected in the same order as the cursor rows, because getSections turns list indexes into
     * adapter positions.
     */
    private List<String> artistNames;
    /**
     * Holds the first adapter position of each section letter; getSections rebuilds it.
     */
    private ArrayList<Integer> sectionPositions;

    /**
     * Interface to be implemented in order to listen to clicks
     **/
    public interface ArtistClickListener {
        /**
         * Receives the row's _id and artist column values.
         */
        void onItemClick(String id, String artistName);

        void onItemLongClick(int position);
    }

    /**
     * Constructor calls super, then gets the preferences for background & text colour and resource ID for (grid) ripple view
     **/
    public AllArtistsAdapter(Context context, Cursor c, ArtistClickListener listener, List<String> artistNames) {

        super(c);
        this.cursor = c;
        this.context = context;
        this.listener = listener;
        this.artistNames = artistNames;


        // get preferences for background & text colour
        preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        rippleResId = this.context.getResources().getIdentifier("ripple_view", "drawable", this.context.getPackageName());

        // Values are stored as decimal strings; a value that is not numeric makes Integer.parseInt
        // throw here, in the constructor.
        if (preferences.getBoolean(this.context.getString(R.string.background_new_selected), false)) {
            String mBackColour = preferences.getString(this.context.getString(R.string.new_background_selected), this.context.getString(R.string.background_colour_default));
            String mTextColorLarge = preferences.getString(this.context.getString(R.string.TextViewLarge), this.context.getString(R.string.text_colour_default));
            String mTextColorMedium = preferences.getString(this.context.getString(R.string.TextViewMedium), this.context.getString(R.string.text_colour_default));
            String mTextColorSmall = preferences.getString(this.context.getString(R.string.TextViewSmall), this.context.getString(R.string.text_colour_default));

            backgroundColour = Integer.parseInt(mBackColour);
            textColourLarge = Integer.parseInt(mTextColorLarge);
            textColourMedium = Integer.parseInt(mTextColorMedium);
            textColourSmall = Integer.parseInt(mTextColorSmall);
        }
    }


    /*Mark or unmark all items as selected/checked **/
    public void setAllChecked(boolean checked) {

        if (checkedItems != null) {
            // Walks from the last index down to 0, overwriting the existing entries only, so the
            // size stays the same and an empty list stays empty.
            for (int i = checkedItems.size(); i > 0; i--) {

                checkedItems.set(i - 1, checked); // set value of checkbox in list
            }
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    /*Clear the checkbox values stored in array and fill it with unchecked values **/
    public void resetChecked(int itemCount) {

        // For example, itemCount 3 gives [false, false, false]; call this with the cursor's count
        // before binding.
        checkedItems.clear();

        for (int i = 0; i < itemCount; i++) {
            checkedItems.add(i, false);
        }
    }

    public ArrayList<Boolean> getCheckedItems() {
        return checkedItems;
    }


    /**
     * Left empty because onBindViewHolder does all binding through holder.bind.
     */
    @Override
    public void bindView(ArtistViewHolder holder, Cursor cursor) {

    }

    /*Bind data to the views **/
    @Override
    public void onBindViewHolder(final ArtistViewHolder holder, int position) {
        // The click handlers below use this captured position, not a later one.
        final int adapterPosition = holder.getAdapterPosition();
        // The cursor is shared by all rows, so it is moved to this row before bind reads it.
        cursor.moveToPosition(position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pass the clicked artist to the listener
                cursor.moveToPosition(adapterPosition);
                String mArtistID = cursor.getString(cursor.getColumnIndex("_id")); // id in artists table
                String mArtistName = cursor.getString(cursor.getColumnIndex("artist")); // name in artists table
                listener.onItemClick(mArtistID, mArtistName);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // listen for long presses, and handle them
                listener.onItemLongClick(adapterPosition);
                return true;
            }
        });

        // set background & text colours
        if (preferences.getBoolean(context.getString(R.string.background_new_selected), false)) {
            try {
                holder.titleText.setTextColor(textColourLarge);
                holder.albumCountText.setTextColor(textColourSmall);
                holder.itemView.setBackgroundColor(backgroundColour);
                if (holder.cardDetails != null) {

                    holder.cardDetails.setBackgroundColor(backgroundColour);
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // set & bind checkboxes
        holder.checkBox.setTag(adapterPosition);

        try {
            // If checkedItems is shorter than this position, get throws and the catch leaves the
            // recycled checkbox in its previous state.
            if (checkedItems.get(adapterPosition)) // get value of check box in list
            {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cursor is already on this row from the move above.
        holder.bind(cursor); // bind the items to the views
    }


    /*Inflate layouts **/
    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // inflate list or grid layout if list or grid options chosen
        if (viewMode.contains("list")) {
            v = LayoutInflater.from(context).inflate(R.layout.all_artists_view_row, parent, false);

        } else {
            v = LayoutInflater.from(context).inflate(R.layout.allartists_view_grid, parent, false);

        }
        return new ArtistViewHolder(v);
    }


    /**
     * Changing the mode clears every selection, and setAllChecked also rebinds all rows.
     */
    public void setViewMode(String viewMode) {
        this.viewMode = viewMode;
        setAllChecked(false);
    }

    /**
     * The position must be within checkedItems; every row is rebound so the checkbox shows the
     * flipped value.
     */
    public void toggleChecked(int position) {
        if (!checkedItems.get(position)) {
            checkedItems.set(position, true);
        } else {
            checkedItems.set(position, false);
        }
        notifyDataSetChanged();
    }


    /**
     * View Holder class for list and grid views
     **/
    public class ArtistViewHolder extends RecyclerView.ViewHolder {

        public final TextView albumCountText;
        public final TextView trackCountText;
        public final TextView titleText;
        public final ImageView imageView;
        public final CheckBox checkBox;
        public final RelativeLayout cardDetails;

        /**
         * Not every layout has every view; cardDetails is null-checked before each use.
         */
        public ArtistViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            titleText = (TextView) itemView.findViewById(R.id.title);
            albumCountText = (TextView) itemView.findViewById(R.id.noalbums);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox1);
            trackCountText = (TextView) itemView.findViewById(R.id.notracks);
            cardDetails = (RelativeLayout) itemView.findViewById(R.id.card_details);

            // select or deselect the checkbox and set the values of those items accordingly
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    int getPosition = (Integer) buttonView.getTag(); // get item position selected

                    // A checked row gets a grey background with its drawable alpha set to 80 out
                    // of 255.
                    if (isChecked) {
                        checkedItems.set(getPosition, true);
                        itemView.setBackgroundColor(0xff888888);
                        itemView.getBackground().setAlpha(80);
                        if (cardDetails != null) {

                            cardDetails.setBackgroundColor(0xff888888);
                            cardDetails.getBackground().setAlpha(80);
                        }
                    } else if (preferences.getBoolean(context.getString(R.string.background_new_selected), false)) {
                        try {
                            checkedItems.set(getPosition, false);
                            itemView.setBackgroundColor(backgroundColour);
                            if (cardDetails != null) {

                                cardDetails.setBackgroundColor(backgroundColour);
                            }

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                    } else {

                        checkedItems.set(getPosition, false);
                        itemView.setBackgroundResource(rippleResId);
                        if (cardDetails != null) {

                            cardDetails.setBackgroundResource(rippleResId);
                        }
                    }
                }
            });
        }

        // bind the data to the views
        public void bind(Cursor cursor) {

            if (cursor != null) {

                // get artist name
                String mArtistName = cursor.getString(cursor.getColumnIndex("artist"));
                if (mArtistName == null) { // unknown artist name set
                    mArtistName = context.getString(R.string.no_tag_details);
                }

                // set view values
                titleText.setText(mArtistName);
                // The count columns are read as strings and given an English suffix, for example
                // "12" becomes "12 Tracks".
                String mArtistTrackCount = cursor.getString(cursor.getColumnIndex("number_of_tracks"));
                trackCountText.setText(mArtistTrackCount + " Tracks");
                String mArtistAlbumCount = cursor.getString(cursor.getColumnIndex("number_of_albums"));
                albumCountText.setText(mArtistAlbumCount + " Albums");
            }

                String albumID = null;
                // Artwork comes from the first album row returned for this artist id; albumID
                // stays null when there is no album row.
                String mArtistId = cursor.getString(cursor.getColumnIndex("_id"));
                final Cursor albumIDCursor = albumHelper.queryAlbumsByArtistId(context, mArtistId);
                if (albumIDCursor != null && albumIDCursor.moveToFirst()) {
                    albumID = albumIDCursor.getString(albumIDCursor.getColumnIndexOrThrow("album_id"));
                }
                // The album cursor is closed as soon as its single value has been read.
                if (albumIDCursor != null) {
                    albumIDCursor.close();
                }
                // albumID may be null at this point.
                Uri albumArtUri = artworkHelper.getAlbumArtUri(context, albumID);
                // Glide loads only when a URI exists; otherwise the image view is cleared.
                if (albumArtUri != null){

                // If the load fails, the app icon is shown instead.
                Glide.with(context)
                        .load(albumArtUri)
                        .error(Glide.with(imageView).load(R.drawable.app_icon))
                        .into(imageView);
            } else {
                // Clearing cancels any pending Glide request on this recycled view, so an earlier
                // load cannot overwrite the fallback icon.
                Glide.with(context).clear(imageView);
                imageView.setImageResource(R.drawable.app_icon);
            }
        }
    }

    @Override
    public int getPositionForSection(int section) {

        // Uses the list filled by the last getSections call; the section index is used directly as
        // its index.
        return sectionPositions.get(section);
    }

    @Override
    public int getSectionForPosition(int i) {

        return 0;
    }

    @Override
    public Object[] getSections() {
        // 26 is only the starting capacity; both lists grow if more first characters turn up.
        List<String> sections = new ArrayList<>(26);

        sectionPositions = new ArrayList<>(26);
        String section = null;

        // first letter of each name, upper case; each letter is added once with its first position
        for (int i = 0, size = artistNames.size(); i < size; i++) {

            try {
                String title = artistNames.get(i);
                // An empty or null name throws here; the catch keeps the previous section, and the
                // contains check then skips that name.
                String possibleNewSection = String.valueOf(title.charAt(0)).toUpperCase();
                if (section != possibleNewSection) {
                    section = possibleNewSection;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // For example, names [abba, Adele, Beck] give sections [A, B] with positions [0, 2];
            // contains compares by equals, so a repeated letter is added only once.
            if (!sections.contains(section) && section != null) {
                sections.add(section);
                sectionPositions.add(i);
            }
        }
        // Array indexes line up with sectionPositions, which getPositionForSection relies on.
        return sections.toArray(new String[0]);
    }

    @Override
    public int getItemCount() {

        // Without a cursor the list shows no rows.
        return cursor != null ? cursor.getCount() : 0;
    }
}
