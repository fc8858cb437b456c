/*
 * Lets the user pick a sort field from a string-array menu and a direction, then sends both to the
 * target fragment. onAttach restores sortType from the arguments, and onActivityCreated loads the
 * menu into a SortItemAdapter and wires the radio group and the list. A list tap calls
 * sendSortResult with result code 400, the tapped position under "position" and ASC or DESC under
 * "sort", then dismisses.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * dialog to choose a sort option, direction and apply
 */

public class SortOptionsDialog extends androidx.fragment.app.DialogFragment {

    private PowerampLibraryHelper playlistHelper = new PowerampLibraryHelper();
    /**
     * Only the radio group listener changes this, so a sort chosen without touching the radios is
     * sent as ASC.
     */
    private String sortOrder = "ASC";
    private View rootView;
    private List<String> sortItems = new ArrayList<>();
    private String sortType;
    SortItemAdapter adapter;
    ListView listView;

    /**
     * The framework uses this when it recreates the fragment; with no arguments, sortType stays
     * null.
     */
    public SortOptionsDialog() {

    }

    /**
     * "poweramp" selects the sortby_menu array. Any other value, including null from the
     * no-argument constructor, selects nopowerampsortby_menu. The type is kept in the arguments,
     * so a dialog recreated after rotation shows the same menu.
     */
    public SortOptionsDialog(String sortType) {
        this.sortType = sortType;
        Bundle arguments = new Bundle();
        arguments.putString("sortType", sortType);
        setArguments(arguments);
    }


    /**
     * Calls the target's onActivityResult with the target's own request code; REQUEST_CODE is
     * passed as the result code, and position is an index into the menu array that was loaded.
     */
    private void sendSortResult (int REQUEST_CODE, int position, String order) {
        Intent intent = new Intent();
        intent.putExtra("sort", order);
        intent.putExtra("position", position);
        getTargetFragment()
                .onActivityResult(
                        getTargetRequestCode(),
                        REQUEST_CODE,
                        intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onActivityCreated, so loadSortItems sees the restored type.
        if (getArguments() != null) {
            sortType = getArguments().getString("sortType");
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;

        }
    }

    @Override
    public View onCreateView  (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // Inflate the layout.
        rootView = inflater.inflate(R.layout.sort_options, container, false);
        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Loads row items for the sort option menu
     * @return a list of strings for the sort menu
     */

    public List<String> loadSortItems() {

        // Clears the list before adding, so repeated calls leave one copy of each menu entry.
        if (sortItems != null) {

            sortItems.clear();

            String[] sort;

            if("poweramp".equals(sortType)) {
                sort =  getResources().getStringArray(R.array.sortby_menu);
            } else {
                sort =  getResources().getStringArray(R.array.nopowerampsortby_menu);
            }

            for (String item : sort) {
                sortItems.add(item);
            }
        }

        return sortItems;
    }

    /**
     * Needs rootView from onCreateView, and needs getDialog() to already contain the radio group and buttons,
     * before it looks them up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadSortItems();

        adapter = new SortItemAdapter(getActivity(), sortItems);
        // The count is taken after loadSortItems, so it matches the menu that was just loaded.
        adapter.setCount(sortItems.size());
        adapter.areAllItemsEnabled();
        getDialog().setTitle(getString(R.string.sort_criteria));
        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setAdapter(adapter);

        final RadioButton ascButton = (RadioButton) getDialog().findViewById(R.id.AscButton);
        final RadioButton descButton = (RadioButton) getDialog().findViewById(R.id.DescButton);
        RadioGroup radioGroup = (RadioGroup) getDialog().findViewById(R.id.radiogroup);
        radioGroup.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The other button is unchecked explicitly, and sortOrder follows whichever button
                // is checked; if neither is checked, the result is DESC.
                if(ascButton.isChecked()) {
                    descButton.setChecked(false);
                    sortOrder = "ASC";
                } else {
                    ascButton.setChecked(false);
                    sortOrder = "DESC";
                }
            }
        });

        listView.setOnItemClickListener (new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Sends the tapped row's position with the current direction, then closes the
                // dialog.
                sendSortResult(400, position, sortOrder);
                getDialog().dismiss();
            }
        });

    }

}
