/*
 * Lists the device's albums from the MediaStore album table in a fast-scroll list or grid and lets
 * the user tick albums, then either send the ticked albums' track ids to a playlist dialog or
 * delete their track files. onCreate builds the query, onActivityCreated gives it to a
 * CursorQueryViewModel, and the observer built in the constructor turns each non-empty cursor into
 * a new AlbumAdapter. displayCursor then binds that adapter and tells the host activity through
 * ReadyListener. Sort menu items re-run the same query with a new order. The list or grid choice
 * is stored through SelectionPreferenceActivity; updateLayoutManager swaps the manager and
 * setupLayoutListener sizes the columns after the next layout pass.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryFactory;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryViewModel;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumsFragment extends Fragment {
    /**
     * ORDER BY clause handed to the view model; onCreate sets it and each sort menu item replaces
     * it before re-querying.
     */
    public String sortOrder;
    /**
     * Used only when the playlist preference is the poweramp option, to turn the collected ids
     * into the list passed to PlaylistPickerDialog.
     */
    public com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper playlistBuilder = new com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper();
    /**
     * Created directly and used as a plain helper: it stores and reads the albums layout and sets
     * the playlist verification flag after deletions.
     */
    SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
    /**
     * Supplies the per-album track queries used by both the add-to-playlist loop and the delete
     * dialog.
     */
    com.weldelix.freenewplaylistmanager.methods.AlbumQueries albumQueries = new com.weldelix.freenewplaylistmanager.methods.AlbumQueries();
    /**
     * Deletes each track file found for a ticked album in the delete dialog.
     */
    com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries fileUtils = new com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries();
    /**
     * Cleared and refilled on every add-to-playlist action; for the android and m3u choices this
     * same list object goes into the dialog's bundle.
     */
    ArrayList<String> selectedIds = new ArrayList<>();
    /**
     * Holds the list returned by resolveTrackIdsFromNames for the poweramp choice; the bundle gets
     * that same list.
     */
    ArrayList<String> playlistIds = new ArrayList<>();
    com.weldelix.freenewplaylistmanager.methods.PlaylistManager settingsHelper = new com.weldelix.freenewplaylistmanager.methods.PlaylistManager();
    private CheckBox selectAllCheckBox;
    private AlbumAdapter adapter;
    private View rootView;
    private IndexFastScrollRecyclerView recyclerView;
    /**
     * Built in the constructor but only registered in onActivityCreated, against the view
     * lifecycle, so cursors arrive only while a view exists.
     */
    private Observer<Cursor> loaderCallbacks;
    private CursorQueryViewModel viewModel;
    private Uri contentUri;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    /**
     * Same id passed to the factory and to every updateQuery call, so a re-sort reuses this query
     * slot instead of adding a new one.
     */
    private Long loaderId = (long) 5;
    /**
     * Column count worked out in setupLayoutListener; always 1 in list mode and at least 1 in grid
     * mode.
     */
    private int spanCount = 1;
    private ImageButton gridViewButton;
    private ImageButton listViewButton;
    /**
     * Either "list" or "grid"; updateLayoutManager and setupLayoutListener treat any value other
     * than "grid" as list.
     */
    private String viewType;
    /**
     * Kept so the next layout pass can remove the old spacing before adding one sized for the new
     * column count; otherwise spacing would build up on each switch.
     */
    private ItemSpacingDecoration itemDecoration;
    private AlbumAdapter.AlbumClickListener itemClickListener;
    // will be true once the adapter is created (after the database loader)
    private boolean adapterReady = false;
    private SharedPreferences preferences;
    /**
     * The host activity, set in onAttach and cleared in both onDetach and onDestroy, so it is null
     * whenever the fragment is not attached.
     */
    private ReadyListener readyListener;

    /**
     * Only the observer is set up here; it reads itemClickListener when a cursor arrives, and that
     * listener is assigned in onViewCreated, which runs before the observer is registered.
     */
    public AlbumsFragment() {
        loaderCallbacks = new Observer<Cursor>() {

            @Override

            public void onChanged(Cursor cursor) {
                // moveToFirst is false for an empty cursor, so an empty result leaves the previous
                // adapter on screen and adapterReady unchanged.
                if (cursor != null && cursor.moveToFirst()) {
                    // getAlbumNames walks every row, leaving the cursor after the last row, and
                    // gives one name per row in cursor order.
                    List<String> albumNamesList = getAlbumNames(cursor);
                    // A new adapter is made for every cursor, so ticks made before a re-sort or
                    // reload are not carried over.
                    adapter = new AlbumAdapter(getActivity(),
                            cursor, itemClickListener, albumNamesList);
                    displayCursor(cursor);
                }
            }
        };
    }

    private void showSnackbar(String message) {
        // A duration of 0 matches Snackbar.LENGTH_LONG; getView() must be non-null, so this is
        // only called while the view exists.
        Snackbar snackbar = Snackbar.make(getView(), message, 0);
        snackbar.show();
        return;
    }

    /**
     * Builds the confirm dialog for deletion; the actual file removal happens only when OK is
     * pressed, and Cancel just closes it.
     */
    private void showDeleteDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_simple);
        // The title is set both on the window and on the layout's own title view, since the custom
        // layout shows its own heading.
        dialog.setTitle(getString(R.string.delete_album));
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(getString(R.string.delete_album));
        TextView comment = (TextView) dialog.findViewById(R.id.commentText);
        comment.setText(getString(R.string.sure));
        // buttons
        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* this is the delete action */
                ArrayList<Boolean> checkedStates = adapter.getCheckedStates();
                Cursor cursor = adapter.getCursor();
                Cursor trackCursor;
                if (cursor != null && cursor.moveToFirst()) {

                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {

                        // only checked albums are handled
                        if (checkedStates.get(cursor.getPosition())) {

                            // MediaStore.Audio.Media._ID and the album table's _ID are both the
                            // "_id" column, so on this album cursor it yields the album id.
                            String albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            if (albumId != null) {

                                // now query the tracks of this album
                                trackCursor = albumQueries.queryTracksOfAlbum(getActivity(), albumId);

                                if (trackCursor != null && trackCursor.moveToFirst()) {

                                    trackCursor.moveToFirst();

                                    while (!trackCursor.isAfterLast()) {
                                        // DATA holds the file path of the track; each file is
                                        // removed through fileUtils.
                                        String path = trackCursor.getString((trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                                        File fileToDelete = new File(path);
                                        fileUtils.deleteMediaFile(getActivity(), fileToDelete);
                                        trackCursor.moveToNext();
                                    }
                                }
                                // Set once for each ticked album that has a non-null id, even if
                                // its track query returned no rows.
                                selectionPrefs.setPlaylistVerification(getActivity(), true);
                                // Closed inside the album loop so only one track cursor is open at
                                // a time.
                                if (trackCursor != null) {
                                    trackCursor.close();
                                }
                            }
                        }
                        cursor.moveToNext();

                    }
                }
                // Closes the dialog after every ticked album has been processed.
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // show it
        dialog.show();

        return;
    }

    private int dpToPx(int dp) {
        // Converts density-independent pixels to screen pixels; for example, on a screen with
        // density 2.0, 2 dp gives 4.0, which rounds to 4 px.
        float four = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
        return Math.round(four);
    }

    public void displayCursor(Cursor newCursor) {

        // The adapter is attached before its cursor and flags are set, so the first layout already
        // uses this adapter.
        recyclerView.setAdapter(adapter);

        adapter.setCursor(newCursor);
        // reset the checked states
        adapter.resetChecked(adapter.getItemCount());

        // Passes on the layout chosen in onViewCreated or by the list and grid buttons, so rows
        // inflate to match the current manager.
        adapter.setViewType(viewType);


        if (readyListener != null) {
            readyListener.onDataReady();
        }

        // Lets the list and grid buttons re-attach the adapter only once one has been bound.
        adapterReady = true;

    }


    /**
     * Keeps the hosting {@link Activity} as the {@link ReadyListener} of this fragment.
     *
     * @param context The {@link Context} that this fragment is being attached to.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // The host must implement ReadyListener, or the cast throws ClassCastException during
            // attach.
            this.readyListener = (ReadyListener) (Activity) context;
        }

    }

    /**
     * Applies the background colour chosen by the user, or the default drawable.
     */

    public void applyBackground() {
        // Looks the layout up on each call, and both branches skip setting a background if it is
        // absent.
        RelativeLayout mainlayout = (RelativeLayout) rootView.findViewById(R.id.mainlayout);
        if (preferences.getBoolean(getString(R.string.background_new_selected), false)) {
            long newColour = 0;
            final String DEFOPT = getContext().getString(R.string.background_colour_default);
            // The colour is stored as the decimal text of a long; for example "4294901760"
            // (0xFFFF0000) parses, and the int cast keeps the low 32 bits, giving -65536, opaque
            // red.
            final String colourString = preferences.getString(getContext().getString(R.string.new_background_selected), DEFOPT);
            try {
                newColour = Long.parseLong(colourString);
            } catch (NumberFormatException n) {
                // A string that is not a number leaves newColour at 0, which becomes fully
                // transparent colour 0.
                n.printStackTrace();
            }

            if (mainlayout != null) {
                mainlayout.setBackgroundColor((int) newColour);
            }
        } else {
            // Resolves the drawable by name at run time; getIdentifier returns 0 when no drawable
            // has that name, and setBackgroundResource(0) removes the background.
            int drawableResource = getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (mainlayout != null) {
                mainlayout.setBackgroundResource(drawableResource);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE; this preference store also feeds the background,
        // sort-independent playlist type and random option reads.
        preferences = getContext().getSharedPreferences(getString(R.string.preferences), 0);
        // Columns read later: _ID for track queries and clicks, ALBUM for names and default sort,
        // and ARTIST and FIRST_YEAR as sort keys.
        projection = new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                MediaStore.Audio.Albums.FIRST_YEAR,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID
        };
        // Albums start sorted by name A to Z, the same order the sort_album menu item restores.
        sortOrder = // default sort order
                MediaStore.Audio.Albums.ALBUM + " " + "ASC";

        // No selection filter, so every album in the external audio table is listed.
        selection = null;
        selectionArgs = null;
        contentUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                final Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated properly.
        rootView = inflater.inflate(R.layout.recycler_for_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        this.readyListener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.readyListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        final String DefaultRandom = getString(R.string.selection_default);
        final String selectedRandom = preferences.getString(getString(R.string.selected_random_option), DefaultRandom);
        switch (id) {
            // The up arrow pops the back stack of the activity's fragment manager.
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            case R.id.add_to_playlist:

                // Gathers track ids only for ticked albums; with nothing ticked it shows a
                // snackbar and returns false.
                if (hasCheckedItems()) {
                    /**
                     * create and form the arrayList of ids based
                     * on the current cursor
                     */

                    final Cursor cursor = adapter.getCursor();
                    // Counts rows alongside the cursor so each row's tick flag can be looked up by
                    // the same index.
                    int position = 0;
                    selectedIds.clear();
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            if (adapter.checkedStates.get(position)) {
                                //the item is checked so make the query for the albums tracks and add to the arrayList
                                String albumID = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                // Track ids are appended album by album in the list's current sort
                                // order.
                                Cursor newCursor = albumQueries.queryTrackIdsByAlbumId(getActivity(), albumID);
                                if (newCursor != null && newCursor.moveToFirst()) {
                                    newCursor.moveToFirst();
                                    // add the track ids to the list

                                    while (!newCursor.isAfterLast()) {
                                        String title = newCursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                        selectedIds.add(title);
                                        newCursor.moveToNext();
                                    }
                                }
                                if (newCursor != null) {
                                    newCursor.close();
                                }
                            }
                            position++;
                            cursor.moveToNext();
                        }
                    }


                    // also remember to uncheck the box and the items
                    selectAllCheckBox.setChecked(false);
                    adapter.setAllChecked(false);
                    // bundle passed to the playlist dialog
                    Bundle bundle = new Bundle();
                    // Sent to every playlist dialog chosen below along with the audioIds list.
                    bundle.putBoolean("show_check", true);
                    //check which playlist type the user wants to use
                    final String set_check = getString(R.string.set_playlist_pref_key);
                    // by default the m3u method is used
                    final String DEFAULT = getString(R.string.m3u);
                    // The stored value picks the dialog; if no value is stored, the m3u dialog
                    // opens.
                    final String set_check_preference = preferences.getString(set_check, DEFAULT);

                    // Three separate equality checks: a stored value that matches none of them
                    // opens no dialog, yet the case still returns true.
                    if (set_check_preference.equals(getString(R.string.poweramp))) {
                        bundle.putStringArrayList("audioIds" , (playlistIds =
                                playlistBuilder.resolveTrackIdsFromNames(getContext(),
                                        selectedIds)));

                        PlaylistPickerDialog diag = new PlaylistPickerDialog();
                        final FragmentManager fm = getParentFragmentManager();
                        fm.beginTransaction().commit();
                        diag.setArguments(bundle);
                        // All three dialogs share the tag "detailDiag" on the parent fragment
                        // manager.
                        diag.show(fm, "detailDiag");
                    }
                    if (set_check_preference.equals(getString(R.string.android))) {
                        bundle.putStringArrayList("audioIds" , selectedIds);

                        PlaylistsDialog diag = new PlaylistsDialog();
                        final FragmentManager fm = getParentFragmentManager();
                        fm.beginTransaction().commit();
                        diag.setArguments(bundle);
                        diag.show(fm, "detailDiag");

                    }
                    if (set_check_preference.equals(getString(R.string.m3u))) {
                        bundle.putStringArrayList("audioIds" , selectedIds);

                        PlaylistPickerDialog2 diag = new PlaylistPickerDialog2();
                        final FragmentManager fm = getParentFragmentManager();
                        fm.beginTransaction().commit();
                        diag.setArguments(bundle);
                        diag.show(fm, "detailDiag");

                    }
                    return true;
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return false;


            // Each sort item swaps only sortOrder and re-runs the query under the same loaderId;
            // for example sort_artist_desc gives "artist DESC", and the observer then builds a
            // fresh adapter with all ticks cleared.
            case R.id.sort_album:
                sortOrder = MediaStore.Audio.Albums.ALBUM + " " + "ASC";
                viewModel.updateQuery(loaderId, contentUri, projection, selection, selectionArgs, sortOrder);
                return true;
            case R.id.sort_album_desc:
                sortOrder = MediaStore.Audio.Albums.ALBUM + " " + "DESC";
                viewModel.updateQuery(loaderId, contentUri, projection, selection, selectionArgs, sortOrder);
                return true;
            case R.id.sort_artist:
                sortOrder = MediaStore.Audio.Albums.ARTIST + " " + "ASC";
                viewModel.updateQuery(loaderId, contentUri, projection, selection, selectionArgs, sortOrder);
                return true;
            case R.id.sort_artist_desc:
                sortOrder = MediaStore.Audio.Albums.ARTIST + " " + "DESC";
                viewModel.updateQuery(loaderId, contentUri, projection, selection, selectionArgs, sortOrder);
                return true;
            case R.id.sort_year:
                sortOrder = MediaStore.Audio.Albums.FIRST_YEAR + " " + "ASC";
                viewModel.updateQuery(loaderId, contentUri, projection, selection, selectionArgs, sortOrder);
                return true;
            case R.id.sort_year_desc:
                sortOrder = MediaStore.Audio.Albums.FIRST_YEAR + " " + "DESC";
                viewModel.updateQuery(loaderId, contentUri, projection, selection, selectionArgs, sortOrder);
                return true;
            case R.id.delete_tracks_from_sdcard:

                // The delete confirm only opens when at least one album is ticked; the deletion
                // itself waits for OK in the dialog.
                if (hasCheckedItems()) {

                    showDeleteDialog();

                    return true;
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return false;
            default:
                return false;
        }
    }

    // unchecks the select-all checkbox when the fragment is no longer shown to the user

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Make sure that we are currently visible
        if (this.isVisible()) {
            if (!isVisibleToUser) {
                // Unchecking select-all also unticks every row through its change listener when it
                // was checked.
                selectAllCheckBox.setChecked(false);
            }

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
        // Read before updateLayoutManager and setupLayoutListener, which call viewType.equals, so
        // it must be non-null here.
        viewType = selectionPrefs.getAlbumsLayout(getActivity());

        recyclerView = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.stopScroll();
        /*
         * *******************************************************************
         * item clicker for the adapter
         */
        itemClickListener = new AlbumAdapter.AlbumClickListener() {


            @Override
            public void onItemLongClick(int position) {


                // A long press ticks or unticks one row without opening it.
                adapter.toggleChecked(position);

            }

            @Override
            public void onItemClick(String albumId) {
                // A tap opens the album detail screen, passing the album id under the key
                // "AlbumId".
                Intent intent = new Intent(getActivity(),
                        albumsdetails_Activity.class);
                intent.putExtra("AlbumId", albumId);
                startActivity(intent);

            }

            @Override
            public void onCheckClick(int position) {

            }
        };

        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
                // Before the first cursor arrives there is no adapter, so toggling the box then
                // changes only the box itself.
                if (adapter != null) {
                    adapter.setAllChecked(ischecked);
                }


            }
        });
        /**
         * finish setting up the recycler view for the Fragment
         */

        recyclerView.setIndexBarVisibility(true);

        recyclerView.setIndexBarTransparentValue((float) 0.2);

        recyclerView.setIndexbarMargin(2);

        recyclerView.setIndexbarWidth(40);

        recyclerView.setPreviewTextColor("blue");

        recyclerView.setIndexBarTextColor("blue");
        // Tells RecyclerView that item changes do not alter its own size, so it can skip relayout
        // when items change.
        recyclerView.setHasFixedSize(true);
        // set initial layout

        updateLayoutManager();


        // Sets the change animation to 500 ms; the list and grid buttons set it again after each
        // layout swap.
        recyclerView.getItemAnimator().setChangeDuration(500);
// setting out the listener, and then the function to display the recycler view columns
        setupLayoutListener();
        //***********
        // swipe refresh code
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        // Pull-to-refresh is switched off, and the listener only stops the spinner, so no reload
        // happens from it.
        swipeRefreshLayout.setEnabled(false);
        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // swipe refresh end//

        //grid and list view icon code
        // set up onclick listeneners for the imagebuttons
        listViewButton = (ImageButton) rootView.findViewById(R.id.menu_list);
        listViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switching to list clears select-all, stores the choice, installs a new manager,
                // schedules column sizing for the next layout, and re-attaches the adapter so rows
                // rebind under the new manager.
                viewType = "list";
                selectAllCheckBox.setChecked(false);
                selectionPrefs.setAlbumsLayout(getActivity(), viewType);
                updateLayoutManager();
                recyclerView.getItemAnimator().setChangeDuration(500);
                setupLayoutListener();
                if (adapterReady) {
                    recyclerView.setAdapter(adapter);
                }
                // set viewtype
                if (adapter != null) {
                    adapter.setViewType(viewType);
                }
            }


        });
        gridViewButton = (ImageButton) rootView.findViewById(R.id.menu_grid);
        gridViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the list button but in grid mode; the grid starts with one
                // column until the layout listener computes the real count.
                viewType = "grid";
                selectAllCheckBox.setChecked(false);
                selectionPrefs.setAlbumsLayout(getActivity(), viewType);
                updateLayoutManager();

                recyclerView.getItemAnimator().setChangeDuration(500);
                setupLayoutListener();
                if (adapterReady) {
                    recyclerView.setAdapter(adapter);
                }
                // set viewtype
                if (adapter != null) {
                    adapter.setViewType(viewType);
                }


            }

        });


        // Needed so this fragment's onOptionsItemSelected receives the menu clicks handled above.
        setHasOptionsMenu(true);

        registerForContextMenu(recyclerView);

        // getView() returns the same view passed in here; the ad loads only if the ad view exists
        // and is not GONE.
        AdView adMobAdView = (AdView) getView().findViewById(R.id.advert_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (adMobAdView != null) {
            if (adMobAdView.getVisibility() != View.GONE) {
                adMobAdView.loadAd(adRequest);
            }
        }
    }


    /**
     * Returns one entry per row in cursor order, so index i matches row i; the cursor is left
     * positioned after its last row.
     */
    public List<String> getAlbumNames(Cursor cursor) {
        // Iterate through the Cursor and store all album names in a List
        List<String> albumNameList = new ArrayList<String>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String albumName = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Albums.ALBUM));
            albumNameList.add(albumName);
            cursor.moveToNext();
        }

        return albumNameList;
    }

    /**
     * True when any row flag is set, e.g. [false, true, false] gives true; always false before the
     * first adapter exists.
     */
    public boolean hasCheckedItems() {

        if (adapter != null) {
            return adapter.getCheckedStates().contains(true);
        } else {
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The factory receives the starting query; scoping the view model to this fragment keeps
        // it across configuration changes.
        CursorQueryFactory factory = new CursorQueryFactory(getActivity().getApplication(), loaderId,
                contentUri, projection, selection, selectionArgs, sortOrder);

        viewModel = ViewModelProviders.of(this, factory)
                .get(CursorQueryViewModel.class);

        // Observing with the view lifecycle owner removes the observer when the view is destroyed,
        // so no cursor is delivered without a recycler view.
        viewModel.getCursorLiveData().observe(getViewLifecycleOwner(), loaderCallbacks);

        // make the query
        viewModel.updateQuery(loaderId, contentUri, projection, selection, selectionArgs, sortOrder);


        // With the key unset this check passes, since its default is true, and applyBackground
        // then takes its default-false branch and uses the drawable.
        if (preferences.getBoolean(getString(R.string.background_new_selected), true)) {

            applyBackground();
        }
    }


    /**
     * Registers a one-shot layout listener, because the measured width is only known after layout;
     * each call adds one listener, which removes itself on its first run.
     */
    public void setupLayoutListener() {

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // When the fragment is detached, the callback does nothing, including
                        // leaving itself registered.
                        if (getActivity() != null) {
                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // Removes the previous spacing before adding one for the new column
                            // count, so spacing is not applied twice.
                            if (recyclerView.getItemDecorationCount() != 0) {
                                recyclerView.invalidateItemDecorations();
                                recyclerView.removeItemDecoration(itemDecoration);

                            }

                            int columnWidth = recyclerView.getMeasuredWidth();
                            /**
                             * to display the number of columns here
                             * first get the dimentions from the
                             * resources dimens.xml
                             */
                            float defaultWidth = 0;
                            try {
                                defaultWidth = getContext().getResources()
                                        .getDimension(
                                                R.dimen.album_cover_double_width_small);
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                            if (viewType.equals("grid")) {

                                try {
                                    // Integer width divided by a float gives float division; for
                                    // example 1080 px / (300 + 2) = 3.57, which floors to 3
                                    // columns. A width below one column gives 0, which is raised
                                    // to 1.
                                    spanCount = (int) Math.floor((double) (columnWidth / (defaultWidth + 2)));// + 2 for the margins etc
                                    if (spanCount <= 0) {
                                        spanCount = 1;
                                    }
                                } catch (Exception e) {
                                    spanCount = 1;
                                }

                                // Works on the grid manager that updateLayoutManager created with
                                // one column.
                                gridLayoutManager.setSpanCount(spanCount);
                                gridLayoutManager.requestLayout();

                            } else {
                                spanCount = 1;
                                linearLayoutManager.requestLayout();
                                recyclerView.stopScroll();
                            }
                            // Spacing of 2 dp converted to pixels through dpToPx, sized to the
                            // column count just chosen.
                            itemDecoration = new ItemSpacingDecoration(spanCount,
                                    dpToPx(2), true);
                            recyclerView.addItemDecoration(itemDecoration);

                        }
                    }
                });

    }


    public void updateLayoutManager() {
        // A new manager is made on each call; only the field for the current type is replaced, so
        // the other field keeps its older manager.
        if (viewType.equals("grid")) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }


    /**
     * Our container Activity must implement this interface so we can tell
     * it when things are ready
     */
    public interface ReadyListener {
        /**
         * Called once the album cursor has been shown in the list.
         */
        void onDataReady();
    }

}
