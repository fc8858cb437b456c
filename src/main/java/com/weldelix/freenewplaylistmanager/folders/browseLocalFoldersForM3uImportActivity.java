/*
 * Lets the user browse the local file system, listing readable subfolders and .m3u/.m3u8 files,
 * and import those files as playlists. loadFolder fills the parallel folderNames/folderPaths lists
 * that back the ListView, with row 0 always pointing to the parent folder. Tapping a folder
 * reloads the listing; tapping a playlist file, or choosing the add menu item with rows checked,
 * starts an ImportM3uTask. That task runs importM3u off the UI thread, which rebuilds a playlist
 * named after the file and writes a log. On completion it either posts a notification that opens
 * the log or shows the error in a snackbar.
 */
package com.weldelix.freenewplaylistmanager.folders;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.libraries.NotificationHelper;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampVersionChecker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class browseLocalFoldersForM3uImportActivity extends AppCompatActivity {
    /**
     * Serves both as the notification channel id and, parsed to the int 10, as the notification
     * id, so each finished import replaces the previous notification.
     */
    private final String notificationChannelId = "10";
    private final Context context = this;
    private final MediaStoreQueries trackFinder = new MediaStoreQueries();
    private final PlaylistManager playlistDatabase = new PlaylistManager();
    private final MediaUris mediaUriResolver = new MediaUris();
    private final PowerampVersionChecker powerampChecker = new PowerampVersionChecker();
    private final StorageUtils storageUtils = new StorageUtils();
    private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
    private String themePreferenceName = "ThemePref";
    private String folderBrowseTag = "brwsLclFldrsFrM3uImprt";
    private TimeUtils timeFormatter = new TimeUtils();
    /**
     * Display labels for the list rows, index-aligned with folderPaths; position 0 is the parent
     * entry added by loadFolder.
     */
    private List<String> folderNames = null;
    /**
     * Full paths for the list rows, looked up by the clicked position; position 0 holds the parent
     * folder, or "" at the root.
     */
    private List<String> folderPaths = null;
    private String currentPath;
    private PowerampLibraryHelper powerampLibraryHelper = new PowerampLibraryHelper();
    private CheckBox mainCheckBox;
    private SharedPreferences preferences;
    private String themeKey;
    private ListView listView;
    private String logFolderPath;
    private String logFileName;
    private FolderFilesAdapter folderAdapter;
    /**
     * Holds only the most recently started import, which is the one onDestroy can cancel.
     */
    private ImportM3uTask importTask;
    private ProgressBar progressBar;
    private NotificationHelper notificationHelper;
    NotificationCompat.Builder notificationBuilder;
    View mainView;

    private static final get_Default_Path defaultPath = new get_Default_Path();

    /**
     * Rebuilds both row lists for the given folder, updates the title and swaps in a fresh
     * adapter, so all selection state is reset on each navigation.
     */
    private void loadFolder(String path) throws IOException {
        final String folderPath = path;

        folderNames = new ArrayList<>();
        folderPaths = new ArrayList<>();
        String parentPath = "";
        String parentFolder = "";

        currentPath = path;
        this.setTitle(currentPath);

        File f = null;

        try {
            f = new File(folderPath);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (f != null) {
            if (f.exists()) {
                File[] filesAndDir = f.listFiles();
                if (!(folderPath.equals("/"))) {
                    // Label for the parent row, e.g. "../storage/emulated/0"; at "/" both parent
                    // values stay "" so tapping that row matches neither a folder nor a playlist.
                    parentPath = ".." + folderPath;
                    parentFolder = f.getParent();
                }

                if (filesAndDir != null) {
                    // The select-all box is hidden and only shown again once at least one playlist
                    // file is listed in this folder.
                    mainCheckBox.setVisibility(View.GONE);
                    for (int loop = 0; loop < filesAndDir.length; loop++) {
                        if (filesAndDir[loop].isDirectory()) {

                            // Unreadable subfolders are left out so a tap never tries to list a
                            // folder it cannot open.
                            if (filesAndDir[loop].canRead()) {
                                folderPaths.add(filesAndDir[loop].getPath());
                                folderNames.add(filesAndDir[loop].getName());
                            }
                        } else if ((filesAndDir[loop].getName().endsWith(".m3u")) || filesAndDir[loop].getName().endsWith(".m3u8")) {
                            mainCheckBox.setVisibility(View.VISIBLE);
                            folderPaths.add(filesAndDir[loop].getPath());
                            folderNames.add(filesAndDir[loop].getName());
                        }
                    }
                }
            }

            // Names and paths are sorted separately; since every path is the same folder prefix
            // plus the name, both sorts give the same order and the lists stay aligned.
            Collections.sort(folderNames, new Comparator<String>() {
                @Override
                public int compare(final String object1, final String object2) {
                    return object1.compareToIgnoreCase(object2);
                }
            });

            Collections.sort(folderPaths, new Comparator<String>() {
                @Override
                public int compare(final String object1, final String object2) {
                    return object1.compareToIgnoreCase(object2);
                }
            });

            // The parent entry is inserted after sorting so it always stays at position 0, which
            // the add-to-playlist loop skips by starting at 1.
            folderPaths.add(0, parentFolder);
            folderNames.add(0, parentPath);

            folderAdapter = new FolderFilesAdapter(this, folderNames);
            listView.setAdapter(folderAdapter);
            // The selection is sized to the full row count, parent row included, so adapter
            // positions match folderPaths indexes.
            folderAdapter.resetSelection(folderAdapter.getCount());
        }
    }

    private void showMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        themeKey = getString(R.string.currentTheme);
        preferences = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        String theme = preferences.getString(themeKey, getString(R.string.theme_default));

        // Overlays must be applied before setContentView so the inflated layout picks them up; a
        // stored value matching none of the known themes leaves the base theme unchanged.
        if (theme.equals(getString(R.string.theme_default))) {
            getTheme().applyStyle(R.style.OverlayThemeDefault, true);
        }
        if (theme.equals(getString(R.string.theme_grey))) {
            getTheme().applyStyle(R.style.OverlayThemeGrey, true);
        }
        if (theme.equals(getString(R.string.theme_purple))) {
            getTheme().applyStyle(R.style.OverlayThemePurple, true);
        }
        if (theme.equals(getString(R.string.theme_blue))) {
            getTheme().applyStyle(R.style.OverlayThemeBlue, true);
        }
        if (theme.equals(getString(R.string.theme_red))) {
            getTheme().applyStyle(R.style.OverlayThemeRed, true);
        }
        if (theme.equals(getString(R.string.theme_green))) {
            getTheme().applyStyle(R.style.OverlayThemeGreen, true);
        }
        if (theme.equals(getString(R.string.theme_lime))) {
            getTheme().applyStyle(R.style.OverlayThemeLime, true);
        }

        setContentView(R.layout.list_folders);

        mainView = findViewById(R.id.main);

        // The log location is fixed once here; importM3u writes to it and onPostExecute builds the
        // notification link from the same folder and name.
        logFolderPath = defaultPath.getDefaultPath(context, "m3u").toString();
        logFileName = context.getString(R.string.m3uImportLog);

        progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        try {
            setSupportActionBar(toolbar);
            // configure the support action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mainCheckBox = (CheckBox) findViewById(R.id.maincheckBox);
        mainCheckBox.setVisibility(View.GONE);
        // Checking or unchecking the header box sets every row to the same state.
        mainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (folderAdapter != null) {
                    folderAdapter.setAllChecked(isChecked);
                }
            }
        });

        listView = (ListView) findViewById(R.id.list);

        try {
            // Browsing starts at internal storage.
            loadFolder(StorageUtils.getInternalStoragePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {

                try {
                    File f = new File(folderPaths.get(position));

                    if (f.isDirectory()) {

                        if (f.canRead()) {
                            try {
                                loadFolder(folderPaths.get(position));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A file row only starts an import when its name ends in .m3u or .m3u8;
                        // other files are ignored.
                        currentPath = "";
                        currentPath = folderPaths.get(position);
                        // A path containing "./" loses its first three characters before the
                        // extension check.
                        if (currentPath.contains("./")) {
                            currentPath = currentPath.substring(3, currentPath.length());
                        }
                        //check to see if it is an m3u file
                        if (currentPath.endsWith(".m3u") || currentPath.endsWith(".m3u8")) {
                            importTask = new ImportM3uTask();
                            // AsyncTask.execute queues tasks on the default serial executor, so
                            // several imports run one after another.
                            importTask.execute(currentPath);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Returning true consumes the long press so it does not also fire the item click.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                return true;
            }
        });

        boolean newBackgroundSelected = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE).
                getBoolean(getString(R.string.background_new_selected), true);

        // The same background refresh runs again in onResume, so a change made in another screen
        // shows when returning.
        if (newBackgroundSelected) {
            refreshBackground();
        }

        AdView mAdView = (AdView) findViewById(R.id.advert_view);
        if (mAdView != null) {
            if (mAdView.getVisibility() != View.GONE) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.import_playlist_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Only a task that is still running is cancelled, with interruption allowed, and the user
        // is told it was stopped.
        if (importTask != null) {
            if (importTask.getStatus() == AsyncTask.Status.RUNNING) {
                importTask.cancel(true);
                showMessage(context.getString(R.string.process_killed));
            }
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                break;

            // Jumps to internal storage; if loading throws, the music folder from preferences, or
            // its default, is loaded instead.
            case R.id.internal_sdcard:

                String internalSDCardPath = "";

                internalSDCardPath = StorageUtils.getInternalStoragePath();

                try {
                    loadFolder(internalSDCardPath);
                } catch (IOException e) {
                    String defaultFolder = preferences.getString
                            (getString(R.string.pref_local_music_folder), getString(R.string.pref_music_folder_default));

                    try {
                        loadFolder(defaultFolder);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    e.printStackTrace();
                }

                break;

            // Uses the stored external card path, falling back to the detected SD card path when
            // none is stored; the break inside try skips the fallback on success.
            case R.id.sdcard:

                String externalSDCardPath = "";

                externalSDCardPath = preferences.getString(getString(R.string.pref_external_sdcard), StorageUtils.getSdCardPath(context));

                try {
                    loadFolder(externalSDCardPath);
                    break;
                } catch (IOException e) {
                    String defaultFolder = preferences.getString
                            (getString(R.string.pref_local_music_folder), getString(R.string.pref_music_folder_default));

                    try {
                        loadFolder(defaultFolder);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    e.printStackTrace();
                }

                break;

            // Starts one import task per checked playlist row; the loop begins at 1 so the parent
            // row is never imported.
            case R.id.add_to_playlist:

                if (hasCheckedItems()) {

                    String filePath = "";

                    for (int i = 1; i < folderAdapter.getCount(); i++) {
                        try {
                            if (folderAdapter.isChecked(i)) {

                                filePath = folderPaths.get(i);
                                if (filePath.endsWith(".m3u") || filePath.endsWith(".m3u8")) {
                                    importTask = new ImportM3uTask();
                                    importTask.execute(filePath);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // All rows and the header box are unchecked afterwards, whether or not anything
                // was imported.
                folderAdapter.setAllChecked(false);
                mainCheckBox.setChecked(false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        boolean newBackgroundSelected = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE).
                getBoolean(getString(R.string.background_new_selected), true);

        if (newBackgroundSelected) {
            refreshBackground();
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

    /**
     * True when at least one row's checked state is true; false before any folder has been loaded.
     */
    public boolean hasCheckedItems() {
        if (folderAdapter != null) {
            return folderAdapter.getCheckedStates().contains(true);
        }
        return false;
    }

    /**
     * Replaces any playlist with the same name by one built from the file's entries, logging each
     * matched or unmatched track and a summary line. Runs on the ImportM3uTask background thread
     * and reports failures by throwing IOException.
     */
    public void importM3u(String filePath) throws java.io.IOException {

        final File path;
        path = new File(logFolderPath);
        String filename = logFileName;
        String logPath = logFolderPath + "/" + logFileName;

        File file = new File(logPath);

        OutputStream out = null;
        OutputStreamWriter log = null;
        FileInputStream fis = null;

        DocumentFile pickedDir = null;
        DocumentFile logFile = null;

        // The log folder is resolved as a DocumentFile so the log can be written through the
        // content resolver.
        pickedDir = storageUtils.findDocumentFile(path, context);

        // When the log folder cannot be resolved as a DocumentFile, nothing is imported and the
        // task gets the error instead of reporting success.
        if (pickedDir != null && pickedDir.exists()) {
            // An existing log file is reused; otherwise a new one is created under the same name.
            logFile = pickedDir.findFile(filename);

            if (logFile == null) {
                logFile = pickedDir.createFile("text/txt", filename);
            }

            String rec = "";

            // If the folder does not exist as a plain File, the import stops with the create-file
            // error message, which the task shows.
            if (!path.exists()) {
                showMessage(context.getString(R.string.error_create_file));
                throw new IOException(context.getString(R.string.error_create_file));
            }

            try {
            out = getContentResolver().openOutputStream(logFile.getUri(), "w");

            log = new OutputStreamWriter(out);

            File playlistFile = new File(filePath);
            // A missing playlist file leaves the log empty and throws nothing, so the task still
            // takes the success path.
            if (playlistFile.exists()) {
                fis = new FileInputStream(playlistFile);

                BufferedReader buffRead = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

                long playlistId = 0;
                String playlistName = "";
                // The name is the text between the last "/" and the last "."; e.g.
                // "/sdcard/Music/smb_Road Trip.m3u" gives "smb_Road Trip", then "Road Trip" after
                // the prefix is removed.
                playlistName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                //remove smb_
                if (playlistName.startsWith("smb_")) {
                    playlistName = playlistName.substring(4, playlistName.length());
                }
                String playlistType = selectionPrefs.getPlaylistType(context);

                // The Poweramp library is used only when a supported Poweramp version is present
                // and the playlist type preference names Poweramp; otherwise the playlist database
                // is used.
                if (powerampChecker.isSupportedPowerampVersion(context) && playlistType.equals(getString(R.string.poweramp))) {
                    long lookupPlaylistId = powerampLibraryHelper.getPlaylistIdByName(context, playlistName);
                    // A lookup result of 0 is treated as no existing playlist; any existing one is
                    // deleted first so the import replaces rather than appends.
                    if (lookupPlaylistId != 0) {
                        powerampLibraryHelper.deletePlaylist(context, playlistName);
                    }
                    powerampLibraryHelper.createPlaylist(context, playlistName);
                    playlistId = powerampLibraryHelper.getPlaylistIdByName(context, playlistName);


                } else {
                    //get the playlist id
                    long lookupPlaylistId = playlistDatabase.lookupPlaylistId(context, playlistName);
                    if (lookupPlaylistId != 0) {
                        playlistDatabase.deletePlaylistByName(context, playlistName);
                    }

                    playlistDatabase.createPlaylist(context, playlistName);

                    playlistId = playlistDatabase.getPlaylistIdByName(context, playlistName);
                }


                String line = "";

                int tracksAdded = 0;
                // Extended-M3U directive and info lines (e.g. #EXTM3U, #EXTINF) are skipped;
                // remaining lines are only used when isAudioFile accepts them.
                while ((line = buffRead.readLine()) != null) {
                    if (line.startsWith("#EXT")) {
                        continue;
                    }

                    if (trackFinder.isAudioFile(line)) {
                        String newLine = line;
                        // Backslashes are turned into slashes so Windows-style entries work; e.g.
                        // "C:\Music\song.mp3" gives the file name "song.mp3".
                        newLine = newLine.replace("\\", "/");
                        String fileName = newLine.substring(newLine.lastIndexOf("/") + 1);

                        String trackId = "";

                        // Tracks are matched by file name alone, so the folder part of the entry
                        // is ignored.
                        trackId = trackFinder.getIdByFileName(context, fileName);

                        if (trackId != null) {

                            //check poweramp version
                            if (powerampChecker.isSupportedPowerampVersion(context) && playlistType.equals(getString(R.string.poweramp))) {
                                String audioId = powerampLibraryHelper.getTrackIdByFileName(context, fileName);

                                // tracksAdded is the play-order position and only grows on a
                                // match; with three entries where the second is unmatched, the
                                // matched ones get positions 0 and 1.
                                powerampLibraryHelper.addPlaylistEntry(context, audioId, playlistId, tracksAdded);

                            } else {
                                Uri playlistUri = mediaUriResolver.playlistMembersUri(playlistId);
                                playlistDatabase.insertPlaylistMember(context, trackId, playlistId, tracksAdded, playlistUri);
                            }
                            tracksAdded++;
                            rec = newLine + " " + "processed" + " " + "\n\r";
                            log.append(rec);
                        } else {
                            // An unmatched track logs the playlist path followed by the track name
                            // and the import error text.
                            String errorMsg = filePath;
                            String trackName = fileName;
                            log.append(errorMsg + "\r");
                            rec = trackName + " - " + context.getString(R.string.import_error) + "\n\r";
                            log.append(rec);
                        }
                    }
                }

                try {

                    // If set, the m3u_export preference is reset to false once an import has read
                    // its file.
                    if (preferences.getBoolean(getString(R.string.m3u_export), false)) {
                        preferences.edit().putBoolean(getString(R.string.m3u_export), false).apply();
                    }

                    long systemTime = System.currentTimeMillis();
                    String currentDate = timeFormatter.formatDate(systemTime);
                    // Summary line: formatted date, number of tracks added and the playlist name.
                    rec = currentDate + " " + tracksAdded + " - " + getString(R.string.tracks_added) + " " + playlistName + "\n\r";
                    log.append(rec);

                    buffRead.close();
                    log.close();
                    out.close();

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            } finally {
                // Each stream is closed again here, with errors ignored, so they are also released
                // when the import throws partway.
                if (log != null) {
                    try {
                        log.close();
                    } catch (IOException ignored) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            throw new IOException(context.getString(R.string.error_create_file));
        }
    }

    /**
     * Applies either the stored solid colour or the "shadow_left" drawable to the main layout,
     * depending on the background preference.
     */
    void refreshBackground() {

        RelativeLayout mainlayout = (RelativeLayout) mainView.findViewById(R.id.mainlayout);

        // This read defaults to false, while onCreate and onResume default the same key to true
        // before calling here.
        boolean solidColour = preferences.getBoolean(
                getString(R.string.background_new_selected), false);

        if (solidColour) {
            String selectedColour = preferences.getString(
                    getString(R.string.new_background_selected), getString(R.string.background_colour_default));
            //convert to long
            long newColour = 0;
            try {
                // The colour is stored as a decimal long; e.g. "4294901760" (0xFFFF0000) casts to
                // the int -65536, opaque red in ARGB. An unparsable value leaves 0, a fully
                // transparent colour.
                newColour = Long.parseLong(selectedColour);
            } catch (NumberFormatException n) {
                n.printStackTrace();
            }
            //convert back to int for color
            int backgroundColour = (int) newColour;
            if (mainlayout != null)
                mainlayout.setBackgroundColor(backgroundColour);
        } else {

            // getIdentifier returns 0 when no drawable has that name.
            int imageResource = context.getResources().getIdentifier("shadow_left", "drawable",
                    context.getPackageName());

            if (mainlayout != null)
                mainlayout.setBackgroundResource(imageResource);
        }
    }

    /**
     * Runs importM3u for one playlist path on a background thread and reports the outcome on the
     * UI thread.
     */
    private class ImportM3uTask extends AsyncTask<String, Void, ImportResult> {

        @Override
        protected ImportResult doInBackground(String... urls) {

            // Only the first argument is used; each call to execute imports a single file.
            String url = urls[0];

            ImportResult result = new ImportResult();
            result.error = null;
            // FileNotFoundException and UnsupportedEncodingException are both IOExceptions, so
            // every branch stores the message the same way; an exception with no message leaves
            // error null, which onPostExecute takes as success.
            try {
                result.path = url;
                importM3u(url);
            } catch (FileNotFoundException fnfe) {

                result.error = fnfe.getMessage();
                fnfe.printStackTrace();
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                result.error = ex.getMessage();

            } catch (IOException ioex) {
                ioex.printStackTrace();
                result.error = ioex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ImportResult result) {

            // On success, a notification is posted whose tap opens the log file in a text viewer.
            if (result.error == null) {

                String logPath = "";

                logPath = logFolderPath + "/" + logFileName;
                File file = new File(logPath);

                Uri uri = null;

                try {
                    // The FileProvider authority is the package name plus ".provider"; the read
                    // grant lets the viewer app open the content URI.
                    uri = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".provider", file);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "text/*");
                    int requestID = 0;

                    // From API 23 the PendingIntent is made immutable; below that
                    // FLAG_UPDATE_CURRENT is used.
                    PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            ? PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // From API 26 notifications need a channel, so the helper builds them; older
                    // devices use NotificationCompat, where the channel id has no effect.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        notificationHelper = new NotificationHelper(context);
                        Notification.Builder notificationBuilder = notificationHelper.buildNotification(context.getString(R.string.log_file), logPath, null, R.drawable.app_icon, pendingIntent);
                        notificationHelper.getNotificationManager().notify
                                (Integer.valueOf(notificationChannelId), notificationBuilder.build());
                    } else {
                        //resolve for devices <= APIlevel 25
                        notificationBuilder = new NotificationCompat.Builder(context, notificationChannelId);
                        notificationBuilder.setSmallIcon(R.drawable.app_icon);
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setContentIntent(pendingIntent);
                        notificationBuilder.setSubText(logPath);
                        notificationBuilder.setContentText(context.getString(R.string.log_file));

                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify
                                (Integer.valueOf(notificationChannelId), notificationBuilder.build());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                showMessage(result.error);
            }
            // Rows are unchecked after every import, successful or not.
            folderAdapter.setAllChecked(false);
            mainCheckBox.setChecked(false);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, telling the user the import
            // started.
            showMessage(context.getString(R.string.import_m3u_started));
            super.onPreExecute();
        }
    }

    /**
     * Outcome of one import: error is null on success and holds the exception message otherwise;
     * path is the playlist file that was imported.
     */
    public class ImportResult {
        public String error;
        public String path;
    }
}
