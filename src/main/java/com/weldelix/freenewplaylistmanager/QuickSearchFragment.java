package com.weldelix.freenewplaylistmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The Tracks tab's search: title, artist, album (each "contains") and year, and a sort column.
 * Search hands the target fragment, under its request code, an extra "queryresults" Bundle:
 * "where" (the filled-in fields joined by AND, with ? for each value) and "selectionArgs" (the
 * values), both left out when no field is filled in, and "sort_order" ("" for no sort, else the
 * column and direction followed by a comma, which the reader cuts off).
 */
public class QuickSearchFragment extends DialogFragment {

    /** The columns of the sort spinner's entries, in order; the first entry is "no sort". */
    private static final String[] SORT_COLUMNS = {null, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR};

    private EditText titleField;
    private EditText artistField;
    private EditText albumField;
    private EditText yearField;
    private Spinner sortSpinner;
    private CheckBox descendingBox;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.quick_search_fragment, null);
        titleField = view.findViewById(R.id.quick_search_title);
        artistField = view.findViewById(R.id.quick_search_artist);
        albumField = view.findViewById(R.id.quick_search_album);
        yearField = view.findViewById(R.id.quick_search_year);
        sortSpinner = view.findViewById(R.id.quick_search_sort);
        descendingBox = view.findViewById(R.id.quick_search_descending);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.shared_search)
                .setView(view)
                .setPositiveButton(R.string.shared_search, (dialog, which) -> sendQuery())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void sendQuery() {
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        addContains(where, args, MediaStore.Audio.Media.TITLE, titleField);
        addContains(where, args, MediaStore.Audio.Media.ARTIST, artistField);
        addContains(where, args, MediaStore.Audio.Media.ALBUM, albumField);
        String year = yearField.getText().toString().trim();
        if (!year.isEmpty()) {
            and(where).append(MediaStore.Audio.Media.YEAR).append(" = ?");
            args.add(year);
        }

        Bundle queries = new Bundle();
        if (where.length() > 0) {
            queries.putString("where", where.toString());
            queries.putStringArray("selectionArgs", args.toArray(new String[0]));
        }
        String column = SORT_COLUMNS[sortSpinner.getSelectedItemPosition()];
        queries.putString("sort_order", column == null ? ""
                : column + (descendingBox.isChecked() ? " DESC," : " ASC,"));

        Fragment target = getTargetFragment();
        if (target != null) {
            Intent data = new Intent();
            data.putExtra("queryresults", queries);
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }

    private static void addContains(StringBuilder where, ArrayList<String> args, String column, EditText field) {
        String text = field.getText().toString().trim();
        if (!text.isEmpty()) {
            and(where).append(column).append(" LIKE ?");
            args.add("%" + text + "%");
        }
    }

    private static StringBuilder and(StringBuilder where) {
        return where.length() > 0 ? where.append(" AND ") : where;
    }
}
