package com.weldelix.freenewplaylistmanager.android.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryFactory;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryViewModel;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Lists the albums of one artist, passed in the "Artist" argument, and lets the user tick albums
 * and send all their tracks to a playlist picker chosen by preference.
 */
public class ArtistDetailFragment extends Fragment {


    private SharedPreferences preferences;
    private View rootView;
    private CursorQueryViewModel viewModel;
    private IndexFastScrollRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AlbumListAdapter adapter;
    private AlbumListAdapter.AlbumClickListener albumClickListener;
    private AlbumQueries albumSongsQuery = new AlbumQueries();
    private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
    private PowerampLibraryHelper libraryHelper = new PowerampLibraryHelper();
    private Uri contentUri ;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    public String sortOrder;

    private CheckBox mainCheckBox;
    private ArrayList<String> audioIds = new ArrayList<>();
    boolean allChecked = false;
    /**
     * Fixed id handed to both the view model factory and updateQuery for this album query.
     */
    private Long loaderId = 999L;

    private void showSnackbar(String message){
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getContext().getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        // The adapter reads the album, year, track count and _ID columns by name, so they must
        // stay in this projection.
        projection = new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.FIRST_YEAR, MediaStore.Audio.Artists.ARTIST};
        // Albums come back sorted by title, so the checked-state index follows the same
        // alphabetical row order.
        sortOrder = MediaStore.Audio.AudioColumns.ALBUM + " ASC";
        //get the artist name from the arguments to select the albums
        String artistPath = this.getArguments().getString("Artist");
        // The query fields are only set when an Artist argument is present; without one, nulls
        // reach the view model factory.
        if (artistPath != null) {
            if (artistPath.contains("'")) {
                artistPath.replace("'", "''");
            }
            selectionArgs = new String[]{artistPath};
            // The artist name is bound through the ? placeholder, so a quote in the name needs no
            // escaping in the selection string.
            selection = MediaStore.Audio.AudioColumns.ARTIST + " = ?  ";
            contentUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.allartists_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.artist_detail_dialog, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                //get activity that the fragment is attached to and kill it
                getActivity().finish();
                break;

            case R.id.add_to_playlist:

                // Collect first, because collecting and unticking the main checkbox both clear the
                // checked states the collection reads.
                if (hasCheckedItems()) {
                    //collect list of checked items
                    collectAudioIds();
                    //uncheck main checkbox
                    mainCheckBox.setChecked(false);
                    //refresh the list
                    adapter.notifyDataSetChanged();
                    //get the audio id's and send them to the playlist dialog
                    Bundle args = new Bundle();
                    args.putStringArrayList("audioIds", audioIds);
                    args.putBoolean("show_check", true);
                    // With no stored preference the m3u picker is used.
                    String playlistPref = preferences.getString(getString(R.string.set_playlist_pref_key), getString(R.string.m3u));
                    //open playlist picker dialog
                    if (playlistPref.equals(getString(R.string.poweramp))) {
                        // Poweramp playlists take Poweramp's own ids, as the artists tab sends them.
                        args.putStringArrayList("audioIds", libraryHelper.resolveTrackIdsFromNames(getContext(), audioIds));
                        PlaylistPickerDialog playlistPicker1 = new PlaylistPickerDialog();
                        FragmentManager fm = getParentFragmentManager();
                        fm.beginTransaction().commit();
                        playlistPicker1.setArguments(args);
                        playlistPicker1.show(fm, "detailDiag");
                    }

                    if (playlistPref.equals(getString(R.string.android))) {
                        PlaylistsDialog playlistsDialog = new PlaylistsDialog();
                        FragmentManager fm = getParentFragmentManager();
                        fm.beginTransaction().commit();
                        playlistsDialog.setArguments(args);
                        playlistsDialog.show(fm, "detailDiag");
                    }

                    if (playlistPref.equals(getString(R.string.m3u))) {
                        PlaylistPickerDialog2 playlistPicker2 = new PlaylistPickerDialog2();
                        FragmentManager fm = getParentFragmentManager();
                        fm.beginTransaction().commit();
                        playlistPicker2.setArguments(args);
                        playlistPicker2.show(fm, "detailDiag");
                    }
                } else {
                    //if no check items found snackbar appears to say so
                    showSnackbar(getString(R.string.nothing_ticked));
                }
        }
        // Every item, including home, falls through to the base handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //set title for dialog
        //get artist for selection to get names
        String artistPath = this.getArguments().getString("Artist");
        //set title of pop-up to show artist name and album details
        ((TextView) rootView.findViewById(R.id.title)).setText(getString(R.string.ArtistAlbumdetails) + " " + artistPath);
        // get a reference to the RecyclerView
        recyclerView = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.stopScroll();
        // improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        recyclerView.stopScroll();
        recyclerView.setIndexBarVisibility(false);

        // use a linear layout manager
        setupLayoutManager();
        recyclerView.getItemAnimator().setChangeDuration(500L);
        // allow for scrolling
        scrollWhenLaidOut();
        // create the click listener for the album rows
        albumClickListener = new AlbumListAdapter.AlbumClickListener() {
            @Override
            public void onItemLongClick(int position) {

                adapter.toggleChecked(position);
            }

            @Override
            public void onItemClick(String AlbumId) {
                //start new album_details activity
                Intent intent = new Intent(getActivity(), albumsdetails_Activity.class);
                //send the albumId to allow tracks to be retrieved
                intent.putExtra("AlbumId", AlbumId);
                startActivity(intent);
            }
        };

        //setup the checkbox for the all checked option
        mainCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);
        //when main checkbox is clicked - will select all the children
        mainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter does not exist until the first non-empty cursor arrives, so ticking
                // before that changes nothing.
                if (adapter != null) {
                    // set the checked states of the underlying data to true/false
                    adapter.setAllChecked(isChecked);

                    // refresh the UI so that the visible children are checked/unchecked
                    adapter.notifyDataSetChanged();
                }
            }
        });

        registerForContextMenu(recyclerView);
        setHasOptionsMenu(true);

    }

    /**
     * Fills audioIds with the track ids of every checked album row, then unchecks every row.
     */
    public void collectAudioIds(){
        Cursor albumSongsCursor;

        Cursor listCursor = adapter.getCursor();
        //clear any previous entries to ensure only ones for this operation persist
        audioIds.clear();

        // Counts rows in step with the cursor so it indexes checkedStates; that list must hold at
        // least one entry per cursor row.
        int listCursorPosition = 0;
        if ((listCursor !=null) && (listCursor.moveToFirst())){
            listCursor.moveToFirst();
              while (!listCursor.isAfterLast()){
                  if (adapter.checkedStates.get(listCursorPosition)){
                      //read id from list cursor and then use it to query the albume song cursor
                      String AlbumId;
                      AlbumId = listCursor.getString(listCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                      albumSongsCursor = albumSongsQuery.queryTrackIdsByAlbumId(getActivity(),AlbumId);
                      if ((albumSongsCursor !=null) && (albumSongsCursor.moveToFirst())){
                          albumSongsCursor.moveToFirst();
                          while (!albumSongsCursor.isAfterLast()){
                              //read the Audio id from each track
                              String TrackId = albumSongsCursor.getString(listCursor.getColumnIndex("_id"));
                              audioIds.add(TrackId);
                              //move to next album song cursor
                              albumSongsCursor.moveToNext();
                          }
                      }
                      if (albumSongsCursor != null) {
                          albumSongsCursor.close();
                      }
                  }
                  //move on to next item in listCursor
                  listCursorPosition++;
                  // Position and cursor advance together so the counter keeps matching the row.
                  listCursor.moveToNext();

              }
        }
        //reset all to unchecked
        adapter.setAllChecked(false);
    }
    /**
     * Stays false until an adapter exists, so the add action then shows the nothing-ticked
     * message.
     */
    public boolean hasCheckedItems(){
        if (adapter != null){
            return adapter.getCheckedStates().contains(true);
        }else{
            return false;
        }

    }
    /**
     * Runs its body once after the next layout pass, when the list has real dimensions.
     */
    public void scrollWhenLaidOut(){
        recyclerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Leaves the listener registered and tries again on a later layout pass.
                        if (getActivity() == null) {
                            return;
                        }


                        // Removed before acting so later layout passes do not repeat the call.
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        layoutManager.requestLayout();
                    }
                });
    }

    public void setupLayoutManager(){
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        layoutManager = llm;
    }

    //set up the cursor adapter so it can be reused
    public void setAdapterWithCursor (Cursor cursor) {
        //attach cursor to recyclerview via adapter
        recyclerView.setAdapter(adapter);
        // Must come before resetChecked, which sizes the checked list for the new data.
        adapter.changeCursor(cursor);
        //ensure all rows are unchecked when they are recreated
        adapter.resetChecked(adapter.getItemCount());
    }

    //Read and apply background preferences to all views
    public void applyBackground() {
        //set the background color of the recyclerview parent
        RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.mainlayout);

        //check if default or user selected
        boolean prefNameExists = preferences.getBoolean(getString(R.string.background_new_selected), false);
        // Colours are stored as decimal strings.
        if (prefNameExists) {
            //get the new color selected
            String temp = preferences.getString(getContext().getString(R.string.new_background_selected), getContext().getString(R.string.background_colour_default));
            long background = 0;
            try {
                // Parsed as long so an unsigned ARGB value fits: "4294967295" casts to int -1,
                // i.e. 0xFFFFFFFF, opaque white. A bad string leaves 0, a fully transparent
                // colour.
                background = Long.parseLong(temp);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The cast keeps the low 32 bits, which is the ARGB value.
            int background_I = (int) background;
            //set the parent relative layout in the layout xml file
            if (relativeLayout != null) {
                relativeLayout.setBackgroundColor(background_I);
            }
        } else {
            //reset to default
            int shadowId = this.getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (relativeLayout != null) {
                relativeLayout.setBackgroundResource(shadowId);
            }

        }
    }

    private Observer<Cursor> cursorObserver = new Observer<Cursor>() {
        @Override
        public void onChanged(Cursor cursor) {
            // A null or empty result is ignored, so the previous list, if any, stays on screen.
            if (cursor != null && cursor.moveToFirst()) {
                // A new adapter per cursor also means fresh, all-unchecked states for the new
                // rows.
                adapter = new AlbumListAdapter(getActivity(), cursor, albumClickListener);
                //attach cursor to recyclerview via adapter
                setAdapterWithCursor(cursor);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fields set from the Artist argument must already be in place here, since the factory
        // and the query both use them.
        viewModel = ViewModelProviders.of(this, new CursorQueryFactory(getActivity().getApplication(),loaderId, contentUri, projection,selection, selectionArgs, sortOrder)).get(CursorQueryViewModel.class);
        //observe the live data and attach the observer
        viewModel.getCursorLiveData().observe(getViewLifecycleOwner(), cursorObserver);
        //run query
        viewModel.updateQuery(loaderId,contentUri, projection,selection, selectionArgs, sortOrder);
        //Read and apply background preferences to all views
        boolean editModeSelected = preferences.getBoolean(getString(R.string.background_new_selected), false);
        // applyBackground re-reads this flag and resets to the default drawable when it is false,
        // so this check only skips that reset.
        if (editModeSelected) applyBackground();

    }

}
