/*
 * Shows the tracks of one M3U playlist file in a RecyclerView and lets the user tick, reorder,
 * remove or delete them, writing each change back to the file. onCreate reads the "fullpath" and
 * "m3uPlaylistName" arguments and the album ids. onViewCreated builds the views, the layout
 * manager and the listeners, then reads the file into trackPaths and fills the header.
 * onActivityCreated builds the adapter through refreshTrackList. trackPaths is the shared state:
 * the adapter's checked flags are indexed by its positions, and saveTracksToPlaylist writes the
 * unticked entries and then removes the ticked ones from it.
 */
package com.weldelix.freenewplaylistmanager.m3u;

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
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldelix.freenewplaylistmanager.PlaySongDialog;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.libraries.FilePathResolver;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.libraries.ItemTouchCallback;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.libraries.ViewHolderBinder;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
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
import java.util.Random;

/**
 * Implements AdapterView.OnItemClickListener for list-style clicks, and ViewHolderBinder with an
 * empty binding; the binder handed to the adapter is viewHolderCallback, which starts drags.
 */
public class M3uPlaylistDetailFragment extends Fragment implements AdapterView.OnItemClickListener, ViewHolderBinder {

   /**
    * Written only by the log line in onItemDropped.
    */
   private static String logTag = "m3uPlaylistDetailsFrag";

   // ===== VARIABLES & INITIALISATIONS
   private static final get_Default_Path defaultPathProvider = new get_Default_Path();
   /**
    * Set in onCreateView and used for every later findViewById in this fragment.
    */
   private View rootView;
   /**
    * Opened in onCreate from the private preferences file named by R.string.preferences; read for
    * the background colour and the backslash path setting used when saving.
    */
   private SharedPreferences preferences;

   private IndexFastScrollRecyclerView recyclerView;
   private CheckBox mainCheckBox;
   private ImageView backdropView;
   private TextView albumNameView;

   private String m3uFullPath; // m3u directory
   private String m3uName; // the m3u file name of the playlist

   /**
    * Rebuilt on every refreshTrackList; its checked list is indexed by the same positions as
    * trackPaths.
    */
   private DetailsAdapter m3uTracksAdapter;
   /**
    * Built in onViewCreated, which runs before refreshTrackList passes it to the adapter in
    * onActivityCreated.
    */
   private DetailsAdapter.DetailsListener trackSelectionListener;

   /**
    * Kept so the global layout listener can remove the previous decoration before adding a new
    * one; without that, spacing would stack on each layout switch.
    */
   private ItemSpacingDecoration spacingDecoration;
   /**
    * Passed to the adapter so a view holder can ask for a drag through mItemTouchHelper.
    */
   private ViewHolderBinder viewHolderCallback;

   // Various Helper classes that are used to fetch data from mediastore etc
   private MediaStoreQueries mediaStoreQueries = new MediaStoreQueries();
   private AlbumQueries albumQueries = new AlbumQueries();
   private PowerampLibraryHelper powerampPlaylistHelper = new PowerampLibraryHelper();

   private PlaylistManager playlistManager = new PlaylistManager();

   private final StorageUtils mStorageUtils = new StorageUtils();
   /**
    * Created with new and used only for its preference helper methods: the per-playlist backdrop
    * image and the saved layout mode.
    */
   private SelectionPreferenceActivity selectionPreferenceActivity = new SelectionPreferenceActivity();

   // Layout managers for the grid and list modes
   private GridLayoutManager mGridLayoutManager;
   /**
    * Only the manager that matches layoutMode is created; the other may stay null.
    */
   private LinearLayoutManager mLinearLayoutManager;
   /**
    * Number of columns; set from the measured width in grid mode, forced to 1 in list mode, and
    * passed to ItemSpacingDecoration.
    */
   private int mHspan = 1;
   /**
    * Read from the saved preference; any value other than "grid" is handled as list mode.
    */
   private String layoutMode;

   /**
    * One entry per non-comment line of the playlist file, in file order; the adapter receives this
    * same list instance.
    */
   public List<String> trackPaths = new ArrayList<>();
   private ImageButton mMenuImageButtonList;
   private ImageButton mMenuImageButtonGrid;
   private ArrayList<Long> albumIds; // Used for the backdrop image. Album art of a random track

   /**
    * Replaced on each refreshTrackList after the old helper is detached from the RecyclerView.
    */
   private ItemTouchHelper mItemTouchHelper;



   // ===== METHODS
   // This interface is used to interact with the parent activity
   public interface PlaylistContentCallback {
      /**
       * Called before the file is read and before an adapter rebuild triggered by a layout button.
       */
      void showProgress();
      /**
       * Called at the end of refreshTrackList, once the new adapter is attached.
       */
      void onDataLoaded();
   }

   /**
    * Set in onAttach and cleared in onDetach and onDestroy; loadTracksFromFile and the layout
    * buttons call it without a null check, so they depend on the fragment being attached.
    */
   private PlaylistContentCallback mCallback;

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      rootView = inflater.inflate(R.layout.recycler_for_fragment_coord, container, false);
      return rootView;
   }

   /**
    * applyDimension multiplies by the display density and the result is rounded; for example, 15
    * dp at density 2.0 gives 30 px.
    */
   private int dpToPx(int dp) {
      Resources r = this.getResources();

      return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            r.getDisplayMetrics()
      ));
   }

   /**
    * Left empty; drag starts go through the anonymous viewHolderCallback built in onViewCreated.
    */
   @Override
   public void bindViewHolder(RecyclerView.ViewHolder playlistViewHolder) {
   }

   /**
    * A null uri loads nothing. If loading fails, Glide falls back to the space drawable; the image
    * is centre-cropped to fill the backdrop.
    */
   private void loadBackdropImage(ImageView imageView, Uri uri) {
      /*
      This will load any uri but it is only used for the customisable background.
       */
      if (uri != null) {

         Glide.with(this)
               .load(uri.toString())
               .error(Glide.with(imageView).load(R.drawable.space))
               .apply(RequestOptions.centerCropTransform())
               .into(imageView);
      }
   }

   /**
    * Picks the backdrop source: the image saved for this playlist, or else the art and name of one
    * album chosen at random from albumIds, with the bundled space drawable as the last fallback.
    */
   private void updateHeader() {
      /*
      This will set the backdrop image to the custom image if selected. It will default to a random album art of the list though.
       */

      // Make the title scroll if it's wider than the textView and therefore needs to scroll
      // This needs the layout height to be wrap_content
      albumNameView.setSelected(true);

      // Used to load the image
      Uri uri;
      String backdrop;

      // The preference key is the playlist file name, so each playlist keeps its own image.
      backdrop = selectionPreferenceActivity.getPreference(getContext(), m3uName); // Check if this playlist has a custom image

      // The custom image is used when one is saved. With no album ids and no saved image, backdrop
      // is null and parsing it throws inside the try, leaving uri null so the default image is loaded.
      if (!(albumIds.size() > 0) || backdrop != null) { // Use custom image if selected

         try {
            // When parsing succeeds the title shows the playlist name; when it throws, the title
            // keeps whatever text it had before.
            uri = Uri.parse(backdrop);
            if (uri != null) {
               albumNameView.setText(m3uName);

            }
         } catch (Exception e) {
            e.printStackTrace();
            uri = null;
         }
      } else {
         // - Generate a random number and grab a random albumId from the loaded list of ids and names
         Random randomNumberGenerator = new Random();
         // nextInt(n) returns a value from 0 to n-1; with four ids, randomNumber is 0, 1, 2 or 3,
         // and this branch runs only when the list is non-empty.
         int randomNumber = randomNumberGenerator.nextInt(albumIds.size());
         long albumId = albumIds.get(randomNumber);
         String albumName = albumQueries.getAlbumNameById(
               getContext(), Long.toString(albumId)
         );
         albumNameView.setText(albumName); // We now have the album name. Now set it to the view
         // May return null when no art is found; the check below then loads the default image.
         uri = playlistManager.getAlbumArtUri(getContext(), Long.toString(albumId));
      }

      // A null uri here covers a missing album cover and a failed parse of the saved image alike.
      if (uri == null) {
         // An android.resource uri that points at the space drawable in this package, so the
         // default still goes through Glide.
         Uri resource = Uri.parse("android.resource://com.weldelix.freenewplaylistmanager/drawable/space");
         loadBackdropImage(backdropView, resource);
      } else {
         loadBackdropImage(backdropView, uri);
      }
   }

   /**
    * Builds a separate list holding the same strings, so adding or removing entries in the copy
    * leaves trackPaths unchanged; an element that is not a String throws ClassCastException.
    */
   public List<String> toStringList(List objectList) {
      /*
      This method is called to convert the loaded path list to a string list.
       */
      List<String> pathList = new ArrayList<>();
      for (int i = 0; i < objectList.size(); i++) {
         pathList.add((String) objectList.get(i));
      }
      return pathList;
   }

   /**
    * True when at least one adapter flag is ticked; false before the first adapter exists.
    */
   public boolean hasCheckedTracks() {
      if (m3uTracksAdapter != null) {
         return m3uTracksAdapter.getChecked().contains(true);
      } else {return false;}

   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // The cast requires the host activity to implement PlaylistContentCallback; any other
      // activity throws ClassCastException here.
      if (context instanceof Activity) {
         this.mCallback = (M3uPlaylistDetailFragment.PlaylistContentCallback) (Activity) context;
      }
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      /*
       * m3uFullPath - where the m3upath starts in the external drive
       * m3uName - file name of playlist
       */


      super.onCreate(savedInstanceState);

      // The context is available in onCreate because onAttach has already run.
      preferences = getContext().getSharedPreferences(getContext().getString(R.string.preferences), Context.MODE_PRIVATE);

      // Without arguments both fields stay null, and loadTracksFromFile then returns without
      // reading anything.
      Bundle args = getArguments();
      if (args != null) {
         m3uFullPath = args.getString("fullpath");
         m3uName = args.getString("m3uPlaylistName");
      } else {
         m3uFullPath = null;
         m3uName = null;
      }
      // Loaded once per fragment creation; updateHeader picks a random entry from this list.
      albumIds = albumQueries.getAlbumIds(getContext());

   }

   /**
    * Registers a one-shot listener that waits for the next layout pass, when the RecyclerView has
    * a measured width, and then sets the column count and spacing. It removes itself after
    * running, so later layouts don't recompute.
    */
   public void setupLayoutListener() {
      recyclerView
            .getViewTreeObserver()
            .addOnGlobalLayoutListener(
                  new ViewTreeObserver.OnGlobalLayoutListener() {

                     @Override
                     public void onGlobalLayout() {

                        // Returns before removing itself, so the listener stays registered and
                        // tries again on the next layout pass.
                        if (M3uPlaylistDetailFragment.this.getActivity() == null) {
                           return;
                        }

                        M3uPlaylistDetailFragment.this.recyclerView
                              .getViewTreeObserver()
                              .removeOnGlobalLayoutListener(this);

                        // Only the decoration stored in spacingDecoration is removed, which keeps
                        // a single spacing decoration after repeated layout switches.
                        if (M3uPlaylistDetailFragment.this.recyclerView.getItemDecorationCount() != 0) {
                           M3uPlaylistDetailFragment.this.recyclerView.invalidateItemDecorations();
                           M3uPlaylistDetailFragment.this.recyclerView.removeItemDecoration(spacingDecoration);
                        }
                        // This is the measured width in pixels.
                        int width = M3uPlaylistDetailFragment.this.recyclerView.getMeasuredWidth();

                        // Get different tile widths from dimension resources
                        float
                              tileWidthMinDimension =
                              0;
                        // If the dimension is missing, the minimum width stays 0 and each column
                        // counts as just the 15 px gap.
                        try {
                           tileWidthMinDimension =
                                 M3uPlaylistDetailFragment.this.getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);

                        } catch (Resources.NotFoundException r) {
                           r.printStackTrace();
                        }
                        if (M3uPlaylistDetailFragment.this.layoutMode.equals("grid")
                            ) {
                           try {
                              // Floating-point division rounded down; for example, a width of 1080
                              // with a minimum tile of 300 gives floor(1080 / 315) = 3 columns. A
                              // width of 0 gives 0, which is raised to 1.
                              M3uPlaylistDetailFragment.this.mHspan =
                                    (int) Math.floor(width / (tileWidthMinDimension + 15));
                              if (M3uPlaylistDetailFragment.this.mHspan <= 0) {
                                 M3uPlaylistDetailFragment.this.mHspan = 1;
                              }

                           } catch (Exception e) {
                              M3uPlaylistDetailFragment.this.mHspan = 1;
                           }

                           // mGridLayoutManager exists here because setupLayoutManager read the
                           // same layoutMode and created it in grid mode.
                           M3uPlaylistDetailFragment.this.mGridLayoutManager.setSpanCount(M3uPlaylistDetailFragment.this.mHspan);
                           M3uPlaylistDetailFragment.this.mGridLayoutManager.requestLayout();

                        } else {

                           // List mode always uses one column; the spacing decoration below then
                           // gets a span of 1.
                           M3uPlaylistDetailFragment.this.mHspan = 1;
                           M3uPlaylistDetailFragment.this.mLinearLayoutManager.requestLayout();
                           M3uPlaylistDetailFragment.this.recyclerView.stopScroll();

                        }

                        if (M3uPlaylistDetailFragment.this.mHspan <= 0) {
                           M3uPlaylistDetailFragment.this.mHspan = 1;
                        }

                        // Setup Item Spacing
                        spacingDecoration =
                              new ItemSpacingDecoration(M3uPlaylistDetailFragment.this.mHspan,
                                    dpToPx(15),
                                    true
                              );
                        M3uPlaylistDetailFragment.this.recyclerView.addItemDecoration(spacingDecoration);

                     }


                  }
            );
   }

   /**
    * Must run before setupLayoutListener, because the listener updates the manager that matches
    * layoutMode. The grid starts with one column until the listener measures the width.
    */
   public void setupLayoutManager() {
      if (layoutMode.equals("grid")) {
         mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
         recyclerView.setLayoutManager(mGridLayoutManager);
      } else {
         mLinearLayoutManager = new LinearLayoutManager(getActivity());
         recyclerView.setLayoutManager(mLinearLayoutManager);
      }
   }

   /**
    * Clearing first removes items added by the activity or other fragments, so only this
    * fragment's ticked-track actions are shown.
    */
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Clear the existing menu before inflating this one
      menu.clear();
      inflater.inflate(R.menu.m3u_menu_checked_tracks, menu);
      super.onCreateOptionsMenu(menu, inflater);

   }

   /**
    * Reads the playlist through the Storage Access Framework: it finds the default m3u directory
    * as a DocumentFile, looks up the file by name and reads it line by line as UTF-8. Lines
    * starting with "#" (headers and track info) are skipped; blank lines are kept as entries. It
    * does not build the adapter; refreshTrackList does that.
    */
   protected void loadTracksFromFile(String fullPath, String m3uFileName) {


      if (m3uFileName != null) {
         // Clear the list as we may be refreshing
         trackPaths.clear();

         // mCallback must be set here, which holds once onAttach has run with an activity that
         // implements the callback.
         mCallback.showProgress();

         // Get M3U extension directory
         File rootDirectory = defaultPathProvider.getDefaultPath(getContext(), "m3u");

         // Get M3U extension directory as a Document file
         DocumentFile m3uExtensionDirectory = mStorageUtils.findDocumentFile(rootDirectory, getContext());
         if (m3uExtensionDirectory != null) {

            // Get selected Playlist file as a document file
            DocumentFile m3uFile = m3uExtensionDirectory.findFile(m3uFileName);
            if (m3uFile != null) {
               InputStream inputStream;
               try {
                  inputStream = getContext().getContentResolver().openInputStream(m3uFile.getUri());

                  BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                  String line;
                  while ((line = reader.readLine()) != null) {
                     // Strips unwanted characters off the first line which stop the file from loading.
                     if (line.startsWith("\uFEFF")) {
                        line = line.replace("\uFEFF", "");
                     }
                     // Load only filenames and ignore info data
                     if (!line.startsWith("#")) {
                        trackPaths.add(line);
                     }
                  }
                  reader.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }

            }
         } else
            trackPaths.clear();
      }
   }

   @Override
   public void onDestroy() {
      mCallback = null;
      super.onDestroy();
   }

   /**
    * Removes the entry and reinserts it at the target index; for example, moving 0 to 2 in
    * [A,B,C,D] gives [B,C,D] and then [B,C,A,D]. The file is rewritten after every move, and
    * because saving also drops ticked tracks, a move made while tracks are ticked removes them
    * too.
    */
   public void moveTrack(int fromPosition, int toPosition) {


      String fromLocation;
      String toLocation;

         // Move the track to its new position
         fromLocation = trackPaths.get(fromPosition);
         trackPaths.remove(fromPosition);
         trackPaths.add(toPosition, fromLocation);
      try {
         saveTracksToPlaylist();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onDetach() {
      mCallback = null;
      super.onDetach();
   }

   /**
    * Rebuilds the adapter from the current trackPaths and attaches a fresh ItemTouchHelper. It
    * runs after loading, after a layout switch, and from onActivityCreated.
    */
   public void refreshTrackList() {

      // Copy of the path list for the adapter
      List<String> tempList = toStringList(trackPaths);

      // Create the adapter
      m3uTracksAdapter = new DetailsAdapter(getActivity(), trackPaths, trackSelectionListener, viewHolderCallback, tempList);

      // Gives the adapter one unticked flag per track; the save and delete loops index these flags
      // by trackPaths position.
      m3uTracksAdapter.resetChecked(trackPaths.size());
      recyclerView.setAdapter(m3uTracksAdapter);

      // Set after every rebuild because each new adapter starts without the layout style.
      m3uTracksAdapter.setLayoutStyle(layoutMode);

      // Detaching the old helper stops it from handling gestures for the replaced adapter.
      if (mItemTouchHelper != null) {
         mItemTouchHelper.attachToRecyclerView(null);
      }
      ItemTouchCallback callback = new ItemTouchCallback(m3uTracksAdapter);
      mItemTouchHelper = new ItemTouchHelper(callback);
      mItemTouchHelper.attachToRecyclerView(recyclerView);

      // Notify the activity so the loading circle is removed.
      if (M3uPlaylistDetailFragment.this.mCallback != null) {
         mCallback.onDataLoaded();
      }


   }

   /**
    * Removal happens inside saveTracksToPlaylist, which writes only unticked paths and then
    * removes ticked entries from trackPaths; the flags are then reset to the new track count.
    */
   public void removeCheckedTracks() {
      /*
       * It's easier to add tracks not checked to a new temp list than remove unchecked individually
       * and risking problems with iterations
       */
      try {
         saveTracksToPlaylist();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      }
      m3uTracksAdapter.resetChecked(m3uTracksAdapter.getItemCount());
      m3uTracksAdapter.notifyDataSetChanged();

   }

   /**
    * Applies either a chosen colour or the shadow_left drawable to the fragment layout. The colour
    * preference is a string parsed as a long and cast to int, so ARGB values above
    * Integer.MAX_VALUE survive. For example, "4278190080" (0xFF000000) becomes -16777216, opaque
    * black; an unparsable value leaves 0, which is fully transparent.
    */
   public void applyBackground() {
      final int newbackground;
      ViewGroup
            linearLayout =
            (CoordinatorLayout) rootView.findViewById(R.id.mainlayout);

      // This local recyclerView hides the field but finds the same view id.
      ViewGroup recyclerView = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);

      ViewGroup detailContainer;
      // detailContainer is read only when the activity's view tree contains that id, and stays
      // null otherwise; the colour code checks for null before using it.
      if (getActivity().findViewById(R.id.detailContainer) != null) {
         detailContainer = (CoordinatorLayout) rootView.findViewById(R.id.detailContainer);
      } else {detailContainer = null;}


      if (preferences.getBoolean(getString(R.string.background_new_selected), false)) {
         long value = 0;

         String
               colourChoice =
               preferences.getString(getString(R.string.new_background_selected), getString(R.string.background_colour_default));
         try {
            value = Long.parseLong(colourChoice);
         } catch (NumberFormatException e) {
            e.printStackTrace();
         }

         newbackground = (int) value;
         if (linearLayout != null) {
            if (detailContainer != null) {detailContainer.setBackgroundColor(newbackground);}
            linearLayout.setBackgroundColor(newbackground);
            recyclerView.setBackgroundColor(newbackground);
         }
      } else {
         // getIdentifier returns 0 when no drawable has that name.
         newbackground = getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
         if (linearLayout != null) {
            linearLayout.setBackgroundResource(newbackground);
         }
      }
   }

   // OnItemClick for usage with listView listeners
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (trackPaths.get(position).toString() != null) {
         String filePath = trackPaths.get(position).replace("\\", "/");
         File songFile = new File(filePath);


         if (songFile.exists()) {
            String songId = mediaStoreQueries.getIdByPath(getActivity(), filePath);
            Cursor trackCursor = mediaStoreQueries.queryTrackById(getActivity(), songId);

            if (trackCursor != null && trackCursor.moveToFirst()) {

               String songPath = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
               String albumId = albumQueries.getAlbumIdFromCursor(trackCursor);
               // Stays null when the cursor has no album id, and the dialog receives a null album
               // name.
               String albumTitle = null;
               if (albumId != null) {albumTitle = albumQueries.getAlbumNameById(getActivity(), albumId);}

               String songTitle = mediaStoreQueries.getTitleFromCursor(trackCursor);
               long song_id = mediaStoreQueries.getIdFromCursor(trackCursor);

               Bundle args = new Bundle();
               FragmentManager fm = getParentFragmentManager();
               PlaySongDialog playDialog = new PlaySongDialog();
               args.putString("Title", songTitle);
               args.putString("SongPath", songPath);
               args.putLong("Song_id", song_id);
               args.putString("Album_id", albumId);
               args.putString("Album", albumTitle);

               playDialog.setArguments(args);
               playDialog.show(fm, "playSong");
            }
            // The cursor is closed whether or not a row was read.
            if (trackCursor != null) {
               trackCursor.close();
            }
         }
      }
   }

   @Override
   public void onActivityCreated(@Nullable Bundle savedInstanceState) {
      // With no stored value this check is true, while applyBackground itself defaults to false,
      // so a fresh install gets the shadow_left drawable.
      if (preferences.getBoolean(getString(R.string.background_new_selected), true)) {
         applyBackground();
      }
      // Runs after onViewCreated has filled trackPaths and built the listeners the adapter needs.
      refreshTrackList();
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // 30 is the image picker request
      if (requestCode == 30) {
         if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // The picked content uri is turned into a file path, which is stored under the
            // playlist name and parsed back into a Uri by updateHeader.
            String selectedFilePath = FilePathResolver.getPath(getContext(), uri);

            if (m3uName != null) {
               selectionPreferenceActivity.savePreference(getContext(), selectedFilePath, m3uName);
               }

            updateHeader();
         }
      }
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
   }

   /**
    * Confirms, then deletes each ticked file from storage and drops its path from the playlist.
    * Entries whose deletion fails stay in the file, because all ticks are cleared before the
    * playlist is saved.
    */
   private void showDeleteFromSdcardDialog() {
      final Dialog dialog = new Dialog(getActivity());
      dialog.setContentView(R.layout.cancel_ok_simple);
      dialog.setTitle(getString(R.string.delete_tracks_from_sdcard));

      TextView sure = dialog.findViewById(R.id.commentText);
      TextView title = (TextView) dialog.findViewById(R.id.title);
      title.setText(getString(R.string.delete_tracks_from_sdcard));

      Button deleteButton = (Button) dialog.findViewById(R.id.okbutton);
      sure.setText(getString(R.string.sure));

      deleteButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Iterates from the end so that removing index i never shifts the entries or flags
            // still to be checked; for ticks at 1 and 3 in [A,B,C,D], D is removed first, then B.
            for (int i = trackPaths.size() - 1; i >= 0; i--) {
               if ((boolean) m3uTracksAdapter.getChecked().get(i)) {

                  String
                        songPathBeingDeleted =
                        trackPaths.get(i).toString();

                  if (songPathBeingDeleted != null) {

                     File songUri = new File(songPathBeingDeleted);
                     DocumentFile
                           deleteTarget =
                           mStorageUtils.findDocumentFile(songUri, M3uPlaylistDetailFragment.this.getActivity());
                     if (deleteTarget != null) {

                        try {

                           if (deleteTarget.delete()) {

                              trackPaths.remove(i);

                              // One message dialog is shown for each file, whether it was deleted
                              // or not.
                              showMessageDialog(getString(R.string.attention),
                                    songPathBeingDeleted + "\n\r" + getString(R.string.deleted)
                              );

                           } else {


                              showMessageDialog(getString(R.string.attention),
                                    getString(R.string.deletefailed)
                              );
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  }
               }
            }
            // Refresh
            m3uTracksAdapter.resetChecked(m3uTracksAdapter.getItemCount());
            // The playlist file is written again without the deleted files.
            try {
               saveTracksToPlaylist();
            } catch (FileNotFoundException e) {
               e.printStackTrace();
            }
            m3uTracksAdapter.notifyDataSetChanged();
            // Unticking the main box also fires its listener, which clears every row tick.
            mainCheckBox.setChecked(false);
            dialog.dismiss();
         }
      });

      // Cancelling only clears the ticks; no file or playlist entry is touched.
      Button CancelButton = (Button) dialog
            .findViewById(R.id.cancelbutton);
      CancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            mainCheckBox.setChecked(false);
            dialog.dismiss();
         }

      });
      dialog.show();
   }

   /**
    * Passes the title and message under the "Title" and "Message" keys to SimpleMessageDialog,
    * shown through the parent fragment manager.
    */
   private void showMessageDialog(String title, String message) {
      /*
       * Shows a simple message dialog.
       */
      Bundle args = new Bundle();
      args.putString("Title", title);
      args.putString("Message", message);

      FragmentManager fm = getParentFragmentManager();
      SimpleMessageDialog messageDialog = new SimpleMessageDialog();
      messageDialog.setArguments(args);

      messageDialog.show(fm, "messageBox");
   }

   /**
    * getView() must be non-null, so this works only while the fragment's view exists.
    */
   private void showSnackbar(String message) {
      Snackbar.make(getView(), message, Snackbar.LENGTH_LONG)
            .show();
   }

   /**
    * Rewrites the playlist from trackPaths: the existing file is deleted and created again under
    * the same name, then every unticked path is written on its own line. The ticked entries are
    * then removed from trackPaths and the ticks cleared. When the output cannot be opened, a
    * message dialog shows the error and nothing is written or removed.
    */
   public void saveTracksToPlaylist() throws FileNotFoundException {
      File newFile = new File(m3uFullPath + "/" + m3uName);
      File parent = new File(m3uFullPath);
      DocumentFile m3uDocument = mStorageUtils.findDocumentFile(parent, getActivity());
      DocumentFile playlistFile = mStorageUtils.findDocumentFile(newFile, getActivity());

         // Recreating the file makes each save start from empty, so the new content never has
         // leftover bytes from a longer earlier version.
         if (playlistFile.exists() && m3uDocument != null) {
            playlistFile.delete();
            playlistFile = m3uDocument.createFile("*/txt", m3uName);
         }

         OutputStream outputStream = null;
         OutputStreamWriter outputStreamWriter = null;

         try {
            outputStream = getActivity().getContentResolver().openOutputStream(playlistFile.getUri());
            outputStreamWriter = new OutputStreamWriter(outputStream);
         } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog(getString(R.string.attention), String.valueOf(e.getMessage()));
         }
      if (outputStreamWriter != null) {


         try {
            int i = 0;
            // Relies on the adapter's checked list having at least one flag for each position in
            // trackPaths.
            while (i <= trackPaths.size() - 1) { // Add every unchecked song path to the file
               String songPathString = trackPaths.get(i) + '\n';
               if (!(boolean) m3uTracksAdapter.getChecked().get(i)) {
                  // With the OS setting on, slashes become backslashes; for example,
                  // "/Music/a.mp3" is written as "\Music\a.mp3". onItemClick converts them back
                  // when reading.
                  if (preferences.getBoolean(getString(R.string.ossetting), false)) {

                     songPathString = songPathString.replace("/", "\\");

                  }

                  outputStreamWriter.append(songPathString);

               }
               i++;
            }
            // Remove checked tracks from the main list too
            for (int index = trackPaths.size() - 1; index >= 0; index--) {
               if ((boolean) m3uTracksAdapter.getChecked().get(index)) {
                  trackPaths.remove(index);
               }
            }

            m3uTracksAdapter.selectAll(false);
         } catch (IOException e) {
            e.printStackTrace();
         }
         try {
            outputStreamWriter.close();
            outputStream.close();
            // Posted to the RecyclerView's message queue, so the adapter refresh runs on the UI
            // thread after the current work finishes.
            recyclerView.post(new Runnable() {
               @Override
               public void run() {
                  m3uTracksAdapter.notifyDataSetChanged();
               }
            });
         } catch (Exception e) {
            showMessageDialog(getString(R.string.attention), e.getMessage().toString());
         }
      }

   }

   /**
    * Handles the two delete actions and Up; the result of the superclass call is always returned.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {

         // Removes ticked tracks from the playlist only; the audio files stay on storage.
         case R.id.delete_tracks:
            if (hasCheckedTracks()) {
               removeCheckedTracks();
               m3uTracksAdapter.resetChecked(m3uTracksAdapter.getItemCount());
               m3uTracksAdapter.notifyDataSetChanged();
               mainCheckBox.setChecked(false);

            } else {
               showSnackbar(getString(R.string.nothing_ticked));
            }
            break;
         // Deleting from storage always goes through the confirmation dialog first.
         case R.id.delete_tracks_from_sdcard:
            if (hasCheckedTracks()) {
               /*
               This will remove the selected content from the hard drive.
               It then removes them from the playlist.
                */
               showDeleteFromSdcardDialog();

            } else {showSnackbar(getString(R.string.nothing_ticked));}
            break;
         case android.R.id.home:
            // Removes the fragment and then finishes the host activity.
            getParentFragmentManager().beginTransaction().remove(this).commit();
            getActivity().finish();
            break;
         default:
            break;

      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * The order matters: layoutMode is read before setupLayoutManager, the listeners are built
    * before onActivityCreated creates the adapter, and the file is loaded before updateHeader sets
    * the title and image.
    */
   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

      // The dummy view is hidden when the window has no detailContainer.
      if (rootView.getRootView().findViewById(R.id.detailContainer) == null) {
         View dummyView = rootView.findViewById(R.id.dummy);
         dummyView.setVisibility(View.GONE);
      }
      backdropView = (ImageView) rootView.findViewById(R.id.backdrop);
      albumNameView = (TextView) rootView.findViewById(R.id.AlbumName);

      layoutMode = selectionPreferenceActivity.getM3uPlaylistDetailsLayout(getActivity());

      recyclerView = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);
      recyclerView.setIndexBarVisibility(false);
      recyclerView.stopScroll();
      // Fixed size lets the RecyclerView skip relayout of itself when its item content changes.
      recyclerView.setHasFixedSize(true);

      setupLayoutManager();

      // Item change animations last 500 ms; this is set again after each layout switch.
      recyclerView.getItemAnimator().setChangeDuration(500);
      setupLayoutListener();

      // The activity title shows the playlist file name, which may be null without arguments.
      getActivity().setTitle(m3uName);

      // Create the listener using an anonymous class.
      trackSelectionListener = new DetailsAdapter.DetailsListener() {
         @Override
         public void onMenuClick(int position) {
            // The row menu button toggles that row's tick.
            m3uTracksAdapter.toggleChecked(position);
         }

         @Override
         public void onItemLongClick(final int position) {
            // The context menu is available because registerForContextMenu is called below.
            recyclerView.showContextMenu();
         }

         @Override
         public void onItemClick(int position) {
      /*
        User has single click on track.
      */
            String filePath = trackPaths.get(position).replace("\\", "/");
            File songFile = new File(filePath);

            if (songFile.exists()) {
               String songId = mediaStoreQueries.getIdByPath(getActivity(), filePath);
               Cursor trackCursor = mediaStoreQueries.queryTrackById(getActivity(), songId);

               if (trackCursor != null && trackCursor.moveToFirst()) {

                  String songPath = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                  String albumId = albumQueries.getAlbumIdFromCursor(trackCursor);
                  String albumTitle = null;
                  if (albumId != null) {albumTitle = albumQueries.getAlbumNameById(getActivity(), albumId);}

                  String songTitle = mediaStoreQueries.getTitleFromCursor(trackCursor);
                  long song_id = mediaStoreQueries.getIdFromCursor(trackCursor);

                  Bundle args = new Bundle();
                  FragmentManager fm = getActivity().getSupportFragmentManager();
                  PlaySongDialog playDialog = new PlaySongDialog();
                  args.putString("Title", songTitle);
                  args.putString("SongPath", songPath);
                  args.putLong("Song_id", song_id);
                  args.putString("Album_id", albumId);
                  args.putString("Album", albumTitle);

                  playDialog.setArguments(args);
                  playDialog.show(fm, "playSong");
               }
               if (trackCursor != null) {
                  trackCursor.close();
               }
            }
         }

         @Override
         public void onItemDropped(int position) { Log.i(logTag, "Interface OnSWIPE passed ");}

         @Override
         public void onItemMoved(int fromPosition, int toPosition) {
    /*
    Update path locations when move is carried out
     */

            moveTrack(fromPosition, toPosition);
         }

         @Override
         public void onRatingChanged(int position, int rating) {
            // Get path
            String songFilePath = trackPaths.get(position);
            powerampPlaylistHelper.setFileRating(getContext(), songFilePath, rating);
         }

      };

      viewHolderCallback = new ViewHolderBinder() {
         @Override
         public void bindViewHolder(RecyclerView.ViewHolder playlistViewHolder) {
            // mItemTouchHelper exists by the time a view holder asks, because refreshTrackList
            // creates it along with the adapter.
            mItemTouchHelper.startDrag(playlistViewHolder);
         }
      };

      mainCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);

      mainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignored before the first adapter exists.
            if (m3uTracksAdapter != null)
            {m3uTracksAdapter.selectAll(isChecked);}
         }
      });

      mMenuImageButtonList = (ImageButton) rootView.findViewById(R.id.menu_list);
      // Switching layout saves the choice, rebuilds the layout manager and the one-shot width
      // listener, and recreates the adapter so the new style applies; the ticks are cleared first.
      mMenuImageButtonList.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            layoutMode = "list";
            mainCheckBox.setChecked(false);
            selectionPreferenceActivity.setM3uPlaylistDetailsLayout(getActivity(), layoutMode);

            setupLayoutManager();

            recyclerView.getItemAnimator().setChangeDuration(500);
            setupLayoutListener();

            mCallback.showProgress();
            refreshTrackList();

         }
      });

      mMenuImageButtonGrid = (ImageButton) rootView.findViewById(R.id.menu_grid);

      // Same steps as the list button, with grid mode and a measured column count.
      mMenuImageButtonGrid.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            layoutMode = "grid";
            mainCheckBox.setChecked(false);
            selectionPreferenceActivity.setM3uPlaylistDetailsLayout(getActivity(), layoutMode);

            setupLayoutManager();

            recyclerView.getItemAnimator().setChangeDuration(500);
            setupLayoutListener();

            mCallback.showProgress();
            refreshTrackList();

         }
      });

      backdropView.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v) {

            // Opens a content picker limited to images; the result arrives in onActivityResult
            // with request code 30.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            // Intent to choose image
            startActivityForResult(intent, 30);
         }

      });

      // The saved image for this playlist is removed, so updateHeader goes back to a random album
      // cover, or to the default image when there are no albums.
      backdropView.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            /*
            This sets the backdrop image to a random one from the list and also deletes the custom image
            saved to the playlist.
             */
            selectionPreferenceActivity.removePreference(getContext(), m3uName);
            updateHeader();

            return true;
         }
      });

      // Fills trackPaths before updateHeader and before refreshTrackList runs in
      // onActivityCreated.
      loadTracksFromFile(m3uFullPath, m3uName);
      updateHeader();


      // Lets onCreateOptionsMenu add this fragment's menu.
      setHasOptionsMenu(true);
      registerForContextMenu(recyclerView);

      // Find the advert view and populate it
      AdView mAdView = (AdView) getView().findViewById(R.id.advert_view);
      // An ad is requested only when the layout has an advert view and it is not GONE.
      if (mAdView != null) {
         if (mAdView.getVisibility() != View.GONE) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
         }
      }

      super.onViewCreated(view, savedInstanceState);
   }

}
