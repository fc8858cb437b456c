/*
 * Browses device storage through DocumentFile lookups and shows one folder at a time. Row 0 is the
 * listed folder itself, followed by its readable subfolders and audio files in case-insensitive
 * order. Taps move up or down the tree or open a play dialog for an audio file. A long press
 * returns the row's path to the calling activity as "selectedpath" and finishes. Menu actions work
 * on the ticked rows: deleting tracks, tag editing, adding to a playlist through LoadTracksTask,
 * or saving currentFolder as one of several preference folders. folderPaths, the adapter's checked
 * states, currentFolder and selectedAudioIds are the shared state these paths hand on to each
 * other.
 */
package com.weldelix.freenewplaylistmanager.folders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.weldelix.freenewplaylistmanager.FilePickerActivity;
import com.weldelix.freenewplaylistmanager.PlaySongDialog;
import com.weldelix.freenewplaylistmanager.PlaylistSaver;
import com.weldelix.freenewplaylistmanager.PlaylistWriter;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.dialogs.Id3TagEditorFragment;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class browseLocalFoldersActivity extends AppCompatActivity implements 
		PlaylistPickerDialog.PlaylistDialogListener, 
		PlaylistsDialog.DialogDoneListener, 
		PlaylistPickerDialog2.PlaylistChosenListener {

    private String logTag = "browseLocalFoldersAct";
    private CheckBox checkBox;
    private String themeKey;
    private ListView listView;
    /**
     * Row 0 holds the listed folder's own path, or "" at the root, and is used as the parent row.
     * Subfolder rows hold absolute paths, while audio rows hold bare file names. Indexes line up
     * with folderAdapter's checked states, so listFolder always replaces both together.
     */
    private List<String> folderPaths = new ArrayList<String>();
    private String sdcardFolder, musicFolder;
    /**
     * listFolder sets currentFolder to the listed path, but a long press and clearSingleSelection
     * overwrite it with a row's text, and the folder dialogs save whatever it holds at that
     * moment. clickedPath keeps the last tapped row's resolved path so onActivityResult can list
     * it again.
     */
    private String currentFolder, clickedPath;
    private FolderAdapter folderAdapter;
    private final Context context = this;
    private final MediaStoreQueries trackHelper = new MediaStoreQueries();
    private final PowerampLibraryHelper powerampHelper = new PowerampLibraryHelper();
    private final PlaylistSaver m3uWriter = new PlaylistSaver();
    private final PlaylistWriter mediaHelper = new PlaylistWriter();
    private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
    /**
     * LoadTracksTask clears and refills this list on each run. The tag editor bundle and both
     * playlist callbacks read it, and for Poweramp it is replaced by the resolved id list before
     * the dialog opens.
     */
    ArrayList<String> selectedAudioIds = new ArrayList<>();
    private final StorageUtils storageAccess = new StorageUtils();
    private static final get_Default_Path defaultPathHelper = new get_Default_Path();

    private View mainView;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    private LoadTracksTask loadTask;
    /**
     * The class matches any one of $ ^ & ( ) ; % # = +, and hasInvalidChars uses find(), so a
     * single occurrence anywhere in the tested string is enough to reject it.
     */
    private static Pattern invalidCharPattern = Pattern.compile("[$^&();%#=\\+]");
    private AlbumQueries albumHelper = new AlbumQueries();

    //      DIALOG FRAGMENTS
//*******************************************************************************************************************

    @Override
    public void onPlaylistCreated(final ArrayList<Long> playlistId,
                                  final ArrayList<String> playlistName,
                                  final String newFolder) {
        // Each returned playlist id becomes the save title as its decimal string, so id 42 is
        // saved under "42". Every playlist gets the same selectedAudioIds and the same newFolder,
        // with null as the last argument.
        final int playlistCount;
        playlistCount = playlistId.size();

        int i = 0;

        do {
            final long id = playlistId.get(i);
            final String title = Long.toString(id);

            m3uWriter.savePlaylist(context, title, selectedAudioIds, newFolder, null);

            i++;
        } while (i < playlistCount);
    }

    /**
     * The chosen ids already arrive as strings and are passed straight to savePlaylist, one call
     * per id, each time with the whole selectedAudioIds list.
     */
    @Override
    public void onPlaylistsChosen(final ArrayList<String> playlistIds,
                                  final ArrayList<String> playlistNames,
                                  final String newFolder) {
        playlistNames.size();
        final int playlistCount;
        playlistCount = playlistIds.size();

        int i = 0;

        do {
            //and finally write the selected tracks to each playlist
            m3uWriter.savePlaylist(context, playlistIds.get(i), selectedAudioIds, newFolder, null);

            i++;
        } while (i < playlistCount);
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        // Anything other than RESULT_OK is ignored, so a cancelled picker leaves the stored access
        // URI and the listing unchanged.
        if (resultCode == Activity.RESULT_OK) {

            final Uri treeUri = resultData.getData();
            try {
                // The activity first grants itself read and write access on the returned tree URI.
                // It then takes the same flags as a persistable grant so that access survives
                // restarts, and stores the URI string through selectionPrefs. Any failure here is
                // only logged, and the folder is still listed again below.
                context.grantUriPermission(context.getPackageName(),
                        treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Once we have the permission we can use it to write to the card.

                context.getContentResolver().takePersistableUriPermission(resultData.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                selectionPrefs.setExternalStorageAccessUri(context, treeUri.toString());
            } catch (Exception e) {
                e.printStackTrace();

            }

            try {
                // Lists clickedPath again, so the folder tapped just before access was requested
                // is tried with the new permission.
                listFolder(clickedPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private void showMessage(final String msg) {
        // Long snackbar anchored to the content root, used for every status and error message in
        // this activity.
        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
    }

    //      BUILT IN METHODS
//*******************************************************************************************************************

    ///******************************* BACK BUTTON
//******************************************

    @Override
    public void onBackPressed() {
        // Back is turned into a click on row 0, the parent row, so it moves up one level through
        // the item click listener instead of closing the activity. super.onBackPressed is never
        // called. A fresh row view is built only to pass to performItemClick.
        if (listView != null) {
            try {
                final View v = listView.getAdapter().getView(0, null, null);
                listView.performItemClick(v, 0, listView.getItemIdAtPosition(0));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored theme name is compared against each theme string in turn, and the matching
        // overlay style is applied. It must run before setContentView so the inflated views pick
        // up the style. An unknown stored value applies no overlay at all.
        themeKey = this.getString(R.string.currentTheme);
        preferences = this.getSharedPreferences(this.getString(R.string.preferences), MODE_PRIVATE);
        final String selectedTheme = preferences.getString(themeKey, this.getString(R.string.theme_default));

        if (selectedTheme.equals(context.getString(R.string.theme_default))) {
            this.getTheme().applyStyle(R.style.OverlayThemeDefault, true);
        }
        if (selectedTheme.equals(context.getString(R.string.theme_grey))) {
            this.getTheme().applyStyle(R.style.OverlayThemeGrey, true);
        }
        if (selectedTheme.equals(context.getString(R.string.theme_purple))) {
            this.getTheme().applyStyle(R.style.OverlayThemePurple, true);
        }
        if (selectedTheme.equals(context.getString(R.string.theme_blue))) {
            this.getTheme().applyStyle(R.style.OverlayThemeBlue, true);
        }
        if (selectedTheme.equals(context.getString(R.string.theme_red))) {
            this.getTheme().applyStyle(R.style.OverlayThemeRed, true);
        }
        if (selectedTheme.equals(context.getString(R.string.theme_green))) {
            this.getTheme().applyStyle(R.style.OverlayThemeGreen, true);
        }
        if (selectedTheme.equals(context.getString(R.string.theme_lime))) {
            this.getTheme().applyStyle(R.style.OverlayThemeLime, true);
        }

        setContentView(R.layout.list_folders);
        listView = (ListView) findViewById(R.id.list);
        mainView = findViewById(R.id.main);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        final Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        try {
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // musicFolder has no fallback here, while sdcardFolder becomes null on any failure. The
        // sdcard menu item checks for that null and shows no_sdcard_found.
        musicFolder = defaultPathHelper.getDefaultPath(context, "music").toString();

        try {
            sdcardFolder = defaultPathHelper.getDefaultPath(context, "sdcard_music").toString();
        } catch (final Exception e) {
            sdcardFolder = null;
            e.printStackTrace();
        }


        // The header check box ticks or clears every row at once, including the parent row at
        // index 0. It does nothing until listFolder has built an adapter.
        checkBox = (CheckBox) mainView.findViewById(R.id.maincheckBox);
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    if (folderAdapter != null) {
                        folderAdapter.setAllChecked(isChecked);
                    }
                }
            });
        }

        try {
            // The music folder is the first listing shown. It sets currentFolder, the title and
            // the adapter before the click listeners below are attached.
            listFolder(musicFolder);
        } catch (final IOException e) {
            e.printStackTrace();
        }

        //click list item to show dialog
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Rows are resolved against folderPaths by position, so a tap always refers to the
                // listing that is currently shown.
                if (folderPaths != null) {
                    try {
                        clickedPath = folderPaths.get(position);
                        // Row 0 is turned into its parent path by cutting at the last slash.
                        // "/storage/emulated/0/Music" gives "/storage/emulated/0", and "/storage"
                        // gives "", which becomes "/".
                        if (position == 0) {
                            clickedPath = clickedPath.substring(0, clickedPath.lastIndexOf("/"));
                            if (clickedPath.isEmpty()) {
                                clickedPath = "/";
                            }
                        }
                        final File clickedFile = new File(clickedPath);
                        DocumentFile clickedDocumentFile = null;
                        clickedDocumentFile = storageAccess.findDocumentFile(clickedFile, context);

                        // Only a readable directory is opened. An unreadable one is silently
                        // ignored, and anything that does not resolve to a directory takes the
                        // file branch.
                        if (clickedDocumentFile != null && clickedDocumentFile.isDirectory()) {
                            //it's a folder
                            if (clickedDocumentFile.canRead()) {
                                try {
                                    listFolder(clickedPath);

                                } catch (final IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            //it's a file: rows hold bare names, so the listed folder is put in front
                            final String pathToFile = currentFolder + "/" + clickedPath;
                            // With currentFolder "/storage/emulated/0/Music" and row "song.mp3",
                            // pathToFile is "/storage/emulated/0/Music/song.mp3" and fileName is
                            // "song.mp3". Non-audio rows do nothing.
                            if (trackHelper.isAudioFile(pathToFile)) {
                                final String fileName;
                                fileName = pathToFile.substring(pathToFile.lastIndexOf("/") + 1, pathToFile.length());
                                // The album is looked up by data path. The album name is only
                                // requested when an album id was found, and otherwise stays null
                                // in the bundle.
                                final String albumId = albumHelper.findAlbumIdByDataPath(context, pathToFile);
                                String albumName = null;
                                if (albumId != null) {
                                    albumName = albumHelper.getAlbumNameById(context, albumId);
                                }

                                final Bundle bundle = new Bundle();
                                final FragmentManager fm = getSupportFragmentManager();

                                final PlaySongDialog DialogFragment = new PlaySongDialog();

                                bundle.putString("Title", fileName);
                                bundle.putString("SongPath", pathToFile);
                                // No media id is resolved for a tapped file, so the dialog always
                                // receives 0 as Song_id and is left to work from SongPath.
                                bundle.putLong("Song_id", 0);
                                bundle.putString("Album_id", albumId);
                                bundle.putString("Album", albumName);

                                DialogFragment.setArguments(bundle);
                                DialogFragment.show(fm, "playSong");

                            }
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        });

        //long click folder to set path to that folder
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The tick is toggled, but the activity finishes right after, so its visible
                // effect is brief. currentFolder becomes the row's raw text: an absolute path for
                // a folder, a bare name for a file, or the listed folder for row 0. If the lookup
                // throws, "" is returned with RESULT_CANCELED.
                folderAdapter.toggleChecked(position);
                currentFolder = "";

                int resultcode = Activity.RESULT_CANCELED;
                if (folderPaths != null) {
                    try {
                        currentFolder = folderPaths.get(position);
                        resultcode = Activity.RESULT_OK;
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                final Intent data = new Intent();
                data.putExtra("selectedpath", currentFolder);

                setResult(resultcode, data);
                finish();

                // Returning true consumes the long press, so the short click listener does not
                // also fire for the same touch.
                return true;

            }

        }
        );

        // This gate reads the key from the main preferences and defaults to true.
        // updateBackground then reads it there again, where it defaults to false.
        final SharedPreferences mPrefs = this.getSharedPreferences(context.getString(R.string.preferences), MODE_PRIVATE);
        if (mPrefs.getBoolean(context.getString(R.string.background_new_selected), true)) {
            this.updateBackground();
        }
        //admob banner at the bottom
        final AdView bannerAdview2 = findViewById(R.id.advert_view);
        // The ad loads only when the layout has a banner view and that view is not GONE.
        if (bannerAdview2 != null && bannerAdview2.getVisibility() != View.GONE) {
            final AdRequest adRequestBanner2 = new AdRequest.Builder()
                    .build();
            bannerAdview2.loadAd(adRequestBanner2);
        }
    }

    /**
     * Also called from onCreate and onResume whenever the flag read there is true. The final
     * choice between colour and drawable rests on the flag read here.
     */
    public void updateBackground() {

        final RelativeLayout layout = mainView.findViewById(R.id.mainlayout);
        if (preferences.getBoolean(context.getString(R.string.background_new_selected), false)) {
            final String colour = preferences.getString(context.getString(R.string.new_background_selected),
                    context.getString(R.string.background_colour_default));
            long longBackground = 0;

            try {
                // The colour is stored as the decimal string of a long, and the int cast keeps its
                // low 32 bits as ARGB. "4294901760" is 0xFFFF0000, which becomes -65536, opaque
                // red. A value that fails to parse stays 0, which is fully transparent.
                longBackground = Long.parseLong(colour);
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
            final int newBackground = (int) longBackground;

            if (layout != null) {
                layout.setBackgroundColor(newBackground);
            }
        } else {

            //otherwise use the default shadow_left drawable
            final int resId = context.getResources().getIdentifier("shadow_left", "drawable",
                    context.getPackageName());

            if (layout != null) {
                layout.setBackgroundResource(resId);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu items for use in the action bar
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browse_local_folders_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Every branch returns true, so the menu event is always treated as handled, unknown ids
     * included.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.addfolder:
                showAddFolderDialog();
                break;

            case R.id.android_delete_tracks_from_sdcard:
                // Delete and tag edit are reached only through hasTickedItems. With nothing
                // ticked, a nothing_ticked snackbar is shown instead.
                if (hasTickedItems()) {
                    showDeleteTracksDialog();
                } else {
                    showMessage(context.getString(R.string.nothing_ticked));
                }
                break;

            case R.id.add_to_playlist:

                if (hasTickedItems()) {
                    /*
                     * collect the ids of the ticked tracks in the background, then show the playlist dialog
                     */
                    loadTask = new LoadTracksTask();
                    // The ids are gathered off the main thread. onPostExecute then clears the
                    // ticks and picks the dialog from the playlist-type preference.
                    loadTask.execute(context.getString(R.string.m3u));
                } else {
                    showMessage(context.getString(R.string.nothing_ticked));
                }

                break;

            case R.id.default_music_folder:
                showDefaultMusicFolderDialog();
                break;

            case R.id.android_editmp3:
                if (hasTickedItems()) {
                    // The media ids of the ticked files and folders are collected off the main
                    // thread first, as for add_to_playlist; the editor is shown in onPostExecute.
                    final LoadTracksTask tagTask = new LoadTracksTask();
                    // openTagEditor must be set before execute(), because onPostExecute reads it
                    // to choose the tag editor path over the playlist dialogs.
                    tagTask.openTagEditor = true;
                    tagTask.execute();
                } else {
                    showMessage(context.getString(R.string.nothing_ticked));
                }

                break;

            case R.id.smartq_local_export_folder:
                showSmartqExportFolderDialog();
                break;

            case R.id.default_m3uexport_folder:
                showM3uExportFolderDialog();
                break;

            case R.id.pref_music_folder:
                try {
                    // pref_music_folder and internal_sdcard both list musicFolder as it was read
                    // in onCreate.
                    listFolder(musicFolder);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.default_export_folder:
                showExportFolderDialog();
                break;

            case R.id.internal_sdcard:
                try {
                    listFolder(musicFolder);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.sdcard:
                // sdcardFolder is null when the lookup in onCreate threw, so there is nothing to
                // list.
                if (sdcardFolder == null) {
                    showMessage(context.getString(R.string.no_sdcard_found));
                } else {
                    try {
                        listFolder(sdcardFolder);
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        //so we can change the menu options each time the menu is engaged
        updateMenuItems(menu);

        // Runs on every menu opening, and after each invalidateOptionsMenu call from listFolder,
        // so the delete and tag-edit items follow the current listing.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Re-attaches the current adapter, which is null if no listing has been built yet. The
        // background is also refreshed so a colour changed elsewhere shows on return.
        listView.setAdapter(folderAdapter);
        final SharedPreferences mPrefs = this.getSharedPreferences(context.getString(R.string.preferences), MODE_PRIVATE);
        if (mPrefs.getBoolean(context.getString(R.string.background_new_selected), true)) {
            this.updateBackground();
        }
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

    //      OTHER METHODS
    //*******************************************************************************************************************

    public boolean hasTickedItems() {
        if (folderAdapter != null) {
            // True only when at least one checked state is true, row 0 included. Without an
            // adapter the answer is false.
            return (folderAdapter.getCheckedStates().contains(true));
        } else {
            return false;
        }
    }

    /**
     * currentFolder and the title change before the lookup. If findDocumentFile throws, the method
     * returns with the old rows still shown under the new currentFolder.
     */
    private void listFolder(final String path) throws IOException {
        if (path == null) {
            return;
        }

        currentFolder = path;
        setTitle(path);

        final File target;
        DocumentFile targetDocument = null;

        try {
            target = new File(path);
            targetDocument = storageAccess.findDocumentFile(target, context);
        } catch (final Exception e) {
            e.printStackTrace();
            return;
        }
        if (targetDocument != null) {
            // A null listFiles result is treated as an empty folder, so the listing then holds
            // only the row-0 entry.
            folderPaths = new ArrayList<String>();
            DocumentFile[] files = targetDocument.listFiles();
            if (files == null) {
                files = new DocumentFile[0];
            }
            String firstItem = path;
            if (path.equals("/")) {
                firstItem = "";
            }

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    final DocumentFile file = files[i];
                    // Unreadable subfolders are skipped. Non-directories are kept only when
                    // isAudioFile accepts their name, so other files never appear.
                    if (file.isDirectory()) {
                        if (file.canRead()) {
                            final String fName = files[i].getName();

                            try {
                                // The subfolder path is built from target's absolute path, not
                                // from the DocumentFile, so rows stay plain file-system paths that
                                // later taps can resolve again.
                                folderPaths.add(target.getAbsolutePath() + "/" + fName);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        final String trackPath = file.getName();

                        if (trackHelper.isAudioFile(trackPath)) {
                            folderPaths.add(file.getName());
                        }
                    }
                }

                // Subfolder rows start with "/", which sorts ahead of names starting with a letter
                // or digit. Music with subfolder Rock and files b.mp3 and A.flac gives
                // [".../Music/Rock", "A.flac", "b.mp3"] before row 0 is inserted.
                Collections.sort(folderPaths, new Comparator<String>() {
                    @Override
                    public int compare(final String item1, final String item2) {
                        return item1.compareToIgnoreCase(item2);
                    }
                });

                // Row 0 is inserted only after sorting so it always stays first. At "/" it holds
                // "" so the parent-row trimming works.
                folderPaths.add(0, firstItem);

                folderAdapter = new FolderAdapter(this, folderPaths);
                // Checked states are sized to the new row count so indexes match folderPaths. The
                // old adapter and its ticks are dropped.
                folderAdapter.resetChecked(folderPaths.size());
                listView.setAdapter(folderAdapter);

                // Forces onPrepareOptionsMenu so the edit items are re-evaluated for the new
                // listing.
                invalidateOptionsMenu();
                progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            // Only the parent row stays listed, so the rows match currentFolder.
            folderPaths = new ArrayList<String>(Collections.singletonList(path));
            // The folder itself becomes the single row with one checked state. FilePickerActivity
            // is then started to request storage access, using startActivity rather than a result
            // request.
            folderAdapter = new FolderAdapter(this, folderPaths);
            folderAdapter.resetChecked(1);
            listView.setAdapter(folderAdapter);
            //try to gain access to external storage here
            startActivity(new Intent(context, FilePickerActivity.class));
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void updateMenuItems(final Menu menu) {
        // Before any listing, folderPaths is empty and the loop body never runs, so the items keep
        // their previous visibility.
        final int itemsCount = folderPaths.size();
        int a = 1;
        // A single row means only the parent row is listed, with nothing to delete or edit.
        if (itemsCount == 1) {
            hideEditMenuItems(menu);
            return;
        }
        if (folderPaths != null) {
            //only the first entry after the parent folder decides which items are shown
            for (; a < itemsCount; a = itemsCount + 1) {
                final String itemPath = folderPaths.get(a);
                if (!trackHelper.isAudioFile(itemPath)) {
                    hideEditMenuItems(menu);
                } else {
                    showEditMenuItems(menu);
                }
            }
        }
    }

    public void showEditMenuItems(final Menu menu) {
        menu.findItem(R.id.android_delete_tracks_from_sdcard).setVisible(true);
        menu.findItem(R.id.android_editmp3).setVisible(true);
    }

    public void hideEditMenuItems(final Menu menu) {
        menu.findItem(R.id.android_delete_tracks_from_sdcard).setVisible(false);
        menu.findItem(R.id.android_editmp3).setVisible(false);
    }

    /*
    go through the ticked files/folders and collect their media ids in selectedAudioIds,
    then show the playlist dialog for the current playlist type
     */
    private class LoadTracksTask extends AsyncTask<Object, Void, LoadResult> {

        /**
         * Selects the branch in onPostExecute. It stays false for add_to_playlist and is set true
         * only for the tag editor.
         */
        boolean openTagEditor;

        @Override
        protected void onPreExecute() {
            showMessage(context.getString(R.string.loading));
            super.onPreExecute();
        }

        @Override
        protected LoadResult doInBackground(final Object... params) {
            final int selectedCount = folderPaths.size();
            // The list is cleared first, so each run starts from the current ticks only.
            selectedAudioIds.clear();
            final LoadResult loadResult = new LoadResult();
            if (selectedCount != 0) {
                // The loop starts at 1 so the parent row is never collected, even when the header
                // check box has ticked it.
                for (int a = 1; a < selectedCount; a++) {
                    try {
                        if (folderAdapter.getCheckedStates().get(a) && folderPaths != null) {
                            final File file = new File(folderPaths.get(a));
                            file.toString();
                            DocumentFile documentFile;
                            documentFile = storageAccess.findDocumentFile(file, context);

                            // Ticked folders are collected recursively through collectAudioIds.
                            // Any other row is looked up by its row text, which for an audio row
                            // is a bare file name.
                            if (documentFile != null && documentFile.isDirectory()) {
                                collectAudioIds(documentFile);
                            } else {
                                final String audioId = trackHelper.getIdByFileName(context, folderPaths.get(a));

                                // Only rows that isAudioFile accepts and that resolve to a media
                                // id are added. Unmatched names add nothing.
                                if (trackHelper.isAudioFile(folderPaths.get(a)) && audioId != null) {
                                    selectedAudioIds.add(audioId);
                                }
                            }
                        }
                    } catch (final IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        loadResult.errorMessage = e.getMessage();
                    }
                }
            }

            return loadResult;
        }

        @Override
        protected void onPostExecute(final LoadResult loadResult) {
            // The tag editor path returns before the ticks are cleared, so the selection stays
            // visible after the editor opens.
            if (openTagEditor) {
                final Bundle bundle = new Bundle();
                bundle.putStringArrayList("audioIds", selectedAudioIds);

                final Id3TagEditorFragment mp3Fragment = new Id3TagEditorFragment();
                final FragmentManager fm = getSupportFragmentManager();
                // Any earlier "mp3Diag" fragment is removed first, so showing the new editor under
                // the same tag does not stack two of them.
                final Fragment prev = fm.findFragmentByTag("mp3Diag");
                final FragmentTransaction ft = fm.beginTransaction();
                if (prev != null) {
                    ft.remove(prev);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                mp3Fragment.setArguments(bundle);
                mp3Fragment.show(fm, "mp3Diag");
                super.onPostExecute(loadResult);
                return;
            }
            //set all back to false for all checked states
            folderAdapter.setAllChecked(false);

            // Playlist type falls back to m3u when the preference is unset. A value that matches
            // none of the three strings below opens no dialog.
            String currentPlaylist = preferences.getString(context.getString(R.string.set_playlist_pref_key), context.getString(R.string.m3u));

            if (currentPlaylist.equals(context.getString(R.string.poweramp))) {
                // For Poweramp the field itself is replaced, so the bundle below and the later
                // savePlaylist calls all use the resolved ids.
                final ArrayList<String> powerampAudioIds = powerampHelper.resolveTrackIdsFromNames(context, selectedAudioIds);
                selectedAudioIds = powerampAudioIds;
            }

            final Bundle bundle = new Bundle();
            bundle.putStringArrayList("audioIds", selectedAudioIds);
            bundle.putBoolean("show_check", true);

            //so we can choose a playlist to write to
            if (currentPlaylist.equals(context.getString(R.string.poweramp))) {
                // Each playlist type gets its own dialog class, all shown under the tag
                // "detailDiag" and given the same bundle with show_check set true.
                final PlaylistPickerDialog pickerDiag = new PlaylistPickerDialog();
                final FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().commit();
                pickerDiag.setArguments(bundle);
                pickerDiag.show(fm, "detailDiag");
            }
            if (currentPlaylist.equals(context.getString(R.string.android))) {
                final PlaylistsDialog playlistsDialog = new PlaylistsDialog();
                final FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().commit();
                playlistsDialog.setArguments(bundle);
                playlistsDialog.show(fm, "detailDiag");
            }
            if (currentPlaylist.equals(context.getString(R.string.m3u))) {
                final PlaylistPickerDialog2 pickerDiag2 = new PlaylistPickerDialog2();
                final FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().commit();
                pickerDiag2.setArguments(bundle);
                pickerDiag2.show(fm, "detailDiag");
            }

            super.onPostExecute(loadResult);
        }
    }

    /*
    collect all those audio ids for load(w)/load(m3u) operations
     */
    public void collectAudioIds(final DocumentFile folder) {
        // Depth-first walk that appends ids to selectedAudioIds as it finds them. It does not
        // clear the list, so ids from several ticked folders accumulate. A non-directory argument
        // adds nothing.
        if (folder.isDirectory()) {
            final DocumentFile files[] = folder.listFiles();
            if (files != null) {
                for (final DocumentFile file : files) {
                    if (file != null) {
                        if (file.isDirectory()) {
                            collectAudioIds(file);
                        } else {
                            final String fn = file.getName();
                            if (trackHelper.isAudioFile(file.getName())) {
                                // Lookup is by bare file name only, so the result depends on how
                                // getIdByFileName treats names that occur in more than one folder.
                                final String audioId = trackHelper.getIdByFileName(context, file.getName());
                                if (audioId != null) {
                                    selectedAudioIds.add(audioId);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Used before each save-folder dialog so a single ticked row can stand in for the folder to
     * save.
     */
    public void clearSingleSelection() {

        //check how many checkboxes are selected and get folder name of checked folder,
        // then clear
        try {
            if (hasTickedItems()) {
                // Only exactly one tick changes anything. Ticking ".../Music/Rock" sets
                // currentFolder to that path, and zero or several ticks leave it as the listed
                // folder. The new value lasts until the next listFolder call.
                if (Collections.frequency(folderAdapter.getCheckedStates(), true) == 1) {
                    final int position = folderAdapter.getCheckedStates().indexOf(true);
                    currentFolder = folderPaths.get(position);
                    folderAdapter.setAllChecked(false);
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    public void showAddFolderDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(context.getString(R.string.addfolder));

        final TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        final TextView title = dialog.findViewById(R.id.title);
        title.setText(context.getString(R.string.addfolder));
        commentText.setText(context.getString(R.string.addfoldermessage));
        final EditText input = dialog.findViewById(R.id.editText);

        final Button okbutton = dialog.findViewById(R.id.okbutton);
        okbutton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(final View v) {
                // With currentFolder "/storage/emulated/0/Music" and input "Rock", the target is
                // "/storage/emulated/0/Music/Rock" and the parent is "/storage/emulated/0/Music/".
                final String targetFolderPath = currentFolder + "/" + input.getText();
                final String parentPath = currentFolder + "/";
                // The whole path is tested, so a disallowed character in currentFolder rejects any
                // new name as well as one in the input.
                final boolean hasInvalidChars = hasInvalidChars(targetFolderPath);
                if (hasInvalidChars) {
                    showMessage(context.getString(R.string.invalidentry));
                    input.setText("");
                } else {
                    // Empty input creates nothing and shows no message. The dialog is still
                    // dismissed below, in every branch.
                    if (input.getText().length() > 0) {

                        final File targetFolder = new File(targetFolderPath);
                        final File parent = new File(parentPath);

                        if (!targetFolder.exists()) {
                            try {
                                final DocumentFile parentFolder = storageAccess.findDocumentFile(parent, context);
                                // The folder is created through the parent's DocumentFile. If that
                                // lookup returns null, the resulting exception is caught and the
                                // existence check below reports error_create_folder.
                                parentFolder.createDirectory(input.getText().toString());

                            } catch (final Exception e) {
                                e.printStackTrace();
                            }


                        }
                        // Success is judged by java.io.File on the full path, not by the
                        // createDirectory result. It relists currentFolder so the new folder
                        // appears in sorted order.
                        if (targetFolder.exists()) {
                            try {
                                folderAdapter.notifyDataSetChanged();
                                listFolder(currentFolder);

                            } catch (final IOException e) {
                                showMessage(e.getMessage().toString());
                                e.printStackTrace();
                            }
                        } else {
                            showMessage(context.getString(R.string.error_create_folder));
                        }

                    }
                }
                dialog.dismiss();
            }
        });

        final Button cancelbutton = dialog.findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public class LoadResult {

        /**
         * Set by doInBackground when a row index goes out of range, carrying that exception's
         * message.
         */
        public String errorMessage;

    }

    /**
     * Returns true when the string contains at least one character from invalidCharPattern
     * anywhere in it.
     */
    public boolean hasInvalidChars(final String testPath) {
        final Matcher m = invalidCharPattern.matcher(testPath);
        return m.find();
    }

    public void showDefaultMusicFolderDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.cancel_ok_simple);
        // The title shows the music folder read in onCreate, while the message shows the candidate
        // from currentFolder after clearSingleSelection.
        dialog.setTitle(musicFolder);
        final TextView title = dialog.findViewById(R.id.title);
        title.setText(musicFolder);
        final TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        clearSingleSelection();
        commentText.setText(context.getString(R.string.pref_music_folder_title) + "\n\r" + currentFolder);

        final Button okbutton = dialog.findViewById(R.id.okbutton);
        okbutton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(final View v) {

                // The whole path is saved, as get_Default_Path("music") and the settings read it.
                String newVal = currentFolder;
                // The musicFolder field is not updated here, so this activity keeps listing the
                // old folder from its music-folder menu items.
                preferences.edit()
                        .putString(context.getString(R.string.pref_local_music_folder), newVal)
                        .apply();

                dialog.dismiss();
            }
        });

        final Button cancelbutton = dialog.findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void showExportFolderDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.cancel_ok_simple);
        dialog.setTitle(context.getString(R.string.pref_export_folder_title));
        final TextView title = dialog.findViewById(R.id.title);
        title.setText(context.getString(R.string.pref_export_folder_title));
        final TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        // clearSingleSelection runs before the text is built, so the dialog shows and saves a
        // single ticked folder if there is one.
        clearSingleSelection();
        commentText.setText(context.getString(R.string.pref_export_folder_dialogTitle) + "\n\r" + currentFolder);

        final Button okbutton = dialog.findViewById(R.id.okbutton);
        okbutton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(final View v) {

                //save current folder as export folder
                preferences.edit()
                        .putString(context.getString(R.string.pref_ratings_export_folder), currentFolder)
                        .apply();

                dialog.dismiss();
            }
        });

        final Button cancelbutton = dialog.findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void showSmartqExportFolderDialog() {
        final Dialog dialog = new Dialog(context);
        // This layout variant gets only the dialog title and the message text. No title TextView
        // is looked up or set.
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(context.getString(R.string.pref_smartq_export_folder_title));
        final TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        clearSingleSelection();
        commentText.setText(context.getString(R.string.pref_smartq_export_folder_dialogTitle) + "\n\r" + currentFolder);

        final Button okbutton = dialog.findViewById(R.id.okbutton);
        okbutton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(final View v) {

                //save current folder as smartq export folder
                preferences.edit()
                        .putString(context.getString(R.string.pref_smartq_local_export_folder), currentFolder)
                        .apply();

                dialog.dismiss();
            }
        });

        final Button cancelbutton = dialog.findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Same flow as the other save-folder dialogs, writing currentFolder to the m3u export folder
     * preference.
     */
    public void showM3uExportFolderDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(context.getString(R.string.pref_m3u_export_folder_title));
        final TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        clearSingleSelection();
        commentText.setText(context.getString(R.string.pref_m3u_export_folder_dialogTitle) + "\n\r" + currentFolder);

        final Button okbutton = dialog.findViewById(R.id.okbutton);
        okbutton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(final View v) {

                //save current folder as m3u export folder
                preferences.edit()
                        .putString(context.getString(R.string.pref_m3u_export_folder), currentFolder)
                        .apply();

                dialog.dismiss();
            }
        });

        final Button cancelbutton = dialog.findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    //show delete tracks dialog
    private void showDeleteTracksDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.cancel_ok_simple);
        dialog.setTitle(context.getString(R.string.delete_tracks_from_sdcard));
        final TextView title = dialog.findViewById(R.id.title);
        title.setText(context.getString(R.string.delete_tracks_from_sdcard));

        final TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        commentText.setText(context.getString(R.string.sure));

        final Button okbutton = dialog.findViewById(R.id.okbutton);
        okbutton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(final View v) {
                // Row 0 is skipped, and each other ticked row's text is passed to getIdByPath. The
                // media store's own path for that id then decides which file is removed.
                final ArrayList<Boolean> checked = folderAdapter.getCheckedStates();
                String filePath;

                for (int a = 1; a < folderPaths.size(); a++) {
                    if (checked.get(a)) {
                        filePath = folderPaths.get(a);

                        final String audioId = trackHelper.getIdByPath(context, filePath);
                        final String pathToDelete = trackHelper.getFilePath(context, audioId);
                        int songId = 0;
                        try {
                            // A non-numeric or null id leaves songId at 0, and such rows are
                            // skipped below without a message.
                            songId = Integer.parseInt(audioId);
                        } catch (final NumberFormatException e) {
                            e.printStackTrace();
                        }

                        File file = null;
                        DocumentFile fileDocument = null;
                        try {
                            // If no path came back, the File constructor throws, file stays null,
                            // and the row is skipped.
                            file = new File(pathToDelete);
                            fileDocument = storageAccess.findDocumentFile(file, context);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                        if (file != null && file.exists()) {
                            if (songId != 0) {
                                try {
                                    if (fileDocument != null) {
                                        // Removal goes through the DocumentFile, and File.exists
                                        // afterwards confirms whether it worked. Only then is the
                                        // media store row deleted by id and a snackbar shown with
                                        // the path.
                                        fileDocument.delete();
                                    }
                                    if (file.exists()) {
                                        showMessage(context.getString(R.string.unable_to_delete_tracks_from_sdcard));
                                    } else {
                                        try {
                                            trackHelper.deleteSongById(context, songId);
                                            showMessage(context.getString(R.string.deleted) + "\n\r" + file.toString());
                                        } catch (final Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (final Exception e) {
                                    e.printStackTrace();

                                }
                            }
                        }
                    }
                }
                // Ticks are reset to the row count, but the rows themselves are not rebuilt.
                // Deleted names stay listed until listFolder runs again.
                folderAdapter.resetChecked(folderAdapter.getCount());

                folderAdapter.notifyDataSetChanged();


                dialog.dismiss();
            }
        });

        final Button cancelbutton = dialog.findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
