/*
 * Shows the device's artists from MediaStore in an index fast-scroll list or grid, lets the user
 * tick artists, and hands every song ID of the ticked artists to a playlist dialog chosen by a
 * stored preference. onCreate sets the artist query; onActivityCreated builds a
 * CursorQueryViewModel and observes its cursor LiveData. Each non-empty cursor builds a fresh
 * AllArtistsAdapter, which bindCursor attaches before resetting ticks and notifying the host
 * activity. onViewCreated reads the saved layout mode; setupLayoutManager must run before
 * updateColumnCount, which waits for a layout pass to size the grid. The add-to-playlist menu
 * action walks the adapter cursor alongside the adapter's tick list by row position.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryFactory;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryViewModel;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class ArtistsFragment extends Fragment {

    private IndexFastScrollRecyclerView recyclerView;
    private AllArtistsAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Helper used here only to read and persist the artists layout mode ("list" or "grid").
     */
    SelectionPreferenceActivity preferenceHelper = new SelectionPreferenceActivity();
    PlaylistManager libraryHelper = new PlaylistManager();
    get_Default_Path storageHelper = new get_Default_Path();
    MediaStoreQueries audioQueryHelper = new MediaStoreQueries();
    public PowerampLibraryHelper audioIdResolver = new PowerampLibraryHelper();
    private ImageButton listButton, gridButton;
    private View rootView;
    /**
     * selection and selectionArgs are never assigned in this class, so they reach the query
     * factory and updateQuery as null.
     */
    private String[] projection, selectionArgs;
    private String selection;
    public String sortOrder;
    private ItemSpacingDecoration itemDecoration;
    /**
     * Holds "grid" or anything else, and any value other than "grid" is treated as list by
     * setupLayoutManager and updateColumnCount.
     */
    private String layoutMode;
    private CheckBox checkBox;
    private SharedPreferences prefs;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Columns computed in updateColumnCount, kept at least 1 so ItemSpacingDecoration and
     * setSpanCount get a valid count.
     */
    private int gridSpanCount = 1;
    /**
     * Set by bindCursor, and the list and grid buttons reattach the adapter only once this is
     * true, so a press before data arrives skips setAdapter.
     */
    private boolean adapterAttached = false;
    ArrayList<String> selectedIds = new ArrayList<>();
    ArrayList<String> audioIdList = new ArrayList<>();
    /**
     * Same ID is passed to the factory and to updateQuery so both refer to one query.
     */
    private final Long loaderId = 5L;
    private Uri contentUri;
    private CursorQueryViewModel viewModel;
    private AllArtistsAdapter.ArtistClickListener itemClickListener;
    private OnDataLoadedListener listener;

    // Implemented by the hosting activity to be told when the artist list is shown
    public interface OnDataLoadedListener {
        void onDataReady();
    }

    /**
     * A null cursor or one with no rows is ignored, so the previously bound adapter and list stay
     * on screen.
     */
    private Observer<Cursor> cursorObserver = new Observer<Cursor>() {
        @Override
        public void onChanged(Cursor cursor) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    // Names are read before the adapter is built because getArtistNames moves the
                    // cursor, and bindCursor then swaps the same cursor in.
                    List<String> artistNames = getArtistNames(cursor);
                    adapter = new AllArtistsAdapter(getActivity(), cursor, itemClickListener,
                            artistNames);
                    bindCursor(cursor);
                }
            }
        }
    };

    private void showSnackbar(String message) {
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Converts density-independent pixels to whole pixels, e.g. 15dp at a density of 2.0 gives
     * 30px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Chooses between a stored custom colour and the left shadow drawable, based on the
     * background_new_selected flag.
     */
    public void applyBackground() {

        int color;
        // Check if there is an actual custom background, if not display shadow as normal
        RelativeLayout layout = rootView.findViewById(R.id.mainlayout);

        if (prefs.getBoolean(getString(R.string.background_new_selected), false)) {
            String colorString = prefs.getString(getString(R.string.new_background_selected),
                    getString(R.string.background_colour_default));
            // The colour is stored as a decimal string of a long, and casting to int keeps the low
            // 32 bits as ARGB, e.g. "4294901760" becomes -65536, opaque red. An unparsable string
            // leaves l at 0, a fully transparent colour.
            long l = 0;
            try {
                l = Long.parseLong(colorString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            color = (int) l;
            if (layout != null) {
                layout.setBackgroundColor(color);
            }
        } else {
            // The shadow drawable is looked up by name at run time, and if the name is not found
            // getIdentifier returns 0.
            Resources resources = getActivity().getResources();
            int resourceId = resources.getIdentifier("shadow_left", "drawable",
                    getActivity().getPackageName());
            if (layout != null) {
                layout.setBackgroundResource(resourceId);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnDataLoadedListener, otherwise this cast throws
        // ClassCastException during attach.
        if (context instanceof Activity) {
            listener = (OnDataLoadedListener) (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getContext().getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);

        // Artist table columns read by the adapter and by the add-to-playlist loop (_ID, ARTIST);
        // the rows come back sorted by artist name through sortOrder.
        projection = new String[]{
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists._ID
        };

        sortOrder = "artist ASC";

        contentUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.recycler_for_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the host reference here and in onDetach keeps bindCursor from calling into an
        // activity the fragment has left.
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.add_to_playlist:

                // hasCheckedItems returns false when no adapter exists, so every later use of
                // adapter in this case runs with a bound adapter.
                boolean hasCheckedItems = hasCheckedItems();

                if (!hasCheckedItems) {
                    showSnackbar(getString(R.string.nothing_ticked));      // no items ticked
                    return false;
                }

                Cursor cursor = adapter.getCursor();

                String playlistType = prefs.getString(getString(R.string.set_playlist_pref_key),
                        getString(R.string.m3u));

                // clear previous selection
                selectedIds.clear();

                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        cursor.moveToFirst();
                        // pos follows the cursor row, so checkedItems.get(pos) lines up with the
                        // adapter row for the same artist.
                        int pos = 0;
                        while (!cursor.isAfterLast()) {

                            // get checked artists
                            if (adapter.checkedItems.get(pos)) {
                                String songIdColumnName = MediaStore.Audio.Media._ID;
                                // Each ticked artist triggers one song query filtered by
                                // ARTIST_ID, e.g. two ticked artists with 3 and 5 songs put 8 IDs
                                // into selectedIds in cursor order.
                                String selArtistNew =
                                        MediaStore.Audio.Media.ARTIST_ID + "=?";
                                String[] selectionArgsArtist = {
                                        cursor.getString(cursor.getColumnIndex(
                                                MediaStore.Audio.Artists._ID))};

                                // get all audioids from this artist
                                Cursor songsCursor = audioQueryHelper.querySongsWithData(getActivity(),
                                        selArtistNew, selectionArgsArtist);

                                if (songsCursor != null) {
                                    if (songsCursor.moveToFirst()) {
                                        songsCursor.moveToFirst();

                                        while (!songsCursor.isAfterLast()) {
                                            String thisSongId = songsCursor.getString(
                                                    songsCursor.getColumnIndex(songIdColumnName));
                                            selectedIds.add(thisSongId);

                                            songsCursor.moveToNext();
                                        }
                                    }
                                    // Each per-artist song cursor is closed inside the loop so
                                    // they do not pile up open while many artists are ticked.
                                    songsCursor.close();
                                }
                            }
                            pos ++;
                            cursor.moveToNext();
                        }
                    }
                }

                // clear selection
                checkBox.setChecked(false);
                adapter.notifyDataSetChanged();

                Bundle args = new Bundle();
                args.putBoolean("show_check", true);

                // The three playlist-type checks are separate ifs, so a stored value matching none
                // of them opens no dialog while the menu press still returns true.
                if (playlistType.equals(getString(R.string.poweramp))) {

                    // Poweramp playlists get IDs produced by PowerampLibraryHelper from the
                    // MediaStore song IDs, not the raw selectedIds.
                    audioIdList = audioIdResolver.resolveTrackIdsFromNames
                            (getContext(), selectedIds);
                    args.putStringArrayList("audioIds", audioIdList);
                    PlaylistPickerDialog mPlaylistPickerDialog = new PlaylistPickerDialog();
                    FragmentManager fm2 = getParentFragmentManager();
                    fm2.beginTransaction().commit();
                    mPlaylistPickerDialog.setArguments(args);
                    mPlaylistPickerDialog.show(fm2, "detailDiag");

                }

                if (playlistType.equals(getString(R.string.android))) {

                    PlaylistsDialog mAndroidPlaylistDialog = new PlaylistsDialog();
                    args.putStringArrayList("audioIds", selectedIds);
                    FragmentManager fm2 = getParentFragmentManager();
                    fm2.beginTransaction().commit();
                    mAndroidPlaylistDialog.setArguments(args);
                    mAndroidPlaylistDialog.show(fm2, "detailDiag");
                }

                if (playlistType.equals(getString(R.string.m3u))) {

                    PlaylistPickerDialog2 mm3uPlaylistDialog = new PlaylistPickerDialog2();
                    args.putStringArrayList("audioIds", selectedIds);
                    FragmentManager fm2 = getParentFragmentManager();
                    fm2.beginTransaction().commit();
                    mm3uPlaylistDialog.setArguments(args);
                    mm3uPlaylistDialog.show(fm2, "detailDiag");
                }

                return true;

            case android.R.id.home:
                // used when back navigation is active
                getParentFragmentManager().popBackStack();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Make sure that we are currently visible
        if (this.isVisible() && !isVisibleToUser) {
            checkBox.setChecked(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // define layout
        layoutMode = preferenceHelper.getArtistsLayout(getActivity());

        // Initialize recycler view
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // Fast-scroll index bar styling is set once per view creation, and the bar is drawn 20%
        // opaque.
        recyclerView.stopScroll();
        recyclerView.setIndexBarTransparentValue((float) 0.2);
        recyclerView.setIndexbarMargin(2.0f);
        recyclerView.setIndexbarWidth(40.0f);
        recyclerView.setPreviewTextColor("blue");
        recyclerView.setIndexBarTextColor("blue");
        recyclerView.setHasFixedSize(true);
        // Must precede updateColumnCount, whose grid branch calls the gridLayoutManager created
        // here.
        setupLayoutManager();

        recyclerView.getItemAnimator().setChangeDuration(500L);
        updateColumnCount();

        // Swipe refresh is disabled; the listener only clears the refresh indicator
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefresh.setRefreshing(false);
                    }
                }
        );

        // Built in onViewCreated, which runs before onActivityCreated registers cursorObserver, so
        // each adapter receives this listener rather than null.
        itemClickListener = new AllArtistsAdapter.ArtistClickListener() {
            @Override
            public void onItemLongClick(int position) {
                adapter.toggleChecked(position);
            }

            @Override
            public void onItemClick(String artistid, String artistname) {
                // Opens the artist detail screen, passing the artist ID and name as the "ArtistId"
                // and "Artist" extras.
                Intent intent = new Intent(getActivity(), showartistdetails_Activity.class);
                intent.putExtra("ArtistId", artistid);
                intent.putExtra("Artist", artistname);
                startActivity(intent);
            }
        };

        // set up the checkbox
        checkBox = rootView.findViewById(R.id.maincheckBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter is null until the first non-empty cursor arrives, so ticking the
                // header box before then does nothing.
                if (adapter != null) adapter.setAllChecked(isChecked);
            }
        });

        listButton = rootView.findViewById(R.id.menu_list);
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both layout buttons follow the same order: store the mode, clear ticks, build a
                // new layout manager, then recompute columns once the next layout pass completes.
                layoutMode = "list";
                preferenceHelper.setArtistsLayout(getActivity(), layoutMode);
                checkBox.setChecked(false);
                setupLayoutManager();
                recyclerView.getItemAnimator().setChangeDuration(500L);
                updateColumnCount();

                // Setting the adapter again attaches it to the new layout manager so rows are laid
                // out afresh.
                if (adapterAttached)
                    recyclerView.setAdapter(adapter);
                if (adapter != null) adapter.setViewMode(layoutMode);

            }
        });

        gridButton = rootView.findViewById(R.id.menu_grid);
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutMode = "grid";
                preferenceHelper.setArtistsLayout(getActivity(), layoutMode);
                checkBox.setChecked(false);
                setupLayoutManager();
                recyclerView.getItemAnimator().setChangeDuration(500L);
                updateColumnCount();

                if (adapterAttached) recyclerView.setAdapter(adapter);
                if (adapter != null) adapter.setViewMode(layoutMode);
            }
        });

        setHasOptionsMenu(true);
        registerForContextMenu(recyclerView);

        // An ad is requested only when the layout contains an ad view and it is not GONE.
        AdView adView = getView().findViewById(R.id.advert_view);
        if (adView != null && adView.getVisibility() != View.GONE) {
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Returns one name per row in cursor order, matching adapter positions; a null ARTIST value is
     * added as null.
     */
    public List<String> getArtistNames(Cursor cursor) {

        List<String> artistNames = new ArrayList<>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            artistNames.add(cursor.getString(cursor.getColumnIndex
                    (MediaStore.Audio.Artists.ARTIST)));
            cursor.moveToNext();
        }
        return artistNames;
    }

    /**
     * True when at least one entry in the adapter's tick list is true; false for no adapter or no
     * ticks.
     */
    public boolean hasCheckedItems() {

        if (adapter != null) {
            List<Boolean> checkedItems;
            checkedItems = adapter.getCheckedItems();
            // returns true if any item checked otherwise false
            return checkedItems.contains(true);
        } else return false;
    }

    /**
     * Registers a one-shot layout listener because the RecyclerView width is only known after
     * layout.
     */
    public void updateColumnCount() {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Returning before removing the listener keeps it registered, so it retries on the
                // next layout pass once an activity is present.
                if (getActivity() == null) {
                    return;
                }
                // gets called after layout has been done but before display so we can get size now
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The old spacing decoration is removed before a new one is added, otherwise
                // spacing from both would stack.
                if (recyclerView.getItemDecorationCount() != 0) {
                    // remove item decoration (it leaves space for the views even if you reset grid
                    // column amount)
                    recyclerView.invalidateItemDecorations();
                    recyclerView.removeItemDecoration(itemDecoration);
                }

                int width = recyclerView.getMeasuredWidth();
                float albumCoverWidth = 0;
                try {
                    // getDimension returns pixels, so width and cover width are in the same unit;
                    // if the dimension is missing the width stays 0.
                    albumCoverWidth = getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                if (layoutMode.equals("grid")) {
                    try {
                        // Columns are the measured width divided by cover width plus 15px, rounded
                        // down, e.g. 1080px over 300+15 gives 3.43, so 3 columns. A zero width
                        // gives 0, which is raised to 1.
                        gridSpanCount = (int) Math.floor(width / (albumCoverWidth + 15));
                        if (gridSpanCount <= 0) {
                            gridSpanCount = 1;
                        }
                    } catch (Exception e) {
                        gridSpanCount = 1;
                    }
                    gridLayoutManager.setSpanCount(gridSpanCount);
                    gridLayoutManager.requestLayout();
                } else {
                    // List mode uses one column so the decoration built below still spaces a
                    // single column.
                    gridSpanCount = 1;
                    linearLayoutManager.requestLayout();
                    recyclerView.stopScroll();
                }

                // make new item decoration with new number of columns
                itemDecoration = new ItemSpacingDecoration(gridSpanCount, dpToPx(15), true);
                recyclerView.addItemDecoration(itemDecoration);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        CursorQueryFactory cursorQueryFactory;
        // Query parameters come from onCreate; with selection and selectionArgs null, the factory
        // receives no filter.
        cursorQueryFactory = new CursorQueryFactory(getActivity().getApplication(),
                loaderId, contentUri, projection, selection, selectionArgs, sortOrder);

        viewModel = ViewModelProviders.of(this, cursorQueryFactory)
                .get(CursorQueryViewModel.class);
        // Observing with the view lifecycle owner stops deliveries once the view is destroyed, and
        // updateQuery then runs the query with the same parameters.
        viewModel.getCursorLiveData().observe(getViewLifecycleOwner(), cursorObserver);
        viewModel.updateQuery(loaderId, contentUri, projection, selection, selectionArgs, sortOrder);

        // The default here is true while applyBackground defaults to false, so with no stored flag
        // applyBackground still runs and applies the shadow drawable.
        if (prefs.getBoolean(getString(R.string.background_new_selected), true)) applyBackground();

    }

    public void setupLayoutManager() {
        if (layoutMode.equals("grid")) {
            // The grid starts with one column, and updateColumnCount sets the real span count
            // after layout.
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            // layout manager initialized here for items to initially position correctly
            linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }

    /**
     * Order matters: the adapter is attached, given the cursor, then its tick list is resized to
     * the row count so position lookups in the add-to-playlist loop stay in range.
     */
    public void bindCursor(Cursor cc) {

        recyclerView.setAdapter(adapter);
        adapter.swapCursor(cc);
        adapter.resetChecked(adapter.getItemCount());
        adapter.setViewMode(layoutMode);
        if (listener != null) {
            listener.onDataReady();
        }
        // Marks that an adapter is attached so the list and grid buttons can reattach it after
        // changing layout managers.
        adapterAttached = true;
    }
}
