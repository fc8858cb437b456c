/*
 * Lists every audio genre in the device's MediaStore in a fast-scroll RecyclerView, as a list or a
 * grid, and lets the user tick genres and send all their tracks to a playlist dialog. onCreate
 * fixes the genre query and onViewCreated wires views and listeners. onActivityCreated then starts
 * a CursorQueryViewModel, whose cursor LiveData feeds loaderCallbacks, which builds and binds an
 * ArtistAdapter. The adapter holds the tick state; the add-to-playlist item turns ticked genres
 * into track ids and picks a dialog from a stored preference. Every layout change runs
 * updateLayoutManager first and then addGridSpanListener.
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
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryFactory;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryViewModel;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class GenreFragment extends Fragment {


    // The URI to query
    private Uri contentUri;

    // The columns we want to get for each row
    private String[] projection;

    // Selection criteria for rows
    private String selection;

    // Selection args for rows
    private String[] selectionArgs;

    // Query sort order
    public String sortOrder;
    /**
     * This id is passed unchanged both to the CursorQueryFactory and to updateQuery in
     * onActivityCreated; nothing in this class changes it.
     */
    private Long queryId = 999L;


    private CursorQueryViewModel genreViewModel;
    private SwipeRefreshLayout swipeRefreshLayout;


    // a few global variables
    private String layoutMode;
    /**
     * Column count for the spacing decoration; addGridSpanListener recomputes it after each layout
     * change and never lets it drop below 1.
     */
    private int spanCount = 1;
    private SharedPreferences preferences;
    private CheckBox selectAllCheckBox;
    private ImageButton listModeButton, gridModeButton;
    private ArtistAdapter genreAdapter;
    private IndexFastScrollRecyclerView recyclerView;
    /**
     * WHERE clause for the genre members query, rebuilt from null on every loadSelectedAudioIds
     * run with one "=?" term per ticked genre.
     */
    private String selectionClause = null;
    private String placeholder = "?";
    /**
     * Appended after the column name, so each term reads like "genre_id =?" and takes its value
     * from selectedGenreIds at the same position.
     */
    private String argPlaceholder = "=" + placeholder;
    /**
     * Ids of the ticked genres in cursor order; they are the bind arguments for selectionClause,
     * so the list always holds exactly one entry per "=?" term.
     */
    private final ArrayList<String> selectedGenreIds = new ArrayList<>();
    /**
     * Becomes true once bindCursor has set an adapter; the list and grid buttons re-attach the
     * adapter only after that.
     */
    private boolean adapterAttached = false;
    /**
     * Both managers are kept so addGridSpanListener can set the span count or request layout on
     * whichever one matches layoutMode.
     */
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Kept so the next addGridSpanListener pass can remove it before adding a new one.
     */
    private ItemSpacingDecoration spacingDecoration;

    /**
     * Callback for the host activity, fired from bindCursor each time a non-empty genre cursor has
     * been bound.
     */
    public interface OnDataLoadedListener {
        void onDataReady();
    }

    private OnDataLoadedListener loadListener;

    SelectionPreferenceActivity preferenceActivity = new SelectionPreferenceActivity();
    PlaylistManager libraryHelper = new PlaylistManager();
    MediaStoreQueries audioQueryHelper = new MediaStoreQueries();
    public PowerampLibraryHelper audioIdHelper = new PowerampLibraryHelper();
    private ArtistAdapter.ItemListener genreClickListener;
    private AlbumQueries fileHelper = new AlbumQueries();
    /**
     * Track ids of the members of the ticked genres, as read from MediaStore; the Android and M3U
     * dialogs receive this list directly.
     */
    ArrayList<String> selectedAudioIds = new ArrayList<>();
    /**
     * Holds the ids returned by audioIdHelper for selectedAudioIds; only the Poweramp dialog
     * receives this list.
     */
    ArrayList<String> checkedAudioIds = new ArrayList<>();

    //*****************************************************************************************
    private void bindCursor(Cursor cursor) {
        // Swap the cursor into the adapter
        recyclerView.setAdapter(genreAdapter);
        // The adapter is attached first, then given the cursor. resetChecked then sizes the tick
        // list to the new row count with no row ticked, which loadSelectedAudioIds needs because
        // it reads one tick state per cursor row.
        genreAdapter.swapCursor(cursor);
        genreAdapter.resetChecked(genreAdapter.getItemCount());
        genreAdapter.setLayoutMode(layoutMode);

        // Skipped whenever onDestroyView or onDetach has cleared the listener.
        if (loadListener != null) {
            loadListener.onDataReady();
        }
        // This lets the list and grid buttons re-attach the adapter after they change the layout
        // manager.
        adapterAttached = true;
    }

    /**
     * Runs for each cursor the view model publishes. A null or empty cursor is ignored, so any
     * adapter already bound stays on screen. Otherwise a new ArtistAdapter is built from the row
     * names and genreClickListener, which onViewCreated must already have set. Each new adapter
     * starts with no ticks.
     */
    private Observer<Cursor> loaderCallbacks =
            new Observer<Cursor>() {
                @Override
                public void onChanged(Cursor cursor) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // Reserve a list for item titles
                        List<String> list = null;
                        // Read the name column.
                        list = readNameColumn(cursor);
                        // Create an instance of our list adapter
                        genreAdapter = new ArtistAdapter(getActivity(), cursor,
                                genreClickListener, list);
                        // Bind the adapter to the list
                        bindCursor(cursor);
                    }

                }
            };


    //********************************************************************************************************
    private void showSnackbar(String text) {
        // Anchors the Snackbar on the fragment's view, so this may only be called while that view
        // exists.
        Snackbar.make(getView(),
                text, Snackbar.LENGTH_LONG
        ).show();
    }
    /**
     * The inflated layout, kept so later lifecycle methods and listeners can find their child
     * views.
     */
    private View rootView;


    //********************************************************************************************************
    private void loadSelectedAudioIds() {
        // start from an empty selection for every run
        selectedGenreIds.clear();
        selectionClause = null;
        // The adapter's cursor and its checked-state list are walked together, with later as the
        // row position. The checked list must therefore have one entry per cursor row, which
        // bindCursor's resetChecked provides.
        Cursor cursor = genreAdapter.getCursor();
        cursor.moveToFirst();
        int later = 0;
        while (!cursor.isAfterLast()) {
            if (genreAdapter.getCheckedStates().get(later)) {
                // Get the genre id of the ticked row
                String genreId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
                selectedGenreIds.add(genreId);

                // Example: ticking the rows whose ids are 3 and 7 gives selectionClause "genre_id
                // =? OR genre_id =?" and selectedGenreIds ["3","7"].
                if (selectionClause == null) {
                    selectionClause = MediaStore.Audio.Genres.Members.GENRE_ID + " " + argPlaceholder;
                }

                else {
                    selectionClause = selectionClause + " OR " +
                            MediaStore.Audio.Genres.Members.GENRE_ID + " " + argPlaceholder;
                }

            }
            later++;
            cursor.moveToNext();

        }

        // The member query runs only when at least one genre is ticked; otherwise selectedAudioIds
        // keeps its earlier contents. onOptionsItemSelected checks hasSelection before calling
        // this.
        if (selectedGenreIds.size() > 0) {


            selectedAudioIds.clear();

            // use the audio library helper to list the audioId in the MediaStore database
            Cursor audioIdCursor = audioQueryHelper.queryGenreMembers(
                    getContext(), selectionClause, selectedGenreIds.toArray(new String[0]));

            // One audio id is added per member row returned, in the order the query returns the
            // rows.
            if (audioIdCursor != null && audioIdCursor.moveToFirst()) {

                // read the audio_id column and retrieve all audio id values
                audioIdCursor.moveToFirst();
                while (!audioIdCursor.isAfterLast()) {
                    String itemValue = audioIdCursor.getString(audioIdCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.AUDIO_ID));
                    selectedAudioIds.add(itemValue);
                    audioIdCursor.moveToNext();
                }

            }
            // close cursor
            if (audioIdCursor != null) {
                audioIdCursor.close();
            }
        }
        // Unticking select-all fires its listener only if it was ticked, and that listener then
        // clears every row tick; notifyDataSetChanged redraws the rows in both cases.
        selectAllCheckBox.setChecked(false);
        genreAdapter.notifyDataSetChanged();
    }


    //********************************************************************************************************
    private int dpToPx(int dp) {
        // Converts density-independent pixels to whole screen pixels: for example, 15 dp at
        // density 2.0 gives 30 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }



    //********************************************************************************************************
    public void updateLayoutManager() {

        // The grid starts with one column, and addGridSpanListener sets the real count once the
        // width is known, so it has to run after this. Each call creates a new manager and
        // replaces the old one.
        if (layoutMode.equals("grid")) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            recyclerView.setLayoutManager(gridLayoutManager);

        }
        else {
            linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }


    //********************************************************************************************************
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnDataLoadedListener; otherwise this cast throws a
        // ClassCastException during attach.
        if (context instanceof Activity){
            loadListener = (OnDataLoadedListener) (Activity) context;
        }
    }


    //********************************************************************************************************
    public void applyBackground() {
        RelativeLayout mainlayout;
        mainlayout = rootView.findViewById(R.id.mainlayout);
        // A custom colour is used only when the new-background flag is set; otherwise the drawable
        // named "shadow_left" is applied.
        if(preferences.getBoolean(getString(R.string.background_new_selected), false)){
            String selectedBackground = preferences.getString(getString(R.string.new_background_selected), getString(R.string.background_colour_default));
            // change to number
            long longBackground = 0;
            try{
                // The colour is stored as a decimal string, and the int cast keeps its low 32
                // bits, so "4294901760" (0xFFFF0000) becomes -65536, opaque red. A string that
                // fails to parse leaves 0, which is fully transparent.
                longBackground = Long.parseLong(selectedBackground);
            } catch (NumberFormatException e){
                e.printStackTrace();
            }
            int numberBackground = (int) longBackground;
            if (mainlayout != null){mainlayout.setBackgroundColor(numberBackground);}
        }
        else {
            // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
            // then removes the background.
            int shadowValue = getActivity().getResources().getIdentifier(
                    "shadow_left", "drawable", getActivity().getPackageName());
            if (mainlayout != null){mainlayout.setBackgroundResource(shadowValue);}
        }
    }


    //********************************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The query fields set here ask the external volume's genres table for the name and id of
        // every genre, sorted by name from A to Z; onActivityCreated reads them later.
        super.onCreate(savedInstanceState);

// the sharedPreferences
        preferences = getContext().
                getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);

        // The columns we'll return
        projection = new String[] {
                MediaStore.Audio.Genres.NAME,
                MediaStore.Audio.Genres._ID
        };
        // The content URI of the genres table
        contentUri = MediaStore.Audio.Genres.getContentUri("external");
        // The columns for the WHERE clause
        // Selects all rows
        selection =  null;
        // Selection criteria
        selectionArgs = null;
        // The sort order for the returned rows
        sortOrder = MediaStore.Audio.Genres.NAME + " ASC";
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }



    //********************************************************************************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout which contains the recyclerview
        rootView = inflater.inflate(R.layout.recycler_for_fragment, container, false);
        // Only inflation happens here; rootView is stored so that onViewCreated can do the wiring.
        return rootView;

    }


    //********************************************************************************************************
    @Override
    public void onDestroyView() {
        // Clearing the listener stops onDataReady calls once the view is gone; only onAttach sets
        // it again.
        loadListener = null;
        super.onDestroyView();

    }


    //********************************************************************************************************
    @Override
    public void onDetach() {
        super.onDetach();
        loadListener = null;
    }


    //********************************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up/home leaves this screen by popping the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                return true;

            case R.id.add_to_playlist:

                // check whether any genre is ticked
                if (hasSelection()) {
                    // get list of audio Id's of the ticked genres
                    loadSelectedAudioIds();
                    // reset itemCheckBoxes to false
                    selectAllCheckBox.setChecked(false);
                    // The ticks are cleared only after loadSelectedAudioIds has read them;
                    // reversing these steps would give an empty selection.
                    genreAdapter.setAllChecked(false);
                    genreAdapter.notifyDataSetChanged();

                    // Each dialog gets "show_check" set to true and the ids under "audioIds", and
                    // is shown with the tag "detailDiag".
                    Bundle args = new Bundle();
                    args.putBoolean("show_check", true);

                    // The playlist-type preference defaults to M3U. A value that matches none of
                    // the three strings shows no dialog, yet the item is still reported as
                    // handled.
                    String prefValue = preferences.getString(getString(R.string.set_playlist_pref_key), getString(R.string.m3u));
                    if (prefValue.equals(getString(R.string.poweramp))){
                        // convert the android id's to the Poweramp id's and replace the checked ones.
                        checkedAudioIds = audioIdHelper.resolveTrackIdsFromNames(getContext(), selectedAudioIds);
                        args.putStringArrayList("audioIds", checkedAudioIds);
                        PlaylistPickerDialog detailDiag = new PlaylistPickerDialog();
                        // transact and commit on the fragment manager
                        FragmentManager fragmentManager = getParentFragmentManager();
                        fragmentManager.beginTransaction().commit();
                        detailDiag.setArguments(args);
                        detailDiag.show(fragmentManager, "detailDiag");

                    }
                    if (prefValue.equals(getString(R.string.android))){
                        args.putStringArrayList("audioIds", selectedAudioIds);
                        PlaylistsDialog detailDiag = new PlaylistsDialog();
                        // transact and commit on the fragment manager
                        FragmentManager fragmentManager = getParentFragmentManager();
                        fragmentManager.beginTransaction().commit();
                        detailDiag.setArguments(args);
                        detailDiag.show(fragmentManager, "detailDiag");

                    }
                    if (prefValue.equals(getString(R.string.m3u))) {
                        args.putStringArrayList("audioIds", selectedAudioIds);
                        PlaylistPickerDialog2 detailDiag = new PlaylistPickerDialog2();
                        // transact and commit on the fragment manager
                        FragmentManager fragmentManager = getParentFragmentManager();
                        fragmentManager.beginTransaction().commit();
                        detailDiag.setArguments(args);
                        detailDiag.show(fragmentManager, "detailDiag");
                    }

                    return true;
                }
                else {
                    showSnackbar(getString(R.string.nothing_ticked));
                    // After telling the user that nothing is ticked, the item is reported as
                    // unhandled.
                    return false;
                }
            default:
                return false;
        }
    }


    //********************************************************************************************************
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // isVisible() is true only once the view is added, so selectAllCheckBox is already
        // assigned here. When this fragment's menu is hidden, select-all is unticked, and its
        // listener then clears the row ticks.
        if (this.isVisible() && !menuVisible) {
            selectAllCheckBox.setChecked(false);
        }

    }


    //********************************************************************************************************
    @Override
    public void onPause() {
        super.onPause();
    }


    //********************************************************************************************************
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    //********************************************************************************************************
    @Override
    public void onStart() {
        super.onStart();
    }


    //********************************************************************************************************
    @Override
    public void onResume() {
        super.onResume();
    }


    //********************************************************************************************************
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // retrieve the chosen layout
        layoutMode = preferenceActivity.getGenresLayout(getActivity());
        //get the recyclerView from the view
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // The index bar, preview colours and fixed size are set before the layout manager;
        // addGridSpanListener then queues the first column calculation.
        recyclerView.stopScroll();
        // set some general attributes for the recyclerview
        recyclerView.setIndexBarTransparentValue(0.2f);
        recyclerView.setIndexbarMargin(2f);
        recyclerView.setIndexbarWidth(40f);
        recyclerView.setPreviewTextColor("blue");
        recyclerView.setIndexBarTextColor("blue");
        recyclerView.setHasFixedSize(true);
        updateLayoutManager();
        // Change animations last 500 ms; both layout buttons set this again after they replace the
        // layout manager.
        recyclerView.getItemAnimator().setChangeDuration(500L);
        addGridSpanListener();



// set the view for swiperefresh
        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        // disable refresh, don't want that
        swipeRefreshLayout.setEnabled(false);
        // Configure the swipe refresh layout's progress circle animation.
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // stop the refresh indicator straight away
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh is disabled, and any refresh that still starts is ended at once,
                        // because nothing is reloaded here.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        // A long press toggles one row's tick, while a plain click opens the genre detail activity
        // and leaves the ticks unchanged.
        genreClickListener = new ArtistAdapter.ItemListener() {
            @Override
            public void onItemLongClick(int row) {
                if (genreAdapter != null) {
                    genreAdapter.toggleChecked(row);
                }
            }
            @Override
            public void onItemClick(String id, String name) {
                // The detail screen receives the genre name under "Genre" and its id under
                // "Genre_Id".
                Intent detailIntent = new Intent(getActivity(), showgenreDetails_Activity.class);
                detailIntent.putExtra("Genre", name);
                detailIntent.putExtra("Genre_Id", id);
                startActivity(detailIntent);
            }
        };

        selectAllCheckBox = rootView.findViewById(R.id.maincheckBox);
        // Ticking select-all ticks every row, and unticking it clears every row, including when
        // other code calls setChecked(false) while it is ticked.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // tick or untick all rows in the adapter
                if (genreAdapter != null) {
                    genreAdapter.setAllChecked(isChecked);
                }
            }
        });
        listModeButton = rootView.findViewById(R.id.menu_list);
        // Each layout button saves the mode and clears the ticks through select-all. It then
        // builds a new layout manager and queues a new column count. The adapter is re-attached
        // only if one has already been bound, and setLayoutMode tells the adapter which item
        // layout to use.
        listModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutMode = "list";
                preferenceActivity.setGenresLayout(getActivity(), layoutMode);
                selectAllCheckBox.setChecked(false);
                updateLayoutManager();
                recyclerView.getItemAnimator().setChangeDuration(500L);
                addGridSpanListener();
                if (adapterAttached){
                    if (genreAdapter != null) {
                        recyclerView.setAdapter(genreAdapter);
                    }
                }
                if (genreAdapter != null) {
                    genreAdapter.setLayoutMode(layoutMode);
                }
            }
        });

        gridModeButton = rootView.findViewById(R.id.menu_grid);
        // The grid button repeats the list button's steps with the mode "grid";
        // updateLayoutManager must stay before addGridSpanListener so the listener finds the
        // matching manager.
        gridModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutMode = "grid";
                preferenceActivity.setGenresLayout(getActivity(), layoutMode);
                selectAllCheckBox.setChecked(false);
                updateLayoutManager();
                recyclerView.getItemAnimator().setChangeDuration(500L);
                addGridSpanListener();
                if (adapterAttached){
                    if (genreAdapter != null) {
                        recyclerView.setAdapter(genreAdapter);
                    }
                }
                if (genreAdapter != null) {
                    genreAdapter.setLayoutMode(layoutMode);
                }
            }
        });
        // this fragment has its own menu
        setHasOptionsMenu(true);
        // Registers the list for context menus; no context-menu methods are overridden in this
        // class.
        registerForContextMenu(recyclerView);

        // load an ad if the AdView is visible
        AdView mAdView = getView().findViewById(R.id.advert_view);
        // An ad is requested only if the layout contains an AdView that is not GONE; getView()
        // here is the rootView returned by onCreateView.
        if (mAdView != null) {
            // Check the visibility of the view
            if (mAdView.getVisibility() != View.GONE) {
                // Create an ad request.
                com.google.android.gms.ads.AdRequest AdRequest =
                        new com.google.android.gms.ads.AdRequest.Builder().build();
                // Start loading the ad in the background.
                mAdView.loadAd(AdRequest);
            }
        }

    }


    //********************************************************************************************************
    public List<String> readNameColumn(Cursor c) {
        // Rewinds the cursor, returns one name per row in cursor order and leaves the cursor after
        // its last row; an empty cursor gives an empty list.
        List<String> itemTitles = new ArrayList<>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String itemValue = c.getString(c.getColumnIndex(MediaStore.Audio.Genres.NAME));
            itemTitles.add(itemValue);
            c.moveToNext();

        }
        return itemTitles;
    }


    //********************************************************************************************************
    public boolean hasSelection() {
        // Returns false until a non-empty cursor has produced an adapter; after that it is true
        // whenever any row is ticked.
        if (genreAdapter != null) {
            return genreAdapter.getCheckedStates().contains(true);
        } else {
            return false;
        }
    }


    //********************************************************************************************************
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The ViewModel is scoped to this fragment, so it and its cursor survive configuration
        // changes. Observing with the view lifecycle owner detaches loaderCallbacks when the view
        // is destroyed, and LiveData hands the latest cursor to the observer of a new view.
        // updateQuery is then sent the same parameters the factory received.
        super.onActivityCreated(savedInstanceState);
// get the viewmodel
        genreViewModel =
                ViewModelProviders.of(
                        this,
                        new CursorQueryFactory(getActivity().getApplication(), queryId,
                                contentUri, projection, selection, selectionArgs, sortOrder))
                        .get(CursorQueryViewModel.class);

        // observer: when querycursor changes modify the recyclerview adapter
        genreViewModel.getCursorLiveData().observe(getViewLifecycleOwner(), loaderCallbacks);

        //Initialise the queryViewModel
        genreViewModel.updateQuery(queryId, contentUri, projection, selection, selectionArgs, sortOrder);

        // applyBackground is called only when the flag is set; otherwise the layout keeps the
        // background it was inflated with.
        if(preferences.getBoolean(getString(R.string.background_new_selected), false)){
            applyBackground();
        }
    }


    //********************************************************************************************************
    public void addGridSpanListener() {
        // Registers a one-shot listener that runs after the next layout pass, when the
        // RecyclerView has a measured width, and removes itself first so it never repeats.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // avoid crashes when Activity destroyed and this call backs still happen
                        if (getActivity() == null) {
                            return;
                        }
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // The previous spacing decoration is removed so the gaps do not grow with
                        // each layout change.
                        if (recyclerView.getItemDecorationCount() != 0) {
                            recyclerView.invalidateItemDecorations();
                            recyclerView.removeItemDecoration(spacingDecoration);
                        }
                        int recyclerViewWidth = recyclerView.getMeasuredWidth();
                        float baseWidth = 0;

                        try{
                            baseWidth = getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);
                        }
                        catch (Resources.NotFoundException e){
                            e.printStackTrace();
                        }


                        if (layoutMode.equals("grid")) {
                            try {
                                // Example: a width of 1080 px and a base width of 200 px give
                                // floor(1080 / 215) = 5 columns. A width of 0, as before
                                // measuring, gives 0, which is raised to 1.
                                spanCount = (int) Math.floor(recyclerViewWidth / (baseWidth + 15));
                                if (spanCount <= 0) {spanCount = 1;}
                            } catch (Exception e) {
                                spanCount = 1;
                            }
                            gridLayoutManager.setSpanCount(spanCount);
                            gridLayoutManager.requestLayout();
                        }
                        else {
                            // List mode always uses a single column.
                            spanCount = 1;
                            linearLayoutManager.requestLayout();
                            recyclerView.stopScroll();
                        }
                        // The decoration is rebuilt with the new span count and a 15 dp gap
                        // converted to pixels.
                        spacingDecoration = new ItemSpacingDecoration(spanCount, dpToPx(15),
                                true);
                        recyclerView.addItemDecoration(spacingDecoration);
                    }
                });

    }
};
