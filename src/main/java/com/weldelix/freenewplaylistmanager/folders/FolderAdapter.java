/*
 * Feeds a list of path strings to a list view, one row per path, with an icon, the path text and a
 * checkbox. The selection lives in checkedStates, a list of booleans kept parallel to the paths by
 * position. A caller has to run resetChecked with the path count before rows are drawn, because
 * getView reads the entry at each row's position. The checkbox listener writes user clicks back
 * into that list. setAllChecked and toggleChecked change it in code and then ask the list to
 * redraw, and the text colour can be overridden from shared preferences.
 */
package com.weldelix.freenewplaylistmanager.folders;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.ViewHolder;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter serves folder contents with checkboxes to a list.
 */
public class FolderAdapter extends ArrayAdapter<List>{
    private Context context;
    /**
     * Used only to decide whether a path is an audio file when picking its icon.
     */
    private MediaStoreQueries pathUtils = new MediaStoreQueries();
    private List<String> paths = new ArrayList<>();
    /**
     * Entry i is the checked state of paths.get(i); its size must match the paths before rows are
     * drawn.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<>();
    /**
     * Set to false in the constructor and changed nowhere else in this class, so newly inflated
     * rows show their checkbox.
     */
    private boolean checkboxesHidden;
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    private ViewHolder holder;
    private SharedPreferences prefs;


    public FolderAdapter(Context context, List paths) {
        super(context, R.layout.list_folder_files_row, paths);
        this.checkboxesHidden = false;
        // Taken from the adapter after super has stored it, rather than from the parameter
        // directly.
        this.context = getContext();
        this.paths = paths;
        prefs =
                context.getSharedPreferences(
                        context.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /**
     * Overwrites every existing entry, walking from the last index down, and never changes the
     * list size; for 3 entries it sets indexes 2, 1 and 0, then redraws so visible checkboxes
     * match.
     */
    public void setAllChecked(boolean isChecked) {
        if (checkedStates != null) {
            for (int i = checkedStates.size(); i > 0; i--) {
                checkedStates.set(i-1, isChecked);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Clears and refills with size false values; pass the current path count, or getView will read
     * past the end.
     */
    public void resetChecked(int size) {
        checkedStates.clear();
        for (int i = 0; i < size; i++) {
            checkedStates.add(i, false);
        }
    }

    /**
     * Hands out the adapter's own list, so a caller that changes it also changes what the rows
     * will show.
     */
    public ArrayList<Boolean> getCheckedStates() {
        return checkedStates;
    }

    /**
     * Flips one entry and redraws; position must lie within the list.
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

    /**
     * Resolves a drawable by name at run time, and getIdentifier gives 0 if no such name exists.
     * Audio files get "playlist"; other paths containing ".m3u" anywhere get "music_file";
     * everything else gets "folder_smallest". For example, "mix.m3u" that is not an audio file
     * gets "music_file".
     */
    public Integer getIconRes(int position){
        Resources resources = context.getResources();
        //Icon for audio file
        int file = pathUtils.isAudioFile(paths.get(position)) ?
                resources.getIdentifier ("playlist", "drawable",
                        context.getPackageName()) :
                //icon for .m3u file
                (paths.get(position).contains(".m3u")) ?
                        resources.getIdentifier ("music_file", "drawable",
                                context.getPackageName()) :
                        //icon for folder
                        resources.getIdentifier("folder_smallest", "drawable",
                                context.getPackageName());
        return file;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int getCount() {
        return paths.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when the list has no recycled view to offer; otherwise the holder
        // stored in the tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.list_folder_files_row, parent
                            , false);
            holder.icon = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.selected = (CheckBox) convertView.findViewById(R.id.checkBox1);
            // Visibility is set only at inflation, so a recycled row keeps the visibility it was
            // created with.
            if (!checkboxesHidden) {
                holder.selected.setVisibility(View.VISIBLE);
            } else {
                holder.selected.setVisibility(View.INVISIBLE);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // check for textcolour preference
        if (prefs.getBoolean(context.getString(R.string.background_new_selected), false)){
            int textColour = Integer.parseInt(prefs.getString(context.getString(R.string.TextViewLarge),
                    context.getString(R.string.text_colour_default)));
            holder.title.setTextColor(textColour);
        }

        int iconRes = getIconRes(position);
        holder.icon.setImageResource(iconRes);
        String song = paths.get(position);
        holder.title.setText(song);

        CheckBox CB;
        CB = holder.getSelected();
        // The row's current position is stored on the checkbox so the listener reads it at click
        // time rather than one captured for an earlier row.
        CB.setTag(position);

        // Set before setChecked below, and the tag is already updated, so the setChecked call only
        // writes this position's own value back into checkedStates.
        CB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int position = (int) buttonView.getTag();
                if (isChecked) {
                    checkedStates.set(position, true);
                } else {
                    checkedStates.set(position, false);
                }
            }
        });

        // Restores the checkbox from the stored state, since a recycled view still shows the state
        // of the row it last displayed.
        if (checkedStates.get(position)){
            holder.selected.setChecked(true);
        } else {
            holder.selected.setChecked(false);
        }

        return convertView;
    }

}
