/*
 * Shows the tracks of one playlist file in a RecyclerView and lets the user tick, drag-reorder and
 * delete them, writing the result back through DocumentFile storage. onCreate takes the folder
 * path and playlist name from the arguments. onViewCreated reads the saved list or grid mode,
 * builds the layout manager and a one-shot layout listener that sizes grid columns, wires the
 * listeners, and fills the shared tracks list. onActivityCreated then builds the adapter over that
 * list. Tick states live in the adapter and are indexed by the same rows as tracks. The host
 * activity must implement ListCallbacks, which hears when loading starts and when the adapter is
 * ready.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.libraries.ItemTouchCallback;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.libraries.ViewHolderBinder;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class M3uDetailsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Log tag used by the swipe-removal callback.
     */
    private static String TAG = "smbPlaylistDetailsFrag";
    private static final get_Default_Path defaultPath = new get_Default_Path();
    /**
     * Passed to the adapter in setupAdapter. loadTracks, moveTrack and saveTracksToFile edit it in
     * place, so its row positions must stay in step with the adapter's checked-state list.
     */
    public List<String> tracks = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    /**
     * viewMode is compared with "grid"; any other value is handled as the list layout.
     */
    private String viewMode, fullPath, playlistName;
    private PlaylistDetailsAdapter adapter;
    private ItemSpacingDecoration gridSpacingDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    private IndexFastScrollRecyclerView recyclerView;
    /**
     * Both listeners are created in onViewCreated, before onActivityCreated calls setupAdapter and
     * hands them to the adapter.
     */
    private PlaylistDetailsAdapter.ItemActionListener trackSwipeListener;
    private ViewHolderBinder viewHolderStartListener;
    private SelectionPreferenceActivity selectionPreferences = new SelectionPreferenceActivity();
    /**
     * Replaced on every setupAdapter call; the previous helper is detached first.
     */
    private ItemTouchHelper itemTouchHelper;
    private SharedPreferences preferences;
    /**
     * Recomputed by the global-layout listener from the measured width; list mode always uses 1.
     */
    private int spanCount = 1;
    private CheckBox mainCheckBox;
    private ImageButton menuListButton, menuGridButton;
    private View rootView;
    private final StorageUtils fileStorageHelper = new StorageUtils();

    /**
     * Set from the host activity in onAttach and cleared in onDetach and onDestroy, which is why
     * setupAdapter checks it for null.
     */
    private ListCallbacks listCallbacks;

    /**
     * Hands the title and message to SimpleMessageDialog through its arguments under the keys
     * "Title" and "Message". Needs an attached activity for the fragment manager.
     */
    private void showMessageBox(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("Title", title);
        bundle.putString("Message", message);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SimpleMessageDialog frag = new SimpleMessageDialog();
        frag.setArguments(bundle);
        frag.show(fm, "messageBox");
    }

    /**
     * Needs the fragment's view to exist, so it only works after onCreateView.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(getView(), message,
                Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Fades the list out over 400 ms. When the fade ends, it asks the layout manager for the
     * current mode to lay out again and fades the list back in over 400 ms, so the column change
     * happens while the list is invisible.
     */
    private void animateLayoutChange(final int spanCount) {
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(400);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Only the manager for the current mode is sure to exist, because
                // setupLayoutManager creates just that one.
                if (viewMode.equals("grid")) {
                    gridLayoutManager.requestLayout();
                } else {
                    linearLayoutManager.requestLayout();
                }
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setInterpolator(new AccelerateInterpolator());
                fadeIn.setDuration(400);
                recyclerView.startAnimation(fadeIn);
            }
        });
        recyclerView.startAnimation(fadeOut);
    }

    /**
     * Scales by the display density and rounds; for example, 2 dp at density 2.0 gives 4.0, which
     * becomes 4 px.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Reads the playlist from the folder returned by defaultPath.getDefaultPath for "m3u", not
     * from the fullPath argument. With a null playlistName nothing happens and tracks keeps its
     * old contents. If the folder or file is not found, tracks stays empty. A read error is
     * printed and leaves the lines read so far.
     */
    protected void loadTracks(String fullPath, String playlistName) {
        if (playlistName != null) {
            tracks.clear();
            // Tells the host that loading started; onDataLoaded follows later, from setupAdapter.
            listCallbacks.showProgress();
            final BufferedReader br;
            {
                DocumentFile present;
                present = fileStorageHelper.findDocumentFile(defaultPath.getDefaultPath(getContext(), "m3u"), getContext());
                if (present != null) {
                    DocumentFile smbFile = present.findFile(playlistName);
                    if (smbFile != null) {
                        try {
                            InputStream smbIs = getContext().getContentResolver().openInputStream(smbFile.getUri());
                            br = new BufferedReader(new InputStreamReader(smbIs, "UTF-8"));
                            String line;
                            while ((line = br.readLine()) != null) {
                                // Lines starting with '#' are skipped and all others are kept,
                                // blank ones included. For example, "#EXTM3U", "#EXTINF:123,Song"
                                // and "Music/a.mp3" give tracks = ["Music/a.mp3"].
                                if (!line.startsWith("#")) {
                                    tracks.add(line);
                                }
                            }
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    tracks.clear();
                }
            }
        }
    }

    /**
     * The host activity must implement ListCallbacks, or the cast throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            listCallbacks = (ListCallbacks) (Activity) context;
        }
    }

    /**
     * showProgress is called when loadTracks starts, and onDataLoaded after setupAdapter has
     * attached a new adapter.
     */
    public interface ListCallbacks {
        void onDataLoaded();

        void showProgress();
    }


    /**
     * Removes and then inserts, so the target index refers to the shortened list. For example,
     * [A,B,C] moved from 0 to 2 becomes [B,C] and then [B,C,A]. The file is saved at once. Because
     * saving also drops ticked rows, any ticked tracks are removed by a drag as well.
     */
    public void moveTrack(int fromPosition, int toPosition) {
        String itemBeingMoved = this.tracks.get(fromPosition);
        this.tracks.remove(fromPosition);
        this.tracks.add(toPosition, itemBeingMoved);
        try {
            saveTracksToFile();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a fresh adapter over tracks and sizes its tick list to tracks.size(), because
     * saveTracksToFile reads ticks by row. It is called from onActivityCreated and from both
     * view-mode buttons.
     */
    public void setupAdapter() {
        adapter = new PlaylistDetailsAdapter(getActivity(),
                this.tracks, trackSwipeListener, viewHolderStartListener);
        adapter.resetCheckedStates(tracks.size());
        recyclerView.setAdapter(adapter);
        adapter.setLayoutType(viewMode);
        // Detaches the earlier helper before attaching the new one, so only one helper handles
        // swipes and drags on the list.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        ItemTouchCallback itemTouchCallback = new ItemTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        if (listCallbacks != null) {
            listCallbacks.onDataLoaded();
        }
    }

    /**
     * Reads the "fullpath" and "smbPlaylistName" arguments. Without arguments both stay null, and
     * a null name makes loadTracks do nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getContext().getSharedPreferences(
                getString(R.string.preferences), Context.MODE_PRIVATE);
        Bundle args = getArguments();
        if (args != null) {
            fullPath = args.getString("fullpath");
            playlistName = args.getString("smbPlaylistName");
        } else {
            fullPath = null;
            playlistName = null;
        }
    }

    /**
     * Saving removes the ticked rows, so the tick list is rebuilt for the new count. For example,
     * 5 tracks with 2 ticked leave 3 states, all false.
     */
    public void saveAndRefresh() {
        try {
            saveTracksToFile();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        adapter.resetCheckedStates(adapter.getItemCount());
        adapter.notifyDataSetChanged();
    }


    /**
     * Used when the stored flag is true. The stored colour string is parsed as a long and then
     * narrowed to an int ARGB value, so values above Integer.MAX_VALUE still work; for example,
     * "4278190080" becomes -16777216, which is opaque black. A parse failure leaves 0, which is
     * transparent.
     */
    public void applyBackground() {
        RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainlayout);
        if (this.preferences.getBoolean(getString(R.string.background_new_selected), false)) {
            long selectedBackground = 0;
            String s = preferences.getString(getContext().getString(R.string.new_background_selected), getContext().getString(R.string.background_colour_default));
            try {
                selectedBackground = Long.parseLong(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int selectedBackgroundAsInt = (int) selectedBackground;
            if (mainLayout != null) {
                mainLayout.setBackgroundColor(selectedBackgroundAsInt);
            }
        } else {
            // Looks up the drawable by name. getIdentifier returns 0 if it is missing, and
            // setBackgroundResource(0) then clears the background.
            int newBackgroundResource = getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (mainLayout != null) {
                mainLayout.setBackgroundResource(newBackgroundResource);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the host first, so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.m3u_menu_checked_tracks, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Writes every unticked track to fullPath/playlistName, then drops the ticked ones from tracks
     * and clears all ticks. When the file exists and its folder is found, it is deleted and
     * recreated under the same name before writing. If the stream cannot be opened, a dialog shows
     * the error and tracks is left unchanged.
     */
    public void saveTracksToFile() throws FileNotFoundException {
        String smbPlaylistFilePathName = fullPath + "/" + playlistName;
        File smbPlaylistFile = new File(smbPlaylistFilePathName);
        DocumentFile dirToSaveIn;
        DocumentFile smbPlaylistFileDocFile;
        dirToSaveIn = fileStorageHelper.findDocumentFile(new File(fullPath), getActivity());
        smbPlaylistFileDocFile = fileStorageHelper.findDocumentFile(smbPlaylistFile, getActivity());
        if (smbPlaylistFileDocFile.exists() && dirToSaveIn != null) {
            smbPlaylistFileDocFile.delete();
            smbPlaylistFileDocFile = dirToSaveIn.createFile("*/txt", playlistName);
        }
        OutputStreamWriter writer = null;
        OutputStream os = null;
        try {
            os = getActivity().getContentResolver().openOutputStream(smbPlaylistFileDocFile.getUri());
            writer = new OutputStreamWriter(os);
        } catch (Exception e) {
            e.printStackTrace();
            showMessageBox(getString(R.string.attention), String.valueOf(e.getMessage()));
        }
        if (writer != null) {
            try {
//                 Read each track string, check if its tick is false, then write it to the file,
//                 and then delete ticked tracks from the tracks list that was loaded from file
                for (int row = 0; row <= tracks.size() - 1; row++) {
                    // Only track lines are written, so the '#' lines that loadTracks skipped do
                    // not come back. Each line ends with "\n".
                    String s = tracks.get(row) + "\n";
                    // Needs the adapter's tick list to have at least as many entries as tracks.
                    boolean tickBoolean = adapter.getCheckedStates().get(row);
                    if (!tickBoolean) {
                        // When the stored setting is on, forward slashes become backslashes; for
                        // example, "Music/a.mp3" is written as "Music\a.mp3".
                        if (preferences.getBoolean(getString(R.string.ossetting), false)) {
                            s = s.replace("/", "\\");
                        }
                        writer.append(s);
                    }
                }
//                 after all the unticked tracks have been saved to file, get rid of ticked ones from
//                 displayed tracks list
                for (int row = (tracks.size() - 1); row >= 0; row--) {
                    boolean tickedBoolean = adapter.getCheckedStates().get(row);
                    if (tickedBoolean) {
                        tracks.remove(row);
                    }
                }
                // turn off all ticks
                adapter.setAllChecked(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // Closes the writer before the underlying stream so buffered text is flushed.
                writer.close();
                os.close();
                // Posting runs the refresh on the list's UI queue after the current work finishes.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                showMessageBox(getString(R.string.attention), e.getMessage().toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the view. rootView is kept
        // for the later findViewById calls.
        rootView = inflater.inflate(R.layout.recycler_for_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        listCallbacks = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        listCallbacks = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Saves only when at least one track is ticked; otherwise it shows a snackbar and
            // leaves the file untouched.
            case R.id.delete_tracks:
                if (hasTickedTracks()) {
                    saveAndRefresh();
                    adapter.resetCheckedStates(adapter.getItemCount());
                    adapter.notifyDataSetChanged();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return false;

            // The home button closes the whole hosting activity.
            case android.R.id.home:
                getActivity().finish();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Playlists whose name starts with "smb_" lose the SD-card delete and import items.
        if (playlistName != null) {
            if (playlistName.startsWith("smb_")) {
                menu.removeItem(R.id.delete_tracks_from_sdcard);
                menu.removeItem(R.id.import_foreign_m3u);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // detailContainer is looked up through the root view to detect a two-pane host. When it is
        // absent, the view with id dummy is hidden.
        final View dummyView = rootView.getRootView().findViewById(R.id.detailContainer);

        if (dummyView == null) {
            final View gridButton = rootView.findViewById(R.id.dummy);
            gridButton.setVisibility(View.GONE);
        }
        // The layout mode comes from the saved preference, so the last list or grid choice
        // survives restarts.
        viewMode = selectionPreferences.getSmbPlaylistDetailsLayout(getActivity());
        recyclerView = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setIndexBarVisibility(false);
        recyclerView.stopScroll();
        // The layout manager must exist before setupLayoutListener runs, because the listener
        // calls the manager that matches viewMode.
        setupLayoutManager();
        // Set item animation duration
        recyclerView.getItemAnimator().setChangeDuration(500);
        // Setup layout listener to handle layout changes
        setupLayoutListener();
        getActivity().setTitle(playlistName);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        // Pull-to-refresh is disabled. The listener only stops the spinner if a refresh is ever
        // started.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // A click toggles a tick. A long click opens the context menu registered further down. A
        // move reorders the track and saves the file, and a swipe removal only logs.
        trackSwipeListener = new PlaylistDetailsAdapter.ItemActionListener() {
            @Override
            public void onItemClick(int position) {
                adapter.toggleChecked(position);
            }

            @Override
            public void onItemLongClick(int position) {
                recyclerView.showContextMenu();
            }

            @Override
            public void onItemRemoved(int position) {
                Log.i(TAG, "Interface OnSWIPE passed ");
            }

            @Override
            public void onItemMoved(int positionFrom, int positionTo) {
                moveTrack(positionFrom, positionTo);
            }

            @Override
            public void onMenuClick(int position) {

            }

        };
        // Reads the itemTouchHelper field when the drag starts, so it uses the helper that
        // setupAdapter attached most recently.
        viewHolderStartListener = new ViewHolderBinder() {
            @Override
            public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }
        };
        mainCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);
        mainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //if there is an adapter
                if (adapter != null) {
                    //set all the track highlights according to the current state of this checkbox
                    adapter.setAllChecked(isChecked);
                }
            }
        });


        // Unchecking the master box runs its listener, which clears all ticks while an adapter
        // exists. The mode is then saved, and the layout manager, layout listener and adapter are
        // rebuilt in that order, so the new adapter attaches after the new manager.
        menuListButton = (ImageButton) this.rootView.findViewById(R.id.menu_list);
        menuListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMode = "list";
                mainCheckBox.setChecked(false);
                selectionPreferences.setSmbPlaylistDetailsLayout(getActivity(), viewMode);
                setupLayoutManager();
                // Set item animation duration
                recyclerView.getItemAnimator().setChangeDuration(500);
                // Setup layout listener to handle layout changes
                setupLayoutListener();
                setupAdapter();
            }
        });
        // Same sequence as the list button, but for the grid mode.
        menuGridButton = (ImageButton) this.rootView.findViewById(R.id.menu_grid);
        menuGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMode = "grid";
                mainCheckBox.setChecked(false);
                selectionPreferences.setSmbPlaylistDetailsLayout(getActivity(), viewMode);
                setupLayoutManager();
                // Set item animation duration
                recyclerView.getItemAnimator().setChangeDuration(500);
                // Setup layout listener to handle layout changes
                setupLayoutListener();
                setupAdapter();
            }
        });
        // Fills tracks now; the adapter over it is created later, in onActivityCreated.
        loadTracks(fullPath, playlistName);
        setHasOptionsMenu(true);
        registerForContextMenu(recyclerView);
        AdView adView = getView().findViewById(R.id.advert_view);
        if (adView != null) {
            // An ad is requested only when the ad view is present and not hidden.
            if (adView.getVisibility() != View.GONE) {
                AdRequest adRequest =
                        new AdRequest.Builder()
                                .build();
                adView.loadAd(adRequest);
            }
        }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns false before any adapter exists.
     */
    public boolean hasTickedTracks() {
        if (adapter != null) {
            return adapter.getCheckedStates().contains(true);
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // only set the background here in a single-pane layout
        if (getActivity().findViewById(R.id.detailContainer) == null) {
            // The stored flag defaults to true here but to false inside applyBackground. When the
            // key is absent, applyBackground still runs and takes its shadow-drawable branch.
            if (preferences.getBoolean(getString(R.string.background_new_selected), true)) {
                applyBackground();
            }
        }
        // Runs after onViewCreated, so recyclerView, the listeners and tracks are all ready.
        setupAdapter();
        super.onActivityCreated(savedInstanceState);
    }

    public void setupLayoutListener() {
        // Registered once per call from onViewCreated and from each mode button.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() != null) {
                    // The listener takes itself off on its first run, so each setupLayoutListener
                    // call does this work once. Each view-mode switch registers a fresh one. While
                    // getActivity() returns null nothing is done and the listener stays registered.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Removes the previous spacing decoration before adding a new one, so the
                    // spacing is not stacked on each mode switch.
                    if (recyclerView.getItemDecorationCount() != 0) {
                        recyclerView.invalidateItemDecorations();
                        recyclerView.removeItemDecoration(gridSpacingDecoration);
                    }
                    int recyclerViewWidth = recyclerView.getMeasuredWidth();
                    float artworkCompleteWidth = 0;
                    try {
                        artworkCompleteWidth = getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }

                    if (viewMode.equals("grid")) {
                        try {
                            // Divides the measured width by the artwork width plus 2 px. For
                            // example, 1080 / 202 = 5.35, which gives 5 columns. A width of 0
                            // gives 0, which the check below raises to 1.
                            spanCount = (int) Math.floor(recyclerViewWidth / (artworkCompleteWidth + 2));
                            if (spanCount <= 0) {
                                spanCount = 1;
                            }
                        } catch (Exception e) {
                            spanCount = 1;
                        }
                        gridLayoutManager.setSpanCount(spanCount);
                        gridLayoutManager.requestLayout();
                    } else {
                        spanCount = 1;
                        linearLayoutManager.requestLayout();
                        recyclerView.stopScroll();
                    }
                    // The spacing follows the span count just computed, with 2 dp between items.
                    gridSpacingDecoration = new ItemSpacingDecoration(spanCount, dpToPx(2), true);
                    recyclerView.addItemDecoration(gridSpacingDecoration);
                    // The computed span count is passed to the fade-out and fade-in.
                    animateLayoutChange(spanCount);
                }
            }
        });
    }


    /**
     * The grid starts with one column; the layout listener sets the real span count after
     * measuring. Only the manager for the current mode is created, and the other field keeps its
     * earlier value or stays null.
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

}
