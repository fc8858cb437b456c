/*
 * Shows a list of criteria values (genres, artists, years, durations and so on) as selectable
 * rows. For each row it counts matching tracks through MediaStoreQueries, using the criterion
 * stored in shared preferences. A Boolean list parallel to the items holds each row's checked
 * state, and each row's checkbox carries its position as a tag so its change listener can write
 * back into that list and recolour the row. Clicks and long clicks go to an ItemClickListener.
 * setViewMode must be called before the first view holder is created, because the layout choice
 * reads viewMode.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import java.util.ArrayList;

@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
public class CriteriaAdapter extends RecyclerView.Adapter<CriteriaAdapter.CriteriaViewHolder> {

    // Runs the track count queries in bind, one per row bind.
    private final MediaStoreQueries trackQueries = new MediaStoreQueries();
    private final SelectionPreferenceActivity selectionActivity = new SelectionPreferenceActivity();
    // Only its fileRatingAlias is read, to recognise the rating criterion in bind.
    private final PowerampLibraryHelper criteriaKeys = new PowerampLibraryHelper();
    private TimeUtils dateFormatter = new TimeUtils();
    // Row values, and also the source of getItemCount, so checkedStates is sized from this list.
    private final ArrayList<String> items;
    private final Context context;
    public final ItemClickListener listener;

    // Indexed by the same positions as items; resetChecked has to be called again if the item list
    // changes size, or get and set on a new position go out of range.
    public final ArrayList<Boolean> checkedStates;

    private SharedPreferences preferences;
    private boolean useCustomColours;
    private String viewMode;
    // These four colours are loaded and applied only when useCustomColours is true; otherwise they
    // stay 0.
    int largeTextColour;
    int smallTextColour;
    int mediumTextColour;
    int backgroundColour;
    // Resource id of the ripple drawable looked up by name; getIdentifier gives 0 if no such
    // drawable exists. It restores an unchecked row's background when custom colours are off.
    int rippleDrawable;


    // data is passed into the constructor
    public CriteriaAdapter(Activity context, ArrayList<String> data, ItemClickListener itemClickListener) {
        this.checkedStates = new ArrayList<>();
        this.context = context;
        this.items = data;
        listener = itemClickListener;
        // Mode 0 is Context.MODE_PRIVATE.
        this.preferences = context.getSharedPreferences(context.getString(R.string.preferences), 0);
        // getItemCount already works here because items was assigned above; the checked list
        // starts with one false entry per item.
        int adapterSize = getItemCount();
        resetChecked(adapterSize);
         this.rippleDrawable = context.getResources().getIdentifier("ripple_view", "drawable", context.getPackageName());
        this.useCustomColours = preferences.getBoolean(context.getString(R.string.background_new_selected), false);
        if (useCustomColours) {
            // Colours are stored as decimal strings of colour ints and parsed once here, so a
            // preference change takes effect only in a new adapter. A non-numeric string makes
            // parseInt throw NumberFormatException out of the constructor.
            backgroundColour = (Integer.parseInt(preferences.getString(context.getString(R.string.new_background_selected), context.getString(R.string.background_colour_default))));
            largeTextColour =  (Integer.parseInt(preferences.getString(context.getString(R.string.TextViewLarge), context.getString(R.string.text_colour_default))));
            mediumTextColour =  (Integer.parseInt(preferences.getString(context.getString(R.string.TextViewMedium), context.getString(R.string.text_colour_default))));
            smallTextColour =  (Integer.parseInt(preferences.getString(context.getString(R.string.TextViewSmall), context.getString(R.string.text_colour_default))));
        }
    }


    // Overwrites every entry with checkAll, from the last index down to 0, then rebinds all rows
    // so the checkboxes follow the list.
    public void setAllChecked(boolean checkAll) {
        if (this.checkedStates != null) {
            for (int x = this.checkedStates.size(); x > 0; x--) {
                this.checkedStates.set(x - 1, checkAll);
            }
            this.notifyDataSetChanged();
        }
    }

    public String getItem(int id) {
        return items.get(id);
    }

    // Reads the stored state, not the checkbox; a position outside the list throws
    // IndexOutOfBoundsException.
    public boolean isChecked(int rowNumber) {
        boolean checked = false;
        if (this.checkedStates != null) {
            checked = this.checkedStates.get(rowNumber);
        }
        return checked;
    }

    // Returns the live list rather than a copy, so a caller's changes show up on the next bind;
    // getCheckStates returns the same list.
    public ArrayList<Boolean> getCheckedStates(){
        return this.checkedStates;
    }

    // Clears the list and refills it with sizeOfSelection false entries. It does not notify the
    // RecyclerView, so a caller that needs the rows redrawn must do that itself.
    public void resetChecked(int sizeOfSelection){
        this.checkedStates.clear();
        for (int x = 0; x < sizeOfSelection; x++) {
            this.checkedStates.add(x, false);
        }
    }

    public ArrayList<Boolean> getCheckStates() {
        return this.checkedStates;
    }

    // allows clicks events to be caught
    @Override
    public void onBindViewHolder(CriteriaViewHolder holder, int position) {
        // Position read once at bind time. The long-click listener and the checkbox tag capture
        // it, while the click listener captures the position argument.
        int m = holder.getBindingAdapterPosition();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    listener.onItemClick(position);
                }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(m);
                return true;
            }
        });

        // The custom background is painted only while the recycled checkbox is still unchecked; a
        // checked row keeps its gray until setChecked below fires the listener.
        if (useCustomColours) {
            try {
                holder.countText.setTextColor(smallTextColour);
                holder.detailText.setTextColor(mediumTextColour);
                if (!holder.checkBox.isChecked()) {
                    holder.itemView.setBackgroundColor(backgroundColour);
                    if (holder.cardDetails != null) {
                        holder.cardDetails.setBackgroundColor(backgroundColour);
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }


        // The tag must be set before setChecked, because setChecked fires the holder's
        // OnCheckedChangeListener, which reads this tag to choose the checkedStates entry to write
        // and the row to paint. A stale tag from a recycled holder would update another row's
        // state.
        holder.checkBox.setTag(m);

        try {
            // CompoundButton calls the listener only when the state actually changes, so restoring
            // the stored value fires it only if the recycled checkbox differed. The listener then
            // writes the same value back and sets the row colour.
            if (checkedStates.get(m)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // bind receives the position argument, not m.
        holder.bind(position);
    }


    @Override
    public CriteriaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // "list" anywhere in the mode picks the row layout, and any other non-null value picks the
        // grid layout. A null viewMode throws NullPointerException here.
        if (viewMode.contains("list")) {
            view = LayoutInflater.from(context).inflate(R.layout.list_criteria_row, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.list_criteria_grid, parent, false);
        }

        return new CriteriaViewHolder(view);
    }

    public void setViewMode(String viewMode) {
        this.viewMode = viewMode;
    }

    // Flips one entry and rebinds every row; the checkbox listener then brings each row colour in
    // line.
    public void toggleChecked(int position) {
        if (this.checkedStates != null) {

            if (!checkedStates.get(position)) {
                this.checkedStates.set(position, true);
            } else {
                this.checkedStates.set(position, false);
            }

            this.notifyDataSetChanged();
        }
    }


    // total number of rows
    @Override
    public int getItemCount() {
        // A null item list counts as empty.
        int emptyList = 0;
        if (items != null) {
            return items.size();
        }
        return emptyList;
    }


    // stores and recycles views as they are scrolled off screen
    public class CriteriaViewHolder extends RecyclerView.ViewHolder {

        public final TextView detailText;
        public final TextView countText;
        public final CheckBox checkBox;
        public final ImageView imageView;
        /**
         * Optional in the inflated layout; every use checks it for null.
         */
        public final RelativeLayout cardDetails;

        public CriteriaViewHolder(View itemView) {
            super(itemView);
            detailText = itemView.findViewById(R.id.criteria_detail);
            countText = itemView.findViewById(R.id.criteria_count);
            checkBox = itemView.findViewById(R.id.checkBox1);
            imageView = itemView.findViewById(R.id.image);
            cardDetails = itemView.findViewById(R.id.card_details);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The tag is the Integer set in onBindViewHolder, so unboxing relies on that
                    // tag being set before any check change.
                    int getPosition = (Integer) buttonView.getTag();  // Here we get the position that we have set for the checkbox using setTag.
                    if (isChecked) {
                        checkedStates.set(getPosition, true);
                        // Checked rows get gray with alpha 80 of 255, roughly a third opaque, on
                        // the row and on the card if present. The alpha goes on the ColorDrawable
                        // that setBackgroundColor just installed.
                        itemView.setBackgroundColor(Color.GRAY);
                        itemView.getBackground().setAlpha(80);
                        if (cardDetails != null) {
                            cardDetails.setBackgroundColor(Color.GRAY);
                            cardDetails.getBackground().setAlpha(80);
                        }
                    } else {

                        // Unchecked rows go back to the custom background colour or, with custom
                        // colours off, to the ripple drawable.
                        if (useCustomColours) {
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
                            itemView.setBackgroundResource(rippleDrawable);
                            if (cardDetails != null) {
                                cardDetails.setBackgroundResource(rippleDrawable);
                            }

                        }
                    }
                }
            });
        }


        public void bind(int position) {

            // The row value is the only selection argument, so the ? in each query receives it as
            // a bound value rather than text spliced into SQL.
            String item = items.get(position);
            String[] params = {item};
            // The criterion is re-read from preferences on every bind and compared with resource
            // strings to pick the column to count.
            String criteriaSelected = preferences.getString(context.getString(R.string.Criteria_selected), context.getString(R.string.Criteria_selected_default));

            if (criteriaSelected.equals(context.getString(R.string.genre))) {
                // Genres are counted by the tracks' genre name.
                int range = trackQueries.countSongs(context, "genre = ?", params);
                detailText.setText(item);
                countText.setText(Integer.toString(range) + " " + context.getString(R.string.Tracks));

            } else if (criteriaSelected.equals(context.getString(R.string.artist))) {
                int range = trackQueries.countSongs(context, "artist = ?", params);
                detailText.setText(item);
                countText.setText(Integer.toString(range) + " " + context.getString(R.string.Tracks));
            } else if (criteriaSelected.equals(context.getString(R.string.Custom))) {

                // Custom rows set only the value text; no count query runs.
                detailText.setText(item);
            } else if (criteriaSelected.equals(context.getString(R.string.recently_added))) {
                // Here the value is a stored timestamp string. The count uses it unchanged, then
                // Long.parseLong turns it into the number TimeUtils formats for display, throwing
                // NumberFormatException if it is not numeric.
                int range = trackQueries.countSongs(context, "date_added  = ?", params);
                long treshold = Long.parseLong(item);
                item = dateFormatter.formatDate(treshold);
                detailText.setText(item);
                countText.setText(Integer.toString(range) + " " + context.getString(R.string.Tracks));
            } else if (criteriaSelected.equals(context.getString(R.string.albumartist))) {
                int range = trackQueries.countSongs(context, "album_artist = ?", params);
                detailText.setText(item);
                countText.setText(Integer.toString(range) + " " + context.getString(R.string.Tracks));
            } else if (criteriaSelected.equals(context.getString(R.string.album))) {
                int range = trackQueries.countSongs(context, "album= ?", params);
                detailText.setText(item);
                countText.setText(Integer.toString(range) + " " + context.getString(R.string.Tracks));
            } else if (criteriaSelected.equals(context.getString(R.string.composer))) {
                int range = trackQueries.countSongs(context, "composer = ?", params);
                detailText.setText(item);
                countText.setText(Integer.toString(range) + " " + context.getString(R.string.Tracks));
            } else if (criteriaSelected.equals(context.getString(R.string.year))) {
                int range = trackQueries.countSongs(context, "year = ?", params);
                detailText.setText(item);
                countText.setText(Integer.toString(range) + " " + context.getString(R.string.Tracks));
            } else if (criteriaSelected.equals(context.getString(R.string.decade))) {
                // For a value such as "1980s", the first four characters give minYear 1980 and
                // maxYear 1990, so the query counts years 1980 to 1989. An empty value keeps "0"
                // and counts years 0 to 9. A non-numeric prefix leaves maxYear at 0. A non-empty
                // value needs at least four characters, since substring(0, 4) throws otherwise.
                String mintem = "0";
                if (item.length() > 0) {
                    mintem = item.substring(0, 4);
                }
                int maxYear = 0;
                try {
                    int minYear = Integer.parseInt(mintem);
                    maxYear = minYear + 10;

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                String[] selectionArray = {mintem, Integer.toString(maxYear)};
                int range = trackQueries.countSongs(context, "year >= ? AND year < ? ", selectionArray);
                detailText.setText(item);
                countText.setText(Integer.toString(range) + " " + context.getString(R.string.Tracks));
            } else if (criteriaSelected.equals(criteriaKeys.fileRatingAlias)) {
                int catno = item.length();
                if (item.equals(context.getString(R.string.not_rated))) {
                    catno = 0;
                }
                // Rating rows show the value with a fixed count of 0 tracks; no query runs.
                detailText.setText(item);

                String range = Integer.toString(catno);

                countText.setText("0" + " " + context.getString(R.string.Tracks));
            } else if (criteriaSelected.equals(context.getString(R.string.times_played))) {
                // Same fixed count of 0; an ASC or DESC value leaves detailText as the holder had
                // it.
                String sortOrder = items.get(position);
                if ("ASC".equals(sortOrder) || "DESC".equals(sortOrder)) {
                    countText.setText("0" + " " + context.getString(R.string.Tracks));
                } else {
                    countText.setText("0" + " " + context.getString(R.string.Tracks));
                    detailText.setText(item);
                }
            } else if (criteriaSelected.equals(context.getString(R.string.duration))) {
                // Duration bounds are in milliseconds, so 300000 is five minutes and 600000 is
                // ten. Both bounds are inclusive.
                String minDuration = "0";
                String maxDuration = null;
                // The else clears minDuration, and the following ifs then set each known label's
                // own pair. For example, the upto10mins label ends with 300001 and 600000, and the
                // top band runs from 1200001 to 9999999999.
                if (item.equals(context.getString(R.string.uptofivemins))) {
                    maxDuration = "300000";
                } else {
                    minDuration = null;
                } if (item.equals(context.getString(R.string.upto10mins))) {
                    minDuration = "300001";
                    maxDuration = "600000";
                } if (item.equals(context.getString(R.string.uptofifteenmins))) {
                    minDuration = "600001";
                    maxDuration = "900000";
                } if (item.equals(context.getString(R.string.uptotwentymins))) {
                    minDuration = "900001";
                    maxDuration = "1200000";
                } if (item.equals(context.getString(R.string.upovertwentymins))) {
                    minDuration = "1200001";
                    maxDuration = "9999999999";
                }

                // The bands meet without overlap, because each lower bound is one above the
                // previous band's upper bound.
                String[] selectionArray = {minDuration, maxDuration};
                int range = trackQueries.countSongs(context, "duration >= ? AND duration <= ? ", selectionArray);
                detailText.setText(item);
                countText.setText(Integer.toString(range) + " " + context.getString(R.string.Tracks));
            } else {
                // Any other criterion clears the count text and leaves the detail text as the
                // holder had it.
                countText.setText("");
            }
        }
    }



    // allows clicks events to be caught
    public interface ItemClickListener {
        /**
         * Receives the position argument passed to onBindViewHolder.
         */
        void onItemClick(int position);
        /**
         * Receives the binding adapter position read when the row was bound.
         */
        void onItemLongClick(int position);
    }
}
