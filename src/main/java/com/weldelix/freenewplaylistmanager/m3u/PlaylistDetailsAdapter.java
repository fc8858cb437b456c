/*
 * Shows the entries of one playlist as rows or grid cards that can be reordered by dragging a
 * handle, removed through onSelect and checked per row. A drag starts when the handle gets
 * ACTION_DOWN: the start position is stored in dragFromPosition and the holder goes to the
 * ViewHolderBinder. Each canSelect call then stores the latest target in dragToPosition and
 * animates the move. The holder's onStart reports the whole move once to the ItemActionListener
 * and resets both fields. The adapter never reorders or removes entries in playlistNames or
 * checkedStates itself; it only notifies RecyclerView and reports to the listener. Click listeners
 * read the holder's position when the event happens, so they follow moves.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.weldelix.freenewplaylistmanager.libraries.ActionCallback;
import com.weldelix.freenewplaylistmanager.libraries.SelectionListener;
import com.weldelix.freenewplaylistmanager.libraries.ViewHolderBinder;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDetailsAdapter extends RecyclerView.Adapter<PlaylistDetailsAdapter.DetailsViewHolder> implements SelectionListener {

    private final PlaylistManager playlistUtils = new PlaylistManager();
    /**
     * These are parsed from preference strings only when customBackgroundEnabled is true and stay
     * 0 otherwise.
     */
    int backgroundColor, primaryTextColor, secondaryTextColor, tertiaryTextColor;
    private final ViewHolderBinder dragStartListener;
    private List<String> playlistNames = new ArrayList<>();
    /**
     * Holds one Boolean per entry, indexed by adapter position. Moves and removals do not change
     * it, so its indices only line up with playlistNames again after resetCheckedStates.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<>();
    private String layoutType;
    public ItemActionListener listener;
    private Context context;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private int rippleResId;
    private SharedPreferences preferences;
    private boolean customBackgroundEnabled;
    /**
     * These fields are shared by all holders and hold the start and latest target of the current
     * drag; they are 0 when no drag is pending.
     */
    private int dragFromPosition = 0, dragToPosition = 0;

    public PlaylistDetailsAdapter(Context context, List<String> playlistNames, ItemActionListener listener, ViewHolderBinder dragStartListener) {
        this.playlistNames = playlistNames;
        this.listener = listener;
        this.context = context;
        preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        this.dragStartListener = dragStartListener;
        // getItemCount reads playlistNames, which was assigned above, so the checked list gets one
        // entry per name.
        int playlistCount = getItemCount();
        resetCheckedStates(playlistCount);
        rippleResId = context.getResources().getIdentifier("ripple_view", "drawable", context.getPackageName());
        customBackgroundEnabled = preferences.getBoolean(context.getString(R.string.background_new_selected), false);
        if (customBackgroundEnabled) {
            // Colours are stored as decimal int strings, for example "-16777216" for opaque black;
            // a non-numeric value throws NumberFormatException from the constructor.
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
     * This overwrites every entry from the last index down to 0 without resizing the list, then
     * rebinds all rows.
     */
    public void setAllChecked(boolean isChecked) {
        int checkedCount = checkedStates.size();
        while (checkedCount > 0) {
            checkedStates.set(checkedCount - 1, isChecked);
            checkedCount--;
        }
        notifyDataSetChanged();
    }

    /**
     * This clears the list and refills it with size false entries, for example size 2 gives
     * [false, false].
     */
    public void resetCheckedStates(int size) {
        checkedStates.clear();
        for (int i = 0; i < size; i++) {
            checkedStates.add(i, false);
        }
    }

    /**
     * This returns the live list, so callers see the current selection and share it with the
     * adapter.
     */
    public ArrayList<Boolean> getCheckedStates() {
        return checkedStates;
    }

    @Override
    public void onBindViewHolder(final DetailsViewHolder holder, int position) {
        // pos is captured once per bind. The listeners set below read the holder's position at
        // event time instead.
        final int pos = holder.getAdapterPosition();

        // The holder is kept out of the recycled view pool. Every listener below is still
        // reinstalled on each bind.
        holder.setIsRecyclable(false);
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first touch-down on the handle starts a drag. Returning false leaves
                // the touch event free for other handlers.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragFromPosition = holder.getAdapterPosition();
                    dragToPosition = dragFromPosition;
                    // Both positions start equal, so a drag with no canSelect call reports a move
                    // from a position to itself.
                    dragStartListener.bindViewHolder(holder);
                }
                return false;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This reads the position at click time, so after a move it reports the current
                // index, or NO_POSITION (-1) if the holder is no longer in the adapter.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Unlike the checkbox listener, this paints the custom background whatever the checked
        // state; if the row is checked, setChecked below repaints it grey through the listener.
        if (customBackgroundEnabled) {
            try {
                holder.titleText.setTextColor(primaryTextColor);
                holder.durationText.setTextColor(tertiaryTextColor);
                holder.itemView.setBackgroundColor(backgroundColor);
                if (holder.detailsLayout != null)
                    holder.detailsLayout.setBackgroundColor(backgroundColor);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // The tag records the position this checkbox was bound for.
        holder.checkBox.setTag(pos);
        try {
            // When pos is out of range the exception is printed and the checkbox keeps whatever
            // state it had.
            if (checkedStates.get(pos)) {
                holder.checkBox.setChecked(true);
            } else
                holder.checkBox.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuClick(holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                listener.onItemLongClick(holder.getAdapterPosition());
                return true;
            }
        });

        try {
            String playlist = playlistNames.get(position);
            // In grid mode only the part after the last slash is shown: for "/music/rock/song.mp3"
            // the last "/" is at index 11, so the title is "song.mp3". A name without a slash
            // gives lastIndexOf -1, so folderEnd is 0 and the whole name is kept.
            if (layoutType.equals("grid") && playlist != null) {
                int folderEnd = playlist.lastIndexOf("/") + 1;
                String name = playlist.substring(folderEnd, playlist.length());
                playlist = name;
            }
            holder.titleText.setText(playlist);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //---Set image---//
        Resources resources = context.getResources();
        int resourceId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());

        // This builds an android.resource URI for the app_icon drawable; the error request loads
        // the same drawable by id if that URI fails.
        Uri imageUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(resourceId))
                .appendPath(resources.getResourceTypeName(resourceId))
                .appendPath(resources.getResourceEntryName(resourceId))
                .build();

        if (imageUri != null) {
            Glide.with(context)
                    .load(imageUri)
                    .error(Glide.with(holder.thumbnail).load(R.drawable.app_icon))
                    .into(holder.thumbnail);
        }
    }

    @Override
    public DetailsViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
        View v;
        // Any value containing "list" selects the row layout; every other value selects the grid
        // layout, and a null layoutType throws here.
        if (layoutType.contains("list"))
            v = LayoutInflater.from(context).inflate(R.layout.playlist_details_row, parent, false);
        else
            v = LayoutInflater.from(context).inflate(R.layout.playlist_details_grid, parent, false);

        return new DetailsViewHolder(v);
    }

    public void setLayoutType(String type) {
        this.layoutType = type;
        setAllChecked(false);
    }

    /**
     * This flips one entry and rebinds all rows; a position outside checkedStates throws
     * IndexOutOfBoundsException.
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
    public boolean canSelect(int position, int position2) {
        this.dragToPosition = position2;
        notifyItemMoved(position, position2);
        return true;
    }

    @Override
    public void onSelect(int position) {
        // The listener is called first so any removal it makes from playlistNames is done before
        // RecyclerView is told the row is gone.
        listener.onItemRemoved(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (playlistNames != null) {
            count = playlistNames.size();
        }
        return count;
    }

    /**
     * Custom ViewHolder.
     */
    public class DetailsViewHolder extends RecyclerView.ViewHolder implements ActionCallback {
        /**
         * These views are looked up by id in the inflated layout; only detailsLayout is checked
         * for null before use.
         */
        public final ImageView thumbnail;
        public final TextView durationText;
        public final ImageButton menuButton;
        public final CheckBox checkBox;
        public final TextView titleText;
        public final TextView subtitleOne, subtitleTwo;
        public final RelativeLayout detailsLayout;
        public final SimpleRatingBar ratingBar;
        public final ImageView handleView;

        /**
         * Our constructor. Since we are using a custom View, we create instance
         * variables for any views we need to modify.
         *
         * @param v View that is inflated in {@link PlaylistDetailsAdapter#onCreateViewHolder(ViewGroup, int)}
         */
        public DetailsViewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.image);
            menuButton = (ImageButton) v.findViewById(R.id.dot_menu);
            durationText = (TextView) v.findViewById(R.id.duration);
            titleText = (TextView) v.findViewById(R.id.title);
            subtitleOne = (TextView) v.findViewById(R.id.text1);
            subtitleTwo = (TextView) v.findViewById(R.id.text2);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
            handleView = (ImageView) v.findViewById(R.id.handle);
            detailsLayout = (RelativeLayout) v.findViewById(R.id.card_details);
            // Views this adapter does not fill are hidden. The menu button stays INVISIBLE so it
            // keeps its space, while GONE views take no space.
            menuButton.setVisibility(View.INVISIBLE);
            subtitleOne.setVisibility(View.GONE);
            subtitleTwo.setVisibility(View.GONE);
            durationText.setVisibility(View.GONE);
            ratingBar = (SimpleRatingBar) v.findViewById(R.id.ratingBar);
            ratingBar.setVisibility(View.GONE);
            // This fires on user taps and also whenever onBindViewHolder's setChecked changes the
            // state, so it repaints rows during binding too. It finds its position through the
            // holder's current adapter position.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int id = getAdapterPosition();
                    if (isChecked) {
                        checkedStates.set(id, true);
                        v.setBackgroundColor(Color.GRAY);
                        // The new colour drawable is dimmed to alpha 80 of 255 so the grey
                        // selection tint stays light.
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
                            // When rippleResId is 0, this call clears the background instead of
                            // setting a ripple.
                            v.setBackgroundResource(rippleResId);
                            if (detailsLayout != null) {
                                detailsLayout.setBackgroundResource(rippleResId);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onStart() {
            // This sends the stored drag start and last target to the listener as one move, then
            // resets both fields to 0 for the next drag, and clears the row tint with a fully
            // transparent colour.
            listener.onItemMoved(dragFromPosition, dragToPosition);
            dragFromPosition = 0;
            dragToPosition = 0;
            itemView.setBackgroundColor(0);
        }

        @Override
        public void onStop() {
            // A light grey background marks this row.
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

    /**
     * Positions come from getAdapterPosition at event time and can be NO_POSITION (-1) when the
     * holder is no longer in the adapter.
     */
    public interface ItemActionListener {
        void onItemMoved(int fromPosition, int toPosition);

        void onItemRemoved(int position);

        void onItemLongClick(int position);

        void onMenuClick(int position);

        void onItemClick(int position);
    }
}
