/*
 * Shows a list of tracks whose audio ids arrive in the fragment arguments, and lets the user tick
 * tracks and then edit their tags or add them to a playlist. onCreate loads the preferences.
 * onViewCreated wires the views, reads the saved list or grid mode and registers a layout listener
 * that sets the column count. onActivityCreated then builds the adapter from the arguments and
 * ticks every track, so it must run after the views and trackActionListener exist. The menu
 * actions gather the ticked ids into selectedAudioIds and hand them to the tag editor or to one of
 * three playlist dialogs, chosen by the playlist format preference.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.weldelix.freenewplaylistmanager.PlaySongDialog;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.dialogs.Id3TagEditorFragment;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.dialogs.QueryResultsDialog;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Random;

public class CriteriaResultFragment extends Fragment {

    /**
     * Looks up file path, album id, album name and title for an audio id, for playback and for the
     * backdrop.
     */
    private com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries mediaLookup = new com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries();
    /**
     * Converts the selected ids before they go to the Poweramp playlist dialog.
     */
    public com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper trackIdResolver = new
            com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper();
    /**
     * Reads and stores the saved track layout, "grid" or another value that is treated as list.
     */
    SelectionPreferenceActivity selectionHelper = new SelectionPreferenceActivity();
    /**
     * Maps the playlist preference to a format string and finds album art URIs.
     */
    com.weldelix.freenewplaylistmanager.methods.PlaylistManager playlistPreferenceHelper = new
            com.weldelix.freenewplaylistmanager.methods.PlaylistManager();
    /**
     * Replaced by the "array_list" argument in onActivityCreated; index i must match adapter
     * position i, because collectSelectedTracks reads selection state by position.
     */
    ArrayList<String> audioIds = new ArrayList<>();
    /**
     * Holds the ids produced for the Poweramp dialog, which replace the selected ids in its
     * bundle.
     */
    ArrayList<String> resolvedAudioIds = new ArrayList<>();
    /**
     * RecyclerView used to display the list of tracks
     */
    private IndexFastScrollRecyclerView recyclerView;
    /**
     * Recomputed on each run of the layout listener; always 1 in list mode.
     */
    private int columnCount = 1;

    private PlaylistDetailsAdapter trackAdapter;

    /** When set, the adapter is attached again after the layout is switched */
    private boolean adapterAttached = false;

    private String playlistName = null;

    private Context context;

    private String viewMode;

    private ImageButton listViewButton;
    private ImageButton gridViewButton;

    private CheckBox selectAllCheckBox;

    /** Audio ids of the ticked tracks, passed to the playlist dialogs */
    private ArrayList<String> selectedAudioIds = new ArrayList<>();

    /** Shared preferences */
    private SharedPreferences preferences;

    private EditText queryEditText;

    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    private ProgressBar progressBar;
    
    /**
     * Kept so the layout listener can remove the previous spacing before adding one sized for the
     * new column count.
     */
    private ItemSpacingDecoration itemDecoration;

    private View rootView;

    private Long audioIdLong;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if ((context instanceof Activity)) {
            return;
        }
    }

    private PlaylistDetailsAdapter.OnTrackActionListener trackActionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();

        // Get name of shared preferences file
        preferences = getContext().getSharedPreferences(getString(R.string
                .preferences), Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.recycler_for_fragment_coord, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Column count depends on the measured width, which is only known after a layout pass, so the
     * work is done in a global layout listener. It is registered again after each list/grid
     * switch, and each run removes itself once it has done its work.
     */
    public void setupLayoutListener() {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself only on a pass where getActivity() is non-null. Until then it
                // stays registered and runs again on the next layout.
                if (getActivity() != null) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Removes the old decoration first, so spacings do not pile up after repeated
                    // switches.
                    if (recyclerView.getItemDecorationCount() != 0) {
                        recyclerView.invalidateItemDecorations();
                        recyclerView.removeItemDecoration(itemDecoration);
                    }

                    // Determine column count
                    int widthDP = recyclerView.getMeasuredWidth();

                    float desired_width = 0;
                    try {
                        desired_width = getContext()
                                .getResources().getDimension(R.dimen.album_cover_double_width_small);
                    } catch (Resources.NotFoundException nf) {
                        nf.printStackTrace();
                    }

                    if (viewMode.equals("grid")) {
                        try {
                            // Each cell takes the cover width plus 15. Example: width 1080 and
                            // cover width 300 give 1080 / 315 = 3.43, floored to 3 columns; a
                            // width of 0 gives 0, which the next check raises to 1.
                            columnCount = (int) Math.floor(widthDP / (desired_width + 15));
                            if (columnCount <= 0) {
                                columnCount = 1;
                            }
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

                    // The spacing is built with the same column count as the layout manager, using
                    // 15 dp converted to pixels.
                    itemDecoration = new ItemSpacingDecoration(columnCount, dpToPx(15), true);

                    recyclerView.addItemDecoration(itemDecoration);
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        return super.onContextItemSelected(item);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        /**
         * Get the saved layout setting
         */
        viewMode = selectionHelper.getTracksLayout(getActivity());

        // viewMode has to be read before this point, because updateLayoutManager and the layout
        // listener both branch on it.
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.stopScroll();
        recyclerView.setIndexBarVisibility(false);

        queryEditText = rootView.findViewById(R.id.query_string);
        queryEditText.setVisibility(View.VISIBLE);
        queryEditText.setFocusable(false);
        queryEditText.setEnabled(false);
        queryEditText.setCursorVisible(false);
        queryEditText.setBackgroundColor(Color.TRANSPARENT);


        // The progress bar and the search layout are looked up in the host activity, not in this
        // fragment's view, so the activity layout must contain these ids.
        progressBar = getActivity().findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // Hide the search layout
        RelativeLayout toplayout = getActivity().findViewById(R.id.toplayout);
        toplayout.setVisibility(View.GONE);

        // Pass in a "track click listener" to the adapter
        trackActionListener = new PlaylistDetailsAdapter.OnTrackActionListener() {

            // A long press only flips the tick of that row; a plain click opens playback instead.
            @Override
            public void onItemLongClick(int position) {
                /** Select or deselect the checkbox*/
                trackAdapter.toggleSelection(position);
            }

            @Override
            public void onItemClick(String audioID) {
                // Start playing the track
                playTrack(audioID);

            }
        };

        /**
         * Set RecyclerView options
         */
        recyclerView.setIndexBarTransparentValue(.20f);
        recyclerView.setIndexbarMargin(2);
        recyclerView.setIndexbarWidth(40);
        recyclerView.setPreviewTextColor("blue");
        recyclerView.setIndexBarTextColor("blue");
        recyclerView.setHasFixedSize(true);


        // In grid mode this starts with one span, until the layout listener sets the measured
        // column count.
        updateLayoutManager();


        recyclerView.getItemAnimator().setChangeDuration(500);
        setupLayoutListener();

        /**
         * Select All / Deselect All checkbox
         */
        selectAllCheckBox = rootView.findViewById(R.id.maincheckBox);

        // setChecked(false) elsewhere in this class also lands here, but only when the box was
        // ticked, since the listener runs only on a real change; it then clears every tick.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (trackAdapter != null) {
                     trackAdapter.selectAll(isChecked);
                     // The refresh is posted to the view's queue, so it runs after this callback
                     // has returned.
                     recyclerView.post(new Runnable() {
                         @Override
                         public void run() {
                            trackAdapter.notifyDataSetChanged();
                         }
                     });
                }
            }
        });

        listViewButton= rootView.findViewById(R.id.menu_list);
        listViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stores the choice, clears the ticks, swaps in a new layout manager and registers
                // the listener again, so the column count and spacing are recomputed on the next
                // layout.
                viewMode = "list";
                selectionHelper.setTracksLayout(getActivity(), viewMode);
                selectAllCheckBox.setChecked(false);
                updateLayoutManager();

                recyclerView.getItemAnimator().setChangeDuration(500);
                setupLayoutListener();

                if (adapterAttached) {
                    recyclerView.setAdapter(trackAdapter);
                }

                if  (trackAdapter != null) {
                    trackAdapter.setLayoutMode(viewMode);
                }
            }
        });

        gridViewButton = rootView.findViewById(R.id.menu_grid);
        gridViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same steps as the list button, but for grid mode, where the listener then
                // computes the span count from the width.
                viewMode = "grid";
                selectionHelper.setTracksLayout(getActivity(), viewMode);
                selectAllCheckBox.setChecked(false);
                updateLayoutManager();

                recyclerView.getItemAnimator().setChangeDuration(500);
                setupLayoutListener();

                if (adapterAttached) {
                    recyclerView.setAdapter(trackAdapter);
                }

                if  (trackAdapter != null) {
                    trackAdapter.setLayoutMode(viewMode);
                }

            }
        });

        setHasOptionsMenu(true);

    }

    /**
     * Uses information from the Bundle passed in, to display the tracks
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the keys "playlist", "array_list" and "button"; when arguments are present,
        // "array_list" must be too, since its size is read below.
        Bundle args = getArguments();

        String button = "";

        if (args != null) {
            playlistName = args.getString("playlist");

            audioIds = args.getStringArrayList("array_list");

            button = args.getString("button");

            // Runs only when arguments exist, so the backdrop is chosen from the passed ids.
            setBackdropImage();

        }

        // Example: button "Genre" and 12 ids give "Genre : 12 " followed by the Tracks string.
        String queryString = button + " : " + audioIds.size() + " " + getString(R.string.Tracks);
        queryEditText.setText(queryString);

        trackAdapter = new PlaylistDetailsAdapter(getActivity(), audioIds, trackActionListener);

        recyclerView.setAdapter(trackAdapter);

        trackAdapter.setLayoutMode(viewMode);

        // The selection state is sized to the item count before selectAll, so every track starts
        // ticked, while the select-all box stays as it was.
        trackAdapter.resetSelection(trackAdapter.getItemCount());
        trackAdapter.selectAll(true);

        // The default here is true but applyBackground reads the same key with default false, so
        // when the key is absent applyBackground is still called and takes its drawable branch.
        if (preferences.getBoolean(getString(R.string.background_new_selected), true)) {
             applyBackground();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Opens the play song dialog for the given track
     */
    private void playTrack(String audioId) {
        // Throws NumberFormatException if the id is not numeric; the id goes into the bundle as a
        // long, while the album id goes in as a string.
        audioIdLong = Long.parseLong(audioId);

        String source = mediaLookup.getFilePath(getActivity(), audioId);

        String albumName = mediaLookup.getAlbumNameById(getActivity(), audioId);
        long albumid = mediaLookup.getAlbumIdById(getActivity(), audioId);
        String albumID =  String.valueOf(albumid);
        
        String trackname =  mediaLookup.getSongTitleById(getActivity(), audioId);
        
        Bundle playSong = new Bundle();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        PlaySongDialog playSongDialog = new PlaySongDialog();

        playSong.putString("Title", trackname);
        playSong.putString("SongPath", source);
        playSong.putLong("Song_id", audioIdLong);
        playSong.putString("Album_id", albumID);
        playSong.putString("Album", albumName);

        playSongDialog.setArguments(playSong);

        // this shows the dialog
        playSongDialog.show(fm, "playSong");

    }

    /**
     * Shows a message in a Snackbar
     *
     * @param message message to be displayed
     */
    private void showMessage(String message) {
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }

    private int dpToPx(int dp) {
        // Example: 15 dp at a display density of 2.0 gives 30 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics()));
    }

    /**
     * Clears the selection and opens the mp3 tag editor dialog
     * for the audio ids in the list
     */
    private void openMp3Editor() {

        // The editor receives only the ticked tracks, which are collected before all ticks are
        // cleared.
        collectSelectedTracks();
        trackAdapter.resetSelection(trackAdapter.getItemCount());
        trackAdapter.notifyDataSetChanged();
        selectAllCheckBox.setChecked(false);

        /**
         * Pass the ArrayList to the Id3TagEditor through the Bundle
         */
        Bundle mp3Bundle = new Bundle();
        // A new list is stored in the bundle, so collectSelectedTracks clearing selectedAudioIds
        // later does not change what the editor received.
        mp3Bundle.putStringArrayList("audioIds", new ArrayList<>(selectedAudioIds));

        /**
         * Create dialog box for editing mp3 tags
         */

        Id3TagEditorFragment id3tagDialogFragment = new Id3TagEditorFragment();
        FragmentManager fm1 = getActivity().getSupportFragmentManager();
        Fragment prev2 = fm1.findFragmentByTag("mp3Diag");
        FragmentTransaction ft2 = fm1.beginTransaction();

        // An earlier editor dialog with the same tag is removed in its own transaction, committed
        // only in that case, before the new one is shown.
        if (prev2 != null) {
            ft2.remove(prev2);
            ft2.addToBackStack(null);
            ft2.commit();
        }

        id3tagDialogFragment.setArguments(mp3Bundle);
        id3tagDialogFragment.show(fm1, "mp3Diag");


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
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the items already in the menu, so only this fragment's entries are shown.
        menu.clear();
        inflater.inflate(R.menu.create_criteria_tracks_playlist, menu);

    }

    /**
     * Returns true for every path except a successful home removal, which returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection

        switch (item.getItemId()) {

            case R.id.editmp3:
                if (hasSelectedTracks()) {
                    openMp3Editor();
                } else {
                    String errorMessage = getString(R.string.nothing_ticked);
                    showMessage(errorMessage);
                }
                break;

            case R.id.add_to_playlist:
                if (hasSelectedTracks()) {
                    // The ids are gathered before the ticks are reset, since collectSelectedTracks
                    // reads the adapter's selection state.
                    collectSelectedTracks();
                    // Deselect all tracks
                    trackAdapter.resetSelection(trackAdapter.getItemCount());
                    trackAdapter.notifyDataSetChanged();
                    selectAllCheckBox.setChecked(false);
                    /**
                     * Pass the selected ids to the playlist dialog through the Bundle
                     */
                    Bundle playlistBundle = new Bundle();

                    // This stores the selectedAudioIds field itself, not a copy, unlike the tag
                    // editor path.
                    playlistBundle.putStringArrayList("audioIds", selectedAudioIds);

                    playlistBundle.putBoolean("show_check", true);

                    // The stored preference, or the m3u string by default, is mapped to a format;
                    // if it matches none of the three strings below, no dialog opens, though the
                    // ticks have already been cleared.
                    String playlistPref = preferences.getString(getString(R.string.set_playlist_pref_key),
                            getString(R.string.m3u));

                    String playlistType = playlistPreferenceHelper.getPlaylistFormat(context,
                            playlistPref);

                    // DialogFragment for Poweramp
                    if (playlistType.equals(getString(R.string.poweramp))) {
                        // For Poweramp the bundle entry "audioIds" is overwritten with the
                        // resolved ids before the dialog is shown.
                        resolvedAudioIds = trackIdResolver.resolveTrackIdsFromNames(getContext(), selectedAudioIds);
                        playlistBundle.putStringArrayList("audioIds", resolvedAudioIds);

                        PlaylistPickerDialog playlistPickerDialog = new PlaylistPickerDialog();
                        FragmentManager fm4 = getParentFragmentManager();
                        FragmentTransaction ft4 = fm4.beginTransaction();
                        ft4.commit();

                        playlistPickerDialog.setArguments(playlistBundle);
                        // All three dialogs use the tag "detailDiag".
                        playlistPickerDialog.show(fm4, "detailDiag");

                    }
                    // DialogFragment for android
                    if (playlistType.equals(getString(R.string.android))) {

                        PlaylistsDialog pdf = new PlaylistsDialog();
                        FragmentManager fm5 = getParentFragmentManager();
                        FragmentTransaction ft5 = fm5.beginTransaction();
                        ft5.commit();

                        pdf.setArguments(playlistBundle);
                        pdf.show(fm5, "detailDiag");
                    }
                    // DialogFragment for M3U
                    if (playlistType.equals(getString(R.string.m3u))) {

                        QueryResultsDialog pdf = new QueryResultsDialog();
                        FragmentManager fm6 = getParentFragmentManager();
                        FragmentTransaction ft6 = fm6.beginTransaction();
                        ft6.commit();

                        pdf.setArguments(playlistBundle);
                        pdf.show(fm6, "detailDiag");
                    }
                } else {
                    String errorMessage = getContext().getString(R.string.nothing_ticked);
                    showMessage(errorMessage);
                }
                break;

            case android.R.id.home:

                try {
                    // Removes the fragment tagged "criteria_result" from the parent manager; any
                    // exception is printed and the method then returns true.
                    Fragment results = getParentFragmentManager().findFragmentByTag("criteria_result");
                    getParentFragmentManager().beginTransaction().remove(results).commit();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            default:
                // Any other item unticks the select-all box, which through its listener clears
                // every tick if the box was ticked.
                selectAllCheckBox.setChecked(false);

        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebuilds selectedAudioIds from scratch by walking audioIds and asking the adapter about the
     * same position. Example: ids [a, b, c] with ticks [true, false, true] give [a, c]; duplicate
     * ids in the input are kept.
     */
    public void collectSelectedTracks() {
        selectedAudioIds.clear();
        String audioId;
        int listSize;

        listSize = audioIds.size();

        for (int i = 0; i < listSize; i++) {
            if (trackAdapter.isSelected(i)) {
                audioId = audioIds.get(i);
                selectedAudioIds.add(audioId);
            }
        }
    }

    /**
     * True when any entry in the adapter's selection list is true; false before the adapter has
     * been built.
     */
    public boolean hasSelectedTracks() {
        if (trackAdapter != null) {
            return trackAdapter.getSelectedItems().contains(true);
        } else {
            return false;
        }
    }

    /**
     * The colour branch is taken only when the preference is set to true; otherwise the
     * "shadow_left" drawable is used.
     */
    public void applyBackground() {

        ViewGroup mainLayout = (CoordinatorLayout) rootView.findViewById(R.id.mainlayout);

        if (preferences.getBoolean(getString(R.string.background_new_selected), false)) {

            String setBackground = preferences.getString(getContext().getString(R.string.new_background_selected),
                    getContext().getString(R.string.background_colour_default));

            long backgroundLong = 0 ;

            try {
                // the stored value may not be a number
                backgroundLong = Long.parseLong(setBackground);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            int backgroundInt = (int) backgroundLong;

            if (mainLayout != null) {
                mainLayout.setBackgroundColor(backgroundInt);
            }

        } else {

            // getIdentifier returns 0 when no such drawable exists, and setBackgroundResource(0)
            // then removes the background.
            int myDrawable = getActivity().getResources()
                    .getIdentifier("shadow_left", "drawable", getActivity().getPackageName());

            if (mainLayout != null) {
                mainLayout.setBackgroundResource(myDrawable);
            }

        }

    }

    /**
     * Creates a fresh manager on every call and stores it in the matching field, which the layout
     * listener later uses.
     */
    public void updateLayoutManager() {
        if (viewMode.equals("grid")) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }

    private void setBackdropImage() {

        ImageView backdropImage = rootView.findViewById(R.id.backdrop);

        TextView albumText = rootView.findViewById(R.id.AlbumName);
        albumText.setSelected(true);

        String uniqueMediaID;
        long albumID = 0;
        String uniqueAlbumIDString;

        // Use the album of a random track for the backdrop image
        uniqueMediaID = "";
        String albumName;

        // The backdrop comes from the album of one randomly chosen track, so it can change each
        // time the fragment is created.
        Random random = new Random();

        int songCount1 = 0;
        if (audioIds != null) {
            songCount1 = audioIds.size();
        }

        // The size check is needed because Random.nextInt(0) throws IllegalArgumentException; with
        // no ids, albumID stays 0 and the album text is not set.
        if (songCount1 > 0) {
            int random_int_0 = random.nextInt(songCount1);
            uniqueMediaID = audioIds.get(random_int_0);

            // Retrieving the album id and name
            albumID = mediaLookup.getAlbumIdById(context, uniqueMediaID);
            albumName = mediaLookup.getAlbumNameById(getContext(), uniqueMediaID);

            albumText.setText(albumName);

        }
        // The album id is looked up as a string; when it yields no URI, the bundled "space"
        // drawable is loaded through an android.resource URI.
        uniqueAlbumIDString = Long.toString(albumID);
        Uri album_art_uri = playlistPreferenceHelper.getAlbumArtUri(getContext(), uniqueAlbumIDString);

        if (album_art_uri == null) {

            Uri uri = Uri.parse("android.resource://com.weldelix.freenewplaylistmanager/drawable/" +
                    "space");

            loadCoverImage(backdropImage, uri);
        } else {
            loadCoverImage(backdropImage, album_art_uri);
        }

    }

    /**
     * Glide ties the request to this fragment's lifecycle, crops to fill the view and shows
     * R.drawable.space if loading fails; a null URI loads nothing.
     */
    private void loadCoverImage(ImageView imageView, Uri album_art_uri) {

        if (album_art_uri != null) {
            com.bumptech.glide.Glide.with(this)
                    .load(album_art_uri.toString())
                    .error(com.bumptech.glide.Glide.with(imageView).load(R.drawable.space))
                    .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                    .into(imageView);
        }

    }

}
