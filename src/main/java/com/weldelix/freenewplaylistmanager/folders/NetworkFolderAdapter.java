/*
 * Feeds a list of network path strings to a list view, one row per path, with an icon, the path
 * text and a checkbox. The selection is kept in checkedStates, one boolean per position, parallel
 * to the paths. resetChecked has to be called with the path count before rows are drawn, because
 * getView reads the entry for each row's position. Checkbox clicks write into that list through
 * listeners bound in getView. setAllChecked and toggleChecked change it in code and trigger a
 * redraw, and the title colour can be overridden from shared preferences.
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
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.ViewHolder;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * This folder content adapter is for network files.
 */
public class NetworkFolderAdapter extends ArrayAdapter<List> {

    private MediaStoreQueries pathUtils = new MediaStoreQueries();
    /**
     * Stored as passed to the constructor and used for inflation, resources and string lookups.
     */
    private Context context;
    private List<String> paths = new ArrayList<>();
    /**
     * Entry i is the checked state of paths.get(i); it must have as many entries as there are
     * paths before any row is drawn.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<>();
    private ArrayList<Boolean> pendingChecks = new ArrayList<>();
    private SelectionPreferenceActivity selectionActivity = new SelectionPreferenceActivity();
    private SharedPreferences prefs;

    public NetworkFolderAdapter(Context context, List paths) {
        super(context, R.layout.list_folder_files_row, paths);
        this.context = context;
        this.paths = paths;
        prefs =
                context.getSharedPreferences(
                        context.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /**
     * Sets every existing entry, from the last index down to 0, without changing the list size,
     * then redraws so the visible checkboxes follow.
     */
    public void setAllChecked(boolean isChecked) {
        if (checkedStates != null) {
            for (int i = checkedStates.size(); i > 0; i--) {
                checkedStates.set(i - 1, isChecked);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the list and adds size false entries; size should equal the current path count.
     */
    public void resetChecked(int size) {
        checkedStates.clear();
        for (int i = 0; i < size; i++) {
            checkedStates.add(i, false);
        }
    }

    /**
     * Returns the adapter's own list, so changes made by a caller show up in later redraws.
     */
    public ArrayList<Boolean> getCheckedStates() {
        return checkedStates;
    }

    /**
     * Inverts one entry and redraws; position has to be a valid index into checkedStates.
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
     * Picks a drawable by resource name, with getIdentifier giving 0 when the name is unknown:
     * supported audio files get "playlist" and every other path gets "folder_network".
     */
    public Integer getIconRes(int position) {
        Resources resources = context.getResources();
        return pathUtils.isSupportedAudioFile(paths.get(position)) ?
                resources.getIdentifier("playlist", "drawable",
                        context.getPackageName()) :
                resources.getIdentifier("folder_network", "drawable",
                        context.getPackageName());
    }

    @Override
    @SuppressWarnings("unchecked")
    public int getCount() {
        return paths.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; the holder in the tag is
        // reused otherwise.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.list_folder_files_row, parent
                            , false);
            // Checkbox visibility is left as the layout defines it.
            holder.selected = (CheckBox) convertView.findViewById(R.id.checkBox1);
            holder.icon = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int iconRes = getIconRes(position);

        holder.icon.setImageResource(iconRes);

        // check for textcolour preference
        if (prefs.getBoolean(context.getString(R.string.background_new_selected), false)) {
            int textColour = Integer.parseInt(prefs.getString(context.getString(R.string.TextViewLarge),
                    context.getString(R.string.text_colour_default)));
            holder.title.setTextColor(textColour);
        }
        String song = paths.get(position);

        holder.title.setText(song);

        CheckBox CB;
        CB = holder.getSelected();
        // The current position goes on the checkbox so that click handlers read the row the view
        // is showing now, not one it showed before recycling.
        CB.setTag(position);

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

        // A checkbox keeps a single change listener, so this replaces any earlier one on
        // holder.selected. It is set before setChecked below, with the tag already updated, so
        // that call only writes this position's stored value back.
        holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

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

        // Resets the checkbox from stored state because a recycled view still shows the previous
        // row's state.
        if (checkedStates.get(position)) {
            holder.selected.setChecked(true);
        } else {
            holder.selected.setChecked(false);
        }
        return convertView;
    }
}
