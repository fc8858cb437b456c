/*
 * Shows one album: a header with its name and artwork, a details panel filled from the album's
 * first track, and a list of its tracks sorted by track number. onCreate builds a MediaStore query
 * for tracks whose ALBUM_ID matches the "AlbumId" argument. onViewCreated reads the colour
 * preferences, finds the views and fills the details and header synchronously. onActivityCreated
 * creates the click listener and the view model, whose cursor LiveData feeds bindCursor. Tapping a
 * row opens the track details screen. The row's menu button stores the position and opens a
 * context menu that either plays the track in a dialog or opens the tag editor.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldelix.freenewplaylistmanager.PlaySongDialog;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.android.tracksdetails_Activity;
import com.weldelix.freenewplaylistmanager.dialogs.Id3TagEditorFragment;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryFactory;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryViewModel;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;

public class AlbumDetailFragment extends Fragment {

    private AlbumQueries albumLookup = new AlbumQueries();
    private MediaStoreQueries trackInfo = new MediaStoreQueries();
    /**
     * Row position written by onTrackMenuRequested and read by both context menu actions.
     */
    int selectedPosition;
    /**
     * Used as the context menu header; the adapter's menu button passes null here.
     */
    private String selectedTitle;
    private IndexFastScrollRecyclerView trackList;
    private AlbumTrackAdapter trackAdapter;
    private Context context;
    private View rootView;
    private CursorQueryViewModel trackViewModel;
    private SharedPreferences preferences;
    private LinearLayoutManager layoutManager;


    private String sortOrder;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private Uri contentUri;
    private String albumId;
    PlaylistManager artworkHelper = new PlaylistManager();
    private final SelectionPreferenceActivity selectionPreferences = new SelectionPreferenceActivity();

    /**
     * Colour settings read in onViewCreated; populateDetails applies them only when
     * hasCustomBackground is true.
     */
    boolean hasCustomBackground;
    int backgroundColour;
    int textSmallColour;
    int textMediumColour;
    int textLargeColour;

    private ImageView imageView = null;

    private TextView artistView = null;
    private TextView titleView = null;
    private TextView albumView = null;
    private TextView trackView = null;
    private TextView selectedView = null;
    private TextView addedView = null;
    private TextView sizeView = null;
    private TextView durationView = null;
    private TextView composerView = null;
    private TextView yearView = null;
    private TextView pathView = null;

    private ImageView backdropView;
    private TextView albumNameView;



    /**
     * Passed unchanged to both CursorQueryFactory and updateQuery.
     */
    private Long loaderId = 75L;


    /**
     * Null cursors and cursors with no rows are ignored, so an album without tracks never gets an
     * adapter; moveToFirst leaves a non-empty cursor on its first row before it is handed on.
     */
    private Observer<Cursor> cursorObserver = new Observer<Cursor>() {
        @Override
        public void onChanged(Cursor cursor) {
            if (cursor != null&&cursor.moveToFirst()) {
                bindCursor(cursor);
            }
        }
    };


    private AlbumTrackAdapter.TrackClickListener trackListener;

    /**
     * Does nothing for a null URI; if the load fails, Glide shows R.drawable.space instead, and
     * the image is center-cropped to fill the view.
     */
    private void loadBackdrop(ImageView imageView, Uri uri) {
        if (uri != null) {
            Glide.with(this).load(uri.toString())
                    .error(Glide.with(imageView).load(R.drawable.space))
                    .apply(RequestOptions.centerCropTransform())
                    .into(imageView);
        }
    }

    private void populateHeader() {

        // A TextView whose ellipsize is set to marquee only scrolls while it is selected.
        albumNameView.setSelected(true);

        String albumName = albumLookup.getAlbumNameById(getContext(), albumId);
        albumNameView.setText(albumName);

        Uri albumUri = artworkHelper.getAlbumArtUri(getContext(), albumId);
        // When no artwork URI is found, Glide is not called and the backdrop keeps what the layout
        // gives it.
        if (albumUri == null) {
            Uri.parse("android.resource://com.weldelix.freenewplaylistmanager/drawable/space");
        } else {
            loadBackdrop(backdropView, albumUri);
        }
    }

    /**
     * Item ids are the integers parsed from albumtrack_context_menu_values in onCreateContextMenu:
     * 10 plays the track at selectedPosition and 20 opens the tag editor for it; false is returned
     * in every case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        ArrayList<String> selectedIds;
        selectedIds = new ArrayList<>();
        String trackId;

        switch (id) {

            case 10:

                playTrack(selectedPosition, null);

                break;

            case 20:

                // Moves the adapter's own cursor to the chosen row to read its _ID, so the editor
                // receives a one-element list.
                Cursor getID = (Cursor) trackAdapter.getCursor();
                getID.moveToPosition(selectedPosition);
                trackId = getID.getString(getID.getColumnIndex(MediaStore.Audio.Media._ID));
                selectedIds.add(trackId);

                Bundle args = new Bundle();
                args.putStringArrayList("audioIds", selectedIds);

                Id3TagEditorFragment id3TagEditorDialogFragment = new Id3TagEditorFragment();
                // An editor already shown under "mp3Diag" is removed in its own committed
                // transaction before the new one is shown under the same tag.
                Fragment prev = fm.findFragmentByTag("mp3Diag");
                FragmentTransaction ft = fm.beginTransaction();

                if (prev != null) {
                    ft.remove(prev);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                id3TagEditorDialogFragment.setArguments(args);
                id3TagEditorDialogFragment.show(fm, "mp3Diag");

                break;
        }
        return false;
    }

        @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        preferences = context.getSharedPreferences(context.getString(R.string.preferences), 0);

        projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };

        // Orders rows by the TRACK column in the provider's default ascending order.
        sortOrder = MediaStore.Audio.Media.TRACK;

        Bundle extra = getArguments();
        albumId = extra.getString("AlbumId");
        selectionArgs = null;
        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The album ID is written directly into the selection text, so selectionArgs stays null;
        // for albumId "42" the selection reads "album_id  = 42".
        selection = MediaStore.Audio.Media.ALBUM_ID + "  = " + albumId;

        }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView because populateDetails looks up layouts through
        // it later.
        return rootView = inflater.inflate(R.layout.list_album_details, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow finishes the hosting activity. This only runs because onActivityCreated
        // calls setHasOptionsMenu(true).
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        trackList = rootView.findViewById(R.id.albumTrackslistView);
        trackList.stopScroll();
        // Hides the fast-scroll index bar for this short per-album list.
        trackList.setIndexBarVisibility(false);
        // Read before populateDetails runs, because that method uses the flag and the parsed
        // colours.
        hasCustomBackground = preferences.getBoolean(context.getString(R.string.background_new_selected), false);

        if (hasCustomBackground) {
            String background;
            String textSmall;
            String textMedium;
            String TextViewLarge;

            background = preferences.getString(context.getString(R.string.new_background_selected), context.getString(R.string.background_colour_default));
            textSmall = preferences.getString(context.getString(R.string.TextViewLarge), context.getString(R.string.text_colour_default));
            textMedium = preferences.getString(context.getString(R.string.TextViewMedium), context.getString(R.string.text_colour_default));
            TextViewLarge = preferences.getString(context.getString(R.string.TextViewSmall), context.getString(R.string.text_colour_default));

            // Colours are stored as decimal strings of ARGB ints; for example "-16777216" parses
            // to 0xFF000000, opaque black.
            backgroundColour = Integer.parseInt(background);
            textLargeColour = Integer.parseInt(textSmall);
            textMediumColour = Integer.parseInt(textMedium);
            textSmallColour = Integer.parseInt(TextViewLarge);
        }

        artistView = view.findViewById(R.id.textartistdata);
        titleView = view.findViewById(R.id.title);
        albumView = view.findViewById(R.id.textalbumdata);
        trackView = view.findViewById(R.id.texttrackdata);
        composerView = view.findViewById(R.id.textcomposerdata);
        yearView = view.findViewById((R.id.textyeardata));
        selectedView = view.findViewById(R.id.textselecteddata);
        addedView = view.findViewById(R.id.textaddeddata);
        sizeView = view.findViewById(R.id.textsizedata);
        durationView = view.findViewById(R.id.textdurationdata);
        pathView = view.findViewById(R.id.textpathdata);
        imageView = view.findViewById(R.id.image);
        trackList = view.findViewById(R.id.albumTrackslistView);
        backdropView = view.findViewById(R.id.backdrop);
        albumNameView = view.findViewById(R.id.AlbumName);

        // Both calls need the views found above. populateDetails runs its own synchronous query,
        // separate from the list's LiveData query.
        populateDetails();
        populateHeader();

    }

    /**
     * Waits for a layout pass, then removes itself so the body runs once. While getActivity() returns null
     * the listener stays registered and is tried again on the next pass.
     */
    public void scrollWhenLaidOut() {

        trackList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() != null) {
                    trackList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Decorations are invalidated so their offsets are worked out again for the
                    // new adapter's rows.
                    if (trackList.getItemDecorationCount() != 0){
                        trackList. invalidateItemDecorations();
                    }
                    {
                        // Needs layoutManager to be set already, which bindCursor does by calling
                        // initLayoutManager first.
                        layoutManager.requestLayout();
                    }
                }
            }
        });
    }

        /**
         * A new LinearLayoutManager replaces the previous one each time a cursor is bound.
         */
        public void initLayoutManager(){
            layoutManager = new LinearLayoutManager(getActivity());
            trackList.setLayoutManager(layoutManager);
        }

   /**
    * Each cursor from the view model gets a new adapter. The order is: create the adapter, set the
    * layout manager, add the layout listener, then attach the adapter.
    */
   public void bindCursor(Cursor tracks) {

        if (tracks != null) {

            // The adapter captures trackListener here, so the listener has to exist before the
            // first cursor arrives; onActivityCreated creates it before it starts observing.
            trackAdapter = new AlbumTrackAdapter(getContext(), tracks, this.trackListener);
            trackAdapter.changeCursor(tracks);

            initLayoutManager();
            scrollWhenLaidOut();

            trackList.setAdapter(trackAdapter);
            trackAdapter.hasStableIds();
        }
    }


   /**
    * Reads the file path and album ID of the row at position from the adapter's cursor. The album
    * name is looked up only when the ID is non-null, and the values are passed to PlaySongDialog
    * under the keys "Title", "SongPath", "Album_id" and "Album".
    */
   public void playTrack(int position, String radioTrackTitle) {

        Cursor getTrack = (Cursor) trackAdapter.getCursor();
       getTrack.moveToPosition(position);

       String path = getTrack.getString(getTrack.getColumnIndex(MediaStore.Audio.Media.DATA));
       String album_id = getTrack.getString(getTrack.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

       String album = null;
       if (album_id != null) {
           album = albumLookup.getAlbumNameById(getActivity(), album_id);
       }
       String title = trackInfo.getTitleFromCursor(getTrack);

       Bundle args = new Bundle();            //defines arguments to send to DialogFragment
        FragmentManager fm = getParentFragmentManager();           //gets the fragment manager for the dialogFragment

       PlaySongDialog playSongFragment = new PlaySongDialog();             //creates new DialogFragment instance

       args.putString("Title", title);
       args.putString("SongPath", path);
       args.putString("Album_id", album_id);
       args.putString("Album", album);

       playSongFragment.setArguments(args);                       //Sends the arguments to DialogFragment
       playSongFragment.show(fm, "playSong");
   }

    /**
     * Fills the details panel from the first row of a separate album query, then closes that
     * cursor on both branches.
     */
    public void populateDetails() {


        Cursor albumTrack = albumLookup.queryTracksOfAlbum(getActivity(), albumId);

        if (albumTrack != null && albumTrack.moveToFirst()) {

            int albumColumn = albumTrack.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
            int artistColumn = albumTrack.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int yearColumn = albumTrack.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR);
            int pathColumn = albumTrack.getColumnIndex(MediaStore.MediaColumns.DATA);
            int composerColumn = albumTrack.getColumnIndex(MediaStore.Audio.AudioColumns.COMPOSER);

            String album = albumTrack.getString(albumColumn);
            albumView.setText(album);
            titleView.setText(album);

            String artist = albumTrack.getString(artistColumn);
            artistView.setText(artist);

            String year = albumTrack.getString(yearColumn);
            yearView.setText(year);

            String composer = albumTrack.getString(composerColumn);
            composerView.setText(composer);

            String path = albumTrack.getString(pathColumn);
            String folderPath = null;
            try {
                // Keeps the folder part of the path: "/storage/emulated/0/Music/Album/01.mp3"
                // gives "/storage/emulated/0/Music/Album". A null path, or one without "/" (where
                // substring(0, -1) throws), is caught and leaves folderPath null.
                folderPath = path.substring(0, path.lastIndexOf("/"));
            }catch (Exception e) {
                e.printStackTrace();
            }
                pathView.setText(folderPath);

            albumTrack.close();
            // Applies the small text colour to all six detail views and the background colour to
            // the main layout; holdlayout is painted only when the layout contains it.
            if (hasCustomBackground) {

                try {
                    CoordinatorLayout backdrop = (CoordinatorLayout) rootView.findViewById(R.id.holdlayout);
                    RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainlayout);

                    albumView.setTextColor(textSmallColour);
                    titleView.setTextColor(textSmallColour);
                    artistView.setTextColor(textSmallColour);
                    composerView.setTextColor(textSmallColour);
                    pathView.setTextColor(textSmallColour);
                    yearView.setTextColor(textSmallColour);

                    mainLayout.setBackgroundColor(backgroundColour);
                    if (backdrop != null) {
                        backdrop.setBackgroundColor(backgroundColour);
                    }

                } catch (NumberFormatException e) {

                    e.printStackTrace();

                }
            }
        } else if (albumTrack != null) {
            albumTrack.close();
        }
    }

    /**
     * Menu items come from two parallel resource arrays. Each value must parse as an integer and
     * the values array must be at least as long as the titles array; the parsed value becomes the
     * item id that onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, final ContextMenu.ContextMenuInfo menuInfo) {

        contextMenu.setHeaderTitle(selectedTitle);
        String[] menuItemTitles = getResources().getStringArray(R.array.albumtrack_context_menu);
        String[] menuItemValues = getResources().getStringArray(R.array.albumtrack_context_menu_values);

        for (int i = 0; i < menuItemTitles.length; i++) {
            contextMenu.add(0, Integer.parseInt(menuItemValues[i]), i, menuItemTitles[i]);
        }

        super.onCreateContextMenu(contextMenu, v, menuInfo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {

       trackListener = new AlbumTrackAdapter.TrackClickListener() {
            @Override
           public void onTrackSelected(String trackID) {
                    // tracksdetails_Activity reads the "TrackId" extra.
                    Intent trackDetailIntent = new Intent(getActivity(), tracksdetails_Activity.class);
                    trackDetailIntent.putExtra("TrackId", trackID);
                    startActivity(trackDetailIntent);
           }

            @Override
            public void onTrackMenuRequested(int trackPosition, String title) {
                AlbumDetailFragment.this.selectedPosition = trackPosition;
                AlbumDetailFragment.this.selectedTitle = title;
                // This opens onCreateContextMenu because trackList is registered for context menus
                // below.
                AlbumDetailFragment.this.trackList.showContextMenu();
            }
        };

        CursorQueryFactory factory = new CursorQueryFactory(getActivity().getApplication(),
                loaderId, contentUri, projection, selection, selectionArgs, sortOrder);

        // The view model is scoped to this fragment, and the factory is used only when no instance
        // exists yet.
        ViewModelProvider provider = ViewModelProviders.of(this, factory);
        trackViewModel = provider.get(CursorQueryViewModel.class);
        // Observing with the view lifecycle owner stops delivery to bindCursor once the fragment's
        // view is destroyed.
        trackViewModel.getCursorLiveData().observe(getViewLifecycleOwner(), cursorObserver);

        // A view model kept from an earlier instance never sees the factory, so the query is also
        // handed over here.
        trackViewModel.updateQuery(loaderId, contentUri, projection, selection, selectionArgs, sortOrder);

        registerForContextMenu(trackList);
        setHasOptionsMenu(true);

        super.onActivityCreated(savedInstance);
    }
}
