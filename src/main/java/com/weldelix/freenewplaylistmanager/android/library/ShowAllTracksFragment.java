/*
 * Lists every audio track from the MediaStore in a fast-scroll recycler that switches between list
 * and grid layouts. The user can tick tracks to play, tag, delete, add to playlists or export
 * them. A CursorQueryViewModel supplies the cursor: onActivityCreated registers cursorObserver and
 * runs the first query, each result builds a new LibraryAdapter, bindCursor attaches it, and later
 * sort choices or query-dialog results call updateQuery with the stored projection, selection and
 * sort fields. Ticked rows live in the adapter's checked states, and loadSelectedIds turns them
 * into MediaStore ids that the menus hand to dialogs as audioIds. The host activity must implement
 * ExportListener; CsvExportTask runs the CSV export off the main thread.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.PlaySongDialog;
import com.weldelix.freenewplaylistmanager.QuickSearchFragment;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.android.tracksdetails_Activity;
import com.weldelix.freenewplaylistmanager.dialogs.Id3TagEditorFragment;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsFoundDialog;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.libraries.NotificationHelper;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampVersionChecker;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryFactory;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryViewModel;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements SectionIndexer for the fast-scroll index bar. getSections builds letter sections from
 * trackTitles, and getPositionForSection maps a section back to its first row.
 */
public class ShowAllTracksFragment extends Fragment implements SectionIndexer {
    /**
     * Supplies the default directory that CsvExportTask uses as the export destination, asked for
     * with the "m3u" key.
     */
    private static final get_Default_Path pathHelper = new get_Default_Path();
    private static String fragmentTag = "showalltracksFragment";
    /**
     * The host activity, set in onAttach and cleared in onDetach and onDestroy. Each use checks
     * for null, so callbacks that arrive after detach are skipped.
     */
    private ShowAllTracksFragment.ExportListener listener;
    private Context appContext;
    /**
     * Either "grid" or "list". It is read from selectionPrefs in onViewCreated and rewritten by
     * the two layout buttons; updateLayoutManager, updateColumnCount and the search watcher branch
     * on it.
     */
    private String layoutMode;
    private LibraryAdapter.RowListener rowListener;
    private View rootView;
    private IndexFastScrollRecyclerView trackRecycler;
    // Layout handling
    private GridLayoutManager gridManager;
    /**
     * updateLayoutManager only creates the manager that matches layoutMode, so the other one may
     * be null or left over from an earlier mode; the search watcher checks for null before using
     * either.
     */
    private LinearLayoutManager listManager;
    /**
     * Row of the last menu-clicked or rated item. getSelectedId reads the cursor at this row, and
     * onContextItemSelected re-ticks it.
     */
    private int selectedPosition = 0;
    private ImageButton listModeButton;
    private ImageButton gridModeButton;
    private CheckBox selectAllBox;
    private ImageButton searchButton;
    private ImageButton clearSearchButton;
    private EditText searchField;
    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences preferences;
    /**
     * The spacing decoration currently on the recycler. It is kept so updateColumnCount can remove
     * it before adding a replacement, so spacing does not stack up.
     */
    private ItemSpacingDecoration gridDecoration;

    SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();

    private final PowerampVersionChecker powerampHelper = new PowerampVersionChecker();
    PlaylistManager playlistHelper = new PlaylistManager();
    private final StorageUtils fileHelper = new StorageUtils();
    private MediaStoreQueries trackHelper = new MediaStoreQueries();
    private PowerampLibraryHelper tagHelper = new PowerampLibraryHelper();

    /**
     * Query parameters passed to every updateQuery call. onCreate sets them to all external audio
     * sorted by title; sort menu items change sortOrder, and the query dialog result can change
     * whereClause, whereArgs and sortOrder.
     */
    private String[] projection;
    private Uri contentUri;
    private String whereClause;
    private String[] whereArgs;
    private String sortOrder;

    /**
     * Titles snapshotted from the adapter cursor when the search button is pressed. The search
     * watcher and getSections index this list by row, so it has to follow the same row order as
     * titleCursor.
     */
    private List<String> trackTitles;
    /**
     * First row index of each section, parallel to the array that getSections returns.
     */
    private ArrayList<Integer> sectionStarts;
    /**
     * Cursor stored by bindCursor; the search watcher walks it in step with trackTitles.
     */
    private Cursor titleCursor;
    /**
     * Column count computed by updateColumnCount; it is also given to the spacing decoration.
     */
    private int spanCount = 1;

    private LibraryAdapter trackAdapter;
    /**
     * Becomes true once bindCursor has attached an adapter with data, so the layout buttons only
     * reattach an adapter that exists.
     */
    private boolean adapterAttached = false;

    /**
     * MediaStore ids of the ticked rows, as strings. loadSelectedIds refills the list, and dialogs
     * receive it as the audioIds argument.
     */
    ArrayList<String> selectedIds = new ArrayList<>();
    /**
     * Ids returned by resolveTrackIdsFromNames during the options-menu add; they are passed on as
     * audioIds.
     */
    ArrayList<String> playlistIds = new ArrayList<>();

    /**
     * Title of the row whose menu was opened. It becomes the context menu header, and
     * onContextItemSelected does nothing while it is null; onRatingChanged stores the file path
     * here instead.
     */
    private String selectedTitle;

    private CursorQueryViewModel viewModel;

    /**
     * Handle to the running export; a new task is created for each export request.
     */
    private CsvExportTask exportTask;
    /**
     * exportPath and exportFileName are written in doInBackground and read in onPostExecute to
     * show where the CSV went.
     */
    private String exportPath;
    private String exportFileName = "";

    boolean pending = false;

    /**
     * Id of the track last played, menu-clicked, rated or picked up by loadSelectedIds. Several
     * methods overwrite it, and the on_playlist action reads it.
     */
    private Long selectedTrackId;
    /**
     * Key passed to the view model factory and to every updateQuery call.
     */
    private Long loaderId = 999L;


    /**
     * Receives each new query result from the view model's LiveData. Null or empty cursors are
     * ignored, so the previous list stays on screen. Each usable cursor gets a fresh
     * LibraryAdapter, which drops all ticks, and bindCursor then attaches it.
     */
    private Observer<Cursor> cursorObserver = new Observer<Cursor>() {
        @Override
        public void onChanged(Cursor cursor) {
            if (cursor != null && cursor.moveToFirst()) {
                // Reading the titles walks the cursor to its end. The adapter receives the list
                // built here, not the trackTitles field.
                List<String> trackTitles = titlesFrom(cursor);
                trackAdapter = new LibraryAdapter(getActivity(), cursor, rowListener, trackTitles);
                bindCursor(cursor);
            }
        }
    };


    /**
     * Each ticked id is resolved to its file path, and that file is passed to deleteMediaFile.
     * Afterwards the ticks are cleared and a playlist check is flagged, even if the loop threw
     * part way through.
     */
    private void showDeleteDialog() {
        // Uses the cancel_ok_simple layout; its own title and message views are filled, as well as
        // the dialog title.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_simple);

        dialog.setTitle(getString(R.string.delete_track));
        TextView title = dialog.findViewById(R.id.title);
        title.setText(getString(R.string.delete_track));
        TextView message = dialog.findViewById(R.id.commentText);
        message.setText(getString(R.string.sure));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids are collected from the ticks before anything is deleted, because
                // resetChecked below clears the ticks.
                loadSelectedIds();
                try {
                    for (int x = 0; x <= selectedIds.size() - 1; x++) {
                        String chosenPath;
                        String chosenId = selectedIds.get(x);
                        // Parsing and re-formatting normalises the id, so "0042" becomes "42". A
                        // non-numeric id throws and ends up in the catch below.
                        long trackId = Long.parseLong(chosenId);

                        // The MediaStore id is turned into a file path, and deleteMediaFile
                        // receives that file.
                        chosenPath = trackHelper.getFilePath(getContext(), String.valueOf(trackId));
                        File f = new File(chosenPath);
                        trackHelper.deleteMediaFile(getActivity(), f);
                    }
                    // The ticks are only reset when every file was handled without an exception.
                    trackAdapter.resetChecked(trackAdapter.getItemCount());
                    trackAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Trigger a check so that obsolete playlists are removed
                    selectionPrefs.setPlaylistVerification(getActivity(), true);
                    dialog.dismiss();
            }
        };
        Button okButton = dialog.findViewById(R.id.okbutton);
        okButton.setOnClickListener(listener);

        Button cancelButton = dialog.findViewById(R.id.cancelbutton);
        View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        cancelButton.setOnClickListener(listener2);
        dialog.show();
    }

    /**
     * Converts density-independent pixels to whole pixels using the current display density. For
     * example, 15 dp at density 2.0 gives 30 px; the spacing decoration uses this.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        ));
    }

    /**
     * Reads the ids from the ticks before the ticks and the select-all box are cleared. Reversing
     * that order would send an empty list to the tag editor, which receives the list as audioIds.
     */
    private void showMp3EditDialog() {
        loadSelectedIds();

        trackAdapter.resetChecked(trackAdapter.getItemCount());
        trackAdapter.notifyDataSetChanged();
        selectAllBox.setChecked(false);
        Bundle args = new Bundle();
        args.putStringArrayList("audioIds", selectedIds);
        Id3TagEditorFragment editTags = new Id3TagEditorFragment();
        final androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        // Any editor dialog already shown under the "mp3Diag" tag is removed first, so only one
        // editor stays open.
        Fragment prev = fm.findFragmentByTag("mp3Diag");
        FragmentTransaction ft = fm.beginTransaction();
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
            ft.commit();
        }
        editTags.setArguments(args);
        editTags.show(fm, "mp3Diag");
    }

    /**
     * Opens the query dialog with request code 500. onActivityResult only acts on results carrying that same
     * code.
     */
    private void showSearchDialog() {
        final QuickSearchFragment quickQuery = new QuickSearchFragment();
        final androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
        final Fragment prev = fm.findFragmentByTag("quickquery");
        quickQuery.setTargetFragment(this, 500);
        final FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // An earlier query dialog shown under the same tag is removed before the new one is shown.
        if (prev != null) {
            fragmentTransaction.remove(prev);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        quickQuery.show(fm, "quickquery");
    }

    /**
     * Looks up the path, album name, album id and title for the id through MediaStoreQueries and
     * passes them all to PlaySongDialog. It also records the id in selectedTrackId. songId must be
     * numeric, or Long.parseLong throws.
     */
    private void playSong(String songId) {

        selectedTrackId = Long.parseLong(songId);
        String songPath = trackHelper.getFilePath(getActivity(), songId);
        String albumName = trackHelper.getAlbumNameById(getActivity(), songId);
        // longValue() unboxes the Long returned by getAlbumIdById before it is turned into a
        // string.
        String albumId = String.valueOf(trackHelper.getAlbumIdById(getActivity(), songId).longValue());
        String songTitle = trackHelper.getSongTitleById(getActivity(), songId);
        Bundle args = new Bundle();
        final androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        final PlaySongDialog playSong = new PlaySongDialog();
        args.putString("Title", songTitle);
        args.putString("SongPath", songPath);
        args.putLong("Song_id", selectedTrackId);
        args.putString("Album_id", albumId);
        args.putString("Album", albumName);
        playSong.setArguments(args);
        playSong.show(fm, "playSong");
    }

    /**
     * Hides and disables the field. Setting the text to null fires the watcher with an empty
     * string, which is below its three-character threshold, so the list does not move.
     */
    private void clearSearchField() {
        searchField.setEnabled(false);
        searchField.clearFocus();
        searchField.setVisibility(View.INVISIBLE);
        searchField.setText(null);
        searchField.setShowSoftInputOnFocus(false);
    }

    private void showSnackbar(String title) {
        // A duration of 0 equals Snackbar.LENGTH_LONG. getView() has to be non-null, so this only
        // works while the view exists.
        Snackbar.make(getView(), title, 0).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Check that the host activity implements the callback interface
        if (context instanceof Activity) {
            // The cast throws ClassCastException when the host activity does not implement
            // ExportListener, so any host has to implement it.
            listener = (ShowAllTracksFragment.ExportListener) (Activity) context;
        }
    }


    /**
     * Handles the row menu opened by onMenuClick. It first clears every tick and ticks only the
     * row at selectedPosition, so actions that read the ticks act on that single track. It returns
     * false without acting when no row was chosen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (selectedTitle == null) {
            return false;
        }
        int id = item.getItemId();

        // Refreshes selectedTrackId from the cursor row at selectedPosition, which the on_playlist
        // case relies on below.
        long selected = getSelectedId();
        String strSelected = Long.toString(selected);
        trackAdapter.setAllChecked(false);
        // Clear all ticks, then toggle the long-clicked item
        trackAdapter.toggleChecked(selectedPosition);

        switch (id) {
            case R.id.playsong:
                playSong(strSelected);
                trackAdapter.setAllChecked(false);
                trackAdapter.notifyDataSetChanged();
                break;
            case R.id.add_to_playlist:
                // The single tick set above becomes selectedIds, and the ticks are then cleared.
                loadSelectedIds();
                trackAdapter.resetChecked(trackAdapter.getItemCount());
                trackAdapter.notifyDataSetChanged();
                Bundle args = new Bundle();
                args.putStringArrayList("audioIds", selectedIds);
                args.putBoolean("show_check", true);

                // The playlist-type preference picks the dialog, and the m3u value is the default
                // when it is unset. A stored value that matches none of the three strings shows no
                // dialog.
                String pref = preferences.getString(getString(R.string.set_playlist_pref_key), getString(R.string.m3u));

                if (pref.equals(getString(R.string.poweramp))) {
                    // Poweramp playlists take Poweramp's own ids, as in the options-menu add below.
                    args.putStringArrayList("audioIds", tagHelper.resolveTrackIdsFromNames(getContext(), selectedIds));

                    final PlaylistPickerDialog playlistDetail = new PlaylistPickerDialog();
                    final androidx.fragment.app.FragmentManager fm = getParentFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.commit();
                    playlistDetail.setArguments(args);
                    playlistDetail.show(fm, "detailDiag");
                }

                if (pref.equals(getString(R.string.android))) {
                    final PlaylistsDialog playlistsDialog = new PlaylistsDialog();
                    final androidx.fragment.app.FragmentManager fm = getParentFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.commit();
                    playlistsDialog.setArguments(args);
                    playlistsDialog.show(fm, "detailDiag");
                }

                if (pref.equals(getString(R.string.m3u))) {
                    final PlaylistPickerDialog2 playlistDetail = new PlaylistPickerDialog2();
                    final androidx.fragment.app.FragmentManager fm = getParentFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.commit();
                    playlistDetail.setArguments(args);
                    playlistDetail.show(fm, "detailDiag");
                }
                break;
            case R.id.on_playlist:
                // Uses selectedTrackId, which getSelectedId refreshed at the top of this method.
                ArrayList<String> pids = playlistHelper.getPlaylistIdsContainingTrack(getActivity(), selectedTrackId);
                // When no playlist holds the track, the nothing_ticked message is shown instead of
                // a dialog.
                if (pids.size() > 0) {
                    Bundle args1 = new Bundle();
                    args1.putStringArrayList("playlistIds", pids);
                    // Generate the dialog and show it
                    final PlaylistsFoundDialog playlistDetail = new PlaylistsFoundDialog();
                    final androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
                    playlistDetail.setArguments(args1);
                    playlistDetail.show(fm, "foundPlaylistsDiag");
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                trackAdapter.setAllChecked(false);
                break;
            case R.id.trackdetails:

                Intent i = new Intent(getActivity(), tracksdetails_Activity.class);
                // The id travels to the details activity as a string extra under "TrackId".
                i.putExtra("TrackId", strSelected);
                startActivity(i);
                break;
            case R.id.editmp3:
                // hasSelection is true here, because the chosen row was ticked at the top of this
                // method.
                if (hasSelection()) {
                    showMp3EditDialog();
                    trackAdapter.setAllChecked(false);
                    trackAdapter.notifyDataSetChanged();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                    return false;
                }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The columns every query asks for. The adapter, titlesFrom, loadSelectedIds, the row
        // callbacks and getSelectedId read TITLE, _ID and DATA from the resulting cursor.
        projection = new String[]{
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
        };
        // The default query covers all external audio with no filter, sorted by title in ascending
        // order.
        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        whereClause = null;
        whereArgs = null;
        appContext = getContext();
        // Preferences come from a private file named by the R.string.preferences resource.
        preferences = appContext.getSharedPreferences(appContext.getString(R.string.preferences), Context.MODE_PRIVATE);
        sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in rootView, and onViewCreated finds every child view through
        // it.
        return rootView = inflater.inflate(R.layout.recycler_for_fragment,
                container, false);
    }

    @Override
    public void onDestroy() {
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Builds a list of TITLE values in cursor order, so index i holds the title of row i. It
     * leaves the cursor past its last row, so callers that need a position have to move it again;
     * an empty cursor gives an empty list.
     */
    public List<String> titlesFrom(Cursor cursor) {
        ArrayList<String> titles = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            titles.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            cursor.moveToNext();
        }
        return titles;
    }

    /**
     * Walks the adapter cursor and its checked states in step and adds the _ID of each ticked row.
     * For example, states [false, true, true] over ids 7, 9 and 12 give selectedIds ["9", "12"]
     * and leave selectedTrackId at 12. The state list needs at least one entry per cursor row.
     */
    public void loadSelectedIds() {
        // Fill the selected ids from the ticked items

        ArrayList<Boolean> checked = trackAdapter.getCheckedStates();
        // Clearing first keeps ids from an earlier selection out of the new one.
        selectedIds.clear();
        Cursor cursor = trackAdapter.getCursor();
        cursor.moveToFirst();
        int counter = 0;
        while (!cursor.isAfterLast()) {
            if (checked.get(counter)) {
                selectedTrackId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String selectedTrackIds = Long.toString(selectedTrackId);
                // Add to the list of items
                selectedIds.add(selectedTrackIds);
            }
            counter++;
            cursor.moveToNext();

        }
    }

    /**
     * Each branch returns true, so the item is never passed on. The sort items store a new
     * sortOrder and rerun the query with the current filter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Check which menu item was selected
        switch (id) {
            case android.R.id.home:
                // Pops the activity's back stack, leaving this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
                break;

            case R.id.add_single_track_to_playlist:
                try {
                    playlistHelper.addPlaylistMember(appContext, "84", 199L, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
                break;
            // Add selected audios to a playlist
            case R.id.add_to_playlist:
                // The ids are collected before the ticks and the select-all box are reset, as in
                // the context menu path.
                if (hasSelection()) {
                    loadSelectedIds();
                    trackAdapter.resetChecked(trackAdapter.getItemCount());
                    trackAdapter.notifyDataSetChanged();
                    selectAllBox.setChecked(false);

                    Bundle args1 = new Bundle();
                    args1.putBoolean("show_check", true);
                    String pref = preferences.getString(getString(R.string.set_playlist_pref_key), getString(R.string.m3u));

                    if (pref.equals(getString(R.string.poweramp))) {
                        // Here the resolved ids are also kept in playlistIds before being passed
                        // as audioIds.
                        playlistIds = tagHelper.resolveTrackIdsFromNames(getContext(), selectedIds);
                        args1.putStringArrayList("audioIds", playlistIds);
                        final PlaylistPickerDialog playlistDetail = new PlaylistPickerDialog();
                        final androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.commit();
                        playlistDetail.setArguments(args1);
                        playlistDetail.show(fm, "detailDiag");
                    }
                    if (pref.equals(getString(R.string.android))) {
                        args1.putStringArrayList("audioIds", selectedIds);
                        final PlaylistsDialog playlistsDialog = new PlaylistsDialog();
                        final androidx.fragment.app.FragmentManager fm = getParentFragmentManager();

                        FragmentTransaction ft = fm.beginTransaction();
                        ft.commit();
                        playlistsDialog.setArguments(args1);
                        playlistsDialog.show(fm, "detailDiag");
                    }
                    if (pref.equals(getString(R.string.m3u))) {
                        args1.putStringArrayList("audioIds", selectedIds);
                        final PlaylistPickerDialog2 playlistDetail = new PlaylistPickerDialog2();
                        final androidx.fragment.app.FragmentManager fm = getParentFragmentManager();

                        FragmentTransaction ft = fm.beginTransaction();
                        ft.commit();
                        playlistDetail.setArguments(args1);
                        playlistDetail.show(fm, "detailDiag");
                    }
                } else {
                    showSnackbar(getContext().getString(R.string.nothing_ticked));
                }
                break;
            case R.id.export_csv:
                try {
                    exportTask = new CsvExportTask();
                    // The export runs on a background thread, and the host learns of its start and
                    // end through ExportListener.
                    exportTask.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                break;
            case R.id.delete_tracks_from_sdcard:
                if (hasSelection()) {
                    showDeleteDialog();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                    // Returns early after the snackbar; the result is the same true that the break
                    // path returns.
                    return true;
                }
                break;
            case R.id.editmp3:
                if (hasSelection()) {
                    showMp3EditDialog();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                    return true;
                }
                break;
            case R.id.search:
                showSearchDialog();
                break;

            case R.id.sort_album:
                // Sorts by album and then by track number within each album, which gives "album
                // ASC,track ASC".
                sortOrder = MediaStore.Audio.Media.ALBUM + " ASC," + MediaStore.Audio.Media.TRACK + " ASC";
                viewModel.updateQuery(loaderId, contentUri, projection, whereClause, whereArgs, sortOrder);
                break;
            case R.id.sort_album_desc:
                // The descending variant reverses both keys, so tracks within an album also run
                // from last to first.
                sortOrder = MediaStore.Audio.Media.ALBUM + " DESC," + MediaStore.Audio.Media.TRACK + " DESC";
                viewModel.updateQuery(loaderId, contentUri, projection, whereClause, whereArgs, sortOrder);
                break;
            case R.id.sort_track:
                sortOrder = MediaStore.Audio.Media.TRACK + " ASC";
                viewModel.updateQuery(loaderId, contentUri, projection, whereClause, whereArgs, sortOrder);
                break;
            case R.id.sort_track_desc:
                sortOrder = MediaStore.Audio.Media.TRACK + " DESC";
                viewModel.updateQuery(loaderId, contentUri, projection, whereClause, whereArgs, sortOrder);
                break;
            case R.id.sort_year:
                sortOrder = MediaStore.Audio.Media.YEAR + " ASC";
                viewModel.updateQuery(loaderId, contentUri, projection, whereClause, whereArgs, sortOrder);
                break;
            case R.id.sort_year_desc:
                sortOrder = MediaStore.Audio.Media.YEAR + " DESC";
                viewModel.updateQuery(loaderId, contentUri, projection, whereClause, whereArgs, sortOrder);
                break;
            case R.id.sort_artist:
                // Artist ordering is broken down by track number, so tracks with the same artist
                // are ordered by their number.
                sortOrder = MediaStore.Audio.Media.ARTIST + " ASC, " + MediaStore.Audio.Media.TRACK + " ASC";
                viewModel.updateQuery(loaderId, contentUri, projection, whereClause, whereArgs, sortOrder);
                break;
            case R.id.sort_artist_desc:
                sortOrder = MediaStore.Audio.Media.ARTIST + " DESC, " + MediaStore.Audio.Media.TRACK + " DESC";
                viewModel.updateQuery(loaderId, contentUri, projection, whereClause, whereArgs, sortOrder);
                break;

            default:
                // Untick the select-all box but leave the individual ticks intact
                selectAllBox.setChecked(false);
                break;
        }
        return true;
    }

    /**
     * True when at least one row is ticked, and false before any adapter exists.
     */
    public boolean hasSelection() {
        if (trackAdapter != null) {
            return trackAdapter.getCheckedStates().contains(true);
        } else return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the _ID at selectedPosition and stores it in selectedTrackId. If the cursor is missing
     * or the position is out of range, the id stored earlier is returned; that field then has to
     * hold a value already, because unboxing a null Long throws.
     */
    public long getSelectedId() {
        Cursor c = trackAdapter.getCursor();
        if (c != null && c.moveToPosition(selectedPosition)) {
            selectedTrackId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
        }
        return selectedTrackId;
    }


    /**
     * Defers the column calculation until the recycler has been laid out, since its measured width
     * is zero before then. The listener removes itself on its first call, so the work runs once
     * for each call to this method.
     */
    public void updateColumnCount() {
        trackRecycler.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Skips the work when the fragment has been detached by the time layout
                        // happens.
                        if (getActivity() == null) return;
                        trackRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Remove old decorations regardless of layout mode
                        if (trackRecycler.getItemDecorationCount() != 0) {
                            // The previous spacing decoration is removed so that spacing is not
                            // applied twice.
                            trackRecycler.invalidateItemDecorations();
                            trackRecycler.removeItemDecoration(gridDecoration);
                        }
                            int recyclerWidth = trackRecycler.getMeasuredWidth();
                            float itemWidth = 0;
                            try {
                                itemWidth = getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }

                        int columnCountFloor;
                        // Determine span count based on layout mode
                        if (layoutMode.equals("grid")) {
                            try {
                                //total image width plus the margins
                                columnCountFloor = (int) Math.floor(recyclerWidth / (itemWidth + 15));
                                spanCount = columnCountFloor > 0 ? columnCountFloor : 1;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                spanCount = 1;
                            }
                            gridManager.setSpanCount(spanCount);
                            gridManager.requestLayout();
                        } else {
                            // List mode
                            spanCount = 1;
                            // A list always uses a single span, and scrolling is stopped while the
                            // manager re-lays out.
                            listManager.requestLayout();
                            trackRecycler.stopScroll();
                        }

                        // Create ONE new spacing decoration for both layouts
                        gridDecoration = new ItemSpacingDecoration(spanCount,
                                dpToPx(15), true);
                        // The spacing is 15 dp, converted by dpToPx, and follows the span count
                        // computed above.
                        trackRecycler.addItemDecoration(gridDecoration);
                    }

                });
    }


    /**
     * isVisible is false until the view exists, so the check keeps selectAllBox from being used
     * before onViewCreated assigns it.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Untick the select-all box when the fragment is no longer visible
        if (this.isVisible()) {
            if (!visible) {
                selectAllBox.setChecked(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Installs a fresh layout manager for the current layoutMode. The grid starts with one span,
     * and updateColumnCount, called after this, sets the real span count once the width is known.
     */
    public void updateLayoutManager() {
        if (layoutMode.equals("grid")) {
            gridManager = new GridLayoutManager(getActivity(), 1);
            trackRecycler.setLayoutManager(gridManager);
        } else {
            listManager = new LinearLayoutManager(getActivity());
            trackRecycler.setLayoutManager(listManager);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Attaches trackAdapter and hands it the cursor, keeps the bound cursor in titleCursor for
     * searching, and resets the checked and dummy-checked states to one entry per row. Callers
     * have to replace trackAdapter first, as cursorObserver does. It ends by telling the host that
     * the data is ready.
     */
    public void bindCursor(Cursor cursor) {
        trackRecycler.setAdapter(trackAdapter);
        trackAdapter.swapCursor(cursor);
        titleCursor = trackAdapter.getCursor();

        trackAdapter.resetChecked(trackAdapter.getItemCount());
        trackAdapter.resetDummyChecked(trackAdapter.getItemCount());
        trackAdapter.setLayoutMode(layoutMode);
        if (listener != null) {
            listener.onDataReady();
        }
        adapterAttached = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Wires up the views in an order that the rest of the class relies on. layoutMode is read
     * before the layout manager and column count are set up. rowListener is assigned here, before
     * onActivityCreated starts observing queries, because cursorObserver passes it into each new
     * adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutMode = selectionPrefs.getTracksLayout(getActivity());

        trackRecycler = rootView.findViewById(R.id.recycler_view);
        trackRecycler.stopScroll();

        rowListener = new LibraryAdapter.RowListener() {

            @Override
            public void onItemLongClick(int position) {
                // A long click flips the tick on that row only.
                trackAdapter.toggleChecked(position);
            }

            @Override
            public void onMenuClick(int position) {
                // Stores the row's title, id and position before opening the context menu.
                // onCreateContextMenu uses the title as its header, and onContextItemSelected
                // needs all three.
                Cursor cursor = trackAdapter.getCursor();
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.moveToPosition(position);
                    selectedTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    selectedTrackId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    selectedPosition = position;
                    trackRecycler.showContextMenu();
                }
            }

            @Override
            public void onItemClick(String trackId) {
                playSong(trackId);
            }

            @Override
            public void onRatingChanged(int position, int rating) {
                Cursor cursor = trackAdapter.getCursor();
                cursor.moveToPosition(position);
                // Here the DATA column, the file path, goes into selectedTitle and is handed to
                // setFileRating together with the new rating.
                selectedTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                selectedTrackId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                selectedPosition = position;
                tagHelper.setFileRating(getContext(), selectedTitle, rating);

            }
        };

        // Styling for the fast-scroll index bar. setHasFixedSize tells the recycler that adapter
        // changes do not alter its own size.
        trackRecycler.setIndexBarTransparentValue(0.2f);
        trackRecycler.setIndexbarMargin(2);
        trackRecycler.setIndexbarWidth(40);
        trackRecycler.setPreviewTextColor("blue");
        trackRecycler.setIndexBarTextColor("blue");
        trackRecycler.setHasFixedSize(true);

        updateLayoutManager();

        // Change animations last 500 ms, and the layout buttons set the same value after swapping
        // the manager.
        trackRecycler.getItemAnimator().setChangeDuration(500);
        updateColumnCount();

        refreshLayout = rootView.findViewById(R.id.swiperefresh);
        // Pull-to-refresh is disabled, and the listener only stops the spinner if a refresh is
        // ever started.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Nothing to refresh; just stop the indicator
                refreshLayout.setRefreshing(false);
            }
        });

        selectAllBox = rootView.findViewById(R.id.maincheckBox);
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Tick or untick every item in the list
                if (trackAdapter != null) {
                    trackAdapter.setAllChecked(isChecked);
                    // notifyDataSetChanged is posted to the recycler's queue instead of being run inside
                    // the checkbox callback.
                    trackRecycler.post(new Runnable() {
                        @Override
                        public void run() {
                            trackAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        listModeButton = rootView.findViewById(R.id.menu_list);
        listModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the choice, unticks select-all, installs a new manager, recomputes the
                // columns, reattaches the adapter so it binds to the new manager, and passes the
                // mode to the adapter.
                layoutMode = "list";
                selectionPrefs.setTracksLayout(getActivity(), layoutMode);
                selectAllBox.setChecked(false);
                updateLayoutManager();
                trackRecycler.getItemAnimator().setChangeDuration(500);
                updateColumnCount();
                if (adapterAttached) {
                    trackRecycler.setAdapter(trackAdapter);
                }
                if (trackAdapter != null) {
                    trackAdapter.setLayoutMode(layoutMode);
                }
            }
        });
        gridModeButton = rootView.findViewById(R.id.menu_grid);
        gridModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the list button, with "grid", so updateColumnCount sizes the
                // columns from the recycler width.
                layoutMode = "grid";
                selectionPrefs.setTracksLayout(getActivity(), layoutMode);
                selectAllBox.setChecked(false);
                updateLayoutManager();
                trackRecycler.getItemAnimator().setChangeDuration(500);
                updateColumnCount();
                if (adapterAttached) {
                    trackRecycler.setAdapter(trackAdapter);
                }
                if (trackAdapter != null) {
                    trackAdapter.setLayoutMode(layoutMode);
                }
            }
        });
        searchField = rootView.findViewById(R.id.query_string);
        searchButton = rootView.findViewById(R.id.search_icon);
        clearSearchButton = rootView.findViewById(R.id.close_icon);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search enables the field and swaps the search icon for the close
                // icon.
                searchField.setEnabled(true);
                searchButton.setVisibility(View.INVISIBLE);
                clearSearchButton.setVisibility(View.VISIBLE);
                searchField.setVisibility(View.VISIBLE);
                searchField.setBackgroundColor(Color.WHITE);
                searchField.setShowSoftInputOnFocus(true);
                searchField.requestFocus();
                if (trackAdapter != null) {
                    // Takes a snapshot of the titles as the search opens, so the watcher and the
                    // section index follow the current cursor order. This walks the shared cursor
                    // to its end.
                    trackTitles = titlesFrom(trackAdapter.getCursor());
                }
            }
        });
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchField();
                clearSearchButton.setVisibility(View.INVISIBLE);
                searchButton.setVisibility(View.VISIBLE);
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Searching starts at three characters. The watcher walks titleCursor and
                // trackTitles in step, compares lowercased text, and at the first title containing
                // the query scrolls there and calls markChecked on that row. moveToLast followed
                // by moveToNext ends the loop after that first hit. A hit at row 0 neither scrolls
                // nor marks. For example, the titles "Abba", "Hello" and "Yellow" with the query
                // "ell" stop at row 1.
                String searchString = searchField.getText().toString().toLowerCase();
                if (s.length() > 2 && titleCursor != null && titleCursor.moveToFirst() && trackTitles != null) {
                    titleCursor.moveToFirst();
                    int counter = 0;
                    while (!titleCursor.isAfterLast()) {
                        if (trackTitles.get(counter).toLowerCase().contains(searchString)) {
                            if (layoutMode.equals("list")) {
                                if (listManager != null && counter > 0) {
                                    listManager.smoothScrollToPosition(trackRecycler, null, counter);
                                    trackAdapter.markChecked(counter);
                                }
                            } else if (layoutMode.equals("grid")) {
                                if (gridManager != null && counter > 0) {
                                    gridManager.smoothScrollToPosition(trackRecycler, null, counter);
                                    trackAdapter.markChecked(counter);
                                }
                            }

                            titleCursor.moveToLast();
                        }
                        counter++;
                        titleCursor.moveToNext();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The options menu and the recycler's context menu are registered only after the views
        // they use exist.
        setHasOptionsMenu(true);
        registerForContextMenu(trackRecycler);

        // Load an ad into the AdMob banner view.
        AdView adView = getView().findViewById(R.id.advert_view);
        // The ad banner is only loaded when the layout contains it and it is not set to GONE.
        if (adView != null && adView.getVisibility() != View.GONE) {
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

    }

    /**
     * When the custom-background flag is set, the stored colour string is parsed as a long and
     * narrowed to an int ARGB value. For example, "4294967295" becomes -1, which is 0xFFFFFFFF,
     * opaque white, and an unparsable string leaves 0, fully transparent. Otherwise the drawable
     * named shadow_left is looked up by name and used.
     */
    public void applyBackground() {
        RelativeLayout bgLayout = rootView.findViewById(R.id.mainlayout);
        if (preferences.getBoolean(getString(R.string.background_new_selected), false)) {
            String colourValue = preferences.getString(getString(R.string.new_background_selected), getString(R.string.background_colour_default));
            long intColor = 0;
            try {
                intColor = Long.parseLong(colourValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int co = (int) intColor;
            if (bgLayout != null) {
                bgLayout.setBackgroundColor((co));
            }
        } else {
            Resources resources = getActivity().getResources();
            final int backgroundId = resources.getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (bgLayout != null) {
                bgLayout.setBackgroundResource(backgroundId);
            }
        }
    }


    /**
     * Looks up the first row of a section in sectionStarts, which only exists after getSections
     * has run; an index past the built sections throws.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return (sectionStarts.get(sectionIndex));
    }

    /**
     * Reads the trackTitles field. For example, the titles "apple", "Avocado" and "banana" give
     * sections A and B, with starts 0 and 2. An empty title makes charAt throw, so section keeps
     * the previous letter, which is already listed, and that row adds nothing.
     */
    @Override
    public Object[] getSections() {
        // Go through the list and record the section positions for any section
        // Get the starting letter of any title using case-insensitive check. If there's no title for
        // a section, no sectionstart will be recorded
        List<String> sections = new ArrayList<String>(26);
        sectionStarts = new ArrayList<>(26);
        int count = trackTitles.size();
        String section = null;
        for (int i = 0; i < count; i++) {
            try {
                // uppercasing the startingletter makes it possible to include
                // accented characters starting a title
                section = String.valueOf(trackTitles.get(i).charAt(0)).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the current section is not in the collection, add it (this
            // and the start index)
            if (!sections.contains(section) && section != null) {
                sections.add(section);
                sectionStarts.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }

    /**
     * Every position maps to section 0.
     */
    @Override
    public int getSectionForPosition(int sectionIndex) {
        return 0;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Clearing first keeps items from an earlier inflation out of the new menu; the header is
        // the title stored by onMenuClick.
        menu.clear();
        menu.setHeaderTitle(selectedTitle);
        getActivity().getMenuInflater().inflate(R.menu.alltracks_context, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The factory builds the view model with the default query set in onCreate. Observing with
        // the view lifecycle owner stops delivery once the view is destroyed.
        viewModel = ViewModelProviders.of(this,
                new CursorQueryFactory(getActivity().getApplication(), loaderId, contentUri, projection, whereClause, whereArgs, sortOrder)
        ).get(CursorQueryViewModel.class);

        // Observe the LiveData and inform the adapter of the cursor if it is not null
        viewModel.getCursorLiveData().observe(getViewLifecycleOwner(), cursorObserver);

        // updateQuery is then called with the same parameters to start the first load.
        viewModel.updateQuery(loaderId, contentUri, projection, whereClause, whereArgs, sortOrder);
        // Because the default here is true, a missing flag still calls applyBackground. That
        // method reads the same flag with a default of false, so it takes the drawable branch.
        if (preferences.getBoolean(getString(R.string.background_new_selected), true)) {
            applyBackground();
        }
    }

    /**
     * Only request code 500, the code set in showSearchDialog, is handled, and data must then
     * carry a "queryresults" bundle. The new filter and sort are stored either way, and later sort
     * items reuse the stored filter. A query is only issued here when both the selection and its
     * arguments are present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        Bundle queries;
        if (requestCode == 500) {
            // Generate a new projection, selection criteria and sorting order
            queries = data.getBundleExtra("queryresults");
            whereArgs = queries.getStringArray("selectionArgs");
            whereClause = queries.getString("where");
            sortOrder = queries.getString("sort_order");
            // remove the last occurrence of a comma and everything after it
            if (sortOrder.length() > 0) {
                String temp = sortOrder;
                temp = temp.substring(0, temp.lastIndexOf(","));
                sortOrder = temp;
            } else {
                sortOrder = null;
            }
            if (whereArgs != null && whereClause != null) {
                // Use the results for a new query of the MediaStore
                viewModel.updateQuery(loaderId, contentUri, projection, whereClause, whereArgs, sortOrder);
            }
        }

    }

    /**
     * Carries the outcome from doInBackground to onPostExecute. errorMessage stays null on success
     * and otherwise holds a message or the exception text.
     */
    public class ExportResult {
        public String errorMessage;
    }

    /**
     * Writes every song from queryAllSongs to all_tracks.csv in the default export directory on a
     * background thread. onPreExecute and onPostExecute tell the host and post a notification on
     * the main thread. It reads appContext, trackHelper and tagHelper and writes exportPath and
     * exportFileName, which onPostExecute reads.
     */
    private class CsvExportTask extends AsyncTask<Void, Void, ShowAllTracksFragment.ExportResult> {

        @Override
        public ShowAllTracksFragment.ExportResult doInBackground(Void... voids) {
            ShowAllTracksFragment.ExportResult result = new ShowAllTracksFragment.ExportResult();
            // Without a context, nothing is written and errorMessage stays null.
            if (appContext != null) {
                Cursor cursor = trackHelper.queryAllSongs(appContext);
                // Get the columns to query
                int trackNameColumn = 0, artistColumn = 0, titleColumn = 0,  durationColumn = 0, yearColumn = 0, albumColumn = 0, trackColumn = 0, dataColumn = 0, composerColumn = 0, genreColumn = 0;
                // Every column index stays 0 when the cursor is null or empty.
                if (cursor != null && cursor.moveToFirst()) {
                    trackNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
                    trackColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK);
                    artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                    durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    yearColumn = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
                    titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    // GENRE is looked up on every version, but it is only read when SDK_INT is
                    // above 29.
                    genreColumn = cursor.getColumnIndex(MediaStore.Audio.Media.GENRE);
                    dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    composerColumn = cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
                }

                exportPath = (pathHelper.getDefaultPath(appContext, "m3u")).toString();
                File defaultPathFile = pathHelper.getDefaultPath(appContext, "m3u");
                // The directory is resolved to a DocumentFile so the file can be written through
                // the content resolver. A null result means that directory cannot be used, and
                // only the permissions message is returned.
                androidx.documentfile.provider.DocumentFile destinationDir = fileHelper.findDocumentFile(defaultPathFile, appContext);
                if (destinationDir == null) {
                    // No writable destination: report to the user
                    result.errorMessage = appContext.getString(R.string.setpermissions_defaults);
                } else {
                    String exportPlaylistFilename = "all_tracks.csv";
                    exportFileName = "/" + exportPlaylistFilename;
                    // If a file already exists with this name: delete the old file
                    androidx.documentfile.provider.DocumentFile existing = null;
                    existing = destinationDir.findFile(exportPlaylistFilename);
                    androidx.documentfile.provider.DocumentFile newFile = null;
                    // An existing export is deleted and a new file is created, so each export
                    // replaces the previous file instead of adding to it.
                    if (existing != null) {
                        existing.delete();
                        newFile = destinationDir.createFile("text/" + ".txt", exportPlaylistFilename);
                    } else {
                        newFile = destinationDir.createFile("text/" + ".txt", exportPlaylistFilename);
                    }
                    // Writing only starts when the new file exists and is writable; otherwise
                    // error_create_file is reported.
                    if (newFile != null && newFile.exists() && newFile.canWrite()) {
                        OutputStream outputStream = null;
                        OutputStreamWriter outputWriter = null;
                        try {
                            outputStream = appContext.getContentResolver().openOutputStream(newFile.getUri());
                            Charset utf8Charset = Charset.forName("UTF-8");
                            outputWriter = new OutputStreamWriter(outputStream, utf8Charset.newEncoder());
                            String header;
                            // Above API 29 a genre column follows album. The header and each row
                            // use the same test, so the columns line up.
                            if (Build.VERSION.SDK_INT>29) {
                                header = "path|trackno|track|artist|album|genre|composer|duration|year|rating|times_played\r\n";

                            } else {
                                header = "path|trackno|track|artist|album|composer|duration|year|rating|times_played\r\n";
                            }
                            outputWriter.append(header);
                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                            result.errorMessage = e.toString();
                        }
                        // Rating and play count are only looked up when the version check
                        // succeeds. A check that throws counts as unsupported, and both columns
                        // are then written as 0.
                        Boolean poweramp;
                        try {
                            poweramp = powerampHelper.isSupportedPowerampVersion(appContext);
                        } catch (Exception e) {
                            poweramp = false;
                            e.printStackTrace();
                        }
                        String dataPath;
                        String trackName;
                        String artist;
                        String duration;
                        String album;
                        String year;
                        String trackNo;
                        String entry;
                        String title;
                        String composer;
                        String genre = null;
                        int rating = 0;
                        int timesPlayed = 0;
                        cursor.moveToFirst();
                        // When the writer could not be opened, it is null and every row is
                        // skipped.
                        while (outputWriter != null && !cursor.isAfterLast()) {
                            title = cursor.getString(titleColumn);
                            trackNo = cursor.getString(trackColumn);
                            // Commas in the title, artist and album become "*". Each field is
                            // wrapped in quotes with "|" between fields, so on API 29 a row looks
                            // like "/m/a.mp3"|"3"|"Hi*
                            // there"|"Me"|"LP"|"X"|"215000"|"2001"|"0"|"0" followed by CRLF.
                            trackName = title.replace(",", "*");
                            artist = cursor.getString(artistColumn).replace(",", "*");
                            album = cursor.getString(trackNameColumn).replace(",", "*");
                            duration = cursor.getString(durationColumn);
                            year = cursor.getString(yearColumn);
                            dataPath = cursor.getString(dataColumn);
                            composer = cursor.getString(composerColumn);
                            if (Build.VERSION.SDK_INT>29) {
                                genre = cursor.getString(genreColumn);
                            }

                            if (poweramp && appContext != null) {
                                rating = tagHelper.getRating(appContext, dataPath);
                                timesPlayed = tagHelper.getTimesPlayed(appContext, dataPath);
                            }
                            if (Build.VERSION.SDK_INT>29) {
                                entry = "\"" + dataPath + "\"" + "|" + "\"" + trackNo + "\"" + "|" + "\"" + trackName + "\"" + "|" + "\"" + artist + "\"" + "|" + "\"" + album + "\"" + "|" + "\"" + genre + "\"" + "|" + "\"" + composer + "\"" + "|" + "\"" + duration + "\"" + "|" + "\"" + year + "\"" + "|" + "\"" + rating + "\"" + "|" + "\"" + timesPlayed + "\"" + "\r\n";

                            }
                            else {
                                entry = "\"" + dataPath + "\"" + "|" + "\"" + trackNo + "\"" + "|" + "\"" + trackName + "\"" + "|" + "\"" + artist + "\"" + "|" + "\"" + album + "\"" + "|" + "\"" + composer + "\"" + "|" + "\"" + duration + "\"" + "|" + "\"" + year + "\"" + "|" + "\"" + rating + "\"" + "|" + "\"" + timesPlayed + "\"" + "\r\n";

                            }
                            try {
                                // A failed write of one row is logged, and the loop moves on to
                                // the next row.
                                outputWriter.append(entry);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            cursor.moveToNext();
                        }
                        // close cursor
                        cursor.close();
                        try {
                            // Closing the writer flushes its buffered text into the stream before
                            // the stream is closed.
                            if (outputWriter != null) outputWriter.close();
                            if (outputStream != null) outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();

                        }
                    } else {
                        result.errorMessage = appContext.getString(R.string.error_create_file);
                    }
                }
                // Covers the paths without a destination or a writable file, where the cursor was
                // opened but not yet closed.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }

        @Override
        public void onPreExecute() {
            if (listener != null) {
                listener.onExportStarted();
            }
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(ShowAllTracksFragment.ExportResult result) {

            if (listener != null) {
                listener.onDataReady();
            }
            NotificationHelper noteHelper = new NotificationHelper(getContext());
            if (Build.VERSION.SDK_INT >= 26) {
                String message;
                if (result.errorMessage == null) {
                    message = appContext.getString(R.string.csvExportComplete);
                } else {
                    message = result.errorMessage;
                }
                Notification.Builder builder = noteHelper.
                        buildNotification(message, exportPath + exportFileName, null, R.drawable.app_icon, null);
                // Both branches post under id 12345, so the notification from a newer export
                // replaces an older one.
                noteHelper.getNotificationManager().notify(Integer.valueOf("12345"), builder.build());
                builder.build();
            } else {
                try {
                    // Below API 26 the system does not use the channel id passed here.
                    androidx.core.app.NotificationCompat.Builder noteBuilder = new androidx.core.app.NotificationCompat.Builder(appContext, "12345");
                    noteBuilder.setSmallIcon(R.drawable.app_icon);
                    if (result.errorMessage != null) {
                        noteBuilder.setContentTitle(result.errorMessage);
                    } else {
                        noteBuilder.setContentTitle(appContext.getString(R.string.csvExportComplete));
                    }
                    noteBuilder.setContentText(exportPath + exportFileName);
                    noteBuilder.setAutoCancel(true);
                    NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    notificationManager.notify(Integer.valueOf("12345"), noteBuilder.build());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

            }
            super.onPostExecute(result);
        }
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type. onExportStarted comes
     * from CsvExportTask.onPreExecute. onDataReady comes after bindCursor attaches a cursor and
     * again after each export finishes.
     */
    public interface ExportListener {
        void onDataReady();

        void onExportStarted();
    }


}
