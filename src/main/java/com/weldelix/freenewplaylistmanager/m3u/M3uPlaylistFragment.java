/*
 * Lists the .m3u and .m3u8 files in the app's default playlist folder in a list or grid
 * RecyclerView, and lets the user generate, deduplicate, delete and play them. Folder access goes
 * through DocumentFile lookups from StorageUtils; when a folder cannot be resolved, the file
 * picker activity is started instead. Loading is lazy: reloadPlaylists fills playlistNames,
 * refreshAdapter builds a new MainAdapter over it, and the loaded flag (cleared in onStop) decides
 * when that pair runs again. Generation and deduplication run as AsyncTasks that share the entries
 * buffer, and results reach the host activity through the PlaylistCallback it must implement.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.documentfile.provider.DocumentFile;

import com.weldelix.freenewplaylistmanager.FilePickerActivity;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.folders.browseLocalFoldersForM3uImportActivity;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class M3uPlaylistFragment extends Fragment  {
    /**
     * Set by the floating action button to the default m3u folder before the new-playlist dialog
     * opens; being static, it is shared by every instance of this fragment.
     */
    public static File currentFile;
    private static final get_Default_Path pathHelper = new get_Default_Path();
    private SharedPreferences preferences;
    private MainAdapter playlistAdapter;
    private IndexFastScrollRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * selectedName is the playlist the user last pressed or opened a menu for. The item listener
     * sets it, and the context menu header and the play action read it.
     */
    private String  logTag = "m3uPlaylistFragment", playlistFolder, viewMode, selectedName;
    private View rootView;
    /**
     * Holds the playlist file names in display order. It stays null until the first
     * reloadPlaylists call, and each adapter position indexes into it.
     */
    private List<String> playlistNames = null;
    /**
     * Shared line buffer. GeneratePlaylistTask fills it with track IDs and DedupeTask fills it
     * with file lines, so both clear it before use.
     */
    ArrayList<String> entries = new ArrayList<>();
    private ArrayList<Boolean> selections =  new ArrayList<>();
    private DedupeTask dedupeTask;
    private CheckBox selectAllBox;
    int sdkVersion;
    private GeneratePlaylistTask generateTask;
    private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
    private final PlaylistManager playlistFiles = new PlaylistManager();
    private final StorageUtils documentFinder = new StorageUtils();
    private final MediaStoreQueries trackQuery = new MediaStoreQueries();
    private final AlbumQueries albumQuery = new AlbumQueries();
    private ItemSpacingDecoration itemDecoration;
    private FloatingActionButton fab;
    private ImageButton listModeButton, gridModeButton;
    private SwipeRefreshLayout swipeRefresh;
    private MainAdapter.MainListener itemListener;
    private PlaylistCallback callback;
    /**
     * selectedPosition pairs with selectedName for the context menu actions. columnCount is the
     * grid span worked out in updateColumnCount and is 1 in list mode.
     */
    private int selectedPosition,columnCount = 1;
    /**
     * True once refreshAdapter has bound fresh data. onStop resets it so the next visibility
     * change or view creation reloads the folder.
     */
    private boolean loaded = false;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt on every open, because the header must show whichever playlist was
        // long-pressed last.
        menu.clear();

        menu.setHeaderTitle(selectedName);
        // The labels array and the values array are parallel. Each value is parsed as an integer
        // and becomes the item ID that onContextItemSelected switches on (10, 20 or 30), so both
        // arrays must have the same length and the values must be numeric.
        final String[] menuitems = getResources().getStringArray(R.array.m3u_context_menu);
        final String[] menuitems_values = getResources().getStringArray(R.array.m3u_context_menu_values);

        for (int i = 0; i < menuitems.length; i++) {
            menu.add(0, Integer.parseInt(menuitems_values[i]), i, menuitems[i]);
        }

        super.onCreateContextMenu(menu, v, menuInfo);

    }

    /**
     * Converts density-independent pixels to rounded device pixels, e.g. 15 dp on a screen with
     * density 2.0 gives 30 px.
     */
    private int dpToPixels(int dp) {
        return (int) Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Result passed from a background task to onPostExecute. A null errorMessage means success;
     * playlistName carries the base name the task worked on.
     */
    public class TaskResult {
        public String errorMessage;
        public String playlistName;
    }


    /**
     * Rebuilds playlistNames from the folder's document listing. It keeps only names ending in
     * ".m3u" or ".m3u8" (case-sensitive) that do not start with "smb_", and skips directories. If
     * the folder has no DocumentFile, the list stays empty and the file picker is started.
     */
    private void loadPlaylists(final String playlistFolder) throws IOException {
        File directoryFile = new File(playlistFolder);
        playlistNames = new ArrayList<>();
        DocumentFile plf = documentFinder.findDocumentFile(directoryFile, getContext());

        if (plf != null) {
            DocumentFile[] files = plf.listFiles();
            if (files != null) {
               for (int i = 0; i < files.length; i++) {
                    DocumentFile file = files[i];
                    if (file.isDirectory()) {
                        file.canRead();
                    } else {
                       // An exception on one file, for example a null name, is logged and the scan
                       // continues with the next entry.
                       try {
                            String m3uFilename = file.getName();
                            if (!m3uFilename.startsWith("smb_") && (m3uFilename.endsWith(".m3u") || m3uFilename.endsWith(".m3u8"))) {
                                playlistNames.add(m3uFilename);
                            }
                       } catch (Exception e) {
                            e.printStackTrace();
                       }
                    }
                }

                // Case-insensitive sort, so "abc.m3u" and "Abd.m3u" sort next to each other
                // instead of splitting upper- and lower-case names apart.
                Collections.sort(playlistNames, new Comparator<String>() {
                    public int compare(String one, String other) {
                        return one.compareToIgnoreCase(other);
                    }
                });

            }
        } else {
            Intent intentExact = new Intent(getContext(), FilePickerActivity.class);
            startActivity(intentExact);
        }

    }

    /**
     * Builds a random playlist. params[0] selects album or track mode and params[1] is the
     * playlist name. The gathered media IDs are written through PlaylistManager.writeM3uFile.
     */
    private class GeneratePlaylistTask extends AsyncTask<String, Void, TaskResult> {


        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            // Reloads the folder and rebinds the adapter whether or not generation succeeded, so
            // the list matches what is on disk.
            reloadPlaylists();
            refreshAdapter();
            if (result.errorMessage == null) {
                // The detail container only exists in the two-pane layout. There, a successful run
                // opens the new file, with the extension chosen by the UTF-8 preference, e.g.
                // "Mix" becomes "Mix.m3u8" when that preference is on.
                final View detailContainter = getActivity().findViewById(R.id.detailContainer);
                if (detailContainter != null) {
                    Bundle args = new Bundle();
                    args.putString("fullpath", playlistFolder);
                    args.putCharSequence("m3uPlaylistName",result.playlistName + (preferences.getBoolean(getString(R.string.Utf8), false) ? ".m3u8" : ".m3u"));
                    callback.showDetail2(args);
                }

            } else {
                showSnackbar(result.errorMessage);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.showProgress();
            }
        }


        @Override
        protected M3uPlaylistFragment.TaskResult doInBackground(String... params) {
            String mode = params[0];
            String playlistName = params[1];
            TaskResult myResult = new TaskResult();
            Cursor playlistCursor = null;
            int maxQNoItems_Str = 0;
            myResult.playlistName = playlistName;
            myResult.errorMessage = null;
            String result = null;

            try {
                if (mode.equals(getString(R.string.album_mode))) {
                    playlistCursor = albumQuery.queryRecentlyModifiedAlbums(getActivity());
                    maxQNoItems_Str = Integer.parseInt(preferences.getString(getString(R.string.qmaxno_albums), getString(R.string.maxQno_albums_default)));
                } else if (mode.equals(getString(R.string.track_mode))) {
                    playlistCursor = trackQuery.querySongsWithData(getActivity(), null, null);
                    maxQNoItems_Str = Integer.parseInt(preferences.getString(getString(R.string.qmaxno_tracks), getString(R.string.maxQno_tracks_default)));
                } else playlistCursor = null;

                int listlength = 0;
                try {
                    listlength = playlistCursor.getCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (listlength != 0) {
                    int listcount = 0;
                    // Caps the number of picks at the number of cursor rows, e.g. 30 rows with a
                    // limit of 50 gives 30 iterations. Because the loop is do-while, it runs at
                    // least once whenever the cursor has rows.
                    if (listlength < maxQNoItems_Str) {
                        maxQNoItems_Str = listlength;
                    }
                    entries.clear();
                    do {
                        listcount++;
                        // Each pass picks one random row. In track mode the ID is added directly;
                        // in album mode it is expanded into that album's track IDs, so an album
                        // pick can add many entries.
                        String newID = buildPlaylistEntry(playlistCursor, mode);

                        if (mode.equals(getContext().getString(R.string.track_mode))) {
                            entries.add(newID);
                        } else {
                            List<String> playlistEntries = new ArrayList<>();
                            playlistEntries = playlistFiles.getAlbumTrackIds(getActivity(), newID);
                            for (int i = 0; i < playlistEntries.size(); i++)
                                entries.add(playlistEntries.get(i));
                        }
                    } while (listcount <= maxQNoItems_Str - 1);
                    playlistCursor.close();
                } else {
                    // Nothing to draw from. Any playlist already registered under this name is
                    // deleted before returning the error.
                    myResult.errorMessage = getString(R.string.none_found);
                    playlistFiles.deletePlaylistByName(getActivity(), playlistName);
                    return myResult;
                }

                try {
                    // writeM3uFile returns null on success or an error text. On error the
                    // registered playlist is removed and the text is both returned and shown in a
                    // dialog.
                    result = playlistFiles.writeM3uFile(getActivity(), entries, playlistName);
                    if (result != null) {
                        myResult.errorMessage = result;
                        playlistFiles.deletePlaylistByName(getActivity(), playlistName);
                        showMessageBox(getString(R.string.attention), result);
                    }

                } catch (Exception e) {
                    myResult.errorMessage = e.getMessage() + "\n" + result;
                    showSnackbar(e.getMessage() + "\n" + result);
                    e.printStackTrace();
                }


            }
            catch (Exception e)
            {
                e.printStackTrace();
                myResult.errorMessage = e.getMessage();
                playlistFiles.deletePlaylistByName(getActivity(), playlistName);
            }
            finally
            {
                // The normal path closes the cursor after the loop. This also closes it when an
                // exception leaves the loop early, and the isClosed check avoids a second close.
                if (playlistCursor != null && !playlistCursor.isClosed()) {
                    playlistCursor.close();
                }
            }
            return myResult;
        }
    }

    /**
     * Shows a SimpleMessageDialog through the parent fragment manager. The title and message go in
     * the "Title" and "Message" arguments, and the dialog uses the tag "messageBox".
     */
    private void showMessageBox(String title, String message) {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putString("Title", title);
        fragmentBundle.putString("Message", message);
        androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
        SimpleMessageDialog dialog = new SimpleMessageDialog();
        dialog.setArguments(fragmentBundle);
        dialog.show(fm, "messageBox");

    }

    /**
     * Starts the file picker when the folder has no DocumentFile, then returns true in every case,
     * so the caller goes on to the name dialog either way.
     */
    private boolean ensureFileOrPickFolder(File folder, Integer operation) {
        DocumentFile plf = documentFinder.findDocumentFile(folder, getContext());

        if (plf == null) {
            final Intent intentExact = new Intent(getContext(), FilePickerActivity.class);
            startActivity(intentExact);
        }

        return true;

    }


    /**
     * Removes repeated lines from one playlist file. params[0] is the file name inside
     * playlistFolder. The file is read into entries, deduplicated in memory, and then rewritten
     * under the same name.
     */
    private class DedupeTask extends AsyncTask<String, Void, TaskResult> {

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            // On success, every tick is cleared so the deduplicated playlists no longer show as
            // selected.
            if (result.errorMessage  == null) {
                playlistAdapter.selectAll(false);
             }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }



        @Override
        protected M3uPlaylistFragment.TaskResult doInBackground(String... params) {
             String filenameOrPathOnSDcard = params[0];
            int i;
            BufferedReader reader = null;
            File currentFile = new File(playlistFolder);
            OutputStream outputStream = null;

            TaskResult taskResult = new M3uPlaylistFragment.TaskResult();
            taskResult.playlistName = filenameOrPathOnSDcard;
            DocumentFile playlistFileSource = null;
            DocumentFile playlistFileTarget = null;
            taskResult.errorMessage = null;


            DocumentFile plf = documentFinder.findDocumentFile(currentFile, getContext());

            if (plf != null) {
                // If the folder or the file cannot be found, both stay unresolved and the task
                // returns with no error and no change on disk.
                playlistFileSource = plf.findFile(filenameOrPathOnSDcard);
                if (playlistFileSource != null) {
                    try {
                        InputStream inputStream = getContext().getContentResolver().openInputStream(playlistFileSource.getUri());
                        // Lines are read as UTF-8 without their line endings, which the writer
                        // below adds back as "\n".
                        reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        String checkLine;
                        entries.clear();
                        while ((checkLine = reader.readLine()) != null) {
                            Log.i("TAG", checkLine);
                            entries.add(checkLine);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        taskResult.errorMessage = e.toString();
                        return taskResult;
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
            if (playlistFileSource != null) {
                try {
                    // now perform deduping
                    for (i = 0; i <= entries.size() - 1; i++) {
                        String EntryToCheck = entries.get(i);
                        int firstOccurenceIndex = i;
                        int secondOccurenceIndex = entries.lastIndexOf(EntryToCheck);
                        while ((secondOccurenceIndex > firstOccurenceIndex)&&(!(EntryToCheck.startsWith("#")))) {
                            entries.remove(secondOccurenceIndex);
                            secondOccurenceIndex = entries.lastIndexOf(EntryToCheck);
                        }

                    }

                    // The source is deleted and a new document with the same name is created, so
                    // the output starts from an empty file. The "wa" mode then appends to that
                    // empty file.
                    playlistFileSource.delete();
                    playlistFileTarget = plf.createFile("*/txt", filenameOrPathOnSDcard);
                    i = 0;
                    OutputStreamWriter out = null;
                    try
                    {

                        outputStream = getContext().getContentResolver().openOutputStream(playlistFileTarget.getUri(), "wa");

                        out = new OutputStreamWriter(outputStream, Charset.forName("UTF-8").newEncoder());
                        // Writes every remaining line followed by "\n", including comment lines,
                        // in their original order.
                        while (i <= entries.size()-1) {
                            out.append(entries.get(i)+ "\n");
                            i++;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        taskResult.errorMessage = e.toString();
                    }
                    finally {
                        if (out != null) out.close();
                        if (outputStream != null) outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    taskResult.errorMessage  = e.getMessage();
                }

             }
            return taskResult;
        }
    }


    /**
     * Shows a short Snackbar (duration 0 is LENGTH_SHORT) on this fragment's root view, so the
     * view must exist when it is called.
     */
    private void showSnackbar(String messageText) {

        Snackbar snackbar = Snackbar
                .make(getView(), messageText, 0);

        snackbar.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host activity that does not implement PlaylistCallback makes this cast throw a
        // ClassCastException while the fragment attaches.
        if (context instanceof Activity){
            this.callback =(PlaylistCallback) context;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to every fragment in turn. Only the fragment the
        // user can see handles them, and the others pass them on.
        if (!getUserVisibleHint()) {
            return super.onContextItemSelected(item);
        }
        switch(item.getItemId()) {
            case 10: // toggle selection
                playlistAdapter.toggleChecked(selectedPosition);
                break;
            case 20: // delete playlist
                // Only the long-pressed playlist is ticked, so it is the one removed.
                playlistAdapter.selectAll(false);
                playlistAdapter.toggleChecked(selectedPosition);
                removeSelectedPlaylists();
                final View detailContainter = getActivity().findViewById(R.id.detailContainer);
                if (detailContainter != null) {
                    callback.showDetail2(null);
                }
                break;
            case 30: // play
                playPlaylist(selectedName);
                break;


        }
        // Returning true consumes the event, even for IDs not matched above.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The folder path is fixed when the fragment is created. Every later load, delete and
        // deduplication works relative to it.
        playlistFolder = pathHelper.getDefaultPath(getContext(), "m3u").toString();
        preferences = getContext().getSharedPreferences(getString(R.string.preferences),Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recycler_for_playlist_fragment, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any menu items left by other fragments before delegating.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Starts one DedupeTask per ticked row, last to first. execute() queues tasks on AsyncTask's
     * serial executor, so they run one after another while sharing entries.
     */
    public void startDedupe() {
        ArrayList<Boolean> selections = new ArrayList<>();
        selections = playlistAdapter.getChecked();

        for (int i = playlistAdapter.getItemCount(); i > 0; i--) {
            if (selections.get(i - 1)) {
                try {
                    String filename = playlistNames.get(i - 1);
                    dedupeTask = new DedupeTask();
                    dedupeTask.execute(filename);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    @Override
    public void onDestroy() {
        callback = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    /**
     * Must be implemented by the host activity. showProgress is called before loading or
     * generating, onDataLoaded after the adapter is rebound, and showDetail2 opens a playlist's
     * contents, or clears the detail pane when given null.
     */
    public interface PlaylistCallback {
        void onDataLoaded();
        void showProgress();
        void showDetail2(Bundle args);
    }



    /**
     * Deletes every ticked playlist, both its MediaStore entry (only when lookupPlaylistId finds a
     * non-zero ID) and its file. The loop runs from the last index down, so removing entry i-1
     * from playlistNames never shifts an index still to be visited.
     */
    public void removeSelectedPlaylists() {
        String filename;

        ArrayList<Boolean> selections = new ArrayList<>();
        selections = playlistAdapter.getChecked();

        for (int i = playlistAdapter.getItemCount(); i > 0; i--) {
            if (selections.get(i - 1)) {

                filename = playlistNames.get(i - 1);

                long playlistId = playlistFiles.lookupPlaylistId(getActivity(), filename);

                if (playlistId != 0) {
                    playlistFiles.deletePlaylistByName(getActivity(), filename);
                }
                // The file is resolved by its full path. If no DocumentFile is found, only the
                // in-memory list entry is removed and the file stays on disk.
                File playlistFile = new File(playlistFolder + "/" + filename);
                DocumentFile plf  = documentFinder.findDocumentFile(playlistFile, getActivity());
                if (plf != null) {
                    try {
                        plf.delete();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                playlistNames.remove(i - 1);
            }

        }

        // The grid is recomputed and the list reloaded from disk, so the view reflects what was
        // actually deleted. Unticking the select-all box keeps it in step with the new, unticked
        // adapter.
        updateColumnCount();
        reloadPlaylists();
        refreshAdapter();
        selectAllBox.setChecked(false);
    }

    /**
     * Asks for confirmation before ticking every row and reusing removeSelectedPlaylists. The
     * context parameter is not read; the dialog is built on the fragment's activity.
     */
    public void confirmRemoveAll(final Context context) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_simple);
        dialog.setTitle(getString(R.string.playlists_remove_all));

        TextView textView = (TextView) dialog.findViewById(R.id.commentText);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(getString(R.string.playlists_remove_all));
        textView.setText(getString(R.string.playlists_remove));

        Button okbutton = (Button) dialog.findViewById(R.id.okbutton);
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistAdapter.selectAll(true);
                removeSelectedPlaylists();
                dialog.dismiss();
            }
        });

        Button cancelbutton = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Returns one random ID from the cursor: an album ID in album mode or a media ID in track
     * mode. Any other mode returns null.
     */
    String buildPlaylistEntry(Cursor cursor, String mode) {

        String newID = null;
        String mediaId = null;

        if (mode.equals(getActivity().getString(R.string.album_mode))) {
            newID = albumQuery.getRandomAlbumId(cursor);
        }

        if (mode.equals(getActivity().getString(R.string.track_mode))) {
            mediaId = trackQuery.getRandomId(cursor);
            newID = mediaId;
        }

        return newID;
    }


    /**
     * The column count needs the RecyclerView's measured width, so it is computed in a one-shot
     * global layout listener rather than right away.
     */
    public void updateColumnCount()
    {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // While getActivity() returns null the listener stays registered and tries again on
                        // the next layout pass.
                        if(getActivity() != null) {
                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int gridWidth = recyclerView.getMeasuredWidth();
                            float columnWidth = 0;
                            try {
                                columnWidth = getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);
                            } catch (Resources.NotFoundException e1) {
                                e1.printStackTrace();
                            }
                            if (viewMode.equals("grid")) {
                                try {
                                    // In grid mode, each column takes the cover width plus 15 px
                                    // of spacing. Example: a 1080 px width with 200 px covers
                                    // gives floor(1080 / 215) = 5 columns.
                                    columnCount = (int) Math.floor(gridWidth / (columnWidth + 15));
                                } catch (Exception e) {
                                    columnCount = 1;
                                }
                            } else columnCount = 1;
                            // A view narrower than one column gives 0, which is raised to 1 so the
                            // span count stays valid.
                            if (columnCount == 0) columnCount = 1;

                            // The previous spacing decoration is removed before the new one is
                            // added, so spacing is not applied twice after a mode switch.
                            if (recyclerView.getItemDecorationCount() != 0) {
                                recyclerView.invalidateItemDecorations();
                                recyclerView.removeItemDecoration(itemDecoration);
                            }

                            recyclerView.stopScroll();
                            // The decoration gets the same column count as the layout manager,
                            // with 15 dp of spacing, so item gaps match the span count set next.
                            itemDecoration = new ItemSpacingDecoration(columnCount, dpToPixels(15),
                                    true);
                            recyclerView.addItemDecoration(itemDecoration);
                            layoutManager.setSpanCount(columnCount);
                            layoutManager.requestLayout();
                        }
                    }
                });
    }


    /**
     * Shows progress and rescans the folder when it exists on the file system. Otherwise it starts
     * the file picker and leaves playlistNames as it was.
     */
    public void reloadPlaylists() 
    {
        if (callback != null) {
            callback.showProgress();
        }
        File mf = new File(playlistFolder);
        if (mf.exists()) {
            try {
                loadPlaylists(playlistFolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Intent intentExact = new Intent(getContext(), FilePickerActivity.class);
            startActivity(intentExact);
        }
    }

    public void refreshAdapter() {
        // A new adapter is built on every refresh. resetChecked sizes the tick list to the item
        // count, so all earlier selections are dropped.
        playlistAdapter = new MainAdapter(getActivity(), playlistNames , itemListener);
        recyclerView.setAdapter(playlistAdapter);
        playlistAdapter.resetChecked(playlistAdapter.getItemCount());
        selections = playlistAdapter.getChecked();
        playlistAdapter.setLayoutStyle(viewMode);
        // Stops the swipe-refresh spinner and marks the data as loaded before telling the host, so
        // a reload started by a pull ends here too.
        swipeRefresh.setRefreshing(false);
        loaded = true;
        if (callback != null) {
            callback.onDataLoaded();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // As with context menus, only the visible fragment acts on shared options-menu items.
        if (!getUserVisibleHint()) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.smb_dedupe:
                startDedupe();
                break;
            case R.id.m3u_delete_playlists:
                if (playlistAdapter.getItemCount() <= 0) break;
                // The dialog is non-blocking, so the detail pane is cleared as soon as the dialog
                // opens, before the user confirms or cancels.
                confirmRemoveAll(getActivity());
                final View detailContainter = getActivity().findViewById(R.id.detailContainer);
                if (detailContainter != null) {
                    callback.showDetail2(null);
                }
                break;
            case R.id.import_foreign_m3u:
                Intent intent = new Intent(getActivity(), browseLocalFoldersForM3uImportActivity.class);
                startActivity(intent);
                break;
            case R.id.delete_playlist:
                ArrayList<Boolean> selections = new ArrayList<>();
                selections = playlistAdapter.getChecked();
                if (selections.contains(true)) {
                    removeSelectedPlaylists();
                    final View detailContainer = getActivity().findViewById(R.id.detailContainer);
                    if (detailContainer != null) {
                        callback.showDetail2(null);
                    }
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }

                break;
            case R.id.select_all_playlists:
                // Acts as a toggle: if any row is ticked, all ticks are cleared; otherwise every
                // row is ticked. The header box is set to match.
                if (playlistAdapter.getChecked().contains(Boolean.valueOf(true))) {
                    playlistAdapter.selectAll(false);
                    selectAllBox.setChecked(false);
                } else {
                    playlistAdapter.selectAll(true);
                    selectAllBox.setChecked(true);
                }
                break;
            case android.R.id.home:
                // getActivity() is used as a FragmentActivity here, since
                // getSupportFragmentManager is called on it.
                getActivity().getSupportFragmentManager().popBackStack();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks a media player to play the named playlist through a play-from-search intent with
     * playlist focus. A null or empty name does nothing.
     */
    public void playPlaylist(String playlistName) {
        if (playlistName != null && playlistName.length() > 0) {
            Intent playListIntent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);

            playListIntent.putExtra(
                    MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE);
            playListIntent.putExtra(MediaStore.EXTRA_MEDIA_PLAYLIST,
                    playlistName);
            playListIntent.putExtra(MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE,
                    MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE);
            playListIntent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, "playlist");
            playListIntent.putExtra(SearchManager.QUERY, playlistName);
            PackageManager packageManager = getActivity().getPackageManager();
            // The resolveActivity check avoids an ActivityNotFoundException when no installed app
            // handles the intent; the user gets a message instead.
            if (playListIntent.resolveActivity(packageManager) != null) {
                startActivity(playListIntent);
            } else {
                showMessageBox(getString(R.string.attention), getString(R.string.unhandled_action));
            }
        }

    }

    /**
     * Prefills the name field with the next free name in the default folder, with the text
     * selected so typing replaces it. The qPlaylistName parameter is not read.
     */
    public void showNewPlaylistDialog(final String qPlaylistName) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(getString(R.string.generate_new_playlist));

        final TextView textView = (TextView) dialog.findViewById(R.id.commentText);
        final TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(getString(R.string.generate_new_playlist) + " " + getString(R.string.m3u));
        textView.setText(getString(R.string.new_playlist_name));
        final EditText nameField = (EditText) dialog.findViewById(R.id.editText);
        String playlistFolder = pathHelper.getDefaultPath(getContext(), "m3u").toString();
        String nextPlaylistFilename = playlistFiles.nextAvailablePlaylistName(getContext(), playlistFolder);
        nameField.setText(nextPlaylistFilename);
        nameField.selectAll();

        final Button okbutton = (Button) dialog.findViewById(R.id.okbutton);

        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPlaylistName = nameField.getText().toString();
                dialog.dismiss();
                // An empty name dismisses the dialog without generating anything.
                if (newPlaylistName.length() == 0) return;
                // The saved random-selection option becomes the task's mode argument and must
                // match one of the album or track mode strings.
                String selectedMediaTypeTitle = preferences.getString(getString(R.string.selected_random_option), getString(R.string.selection_default));
                generateTask = new GeneratePlaylistTask();
                generateTask.execute(selectedMediaTypeTitle,newPlaylistName);
            }
        });

        Button cancelbutton = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Uses either a saved colour or the "shadow_left" drawable as the layout background.
     */
    public void applyBackground() {
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.mainlayout);

        if (preferences.getBoolean(getString(R.string.background_new_selected), false)) {
            String myBackgroundString = preferences.getString(getContext().getString(R.string.new_background_selected), getContext().getString(R.string.background_colour_default));
            long longvalue = 0L;
            try { // avoid crash on empty field
                // The colour is stored as decimal text. The cast to int keeps the low 32 bits, so
                // ARGB values above Integer.MAX_VALUE still work, e.g. 4294967295 becomes -1
                // (0xFFFFFFFF). Text that fails to parse leaves 0, which is a transparent
                // background.
                longvalue = Long.parseLong(myBackgroundString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int myBackgroundColour = (int) longvalue;
            if (layout != null) {
                layout.setBackgroundColor((myBackgroundColour));
            }

        } else { // show shadow
            // The drawable is looked up by name, and getIdentifier returns 0 when no drawable has
            // that name.
            int drawableId = getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (layout != null) {
                layout.setBackgroundResource(drawableId);
            }
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may call this before the fragment is attached. Loading then waits for
        // onViewCreated.
        if (!isAdded()) return;
        if (!loaded) {
            reloadPlaylists();
            refreshAdapter();
        }
        if (!isVisibleToUser) {
            try {
                final View detailContainer = getActivity().findViewById(R.id.detailContainer);
                if (detailContainer != null) {
                    callback.showDetail2(null);
                }
            } catch (Exception e){ /* ignored */ }
            // Unticking the select-all box runs its listener, which also clears every row tick in
            // the adapter.
            selectAllBox.setChecked(false);
        }
    }




    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forces a fresh load the next time the fragment becomes visible or its view is created,
        // so file changes made elsewhere are picked up.
        loaded = false;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //set recyclerview
        recyclerView = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setIndexBarVisibility(false);
        recyclerView.stopScroll();

        //set listener object
        itemListener = new MainAdapter.MainListener() {

            @Override
            public void onMenuClick(int pos) {
                // Records which row's menu was opened, so the context menu actions apply to it.
                selectedName = playlistNames.get(pos);
                selectedPosition = pos;

            }

            @Override
            public void onItemLongClick(int pos) {
                // A long press records the row, opens its contents in the two-pane layout, then
                // opens the context menu registered at the end of onViewCreated.
                selectedName = playlistNames.get(pos);
                selectedPosition = pos;
                Bundle args = new Bundle();
                args.putString("fullpath",playlistFolder);
                args.putString("m3uPlaylistName",playlistNames.get(pos));
                final View detailContainer = getActivity().findViewById(R.id.detailContainer);
                if (detailContainer != null) {
                    callback.showDetail2(args);
                }

                recyclerView.showContextMenu();
            }

            @Override
            public void onItemClick(int pos) {
                selectedName = playlistNames.get(pos);
                // show file contents
                Bundle contents = new Bundle();
                contents.putString("fullpath",playlistFolder);
                contents.putString("m3uPlaylistName",playlistNames.get(pos));
                // Unlike the long press, a tap calls showDetail2 even without a detail container
                // and leaves it to the host to display the contents.
                callback.showDetail2(contents);


            }
        };

        // Before the first load playlistAdapter can still be null; refreshAdapter later sets a
        // real adapter.
        recyclerView.setAdapter(playlistAdapter);
        recyclerView.setHasFixedSize(true);

        viewMode = selectionPrefs.getM3uPlaylistLayout(getActivity());

        // The grid starts with one column until updateColumnCount measures the view.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.getItemAnimator().setChangeDuration(500);

        updateColumnCount();
        if (!loaded) {
            // The folder is only read when this page is visible; hidden pages load later in
            // setUserVisibleHint.
            if (getUserVisibleHint()) reloadPlaylists();
        }
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // refreshAdapter stops the swipe spinner, so it can only run after swipeRefresh is
        // assigned just above.
        if (!loaded && getUserVisibleHint()) refreshAdapter();


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fab.show();
                reloadPlaylists();
                refreshAdapter();
            }
        });


        selectAllBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter can be null before the first load, so the tick-all action is skipped
                // then.
                if (playlistAdapter != null)
                    playlistAdapter.selectAll(isChecked);
            }
        });

        listModeButton = (ImageButton) rootView.findViewById(R.id.menu_list);
        listModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching layout saves the choice and recomputes columns. The current adapter is
                // reattached when data is loaded, otherwise the folder is reloaded.
                viewMode = "list";
                selectAllBox.setChecked(false);
                selectionPrefs.setM3uPlaylistLayout(getActivity(), viewMode);
                recyclerView.getItemAnimator().setChangeDuration(500);
                updateColumnCount();
                if (!loaded) {
                    reloadPlaylists();
                    refreshAdapter();
                } else {
                    recyclerView.setAdapter(playlistAdapter);
                }
                if (playlistAdapter != null) {
                    playlistAdapter.setLayoutStyle(viewMode);
                }
            }
        });

        gridModeButton = (ImageButton) rootView.findViewById(R.id.menu_grid);
        gridModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMode = "grid";
                selectAllBox.setChecked(false);
                selectionPrefs.setM3uPlaylistLayout(getActivity(), viewMode);
                recyclerView.getItemAnimator().setChangeDuration(500);
                updateColumnCount();
                if (!loaded) {

                    reloadPlaylists();
                    refreshAdapter();
                } else {
                    recyclerView.setAdapter(playlistAdapter);
                }
                if (playlistAdapter != null) {
                    playlistAdapter.setLayoutStyle(viewMode);
                }
            }
        });

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The floating action button creates a new playlist, and only when the default m3u
                // folder exists on disk.
                currentFile = pathHelper.getDefaultPath(getContext(), "m3u");
                if (currentFile.exists()) {
                    if (ensureFileOrPickFolder(currentFile, 10)) {
                        String qPlaylistName = preferences.getString(getString(R.string.qPlaylist_name), getString(R.string.new_playlist_name_qtemplate));
                        showNewPlaylistDialog(qPlaylistName);
                    }
                }
            }
        });
        fab.show();

        setHasOptionsMenu(true);
        AdView mAdView = (AdView) getView().findViewById(R.id.advert_view);
        if (mAdView != null) {
            // The ad request is skipped when the layout hides the ad view.
            if (mAdView.getVisibility() == View.GONE) {
                // advert hidden
            } else {
                mAdView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
            }
        }

        // Registering the list makes recyclerView.showContextMenu() call onCreateContextMenu.
        registerForContextMenu(recyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The default here is true, but applyBackground reads the same key with a default of
        // false. With no saved value, applyBackground therefore runs and takes the shadow branch.
        if (preferences.getBoolean(getString(R.string.background_new_selected), true)) {

            applyBackground();

        }

        sdkVersion = Build.VERSION.SDK_INT;
        super.onActivityCreated(savedInstanceState);

    }


}
