/*
 * Shows the tracks of one MediaStore playlist in a list or grid under a backdrop image. The user
 * can check rows and then add them to another playlist, edit their tags, remove them from the
 * playlist, give them the lowest play orders or delete their files. A CursorQueryViewModel
 * delivers the members cursor, sorted by play order, to onCursorLoaded, which rebuilds the
 * adapter, drag helper and layout each time and then notifies the host activity through Callbacks.
 * Each bulk action matches the adapter's per-row checked flags to cursor rows by index, writes
 * through the repository helpers and calls updateQuery, so a fresh cursor replaces the list.
 * selectedIds is shared state: loadSelectedIds fills it with every row's audio id, while
 * collectCheckedIds replaces it with only the checked ids just before a dialog or editor receives
 * it.
 */
package com.weldelix.freenewplaylistmanager.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.weldelix.freenewplaylistmanager.PlaySongDialog;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.dialogs.Id3TagEditorFragment;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.libraries.FilePathResolver;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.libraries.ViewHolderBinder;
import com.weldelix.freenewplaylistmanager.libraries.ItemTouchCallback;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryFactory;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryViewModel;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class PlaylistDetailFragment extends Fragment implements ViewHolderBinder {

    //main view
    private View rootView;

    /**
     * Replaced on every cursor load, and the old one is detached first so only one drag handler is
     * attached to the list; dragStartListener starts drags through whichever instance is current.
     */
    private ItemTouchHelper itemTouchHelper;

    //recycler view
    private IndexFastScrollRecyclerView recyclerView;

    /**
     * Only the manager matching viewMode is created, by setupLayoutManager, so the layout listener
     * uses the linear one in list mode and the grid one in grid mode.
     */
    private LinearLayoutManager linearLayoutManager;

    private GridLayoutManager gridLayoutManager;

    /**
     * Number of grid columns, recomputed from the measured list width on each layout pass; always
     * 1 in list mode, and used to build the spacing decoration.
     */
    private int spanCount = 1;


    //database repository
    private SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
    /**
     * Supplies playlist names, album art URIs and the play-order and member-removal writes used
     * below.
     */
    private PlaylistManager playlistRepository = new PlaylistManager();

    private AlbumQueries trackQueries = new AlbumQueries();

    private PowerampLibraryHelper playlistMembership = new PowerampLibraryHelper();

    private MediaStoreQueries trackFileMethods = new MediaStoreQueries();

    private final MediaUris playlistUriMethods = new MediaUris();

    //preferences
    private SharedPreferences preferences;

    //view mode: grid or list
    private String viewMode;

    //checkbox on main screen
    private CheckBox mainCheckBox;

    //action buttons on main screen
    private ImageButton listViewButton;
    private ImageButton gridViewButton;

    //position of the item last acted on
    private int selectedPosition;
    /**
     * Built with no cursor in onViewCreated and rebuilt around each new cursor in onCursorLoaded;
     * its checked flags are indexed by cursor position.
     */
    private PlaylistDetailsAdapter adapter;

    //track selection listener
    private PlaylistDetailsAdapter.ItemActionListener trackListener;

    /**
     * Handed to each adapter so a drag handle can start a drag through the current
     * itemTouchHelper.
     */
    private ViewHolderBinder dragStartListener;
    /**
     * The decoration currently added to the list, kept so the layout listener can remove it before
     * adding one sized for the new span count.
     */
    private ItemSpacingDecoration itemDecoration;

    //track list as shown in main screen
    private ArrayList<String> selectedIds = new ArrayList<>();

    //flag to determine that the user is changing the database
    //initiated from this screen
    //to avoid double screen action when the db changes
    boolean updatingTracks = false;

    /**
     * Filled in onCreate from getAlbumIds; updateBackdrop picks one entry at random when no image
     * is stored for this playlist.
     */
    private ArrayList<Long> randomTrackIds = new ArrayList<>();

    /**
     * Given only to the view model factory; every query this fragment requests passes playlistId
     * instead.
     */
    private Long defaultPlaylistId = 99L;

    /**
     * Key under which the picked backdrop image path is stored; stays null when the playlist id
     * argument can't be read.
     */
    private String playlistName = null;

    private ImageView backdropView;
    private TextView albumNameView;

    //playlist being shown in this fragment
    private Long playlistId;
    /**
     * Members URI for playlistId, built in onCreate and passed to every query.
     */
    private Uri playlistUri;

    //audio id of selected track
    private Long selectedAudioId;

    /**
     * Query parts built in onCreate; selection and selectionArgs are never assigned, so every
     * query passes them as null.
     */
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortColumn;

    private CursorQueryViewModel viewModel;

    /**
     * Only a cursor that has at least one row reaches onCursorLoaded; moveToFirst also leaves it
     * on row 0. An empty or null result leaves the list as it was.
     */
    private Observer<Cursor> cursorObserver = new Observer<Cursor>() {
        @Override
        public void onChanged(Cursor cursor) {
            if(cursor != null && cursor.moveToFirst()){
                onCursorLoaded(cursor);
            }
        }
    };

    // this method reads the track listed in the recyclerview
    // stores it in a list
    // then passes this to the add to playlist dialog if there are checked items
    // If there are none show a message
    private void addCheckedToPlaylist() {
        if (hasCheckedItems()) {
            // Ids are gathered only when the adapter has rows; with checked flags but no rows
            // nothing happens and no message is shown.
            if (adapter.getItemCount() > 0) {
                // Replaces selectedIds with the checked rows' audio ids and clears the adapter's
                // checked flags.
                collectCheckedIds();
                mainCheckBox.setChecked(false);
                Bundle argsBundle = new Bundle();
                // The target dialog reads the ids under audioIds; show_check is passed as true.
                argsBundle.putStringArrayList("audioIds", selectedIds);
                argsBundle.putBoolean("show_check", true);
                PlaylistsDialog dialogFragment = new PlaylistsDialog();
                androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.beginTransaction().commit();
                dialogFragment.setArguments(argsBundle);
                dialogFragment.show(fm, "detailDiag");
            }
        } else {
            showSnackbar(getString(R.string.nothing_ticked));
        }
    }


    /**
     * Asks for confirmation, then deletes the checked tracks' files from storage and, for each
     * file that is gone afterwards, its MediaStore entry too.
     */
    private void showDeleteFromSdcardDialog() {
        final Dialog dialog = new Dialog(getActivity());

        dialog.setContentView(R.layout.cancel_ok_simple);
        dialog.setTitle(getString(R.string.delete_tracks_from_sdcard));
        TextView tv = dialog.findViewById(R.id.title);
        tv.setText(getString(R.string.delete_tracks_from_sdcard));

        TextView tvc = dialog.findViewById(R.id.commentText);
        tvc.setText(getString(R.string.sure));

        Button dialogButtonOK = dialog.findViewById(R.id.okbutton);
        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get ids from database that are checked
                collectCheckedIds();
                // then delete based on ids from cursor
                for (int a=0; a <= selectedIds.size()-1;a++) {
                    String _audioId = selectedIds.get(a);

                    // first get file name url

                    String url = trackFileMethods.getFilePath(getActivity(),_audioId);
                    File file = new File(url);
                    if (file.exists()) {
                        try {
                            trackFileMethods.deleteMediaFile(getActivity(), file);
                            // The file's existence is checked again to tell whether
                            // deleteMediaFile really removed it; only then is the database row for
                            // that audio id deleted.
                            if (file.exists()) {
                                showMessage(getString(R.string.warning), getString(R.string.unable_to_delete_tracks_from_sdcard) + "\n\r" + file.toString());
                            } else {
                                // delete from on device database too
                                try {
                                    // The audio id arrives as a string and is converted with
                                    // Integer.valueOf; a failure here is only logged and the loop
                                    // goes on to the next id.
                                    trackFileMethods.deleteSongById(getContext(), Integer.valueOf(_audioId));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        showMessage(getString(R.string.warning),file.toString() + "\n\r" + getString(R.string.not_found));
                    }
                }
                dialog.dismiss();
                mainCheckBox.setChecked(false);
                // Posting to the list runs the selection reset after the current UI pass, sizing
                // the fresh flag lists to the adapter's current item count.
                recyclerView.post(new Runnable() {
                    public void run() {
                        adapter.initSelection(adapter.getItemCount());
                        adapter.initDummySelection(adapter.getItemCount());
                    }
                });
            }
        });
        Button dialogButtonCancel = dialog.findViewById(R.id.cancelbutton);
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainCheckBox.setChecked(false);
                // Cancelling clears every checked flag as well as the main checkbox, so no row
                // stays checked after the dialog closes.
                adapter.setAllSelected(false);
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Converts density-independent pixels to whole pixels for this display, for example 15 dp at
     * density 2.0 gives 30 px.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    // MP3 editor dialog activation
    private void openMp3Editor(ArrayList audioIds) {
        // Unchecking the main checkbox runs its listener, which clears every row's checked flag in
        // the adapter.
        mainCheckBox.setChecked(false);
        Bundle argsBundle = new Bundle();
        argsBundle.putStringArrayList("audioIds", audioIds);
        Id3TagEditorFragment dialogFragment = new Id3TagEditorFragment();
        androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
        Fragment prev = fm.findFragmentByTag("mp3Diag");
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // A dialog left under the same tag is removed first, so only one tag editor is shown at a
        // time.
        if (prev != null) {
            // remove a previous instance of the dialog
            fragmentTransaction.remove(prev);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        dialogFragment.setArguments(argsBundle);
        dialogFragment.show(fm, "mp3Diag");
    }

    /**
     * Glide loads the image centre-cropped into the view and falls back to the bundled space
     * drawable if loading fails; a null URI loads nothing and leaves the view as it is.
     */
    private void loadBackdrop(ImageView backdrop, Uri url) {
        if (url != null) {
            com.bumptech.glide.Glide.with(this).load(url.toString())
                    .error(com.bumptech.glide.Glide.with(backdrop).load(R.drawable.space))
                    .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                    .into(backdrop);
        }
    }

    /**
     * A random album supplies the art and caption only when album ids were loaded and nothing is
     * stored under playlistName. In every other case the stored picture (or, with none, the bundled
     * space drawable) and the playlist name are shown.
     */
    private void updateBackdrop() {
        // Selecting the text view lets a marquee ellipsize scroll the caption, when the layout
        // sets one.
        albumNameView.setSelected(true);
        String path = selectionPrefs.getPreference(getContext(), playlistName);
        Uri uri = null;
        if (randomTrackIds.size() > 0 && path == null) {
            Random r = new Random();
            // nextInt(size) returns a value from 0 up to size - 1, so with 40 album ids a position
            // from 0 to 39 is picked.
            int randomPos = r.nextInt(randomTrackIds.size());
            long backgroundAlbumId = randomTrackIds.get(randomPos);
            String albumName = trackQueries.getAlbumNameById(getContext(),
                    Long.toString(backgroundAlbumId));
            albumNameView.setText(albumName);
            uri = playlistRepository.getAlbumArtUri(getContext(),
                    Long.toString(backgroundAlbumId));
        } else {
            uri = Uri.parse(path != null ? "file://" + path : "android.resource://com.weldelix.freenewplaylistmanager/drawable/space");
            albumNameView.setText(playlistName);
        }
        loadBackdrop(backdropView, uri);

    }

    /**
     * Opens a simple message dialog on the activity's fragment manager under the messageBox tag,
     * reading Title and Message from its arguments.
     */
    private void showMessage(String title, String body) {
        Bundle arguments = new Bundle();
        arguments.putString("Title", title);
        arguments.putString("Message", body);
        androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        SimpleMessageDialog messageDialog = new SimpleMessageDialog();
        messageDialog.setArguments(arguments);
        messageDialog.show(fm, "messageBox");
    }

    /**
     * Negative ids are ignored. Otherwise the track's path, album name, album id and title are
     * looked up by audio id and passed to the playback dialog together with the id.
     */
    private void playSong(long audioId) {
        if (audioId >= 0) {
            String _audioId = String.valueOf(audioId);
            String url = trackFileMethods.getFilePath(getActivity(), _audioId);
            String albumName = trackFileMethods.getAlbumNameById(getActivity(),_audioId);
            String albumId = String.valueOf(trackFileMethods.getAlbumIdById(getActivity(),_audioId).longValue());
            String songTitle = trackFileMethods.getSongTitleById(getActivity(),_audioId);
            Bundle argsBundle = new Bundle();
            androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
            PlaySongDialog playDialog = new PlaySongDialog();
            argsBundle.putString("Title", songTitle);
            argsBundle.putString("SongPath", url);
            argsBundle.putLong("Song_id", audioId);
            argsBundle.putString("Album_id", albumId);
            argsBundle.putString("Album", albumName);
            playDialog.setArguments(argsBundle);
            playDialog.show(fm, "playSong");
        }
    }

    /**
     * getView() must not be null, so this is used only while the fragment's view exists.
     */
    private void showSnackbar(String text) {
        final Snackbar mySnackbar = Snackbar.make(getView(),
                text, Snackbar.LENGTH_LONG);
        mySnackbar.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Callbacks; onCursorLoaded calls it after every load,
        // and any other activity fails here at once with a ClassCastException.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                callbacks = (Callbacks) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(
                        activity.toString() + " must implement callbacks");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu selections are acted on only while this fragment's user-visible hint is
        // true; otherwise the item goes straight to the base class.
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case R.id.playsong:
                    // selectedPosition is the row last long-clicked or whose menu button was
                    // pressed.
                    selectedAudioId = getAudioIdAt(selectedPosition);
                    if (selectedAudioId >= 0) {
                        playSong(selectedAudioId);
                    }
                    adapter.setAllSelected(false);
                    break;
                case R.id.android_delete_tracks:
                    // Removes the checked rows from the playlist, resets the adapter's flags to
                    // its current size and asks again for the members cursor.
                    deleteCheckedTracks();
                    adapter.setAllSelected(false);
                    adapter.initSelection(adapter.getItemCount());
                    adapter.initDummySelection(adapter.getItemCount());
                    viewModel.updateQuery(playlistId,playlistUri, projection,selection,selectionArgs,sortColumn);
                    break;
                case R.id.addtoplaylist:
                    // Only this case reports the item as handled; the others fall through to the
                    // base class after acting.
                    addCheckedToPlaylist();
                    return true;
                case R.id.android_editmp3:
                    // The editor receives only the checked rows' ids, and collecting them clears
                    // their checked flags.
                    collectCheckedIds();
                    openMp3Editor(selectedIds);
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Fills selectedIds with the audio id of every row in the adapter's cursor, in cursor order,
     * whether checked or not; onItemMove then keeps this list in step with drags.
     */
    public void loadSelectedIds() {
        // parse through the cursor and make a list of audio_ids
        // that can be used for the edit fragment etc.
        selectedIds.clear();
        long audioId;
        Cursor c = adapter.getCursor();
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            audioId = c.getLong(c
                    .getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
            selectedIds.add(Long.toString(audioId));
            c.moveToNext();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same preferences file is read later for the background flag and colour.
        preferences = getContext().getSharedPreferences(
                getString(R.string.preferences), Context.MODE_PRIVATE);

        Bundle arg = getArguments();
        // Loaded before the view exists so updateBackdrop has ids to choose from in onViewCreated.
        randomTrackIds = trackQueries.getAlbumIds(getContext());

        // Without a playlist_Id argument, playlistId and playlistName stay null.
        if (arg != null && arg.containsKey("playlist_Id")) {
            try {
                playlistId = arg.getLong("playlist_Id");
                playlistName = playlistRepository.getPlaylistName(getContext(),playlistId);
            } catch (NumberFormatException e) {
                playlistId = 0L;
                playlistName = null;
                e.printStackTrace();
            }
        }

        // The members cursor carries both the member row id (_ID), used for play-order and removal
        // writes, and the AUDIO_ID of the track, used for playback, tags and file deletion.
        projection = new String[] {
                BaseColumns._ID,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                MediaStore.Audio.Media.DATE_MODIFIED };

        // Rows come in play order, so a cursor position is the row's place in the list and lines
        // up with the adapter's checked flags.
        sortColumn = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        playlistUri = playlistUriMethods.playlistMembersUri(playlistId);
        setHasOptionsMenu(true);
    }

    /**
     * Walks the cursor and its flags together, so flag index n decides row n; with flags false,
     * true, true the ids of rows 1 and 2 are kept. The flags are cleared afterwards.
     */
    public void collectCheckedIds() {
        ArrayList<Boolean> selectedTrackPositions = adapter.getSelected();
        selectedIds.clear();
        Cursor c = adapter.getCursor();
        int var = 0;
        long audioId;
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            if (selectedTrackPositions.get(var) == true) {
                audioId = c.getLong(c
                        .getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                selectedIds.add(Long.toString(audioId));
            }
            var++;
            c.moveToNext();
        }
        adapter.setAllSelected(false);
    }

    /**
     * False when there is no adapter yet; otherwise true as soon as any row's flag is set.
     */
    public boolean hasCheckedItems() {
        if (adapter != null) {
            ArrayList<Boolean> selectedTrackPositions = adapter.getSelected();
            return selectedTrackPositions.contains(true);
        } else {
            return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_checked_tracks, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the view itself.
        rootView = inflater.inflate(R.layout.recycler_for_fragment_coord, container,
                false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared here and in onDetach so the activity isn't kept after the fragment goes away.
        callbacks = null;
    }

    /**
     * Implemented by the host activity, which is told each time a playlist cursor has been shown.
     */
    public static interface Callbacks {
        public void onDataLoaded();
    }

    private Callbacks callbacks;

    /**
     * Sets and returns selectedAudioId for the row at pos; when the cursor is missing or pos is
     * out of range the previous value is returned unchanged.
     */
    public long getAudioIdAt(int pos) {
        Cursor c = adapter.getCursor();
        if (c != null && c.moveToPosition(pos)) {
            selectedAudioId = c.getLong(c
                    .getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
        }
        return selectedAudioId;
    }

    /**
     * Adds a one-shot layout listener that removes itself on its first call, after the list has
     * been measured, so the span count can be based on the real width.
     */
    public void setupLayoutListener() {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // If the fragment has already left its activity, the listener stays registered and
                // waits for a later layout pass.
                if (getActivity() == null) return;
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Any earlier spacing decoration is removed first; otherwise each layout change
                // would stack one more spacing gap between items.
                if (recyclerView.getItemDecorationCount() != 0) {
                    recyclerView.invalidateItemDecorations();
                    recyclerView.removeItemDecoration(itemDecoration);
                }

                int width = recyclerView.getMeasuredWidth();
                float albumcoverwidth = 0;
                try {
                    albumcoverwidth = getContext().getResources()
                            .getDimension(R.dimen.album_cover_double_width_small);
                } catch (Resources.NotFoundException ex) {
                    ex.printStackTrace();
                }

                if (viewMode.equals("grid")) {
                    try {
                        // The column count is the measured width over one cover width plus 15,
                        // rounded down: 1080 px over a 300 px cover gives 1080 / 315 = 3.43, so 3
                        // columns. A width narrower than one cover, or 0, gives 0 and is raised to
                        // 1.
                        spanCount = (int) Math.floor(width / (albumcoverwidth + 15));
                        if (spanCount <=0) {
                            spanCount = 1;
                        }
                    } catch (Exception ex) {
                        spanCount = 1;
                    }
                    gridLayoutManager.setSpanCount(spanCount);
                    gridLayoutManager.requestLayout();
                } else {
                    spanCount = 1;
                    linearLayoutManager.requestLayout();
                    recyclerView.stopScroll();
                }

                // The spacing decoration gets the span count and a 15 dp gap, converted to pixels
                // for this screen.
                itemDecoration = new ItemSpacingDecoration(spanCount, dpToPx(15), true);
                recyclerView.addItemDecoration(itemDecoration);
            }
        });
    }

    /**
     * Creates a new manager for the current viewMode, with a grid starting at 1 column until the
     * layout listener measures the width.
     */
    public void setupLayoutManager() {
        if (viewMode.equals("grid")) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    /**
     * Gives the checked rows play orders below every other row's (which start at 0), in their
     * current list order; unchecked rows keep their values. With 6 rows and rows 2 and 5 checked,
     * row 2 gets -6 and row 5 gets -5. Flag index a is also used as the cursor position, so the
     * flags must line up with the cursor rows.
     */
    public void moveCheckedTracks() {
        ArrayList<Boolean> selectedTrackPositions = adapter.getSelected();
        Cursor c = adapter.getCursor();
        int var = -selectedTrackPositions.size();
        String playitem_id;
        updatingTracks = true;
        for (int a=0; a <= selectedTrackPositions.size() -1; a++) {
            if (selectedTrackPositions.get(a) == true) {
                c.moveToPosition(a);
                playitem_id = c.getString(c.getColumnIndex(BaseColumns._ID));
                c.getInt(c.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
                playlistRepository.updatePlayOrder(getActivity(),
                        playlistId, playitem_id, var);
                var++;
            }
        }
        viewModel.updateQuery(playlistId,playlistUri, projection,selection,selectionArgs,sortColumn);
        updatingTracks = false;
    }

    /**
     * Cursors delivered while updatingTracks is true are skipped. Otherwise the adapter, layout
     * manager, drag helper and spacing are rebuilt around the new cursor, the checked flags are
     * sized to its rows and the host is notified.
     */
    public void onCursorLoaded(Cursor cursor) {
        if (!updatingTracks) {
            if (cursor != null) {
                adapter = new PlaylistDetailsAdapter(getContext(), trackListener, dragStartListener, null);
                adapter.setCursor(cursor);
                adapter.setLayoutType(viewMode);
                setupLayoutManager();
                // Detaching the previous helper keeps it from handling touches on the list once
                // the new one is attached.
                if (itemTouchHelper != null) {
                    itemTouchHelper.attachToRecyclerView(null);
                }
                ItemTouchCallback callback = new ItemTouchCallback(adapter);
                itemTouchHelper = new ItemTouchHelper(callback);
                itemTouchHelper.attachToRecyclerView(recyclerView);
                setupLayoutListener();
                recyclerView.setAdapter(adapter);
                adapter.notifyDataChanged();
                // The flag lists are rebuilt to the new row count, so earlier checks never carry
                // over to a changed list.
                adapter.initSelection(adapter.getItemCount());
                adapter.initDummySelection(adapter.getItemCount());
                // Refills selectedIds with every row, so it matches the new cursor before any drag
                // reorders it.
                loadSelectedIds();
                callbacks.onDataLoaded();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each bulk action first checks that at least one row is checked, and otherwise shows the
        // nothing-ticked snackbar.
        switch (item.getItemId()) {
            case R.id.addtoplaylist: {
                addCheckedToPlaylist();
                return true;
            }

            case R.id.android_delete_tracks:
                if (hasCheckedItems()) {
                    deleteCheckedTracks();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return true;

            case R.id.android_editmp3: {
                if (hasCheckedItems()) {
                    collectCheckedIds();
                    openMp3Editor(selectedIds);
                    mainCheckBox.setChecked(false);
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return true;
            }

            case R.id.android_move_tracks:
                if (hasCheckedItems()) {
                    moveCheckedTracks();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return true;

            case R.id.android_delete_tracks_from_sdcard:
                if (hasCheckedItems()) {
                    showDeleteFromSdcardDialog();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return true;

            case android.R.id.home: {
                // The fragment is removed and its hosting activity finished, so Up closes the
                // whole playlist screen.
                getParentFragmentManager().beginTransaction().remove(this).commit();
                getActivity().finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes checked rows from the playlist starting at the last row and moving up. Nothing is
     * removed when the flag count differs from the row count, but the checkbox reset and the new
     * query still happen.
     */
    public void deleteCheckedTracks() {
        // delete from the bottom up

        ArrayList<Boolean> selectedTrackPositions = adapter.getSelected();
        Cursor c = adapter.getCursor();
        if (c.getCount() == selectedTrackPositions.size()) {
            int var = c.getCount()-1;
            int playitem_id;
            updatingTracks = true;
            c.moveToLast();
            while (c.isBeforeFirst() == false) {
                // var counts down with the cursor; with 4 rows and rows 1 and 3 checked, row 3 is
                // removed first, then row 1.
                if (selectedTrackPositions.get(var) == true) {
                    // get the playlist member id
                    c.moveToPosition(var);
                    // The member row id, not the audio id, identifies which entry of the playlist
                    // to remove.
                    playitem_id = c.getInt(c.getColumnIndex(MediaStore.Audio.Playlists.Members._ID));
                    playlistRepository.removePlaylistMember(getActivity(), playlistId, playitem_id);
                }
                var--;
                c.moveToPrevious();
            }
        }
        updatingTracks = false;
        mainCheckBox.setChecked(false);
        viewModel.updateQuery(playlistId,playlistUri, projection,selection,selectionArgs,sortColumn);
    }

    /**
     * Tints the layouts with a stored colour when the user chose one, and otherwise gives the main
     * layout the shadow_left drawable looked up by name.
     */
    public void applyBackground() {
        CoordinatorLayout maincoordlayout = null;
        IndexFastScrollRecyclerView mainrecyclerview = null;
        CoordinatorLayout detailcoordLayout = null;
        maincoordlayout = rootView.findViewById(R.id.mainlayout);
        mainrecyclerview = rootView.findViewById(R.id.recycler_view);
        // The detail layout is looked up only when the activity's view tree contains
        // detailContainer, and it is tinted only when that lookup finds it.
        if (getActivity().findViewById(R.id.detailContainer) != null) {
            detailcoordLayout = (CoordinatorLayout) rootView .findViewById(R.id.detailContainer);
        }

        if(preferences.getBoolean(getString(R.string.background_new_selected),false)) {
            String backgroundcolor = preferences.getString(
                    getContext().getString(R.string.new_background_selected),
                    getContext().getString(R.string.background_colour_default));
            long colour = 0;
            try {
                // The colour is stored as a decimal string of an unsigned ARGB value; 4294901760
                // is 0xFFFF0000, which the cast at the next line turns into opaque red. An
                // unparsable string leaves 0, which is fully transparent.
                colour = Long.parseLong(backgroundcolor);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int int1 = (int) colour;
            if (maincoordlayout != null) {
                if (detailcoordLayout != null) {
                    detailcoordLayout.setBackgroundColor(int1);
                }
                maincoordlayout.setBackgroundColor(int1);
                mainrecyclerview.setBackgroundColor(int1);
            }
        } else {
            // apply background style from resource
            int background = getActivity().getResources().getIdentifier(
                    "shadow_left", "drawable", getActivity().getPackageName());
            if (maincoordlayout != null) {
                maincoordlayout.setBackgroundResource(background);
            }
        }
    }

    /**
     * onResume, onStart and onStop do nothing beyond the base class.
     */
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
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Layouts without a detailContainer hide the dummy view entirely.
        if ((rootView.findViewById(R.id.detailContainer)) == null) {
            rootView.findViewById(R.id.dummy).setVisibility(View.GONE);
        }

        backdropView = (ImageView) rootView.findViewById(R.id.backdrop);
        albumNameView = (TextView) rootView.findViewById(R.id.AlbumName);

        // The saved list or grid choice decides the layout manager, the adapter's layout type and
        // the span count.
        viewMode = selectionPrefs.getPlaylistDetailsLayout(getActivity());

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setIndexBarVisibility(false);
        recyclerView.stopScroll();
        recyclerView.setHasFixedSize(true);

        // action listener to propagate to the adapter
        trackListener = new PlaylistDetailsAdapter.ItemActionListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long-click toggles the row's checked flag and records it as the row last acted
                // on.
                adapter.toggleSelection(position);
                selectedPosition = position;
            }

            @Override
            public void onMenuClick(int position) {

                selectedPosition = position;
                // the menu's header names this row's track (selectedAudioId)
                getAudioIdAt(position);
                recyclerView.showContextMenu();
            }

            // A plain tap plays the row's track at once, without changing the checked flags.
            @Override
            public void onItemClick(int position) {
                selectedAudioId = getAudioIdAt(position);
                if (selectedAudioId >= 0) {
                    playSong(selectedAudioId);
                }
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // Moves the dragged id through adjacent swaps so selectedIds follows the adapter:
                // moving from 1 to 3 turns a,b,c,d into a,c,d,b.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(selectedIds, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(selectedIds, i, i - 1);
                    }
                }
            }

            @Override
            public void onSelectAllChanged(boolean isAllSelected) {
                showSnackbar(getString(R.string.development));


            }
        };

        // drag and drop listener
        dragStartListener = new ViewHolderBinder() {
            @Override
            public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }
        };

        setupLayoutManager();

        recyclerView.getItemAnimator().setChangeDuration(500);
        setupLayoutListener();

        // The adapter below is given this listener, so a drag handle starts a drag through
        // itemTouchHelper, which is set in onCursorLoaded.
        dragStartListener = new ViewHolderBinder() {
            @Override
            public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }
        };

        // Starts with an adapter that has no cursor so the checkbox and view buttons have one to
        // act on before the first load.
        adapter = new PlaylistDetailsAdapter(getContext(), trackListener, dragStartListener, null);

        mainCheckBox = (CheckBox) view.findViewById(R.id.maincheckBox);
        mainCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checking or unchecking the main box sets or clears every row's flag in
                        // the adapter.
                        if(adapter != null) {
                            adapter.setAllSelected(isChecked);
                        }
                    }
                });

        listViewButton = (ImageButton) view.findViewById(R.id.menu_list);
        listViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is saved, a new linear manager and a new measuring pass are set up,
                // and the adapter is set again so its rows are rebuilt in the list layout.
                viewMode = "list";
                mainCheckBox.setChecked(false);

                selectionPrefs.setPlaylistDetailsFragmentLayout(getActivity(), viewMode);
                setupLayoutManager();

                setupLayoutListener();

                if (adapter != null)
                {
                    adapter.setLayoutType(viewMode);
                    recyclerView.setAdapter(adapter);
                }
            }
        });

        gridViewButton = (ImageButton) view.findViewById(R.id.menu_grid);
        gridViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the list button, but for grid: the column count is worked out once the
                // list has been laid out.
                viewMode = "grid";
                mainCheckBox.setChecked(false);
                selectionPrefs.setPlaylistDetailsFragmentLayout(getActivity(), viewMode);
                setupLayoutManager();
                setupLayoutListener();

                if (adapter != null) {
                    adapter.setLayoutType(viewMode);
                    recyclerView.setAdapter(adapter);
                }
            }
        });

        backdropView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pick an image for the backdrop
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 35);
            }
        });

        backdropView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press drops the stored image for this playlist, so the backdrop goes back
                // to random album art or the default.
                selectionPrefs.removePreference(getContext(), playlistName);
                updateBackdrop();
                return true;
            }
        });

        updateBackdrop();

        setHasOptionsMenu(true);
        registerForContextMenu(recyclerView);

        // show advert banner
        AdView mAdView = getView().findViewById(R.id.advert_view);
        // An ad is requested only when the layout contains the banner and it isn't hidden.
        if (mAdView != null) {
            if (mAdView.getVisibility() != View.GONE) {
                mAdView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
            }
        }
    }

    /**
     * The header shows the file name of selectedAudioId's track, which onMenuClick sets just
     * before opening the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.clear();

        String _audioId = String.valueOf(selectedAudioId);
        contextTitle = trackFileMethods.getFilePath(getActivity(),_audioId);

        if (contextTitle != null && contextTitle.length() > 0) {
            // Keeps the text after the last slash; a name of 22 characters or more is cut to its
            // first 22 and gets three dots, so /music/a.mp3 becomes a.mp3.
            contextTitle = contextTitle.substring(contextTitle.lastIndexOf("/") + 1, contextTitle.length());
            if (contextTitle.length() < 22) {
                int length = contextTitle.length();
                contextTitle = contextTitle.substring(0, length);
            } else {
                contextTitle = contextTitle.substring(0, 22) + "...";
            }
        }

        menu.setHeaderTitle(contextTitle);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.playlist_details_context_menu, menu);
    }

    /**
     * Menu header text, rebuilt each time the context menu opens; stays null when no path is
     * found.
     */
    private String contextTitle;

    /**
     * The preferences, projection and playlist URI are set in E0, before the view model is created
     * here. The observer is registered with getViewLifecycleOwner(), and updateQuery asks for the first load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the flag was never saved this reads true, so applyBackground runs and, reading the
        // same flag with a default of false, falls back to the shadow drawable.
        boolean backgroundnewselected = preferences.getBoolean(getString(R.string.background_new_selected),true);
        if(backgroundnewselected) {
            applyBackground();
        }

        // The view model is scoped to this fragment, so it lives across view recreation, and its
        // factory is given the query parts prepared in onCreate.
        viewModel = ViewModelProviders.of(this, new CursorQueryFactory(getActivity().getApplication(),defaultPlaylistId,playlistUri,projection,selection,selectionArgs,sortColumn)).get(CursorQueryViewModel.class);
        viewModel.getCursorLiveData().observe(getViewLifecycleOwner(),cursorObserver);
        viewModel.updateQuery(playlistId,playlistUri, projection,selection,selectionArgs,sortColumn);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the backdrop image picker
        if (requestCode == 35) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                // The picked content URI is turned into a file path, which updateBackdrop later
                // loads as a file URI.
                String path = FilePathResolver.getPath(getContext(), uri);
                // The path is stored only for a named playlist; without a name updateBackdrop
                // still runs but finds nothing stored.
                if (playlistName != null) {
                    selectionPrefs.savePreference(getContext(), path, playlistName);
                }
                updateBackdrop();
            }
        }
    }

    /**
     * Left empty; drags are started through dragStartListener, which the adapter holds, rather
     * than through this fragment.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {

    }
}
