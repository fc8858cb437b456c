/*
 * Shows a list of playlist names in RecyclerView rows or grid cards and lets the user check rows,
 * keeping one Boolean per row in checkedStates at the same index as playlistNames. The constructor
 * reads colour preferences and sizes checkedStates. setLayoutType must be called before the first
 * view is created, because onCreateViewHolder picks the layout from it. Each bind applies the
 * colours, tags the checkbox with its position, restores its checked state and then calls bindRow.
 * bindRow fills the title, entry count and thumbnails and sends clicks to the
 * PlaylistActionListener. The checkbox listener writes each change back into checkedStates and
 * repaints the row.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    private final PlaylistManager playlistUtils = new PlaylistManager();
    /**
     * These hold colours parsed from preference strings and are only assigned when
     * customBackgroundEnabled is true; otherwise they stay 0.
     */
    int backgroundColor, primaryTextColor, secondaryTextColor, tertiaryTextColor;
    /**
     * The constructor replaces this with the caller's list reference, so changes the caller makes
     * to that list show up here without a copy.
     */
    private List<String> playlistNames = new ArrayList<>();
    private String layoutType;
    private final Context context;
    public PlaylistActionListener listener;
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * One entry per playlist name, indexed by adapter position; binding and toggling read it by
     * index, so it must stay at least as long as playlistNames.
     */
    private final ArrayList<Boolean> checkedStates = new ArrayList<>();
    /**
     * This is 0 when no drawable of that name exists, and setBackgroundResource(0) then removes
     * the row background.
     */
    private int rippleResId;
    private SharedPreferences preferences;
    private boolean customBackgroundEnabled;

    public PlaylistAdapter(Context context, List<String> playlistNames, PlaylistActionListener listener) {
        this.playlistNames = playlistNames;
        this.context = context;
        this.listener = listener;
        preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        // getItemCount reads playlistNames, so it is assigned above before checkedStates is sized
        // here.
        int playlistCount = getItemCount();
        resetCheckedStates(playlistCount);
        rippleResId = context.getResources().getIdentifier("ripple_view", "drawable", context.getPackageName());
        customBackgroundEnabled = preferences.getBoolean(context.getString(R.string.background_new_selected), false);
        if (customBackgroundEnabled) {
            // Colours are stored as decimal int strings, for example "-16777216" for opaque black;
            // a non-numeric value makes parseInt throw NumberFormatException out of the
            // constructor.
            backgroundColor = Integer.parseInt(preferences.getString(context.getString(R.string.new_background_selected), context.getString(R.string.background_colour_default)));
            String textColorOne = preferences.getString(context.getString(R.string.TextViewLarge), context.getString(R.string.text_colour_default));
            String textColorTwo = preferences.getString(context.getString(R.string.TextViewMedium), context.getString(R.string.text_colour_default));
            String textColorThree = preferences.getString(context.getString(R.string.TextViewSmall), context.getString(R.string.text_colour_default));
            primaryTextColor = Integer.parseInt(textColorOne);
            secondaryTextColor = Integer.parseInt(textColorTwo);
            tertiaryTextColor = Integer.parseInt(textColorThree);
        }
    }

    /**
     * This walks from the last index down to 0 and overwrites each entry without changing the list
     * size, then rebinds every row so each checkbox and background follows the new state.
     */
    public void setAllChecked(boolean isChecked) {
        if (checkedStates != null) {
            int checkedCount = checkedStates.size();
            while (checkedCount > 0) {
                checkedStates.set(checkedCount - 1, isChecked);
                checkedCount--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * This fills the list with size false entries, for example size 3 gives [false, false, false].
     * It needs to be called again whenever the number of names changes.
     */
    public void resetCheckedStates(int size) {
        checkedStates.clear();
        for (int i = 0; i < size; i++) {
            checkedStates.add(i, false);
        }
    }

    /**
     * This returns the live list, so callers read the current selection and any change they make
     * alters what the adapter binds.
     */
    public ArrayList<Boolean> getCheckedStates() {
        return checkedStates;
    }

    @Override
    public void onBindViewHolder(final PlaylistViewHolder holder, int position) {

        final int pos = holder.getAdapterPosition();
        if (customBackgroundEnabled) {
            try {
                holder.titleText.setTextColor(primaryTextColor);
                holder.tracksText.setTextColor(secondaryTextColor);
                holder.durationText.setTextColor(tertiaryTextColor);
                // A view whose checkbox is still checked keeps its grey background here; if the
                // row is now unchecked, setChecked(false) below fires the checkbox listener, which
                // restores the custom colour.
                if (!holder.checkBox.isChecked()) {
                    holder.itemView.setBackgroundColor(backgroundColor);
                    if (holder.detailsLayout != null)
                        holder.detailsLayout.setBackgroundColor(backgroundColor);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The checkbox listener reads this tag as its index, so the tag is set before setChecked
        // below can fire that listener.
        holder.checkBox.setTag(pos);
        holder.menuButton.setTag(pos);

        try {
            // If pos is outside checkedStates, for example NO_POSITION (-1) or a list that grew
            // after the last reset, the exception is printed and the checkbox keeps its previous
            // state.
            if (checkedStates.get(pos)) {
                holder.checkBox.setChecked(true);
            } else
                holder.checkBox.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.bindRow(pos);
    }


    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
        View v;
        // Only the exact value "list" gives the row layout; any other value gives the grid layout,
        // and a null layoutType throws here.
        if (layoutType.equals("list"))
            v = LayoutInflater.from(context).inflate(R.layout.activity_main_row, parent, false);
        else
            v = LayoutInflater.from(context).inflate(R.layout.activity_main_grid, parent, false);

        return new PlaylistViewHolder(v);
    }

    public void setLayoutType(String type) {
        this.layoutType = type;
        // Changing the layout also clears every check and rebinds all rows.
        setAllChecked(false);
    }

    /**
     * Custom ViewHolder.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        /**
         * The four thumbnail views can be null when the inflated layout has no view with that id;
         * bindRow checks each one before loading into it.
         */
        public final ImageView thumbnailOne;
        public final ImageView thumbnailTwo;
        public final ImageView thumbnailThree;
        public final ImageView thumbnailFour;
        public final ImageButton menuButton;
        public final CheckBox checkBox;
        public final TextView titleText;
        public final TextView durationText;
        public final TextView tracksText;
        /**
         * This is null in layouts without a card_details view, and every use checks for that.
         */
        public final RelativeLayout detailsLayout;

        /**
         * Our constructor. Since we are using a custom View, we create instance
         * variables for any views we need to modify.
         *
         * @param v View that is inflated in {@link PlaylistAdapter#onCreateViewHolder(ViewGroup, int)}
         */
        public PlaylistViewHolder(View v) {
            super(v);
            thumbnailOne = (ImageView) v.findViewById(R.id.image);
            thumbnailTwo = (ImageView) v.findViewById(R.id.image2);
            thumbnailThree = (ImageView) v.findViewById(R.id.image3);
            thumbnailFour = (ImageView) v.findViewById(R.id.image4);
            menuButton = (ImageButton) v.findViewById(R.id.dot_menu);
            titleText = (TextView) v.findViewById(R.id.title);
            durationText = (TextView) v.findViewById(R.id.duration);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
            tracksText = (TextView) v.findViewById(R.id.tracks);
            detailsLayout = (RelativeLayout) v.findViewById(R.id.card_details);
            // This fires on user taps and also when onBindViewHolder calls setChecked. A checked
            // row turns grey at alpha 80 of 255, about 31% opacity; an unchecked row gets the
            // custom colour or the ripple drawable.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int id = (int) compoundButton.getTag();
                    if (isChecked) {
                        checkedStates.set(id, true);
                        v.setBackgroundColor(Color.GRAY);
                        // setBackgroundColor has just installed a colour drawable, so
                        // getBackground returns it and the alpha applies only to this row's
                        // background.
                        v.getBackground().setAlpha(80);
                        if (detailsLayout != null) {
                            detailsLayout.setBackgroundColor(Color.GRAY);
                            detailsLayout.getBackground().setAlpha(80);
                        }
                    } else {
                        if (customBackgroundEnabled) {
                            try {
                                checkedStates.set(id, false);
                                v.setBackgroundColor(backgroundColor);
                                if (detailsLayout != null) {
                                    detailsLayout.setBackgroundColor(backgroundColor);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            checkedStates.set(id, false);
                            v.setBackgroundResource(rippleResId);
                            if (detailsLayout != null) {
                                detailsLayout.setBackgroundResource(rippleResId);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Sets the title, entry count, thumbnails and listeners for position. If reading the name
         * or counting its entries fails, the error is logged and the entry count text is cleared.
         */
        public void bindRow(final int position) {
            // The click listeners set here capture the position passed to this bind and are
            // replaced on each rebind.
            try {
                String playlist = playlistNames.get(position);
                titleText.setText(playlist);
                // The count comes from PlaylistManager on every bind. If the name lookup
                // succeeded, the title stays set even when counting throws.
                int trackCount = playlistUtils.countM3uEntries(context, playlist);
                tracksText.setText(trackCount + " " + context.getString(R.string.Tracks));
            } catch (Exception e) {
                e.printStackTrace();
                tracksText.setText("");
            }

            //---Set image---//
            Resources resources = context.getResources();
            int resourceId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());

            Uri imageUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(resources.getResourcePackageName(resourceId))
                    .appendPath(resources.getResourceTypeName(resourceId))
                    .appendPath(resources.getResourceEntryName(resourceId))
                    .build();

            try {
                if (thumbnailOne != null) {
                    // Each thumbnail present in the layout gets the same icon; the error request
                    // loads R.drawable.app_icon by id when the URI load fails.
                    Glide.with(context)
                            .load(imageUri)
                            .error(Glide.with(thumbnailOne).load(R.drawable.app_icon))
                            .into(thumbnailOne);
                }

                if (thumbnailTwo != null) {
                    Glide.with(context)
                            .load(imageUri)
                            .error(Glide.with(thumbnailTwo).load(R.drawable.app_icon))
                            .into(thumbnailTwo);
                }

                if (thumbnailThree != null) {
                    Glide.with(context)
                            .load(imageUri)
                            .error(Glide.with(thumbnailThree).load(R.drawable.app_icon))
                            .into(thumbnailThree);
                }

                if (thumbnailFour != null) {
                    Glide.with(context)
                            .load(imageUri)
                            .error(Glide.with(thumbnailFour).load(R.drawable.app_icon))
                            .into(thumbnailFour);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(position);
                    return true;
                }
            });

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMenuClick(position);
                    // The menu button reports the click first and then flips this row's checked
                    // state, which triggers a full rebind.
                    toggleChecked(position);
                }
            });
        }
    }

    /**
     * This flips one entry, so true becomes false and false becomes true, then rebinds all rows. A
     * position outside checkedStates throws IndexOutOfBoundsException.
     */
    public void toggleChecked(int position) {
        if (checkedStates != null) {
            if (!checkedStates.get(position)) {
                checkedStates.set(position, true);
            } else {
                checkedStates.set(position, false);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // A null name list counts as 0 rows.
        int count = 0;
        if (playlistNames != null) {
            count = playlistNames.size();
        }
        return count;
    }

    /**
     * The positions passed here are the ones captured when the row was last bound by bindRow.
     */
    public interface PlaylistActionListener {
        void onItemLongClick(int position);

        void onMenuClick(int position);

        void onItemClick(int position);
    }
}
