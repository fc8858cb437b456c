/*
 * Shows the device's MediaStore audio playlists in a list or grid and runs bulk actions on them:
 * merge, generate, shuffle, dedupe, sort, export to m3u, copy or move tracks, rename and delete. A
 * CursorQueryViewModel delivers the playlist cursor to cursorObserver, which passes it to
 * bindCursor to fill TrackListAdapter and reset its tick list. The menu handlers then read the
 * ticks back through loadSelectedIds. Long work runs in AsyncTask subclasses that share the busy
 * flag, the audioIds and sortKeys lists and the selected-playlist fields with the fragment, and
 * AsyncTask.execute runs them one after another on the default serial executor. The host activity
 * must implement PlaylistCallbacks. It is told when loading or a task starts, finishes or is
 * cancelled, and which playlist to show in the detail pane when that pane exists.
 */
package com.weldelix.freenewplaylistmanager.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.folders.browseLocalFoldersActivity;
import com.weldelix.freenewplaylistmanager.dialogs.SdCardPermissionDialog;
import com.weldelix.freenewplaylistmanager.dialogs.SortOptionsDialog;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.libraries.ScreenMetrics;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryFactory;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryViewModel;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PlaylistFragment extends Fragment {
    /**
     * The content URI, projection, selection and sort column are set once in onCreate and passed
     * unchanged to the factory and to every updateQuery call, so each refresh re-runs the same
     * filtered, name-sorted playlist query.
     */
    private Uri contentUri;
    private String[] projection;
    private String sortColumn;
    private String selectionClause;
    private String[] selectionArgs;
    /**
     * The playlist that the context menu, rename, copy/move and sort act on. Item clicks set it,
     * and sort_playlist, the multi-export loop and SortTask overwrite the name.
     */
    private String selectedPlaylistName;
    private long selectedPlaylistId;
    private GridLayoutManager layoutManager;
    private TrackListAdapter adapter; // Custom Adapter for RecyclerView

    private TrackListAdapter.ItemActionListener itemListener; // Listener for list/grid item actions
    private SharedPreferences prefs;
    private Context appContext;
    private FloatingActionButton addFab;
    private IndexFastScrollRecyclerView recyclerView;


    //task references
    private MergeTask mergeTask;
    private GenerateTask generateTask;
    private DedupeTask dedupeTask;
    private ShuffleTask shuffleTask;
    private ExportTask exportTask;
    private SortTask sortTask;

    // Helper classes for SAF and MediaStore interactions
    private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();

    private static final get_Default_Path defaultPathHelper = new get_Default_Path();
    private final MediaStoreQueries mediaStoreQueries = new MediaStoreQueries();
    private final AlbumQueries albumQueries = new AlbumQueries();
    private final PlaylistManager playlistManager = new PlaylistManager();

    private final MediaUris mediaUris = new MediaUris();
    private final StorageUtils storageUtils = new StorageUtils();
    /**
     * Ids of the ticked playlists, rebuilt by loadSelectedIds. After storage access is granted,
     * onActivityResult exports whatever this list held when the request was made.
     */
    ArrayList<Long> selectedIds = new ArrayList<>();
    /**
     * Shared scratch list of audio ids. loadAudioIds, shufflePlaylist and GenerateTask refill it,
     * and the sort methods reorder it in place, so anything that reads it must finish before the
     * next refill starts.
     */
    ArrayList<String> audioIds = new ArrayList<>();
    /**
     * Keys filled by SortTask. The key at index i belongs to the audio id at index i of audioIds,
     * and sortAscending and sortDescending depend on that pairing.
     */
    ArrayList<String> sortKeys = new ArrayList<>();

    private String viewMode;
    private View rootView;

    private CursorQueryViewModel viewModel;
    /**
     * Becomes true after the first successful bind. The layout buttons use it to choose between
     * notifying the adapter and re-attaching it.
     */
    private boolean dataLoaded=false;
    private String sortLabel;
    private String sortOrder;

    private SwipeRefreshLayout swipeRefresh;
    private CheckBox selectAllCheckBox;
    /**
     * Column count set by updateGridColumns, never below 1. It is used for both the span count and
     * the spacing decoration.
     */
    private int gridColumns = 1; // Default to list view
    private String selectedFolderPath;
    /**
     * Static, so every instance of the fragment shares it. It holds the default m3u location that
     * was checked for storage access before an export.
     */
    public static File exportFile;
    private PowerampLibraryHelper powerampLibraryHelper = new PowerampLibraryHelper();

    /**
     * Action code of the last storage-access request. onActivityResult compares incoming codes
     * with it to resume a deferred export. It starts at 0 and becomes 10 after an export request.
     */
    private int requestCode = 0;

    /**
     * The copy-or-move answer from showCopyMoveDialog. It is kept until the folder browser returns
     * and is then passed to onExportRequested.
     */
    private Boolean moveAfterCopy = false;
    private ImageButton listViewButton;
    private ImageButton gridViewButton;
    /**
     * Id of the playlist created to receive a merge. It is set before MergeTask starts and read by
     * mergePlaylistTracks and MergeTask.onPostExecute.
     */
    private long mergedPlaylistId;
    /**
     * True while a task or the bulk delete is running. bindCursor ignores any cursor that arrives
     * while it is set, so the list is not rebuilt in the middle of an operation.
     */
    private boolean busy = false;
    private ItemSpacingDecoration itemDecoration;
    private Long loaderId = 99L;
    private PlaylistCallbacks callbacks;

    /**
     * Contract the host activity must meet. onAttach casts the activity to it, and tasks call it
     * to start and end progress display and to refresh the detail pane.
     */
    public interface PlaylistCallbacks {
        void selectPlaylist(Long playlistId);
        void onDataLoaded();
        void onPlaylistCreated(ArrayList<Long> playlistId, ArrayList<String> trackIds, String playlistName);
        void onTaskCancelled();
        void onExportRequested(ArrayList<String> audioIds, String selectedFolderPath, Boolean moveAfterCopy);
        void showProgress();
    }


    // Observer for managing playlist data
    private Observer<Cursor> cursorObserver = new Observer<Cursor>() {
        @Override
        public void onChanged(Cursor cursor) {
            // A cursor with at least one row gets a new adapter and goes through bindCursor. A
            // null or empty cursor leaves a fresh, empty adapter attached and still reports
            // onDataLoaded, so the host can end its progress display.
            if (cursor != null && cursor.moveToFirst()) {
                adapter = new TrackListAdapter(getContext(), itemListener);
                bindCursor(cursor);
            } else {
                callbacks.onDataLoaded();
                adapter = new TrackListAdapter(getContext(), itemListener);
                recyclerView.setAdapter(adapter);
            }
        }
    };

    /**
     * Asks whether the playlist's tracks should be copied or moved, with copy pre-selected. It
     * then opens the folder browser under request code 5, and onActivityResult passes the chosen
     * folder, the tracks and moveAfterCopy to the host.
     */
    private void showCopyMoveDialog(long playlistId) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.getcopy_or_move);
        dialog.setTitle(R.string.copymovedialogTitle);
        TextView messageText = (TextView) dialog.findViewById(R.id.message);
        messageText.setText(getString(R.string.copymovedialogMessage));
        final RadioButton copyButton = (RadioButton) dialog.findViewById(R.id.copyButton);
        final RadioButton moveButton = (RadioButton) dialog.findViewById(R.id.moveButton);
        copyButton.toggle();
        okButton = (Button) dialog.findViewById(R.id.okbutton);
        cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The radio state is read before dismissing and kept in a field, because it is
                // needed only when the folder browser returns.
                moveAfterCopy = moveButton.isChecked();
                dialog.dismiss();
                Bundle extras = new Bundle();
                extras.putLong("PlaylistId", playlistId);
                // An id of zero or below opens no browser and shows the invalid-entry snackbar
                // instead.
                if (playlistId > 0) {
                    Intent intent = new Intent(getActivity(), browseLocalFoldersActivity.class);
                    intent.putExtras(extras);
                    startActivityForResult(intent, 5);
                } else {
                    showSnackbar(getActivity().getString(R.string.invalid));
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Converts density-independent pixels to whole screen pixels. For example, 15 dp at a density
     * of 2.0 gives 30 px, and at 2.625 it gives 39.375, which rounds to 39.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }


    /**
     * Shows SimpleMessageDialog with the title and message passed as "Title" and "Message"
     * arguments in the parent fragment manager.
     */
    private void showMessageBox(String title, String message) {
        Bundle extras = new Bundle();
        extras.putString("Title", title);
        extras.putString("Message", message);
        FragmentManager fm = getParentFragmentManager();
        SimpleMessageDialog messageFragment = new SimpleMessageDialog();
        messageFragment.setArguments(extras);
        messageFragment.show(fm, "messageBox");
    }

    /**
     * Returns true when findDocumentFile resolves the path, meaning the caller may write now.
     * Otherwise it stores ACTION_CODE in requestCode, shows SdCardPermissionDialog targeted at
     * this fragment with that code, and returns false. The export then resumes in
     * onActivityResult, which walks selectedIds, so callers must load the ids first.
     */
    private boolean requestStorageAccess(File chosenPath, Integer ACTION_CODE) {
        boolean ok = true;
        // without access to the chosen location, ask the user for it through SAF
        if (storageUtils.findDocumentFile(chosenPath, appContext) == null) {
            ok = false;
            FragmentManager fm = getParentFragmentManager();
            SdCardPermissionDialog sdCardPermissionDialogFragment = new SdCardPermissionDialog();
            Bundle args = new Bundle();
            requestCode = ACTION_CODE;
            args.putInt("ACTION_CODE", requestCode);
            sdCardPermissionDialogFragment.setArguments(args);
            sdCardPermissionDialogFragment.setTargetFragment(this, requestCode);
            sdCardPermissionDialogFragment.show(fm, "ACTION_CODE");
        }
        return ok;
    }

    private Button okButton;
    private Button cancelButton;

    /**
     * Snackbar.make needs a view to anchor to, so this may only be called while the fragment's
     * view exists.
     */
    private void showSnackbar(String message) {
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            callbacks = (PlaylistCallbacks) (Activity) context;
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // getUserVisibleHint is overridden to mean isVisible(), so only the fragment on screen
        // handles the shared context menu. Others fall through to super.
        if(getUserVisibleHint()) {
            // No item menu has picked a playlist yet, so there is nothing to act on.
            if(selectedPlaylistName==null){
                return false;
            }
            loadSelectedIds(); // collects the ids of the ticked playlists
            // Each case works on selectedPlaylistId and selectedPlaylistName from the last
            // item-menu click. The ids loaded above matter only when the export has to wait for
            // storage access.
            switch (item.getItemId()) {
                case R.id.ExportPlaylist:
                    // The default m3u path is checked with action code 10. When access is missing,
                    // nothing is exported here and onActivityResult runs the export after the user
                    // grants access.
                    exportFile = defaultPathHelper.getDefaultPath(appContext, "m3u");
                    boolean ok = requestStorageAccess(exportFile,10);
                    if (ok) {
                        // An export that is already running does not count as busy here, because
                        // isTaskRunning leaves ExportTask out.
                        if (isTaskRunning()) {
                            Toast.makeText(getActivity(), getString(R.string.process_incomplete), Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                exportPlaylist(selectedPlaylistId);
                            } catch (Exception e) {
                                e.printStackTrace();
                                showSnackbar(e.getMessage());
                            }
                        }
                        adapter.selectAll(false);
                    }
                    return true;

                case R.id.PlayPlaylist:
                    playPlaylist(selectedPlaylistName);
                    adapter.selectAll(false);
                    return true;

                case R.id.File_delete:
                    // Deletes by id, clears the detail pane when the two-pane detailContainer
                    // exists, and re-runs the query so the row disappears from the list.
                    playlistManager.deletePlaylistById(getActivity(), selectedPlaylistId);
                    if (getActivity().findViewById(R.id.detailContainer) != null) {
                        callbacks.selectPlaylist(null);
                    }
                    viewModel.updateQuery(loaderId, contentUri, projection, selectionClause, selectionArgs, sortColumn);
                    return true;
                case R.id.Playlist2folder:
                    if (isTaskRunning()) {
                        Toast.makeText(getActivity(), getString(R.string.process_incomplete), Toast.LENGTH_SHORT).show();
                    } else {
                        showCopyMoveDialog(selectedPlaylistId);
                    }
                    adapter.selectAll(false);
                    return true;


                case R.id.RenamePlaylist:
                    if (isTaskRunning()) {
                        Toast.makeText(getActivity(), getString(R.string.process_incomplete), Toast.LENGTH_SHORT).show();
                    } else {
                        showRenameDialog(selectedPlaylistName);
                    }
                    return true;

                case R.id.Sort_criteria:
                    if (isTaskRunning()) {
                        Toast.makeText(getActivity(), getString(R.string.process_incomplete), Toast.LENGTH_SHORT).show();
                    } else {
                        showSortDialog();
                    }
                    adapter.selectAll(false);
                    selectAllCheckBox.setChecked(false);
                    return true;

                case R.id.Shuffle_Playlist:
                    try {
                        if (isTaskRunning()) {
                            Toast.makeText(getActivity(), getString(R.string.process_incomplete), Toast.LENGTH_SHORT).show();
                        } else {
                            // Shuffles only the playlist chosen through the item menu. The
                            // multi-playlist version is android_shuffle in the options menu.
                            shuffleTask = new ShuffleTask();
                            shuffleTask.execute(selectedPlaylistId);
                            adapter.selectAll(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                case R.id.Dedupe_playlist:
                    if (isTaskRunning()) {
                        Toast.makeText(getActivity(), getString(R.string.process_incomplete), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            dedupeTask = new DedupeTask();
                            dedupeTask.execute(selectedPlaylistId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.selectAll(false);
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after onAttach, so getActivity is set here. The activity doubles as the
        // context for preferences, queries and tasks.
        appContext = getActivity();
        // Initialize SharedPreferences for storing user preferences
        prefs = appContext.getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        projection = new String[]{MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID};
        sortColumn = MediaStore.Audio.Playlists.NAME;
        // leave out playlists named like .m3u files and smb_ playlists
        selectionClause = MediaStore.Audio.Playlists.NAME + " NOT LIKE '%.m3u%' AND " + MediaStore.Audio.Playlists.NAME + " NOT LIKE 'smb_%'";
        // The patterns are written inline in the clause, so no arguments are bound.
        selectionArgs = null;
        contentUri = mediaUris.playlistsUri();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept for later lookups in onViewCreated, onActivityCreated and
        // applyBackground.
        rootView = inflater.inflate(R.layout.recycler_for_playlist_fragment, container, false);
        return rootView;
    }
    @Override
    public void onDestroy() {
        // Cancels a running merge, generate, dedupe or shuffle task and tells the user with a
        // toast. cancel(true) also interrupts the background thread.
        if (mergeTask != null && mergeTask.getStatus() == AsyncTask.Status.RUNNING) {
            mergeTask.cancel(true);
            Toast.makeText(getActivity(), getString(R.string.merge_playlists) + "\n" + getString(R.string.process_killed), Toast.LENGTH_SHORT).show();
        }
        if (generateTask != null && generateTask.getStatus() == AsyncTask.Status.RUNNING) {
            generateTask.cancel(true);
            Toast.makeText(getActivity(), getString(R.string.generate_new_playlist) + "\n" + getString(R.string.process_killed), Toast.LENGTH_SHORT).show();
        }
        if (dedupeTask != null && dedupeTask.getStatus() == AsyncTask.Status.RUNNING) {
            dedupeTask.cancel(true);
            Toast.makeText(getActivity(), getString(R.string.dedupe) + "\n" + getString(R.string.process_killed), Toast.LENGTH_SHORT).show();
        }
        if (shuffleTask != null && shuffleTask.getStatus() == AsyncTask.Status.RUNNING) {
            shuffleTask.cancel(true);
            Toast.makeText(getActivity(), getString(R.string.shuffle) + "\n" + getString(R.string.process_killed), Toast.LENGTH_SHORT).show();
        }

        // Clear the callback reference to prevent memory leaks
        callbacks = null;
        super.onDestroy();
    }
    @Override
    public void onDetach() {
        // Tasks check callbacks for null before touching the UI, so clearing it here keeps a late
        // onPostExecute from calling into a detached activity.
        callbacks = null;
        super.onDetach();
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(getUserVisibleHint()) {
        switch (item.getItemId()) {

            case android.R.id.home: {
                getActivity().finish();
                return true;
            }
            case R.id.action_settings:
                // Diagnostic item that shows the screen width, height, density and density bucket
                // in a dialog.
                ScreenMetrics metrics = new ScreenMetrics(getActivity());
                float width = metrics.getWidthDp();
                float height = metrics.getHeightDp();
                float density = metrics.getDensity();
                String dimsF = metrics.getDensityBucket();
                String message = "Width: " + width + ", Height: " + height + ", Density " + density + ", dimensfile " + dimsF;
                new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setMessage(message).setTitle("Dimensions").create().show();
                return true;

            case R.id.android_export_selected:
                if (hasSelection()) {
                    // The same m3u folder as the item menu. The ids are loaded first, since z0
                    // reads them if the export has to wait for storage access.
                    exportFile = defaultPathHelper.getDefaultPath(appContext, "m3u");
                    loadSelectedIds();
                    boolean ok = requestStorageAccess(exportFile, 10);
                    if (ok) {
                        // Runs only when access already exists. Each playlist gets its own
                        // ExportTask, and selectedPlaylistName is set first because exportPlaylist
                        // passes that field as the file name.
                        int numberofplaylists = selectedIds.size();
                        for (int i = 0; i < numberofplaylists; i++) {
                            long playlistid = selectedIds.get(i);
                            selectedPlaylistName = playlistManager.getPlaylistName(getContext(), playlistid);
                            exportPlaylist(playlistid);
                        }// end for
                        selectAllCheckBox.setChecked(false);
                        adapter.selectAll(false);
                    }
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return true;

            case R.id.sort_playlist: {
                if (hasSelection()) {
                    loadSelectedIds();
                    int number_selected = selectedIds.size();
                    // The first ticked id and its name are stored before the count is checked.
                    // With exactly one tick the sort dialog acts on it. With more ticks,
                    // initSelections resets the ticks and a snackbar asks for a single playlist.
                    selectedPlaylistId = selectedIds.get(0);
                    //load a variable that is accessible outside the onitemclicklistener
                    loadPlaylistName(selectedPlaylistId);

                    if (number_selected != 1) {
                        showSnackbar(getString(R.string.onlyone));
                        selectAllCheckBox.setChecked(false);
                        adapter.initSelections(adapter.getItemCount());
                    } else {
                        showSortDialog();
                    }
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return true;
            }
            case R.id.android_shuffle:
                if (hasSelection()) {
                    loadSelectedIds();
                    int numberofplaylists = selectedIds.size();
                    // Starts one ShuffleTask per ticked playlist. execute() queues them on
                    // AsyncTask's serial executor, so they run one at a time, and shuffleTask ends
                    // up pointing at the last one queued.
                    for (int i = 0; i < numberofplaylists; i++) {
                        long playlistid = selectedIds.get(i);
                        try {
                            shuffleTask = new ShuffleTask();
                            shuffleTask.execute(playlistid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }//for
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return true;

            case R.id.android_dedupe:
                if (hasSelection()) {
                    loadSelectedIds(); // returns an array list of playlist ids
                    //cycle through each to remove duplicates
                    int numberofplaylists = selectedIds.size();
                    for (int i = 0; i < numberofplaylists; i++) {
                        long playlistid = selectedIds.get(i);
                        try {
                            // Each task runs removeDuplicates on the serial executor. dedupeTask
                            // keeps only the last task queued, which is the one isTaskRunning and
                            // onDestroy check.
                            dedupeTask = new DedupeTask();
                            dedupeTask.execute(playlistid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }//for
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return true;
            case R.id.android_merge_playlists: {
                if (hasSelection()) {
                    // The saved manual name, or the template when none is saved, is only a
                    // starting point: the dialog proposes a free variant of it.
                    String manualPlaylistName = prefs.getString(getString(R.string.manual_playlist_name),
                                                                getString(R.string.manual_playlist_name_template));
                    showNewPlaylistDialog(manualPlaylistName);
                    return true;
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                    return true;
                }
            }

            case R.id.android_delete_selected_playlists: {
                if (hasSelection()) {
                    loadSelectedIds();
                    int numberofplaylists = selectedIds.size();
                    // busy stays set for the whole loop, so a cursor delivered mid-delete is
                    // ignored. One updateQuery after the loop then rebuilds the list.
                    busy = true;
                    for (int i = 0; i < numberofplaylists; i++) {
                        long playlistId = selectedIds.get(i);
                        String playlistName = playlistManager.getPlaylistName(getActivity(), playlistId);
                        // Deleting by name removes every playlist with that name, not only the
                        // ticked one.
                        playlistManager.deletePlaylistsByName(getActivity(), playlistName);
                    }
                    if (getActivity().findViewById(R.id.detailContainer) != null) {
                        callbacks.selectPlaylist(null);
                    }
                    busy = false;
                    viewModel.updateQuery(loaderId, contentUri, projection, selectionClause, selectionArgs, sortColumn);
                    selectAllCheckBox.setChecked(false);
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return true;
            }

            case R.id.android_delete_playlists: {
                confirmDeleteAllPlaylists(getActivity());
                selectAllCheckBox.setChecked(false);
                return true;
            }
            case R.id.select_all_playlists: {
                // If any row is ticked, everything is unticked. Only when nothing is ticked does
                // it tick every row. For example, with 2 of 5 rows ticked, one press clears all
                // five.
                ArrayList<Boolean> checkedItems = adapter.getSelections();
                if (checkedItems.contains(true)) {
                    adapter.selectAll(false);
                    selectAllCheckBox.setChecked(false);
                } else {
                    adapter.selectAll(true);
                    selectAllCheckBox.setChecked(true);
                }
                return true;
            }
            case R.id.test: {
                // Diagnostic item that logs playlist counts through PlaylistManager.
                playlistManager.logPlaylistCounts(appContext);
                return true;
            }
        }//end switch
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only when the fragment is actually shown. Leaving the user's view hides the FAB,
        // clears the detail pane in two-pane layouts and unticks everything through the select-all
        // checkbox listener.
        if (isVisible()) {
            addFab.show();
            if (!isVisibleToUser) {
                addFab.hide();
                // Dismiss the detail view if the fragment is being hidden
                if (getActivity().findViewById(R.id.detailContainer) != null) {
                    callbacks.selectPlaylist(null);
                }
                selectAllCheckBox.setChecked(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the playlist query each time the fragment resumes, so changes made elsewhere
        // appear on return.
        viewModel.updateQuery(loaderId, contentUri, projection, selectionClause, selectionArgs, sortColumn);
        // Refresh data when the fragment is resumed
    }

    /**
     * Sorts sortedkeys A to Z, ignoring case, and swaps audioIds in step so each id stays with its
     * key. For example, keys ["b","A","c"] with ids [1,2,3] become ["A","b","c"] with [2,1,3].
     * Keys compare as text, so "10" sorts before "9". If the two lists differ in length, nothing
     * is reordered.
     */
    public void sortAscending(ArrayList<String> sortedkeys) {
        if (audioIds.size() == sortedkeys.size()) {
            // selection sort that keeps audioIds in step with the keys
            int i, j;
            for (i = 0; i < sortedkeys.size(); i++) {
                for (j = i + 1; j < sortedkeys.size(); j++) {
                    if (sortedkeys.get(j).compareToIgnoreCase(sortedkeys.get(i)) < 0) {
                        // swap the key and its audio id
                        String tempstring1 = sortedkeys.get(i);
                        String tempstring2 = audioIds.get(i);

                        sortedkeys.set(i, sortedkeys.get(j));
                        audioIds.set(i, audioIds.get(j));

                        sortedkeys.set(j, tempstring1);
                        audioIds.set(j, tempstring2);
                    }
                }
            }//for
        }

        // Logs the keys in their final order, whether or not the sort ran.
        for (int k = 0; k < sortedkeys.size(); k++) {
            Log.i("PlaylistFragment", "sorted on filenames : " + sortedkeys.get(k));
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Mirror of sortAscending with the comparison reversed, so larger keys move to the front. For
     * example, ["b","A","c"] becomes ["c","b","A"]. Equal keys are never swapped.
     */
    public void sortDescending(ArrayList<String> sortedkeys) {
        if (audioIds.size() == sortedkeys.size()) {
            int i, j;
            for (i = 0; i < sortedkeys.size(); i++) {
                for (j = i + 1; j < sortedkeys.size(); j++) {
                    if (sortedkeys.get(j).compareToIgnoreCase(sortedkeys.get(i)) > 0) {
                        // swap the key and its audio id
                        String tempstring1 = sortedkeys.get(i);
                        String tempstring2 = audioIds.get(i);

                        //swap
                        sortedkeys.set(i, sortedkeys.get(j));
                        audioIds.set(i, audioIds.get(j));
                        sortedkeys.set(j, tempstring1);
                        audioIds.set(j, tempstring2);
                    }
                }
            }//for
        }//if
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Replaces audioIds with the playlist's member audio ids in cursor order and closes the
     * cursor. A null or empty result leaves the list empty.
     */
    public void loadAudioIds(Context context, long playlistId) {
        Cursor cursor = playlistManager.queryPlaylistMembers(context, playlistId);
        audioIds.clear();
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int column_index;
                column_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                String audioId = cursor.getString(column_index);
                audioIds.add(audioId);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Walks the adapter's cursor and its tick list in step and collects the _ID of each ticked row
     * into selectedIds, then clears every tick.
     */
    public void loadSelectedIds() {
        ArrayList<Boolean> selected = adapter.getSelections();
        int counter = 0;
        selectedIds.clear();
        Cursor cursor = (Cursor) adapter.getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The tick list is read by row index, so it must be at least as long as the
                // cursor. bindCursor arranges this with initSelections.
                boolean checkit = selected.get(counter);
                if (checkit) {
                    int column_index;
                    column_index = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
                    long id = cursor.getLong(column_index);
                    selectedIds.add(id);
                }
                counter = counter + 1;
                cursor.moveToNext();
            }//wend
        }
        adapter.selectAll(false);
    }//method

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setIndexBarVisibility(false);
        recyclerView.stopScroll();
        // A plain click shows the playlist in the host. The menu button ticks the row, records it
        // as the selected playlist and opens the context menu. A long click only toggles the tick.
        itemListener = new TrackListAdapter.ItemActionListener() {
            @Override
            public void onItemClick(int position) {
                Cursor cursor = (Cursor) adapter.getCursor();
                if (cursor != null && cursor.moveToPosition(position)) {
                    selectedPlaylistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                    long playlistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    callbacks.selectPlaylist(playlistId);
                }
            }
            @Override
            public void onItemMenuClick(int position) {
                // Ticking the row here lets loadSelectedIds in onContextItemSelected find it.
                adapter.toggleSelection(position);
                Cursor cursor = (Cursor) adapter.getCursor();
                if (cursor != null && cursor.moveToPosition(position)) {
                    selectedPlaylistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                    selectedPlaylistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    if (getActivity().findViewById(R.id.detailContainer) != null) {
                        callbacks.selectPlaylist(selectedPlaylistId);
                    }
                    recyclerView.showContextMenu();
                }
            }
            @Override
            public void onItemLongClick(int position) {
                adapter.toggleSelection(position);
            }
        };
        adapter = new TrackListAdapter(getContext(), itemListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true); // Improves performance
        // The saved layout decides list or grid. The layout manager starts with one span, and
        // updateGridColumns sets the real count after the first layout pass.
        viewMode=selectionPrefs.getPlaylistLayout(getActivity());
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.getItemAnimator().setChangeDuration(500);
        updateGridColumns();
        // Swipe-to-refresh implementation
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Pulling to refresh re-runs the query, ends the spinner straight away and re-shows the
        // selected playlist in the detail pane.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                addFab.show();
                viewModel.updateQuery(loaderId, contentUri, projection, selectionClause, selectionArgs, sortColumn);
                swipeRefresh.setRefreshing(false);
                if (getActivity().findViewById(R.id.detailContainer) != null) {
                    callbacks.selectPlaylist(selectedPlaylistId);
                }
            }
        });
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);
        // Programmatic setChecked(false) calls elsewhere also fire this listener, which unticks
        // every row in the adapter.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (adapter != null) {
                    adapter.selectAll(isChecked);
                }
            }
        });
        listViewButton = rootView.findViewById(R.id.menu_list);
        listViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch to list view
                viewMode = "list";
                // Unticks all rows, because ticks are not kept across a layout switch.
                selectAllCheckBox.setChecked(false);
                // Save the layout preference
                selectionPrefs.setPlaylistFragmentLayout(getActivity(), viewMode);
                recyclerView.getItemAnimator().setChangeDuration(500);
                updateGridColumns();
                // Before the first bind, a notify is enough. After it, re-attaching the adapter
                // makes RecyclerView create fresh views for the new item type.
                if(!dataLoaded) {
                    adapter.notifyDataSetChanged();
                }else{
                    recyclerView.setAdapter(adapter);
                }

                if(adapter!=null) {
                    adapter.setViewType(viewMode);
                }
            }
        });

        gridViewButton = rootView.findViewById(R.id.menu_grid);
        gridViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch to grid view
                viewMode = "grid";
                selectAllCheckBox.setChecked(false);
                // Save the layout preference
                selectionPrefs.setPlaylistFragmentLayout(getActivity(), viewMode);
                recyclerView.getItemAnimator().setChangeDuration(500);
                updateGridColumns();
                if(!dataLoaded) {
                    adapter.notifyDataSetChanged();
                }else{
                    recyclerView.setAdapter(adapter);
                }
                // Update adapter with grid layout
                if(adapter!=null) {
                    adapter.setViewType(viewMode);
                }
            }
        });
        setHasOptionsMenu(true);
        registerForContextMenu(recyclerView);// context menu for the list
        // Banner Ad setup.
        AdView mAdView = (AdView) getView().findViewById(R.id.advert_view);
        if (mAdView != null) {
            if (mAdView.getVisibility() != View.GONE) {
                mAdView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
            }
        }
    }

    /**
     * Shows a name dialog for the merge target, pre-filled with a free variant of the given name.
     * On OK it creates the playlist and starts MergeTask with the ticked playlists.
     */
    public void showNewPlaylistDialog(String newPlaylistName) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(getString(R.string.new_playlist));
        final TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        titleText.setText(getString(R.string.new_playlist));
        commentText.setText(getString(R.string.new_playlist_name));
        final EditText editText = (EditText) dialog.findViewById(R.id.editText);
        newPlaylistName = playlistManager.findFreePlaylistName(getActivity(), newPlaylistName);
        editText.setText(newPlaylistName);
        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                String playlistName = editText.getText().toString();
                if (playlistName != null) {
                    // lookupPlaylistId returning 0 is taken to mean that no playlist has this name
                    // yet.
                    long nrOfPlaylists = playlistManager.lookupPlaylistId(getActivity(), playlistName);
                    if (nrOfPlaylists == 0) {
                        //lets make a new playlist
                        playlistManager.createPlaylist(getActivity(), playlistName);
                        selectionPrefs.setManualPlaylistKey(playlistName, getActivity());
                        selectedPlaylistName = playlistName;

                        // The new id must be stored before MergeTask runs, because
                        // mergePlaylistTracks appends into mergedPlaylistId.
                        mergedPlaylistId = playlistManager.getPlaylistIdByName(getActivity(), selectedPlaylistName);

                        //now lets merge the playlists
                        loadSelectedIds(); // get ready to merge the selected playlists
                        mergeTask = new MergeTask();
                        mergeTask.execute(selectedIds);

                    } else {
                        showMessageBox(getString(R.string.attention), getString(R.string.playlist_exists));
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns true when at least one row is ticked. It returns false when no adapter exists yet.
     */
    public boolean hasSelection() {
        if(adapter!=null){
            return adapter.getSelections().contains(true);
        } else{
            return false;
        }

    }

    /**
     * Returns isVisible() rather than the stored hint, so the menu handlers act only for the
     * fragment currently on screen.
     */
    @Override
    public boolean getUserVisibleHint() {
        super.getUserVisibleHint();
        if(isVisible()) {
            return true;
        }
        return false;
    }

    /**
     * Writes one playlist's audio ids to an m3u file in the background. Its parameters are a
     * context, a list of ids and a name, and failures come back as text in exportError.
     */
    private class ExportTask extends AsyncTask< Object, Void, TaskResult> {

        @Override
        protected void onPreExecute() {
            //prepare the screen
            if(callbacks!=null){
                callbacks.showProgress();
            }
            busy = true;
            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            // params[0] is the context, params[1] the ids written and params[2] the playlist name.
            Context context = (Context) params[0];
            String playlistName = (String) params[2];
            TaskResult result=new TaskResult();
            result.context=context;
            result.playlistName=playlistName;
            try {
                // writeM3uFile returns null on success and a message otherwise. A thrown exception
                // becomes its toString, so onPostExecute handles both cases the same way.
                result.exportError = playlistManager.writeM3uFile(result.context, (ArrayList<String>) params[1], result.playlistName);
            } catch (Exception e) {
                e.printStackTrace();
                result.exportError = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            busy = false;
            //warn of completion of operation
            if(callbacks!=null) {
                // Any export error goes to a message box. Success shows a snackbar only while the
                // fragment still has an activity.
                if (result.exportError != null) {
                    showMessageBox(getString(R.string.attention), result.exportError);
                } else {
                    if (getActivity() != null) {
                        showSnackbar(getString(R.string.written) + " " + result.playlistName);
                    }
                }
                callbacks.onDataLoaded();
                selectAllCheckBox.setChecked(false);
                adapter.selectAll(false);
            }

            super.onPostExecute(result);
        }

    }


    // Result handed from the background tasks to the UI thread
    public class TaskResult {
        /**
         * Carries results from doInBackground to onPostExecute. errorMessage or exportError set to
         * null means success.
         */
        public String exportError;
        public Context context;
        public long playlistId;
        public String playlistName;
        public String errorMessage;
    }

    /**
     * Removes later copies of each audio id from a playlist, keeping the first occurrence.
     * songslist records the removals instead of the cursor. For [A,B,A], the row for A finds its
     * last match at index 2, deletes that member, nulls index 2 and re-checks A, which now matches
     * only itself. B and the third row then match nothing later.
     */
    public void removeDuplicates(Context context, long playlistId) {
        Cursor cursor = playlistManager.queryPlaylistMembers(context, playlistId);
        ArrayList<String> songslist = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            //move through the current list
            int column_index;
            column_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            String ref = cursor.getString(column_index);
            songslist.add(ref);
            cursor.moveToNext();
        }

        // dupesFound counts the rows already confirmed as first occurrences, which equals the
        // position being examined.
        int dupesFound = 0;
        boolean dupefound = false;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            //move through the current list
            int column_index;
            column_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            String ref = cursor.getString(column_index);
            int lastmatch = songslist.lastIndexOf(ref);
            // A last match beyond the current position means the same audio id appears later in
            // the playlist.
            if (lastmatch > dupesFound) {
                // we got a dupe
                dupefound = true;
                cursor.moveToPosition(lastmatch);
                try {
                    column_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members._ID);
                    int dupid = cursor.getInt(column_index);
                    playlistManager.removePlaylistMember(context, playlistId, dupid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                songslist.set(lastmatch, null);// to signal removed but doesnt actually remove
                // Moving to dupesFound - 1 and then calling moveToNext at the end of the loop
                // brings the cursor back to the same row, so it is checked again for further
                // copies. When dupesFound is 0, this is position -1, before the first row.
                cursor.moveToPosition(dupesFound - 1);
            } else {
                dupesFound++;
            }
            cursor.moveToNext();
        }//wend

        // Play order is renumbered only when something was removed, to close the gaps the
        // deletions left.
        if (dupefound) {
            playlistManager.renumberPlaylistOrder(context, playlistId);
        }
        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for confirmation and then deletes every playlist returned by queryPlaylists. It
     * attaches an empty adapter instead of re-querying, and clears the detail pane in two-pane
     * layouts.
     */
    public void confirmDeleteAllPlaylists(Context context) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_simple);
        final Button cancelButton, okButton;
        dialog.setTitle(getString(R.string.playlists_remove_all));
        TextView tv = (TextView) dialog.findViewById(R.id.title);
        tv.setText(getString(R.string.playlists_remove_all));
        tv = (TextView) dialog.findViewById(R.id.commentText);
        tv.setText(getString(R.string.playlists_remove));
        okButton = (Button) dialog.findViewById(R.id.okbutton);
        cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Cursor cursor = playlistManager.queryPlaylists(appContext);
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int column_index = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
                        long playlistId = cursor.getLong(column_index);
                        playlistManager.deletePlaylistById(appContext, playlistId);
                        cursor.moveToNext();
                    }
                }//cursor
                if (cursor != null) {
                    cursor.close();
                }
                adapter = new TrackListAdapter(getContext(), itemListener);
                recyclerView.setAdapter(adapter);
                if (getActivity().findViewById(R.id.detailContainer) != null) {
                    callbacks.selectPlaylist(null);
                }
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns the key for one pick: an album id in album mode or an audio id in track mode. If the
     * mode matches neither string, it returns null.
     */
    String getItemKey(Cursor cursor, String mode) {
        String key = null;
        if (mode.equals(getActivity().getString(R.string.album_mode))) {
            key = albumQueries.getRandomAlbumId(cursor);
        }
        if (mode.equals(getActivity().getString(R.string.track_mode))) {
            key = mediaStoreQueries.getRandomId(cursor);
        }
        return key;
    }

    /**
     * Defers the column calculation until RecyclerView has been laid out, because the measured
     * width is 0 before that. The span count and spacing change on a later layout pass, not during
     * this call.
     */
    public void updateGridColumns() {
        // Calculate grid columns dynamically based on available width
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() != null) {
                    // The listener removes itself on the first layout pass that has getActivity() set, so
                    // each call measures only once.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int availableWidth = recyclerView.getMeasuredWidth();

                    float albumCoverWidth=0;

                    try {
                        albumCoverWidth = getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    // If the current view mode is grid, set the gridColumn variable
                    // accordingly to the available screen width
                    // else set it to 1 for list view
                    if (viewMode.equals("grid")) {
                        try {
                            // The 15 is added to the cover width as it stands. For example, a 1080
                            // px width with a 200 px cover gives floor(1080 / 215) = 5 columns.
                            int calcColumns = (int) Math.floor(availableWidth / (float) (albumCoverWidth + 15));
                            gridColumns = calcColumns;
                        } catch (Exception nfe) {
                            gridColumns = 1;
                        }
                    } else {
                        // Make sure, gridColumn is 1 for list view
                        gridColumns = 1;
                    }
                    // A cover wider than the view gives 0 columns. It is raised to 1 so
                    // GridLayoutManager gets a valid span count.
                    if (gridColumns == 0) {
                        gridColumns = 1;
                    }

                    // Remove previous item decoration to avoid stacking
                    if (recyclerView.getItemDecorationCount() != 0) {
                        recyclerView.invalidateItemDecorations();
                        recyclerView.removeItemDecoration(itemDecoration);
                    }
                    recyclerView.stopScroll();

                    // Apply custom spacing between grid items to maintain visual uniformity
                    itemDecoration = new ItemSpacingDecoration(gridColumns, dpToPx(15), true);
                    recyclerView.addItemDecoration(itemDecoration);


                    // Ensure GridLayoutManager reflects the new column configuration
                    layoutManager.setSpanCount(gridColumns);
                    layoutManager.requestLayout();
                }
            }
        });
    }

    /**
     * The factory passes the query arguments to the view model's constructor. Observing with the
     * view lifecycle owner stops delivery once the view is destroyed, and updateQuery starts the
     * first load.
     */
    public void initViewModel() {
        //use a factory to be able to initialize viewmodel with arguments
        CursorQueryFactory factory = new CursorQueryFactory(getActivity().getApplication(),loaderId, contentUri, projection, selectionClause, selectionArgs, sortColumn);
        viewModel = ViewModelProviders.of(this, factory).get(CursorQueryViewModel.class);

        viewModel.getCursorLiveData().observe(getViewLifecycleOwner(), cursorObserver);
        viewModel.updateQuery(loaderId, contentUri, projection, selectionClause, selectionArgs, sortColumn);
    }

    /**
     * Appends the tracks of each listed playlist to mergedPlaylistId and deletes each source
     * afterwards when the setting allows it, which is the default. It returns null on success and
     * a message for an empty list.
     */
    public String mergePlaylistTracks(ArrayList<Long> playlistIds) {
        // append the tracks of all given playlists to the merged playlist,
        // deleting the source playlists if the settings ask for it

        int numberOfPlaylists = playlistIds.size();
        int playOrder;
        String feedback = null;
        boolean deleteExistingPlaylists = prefs.getBoolean(getString(R.string.delete_merged_playlists), true);

        if (numberOfPlaylists > 0) {
            for (int counter = 0; counter < numberOfPlaylists; counter++) {
                // Stops between playlists once the fragment is no longer added, because
                // getActivity would be null for the calls below.
                if (!isAdded()) { // fragment no longer added
                    break;
                }
                // Numbering restarts from the target's current size for each source. For example,
                // when the target holds 3 tracks, the next source's tracks get play orders 4, 5, 6
                // and so on.
                playOrder = playlistManager.getPlaylistMemberCount(getActivity(), mergedPlaylistId);
                playOrder++;
                Long playlistId = playlistIds.get(counter);
                Cursor cursor_musicfilesData;
                cursor_musicfilesData = playlistManager.queryPlaylistMembers(getActivity(), playlistId);
                Uri playlistFileUri = mediaUris.playlistMembersUri(mergedPlaylistId);
                cursor_musicfilesData.moveToFirst();
                while (!cursor_musicfilesData.isAfterLast()) {

                    int column_index;
                    column_index = cursor_musicfilesData.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                    String audiofileId = cursor_musicfilesData.getString(column_index);
                    try {
                        playlistManager.insertPlaylistMember(getActivity(), audiofileId, mergedPlaylistId, playOrder, playlistFileUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    playOrder++;
                    cursor_musicfilesData.moveToNext();
                }//while
                cursor_musicfilesData.close();
                // The source is deleted only after all its rows have been copied, whichever insert
                // calls succeeded.
                if (deleteExistingPlaylists) {
                    playlistManager.deletePlaylistById(getContext(), playlistId);
                }

            }//counter loop for all other selected playlists to merge into the new playlist
        } else {
            feedback = "problem encountered";
        }
        return feedback;
    }

    private class MergeTask extends AsyncTask<ArrayList<Long>, Void, TaskResult> {

        @Override
        protected void onPreExecute() {
            busy = true;
            //prepare the screen
            if(callbacks!=null){
                callbacks.showProgress();
            }
            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(ArrayList<Long>... params) {
            ArrayList<Long>playlistIds=params[0];
            TaskResult taskResult=new TaskResult();
            // The work runs in mergePlaylistTracks. A null return means success.
            taskResult.errorMessage = mergePlaylistTracks(playlistIds);
            return taskResult;

        }

        @Override
        protected void onPostExecute(TaskResult result) {

            busy = false;
            if (result.errorMessage == null) {
                if(callbacks!=null) {
                    callbacks.onDataLoaded();
                }
                // The UI is touched only while the fragment is still added, because the merge can
                // finish after it has been removed.
                if (isAdded()) {
                    if (getActivity().findViewById(R.id.detailContainer) != null) {
                        // show the newly merged playlist in the detail container
                        callbacks.selectPlaylist(mergedPlaylistId);
                    }
                    viewModel.updateQuery(loaderId, contentUri, projection, selectionClause, selectionArgs, sortColumn);
                    showSnackbar(getString(R.string.playlists_merged));
                    selectAllCheckBox.setChecked(false);
                    adapter.selectAll(false);
                }
            } else {
                if (isAdded()) {
                    showSnackbar(result.errorMessage);
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() { // Cancel the AsyncTask and reset the UI
            if(callbacks!=null) {
                callbacks.onTaskCancelled();
            }
        }
    }// end async

    /**
     * Drops the cursor while busy is set. Otherwise it resets the tick list to one entry per row,
     * binds the cursor, applies the view type and column layout, and reports onDataLoaded.
     */
    public void bindCursor(Cursor cursor) {
        if(busy==false) {
            int numberofrows = cursor.getCount();
            // Sizing the tick list before changeCursor keeps loadSelectedIds from reading past its
            // end.
            adapter.initSelections(numberofrows);
            adapter.changeCursor(cursor);
            recyclerView.setAdapter(adapter);
            adapter.setViewType(viewMode);
            swipeRefresh.setRefreshing(false);
            updateGridColumns();
            dataLoaded=true;
            callbacks.onDataLoaded();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is cleared and rebuilt each time, with the selected playlist's name as its
        // header.
        menu.clear();
        menu.setHeaderTitle(selectedPlaylistName);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.playlist_context_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Asks any installed player to play the named playlist through a play-from-search intent with
     * playlist focus. resolveActivity is checked first because startActivity throws when no app
     * handles the intent.
     */
    void playPlaylist(String searchTerm) {
        Intent mediaPlayFromSearchIntent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        mediaPlayFromSearchIntent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS,
                "vnd.android.cursor.item/playlist");
        mediaPlayFromSearchIntent.putExtra("vnd.android.cursor.item/playlist",
                "vnd.android.cursor.item/playlist");
        mediaPlayFromSearchIntent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, "playlist");
        mediaPlayFromSearchIntent.putExtra(SearchManager.QUERY, searchTerm);
        if (mediaPlayFromSearchIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(mediaPlayFromSearchIntent);
        } else {
            showMessageBox(getString(R.string.attention), getString(R.string.unhandled_action));
        }
    }


    /**
     * Only generate, shuffle, dedupe, merge and sort tasks count here, so a running export does
     * not block new actions.
     */
    public boolean isTaskRunning() {
        boolean taskRunning = false;
        if (sortTask != null && sortTask.getStatus() == AsyncTask.Status.RUNNING) {
            taskRunning = true;
        }
        if (generateTask != null && generateTask.getStatus() == AsyncTask.Status.RUNNING) {
            taskRunning = true;
        }
        if (shuffleTask != null && shuffleTask.getStatus() == AsyncTask.Status.RUNNING) {
            taskRunning = true;
        }
        if (dedupeTask != null && dedupeTask.getStatus() == AsyncTask.Status.RUNNING) {
            taskRunning = true;
        }
        if (mergeTask != null && mergeTask.getStatus() == AsyncTask.Status.RUNNING) {
            taskRunning = true;
        }
        return taskRunning;
    }

    /**
     * Fills a playlist that the dialog has already created with random picks. Its parameters are a
     * context, the playlist name and the mode, either album or track. The picked audio ids end up
     * in audioIds for onPostExecute.
     */
    private class GenerateTask extends AsyncTask<Object, Void, TaskResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            busy = true;
            if(callbacks!=null) {
                callbacks.showProgress();
            }
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            TaskResult result= new TaskResult();
            Cursor cursor = null;

            result.errorMessage = null;//indicates all ok
            int noFiles = 0;
            Context context = (Context) params[0];
            String playlistName = (String) params[1];
            String mode = (String) params[2];
            result.playlistName=playlistName;
            result.context=context;
            int maxQLen = 0;
            if (mode.equals(getString(R.string.album_mode))) {

                cursor = albumQueries.queryRecentlyModifiedAlbums(result.context);
                // The maximum length is stored as a string preference and parsed. Albums and
                // tracks each have their own limit and default.
                maxQLen = Integer.parseInt(prefs.getString(getString(R.string.qmaxno_albums),
                        getString(R.string.maxQno_albums_default)));

            } else if (mode.equals(getString(R.string.track_mode))) {

                cursor = mediaStoreQueries.querySongsWithData(result.context, null, null);
                maxQLen = Integer.parseInt(prefs.getString(getString(R.string.qmaxno_tracks),
                        getString(R.string.maxQno_tracks_default)));
            }
            // If the mode matches neither string, cursor stays null. getCount then throws, the
            // exception is caught, and noFiles stays 0, which leads to the none-found path.
            try {
                noFiles = cursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (noFiles != 0) {
                // The limit is capped at the number of rows. For example, 40 albums with a limit
                // of 100 gives 40 picks.
                maxQLen = noFiles < maxQLen ? noFiles : maxQLen;
                long playlistid = playlistManager.getPlaylistIdByName(result.context, playlistName);
                result.playlistId=playlistid;
                result.playlistName=playlistName;
                audioIds.clear();
                int count = 0;
                //generate
                do {
                    String last_audiofileID = getItemKey(cursor, mode);//can be an audiofileID or an albumID
                    if (mode.equals(appContext.getString(R.string.track_mode))) {
                        audioIds.add(last_audiofileID);
                    } else {//album mode

                        //query for the tracks of the album and add them all to the list
                        Cursor album_tracks = albumQueries.queryTrackIdsByAlbumId(context, last_audiofileID);
                        if (album_tracks != null && album_tracks.moveToFirst()) {
                            playlistManager.getPlaylistMemberCount(context, playlistid);
                            album_tracks.moveToFirst();
                            while (!album_tracks.isAfterLast()) {
                                int column_index = album_tracks.getColumnIndex(MediaStore.Audio.Media._ID);
                                String audiofileId = album_tracks.getString(column_index);
                                audioIds.add(audiofileId);
                                album_tracks.moveToNext();
                            }//wend
                        }//cursor
                        if (album_tracks != null) {
                            album_tracks.close();
                        }
                    }
                    // The do/while runs maxQLen times. In album mode, each pick adds all of that
                    // album's tracks.
                    count++;
                } while (count <= maxQLen - 1);
                cursor.close();
            } else {
                result.errorMessage = getString(R.string.none_found);
                // Deletes the empty playlist that showGenerateDialog created, because no items
                // were found to fill it.
                playlistManager.deletePlaylistByName(result.context, playlistName);
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            busy = false;
            if (callbacks != null) {
                callbacks.onDataLoaded();
                if (result.errorMessage == null) {
                    // callback so we can refresh the playlist screen
                    ArrayList<Long> newPlaylistIds=new ArrayList<>();
                    newPlaylistIds.add(result.playlistId);
                    // The host receives the new playlist id and the picked audio ids, presumably
                    // to add them to the playlist it was just told about.
                    callbacks.onPlaylistCreated(newPlaylistIds, audioIds, result.context.getString(R.string.android));
                    // An m3u copy is written only when the export setting is on, which is off by
                    // default. Its failures show as a snackbar without stopping the rest.
                    boolean createm3u = prefs.getBoolean(getString(R.string.m3u_export), false);
                    long playlistId = result.playlistId;
                    if (createm3u) {
                        try {
                            String expFeedBack = playlistManager.writeM3uFile(result.context, audioIds, result.playlistName);
                            if (expFeedBack != null) {
                                showSnackbar(expFeedBack);
                            }
                        } catch (Exception e) {
                            showSnackbar(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    if (getActivity().findViewById(R.id.detailContainer) != null) {
                        callbacks.selectPlaylist(playlistId);
                    }
                } else { // problem
                    showSnackbar(result.errorMessage);
                }
            }
            // The query re-runs even when callbacks was cleared, so the list shows the new
            // playlist.
            viewModel.updateQuery(loaderId, contentUri, projection, selectionClause, selectionArgs, sortColumn);
        }

    }

    /**
     * Proposes a free variant of the template name. On OK it creates the playlist and starts
     * GenerateTask with the saved random-selection mode.
     */
    public void showGenerateDialog(String newPlaylistName) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        final Button cancelButton, okButton;
        TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        titleText.setText(getString(R.string.generate_new_playlist) + " " + getString(R.string.android));
        commentText.setText(getString(R.string.new_playlist_name));
        final EditText editText = (EditText) dialog.findViewById(R.id.editText);
        newPlaylistName = playlistManager.findFreePlaylistName(getActivity(), newPlaylistName);
        editText.setText(newPlaylistName);
        editText.selectAll();
        okButton = (Button) dialog.findViewById(R.id.okbutton);
        cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String playlistName = editText.getText().toString();
                dialog.dismiss();
                // An empty name closes the dialog without creating anything.
                if (playlistName.length() == 0) {
                    return;
                }
                long rowcount = playlistManager.lookupPlaylistId(getActivity(), playlistName);
                if (rowcount == 0) {
                    // The playlist is created before the task runs. GenerateTask deletes it again
                    // if there is nothing to fill it with.
                    playlistManager.createPlaylist(getActivity(), playlistName);
                    String selectedMode = prefs.getString(getString(R.string.selected_random_option), getString(R.string.selection_default));
                    generateTask = new GenerateTask();
                    generateTask.execute(appContext, playlistName, selectedMode);
                } else {
                    showMessageBox(getString(R.string.attention), getString(R.string.playlist_exists));
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Proposes a free variant of the current name. On OK it renames only when no playlist already
     * has the trimmed new name, and shows a warning otherwise.
     */
    void showRenameDialog(String oldName) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        final EditText editText;
        dialog.setTitle(getString(R.string.rename_title));
        TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        commentText.setText(getString(R.string.rename_message));
        editText = (EditText) dialog.findViewById(R.id.editText);
        String proposedName = playlistManager.findFreePlaylistName(getActivity(), oldName);
        editText.setText(proposedName);
        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String playlistName = editText.getText().toString().trim();
                long rowcount = playlistManager.lookupPlaylistId(getActivity(), playlistName);
                if (rowcount == 0) {
                    // A name that is free but empty after trimming renames nothing.
                    if (playlistName.length() > 0) {
                        // The id is looked up from selectedPlaylistName, so the rename applies to
                        // the playlist picked through the item menu.
                        long playlistid = playlistManager.getPlaylistIdByName(getActivity(), selectedPlaylistName);
                        //rename
                        String reply = playlistManager.renamePlaylist(getActivity(), playlistName, playlistid);
                        viewModel.updateQuery(loaderId, contentUri, projection, selectionClause, selectionArgs, sortColumn);
                        if (reply != null) {
                            showMessageBox(getString(R.string.warning), reply);
                        }
                    }//entry ok
                } else {
                    showMessageBox(getString(R.string.warning), getString(R.string.duplicate));
                }
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets selectedPlaylistName from the id. Dialogs and exports read that field afterwards.
     */
    public void loadPlaylistName(long playlistId) {
        selectedPlaylistName = playlistManager.getPlaylistName(getActivity(), playlistId);
    }

    /**
     * Paints the main layout either with a saved custom colour or with the shadow_left drawable,
     * depending on the background setting.
     */
    void applyBackground() {
        RelativeLayout mlay = (RelativeLayout) rootView.findViewById(R.id.mainlayout);
        boolean showNewBackGround = prefs.getBoolean(appContext.getString(R.string.background_new_selected),
                false);
        if (showNewBackGround) {
            String newBackgroundColour = prefs.getString(appContext.getString(R.string.new_background_selected),
                    appContext.getString(R.string.background_colour_default));
            long bkCol = 0;
            try {
                bkCol = Long.parseLong(newBackgroundColour);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The colour is stored as decimal text and parsed as a long, so a value above
            // Integer.MAX_VALUE keeps its 32 bits after the cast. For example, 4294967295 becomes
            // -1. A parse failure leaves 0, which is fully transparent.
            int bgColInt = (int) bkCol;
            if (mlay != null) {
                mlay.setBackgroundColor(bgColInt);
            }

        } else {
            // getIdentifier returns 0 when no drawable with that name exists, and
            // setBackgroundResource(0) removes the background.
            int id = getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (mlay != null) {
                mlay.setBackgroundResource(id);
            }
        }
    }

    /**
     * Reads the member audio ids into audioIds, shuffles them and writes play orders 0 to n-1 in
     * the new order, finding each member row by its audio id. An empty playlist is left untouched.
     */
    public void shufflePlaylist(long playlistId) {
        Cursor cursor = playlistManager.queryPlaylistMembers(getActivity(), playlistId);
        int playOrder;
        audioIds.clear();
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int column_index;
                column_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                String audioId = cursor.getString(column_index);
                audioIds.add(audioId);
                cursor.moveToNext();
            }
            cursor.close();
            Collections.shuffle(audioIds);
            for (int i = 0; i <= audioIds.size() - 1; i++) {
                String audiorowid = audioIds.get(i);
                playOrder = i;
                String member_id = playlistManager.getMemberIdForTrack(appContext, audiorowid, playlistId);
                playlistManager.updatePlayOrder(appContext, playlistId, member_id, playOrder);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here, after onViewCreated, so the adapter, recyclerView and swipeRefresh exist
        // before bindCursor receives the first cursor.
        initViewModel();
        if (getContext().getSharedPreferences(getString(R.string.preferences), 0).getBoolean(getString(R.string.background_new_selected), true)) {
            applyBackground();
        }
        addFab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String playlistName = prefs.getString(getString(R.string.qPlaylist_name),
                        getString(R.string.new_playlist_name_qtemplate));
                String sdCardPath = prefs.getString(appContext.getString(R.string.pref_external_sdcard),
                        StorageUtils.getSdCardPath(appContext));
                // Both branches open the generate dialog with the name template saved in settings.
                if (Build.VERSION.SDK_INT >= 29 && sdCardPath != null) {
                    showGenerateDialog(playlistName);
                } else {
                    showGenerateDialog(playlistName);
                }
            }
        });
        addFab.show();
        // hide the button while scrolling down, show it when scrolling up
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastDy;
            int lastDx;

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // State 0 is RecyclerView.SCROLL_STATE_IDLE. A last dy of 0 or more counts as
                // scrolling down.
                if (newState == 0) {
                    if (lastDy > -1) {
                        addFab.hide();
                    } else {
                        addFab.show();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                lastDx = dx;
                lastDy = dy;
            }
        });
    }

    /**
     * Shuffles one playlist in the background and then refreshes the detail pane for it.
     */
    private class ShuffleTask extends AsyncTask<Long,Void,TaskResult>{
        @Override
        protected void onPreExecute() {
            if(callbacks!=null) {
                callbacks.showProgress();
            }
            busy=true;
            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(Long... params) {
            TaskResult result = new TaskResult();
            long id = params[0];
            result.playlistId=id;
            // shufflePlaylist refills the shared audioIds list on the worker thread.
            shufflePlaylist(id);
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            // Ticks are cleared and busy is reset only while callbacks is set.
            if(callbacks!=null) {
                callbacks.onDataLoaded();
                selectAllCheckBox.setChecked(false);
                adapter.selectAll(false);
                busy=false;
                // refresh the detail fragment
                if (getActivity().findViewById(R.id.detailContainer) != null) {
                    callbacks.selectPlaylist(result.playlistId);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Runs removeDuplicates for one playlist id in the background.
     */
    private class DedupeTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected void onPreExecute() {
            if(callbacks!=null) {
                callbacks.showProgress();
            }
            busy = true;
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Long... params) {
            long id = params[0];
            removeDuplicates(getActivity(), id);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            busy = false;
            if (callbacks != null) {
                // Clear selections and notify adapter
                selectAllCheckBox.setChecked(false);
                adapter.selectAll(false);

                if (callbacks != null) {
                    callbacks.onDataLoaded();
                }

                // In two-pane layouts, it re-shows selectedPlaylistId rather than the deduped id
                // and re-runs the list query.
                if (getActivity().findViewById(R.id.detailContainer) != null) {
                    callbacks.selectPlaylist(selectedPlaylistId);
                    viewModel.updateQuery(loaderId, contentUri, projection, selectionClause, selectionArgs, sortColumn);
                }

            }
            super.onPostExecute(result);
        }
    }

    /**
     * Replaces any earlier sort dialog tagged "sortby" with a new one targeted at this fragment
     * under code 400. The choice comes back through onActivityResult.
     */
    public void showSortDialog() {
        SortOptionsDialog ccd = new SortOptionsDialog("android");
        FragmentManager fm = getParentFragmentManager();

        Fragment frag = fm.findFragmentByTag("sortby");
        ccd.setTargetFragment(this, 400);
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
        if (frag != null) {
            transaction.remove(frag);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        ccd.show(fm, "sortby");
    }

    /**
     * Handles three kinds of result: a granted storage request, which exports selectedIds; a
     * folder chosen for copy or move (code 5); and the sort dialog's choice (code 400).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // requestCode starts at 0 and becomes 10 after a storage request, so a result under that
        // code runs the deferred export for every id collected before the request.
        if (requestCode == this.requestCode) {
            // storage access granted: export the selected playlists
            int numberofplaylists = selectedIds.size();
            for (int i = 0; i < numberofplaylists; i++) {
                long playlistid = selectedIds.get(i);
                loadPlaylistName(playlistid);
                exportPlaylist(playlistid);
            }// end for
            adapter.selectAll(false);
        }
        // The folder path comes back as the "selectedpath" extra. The playlist's audio ids are
        // loaded and passed to the host together with the copy-or-move choice.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // folder chosen for copying or moving the playlist's tracks
            selectedFolderPath = intent.getStringExtra("selectedpath");
            loadAudioIds(appContext, selectedPlaylistId);
            callbacks.onExportRequested(audioIds, selectedFolderPath, moveAfterCopy);
        }

        if (requestCode == 400) {// the sort dialog intent
            // A new key list is made for each sort, because SortTask only appends to it.
            sortKeys = new ArrayList<>();
            Bundle extras = intent.getExtras();
            // The sort option is stored as a long, so execute boxes it as a Long, which is the
            // type SortTask casts back. An int would box to Integer and make that cast fail.
            long whichitem = extras.getInt("position");
            sortOrder = extras.getString("sort");
            try {

                sortTask = new SortTask();
                sortTask.execute(appContext, selectedPlaylistId, whichitem);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the playlist's audio ids and starts an ExportTask for them under selectedPlaylistName.
     * It returns true once the task is queued, and write errors come back later in
     * ExportTask.onPostExecute.
     */
    public boolean exportPlaylist(long playlistId) {
        try {
            loadAudioIds(appContext, playlistId);
            exportTask = new ExportTask();
            // Passes a copy because loadAudioIds clears and refills audioIds. When several exports
            // are queued in a loop, each task keeps its own list.
            exportTask.execute(appContext, new ArrayList<>(audioIds), selectedPlaylistName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            showSnackbar(e.getMessage());
            return false;
        }

    }

    /**
     * Builds one sort key per member track for the chosen option in the background. onPostExecute
     * then reorders audioIds and writes the new play order.
     */
    private class SortTask extends AsyncTask<Object, Void, TaskResult> {
        @Override
        protected void onPreExecute() {
            if(callbacks!=null){
                callbacks.showProgress();
            }
            busy = true;
            sortLabel=null;
            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            int audioIdsSize = 0;
            Context context = (Context) params[0];
            long playlistId = (Long) params[1];
            // params[1] and params[2] arrive boxed as Long from onActivityResult and are unboxed
            // here.
            long whichitem = (Long) params[2];
            TaskResult result= new TaskResult();
            result.playlistId=playlistId;
            result.context=context;

            // The name is re-read so that a playlist deleted since the dialog opened yields null
            // and produces no keys.
            selectedPlaylistName =playlistManager.getPlaylistName(result.context,playlistId);
            if (selectedPlaylistName != null) {
                //query the playlist member table using the selected playlist id
                Cursor cursorMembers = playlistManager.queryPlaylistMembers(getActivity(), playlistId);
                // The member query is used only to check that the playlist has members.
                // loadAudioIds runs its own query and closes it.
                if (cursorMembers != null && cursorMembers.moveToFirst()) {//add the audiofileids to our list of strings
                    loadAudioIds(result.context, playlistId);
                    audioIdsSize = audioIds.size();
                    cursorMembers.close();
                }

                if (audioIdsSize > 0) {
                    // Option numbers come from the sort dialog's position: 0 artist, 1 title, 2
                    // track number, 3 album, 4 album artist, 5 genre, 6 composer, 7 year, 8
                    // duration, 9 file path, 10 rating, 11 play count. Missing values become "". A
                    // lookup that throws adds no key, which leaves the two lists at different
                    // lengths, and the sort methods then keep the current order.
                    switch ((int) whichitem) {
                        case 0://Artist ascending / descending

                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                String audioFileId = audioIds.get(i);
                                String stringToSort = mediaStoreQueries.getArtistById(getActivity(), audioFileId);
                                if (stringToSort == null) {
                                    stringToSort = "";
                                }
                                sortKeys.add(stringToSort);
                            }
                            sortLabel=" artist " + sortOrder;
                            break;
                        case 1://Title ascending / descending
                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                try {
                                    String audioFileId = audioIds.get(i);
                                    String stringToSort = mediaStoreQueries.getTitleById(getActivity(), audioFileId);
                                    if (stringToSort == null) {
                                        stringToSort = "";
                                    }
                                    sortKeys.add(stringToSort);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sortLabel=" title " + sortOrder;
                            break;
                        case 2://TrackNo ascending / descending
                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                try {
                                    String audioFileId = audioIds.get(i);
                                    String stringToSort = mediaStoreQueries.getTrackNumberById(getActivity(), audioFileId);
                                    if (stringToSort == null) {
                                        stringToSort = "";
                                    }
                                    sortKeys.add(stringToSort);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sortLabel=" track " + sortOrder;
                            break;
                        case 3://Album ascending / descending
                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                try {
                                    String audioFileId = audioIds.get(i);
                                    String stringToSort = mediaStoreQueries.getAlbumNameById(getActivity(), audioFileId);
                                    if (stringToSort == null) {
                                        stringToSort = "";
                                    }
                                    sortKeys.add(stringToSort);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sortLabel=" album " + sortOrder;
                            break;

                        case 4: //albumArtist ascending / descending
                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                try {
                                    String audioFileId = audioIds.get(i);
                                    String stringToSort = mediaStoreQueries.getAlbumArtistById(getActivity(), audioFileId);
                                    if (stringToSort == null) {
                                        stringToSort = "";
                                    }
                                    sortKeys.add(stringToSort);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sortLabel=" album_artist " + sortOrder;
                            break;
                        case 5://genre ascending / descending
                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                try {
                                    String audioFileId = audioIds.get(i);
                                    String stringToSort = mediaStoreQueries.getGenreNameById(getActivity(), audioFileId);
                                    if (stringToSort == null) {
                                        stringToSort = "";
                                    }
                                    sortKeys.add(stringToSort);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 6://composer ascending / descending
                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                try {
                                    String audioFileId = audioIds.get(i);
                                    String stringToSort = mediaStoreQueries.getComposerById(getActivity(), audioFileId);
                                    if (stringToSort == null) {
                                        stringToSort = "";
                                    }
                                    sortKeys.add(stringToSort);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sortLabel=" composer " + sortOrder;
                            break;
                        case 7://year ascending / descending
                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                try {
                                    String audioFileId = audioIds.get(i);
                                    String stringToSort = mediaStoreQueries.getYearById(getActivity(), audioFileId);
                                    if (stringToSort == null) {
                                        stringToSort = "";
                                    }
                                    sortKeys.add(stringToSort);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sortLabel=" year " + sortOrder;
                            break;

                        case 8://duration ascending / descending
                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                try {
                                    String audioFileId = audioIds.get(i);
                                    String stringToSort = mediaStoreQueries.getDurationById(getActivity(), audioFileId);
                                    if (stringToSort == null) {
                                        stringToSort = "";
                                    }
                                    sortKeys.add(stringToSort);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sortLabel=" duration " + sortOrder;
                            break;

                        case 9://_data ascending / descending
                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                try {
                                    String audioFileId = audioIds.get(i);
                                    String stringToSort = mediaStoreQueries.getFilePathFromId(getActivity(), audioFileId);
                                    if (stringToSort == null) {
                                        stringToSort = "";
                                    }
                                    sortKeys.add(stringToSort);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sortLabel=" _data " + sortOrder;
                            break;
                        case 10:
                            // rating from the Poweramp library
                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                try {
                                    String audioFileId = audioIds.get(i);
                                    String filePath = mediaStoreQueries.getFilePath(getActivity(), audioFileId);
                                    int times = powerampLibraryHelper.getRating(appContext, filePath);
                                    // The rating is turned into text, so it sorts as text. For
                                    // example, "10" comes before "9".
                                    sortKeys.add(String.valueOf(times));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 11:
                            // play count from the Poweramp library
                            for (int i = 0; i <= audioIdsSize - 1; i++) {
                                try {
                                    String audioFileId = audioIds.get(i);
                                    String filePath = mediaStoreQueries.getFilePath(getActivity(), audioFileId);
                                    int times = powerampLibraryHelper.getTimesPlayed(getContext(), filePath);
                                    sortKeys.add(String.valueOf(times));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }//switchEND

                }//audioids size
            }//if
            return result;
        }//background end

        @Override
        protected void onPostExecute(TaskResult result) {
            if(callbacks!=null) {
                busy = false;
                if (sortKeys != null) {
                    // re-populate the playlists list with the sorted files
                    if ("DESC".equals(sortOrder)) {
                        sortDescending(sortKeys);

                    } else { // default to ascending as per other query options
                        sortAscending(sortKeys);
                    }
                    //now write the new play order to the playlist
                    int size = audioIds.size();
                    if (size > 0) {

                        // Play orders 0 to n-1 are written in the sorted order, with each member
                        // row found from its audio id. A failing row is skipped and keeps its old
                        // order.
                        for (int i = 0; i <= size - 1; i++) {
                            try {
                                String audiorowid = audioIds.get(i);
                                String member_id = playlistManager.getMemberIdForTrack(appContext, audiorowid, result.playlistId);
                                playlistManager.updatePlayOrder(appContext, result.playlistId, member_id, i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }//for
                    }//size
                }//sortKeys not null

                if(callbacks!=null) {
                    callbacks.onDataLoaded();
                    if (getActivity().findViewById(R.id.detailContainer) != null) {
                        callbacks.selectPlaylist(result.playlistId);
                    }
                }
                selectAllCheckBox.setChecked(false);
                 adapter.selectAll(false);


            }//callbacks not null
            super.onPostExecute(result);
        }


    }
}
