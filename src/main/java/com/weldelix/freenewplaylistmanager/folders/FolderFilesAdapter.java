/*
 * Shows a folder's entries in a list. Each row has an icon chosen from its name, the name itself,
 * and a checkbox that only .m3u and .m3u8 files display. Check states live in a Boolean list
 * indexed by position, separate from the items. resetSelection must size that list to the item
 * count before rows are drawn, and getCheckedStates hands the live list to callers. The text
 * colour follows a stored preference when background_new_selected is on.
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

public class FolderFilesAdapter extends ArrayAdapter<List> {

	private ViewHolder rowHolder;
	private MediaStoreQueries playlistUtils = new MediaStoreQueries();
	private Context context = getContext();
	private List<String> items = new ArrayList<>();
	private ArrayList<Boolean> checkedStates = new ArrayList<>();
	private boolean selectionEnabled = true;
	private SharedPreferences preferences;

	@SuppressWarnings("unchecked")
	public FolderFilesAdapter(Context context, List filesList) {
		super(context, R.layout.list_folder_files_row, filesList);
		items = filesList;
		preferences = getContext().getSharedPreferences(context.getString(R.string.preferences), 
				Context.MODE_PRIVATE);
	}

	/**
	 * Overwrites every existing entry and redraws. The list size does not change, so before
	 * resetSelection has run this does nothing.
	 */
	public void setAllChecked(boolean allchecked) {
		if (checkedStates != null) {
			for (int i=checkedStates.size(); i>0; i--) {
				checkedStates.set(i-1, allchecked);
			}
			notifyDataSetChanged();
		}
	}
	
	public boolean isChecked(int position) {
		return checkedStates.get(position);
	}
	
	/**
	 * Replaces all states with listSize false entries. It must be called with at least the item
	 * count before getView runs, because getView reads one entry per row.
	 */
	public void resetSelection(int listSize){
		checkedStates.clear();
		for (int i=0; i<listSize; i++) {
			checkedStates.add(i, false);
		}
	}
	
	public ArrayList<Boolean> getCheckedStates() {
		return checkedStates;
	}
	
	/**
	 * Resolves drawable ids by name at runtime. The audio-file test runs first, so the .m3u test
	 * applies only to names it rejects, and everything else gets the folder icon.
	 */
	public Integer getIconId(int position) {
		Resources resources = context.getResources();
		
		if (playlistUtils.isAudioFile(items.get(position)))
			return resources.getIdentifier("playlist", "drawable", context.getPackageName());
		else if (items.get(position).contains(".m3u"))
			return resources.getIdentifier("music_file", "drawable", context.getPackageName());
		else 
			return resources.getIdentifier("folder_smallest", "drawable", context.getPackageName()); 
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		 if (rowView == null) {
		     rowHolder = new ViewHolder();
		     LayoutInflater inflater = LayoutInflater.from(context);
		     rowView = inflater.inflate(R.layout.list_folder_files_row, parent, false);
		     rowHolder.icon = (ImageView) rowView.findViewById(R.id.image);
		     rowHolder.title = (TextView) rowView.findViewById(R.id.title);
		     rowHolder.selected = (CheckBox) rowView.findViewById(R.id.checkBox1);
		     rowView.setTag(rowHolder);
		 } else {
		    rowHolder= (ViewHolder)rowView.getTag();
		 }

		 boolean changeBackground = 
				 preferences.getBoolean(context.getString(R.string.background_new_selected), 
						 false);
			if (changeBackground) {
				// The stored colour must be a decimal integer string, because Integer.parseInt
				// throws on anything else.
				int textColor = Integer.parseInt(preferences.getString(
						context.getString(R.string.TextViewLarge),context.getString(R.string.text_colour_default)));
				rowHolder.title.setTextColor(textColor);
			}

		int icon = getIconId(position);
		rowHolder.icon.setImageResource(icon); 
		String name = items.get(position);
		rowHolder.title.setText(name);
		
		if (name.endsWith(".m3u" ) || name.endsWith(".m3u8" )) {
			rowHolder.selected.setVisibility(View.VISIBLE);
		}
		else {
			rowHolder.selected.setVisibility(View.INVISIBLE);
		}
		
		CheckBox checkBox = rowHolder.getSelected();

		// The tag and listener are set before setChecked below. That way the callback that
		// setChecked fires on a recycled checkbox writes into this row's slot, not the row it
		// showed before.
		checkBox.setTag(position);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int identifiedPosition = (Integer)buttonView.getTag();
				
				if (isChecked) {
					checkedStates.set(identifiedPosition, true);
				}
				else {
					checkedStates.set(identifiedPosition, false);
				}
						
			}
		});
		
		// Restores the box from checkedStates, since a recycled view would otherwise keep the
		// previous row's tick.
		if (checkedStates.get(position)) {
			rowHolder.selected.setChecked(true);
		}
		else {
			rowHolder.selected.setChecked(false);
		}
		
		return rowView;
	}
	
}
