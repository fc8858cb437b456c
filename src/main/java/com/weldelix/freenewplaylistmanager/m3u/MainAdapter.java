/*
 * Shows the saved playlists in a RecyclerView as a list or a grid, where each row has the playlist
 * name, its entry count, up to four randomly chosen album covers and a selection checkbox. The
 * constructor keeps the playlist list and sizes checkedStates to match. onBindViewHolder applies
 * colours and checkbox state, then hands the row to the holder's bindItem, which fills in the data
 * and sets the click listeners. Clicks, long clicks and dot-menu taps go to MainListener with the
 * row's index. setLayoutStyle must be called before rows are created, since onCreateViewHolder
 * reads layoutStyle.
 */
package com.weldelix.freenewplaylistmanager.m3u;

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
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MainRowHolder> {

    ///////////////////////////////// SCREEN COLOUR FEATURE ///////////////////////////////////
    int backgroundColour;
    /**
     * Parsed from preferences only when customColours is on. The medium colour is used for the
     * track count.
     */
    int textSmallColour;
    int textMediumColour;
    int textLargeColour;

    /**
     * Read once in the constructor. It decides between the stored colours and the ripple drawable
     * for the row backgrounds.
     */
    private boolean customColours;

    private final SelectionPreferenceActivity selectionPreferences = new SelectionPreferenceActivity();

    private SharedPreferences preferences;
    private Context context;

    /** List of playlists */
    private List<String> playlists = new ArrayList<>();

    /** List of checked items */
    private final ArrayList<Boolean> checkedStates = new ArrayList<>();

    private AlbumQueries mediaStoreHelper = new AlbumQueries();
    private final PlaylistManager playlistHelper = new PlaylistManager();
    private final MediaStoreQueries trackLookup = new MediaStoreQueries();

    private String layoutStyle;
    private int lastPosition = -1;

    /**
     * Interface to handle interactions with RecycleView
     */
    public interface MainListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
        void onMenuClick(int position);

    }
    public MainListener listener;

    /**
     * Constructor to put list of playlists into adapter
     */
    public MainAdapter(final Context context, final List playlists, MainListener listener) {
        this.playlists = new ArrayList<>();
        // The adapter keeps the caller's list itself, not a copy, and the empty list made on the
        // line above is dropped at once.
        this.playlists = playlists;
        this.context = context;
        this.listener = listener;
        this.preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        // Creates one false flag per playlist, so binding can read checkedStates at every
        // position.
        this.resetChecked(getItemCount());
        // Looks up the ripple drawable by name. Unchecked rows use it when custom colours are off.
        this.rippleResId = this.context.getResources().getIdentifier("ripple_view", "drawable", this.context.getPackageName());

        ///////////////////////////////// SCREEN COLOUR FEATURE ///////////////////////////////////
        //Set the background colour of card
        customColours = preferences.getBoolean(context.getString(R.string.background_new_selected),false);
        if(customColours) {
            // A stored colour that is not a decimal integer makes the constructor throw
            // NumberFormatException, because nothing here catches it.
            backgroundColour = Integer.parseInt(preferences.getString(context.getString(R.string.new_background_selected), context.getString(R.string.background_colour_default)));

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
        if (checkedStates != null) {
            int size = checkedStates.size();
            while (size > 0) {
                // Changes flags from the last index to the first without changing the list size,
                // then redraws every row.
                checkedStates.set(size - 1, value);
                size--;
            }
            notifyDataSetChanged();
        }
    }

    /** When new data is set, the number of selectionStates must be updated */
    public void resetChecked(int amount) {
        // Rebuilds the list with false flags; an amount of 3 gives [false, false, false], and 0
        // gives an empty list.
        checkedStates.clear();
        for (int i = 0; i < amount; ++i) {
            checkedStates.add(i, false);
        }
    }

    /** Use checkedStates list to handle whether an item is checked or not */
    public ArrayList<Boolean> getChecked() {
        // Returns the live list, so callers see and change the same flags the rows are bound from.
        return checkedStates;
    }

    /**
     *  Assign colours, checkbox state and information to the row.
     */
    @Override
    public void onBindViewHolder(final MainRowHolder holder, final int position) {
        // Holders here can be recycled, so each bind captures the current index again and bindItem
        // sets new listeners with it.
        final int adapterPosition = holder.getAdapterPosition();

        ///////////////////////////////// SCREEN COLOUR FEATURE ///////////////////////////////////
        //Set the Screen colours
        if(customColours) {
            try {
                holder.title.setTextColor(textLargeColour);
                holder.trackCount.setTextColor(textMediumColour);
                holder.duration.setTextColor(textSmallColour);
                holder.itemView.setBackgroundColor(backgroundColour);

                if (holder.cardDetails != null) {
                    holder.cardDetails.setBackgroundColor(backgroundColour);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        /**
         * Set status of checkbox (checked or unchecked)
         */
        holder.checkBox.setTag(adapterPosition);
        holder.dotMenu.setTag(adapterPosition);
        try {
            // When setChecked changes the state, it fires the holder's change listener, which
            // rewrites the flag and repaints the background. An index outside checkedStates is
            // logged and skipped.
            if (checkedStates.get(adapterPosition)) {
                holder.checkBox.setChecked(true);
            }
            else {
                holder.checkBox.setChecked(false);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        holder.bindItem(adapterPosition);
    }

    /**
     * Assign layout to adapter depending on the layout style
     */
    @Override
    public MainRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView;

        //Change layout depending on the setting...
        if (layoutStyle.equals("list")) {
            inflatedView = LayoutInflater.from(context).inflate(R.layout.activity_main_row, parent,false);
        }
        else{
            inflatedView = LayoutInflater.from(context).inflate(R.layout.activity_main_grid, parent,false);
        }

        return new MainRowHolder(inflatedView);

    }

    /**
     * Set layout style
     */
    public void setLayoutStyle(String style) {
        layoutStyle = style;
        selectAll(false);
    }

    private int rippleResId;

    /**
     * Toggle checked and unchecked states
     */
    public void toggleChecked(int position) {
        if (checkedStates != null) {

            // Flips the flag and redraws all rows. A position outside the list throws
            // IndexOutOfBoundsException.
            if (!checkedStates.get(position)) {
                checkedStates.set(position, true);
            }
            else {
                checkedStates.set(position, false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Get the size of the adapter (count of the playlists)
     */
    @Override
    public int getItemCount() {
        // A null list counts as no playlists.
        if (playlists != null) {
            return playlists.size();
        }
        return 0;
    }

    /**
     * Get row instances
     */
    public class MainRowHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder. The image views and cardDetails may be missing from
         * a layout, so their uses check for null.
         */
        public final TextView title, duration, trackCount;
        public final CheckBox checkBox;
        public final ImageView image1, image2, image3, image4;
        public final ImageButton dotMenu;
        public final RelativeLayout cardDetails;

        /**
         * Setup OnClick Listeners for row items
         */
        public MainRowHolder(View itemView) {
            super(itemView);

            image1 = (ImageView) itemView.findViewById(R.id.image);
            image2 = (ImageView) itemView.findViewById(R.id.image2);
            image3 = (ImageView) itemView.findViewById(R.id.image3);
            image4 = (ImageView) itemView.findViewById(R.id.image4);
            dotMenu = (ImageButton) itemView.findViewById(R.id.dot_menu);
            title = (TextView) itemView.findViewById(R.id.title);
            duration = (TextView) itemView.findViewById(R.id.duration);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox1);
            trackCount = (TextView) itemView.findViewById(R.id.tracks);

            cardDetails = (RelativeLayout) itemView.findViewById(R.id.card_details);

            /**
             * Handle checked and unchecked states
             */
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read from the tag set in onBindViewHolder.
                    int getPosition = (Integer) buttonView.getTag();

                    //Change background colour for card when selected...
                    if (isChecked) {
                        checkedStates.set(getPosition, true);
                        itemView.setBackgroundColor(Color.GRAY);
                        // A checked row is tinted gray with alpha 80 out of 255.
                        itemView.getBackground().setAlpha(80);

                        if(cardDetails != null) {
                            cardDetails.setBackgroundColor(Color.GRAY);
                            cardDetails.getBackground().setAlpha(80);
                        }
                    //...or revert when deselected.
                    } else {
                        // An unchecked row goes back to the stored colour when custom colours are
                        // on, and to the ripple drawable when they are off.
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
         * Populate the view with data.
         */
         public void bindItem(final int position) {

            // A failed name or count lookup is logged, and the track count is left blank.
            try {
                //Get the title of the playlist and then find the track count of the playlist and display that information in the view.
                String playlistName = playlists.get(position);
                title.setText(playlistName);
                // The count is shown as the number followed by the Tracks string, for example 12
                // and that word. If any step throws, the count text is cleared, but the title may
                // already be set.
                int trackCount = playlistHelper.countM3uEntries(context, playlistName);
                this.trackCount.setText(trackCount + " " + context.getString(R.string.Tracks));
            } catch(Exception e) {
                this.trackCount.setText("");
                e.printStackTrace();
            }

            //Generate four random uris for 4 album covers
            String[] cover_uris = new String[4];
            // Every slot starts as an empty string, so a slot with no album still parses to a Uri.
            for (int i = 0; i <= 3; i++) {
                cover_uris[i] = "";
            }

            //Pick four random rows of the album cursor for the covers.
            Cursor playlistCursor = mediaStoreHelper.queryAlbums(context);
            // A new generator on each bind means the covers change whenever the row is bound
            // again.
            Random random = new Random();

            //Assign a value to each image in the view as long as the playlistCursor has rows.
            if (playlistCursor != null && playlistCursor.moveToFirst()) {
                int cursorCount = playlistCursor.getCount();
                // moveToFirst succeeded, so cursorCount is at least 1, which nextInt needs. Each
                // of the four picks is independent, so the same album can show more than once.
                playlistCursor.moveToPosition(random.nextInt(cursorCount));
                for (int i = 0; i <= 3; i++) {
                    int currentPosition = playlistCursor.getPosition();
                    int idCol = playlistCursor.getColumnIndex("_id");
                    String albumIndex = playlistCursor.getString(idCol);

                    // A row with a null id leaves its slot as an empty string.
                    if (albumIndex != null) {
                        Uri artworkUri = playlistHelper.getAlbumArtUri(context, albumIndex);
                        cover_uris[i] = artworkUri.toString();
                    }
                    playlistCursor.moveToPosition(random.nextInt(cursorCount));
                }
            }
            if (playlistCursor != null) {
                // The cursor is closed before any image loads, because only the URI strings are
                // needed afterwards.
                playlistCursor.close();
            }

            try {
                // Each image view found in the layout gets its cover, with the app icon shown if
                // the load fails. Any exception stops the remaining loads and is logged.
                if (image1 != null) {
                    Glide.with(context)
                            .load(Uri.parse(cover_uris[0]))
                            .error(Glide.with(image1).load(R.drawable.app_icon))
                            .into(image1);
                }

                if (image2 != null) {
                    Glide.with(context)
                            .load(Uri.parse(cover_uris[1]))
                            .error(Glide.with(image2).load(R.drawable.app_icon))
                            .into(image2);
                }

                if (image3 != null) {
                    Glide.with(context)
                            .load(Uri.parse(cover_uris[2]))
                            .error(Glide.with(image3).load(R.drawable.app_icon))
                            .into(image3);
                }

                if (image4 != null) {
                    Glide.with(context)
                            .load(Uri.parse(cover_uris[3]))
                            .error(Glide.with(image4).load(R.drawable.app_icon))
                            .into(image4);

                }

            } catch (Exception e) {
                //Catching the exception keeps the app running and prints the error.
                e.printStackTrace();
            }

            /**
             * Handle single-click listener for body.
             */
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position passed to bindItem, so a rebind replaces this listener
                    // with one that has the new index.
                    listener.onItemClick(position);
                }
            });

            /**
             * Handle long-click listener for body.
             */
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(position);
                    return true;
                }
            });

            /**
             * Handle ClickListener for the dot-menu
             */
            dotMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the menu tap and then flips that row's checked flag, which redraws
                    // all rows.
                    listener.onMenuClick(position);

                    toggleChecked(position);
                }
            });
        }
    }
}
