/*
 * Backs a RecyclerView that lists the values of the chosen criteria type, such as artist names or
 * years. Each row shows the value, a count of matching tracks and a checkbox for multi-selection.
 * The constructor sizes the index-aligned checkedStates list to the items and loads optional
 * custom colours from shared preferences. onCreateViewHolder picks a row or grid layout from
 * layoutType, which setLayoutType must set before the first holder is created. On bind, each
 * checkbox is tagged with its position so the holder's one change listener can write back into
 * checkedStates and repaint. bindDetails then queries the library through PowerampLibraryHelper
 * for the row's count. getSections builds first-letter sections for fast scrolling and records
 * where each starts, for getPositionForSection.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import java.util.ArrayList;

public class CriteriaAdapter2 extends RecyclerView.Adapter<CriteriaAdapter2.CriteriaViewHolder> implements SectionIndexer {

    private final Context context;
    /**
     * Receives row clicks and long clicks; the adapter only forwards positions and leaves all
     * selection handling to the implementer.
     */
    public final CriteriaClickListener listener;
    private final ArrayList<String> items;
    /**
     * Holds one flag per item, index-aligned with items. initChecked builds it in the constructor,
     * and the checkbox listener, toggleChecked and setAllChecked write it. getCheckedStates and
     * getCheckedFlags both return this same list, so a caller's changes show in the checkboxes on
     * the next bind.
     */
    public final ArrayList<Boolean> checkedStates = new ArrayList<>();
    private final SelectionPreferenceActivity preferenceActivity = new SelectionPreferenceActivity();
    private final PowerampLibraryHelper queryHelper = new PowerampLibraryHelper();
    private SharedPreferences prefs;
    /**
     * Null until getSections runs. After that it holds, for each section letter in order, the
     * index of the first item starting with that letter.
     */
    private ArrayList<Integer> sectionStartPositions;
    private boolean customColors;
    /**
     * Must be set through setLayoutType before the RecyclerView asks for its first holder, because
     * onCreateViewHolder calls contains on it.
     */
    private String layoutType;
    /**
     * Drawable id looked up by name at construction. It restores the default row background when a
     * row is unchecked and custom colours are off.
     */
    int rippleResId;
    /**
     * These colour ints are filled only when customColors is true, and they are read only inside
     * customColors branches.
     */
    int backgroundColor;
    int textColorLarge;
    int textColorMedium;
    int textColorSmall;
    private TimeUtils dateFormatter = new TimeUtils();
    public CriteriaAdapter2(Activity activity, ArrayList<String> items, CriteriaClickListener listener) {
        this.context = activity;
        this.items = items;
        this.listener = listener;
        this.prefs = activity.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        // Runs before the colours are loaded, so checkedStates holds exactly getItemCount() false
        // entries; a null items list gives an empty list.
        initChecked(getItemCount());
        rippleResId = activity.getResources().getIdentifier("ripple_view", "drawable", activity.getPackageName());
        customColors = prefs.getBoolean(activity.getString(R.string.background_new_selected), false);
        if(customColors) {
            // Colours are stored as decimal strings and parsed once here. A stored value that is
            // not an integer throws NumberFormatException out of the constructor.
            backgroundColor = Integer.parseInt(prefs.getString(activity.getString(R.string.new_background_selected), activity.getString(R.string.background_colour_default)));
            String textColorLrg = prefs.getString(activity.getString(R.string.TextViewLarge), activity.getString(R.string.text_colour_default));
            String textColorMed = prefs.getString(activity.getString(R.string.TextViewMedium), activity.getString(R.string.text_colour_default));
            String textColorSml = prefs.getString(activity.getString(R.string.TextViewSmall), activity.getString(R.string.text_colour_default));
            textColorLarge = Integer.parseInt(textColorLrg);
            textColorMedium = Integer.parseInt(textColorMed);
            textColorSmall = Integer.parseInt(textColorSml);
        }
    }

    /**
     * Overwrites every existing flag with state, walking from the last index down, and never
     * changes the list size. It then redraws all rows, so each bound checkbox listener repaints
     * its background.
     */
    public void setAllChecked(boolean state) {
        if(checkedStates != null) {
            int x = checkedStates.size();
            while (x>0) {
                checkedStates.set(x-1, state);
                x = x-1;
            }
            notifyDataSetChanged();
        }
    }

    public String getItem(int position) {
        return items.get(position);
    }

    public boolean isChecked(int position) {
        return checkedStates != null && checkedStates.get(position);
    }

    public ArrayList<Boolean> getCheckedStates(){
        return this.checkedStates;
    }

    /**
     * The parameter is a count, not a position: the list is cleared and refilled with that many
     * false flags, e.g. 3 gives [false, false, false].
     */
    public void initChecked(int position) {
        checkedStates.clear();
        for(int x=0; x<position; x++){
            checkedStates.add(x, false);
        }
    }
    public ArrayList<Boolean> getCheckedFlags() {
        return checkedStates;
    }
    @Override
    public void onBindViewHolder(CriteriaViewHolder holder, int position) {
        // index is the holder's adapter position at bind time. The click handler below passes the
        // position argument, while the long-click handler and the checkbox tag use index.
        final int index = holder.getAdapterPosition();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(index);
                return true;
            }
        });
        if(customColors) {
            try {
                holder.countText.setTextColor(textColorSmall);
                holder.detailText.setTextColor(textColorMedium);
                // At this point the checkbox still shows its state from the previous binding. Only
                // a currently unchecked row gets the custom background, and setChecked below
                // repaints the row if its state changes.
                if (!holder.checkBox.isChecked()) {
                    holder.itemView.setBackgroundColor(backgroundColor);
                    if (holder.cardLayout != null)
                        holder.cardLayout.setBackgroundColor(backgroundColor);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The tag must be set before setChecked, because setChecked can fire the holder's change
        // listener, which reads the tag to find which flag to update.
        holder.checkBox.setTag(index);
        try {
            // Restores this row's saved flag into the recycled checkbox. An index outside
            // checkedStates is caught and only logged.
            if (checkedStates.get(index)) {
            holder.checkBox.setChecked(true);
            } else {
            holder.checkBox.setChecked(false);
            }
        } catch(Exception e) {
            e.printStackTrace();
    }
        // Fills the text views last, running one library query for this row.
        holder.bindDetails(position);
    }

    /**
     * Each holder installs a single checkbox listener for its lifetime. It works for whichever
     * item is bound because it reads the position from the checkbox tag, not from a captured
     * variable.
     */
    public class CriteriaViewHolder extends RecyclerView.ViewHolder {
        public final TextView detailText;
        public final TextView countText;
        public final ImageView imageView;
        public final CheckBox checkBox;
        public final RelativeLayout cardLayout;

        public CriteriaViewHolder(final View itemView) {
            super(itemView);
            detailText = itemView.findViewById(R.id.criteria_detail);
            countText = itemView.findViewById(R.id.criteria_count);
            checkBox = itemView.findViewById(R.id.checkBox1);
            imageView = itemView.findViewById(R.id.image);
            cardLayout = itemView.findViewById(R.id.card_details);
            // Checking sets the flag and paints the row grey at alpha 80 of 255. Unchecking clears
            // the flag and restores either the custom background colour or the ripple drawable.
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int getPosition = (int) buttonView.getTag();
                    if (isChecked) {
                        checkedStates.set(getPosition, true);
                        itemView.setBackgroundColor(Color.GRAY);
                        itemView.getBackground().setAlpha(80);
                        if (cardLayout != null) {
                            cardLayout.setBackgroundColor(Color.GRAY);
                            cardLayout.getBackground().setAlpha(80);
                        }
                    } else {
                        if (customColors) {
                            try {
                                checkedStates.set(getPosition, false);
                                itemView.setBackgroundColor(backgroundColor);
                                if (cardLayout != null) {
                                    cardLayout.setBackgroundColor(backgroundColor);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            checkedStates.set(getPosition, false);
                            itemView.setBackgroundResource(rippleResId);
                            if (cardLayout != null) {
                                cardLayout.setBackgroundResource(rippleResId);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Reads the selected criteria type from preferences on every bind and runs the branch
         * whose resource string matches. Each branch sets the item text and a count of matching
         * tracks. The Custom branch sets only the text and leaves countText as the recycled view
         * had it.
         */
        public void bindDetails(int index) {
            String detail = items.get(index);
            // The item itself is the single bound argument for every "= ?" selection below.
            String [] detailRequerySelection = {detail};
            String  criteria = prefs.getString(context.getString(R.string.Criteria_selected), context.getString(R.string.Criteria_selected_default));
            if(criteria.equals(context.getString(R.string.Custom))) {
                detailText.setText(detail);
            }
            // Name-based types (artist, album, album artist, genre, composer) read a file-count
            // column from their own table with queryIntColumn, filtered by name.
            if(criteria.equals(context.getString(R.string.artist))) {
                String selectionString = queryHelper.artistNameColumn + " = ?";
                String[] projection = new String[]{queryHelper.artistFileCountSelect};
                String returnColumn = queryHelper.artistFileCountAlias;
                int trackCount = queryHelper.queryIntColumn(context, projection, selectionString, detailRequerySelection, queryHelper.artistsUri, returnColumn);
                detailText.setText(detail);
                countText.setText(Integer.toString(trackCount) + " " + context.getString(R.string.Tracks));
            }
            if(criteria.equals(context.getString(R.string.album))) {
                String selectionString = queryHelper.albumNameColumn + " = ?";
                String[] projection = new String[]{queryHelper.albumFileCountSelect};
                String returnColumn = queryHelper.albumFileCountAlias;
                int trackCount = queryHelper.queryIntColumn(context, projection, selectionString, detailRequerySelection, queryHelper.albumArtistsFilesUri, returnColumn);
                detailText.setText(detail);
                countText.setText(Integer.toString(trackCount) + " " + context.getString(R.string.Tracks));
            }
            if(criteria.equals(context.getString(R.string.albumartist))) {
                String selectionString = queryHelper.albumArtistNameColumn + "= ?";
                String[] projection = new String[]{queryHelper.albumArtistFileCountSelect};
                String returnColumn = queryHelper.albumArtistFileCountAlias;
                int trackCount = queryHelper.queryIntColumn(context, projection, selectionString, detailRequerySelection, queryHelper.albumArtistsFilesUri, returnColumn);
                detailText.setText(detail);
                countText.setText(Integer.toString(trackCount) + " " + context.getString(R.string.Tracks));
            }
            // Bitrate, year, decade, duration, rating, play count and the date types instead count
            // matching rows of the files table with countRows.
            if(criteria.equals(context.getString(R.string.bitrate))) {
                String selectionString = queryHelper.fileBitRateColumn + "=?";
                String[] projection = new String[]{queryHelper.fileBitRateColumn};
                int fileCount = queryHelper.countRows(context, projection, selectionString, detailRequerySelection, queryHelper.filesUri);
                detailText.setText(detail);
                countText.setText(Integer.toString(fileCount) + " " + context.getString(R.string.Tracks));
            }
            if(criteria.equals(context.getString(R.string.genre))) {
                String selectionString = queryHelper.genreNameColumn + " = ?";
                String[] projection = new String[]{queryHelper.genreFileCountSelect};
                String returnColumn = queryHelper.genreFileCountAlias;
                int trackCount = queryHelper.queryIntColumn(context, projection, selectionString, detailRequerySelection, queryHelper.genresFilesUri, returnColumn);
                detailText.setText(detail);
                countText.setText(Integer.toString(trackCount) + " " + context.getString(R.string.Tracks));
            }
            if(criteria.equals(context.getString(R.string.composer))) {
                String selectionString = queryHelper.composerNameColumn + "= ?";
                String[] projection = new String[]{queryHelper.composerFileCountSelect};
                String returnColumn = queryHelper.composerFileCountAlias;
                int trackCount = queryHelper.queryIntColumn(context, projection, selectionString, detailRequerySelection, queryHelper.composersFilesUri, returnColumn);
                detailText.setText(detail);
                countText.setText(Integer.toString(trackCount) + " " + context.getString(R.string.Tracks));
            }
            if(criteria.equals(context.getString(R.string.year))) {
                String selectionString = queryHelper.fileYearColumn + " = ?";
                String[] projection = new String[] {queryHelper.fileIdColumn};
                int fileCount = queryHelper.countRows(context, projection, selectionString, detailRequerySelection, queryHelper.filesUri);
                detailText.setText(detail);
                countText.setText(Integer.toString(fileCount) + " " + context.getString(R.string.Tracks));
            }
            if(criteria.equals(context.getString(R.string.decade))) {
                // The first four characters are taken as the start year, and 10 is added for the
                // exclusive upper bound; e.g. "1990s" gives year >= 1990 AND year < 2000. An empty
                // item gives the range 0 to 10. If parsing fails, the upper bound falls back to
                // "0".
                int length = detail.length();
                String selectionString = queryHelper.fileYearColumn + " >= ? AND " + queryHelper.fileYearColumn + " < ? ";
                String decade = length > 0 ? detail.substring(0,4) : "0";
                String nextDecade;
                int nExt = 0;
                try {
                    nExt = Integer.parseInt(decade) + 10;
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }
                nextDecade  = Integer.toString(nExt);
                
                String[] selectionArgs = new String[] {decade, nextDecade};
                String[] projection = new String[] {queryHelper.fileIdColumn};
                int fileCount = queryHelper.countRows(context, projection, selectionString, selectionArgs, queryHelper.filesUri);
                detailText.setText(detail);
                countText.setText(Integer.toString(fileCount) + " " + context.getString(R.string.Tracks));
            }
            if(criteria.equals(context.getString(R.string.duration))) {
                // Each known label maps to an inclusive range of the duration column. Each range
                // starts one above the previous upper bound, e.g. 300000 then 300001, so no value
                // falls into two ranges.
                String cursorSelection = "folder_files.duration >= ? AND folder_files.duration <= ? ";
                String lower = null;
                String upper = null;
                String[] projection = new String[] {queryHelper.fileIdColumn};
                if(detail.equals(context.getString(R.string.uptofivemins))) {
                    lower = "0";
                    upper = "300000";
                }
                if(detail.equals(context.getString(R.string.upto10mins))) {
                    lower = "300001";
                    upper = "600000";
                }
                if(detail.equals(context.getString(R.string.uptofifteenmins))) {
                    lower = "600001";
                    upper = "900000";
                }
                if(detail.equals(context.getString(R.string.uptotwentymins))) {
                    lower = "900001";
                    upper = "1200000";
                }
                if(detail.equals(context.getString(R.string.upovertwentymins))) {
                    lower = "1200001";
                    upper = "9999999999";
                }
                // A label matching none of the five leaves both bounds null.
                String [] selectionArgs = new String[]{lower, upper};
                int fileCount = queryHelper.countRows(context, projection, cursorSelection, selectionArgs, queryHelper.filesUri);
                detailText.setText(detail);
                countText.setText(Integer.toString(fileCount) + " " + context.getString(R.string.Tracks));
            }

            if(criteria.equals(context.getString(R.string.rating))){
                String [] projection = new String [] {queryHelper.fileIdColumn};
                int length = detail.length();
                boolean empty = (detail.equals(context.getString(R.string.not_rated)));
                // The rating is taken from the item's length, so a three-character label queries
                // rating 3, while the not-rated label queries 0.
                int rating = empty ? 0 : length;
                detailText.setText(detail);
                String selection = "folder_files.rating = ?";
                String [] selectionArgs = {Integer.toString(rating)};
                int fileCount = queryHelper.countRows(context, projection, selection, selectionArgs, queryHelper.filesUri);
                countText.setText(Integer.toString(fileCount) + " " + context.getString(R.string.Tracks));
            }
            if(criteria.equals(context.getString(R.string.times_played))) {
                String timesPlayed = detail;
                String [] selectionArgs = new String[]{timesPlayed};
                String [] projection = new String [] {queryHelper.fileIdColumn};
                String sortString = items.get(index);
                // Both branches run the same played-times count; only the first one also sets
                // detailText.
                if(sortString != "ASC" && sortString != "DESC") {
                    int fileCount = queryHelper.countRows(context, projection, "folder_files.played_times = ?", selectionArgs, queryHelper.filesUri);
                    countText.setText(Integer.toString(fileCount) + " " + context.getString(R.string.Tracks));
                    detailText.setText(detail);
                } else {
                    int fileCount = queryHelper.countRows(context, projection, "folder_files.played_times = ?", selectionArgs, queryHelper.filesUri);
                    countText.setText(Integer.toString(fileCount) + " " + context.getString(R.string.Tracks));
                }
            }
            if(criteria.equals(context.getString(R.string.recently_added))) {
                String [] projection = new String [] {queryHelper.fileIdColumn};
                String selection = "folder_files.created_at = ?";
                int rows = queryHelper.countRows(context, projection, selection, detailRequerySelection, queryHelper.filesUri);
                // The item is parsed as a long timestamp only for display. The query matches the
                // raw string exactly against created_at.
                String formatDate = dateFormatter.formatDate(Long.parseLong(detail));
                detailText.setText(formatDate);
                countText.setText(Integer.toString(rows) + " " + context.getString(R.string.Tracks));
            }
            if(criteria.equals(context.getString(R.string.recently_played))) {
                String [] projection = new String [] {queryHelper.fileIdColumn};
                String selection = "folder_files.played_at = ?";
                int rows = queryHelper.countRows(context, projection, selection, detailRequerySelection, queryHelper.filesUri);
                // Same as recently added, but matched against played_at.
                String formatDate = dateFormatter.formatDate(Long.parseLong(detail));
                detailText.setText(formatDate);
                countText.setText(Integer.toString(rows) + " " + context.getString(R.string.Tracks));
            }
        }
    }

    @Override
    public CriteriaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // A layoutType containing "list" selects the row layout; any other value selects the grid
        // layout.
        if(layoutType.contains("list")) {
            view = LayoutInflater.from(context).inflate(R.layout.list_criteria_row, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.list_criteria_grid, parent, false);
        }
        return new CriteriaAdapter2.CriteriaViewHolder(view);
    }

    public void setLayoutType(String layout) {
        this.layoutType = layout;
    }


    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Flips one flag and redraws all rows, so the bound checkbox's listener repaints that row's
     * background.
     */
    public void toggleChecked(int position) {
        if (checkedStates != null) {
            if (!checkedStates.get(position))
                checkedStates.set(position, true);
            else
            checkedStates.set(position, false);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getPositionForSection(int i) {
        // Depends on getSections having run first, since only getSections fills
        // sectionStartPositions.
        return sectionStartPositions.get(i);
    }

    @Override
    public int getSectionForPosition(int i) {
        // Every position reports section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Scans items in order and adds a section for each new uppercased first character,
        // remembering where it first appears. For example, abba, Adele, Beck gives sections A and
        // B, starting at 0 and 2.
        ArrayList<String> sections = new ArrayList<>(26);
        sectionStartPositions = new ArrayList<>(26);
        String str_to_upper = null;

        int size = items.size();

        for (int i = 0; i < size; i++) {
            try {
                 // If an item's first character cannot be read, the error is caught and
                 // str_to_upper keeps the previous item's letter, so no section is added for that
                 // item.
                 str_to_upper = String.valueOf(items.get(i).charAt(0)).toUpperCase(); // section id
             } catch(Exception e) {
                e.printStackTrace();
            }

            // add section
            if (!sections.contains(str_to_upper) && str_to_upper != null) {
                sections.add(str_to_upper);
                sectionStartPositions.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }

    /**
     * Implemented by the hosting screen, which receives the item positions the adapter reports.
     */
    public interface  CriteriaClickListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
    }
}
