/*
 * Builds rule-based queries against the Poweramp music library, runs them, and saves, loads or
 * deletes them as query files. The user picks a criterion, an operator and search text, plus an
 * and/or connector after the first rule; addCriteria stores each rule in criteriaList, which the
 * RecyclerView shows through QueryEditAdapter. On Go, buildQueryCursor turns criteriaList and the
 * sort text into a where clause, arguments and order. handleQueryResult then collects the matched
 * file ids and hands them to the host activity through QueryResultListener. Views and criteriaList
 * are created in onViewCreated, so every button handler and public method depends on it having
 * run.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.dialogs.SingleChoiceDialog;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.SongData;
import com.weldelix.freenewplaylistmanager.methods.PlaylistHelper;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class PlaylistQueryFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final get_Default_Path pathHelper = new get_Default_Path();
    /**
     * Extras key under which the choice dialog returns the chosen index; onActivityResult reads
     * it.
     */
    private static String selectedIndexKey = "Selected";

    private final StorageUtils storageUtils = new StorageUtils();
    private final PowerampLibraryHelper powerampLibraryHelper = new PowerampLibraryHelper();

    private PlaylistHelper playlistManager = new PlaylistHelper();
    /**
     * Playlist file names last shown in the choice dialog. onActivityResult maps the returned
     * index into this list, so the list must keep its contents until the result arrives; it is
     * cleared after use.
     */
    private ArrayList<String> itemNames = new ArrayList<>();
    ArrayAdapter<String> playlistAdapter = null;
    /**
     * Request code passed to the choice dialog through setTargetFragment; onActivityResult acts
     * only on results that carry this value.
     */
    private int requestCode = 1112;

    private EditText searchText;
    private EditText queryNameInput;
    private Spinner playlistSpinner;
    private Spinner sortSpinner;

    /**
     * File ids gathered by readMatches during one run. The Go button clears the list before each
     * run, and this same list object is handed to the listener.
     */
    private ArrayList<String> matchedItems = new ArrayList<>();

    private ArrayAdapter<String> sortAdapter;


    /**
     * Holds the ORDER BY text as it is built: each sort choice appends "upper(column), ", and
     * buildQueryCursor drops the trailing ", " before querying.
     */
    private TextView sortText;

    /**
     * Name typed in the new-playlist dialog. Only the background path sets it, so a foreground run
     * passes its last value, which is null before any dialog OK.
     */
    private String newPlaylistName;

    private View rootView;

    private TextView playlistLabel;
    private ProgressBar progressBar;

    /**
     * Host activity, set in onAttach and cleared in onDetach; handleQueryResult calls it when
     * matches exist.
     */
    private QueryResultListener callback;

    public interface QueryResultListener {
        /**
         * Receives the matched file ids, the chosen playlist name and whether the user asked for
         * background processing.
         */
        void onResultsReady(ArrayList<String> fileIds, String playlistName, boolean background);
    }


    /**
     * Required by the interface but does nothing; input is handled by the listeners set in
     * onViewCreated.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    /**
     * Folder holding the saved queries.
     */
    private File queryDir;
    private Context context;
    private Spinner operatorSpinner;

    private final ArrayList<String> pendingItems = new ArrayList<>();

    // For querying the media store.
    private Uri queryUri;
    private String selection = null;
    private String[] selectionArgs = null;
    private String[] columns;
    private String orderBy;

    private SharedPreferences preferences;
    private Spinner criteriaSpinner;


    private RecyclerView recyclerView;
    private QueryEditAdapter criteriaAdapter;
    private GridLayoutManager layoutManager;
    private QueryEditAdapter.QueryEditListener removeListener;
    /**
     * The rules in order. Each SongData row carries album = and/or connector (null for the first
     * rule), title = criterion, artist = operator and year = search text.
     */
    private ArrayList<SongData> criteriaList;
    /**
     * Entries read from a loaded query file; the last entry holds the linked playlist name in its
     * genre field.
     */
    private ArrayList<SongData> previewList;

    private Spinner andOrSpinner;

    private Long sentinelId = (long) 99;
    /**
     * Set from the Go dialog's checkbox. It chooses between asking for a playlist name first and
     * running the query at once, and it is passed on to the listener.
     */
    private boolean runInBackground = false;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // The host activity must implement QueryResultListener; otherwise this cast throws
            // ClassCastException.
            callback = (QueryResultListener) context;
        }
    }

    /**
     * Appends one rule built from the current spinners and search text, then gives the
     * RecyclerView a fresh QueryEditAdapter over criteriaList with removeListener. The Add button
     * calls this only after rejecting empty text and the hint strings.
     */
    public void addCriteria() {

        String criterion, operator, andor, search;

        // The text is bound as a selection argument, so O'Brien is stored as typed.
        search = searchText.getText().toString();
        // The connector spinner is shown from the first add on, so every rule after the first can
        // pick and or or.
        andOrSpinner.setVisibility(View.VISIBLE);

        criterion = criteriaSpinner.getSelectedItem().toString();

        operator = operatorSpinner.getSelectedItem().toString();

        // andor stays null while criteriaList is empty, so rule 1 stores null and rule 2 onward
        // stores the spinner's choice.
        andor = null;
        if (criteriaList.size() != 0)
            andor = andOrSpinner.getSelectedItem().toString();

        // A new SongData is made on each add, so rows already in the list are not changed by later
        // adds.
        currentCriteria = new SongData();
        if (criterion != null && operator != null && search != null) {
            currentCriteria.setAlbum(andor);
            currentCriteria.setTitle(criterion);
            currentCriteria.setArtist(operator);
            currentCriteria.setYear(search);

            criteriaList.add(currentCriteria);
        }
        // A new adapter is built on each add rather than notifying the old one. removeListener
        // must already be set, and onViewCreated assigns it before any click can arrive.
        criteriaAdapter = new QueryEditAdapter(context, criteriaList, removeListener);
        recyclerView.setAdapter(criteriaAdapter);
        recyclerView.requestLayout();

    }

    /**
     * Appends the file id column of every row to matchedItems, skipping null ids, then closes the
     * cursor; duplicate ids are not filtered. The caller must pass an open cursor.
     */
    public void readMatches(Cursor cursor) {
        String fileID;

        // Rewinds to the first row, so reading starts at the top even though handleQueryResult has
        // already moved there.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            fileID = cursor.getString(cursor.getColumnIndex(powerampLibraryHelper.fileIdColumn));
            if (fileID != null) {
                matchedItems.add(fileID);
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        // The projection fetched once here is reused by every buildQueryCursor call.
        columns = playlistManager.getProjection(getActivity());

        orderBy = null;
        selection = null;
        selectionArgs = null;

        queryUri = powerampLibraryHelper.genresFilesUri;

        // This preferences file supplies the colours applied in onViewCreated and the default
        // playlist name for background runs.
        preferences = getContext().getSharedPreferences(getContext().getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /**
     * Builds the query from the current sort text and criteriaList and runs it through safeQuery
     * on the genre files URI. handleQueryResult does nothing further if the returned cursor is
     * null.
     */
    public Cursor buildQueryCursor() {

        orderBy = sortText.getText().toString();
        // Drops the trailing ", " from the last sort entry, so "upper(a), upper(b), " becomes
        // "upper(a), upper(b)". Text with no comma makes substring(0, -1) throw; the exception is
        // printed and orderBy keeps the raw text.
        if (!orderBy.equals("")) {
            try {
                orderBy = orderBy.substring(0, orderBy.lastIndexOf(","));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Selection arguments and where clause built from the criteria list
        selectionArgs = playlistManager.collectSimpleFilterArgs(context, criteriaList);
        selection = playlistManager.buildWhereClause(context, criteriaList);

        return powerampLibraryHelper.safeQuery(context, columns, selection, selectionArgs, orderBy, powerampLibraryHelper.genresFilesUri);

    }


    /**
     * Empties the rules, the query name and the sort text, and reloads the playlist spinner; Clear
     * and the delete confirmation both use it.
     */
    public void resetCriteria() {

        criteriaList.clear();

        queryNameInput.setText("");
        refreshPlaylistSpinner();

        selection = null;
        sortText.setText("");

        // criteriaAdapter stays null until the first rule is added or a query is loaded.
        if (criteriaAdapter != null) {
            criteriaAdapter.notifyDataSetChanged();
        }

    }

    public void hideKeyboard(View view) {
        // Uses the window token of the given view; handleQueryResult passes the fragment's root
        // view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {

        rootView = inflater.inflate(R.layout.queryedit, container, false);
        return rootView;
    }

    /**
     * Hides the keyboard, reads matches from an open cursor, then either hands the ids to the host
     * or shows a no-match message. A null or closed cursor leads to nothing further.
     */
    public void handleQueryResult(Cursor cursor) {
        hideKeyboard(getView());

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                readMatches(cursor);
            } else {
                // An empty cursor is closed here, because readMatches, which closes it otherwise,
                // is skipped.
                cursor.close();
            }

            // For example, 3 matching rows with non-null ids give a 3-item list. Zero rows, or
            // rows whose ids are all null, give the snackbar instead.
            if (matchedItems.size() > 0) {
                callback.onResultsReady(matchedItems, newPlaylistName, runInBackground);
            } else {
                showSnackbar(context.getString(R.string.no_match_selection_criteria));
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Shows a name dialog prefilled with a unique variant of defaultName from
     * generateUniquePlaylistName, with the text selected so typing replaces it. On OK with a
     * non-empty name it runs the query as the foreground path does, but without the progress bar.
     */
    public void showNewPlaylistDialog(String defaultName) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(getString(R.string.generate_new_playlist));
        TextView txt = dialog.findViewById(R.id.commentText);
        txt.setText(getString(R.string.new_playlist_name));

        EditText getNewPlaylistText = dialog.findViewById(R.id.editText);
        String uniqueName = powerampLibraryHelper.generateUniquePlaylistName(getActivity(), defaultName);
        getNewPlaylistText.setText(uniqueName);
        getNewPlaylistText.selectAll();

        Button btnOK = dialog.findViewById(R.id.okbutton);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                newPlaylistName = getNewPlaylistText.getText().toString();
                dialog.dismiss();

                // The dialog is already dismissed here, and an empty name ends the flow with no
                // query and no message.
                if (newPlaylistName.length() == 0) {
                    return;
                }

                Cursor cursor = buildQueryCursor();

                handleQueryResult(cursor);
            }
        });

        Button btnCancel = dialog.findViewById(R.id.cancelbutton);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Holds the rule last built by addCriteria; each add replaces it with a new object.
     */
    private SongData currentCriteria = new SongData();

    private void showSnackbar(String msg) {
        // The snackbar is anchored to the fragment's root view, so it only works while that view
        // exists.
        Snackbar mySnackbar = Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG);
        mySnackbar.show();
    }

    @Override
    public void onDetach() {
        // The listener reference is dropped on detach. After that, any DialogFragment still added
        // under the tag "queryeditDiag" is dismissed.
        callback = null;
        super.onDetach();
        final Fragment diag = getParentFragmentManager().findFragmentByTag("queryeditDiag");
        if (diag != null) {
            if (diag.isAdded()) {
                ((DialogFragment) diag).dismiss();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        getActivity().setTitle("");  // Clear ToolBar default title
        // The progress bar is in the activity's layout, not this fragment's, and it starts hidden.
        progressBar = getActivity().findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // Set up RecyclerView for criteria
        recyclerView = view.findViewById(R.id.recycler_view);
        // Fresh lists are made each time the view is created, so rules do not survive view
        // recreation.
        criteriaList = new ArrayList<>();
        previewList = new ArrayList<>();

        searchText = view.findViewById(R.id.freetext);
        queryNameInput = view.findViewById(R.id.queryname);

        // Folder passed to writePlaylist by Save.
        queryDir = pathHelper.getDefaultPath(context, "query");

        // Build array of playlists
        playlistSpinner = view.findViewById(R.id.playlist_name);
        playlistLabel = view.findViewById(R.id.playlist_label);
        try {
            // Selection state is cleared before the first spinner fill; the try keeps a failure
            // here from stopping the rest of setup.
            selection = null;
            selectionArgs = null;
            refreshPlaylistSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> criteriaSpinnerAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, getResources().getStringArray(R.array.poweramp_criteria_spinner));

        criteriaSpinner = view.findViewById(R.id.criteria);
        try {
            criteriaSpinner.setAdapter(criteriaSpinnerAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayAdapter<String> operatorsAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, getResources().getStringArray(R.array.operators_strings));

        operatorSpinner = view.findViewById(R.id.operator);
        try {
            operatorSpinner.setAdapter(operatorsAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sortAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, getResources().getStringArray(R.array.sort_spinner));

        sortSpinner = view.findViewById(R.id.sort);
        try {
            sortSpinner.setAdapter(sortAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> andOrAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, getResources().getStringArray(R.array.andor));

        andOrSpinner = view.findViewById(R.id.landor);
        try {
            andOrSpinner.setAdapter(andOrAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Each criterion choice puts a hint into the search field and sets its keyboard: numeric
        // for Duration and for Track number, Rating and Year, text otherwise. The Add button
        // rejects these same hint strings, so a rule needs text the user typed.
        criteriaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (criteriaSpinner.getSelectedItem().toString().equals(context.getString(R.string.Duration))) {
                    searchText.setText(context.getString(R.string.duration_search_string));
                    searchText.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (criteriaSpinner.getSelectedItem().toString().equals(context.getString(R.string.Track_Number)) || criteriaSpinner.getSelectedItem().toString().equals(context.getString(R.string.Rating)) || criteriaSpinner.getSelectedItem().toString().equals(context.getString(R.string.Year))) {
                    searchText.setText(context.getString(R.string.trackno_search_string));
                    searchText.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    searchText.setInputType(InputType.TYPE_CLASS_TEXT);
                    searchText.setText(context.getString(R.string.enter_search_string));
                }
                // Selecting all lets the first keystroke replace the hint.
                searchText.selectAll();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        sortText = view.findViewById(R.id.sort_text);

        // Builds the sort text one column at a time; picking two entries in turn gives "upper(c1),
        // upper(c2), ". Choosing no sort clears the text, and a column already present in the text
        // is not added again.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String column = playlistManager.sortColumn(context, sortSpinner.getSelectedItem().toString());

                if (sortSpinner.getSelectedItem().toString().equals(context.getString(R.string.no_sort))) {
                    sortText.setText("");
                    return;
                }

                if (sortText.getText().toString().contains(column)) return;

                sortText.append("upper(" + column + "), ");
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        ImageButton btn_listfiles = view.findViewById(R.id.listfiles);
        btn_listfiles.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                itemNames = playlistManager.listPlaylistFiles(context, context.getString(R.string.poweramp));

                // The choice dialog returns to this fragment through setTargetFragment and
                // requestCode, and the result arrives in onActivityResult. An empty file list only
                // shows a message.
                if (itemNames.size() > 0) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    SingleChoiceDialog dialog = new SingleChoiceDialog();
                    Bundle data = new Bundle();
                    data.putStringArrayList("items", itemNames);
                    data.putInt("selected", 0);
                    data.putString("ip", null);
                    dialog.setArguments(data);
                    dialog.setTargetFragment(PlaylistQueryFragment.this, requestCode);

                    dialog.show(fm, "showsql");
                } else {
                    showSnackbar(context.getString(R.string.nothing_found));
                }
            }
        });

        ImageButton btn_add_criteria = view.findViewById(R.id.add);
        btn_add_criteria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejects empty text and the three hint strings that the criterion listener
                // writes; on success the field is cleared for the next rule.
                if (searchText.getText().toString().length() > 0 && !searchText.getText().toString().equals(context.getString(R.string.enter_search_string)) && !searchText.getText().toString().equals(context.getString(R.string.duration_search_string)) && !searchText.getText().toString().equals(context.getString(R.string.trackno_search_string))) {
                    addCriteria();
                    searchText.setText("");
                } else {
                    showSnackbar(getString(R.string.invalid));
                    searchText.requestFocus();
                }
            }
        });

        Button btn_cancel = view.findViewById(R.id.cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removes this fragment from its parent manager and asks the activity to rebuild
                // its options menu.
                getParentFragmentManager().beginTransaction().remove(PlaylistQueryFragment.this).commit();
                getActivity().invalidateOptionsMenu();
            }
        });

        // Go - Invoke query
        Button btn_execute = view.findViewById(R.id.create);
        btn_execute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {

                // Matched ids and the cached where clause are cleared before every run. The
                // clause is rebuilt from criteriaList in buildQueryCursor.
                matchedItems.clear();
                selection = null;

                // Confirmation dialog with a background-processing checkbox; nothing runs until OK
                // is pressed.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
                dialog.setTitle(getString(R.string.create_playlist));

                CheckBox background_processing = dialog.findViewById(R.id.background_processing);
                background_processing.setVisibility(View.VISIBLE);

                TextView txt = dialog.findViewById(R.id.commentText);
                txt.setText(getString(R.string.continue_processing));

                Button btnOK = dialog.findViewById(R.id.okbutton);

                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no rules only a message is shown; the dialog is dismissed in every
                        // case.
                        if (criteriaList.size() > 0) {
                            runInBackground = background_processing.isChecked();

                            if (runInBackground) {

                                // Background runs first ask for a playlist name. It defaults to
                                // the saved qPlaylist_name preference or, failing that, the
                                // template string, and the query runs from that dialog's OK.
                                String defName = preferences.getString(getString(R.string.qPlaylist_name), getString(R.string.new_playlist_name_qtemplate));
                                showNewPlaylistDialog(defName);

                            } else {
                                // Foreground runs query synchronously inside this click handler,
                                // between showing and hiding the progress bar.
                                progressBar.setVisibility(View.VISIBLE);
                                Cursor cursor = buildQueryCursor();
                                handleQueryResult(cursor);
                                progressBar.setVisibility(View.INVISIBLE);
                            }

                        } else {
                            showSnackbar(context.getString(R.string.add_rule));
                        }
                        dialog.dismiss();
                    }
                });

                Button btnCancel = dialog.findViewById(R.id.cancelbutton);

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        Button btn_clear = view.findViewById(R.id.clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCriteria();
            }
        });

        Button btn_save = view.findViewById(R.id.save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String outputName, selected, linkedPlaylist;
                outputName = queryNameInput.getText().toString();
                selected = sortText.getText().toString();

                // No linked playlist is passed when the spinner has no selection, for example when
                // no playlists exist.
                linkedPlaylist = null;
                if (playlistSpinner.getSelectedItem() != null)
                    linkedPlaylist = playlistSpinner.getSelectedItem().toString();

                // Saving needs both a file name and at least one criterion. An IOException is
                // printed and shown to the user.
                if (outputName.length() > 0) {
                    try {
                        if (criteriaList.size() > 0) {

                            // The raw sort text, trailing ", " included, is written with the rules
                            // and the linked playlist; writePlaylist returns the message shown to
                            // the user.
                            String feedback = playlistManager.writePlaylist(context, outputName, queryDir, criteriaList, selected, linkedPlaylist, getString(R.string.poweramp));
                            showSnackbar(feedback);
                        } else {
                            showSnackbar(context.getString(R.string.add_rule));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        showSnackbar(e.toString());
                    }

                } else {
                    showSnackbar(context.getString(R.string.sqlfilename));
                    queryNameInput.requestFocus();
                }

            }
        });


        Button btn_delete = view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDeleteDialog();
            }
        });

        // criteriaAdapter is still null here; addCriteria or onActivityResult later set a real
        // adapter.
        recyclerView.setAdapter(criteriaAdapter);
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        recyclerView.requestLayout();


        // Removing a rule drops it from criteriaList and refreshes whichever adapter is current;
        // this listener is assigned before any adapter that uses it is built.
        removeListener = new QueryEditAdapter.QueryEditListener() {
            @Override
            public void onDeleteClick(int position) {

                criteriaList.remove(position);
                selection = null;
                criteriaAdapter.notifyDataSetChanged();
            }
        };


        // Custom colours are applied unless the background_new_selected preference is false; it
        // defaults to true. Colours are read as integer strings through Integer.parseInt, which
        // throws NumberFormatException on any other text.
        if (preferences.getBoolean(getString(R.string.background_new_selected), true)) {
            int background = Integer.parseInt(preferences.getString(context.getString(R.string.new_background_selected), context.getString(R.string.background_colour_default)));
            queryNameInput.setBackgroundColor(background);
            queryNameInput.setTextColor(Integer.parseInt(preferences.getString(context.getString(R.string.TextViewMedium), context.getString(R.string.text_colour_default))));

            sortText.setBackgroundColor(background);
            sortText.setTextColor(Integer.parseInt(preferences.getString(context.getString(R.string.TextViewMedium), context.getString(R.string.text_colour_default))));

            searchText.setBackgroundColor(background);
            searchText.setTextColor(Integer.parseInt(preferences.getString(context.getString(R.string.TextViewMedium), context.getString(R.string.text_colour_default))));

            recyclerView.setBackgroundColor(background);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Reloads the playlist names into a new adapter; replacing the adapter drops the spinner's
     * previous selection.
     */
    private void refreshPlaylistSpinner() {

        ArrayList<String> playlistNames;

        playlistNames = playlistManager.getPlaylistNames(context);
        // With no playlists the spinner and label are hidden; they show again once playlists
        // exist (Clear refreshes the list). The adapter is set either way.
        if (playlistNames.size() == 0) {
            playlistSpinner.setVisibility(View.INVISIBLE);
            playlistLabel.setVisibility(View.INVISIBLE);
        } else {
            playlistSpinner.setVisibility(View.VISIBLE);
            playlistLabel.setVisibility(View.VISIBLE);
        }

        playlistAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, playlistNames);
        playlistSpinner.setAdapter(playlistAdapter);

    }

    /**
     * Acts only when the name field has text. The file is deleted on confirmation, and then the
     * form is reset.
     */
    private void showDeleteDialog() {

        if (queryNameInput.getText().length() > 0) {

            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
            dialog.setTitle(getString(R.string.file_delete));

            TextView txt = dialog.findViewById(R.id.commentText);
            txt.setText(getString(R.string.sure));

            Button btnOK = dialog.findViewById(R.id.okbutton);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The name is completed as Save completes it ("mix" is saved as poweramp.mix.<locale>).
                    String name = queryNameInput.getText().toString();
                    // With default locale en_US the suffix is ".en_us", and a name already ending
                    // in that suffix is passed unchanged.
                    String locale = "." + Locale.getDefault().toString().toLowerCase();
                    playlistManager.deletePlaylist(context, name.endsWith(locale) ? name : getString(R.string.poweramp) + "." + name + locale);
                    resetCriteria();
                    dialog.dismiss();
                }
            });

            Button btnCancel = dialog.findViewById(R.id.cancelbutton);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Handles the choice dialog's result. The chosen file's rules replace criteriaList, its sort
     * order fills sortText and its linked playlist is selected in the spinner; other request codes
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {

        if (requestCode == this.requestCode) {

            // The index is looked up in itemNames, which must still hold the list shown in the
            // dialog; the list is emptied right after.
            int position = data.getExtras().getInt(selectedIndexKey);
            String selectedPlaylist = itemNames.get(position);
            queryNameInput.setText(selectedPlaylist);
            itemNames.clear();
            File playlistDir = pathHelper.getDefaultPath(context, "query");
            File playlist = new File(selectedPlaylist);
            // The old list is emptied and the field is pointed at a new list from
            // readPlaylistEntries. A new adapter is built over that list, so removeListener and
            // buildQueryCursor both work on the loaded rules.
            criteriaList.clear();
            criteriaList = playlistManager.readPlaylistEntries(context, playlistDir, playlist);
            previewList = playlistManager.readPlaylists(context, playlistDir, playlist);
            andOrSpinner.setVisibility(View.VISIBLE);
            criteriaAdapter = new QueryEditAdapter(context, criteriaList, removeListener);
            recyclerView.setAdapter(criteriaAdapter);

            int size = previewList.size();
            // The last preview entry carries the linked playlist in its genre field, so
            // previewList needs at least one entry here.
            String linkedPlaylist = previewList.get(size - 1).getGenre();
            orderBy = playlistManager.findLinkedPlaylist(previewList);
            // The ", " that ends each sort entry is put back, so buildQueryCursor keeps every column.
            sortText.setText(orderBy == null ? "" : orderBy + ", ");
            if (playlistAdapter != null) {
                // ArrayAdapter.getPosition returns -1 when the name is not in the spinner's list.
                int spinnerPosition = playlistAdapter.getPosition(linkedPlaylist);
                playlistSpinner.setSelection(spinnerPosition);
            }
            recyclerView.requestLayout();
        }
    }


}
