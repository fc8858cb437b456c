/*
 * Shows every track of one genre as a list or grid and lets the user tick tracks to send to
 * playlist pickers, a tag editor, a player dialog or a details screen. onViewCreated reads the
 * genre from the "Genre" argument and starts loader 0. GenreTrackLoader builds an in-memory cursor
 * of the genre's members on a background thread, and onLoadFinished wraps that cursor in a new
 * LibraryAdapter, sizes its tick states and picks header art. Row callbacks and the context menu
 * share selectedPosition, selectedId and selectedTitle, so onMenuClick must set them before the
 * context menu opens. Switching layout builds a new layout manager and relies on a one-shot global
 * layout listener to compute columns and spacing once the list has been measured.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.weldelix.freenewplaylistmanager.PlaySongDialog;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.android.tracksdetails_Activity;
import com.weldelix.freenewplaylistmanager.dialogs.Id3TagEditorFragment;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsFoundDialog;
import com.weldelix.freenewplaylistmanager.libraries.BaseCursorLoader;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GenreDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Request code checked in onActivityResult; a result under it updates whereClause,
     * selectionArgs and sortOrder and restarts loader 0.
     */
    private static final int PLAYLIST_SELECTION = 500;

    /**
     * Reads and writes the stored tracks layout; the value becomes viewMode, where "grid" selects
     * the grid and any other value selects the list.
     */
    SelectionPreferenceActivity pref = new SelectionPreferenceActivity();
    PlaylistManager p = new PlaylistManager();

    /**
     * Set in onAttach when the context is an Activity and cleared in both onDestroy and onDetach;
     * the interface declares no methods, so the field is only held.
     */
    private ActivityCallbacks callbacks;

    private View rootView;

    private CheckBox selectAllBox;
    /**
     * Taken from the "Genre" argument in onViewCreated before the loader starts, because
     * onCreateLoader passes it to GenreTrackLoader; it is also the action bar title.
     */
    private String genre;
    /**
     * Written only by onActivityResult, from the "queryresults" bundle, together with
     * selectionArgs and sortOrder.
     */
    private String whereClause;

    private String[] selectionArgs;

    private String sortOrder;
    /**
     * Id of the track the last row action applied to, written by onMenuClick, onRatingChanged,
     * getCurrentSongId, playSong and collectCheckedIds. It is a boxed Long and stays null until
     * one of them runs.
     */
    private Long selectedId;
    private String selectedTitle;
    /**
     * Adapter position of the row whose menu was last opened; context menu actions read the track
     * id again from this position.
     */
    private int selectedPosition;
    /**
     * Replaced on every onLoadFinished and null before the first load, which is why
     * hasCheckedTracks and the select-all listener check for null.
     */
    private LibraryAdapter adapter;
    private LibraryAdapter.RowListener trackListener;
    private MediaStoreQueries mediaStoreQueries = new MediaStoreQueries();
    private PowerampLibraryHelper trackActionHelper = new PowerampLibraryHelper();
    private IndexFastScrollRecyclerView recyclerView;
    private TimeUtils timeUtils = new TimeUtils();
    private Context context;
    private ImageButton listViewButton;
    private ImageButton gridViewButton;
    /**
     * Span count worked out by the layout listener; always 1 in list mode and at least 1 in grid
     * mode.
     */
    private int columnCount = 1;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    /**
     * Either "grid" or a list value; read from preferences in onViewCreated and changed by the two
     * layout buttons.
     */
    private String viewMode;
    boolean refreshPending = false;
    private SharedPreferences preferences;

    /**
     * The spacing decoration currently on the list, kept so the layout listener can remove it
     * before adding a new one.
     */
    private ItemSpacingDecoration itemDecoration;

    /**
     * Becomes true after the first delivered cursor; setUserVisibleHint and the layout buttons use
     * it to decide between starting the loader and reattaching the existing adapter.
     */
    private boolean cursorLoaded = false;

    /**
     * Converts density-independent pixels to whole pixels using the screen density and rounding;
     * for example 15dp at density 2.0 gives 30px.
     */
    private int dpToPx(int dp) {
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics()));

        return px;
    }

    /**
     * Turns the ticked rows into selectedIds, clears every tick and the select-all box, then shows
     * Id3TagEditorFragment under the tag "mp3Diag" with the ids in "audioIds". A fragment already
     * holding that tag is removed first, so only one editor is on screen.
     */
    private void showMp3Dialog() {

        // Must run before resetChecked, because collectCheckedIds reads the tick states that
        // resetChecked clears.
        collectCheckedIds();
        adapter.resetChecked(adapter.getItemCount());
        adapter.notifyDataSetChanged();
        selectAllBox.setChecked(false);
        Bundle args = new Bundle();
        args.putStringArrayList("audioIds", selectedIds);

        Id3TagEditorFragment editmp3Diag = new Id3TagEditorFragment();
        FragmentManager fm = getParentFragmentManager();
        Fragment prev = fm.findFragmentByTag("mp3Diag");
        FragmentTransaction ft = fm.beginTransaction();
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
            ft.commit();
        }
        editmp3Diag.setArguments(args);

        editmp3Diag.show(fm, "mp3Diag");
    }

    /**
     * Loads the image at coverUri with Glide, centre-cropped into v, and shows the space drawable
     * if that load fails; a null Uri leaves the view as it was.
     */
    private void loadCoverImage(final ImageView v, Uri coverUri) {
        if (coverUri != null) {
            Glide.with(this).load(coverUri.toString())
                    .error(Glide.with(v)

                            .load(R.drawable.space)
                    )
                    .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                    .into(v);

        }

    }

    /**
     * Fills the backdrop and album name from one track chosen from the adapter's cursor by
     * getRandomId. It looks up that track's album id and album name. With an empty list albumId
     * stays 0 and the name text is left unchanged.
     */
    private void updateHeaderArt() {
        ImageView v = (ImageView) rootView.findViewById(R.id.backdrop);
        TextView n = (TextView) rootView.findViewById(R.id.AlbumName);
        n.setSelected(true);
        Random r = new Random();
        long albumId = 0;
        int itemCount = adapter.getItemCount();
        if (itemCount > 0) {
            r.nextInt(itemCount);
            String fd = mediaStoreQueries.getRandomId(adapter.getCursor());
            albumId = mediaStoreQueries.getAlbumIdById(getContext(), fd);
            String name = mediaStoreQueries.getAlbumNameById(getContext(), fd);
            n.setText(name);
        }

        Uri coverUri = p.getAlbumArtUri(getContext(), Long.toString(albumId));

        // When no art Uri is found, a resource Uri for the bundled space drawable is used, so the
        // backdrop still gets an image.
        if (coverUri == null) {
            coverUri = Uri.parse("android.resource://com.weldelix.freenewplaylistmanager/drawable/space");
            loadCoverImage(v, coverUri);
        } else {

            loadCoverImage(v, coverUri);
        }

    }

    /**
     * Parses id into selectedId, which throws NumberFormatException for a non-numeric id. It then
     * looks up the file path, album name, album id and title and hands them to PlaySongDialog
     * under the keys below. The dialog is shown on the activity's fragment manager with the tag
     * "playSong".
     */
    private void playSong(String id) {
        selectedId = Long.parseLong(id);
        String filepath = mediaStoreQueries.getFilePath(getActivity(), id);
        String album_name = mediaStoreQueries.getAlbumNameById(getActivity(), id);
        String albumId = String.valueOf(mediaStoreQueries.getAlbumIdById(getActivity(), id).longValue());
        String title = mediaStoreQueries.getSongTitleById(getActivity(), id);

        Bundle args = new Bundle();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        PlaySongDialog psDiag = new PlaySongDialog();
        args.putString("Title", title);
        args.putString("SongPath", filepath);
        args.putLong("Song_id", selectedId);
        args.putString("Album_id", albumId);
        args.putString("Album", album_name);
        psDiag.setArguments(args);
        psDiag.show(fm, "playSong");
    }

    /**
     * Needs getView() to be non-null, so it may only be called while the fragment's view exists.
     */
    private void showSnackbar(String message) {
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Fades the list out over 400ms, asks the active layout manager for a new layout when the fade
     * ends, then fades back in over 400ms. This way the new span count and spacing take effect
     * while the list is invisible.
     */
    private void animateListSwap(int columnCount) {


        // Create FadeOut animation for the cards
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(400);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Reload the cards
                if (viewMode.equals("grid")) {
                    gridLayoutManager.requestLayout();
                } else {
                    linearLayoutManager.requestLayout();
                }

                // Then run the reverse animation on the new list
                Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setInterpolator(new AccelerateInterpolator());
                fadeIn.setDuration(400);

                recyclerView.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        recyclerView.startAnimation(fadeOut);

    }

    /**
     * Shared output of collectCheckedIds, cleared on each call and handed to whichever dialog is
     * launched next.
     */
    ArrayList<String> selectedIds = new ArrayList<>();

    /**
     * Walks the adapter's cursor from the first row and pairs row i with tick state i, adding the
     * _ID of each ticked row as a string. For example, ticks [false, true, true] over ids 7, 9 and
     * 12 give ["9", "12"] and leave selectedId at 12. The tick list must be at least as long as
     * the cursor; resetChecked with the item count after each load keeps it so. On an empty cursor
     * the loop body never runs.
     */
    public void collectCheckedIds() {
        ArrayList<Boolean> mCheckedPositions = adapter.getCheckedStates();
        selectedIds.clear();
        Cursor data = adapter.getCursor();
        data.moveToFirst();
        for (int i = 0; !data.isAfterLast(); data.moveToNext(), i++) {
            if (mCheckedPositions.get(i)) {
                selectedId = data.getLong(data.getColumnIndex(BaseColumns._ID));
                selectedIds.add(Long.toString(selectedId));
            }
        }
    }

    /**
     * Casts the host to ActivityCallbacks, so an activity host that does not implement the
     * interface makes this throw ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.callbacks = (ActivityCallbacks) context;
        }
    }

    /**
     * False before the first load, because adapter is still null.
     */
    public boolean hasCheckedTracks() {

        return adapter != null && adapter.getCheckedStates().contains(true);
    }

    /**
     * Works only after onMenuClick has set selectedTitle. It ticks just the menu's row, so the
     * tick-based helpers below act on that single track. It returns false when nothing is selected
     * or editmp3 finds no tick; otherwise it returns the superclass result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (selectedTitle == null) return false;

        int i2 = item.getItemId();
        // getCurrentSongId reads the id at selectedPosition again from the current cursor, so the
        // id matches the row the menu was opened on.
        String m3uSongId = Long.toString(getCurrentSongId());


        // Clearing every tick and then toggling selectedPosition leaves the menu's row as the only
        // tick, so collectCheckedIds yields that one id.
        adapter.setAllChecked(false);
        adapter.toggleChecked(selectedPosition);


        switch (i2) {
            case R.id.add_to_playlist:

                collectCheckedIds();

                adapter.resetChecked(adapter.getItemCount());
                adapter.notifyDataSetChanged();
                Bundle args = new Bundle();
                args.putStringArrayList("audioIds", selectedIds);
                args.putBoolean("show_check", true);
                // The playlist type defaults to the m3u string. The three checks below compare
                // strings, so at most one picker opens, and a stored value matching none of them
                // opens no picker. Every picker uses the tag "detailDiag".
                String playlist_type_string = preferences.getString(getString(R.string.set_playlist_pref_key), getString(R.string.m3u));
                if (playlist_type_string.equals(getString(R.string.poweramp))) {
                    // Poweramp playlists take Poweramp's own ids, as the genres tab sends them.
                    args.putStringArrayList("audioIds", trackActionHelper.resolveTrackIdsFromNames(getContext(), selectedIds));

                    PlaylistPickerDialog picker = new PlaylistPickerDialog();
                    FragmentManager pp = getParentFragmentManager();
                    FragmentTransaction pt = pp.beginTransaction();
                    pt.commit();


                    picker.setArguments(args);

                    picker.show(pp, "detailDiag");
                }

                if (playlist_type_string.equals(getString(R.string.android))) {

                    PlaylistsDialog picker = new PlaylistsDialog();
                    FragmentManager pp = getParentFragmentManager();
                    FragmentTransaction pt = pp.beginTransaction();
                    pt.commit();

                    picker.setArguments(args);

                    picker.show(pp, "detailDiag");
                }
                if (playlist_type_string.equals(getString(R.string.m3u))) {
                    PlaylistPickerDialog2 picker = new PlaylistPickerDialog2();
                    FragmentManager pp = getParentFragmentManager();
                    FragmentTransaction pt = pp.beginTransaction();
                    pt.commit();

                    picker.setArguments(args);

                    picker.show(pp, "detailDiag");
                }
                break;
            // The details screen receives the id as a string under "TrackId".
            case R.id.trackdetails:
                Intent intent = new Intent(getActivity(), tracksdetails_Activity.class);
                intent.putExtra("TrackId", m3uSongId);
                startActivity(intent);

                break;
            case R.id.editmp3:

                // showMp3Dialog clears the ticks itself; the else branch returns false so the menu
                // event counts as not handled.
                if (hasCheckedTracks()) {
                    showMp3Dialog();
                    adapter.setAllChecked(false);
                    adapter.notifyDataSetChanged();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                    return false;
                }
                break;
            case R.id.playsong:

                playSong(m3uSongId);
                adapter.setAllChecked(false);
                adapter.notifyDataSetChanged();

                break;
            // Looks up playlists holding selectedId, which getCurrentSongId refreshed above. When
            // any playlist ids come back, PlaylistsFoundDialog gets them under "playlistIds";
            // otherwise a snackbar is shown.
            case R.id.on_playlist:
                ArrayList<String> playlistIDs;

                playlistIDs = p.getPlaylistIdsContainingTrack(getActivity(), selectedId);

                if ((playlistIDs.size() > 0)) {
                    Bundle args_ = new Bundle();
                    args_.putStringArrayList("playlistIds", playlistIDs);
                    PlaylistsFoundDialog dialog = new PlaylistsFoundDialog();
                    FragmentManager pp = getParentFragmentManager();
                    dialog.setArguments(args_);
                    dialog.show(pp, "foundPlaylistsDiag");
                } else {
                    showSnackbar((getString(R.string.nothing_ticked)));
                }
                adapter.setAllChecked(false);

                break;


        }
        return super.onContextItemSelected(item);
    }

    /**
     * Caches the context and the preferences file named by R.string.preferences; the menu handlers
     * read the playlist type and background settings from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        preferences = context.getSharedPreferences(
                context.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /**
     * Moves the adapter's cursor to selectedPosition and reads _ID from it. For example, position
     * 3 in a ten-row cursor gives the fourth row's id. With no cursor, or a position the cursor
     * cannot reach, the previous selectedId is returned unchanged.
     */
    public long getCurrentSongId() {
        Cursor cursor = adapter.getCursor();
        if (cursor != null) {
            if (cursor.moveToPosition(selectedPosition))
                selectedId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        }
        return selectedId;
    }

    // Implemented by the hosting activity
    public interface ActivityCallbacks {

    }

    /**
     * Registers a listener that removes itself on its first call, so each attachLayoutListener
     * call causes at most one recomputation, after the list has a measured width. Columns are
     * floor(width / (coverWidth + 15)), so 1080px with a 165px cover gives 1080 / 180 = 6. The int
     * width is divided by a float, so the division is not truncated before floor.
     */
    public void attachLayoutListener() {
        recyclerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if (getActivity() !=null) {


                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Removing the previous decoration before adding a new one keeps spacing
                        // from building up over repeated layout switches.
                        if (recyclerView.getItemDecorationCount() != 0) {

                            recyclerView.invalidateItemDecorations();
                            recyclerView.removeItemDecoration(itemDecoration);

                        }
                        float columnWidth;
                        int viewWidth = recyclerView.getMeasuredWidth();

                        try {
                            columnWidth = getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);
                        } catch (Resources.NotFoundException e) {
                            // A missing dimension makes columnWidth 0, so the divisor becomes 15;
                            // a 1080px width then gives 72 columns.
                            columnWidth = 0;
                            e.printStackTrace();
                        }
                        if (viewMode.equals("grid")) {
                            try {
                                columnCount = (int) Math.floor(viewWidth / (columnWidth + 15));

                                // A list narrower than one column gives 0 here, which is raised to
                                // 1.
                                if (columnCount <= 0) columnCount = 1;
                            } catch (Exception e) {
                                e.printStackTrace();
                                columnCount = 1;
                            }

                            gridLayoutManager.setSpanCount(columnCount);
                            gridLayoutManager.requestLayout();
                        } else {
                            columnCount = 1;
                            linearLayoutManager.requestLayout();
                            recyclerView.stopScroll();
                        }

                        // The decoration is rebuilt for the new span count with 15dp spacing, so
                        // spacing always matches the current column count.
                        itemDecoration =
                                new ItemSpacingDecoration(columnCount, dpToPx(15), true);
                        recyclerView.addItemDecoration(itemDecoration);
                        // The fade covers the jump in layout caused by the new span count and
                        // decoration.
                        animateListSwap(columnCount);

                    }

                    }
                });
    }


    /**
     * Builds a new manager for the current viewMode on every call. The grid starts with one span
     * because the real span count is only known after measuring, in the layout listener.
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.genredetailmenu, menu);
    }

    /**
     * Only inflates the layout; every child view is found later through rootView in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recycler_for_fragment_coord, container, false);


        return rootView;
    }

    @Override
    public void onDestroy() {
        callbacks = null;
        super.onDestroy();
    }

    /**
     * A null cursor, which the loader returns after an exception, is ignored and the previous
     * adapter stays. Otherwise a new adapter is built with the row listener and the per-row
     * titles, its tick states are sized to the item count and header art is picked. Finally
     * cursorLoaded is set.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {


        if (data == null) return;
        // buildTrackTitles steps the cursor past its last row; the adapter and the other readers
        // position the cursor themselves before reading.
        List<String> titles = buildTrackTitles(data);

        adapter = new LibraryAdapter(getActivity(), data, trackListener, titles);
        adapter.setLayoutMode(viewMode);


        recyclerView.setAdapter(adapter);

        adapter.swapCursor(data);

        adapter.resetChecked(adapter.getItemCount());

        cursorLoaded = true;

        updateHeaderArt();

    }


    /**
     * When the "background_new_selected" preference is true, parses the stored colour string as a
     * long and casts it to an int ARGB colour. For example "-16777216" gives opaque black. A
     * string that fails to parse leaves 0, which is fully transparent. Otherwise the main layout
     * gets the shadow_left drawable, looked up by name.
     */
    public void updateBackground() {

        ViewGroup layout = (CoordinatorLayout) rootView.findViewById(R.id.mainlayout);
        ViewGroup recycler_view = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);
        ViewGroup detailLayout = null;
        if (getActivity().findViewById(R.id.detailContainer) != null) {
            detailLayout = (CoordinatorLayout) rootView.findViewById(R.id.detailContainer);
        }
        int colorId;
        if (preferences.getBoolean(getString(R.string.background_new_selected), false)) {
            String backgroundColourSelected = preferences.getString(getContext().getString(R.string.new_background_selected), getContext().getString(R.string.background_colour_default));
            long value = 0;
            try {
                value = Long.parseLong(backgroundColourSelected);
            } catch (
                    NumberFormatException e) {
                e.printStackTrace();
            }
            colorId = (int) value;
            if (layout != null) {
                if (detailLayout != null) detailLayout.setBackgroundColor(colorId);
                layout.setBackgroundColor(colorId);
                recycler_view.setBackgroundColor(colorId);

            }
        } else {

            // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
            // then removes the background.
            int olor = getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());

            if (layout != null) {
                layout.setBackgroundResource(olor);
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Add-to-playlist and tag editing need at least one tick and show a snackbar otherwise; home
     * pops the activity's back stack. Every other item falls through to unticking the select-all
     * box. All paths return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.add_to_playlist:
                if (hasCheckedTracks()) {

                    collectCheckedIds();

                    adapter.resetChecked(adapter.getItemCount());
                    adapter.notifyDataSetChanged();

                    // Unticking the select-all box also runs its listener, which clears every tick
                    // and posts a list refresh.
                    selectAllBox.setChecked(false);
                    Bundle args = new Bundle();
                    args.putStringArrayList("audioIds", selectedIds);
                    args.putBoolean("show_check", true);
                    String playlist_type_string = preferences.getString(getString(R.string.set_playlist_pref_key), getString(R.string.m3u));
                    if (playlist_type_string.equals(getString(R.string.poweramp))) {
                        // Poweramp playlists take Poweramp's own ids, as the genres tab sends them.
                        args.putStringArrayList("audioIds", trackActionHelper.resolveTrackIdsFromNames(getContext(), selectedIds));

                        PlaylistPickerDialog picker = new PlaylistPickerDialog();
                        FragmentManager pp = getParentFragmentManager();
                        FragmentTransaction pt = pp.beginTransaction();
                        pt.commit();


                        picker.setArguments(args);

                        picker.show(pp, "detailDiag");
                    }

                    if (playlist_type_string.equals(getString(R.string.android))) {

                        PlaylistsDialog picker = new PlaylistsDialog();
                        FragmentManager pp = getParentFragmentManager();
                        FragmentTransaction pt = pp.beginTransaction();
                        pt.commit();

                        picker.setArguments(args);

                        picker.show(pp, "detailDiag");
                    }
                    if (playlist_type_string.equals(getString(R.string.m3u))) {
                        PlaylistPickerDialog2 picker = new PlaylistPickerDialog2();
                        FragmentManager pp = getParentFragmentManager();
                        FragmentTransaction pt = pp.beginTransaction();
                        pt.commit();

                        picker.setArguments(args);

                        picker.show(pp, "detailDiag");
                    }
                } else {
                    showSnackbar(getContext().getString(R.string.nothing_ticked));
                }
                return true;
            case R.id.editmp3:

                if (hasCheckedTracks()) {
                    showMp3Dialog();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return true;

            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                return true;

            default:
                break;
        }

        selectAllBox.setChecked(false);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts only while the fragment is visible. It starts loader 0 if no cursor has arrived yet.
     * When the page is hidden from the user, it unticks the select-all box, and through that box's
     * listener every row tick.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible()) {

            if (!cursorLoaded) {
                getLoaderManager().initLoader(0, null, this);
            }

            if (!isVisibleToUser) {
                selectAllBox.setChecked(false);
            }
        }
    }

    /**
     * Sets the title again on each resume. The host must be showgenreDetails_Activity, or the cast
     * throws.
     */
    @Override
    public void onResume() {
        ((showgenreDetails_Activity) getActivity()).getSupportActionBar().setTitle(genre);
        super.onResume();


    }


    @Override
    public void onSaveInstanceState(Bundle outState
    ) {


        super.onSaveInstanceState(outState);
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
     * The order matters here. The genre is read before the loader starts, and viewMode before
     * setupLayoutManager. recyclerView is found before the layout listener is attached, and
     * trackListener is assigned before initLoader, so the adapter built in onLoadFinished gets it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Layouts without detailContainer hide the dummy view.
        if (rootView.findViewById(R.id.detailContainer) == null) {
            rootView.findViewById(R.id.dummy).setVisibility(View.GONE);
        }

        genre = getArguments().getString("Genre");
        ((showgenreDetails_Activity) getActivity()).getSupportActionBar().setTitle(genre);

        viewMode = pref.getTracksLayout(getActivity());

        recyclerView = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.stopScroll();


        recyclerView.setHasFixedSize(true);

        // Apply the appropriate Layout Manager
        setupLayoutManager();

        recyclerView.getItemAnimator().setChangeDuration(500);

        // The fast-scroll index bar is hidden; the colour and size settings below only show if it
        // is made visible.
        recyclerView.setIndexBarVisibility(false);
        recyclerView.setIndexBarTransparentValue(0.2f);
        recyclerView.setIndexbarMargin(2f);
        recyclerView.setIndexbarWidth(40f);
        recyclerView.setPreviewTextColor("blue");
        recyclerView.setIndexBarTextColor("blue");


        attachLayoutListener();

        // Set the track listener for row selection options
        trackListener = new LibraryAdapter.RowListener() {


            // A long press toggles only that row's tick state.
            @Override
            public void onItemLongClick(int position) {
                adapter.toggleChecked(position);

            }


            // Records the row's title, id and position, then opens the context menu, whose header
            // shows selectedTitle and whose actions use selectedPosition. An empty or missing
            // cursor leaves the selection unchanged and opens no menu.
            @Override
            public void onMenuClick(int position) {
                Cursor data = adapter.getCursor();
                if (data != null && data.moveToFirst()) {
                    data.moveToPosition(position);
                    selectedTitle =
                            data.getString(
                                    data.getColumnIndex(
                                            MediaStore.Audio.AudioColumns.TITLE));
                    selectedId =
                            data.getLong(
                                    data.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                    selectedPosition = position;
                    recyclerView.showContextMenu();
                }
            }


            @Override
            public void onItemClick(String id) {
                playSong(id);
            }

            // Reads the row's file path (DATA) into selectedTitle and passes it with the new
            // rating to setFileRating, so selectedTitle holds a path until the next menu click.
            @Override
            public void onRatingChanged(int songPos, int rating) {

                Cursor data = adapter.getCursor();
                data.moveToPosition(songPos);
                selectedTitle = data.getString(data.getColumnIndex(MediaStore.Audio.Media.DATA));
                selectedId = data.getLong(data.getColumnIndex(BaseColumns._ID));
                selectedPosition = songPos;
                trackActionHelper.setFileRating(getContext(), selectedTitle, rating);
            }
        };

        // Loader id 0 is the only id onCreateLoader handles; if the loader already exists its last
        // result is delivered again.
        getLoaderManager().initLoader(0, null, this);

        selectAllBox = rootView.findViewById(R.id.maincheckBox);

        // Sets every tick to the box state, then posts the full refresh to run on a later pass of
        // the UI thread instead of inside the checkbox callback.
        selectAllBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView, boolean checked) {
                        if (adapter != null) {
                            adapter.setAllChecked(checked);
                            recyclerView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                        }
                    }
                });

        // Saves list mode and builds a new layout manager with a fresh layout listener. It
        // reattaches the existing adapter when a cursor has loaded, or restarts the loader when
        // none has.
        listViewButton = (ImageButton) rootView.findViewById(R.id.menu_list);
        listViewButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewMode = "list";
                        selectAllBox.setChecked(false);
                        pref.setTracksLayout(getActivity(), viewMode);
                        setupLayoutManager();

                        recyclerView.getItemAnimator().setChangeDuration(500);
                        attachLayoutListener();
                        if (!cursorLoaded) {
                            getLoaderManager().restartLoader(0, null, GenreDetailFragment.this);
                        } else {
                            recyclerView.setAdapter(adapter);
                        }
                        if (adapter != null) adapter.setLayoutMode(viewMode);
                    }
                });

        // Same steps as the list button but for grid mode; the span count is worked out by the
        // listener after the next layout.
        gridViewButton = (ImageButton) rootView.findViewById(R.id.menu_grid);
        gridViewButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewMode = "grid";
                        selectAllBox.setChecked(false);
                        pref.setTracksLayout(getActivity(), viewMode);
                        setupLayoutManager();
                        recyclerView.getItemAnimator().setChangeDuration(500);
                        attachLayoutListener();

                        if (!cursorLoaded) {
                            getLoaderManager().restartLoader(0, null, GenreDetailFragment.this);
                        } else {
                            recyclerView.setAdapter(adapter);
                        }

                        if (adapter != null) adapter.setLayoutMode(viewMode);
                    }
                });

        setHasOptionsMenu(true);
        registerForContextMenu(recyclerView);
    }

    /**
     * Only id 0 builds a GenreTrackLoader for the current genre; any other id, or an exception
     * during construction, returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                try {
                    return new GenreDetailFragment.GenreTrackLoader(getActivity(), genre);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Clears the menu first so items are not added twice, uses selectedTitle as the header and
     * inflates alltracks_context.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.clear();
        menu.setHeaderTitle(selectedTitle);
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.alltracks_context, menu);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState
    ) {
        super.onActivityCreated(savedInstanceState);



        SharedPreferences preferences = getContext().getSharedPreferences(
                getString(R.string.preferences), Context.MODE_PRIVATE);


        boolean newBackgroundSelected = preferences.getBoolean(getString(R.string.background_new_selected), true);
        if (newBackgroundSelected) {
            updateBackground();
        }

    }

    /**
     * For PLAYLIST_SELECTION, reads the query parts from the "queryresults" bundle. The sort order
     * is cut at its last comma, so "title ASC, artist ASC," becomes "title ASC, artist ASC", and
     * an empty string becomes null. The loader restarts only when both the where clause and the
     * selection args are present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PLAYLIST_SELECTION:
                Bundle results = data.getBundleExtra("queryresults");
                selectionArgs =
                        results.getStringArray("selectionArgs");
                whereClause = results.getString("where");
                sortOrder = results.getString("sort_order");

                if (sortOrder.length() > 0) {
                    sortOrder = sortOrder.substring(0, sortOrder.lastIndexOf(","));
                } else sortOrder = null;
                if ((selectionArgs != null && whereClause != null)) {

                    getLoaderManager().restartLoader(0, null, this);
                }

                break;
        }
    }

    /**
     * Collects one title per row in cursor order, so entry i belongs to adapter position i; an
     * empty cursor gives an empty list. The cursor is left past its last row.
     */
    public List<String> buildTrackTitles(Cursor data) {

        List<String> titles = new ArrayList<>();

        // Loop through the result and store all the song titles
        data.moveToFirst();

        while (!data.isAfterLast()) {


            titles.add(data.getString(

                    data.getColumnIndex(

                            MediaStore.Audio.Media.TITLE)));

            data.moveToNext();
        }

        return titles;
    }

    /**
     * Combines the members of every genre whose name matches into one MatrixCursor. The column
     * names come from the playlist member constants. Each matching genre's members are queried in
     * turn and eight fields of every member are copied in as strings.
     */
    private static class GenreTrackLoader extends BaseCursorLoader<Cursor> {
        final String idColumn = MediaStore.Audio.Playlists.Members._ID;
        final String trackColumn = MediaStore.Audio.Playlists.Members.TRACK;
        final String titleColumn = MediaStore.Audio.Playlists.Members.TITLE;
        final String artistColumn = MediaStore.Audio.Playlists.Members.ARTIST;
        final String durationColumn = MediaStore.Audio.Playlists.Members.DURATION;
        final String albumColumn = MediaStore.Audio.Playlists.Members.ALBUM;
        final String composerColumn = MediaStore.Audio.Playlists.Members.COMPOSER;
        final String yearColumn = MediaStore.Audio.Playlists.Members.YEAR;
        final String albumIdColumn = MediaStore.Audio.Playlists.Members.ALBUM_ID;
        final String dataColumn = MediaStore.Audio.Playlists.Members.DATA;
        private MediaStoreQueries mediaStoreQueries = new MediaStoreQueries();
        Context context;
        String genre;


        public GenreTrackLoader(Context context, String genre) {
            super(context);

            this.context = context;
            this.genre = genre;
        }


        /*
         * This method should query the music provider and return a cursor. This runs on a background
         * thread
         */
        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            Cursor membersCursor = null;
            MatrixCursor popupCursor = null;

            try {

                String playlistName_ = "";

                // Quotes in the genre name are doubled so they cannot end the SQL literal
                String where = MediaStore.Audio.Genres.NAME + " IN ('" + String.valueOf(genre).replace("'", "''") + "')";


                popupCursor = new MatrixCursor(new String[]{idColumn,  durationColumn, titleColumn, albumColumn, artistColumn, yearColumn, albumIdColumn, dataColumn});

                // The genre name is placed inside an IN clause; for example Rock'n'Roll becomes
                // NAME IN ('Rock''n''Roll').
                cursor = mediaStoreQueries.queryGenres(getContext(), where);
                membersCursor = null;

                if (cursor != null && cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    // loop through all the matching genres
                    while (!cursor.isAfterLast()) {
                        try {
                            // The genre row's _id column is read through the playlist _ID
                            // constant, which is also "_id". A non-numeric value throws on the
                            // next line and that genre is skipped by the catch below.
                            playlistName_ = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                            long audioId = Long.valueOf(playlistName_);
                            int count = 0;
                            try {
                                audioId = Long.valueOf(playlistName_);
                                count = mediaStoreQueries.getGenreMemberCount(getContext(), audioId);

                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // Genres with no members, or whose count failed, skip the member query
                            // entirely.
                            if (count > 0) {

                                membersCursor = mediaStoreQueries.queryGenreMembers(getContext(), audioId);

                                if (membersCursor != null && membersCursor.moveToFirst()) {
                                    membersCursor.moveToFirst();
                                    // add every track of the genre to the MatrixCursor
                                    while (!membersCursor.isAfterLast()) {
                                        // Every value is stored as a string; MatrixCursor's
                                        // getLong parses strings, so later reads of _ID as a long
                                        // still work.
                                        popupCursor.newRow()

                                                .add(idColumn, membersCursor.getString(membersCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members._ID)))
                                                .add(titleColumn, membersCursor.getString(membersCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.TITLE)))
                                                .add(artistColumn, membersCursor.getString(membersCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ARTIST)))
                                                .add(durationColumn, membersCursor.getString(membersCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DURATION)))
                                                .add(albumColumn, membersCursor.getString(membersCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM)))
                                                .add(yearColumn, membersCursor.getString(membersCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.YEAR)))
                                                .add(albumIdColumn, membersCursor.getString(membersCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM_ID)))
                                                .add(dataColumn, membersCursor.getString(membersCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DATA)));
                                        membersCursor.moveToNext();
                                    }
                                }
                                // Each genre's member cursor is closed before the next genre opens
                                // its own.
                                if (membersCursor != null) membersCursor.close();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                // Returned even when no genre matched, giving an empty cursor with the eight
                // columns, so the list shows no rows.
                return popupCursor;
            } catch (
                    Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Closes whichever cursor an exception left open; cursors already closed in the
                // loop are skipped.
                if (cursor != null && !cursor.isClosed()) cursor.close();
                if (membersCursor != null && !membersCursor.isClosed()) membersCursor.close();
            }

        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
        }

    }
}
