/*
 * Browses an SMB network share as a list, lets the user tick folders and tracks, and either
 * appends the ticked tracks to a local m3u playlist or copies local versions of the share's tracks
 * back onto the share after updating their rating tags. Credentials come from encrypted
 * preferences through loadCredentials, resetShareBase builds the share root URL, and
 * refreshListing runs LoadFolderListTask, whose result rebuilds the parallel displayNames and
 * pathList lists and a fresh NetworkFolderAdapter. Row 0 of every listing is the current folder
 * itself and serves as the parent link, so clicks, back presses, tick collection and the
 * add-folder dialog all depend on that position. Playlist writing and copying run in AsyncTasks,
 * and both write through the shared playlistWriter field, which holds either the playlist writer
 * or the copy log writer. copyToNasFile is built in onPostCreate, after onCreate has set
 * m3uFolder.
 */
package com.weldelix.freenewplaylistmanager.folders;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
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
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.ProgressBarHelper;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.dialogs.ShareDetailsDialog;
import com.weldelix.freenewplaylistmanager.libraries.AudioFileTags;
import com.weldelix.freenewplaylistmanager.libraries.AudioTagHelper;
import com.weldelix.freenewplaylistmanager.libraries.Id3TagEditor;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.m3u.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.blinkenlights.jid3.ID3Exception;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

/**
 * Both listener interfaces call back into this class: onSettingsSaved from the share details
 * dialog reloads the share, and selectPlaylist from the playlist picker starts the playlist write.
 */
public class browseShareFolderActivity extends AppCompatActivity
        implements ShareDetailsDialog.ShareDetailsListener, PlaylistPickerDialog.PlaylistPickerListener {

    /**
     * Static, so it is shared by all instances; it is used only to find the local m3u folder in
     * onCreate.
     */
    private final static get_Default_Path pathHelper = new get_Default_Path();

    private String logTag = "browseShareFolderAct";
    private ListView listView;
    private NetworkFolderAdapter folderAdapter;

    /**
     * displayNames and pathList are parallel, so one index gives a row's label and its full smb
     * URL, and the adapter is built from displayNames alone. Both stay null until the first
     * listing arrives and are replaced by each later listing.
     */
    private List<String> displayNames = null;
    private List<String> pathList = null;

    /**
     * Local folder for playlists and for the copy log; onCreate sets it before onPostCreate reads
     * it.
     */
    private String m3uFolder = null;
    /**
     * Log file for copying to the share. The copy menu action creates or empties it, and each
     * CopyToShareTask appends to it.
     */
    private File copyToNasFile;
    private String defaultNasMusicFolder = null;

    private final Context context = this;
    private MediaStoreQueries mediaFileChecker = new MediaStoreQueries();
    private final PowerampLibraryHelper ratingHelper = new PowerampLibraryHelper();
    private final Id3TagEditor id3Helper = new Id3TagEditor();
    private final AudioFileTags tagHelper = new AudioFileTags();
    private final AudioTagHelper audioTagHelper = new AudioTagHelper();
    private final StorageUtils storageHelper = new StorageUtils();
    private ShareDetailsDialog shareDetailsDialog = new ShareDetailsDialog();
    private TimeUtils dateFormatter = new TimeUtils();
    private final ProgressBarHelper progressHelper = new ProgressBarHelper();
    private PlaylistManager pathResolver = new PlaylistManager();

    /**
     * Snapshot of ticked URLs that collectTicked takes just before a playlist write or a copy; the
     * background work reads this list, not the adapter's live ticks.
     */
    private ArrayList<String> tickedPaths = new ArrayList<>();

    /**
     * Filled from encrypted preferences by loadCredentials; they keep their earlier values if that
     * load returns early.
     */
    private String shareName;
    private String shareIp;
    private String userName;
    private String password;

    /**
     * baseUrl is the share root, and clicking the row whose URL equals it does nothing, so
     * navigation stops there. currentUrl is the folder that the next listing loads.
     */
    private String baseUrl;
    private String currentUrl;
    private String selectedPath;

    private FileOutputStream copyOutputFile;

    /**
     * Shared by WritePlaylistTask, where it writes the playlist, and CopyToShareTask, where it
     * writes the copy log; updateRating and copyFileAndLog append to whichever writer was assigned
     * last.
     */
    private OutputStreamWriter playlistWriter;
    private OutputStream playlistStream;

    private CheckBox selectAllBox;
    private View mainView;

    private SharedPreferences preferences;
    private String currentTheme;
    private String themeKey;

    private ProgressBar progressBar;

    private CopyToShareTask copyTask;
    private LoadFolderListTask loadFolderListTask;

    /**
     * Matches any single one of $ ^ & ( ) ; % # = + anywhere in a string; it is used to reject new
     * folder URLs.
     */
    private static Pattern invalidCharsPattern = Pattern.compile("[$^&();%#=\\+]");
    private WritePlaylistTask writePlaylistTask;

    /**
     * Runs after onCreate, so m3uFolder is already set here; string concatenation with a null
     * m3uFolder would give the path null/copytonas.txt.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        copyToNasFile = new File(m3uFolder + "/copytonas.txt");
    }

    /**
     * The order of steps matters: the theme overlay is applied before setContentView so inflated
     * views pick it up, and the first listing starts only after the list view, progress bar and
     * preferences are in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeKey = getString(R.string.currentTheme);

        // Get theme name
        preferences = getSharedPreferences(getString(R.string.preferences), 0);
        currentTheme = preferences.getString(themeKey, null);

        // On first run the default theme name is stored and read back, so currentTheme is not null
        // in the checks below. A stored name that matches none of the checks keeps the base theme.
        if (currentTheme == null) {
            preferences
                    .edit()
                    .putString(themeKey, context.getString(R.string.theme_default))
                    .apply();
            currentTheme = preferences.getString(themeKey, null);
        }

        if (currentTheme.equals(getString(R.string.theme_grey))) {
            getTheme().applyStyle(R.style.OverlayThemeGrey, true);
        }

        if (currentTheme.equals(getString(R.string.theme_purple))) {
            getTheme().applyStyle(R.style.OverlayThemePurple, true);
        }

        if (currentTheme.equals(getString(R.string.theme_blue))) {
            getTheme().applyStyle(R.style.OverlayThemeBlue, true);
        }

        if (currentTheme.equals(getString(R.string.theme_red))) {
            getTheme().applyStyle(R.style.OverlayThemeRed, true);
        }

        if (currentTheme.equals(getString(R.string.theme_green))) {
            getTheme().applyStyle(R.style.OverlayThemeGreen, true);
        }

        if (currentTheme.equals(getString(R.string.theme_lime))) {
            getTheme().applyStyle(R.style.OverlayThemeLime, true);
        }

        setContentView(R.layout.list_folders);

        listView = (ListView) findViewById(R.id.list);

        // The m3u folder path becomes a string here; copyToNasFile and WritePlaylistTask build
        // their paths from it.
        m3uFolder = pathHelper.getDefaultPath(this.context, "m3u").toString();
        this.defaultNasMusicFolder = preferences.getString(getString(R.string.pref_nas_music_folder), null);

        mainView = findViewById(R.id.main);


        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Set up toolbar as action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Any failure while enabling the up button is only printed, and the screen still loads.
        try {

            setSupportActionBar(toolbar);
            getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(true);
            getSupportActionBar()
                    .setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        selectAllBox = (CheckBox) mainView.findViewById(R.id.maincheckBox);

        // The select-all box ticks or clears every row through the adapter. It has no effect
        // before the first listing creates folderAdapter.
        if (selectAllBox != null) {

            selectAllBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            if (folderAdapter != null) folderAdapter.setAllChecked(isChecked);
                        }

                    });
        }

        // Allow network access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode
                .ThreadPolicy
                .Builder().permitAll().build();
        // This is set before resetShareBase because some SMB calls run on the main thread, such as
        // listFiles in LoadFolderListTask.onPostExecute and the folder creation in the add-folder
        // dialog.
        StrictMode.setThreadPolicy(policy);

        // Reset share base
        resetShareBase();

        // Set background
        if (preferences.getBoolean(getString(R.string.background_new_selected), false) == true) {
        }
        applyBackground();

        registerForContextMenu(listView);

        // Handle selections and navigate folder hierarchy
        listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // A row counts as a folder when its label is not a supported audio file
                        // name, and that includes the parent row at index 0. Clicking a track only
                        // sets the title.
                        String displayName = displayNames.get(position);

                        String clickedUrl = pathList.get(position);
                        setTitle(clickedUrl);

                        // Nothing to do when already at the share base
                        if (clickedUrl.equals(baseUrl)) {

                            return;
                        }

                        if (!mediaFileChecker.isSupportedAudioFile(displayName)) {
                            // Is folder
                            currentUrl = clickedUrl;

                            // Navigate to new folder
                            if (displayName.contains("./")) {
                                // Go to parent directory
                                if (currentUrl.endsWith("/")) {
                                    currentUrl = (pathList.get(position).substring(0, pathList.get(position).length() - 1));
                                    currentUrl = currentUrl.substring(0, currentUrl.lastIndexOf("/") + 1);
                                } else {
                                    // Without a trailing slash, the URL is only cut after its last
                                    // slash.
                                    currentUrl = currentUrl.substring(0, currentUrl.lastIndexOf("/") + 1);
                                }
                            }

                            // The listing runs asynchronously, so the reset and re-set below act
                            // on the old adapter; LoadFolderListTask later replaces it with a
                            // fresh one.
                            refreshListing();
                            folderAdapter.resetChecked(folderAdapter.getCount());
                            folderAdapter.notifyDataSetChanged();
                            listView.setAdapter(folderAdapter);
                        }
                    }

                });

        listView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int index, long id) {

                        selectedPath = "";
                        selectedPath = pathList.get(index);
                        // For a URL containing ./, the first three characters are dropped from
                        // selectedPath.
                        if (selectedPath.contains("./")) {
                            selectedPath = selectedPath.substring(3,
                                    selectedPath.length());
                        }

                        // Returning true marks the long press as handled, so the context menu
                        // registered on the list does not open.
                        folderAdapter.toggleChecked(index);
                        return true;
                    }
                });

        AdView mAdView = (AdView) findViewById(R.id.advert_view);

        if (mAdView != null) {

            // An ad is requested only when the layout has an ad view that is not GONE.
            if (mAdView.getVisibility() != View.GONE) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                mAdView.loadAd(adRequest);

            }
        }
    }

    /**
     * Result of the background tasks. WritePlaylistTask sets path and error, and CopyToShareTask
     * sets only errorMessage; for each task a null value in its own error field means success.
     */
    public class TaskResult {

        public String path;
        public String error;
        public String errorMessage;
    }

    /**
     * Appends the ticked tracks to a playlist in the local m3u folder. The write goes through a
     * DocumentFile and the content resolver rather than a plain file stream.
     */
    private class WritePlaylistTask extends AsyncTask<String, Void, TaskResult> {

        @Override
        protected void onPreExecute() {

            progressHelper.show(progressBar);

            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(String... params) {


            // params[0] is the bare playlist file name, which selectPlaylist has already stripped
            // of folders.
            String playlistName = params[0];

            TaskResult result = new TaskResult();
            result.path = playlistName;
            result.error = null;

            // With an empty tick snapshot, all work is skipped and the task reports none_found.
            if (tickedPaths.size() != 0) {

                // osPlaylistFile only has to be non-null for writePlaylistEntries, which checks it
                // before walking a folder.
                String osPlaylistPath = pathResolver.toSmbPlaylistName(playlistName);
                File osPlaylistFile = new File(osPlaylistPath);
                DocumentFile playlistDocumentFile = null;

                // Get a document file
                DocumentFile documentFolder = storageHelper.findDocumentFile(new File(m3uFolder), context);
                if (documentFolder != null) {
                    // An existing playlist is opened in mode wa, so new lines go after its current
                    // content.
                    playlistDocumentFile = documentFolder.findFile(playlistName);
                    if (playlistDocumentFile != null) {

                        // Playlist exists - append to it
                        try {
                            playlistStream = context.getContentResolver()
                                    .openOutputStream(
                                            playlistDocumentFile.getUri(),
                                            "wa");

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            result.error = e.toString();
                            return result;
                        }
                    } else {
                        // Create the playlist
                        try {

                            // A new playlist is created with this MIME string and opened in the
                            // default write mode.
                            playlistDocumentFile = documentFolder.createFile("text/.m3u", playlistName);
                            if (playlistDocumentFile.exists()) {

                                playlistStream = context.getContentResolver()
                                        .openOutputStream(
                                                playlistDocumentFile.getUri());
                            } else {

                                result.error = context.getString(R.string.error_create_file);
                                return result;
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            result.error = e.toString();
                            return result;
                        }
                    }
                } else {
                    // If there is no DocumentFile for the m3u folder, the error is set and nothing
                    // is written, because playlistDocumentFile is still null.
                    result.error = context.getString(R.string.error_create_file);
                }

                if (playlistDocumentFile != null) {

                    try {

                        // Write to playlist
                        if (playlistStream != null) {

                            playlistWriter = new OutputStreamWriter(playlistStream, Charset.forName("UTF-8").newEncoder());
                        }

                        // Each ticked URL is opened on the share. A folder is walked recursively,
                        // and a single file adds one line if its name is a supported audio file.
                        // Every line ends with CR LF.
                        for (int i = 0; i <= (tickedPaths.size() - 1); i++) {

                            String path = tickedPaths.get(i);

                            try {

                                SmbFile folder = openSmbFolder(path, createSmbAuth(userName, password));

                                if (folder != null) {

                                    if (folder.isDirectory()) {

                                        // Folder - recursive call to add items
                                        writePlaylistEntries(folder, osPlaylistFile, playlistDocumentFile);
                                    } else {

                                        if (folder.isFile()) {

                                            if (mediaFileChecker.isSupportedAudioFile(folder.getName())) {

                                                try {
                                                    playlistWriter.append(toPlaylistPath(path) + "\r\n");
                                                } catch (IOException e) {

                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                    }
                                }

                            } catch (SmbException e) {

                                // An SMB failure on one entry is recorded and the loop moves on to
                                // the next ticked URL, so the returned error is the last one that
                                // occurred.
                                result.error = e.getMessage();
                                e.printStackTrace();
                            }

                        }

                        // Closing the writer flushes its buffered encoded text into the stream;
                        // without this, the last lines could be lost.
                        playlistWriter.close();
                        playlistStream.close();

                    } catch (IOException e) {

                        e.printStackTrace();
                        result.error = e.getMessage();
                    }

                }
            } else {
                result.error = getString(R.string.none_found);
            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            progressHelper.hide(progressBar);

            // Any error, whatever its cause, shows the no_mp3 message, and the ticks are cleared
            // only on success.
            if (result.error == null) {

                showSnackbar(context.getString(R.string.tracks_added));
                folderAdapter.setAllChecked(false);
            } else {

                showSnackbar(context.getString(R.string.no_mp3));
            }
        }

    }

    /**
     * Copies one local file onto the share as a .tmp file, then moves it onto the target name and
     * logs the result to copyToNasFile. params[0] is the local path and params[1] is the smb URL
     * of the target.
     */
    private class CopyToShareTask extends AsyncTask<String, Void, TaskResult> {

        private OutputStreamWriter logWriter;
        private FileOutputStream logStream;

        @Override
        protected void onPreExecute() {

            progressHelper.show(progressBar);

            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(String... params) {

            String fileSource = params[0];
            File sourceFile = new File(fileSource);
            String fileTarget = params[1];

            TaskResult result = new TaskResult();

            // Open log and write rating to audio file
            if (copyToNasFile.exists()) {

                try {
                    copyOutputFile = new FileOutputStream(copyToNasFile, true);
                    playlistWriter = new OutputStreamWriter(copyOutputFile);
                    // These task fields keep the handles so that onPostExecute can write the error
                    // line and close this log, even if another task later reassigns
                    // playlistWriter.
                    logStream = copyOutputFile;
                    logWriter = playlistWriter;


                    // Update rating
                    updateRating(fileSource);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Check if source file exists
            if (sourceFile.exists() && sourceFile.isFile()) {

                SmbFile targetFile = null;

                try {

                    targetFile = new SmbFile(fileTarget, createSmbAuth(userName, password));
                } catch (MalformedURLException e) {

                    e.printStackTrace();
                    result.errorMessage = e.getMessage();
                    return result;
                }

                // Set temporary filename
                fileTarget = fileTarget.substring(0, fileTarget.lastIndexOf(".")) + ".tmp";

                SmbFile targetTempFile = null;
                try {

                    targetTempFile = new SmbFile(fileTarget, createSmbAuth(userName, password));
                    // A temp file left over from an earlier run is removed first, so the copy
                    // starts from an empty file.
                    if (targetTempFile.exists()) {
                        targetTempFile.delete();
                    }


                } catch (MalformedURLException | SmbException e) {

                    e.printStackTrace();
                    result.errorMessage = e.getMessage();
                    return result;
                }

                // Input from source
                FileInputStream fis = null;
                try {

                    fis = new FileInputStream(sourceFile);
                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                    result.errorMessage = e.getMessage();
                    return result;
                }

                // OutputStream for SMB-target

                SmbFileOutputStream fos = null;
                try {

                    fos = new SmbFileOutputStream(targetTempFile);
                } catch (SmbException | MalformedURLException
                        | UnknownHostException e) {

                    e.printStackTrace();
                    result.errorMessage = e.getMessage();
                    return result;
                }

                // Copies in 16 KiB blocks. read returns -1 at end of file, which ends the loop.
                byte[] data = new byte[16384];

                int i;

                try {

                    while ((i = fis.read(data, 0, data.length)) > 0) {

                        fos.write(data, 0, i);
                    }

                } catch (IOException e) {

                    e.printStackTrace();
                    result.errorMessage = e.getMessage();
                    return result;

                } finally {
                    // Both streams are closed before the rename. A close failure sets errorMessage
                    // and returns, even after a successful copy.
                    try {
                        fis.close();
                        fos.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                        result.errorMessage = e.getMessage();
                        return result;
                    }
                }

                // Update filenames
                try {

                    // The temp file must exist before the old target is removed, so a copy that
                    // produced nothing never deletes the target.
                    if (!targetTempFile.exists()) {

                        result.errorMessage = "Missing temporary file " + targetTempFile.getCanonicalPath().toString();
                        return result;

                    }

                    // The old target must be gone before renameTo moves the temp file onto its
                    // name. If waitUntilDeleted gives up, no rename happens, no error is set, and
                    // the .tmp file stays on the share.
                    if (waitUntilDeleted(targetFile)) {
                        if (!copyFileAndLog(targetTempFile, targetFile)) {
                            result.errorMessage = "Failed to rename " + targetTempFile.getCanonicalPath().toString();
                        }
                    }

                } catch (SmbException | InterruptedException e) {

                    e.printStackTrace();
                    result.errorMessage = e.getMessage();
                    return result;
                }

            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {

            // Hide
            progressHelper.hide(progressBar);

            // Handle result
            if (result.errorMessage != null) {

                try {

                    // The error line goes into this task's own log writer, and both log handles
                    // are then closed whatever the outcome.
                    if (logWriter != null) logWriter.append("ERROR : " + result.errorMessage + "\n");

                } catch (IOException e) {

                    e.printStackTrace();
                }

                showSnackbar(result.errorMessage);
            }

            // Close log file
            try {

                if (logWriter != null) logWriter.close();
                if (logStream != null) logStream.close();

            } catch (IOException e) {

                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.set_share_details, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch falls through to super.onOptionsItemSelected, and its result is what gets
        // returned.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.set_share_details:

                shareDetailsDialog.show(
                        getSupportFragmentManager(),
                        "shareDiag");
                break;

            case R.id.share_refresh:

                resetShareBase();

                break;

            case R.id.enumeRate:

                // copyTask holds only the most recently started copy task, so this check sees only
                // that one.
                if (copyTask != null && copyTask.getStatus() == AsyncTask.Status.RUNNING) {

                    // Notify busy copying

                    showSnackbar(getString(R.string.servicerunning));

                } else if (hasTickedItems()) {

                    // The ticks are snapshotted before the log is reset and the walk begins.
                    collectTicked(pathList);

                    // If the log exists, it is deleted and reopened in append mode, which
                    // recreates it empty; otherwise it is created. Either way, copy tasks start
                    // appending to an empty log.
                    if (copyToNasFile.exists()) {

                        try {
                            copyToNasFile.delete();
                            copyOutputFile = new FileOutputStream(copyToNasFile, true);
                            copyOutputFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    } else {

                        try {
                            copyToNasFile.createNewFile();
                            copyOutputFile = new FileOutputStream(copyToNasFile);
                            copyOutputFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            showSnackbar(e.getMessage());
                            break;
                        }
                    }

                    // Exactly one ticked entry is required. It is opened as an SMB folder and
                    // walked by copyTracksFrom.
                    if (tickedPaths.size() == 1) {
                        // The share is walked off the UI thread; each copy task is started on it.
                        new Thread(() -> copyTracksFrom(openSmbFolder(tickedPaths.get(0), createSmbAuth(userName, password)))).start();
                    } else {

                        showSnackbar(context.getString(R.string.onlyone));
                    }


                } else {

                    showSnackbar(context.getString(R.string.nothing_ticked));

                }
                // The box and the ticks are cleared whatever the outcome; a running walk already
                // has its own copy of the entries in tickedPaths.
                selectAllBox.setChecked(false);
                if (folderAdapter != null) folderAdapter.setAllChecked(false);

                break;

            case R.id.help:

                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(context.getString(R.string.smbshares_url))));

                break;

            case R.id.default_smbmusic_folder:

                // With exactly one tick, currentUrl becomes that row's URL; otherwise the folder
                // being browsed is what gets stored.
                useSingleTickedFolder();
                preferences.edit().putString(getString(R.string.pref_nas_music_folder), currentUrl).apply();

                showMessage(context.getString(R.string.information), context.getString(R.string.default_music_folder) + "\n\r" + currentUrl);

                selectAllBox.setChecked(false);
                if (folderAdapter != null) folderAdapter.setAllChecked(false);

                break;

            case R.id.add_to_playlist:

                // Show playlist picker
                if (hasTickedItems()) {

                    collectTicked(pathList);
                    PlaylistPickerDialog dialog = new PlaylistPickerDialog();
                    // The picker calls back into selectPlaylist, which starts WritePlaylistTask on
                    // the ticks collected just above.
                    dialog.show(getSupportFragmentManager().beginTransaction(), "sharediag");
                    folderAdapter.setAllChecked(false);
                }
                selectAllBox.setChecked(false);
                break;

            case R.id.addfolder:

                showAddFolderDialog();
                break;

            case R.id.set_playlist_default_folder:

                useSingleTickedFolder();

                preferences.edit().putString(getString(R.string.pref_nas_playlist_folder), currentUrl).apply();

                showMessage(context.getString(R.string.information), context.getString(R.string.default_playlist_folder_set) + "\n\r" + currentUrl);

                selectAllBox.setChecked(false);
                if (folderAdapter != null) folderAdapter.setAllChecked(false);

                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void resetShareBase() {

        loadCredentials();

        if (shareIp != null && shareName != null && shareIp.length() != 0) {
            currentUrl = "smb://" + shareIp + "/" + shareName + "/";
        } else {

            // No SMB-share configured
            currentUrl = "smb://";
        }

        baseUrl = currentUrl;
        selectedPath = currentUrl;

        // Refresh contents
        refreshListing();
    }

    private boolean waitUntilDeleted(SmbFile targetFile) throws SmbException, InterruptedException {

        int i = 1;
        int sleepInterval = 1;

        // Loops while targetFile.exists() holds. The sleep doubles each pass (1, 2, 4 … 512 ms), so it
        // gives up with false after ten passes, about 1023 ms in total. It returns true as soon as
        // the condition fails.
        while (targetFile.exists()) {
            // Each pass issues another delete. An SmbException from exists or delete is passed up
            // to the caller.
            targetFile.delete();

            System.gc();

            Thread.sleep(sleepInterval);
            sleepInterval *= 2;
            i++;

            if (i > 10) return false;
        }
        return true;
    }

    /**
     * Walks dir recursively. For each supported audio file, it looks up a local copy in the media
     * store by file name, and when one is found, a CopyToShareTask copies that local file over the
     * share file. This runs on a worker thread.
     */
    private void copyTracksFrom(SmbFile dir) {


        for (int i = 0; i <= (tickedPaths.size() - 1); i++) {
            try {

                // Check if we have a folder
                if (dir != null && dir.isDirectory()) {

                    SmbFile[] smbFiles = dir.listFiles();

                    for (SmbFile file : smbFiles) {

                        if (file != null) {

                            // We have a folder
                            if (file.isDirectory()) {

                                copyTracksFrom(file);

                            } else if (file.isFile() && mediaFileChecker.isSupportedAudioFile(file.getName())) {

                                // We have a file
                                String path = file.getCanonicalPath().toString();

                                // Get filename
                                String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                                String fileId = mediaFileChecker.getIdByFileName(context, fileName);
                                if (fileId != null) {

                                    path = mediaFileChecker.getFilePathFromId(context, fileId);

                                    // Start new copy task for this file
                                    final String localPath = path;
                                    // Each AsyncTask is created and executed on the UI thread.
                                    // With the default executor, the tasks run one after another,
                                    // and copyTask ends up pointing at the last one started.
                                    runOnUiThread(() -> {
                                    copyTask = new CopyToShareTask();
                                    copyTask.execute(localPath, file.getCanonicalPath().toString());
                                    });
                                }
                            }

                        }
                    }
                }

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

    }

    /**
     * Logs each copied file as "date written URL". The result is false when the rename fails; log
     * errors are only printed.
     */
    private boolean copyFileAndLog(SmbFile sourceFile, SmbFile targetFile) {

        try {

            // renameTo signals failure with an SmbException, which is the only path to a false
            // result.
            sourceFile.renameTo(targetFile);

            // Log for disk copy
            try {
                long time = System.currentTimeMillis();
                String date = dateFormatter.formatDate(time);

                // In a copy run, playlistWriter is the log writer that CopyToShareTask opened on
                // copyToNasFile.
                playlistWriter.append(date + " " + context.getString(R.string.written) + " " + targetFile.getCanonicalPath().toString() + "\n");

            } catch (IOException e) {

                e.printStackTrace();
            }

        } catch (SmbException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void showSnackbar(String message) {

        Snackbar.make(findViewById(android.R.id.content), message,
                Snackbar.LENGTH_LONG).show();
    }

    /**
     * Brings the rating tag of a local file in line with ratingHelper's rating. It reads the tag,
     * converts it, and only if the two differ writes the converted value back, re-reads it and
     * logs a mismatch. The file type from the media store picks the tag helper, and any other type
     * does nothing.
     */
    private void updateRating(String path) {

        File trackFile = new File(path);

        if (trackFile.exists()) {

            // Get id
            String fileId = mediaFileChecker.getIdByFileName(context, path);

            int rating = ratingHelper.getRating(this, path);
            int playCount = ratingHelper.getTimesPlayed(this, path);

            try {

                switch (mediaFileChecker.getFileTypeById(this, fileId)) {

                    case 1:

                        try {

                            int trackRating = id3Helper.getRating(trackFile);
                            // The comparison uses ratingHelper's rating scale, while the tag is
                            // written in the stored-value scale.
                            int convertedRating = ratingHelper.storedValueToRating(trackRating);

                            // Check if we already have this rating
                            if (convertedRating != rating) {

                                // Update tag
                                int toStore = ratingHelper.ratingToStoredValue(rating);
                                // The play count is passed along with the stored value. Only a
                                // null result leads to the read-back check.
                                String result = id3Helper.setLyrics(context, trackFile, context.getString(R.string.dummy_email), toStore, playCount);
                                if (result == null) {

                                    int ratingStored = id3Helper.getRating(trackFile);

                                    if (ratingStored != toStore) {
                                        playlistWriter.append("Failed to update rating " + path + "\n");
                                    }
                                }
                            }


                        } catch (ID3Exception | OutOfMemoryError | EOFException e) {

                            String info = e.getMessage() + path;
                            e.printStackTrace();

                        }
                        break;

                    case 2:

                        try {

                            int trackRating = tagHelper.getRating(trackFile);
                            int convertedRating = ratingHelper.storedValueToRating(trackRating);

                            // Check if we already have this rating
                            if (convertedRating != rating) {

                                // Update tag
                                int toStore = ratingHelper.ratingToStoredValue(rating);
                                String result = tagHelper.setRating(trackFile, toStore);
                                if (result == null) {

                                    int ratingStored = tagHelper.getRating(trackFile);

                                    if (ratingStored != toStore) {
                                        playlistWriter.append("Failed to update rating " + path + "\n");
                                    }
                                }
                            }

                        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {

                            e.printStackTrace();
                            String errorMessage = e.toString();
                        }

                        break;

                    case 3:

                        try {

                            int trackRating = audioTagHelper.getRating(trackFile);
                            int convertedRating = ratingHelper.storedValueToRating(trackRating);

                            // Check if we already have this rating
                            if (convertedRating != rating) {

                                // Update tag
                                int toStore = ratingHelper.ratingToStoredValue(rating);

                                String result = audioTagHelper.setRating(trackFile, toStore);

                                if (result == null) {

                                    int ratingStored = audioTagHelper.getRating(trackFile);

                                    if (ratingStored != toStore) {
                                        playlistWriter.append("Failed to update rating " + path + "\n");
                                    }
                                }
                            }
                        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {

                            String errorMessage = e.toString();
                            e.printStackTrace();
                        }

                        break;

                    default:

                        break;
                }


            } catch (Exception e) {

                String errorMessage = e.toString();
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns false before the first listing, when there is no adapter yet.
     */
    public boolean hasTickedItems() {

        if (folderAdapter != null) {

            return folderAdapter.getCheckedStates().contains(true);

        } else {
            return false;
        }
    }

    public String toPlaylistPath(String trackUrl) {

        // Replace share url with ../
        // Replace server url with ../
        // Remove smb: prefix

        if (preferences.getBoolean(getString(R.string.smbm3uNoShare_setting), false)) {

            trackUrl = trackUrl.replace("smb://" + shareIp + "/" + shareName + "/", "../");
            if (preferences.getBoolean(getString(R.string.smbossetting), false))
                trackUrl = trackUrl.replace("/", "\\");
            return trackUrl;
        } else {
            if (preferences.getBoolean(getString(R.string.smbm3uNassetting), false)) {

                trackUrl = trackUrl.replace("smb://" + shareIp + "/", "../");
                if (preferences.getBoolean(getString(R.string.smbossetting), false))
                    trackUrl = trackUrl.replace("/", "\\");
                return trackUrl;
            } else {
                if (preferences.getBoolean(getString(R.string.smbm3usetting), false)) {

                    trackUrl = trackUrl.replace("smb:", "");
                    if (preferences.getBoolean(getString(R.string.smbossetting), false))
                        trackUrl = trackUrl.replace("/", "\\");

                }
            }
        }

        // Replace server name or IP with another name or IP
        if (preferences.getBoolean(getString(R.string.servername_setting), false)) {

            // Get user specified server name or IP
            String preferredServerName = preferences.getString("servername", null);
            // This swap is reached only in smb:-stripped mode or when no mode is set, because both
            // relative modes return earlier. It replaces every occurrence of shareIp in the text.
            if (preferredServerName != null && preferredServerName.length() > 0) {

                trackUrl = trackUrl.replace(shareIp, preferredServerName);
            }

        }

        return trackUrl;
    }

    public void showAddFolderDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(context.getString(R.string.addfolder));

        // Set question text (configure textview)

        TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        commentText.setText(context.getString(R.string.addfoldermessage));

        final EditText folderInput = (EditText) dialog.findViewById(R.id.editText);

        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        // if OK button is clicked
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String targetPath = (pathList != null ? pathList.get(0) : currentUrl) + folderInput.getText().toString() + "/";

                // The check covers the whole URL, so a banned character anywhere rejects the entry
                // and clears the input.
                if (hasInvalidChars(targetPath)) {

                    showSnackbar(context.getString(R.string.invalidentry));
                    folderInput.setText("");

                } else {

                    if (folderInput.getText().length() > 0) {

                        SmbFile path = openSmbFolder(targetPath, createSmbAuth(userName, password));
                        if (path != null) {
                            try {
                                // An existing folder is left alone and not added again. A new one
                                // is appended to the end of both lists without re-sorting, and the
                                // ticks are reset to the new row count.
                                if (!path.exists()) {

                                    path.mkdir();

                                    pathList.add(targetPath);
                                    displayNames.add(folderInput.getText().toString() + "/");

                                    folderAdapter.resetChecked(folderAdapter.getCount());
                                    folderAdapter.notifyDataSetChanged();

                                    listView.setAdapter(folderAdapter);
                                }
                            } catch (SmbException e) {

                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Cleanup
                dialog.dismiss();
            }
        });
        // if Cancel button is clicked
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss dialog
                dialog.dismiss();
            }
        });

        // Now that the dialog is set up, it's time to show it
        dialog.show();
    }

    /**
     * Rebuilds tickedPaths from the adapter's tick states, so index 0, the parent row, never
     * enters the snapshot. Entries are stored through toString. The result is the snapshot size,
     * or 0 with an empty snapshot when localFolder is null.
     */
    public int collectTicked(List localFolder) {

        tickedPaths.clear();

        if (localFolder != null) {


            // Skip '../' entry
            for (int itemCount = 1; itemCount < localFolder.size(); itemCount++) {

                // Check ticked item
                if ((Boolean) folderAdapter.getCheckedStates().get(itemCount)) {
                    try {

                        tickedPaths.add(localFolder.get(itemCount).toString());
                    } catch (Exception e) {

                        e.printStackTrace();
                    }


                }
            }

            return tickedPaths.size();

        } else {
            return 0;
        }
    }

    // Method to create SMB credentials

    public NtlmPasswordAuthentication createSmbAuth(String userName, String password) {

        // A null or empty user name gives an authentication with all three fields null; otherwise
        // the user name and password are used with a null domain.
        if (userName == null || userName.length() == 0) {

            // No user name set
            // Anonymous login
            return new NtlmPasswordAuthentication(null, null, null);

        } else {

            // Authenticated login
            return new NtlmPasswordAuthentication(null, userName, password);
        }

    }

    /**
     * Reads the share, IP, user and password from the encrypted preferences file named by
     * R.string.encrypted_shared_prefs, with a master key that getOrCreate makes on first use. If
     * either the key or the preferences cannot be opened, it returns early and the four fields
     * keep their previous values.
     */
    public void loadCredentials() {

        // Instantiate shared preferences
        SharedPreferences encryptedPreferences = null;

        String storageKey = null;
        try {
            storageKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (storageKey == null) return;

        try {
            encryptedPreferences = EncryptedSharedPreferences.create(
                    getString(R.string.encrypted_shared_prefs),
                    storageKey,
                    this.context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (encryptedPreferences == null) return;

        shareName = encryptedPreferences.getString("share", null);
        shareIp = encryptedPreferences.getString("ip", null);

        userName = encryptedPreferences.getString("user", null);
        password = encryptedPreferences.getString("password", null);

    }


    /**
     * Returns null only for a malformed URL. The empty loop forces a listing, so an unreachable or
     * denied folder shows up here as a printed SmbException, but the SmbFile is still returned and
     * later calls on it fail again.
     */
    public SmbFile openSmbFolder(String remoteUrl, NtlmPasswordAuthentication smbAuth) {

        SmbFile folder = null;

        try {

            // Open SMB folder
            folder = new SmbFile(remoteUrl, smbAuth);

            // Enumerate folders and files
            for (SmbFile child : folder.listFiles()) {

            }

        } catch (MalformedURLException e) {

            e.printStackTrace();

        } catch (SmbException e) {

            e.printStackTrace();
        }

        return folder;
    }

    /**
     * Needs exactly one ticked row; then currentUrl becomes that row's URL and the ticks are
     * cleared. With none or several ticks, currentUrl keeps the folder being browsed.
     */
    public void useSingleTickedFolder() {

        try {

            // Only proceed if a single item is ticked
            if (hasTickedItems()) {
                if (Collections.frequency(folderAdapter.getCheckedStates(), true) == 1) {

                    int row = folderAdapter.getCheckedStates().indexOf(true);
                    currentUrl = pathList.get(row);
                    folderAdapter.setAllChecked(false);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public boolean hasInvalidChars(String s) {

        Matcher m = invalidCharsPattern.matcher(s);

        // find looks for a match anywhere in the string, so a single banned character is enough.
        return (m
                .find());

    }

    /**
     * Walks dir depth first and appends one line per audio file, in the share's listing order,
     * through the playlistWriter set up by WritePlaylistTask. playlistPath only has to be
     * non-null, and playlistDocumentFile is passed down unchanged.
     */
    public void writePlaylistEntries(SmbFile dir, File playlistPath, DocumentFile playlistDocumentFile) {

        if (playlistPath != null && dir != null) {
            try {

                SmbFile[] smbFiles = dir.listFiles();

                for (SmbFile file : smbFiles) {
                    if (file != null) {
                        if (file.isDirectory()) {

                            writePlaylistEntries(file, playlistPath, playlistDocumentFile);
                        } else {

                            // Here the check is isAudioFile on the full path, not
                            // isSupportedAudioFile on the name as in the listing and in
                            // WritePlaylistTask.
                            if (mediaFileChecker.isAudioFile(file.getCanonicalPath())) {

                                String path = toPlaylistPath(file.getCanonicalPath());

                                // Write to file
                                try {
                                    playlistWriter.append(path + "\r\n");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

    }

    public void showMessage(String title, String message) {

        Bundle args = new Bundle();

        // SimpleMessageDialog reads these two argument keys.
        args.putString("Title", title);
        args.putString("Message", message);

        FragmentManager manager = getSupportFragmentManager();
        SimpleMessageDialog dialog = new SimpleMessageDialog();

        dialog.setArguments(args);

        dialog.show(manager, "messageBox");
    }

    public void refreshListing() {

        // Listing needs both a non-empty IP and a non-empty share name. Otherwise the user gets
        // either a warning or the share details dialog, depending on shareDetailsDialog.isVisible().
        if (shareIp != null && shareName != null && shareIp.length() != 0 && shareName.length() != 0) {

            // Load files in that folder
            loadFolderListTask = new LoadFolderListTask();
            // The parameter order must match what LoadFolderListTask.doInBackground expects: user,
            // password, then URL.
            loadFolderListTask.execute(userName, password, currentUrl);
        } else {

            // No SMB-share configured
            if (shareDetailsDialog.isVisible()) {
                showMessage(context.getString(R.string.warning), context.getString(R.string.incomplete));
            } else {
                shareDetailsDialog.show(
                        getSupportFragmentManager(),
                        "Diag");
            }
        }
    }

    public void applyBackground() {


        RelativeLayout contents = (RelativeLayout) mainView.findViewById(R.id.mainlayout);

        if (preferences.getBoolean(getString(R.string.background_new_selected), false) == true) {

            // Set user selected background
            String stringValue = preferences.getString(context.getString(R.string.new_background_selected),
                    context.getString(R.string.background_colour_default));

            long colorValue;
            try {
                // The colour is stored as a decimal string. Parsing it as a long and casting to
                // int keeps the low 32 bits, so an ARGB value written unsigned, above
                // Integer.MAX_VALUE, still yields the matching int. An unparsable value gives 0.
                colorValue = Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
                colorValue = 0;
                e.printStackTrace();
            }

            int primaryColorValue = (int) colorValue;
            if (contents != null) contents.setBackgroundColor(primaryColorValue);


        } else {

            // Without a custom background, the shadow_left drawable is looked up by name;
            // getIdentifier returns 0 if no such resource exists.
            int resourceID = context.getResources().getIdentifier("shadow_left", "drawable", context.getPackageName());
            if (contents != null) contents.setBackgroundResource(resourceID);
        }

    }

    @Override
    public void selectPlaylist(String playlist) {

        // Take what's entered as a playlist name or path
        // Strip folder separators from path if present
        String playlistName = playlist.substring(playlist.lastIndexOf("/") + 1, playlist.length());

        // Append playlist
        writePlaylistTask = new WritePlaylistTask();
        writePlaylistTask
                .execute(playlistName);
    }

    /**
     * super is not called, so Back never closes the screen by itself. It clicks row 0, which moves
     * up one folder or does nothing at the share root. Any failure, such as having no adapter yet,
     * is only printed.
     */
    @Override
    public void onBackPressed() {

        // Navigate back by clicking the parent entry at the top of the list

        if (listView != null) {

            try {

                listView.performItemClick(
                        listView.getAdapter().getView(0, null, null),
                        0,
                        listView.getItemIdAtPosition(0));

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {

        // Only the default theme has its background applied again on resume.
        if (currentTheme.equals(getString(R.string.theme_default))) {
            applyBackground();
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
     * Opens the folder off the UI thread; onPostExecute then lists it on the UI thread and
     * rebuilds both row lists and the adapter.
     */
    private class LoadFolderListTask extends AsyncTask<String, Void, SmbFile> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressHelper.show(progressBar);
        }

        @Override
        protected SmbFile doInBackground(String... params) {

            String userName = params[0];
            String password = params[1];
            String path = params[2];

            NtlmPasswordAuthentication auth = createSmbAuth(userName, password);

            return openSmbFolder(path, auth);
        }

        @Override
        protected void onPostExecute(SmbFile folder) {

            progressHelper.hide(progressBar);

            // The lists are replaced before the connection check, so a failed load leaves them
            // empty while the old adapter still shows the old rows.
            displayNames = new ArrayList<String>();
            pathList = new ArrayList<String>();

            String fileName;
            try {

                // A null folder throws here and is reported as a connection error.
                fileName = folder.getName();

            } catch (Exception e) {
                e.printStackTrace();
                showSnackbar(context.getString(R.string.connection_error) + " " + shareIp + "/" + (folder != null ? folder.getName() : "")+"\n"+e.getMessage());

                e.printStackTrace();
                return;
            }

            if (fileName != null) {

                // The folder name ends in /, so rock/ becomes ./rock, the label that the click
                // handler treats as the parent row.
                if (fileName.endsWith("/")) {
                    fileName = fileName.substring(0, fileName.length() - 1);
                    fileName = "./" + fileName;
                }

                String parentPath = folder.getPath();

                try {

                    // Only readable folders and supported audio files get rows, and each row's URL
                    // is the folder path plus the child name.
                    for (SmbFile file : folder.listFiles()) {

                        if (file.isDirectory()) {

                            if (file.canRead()) {

                                pathList.add(folder.getPath() + file.getName());
                                displayNames.add(file.getName());
                            }
                        } else {

                            if (mediaFileChecker.isSupportedAudioFile(file.getName())) {

                                pathList.add(folder.getPath() + file.getName());
                                displayNames.add(file.getName());
                            }
                        }
                    }

                } catch (SmbException e) {

                    e.printStackTrace();
                    showSnackbar(context.getString(R.string.connection_error) + " " + shareIp + "/" + folder.getName()+"\n"+e.getMessage());
                }

                // Labels and URLs are sorted separately, each ignoring case.
                Collections.sort(displayNames, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareToIgnoreCase(rhs);
                    }
                });

                Collections.sort(pathList, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareToIgnoreCase(rhs);
                    }
                });

                // Row 0 is inserted after sorting: the current folder's own URL with the ./ label.
                pathList.add(0, parentPath);
                displayNames.add(0, fileName);
            }

            // Each listing gets a new adapter with every tick cleared.
            folderAdapter = new NetworkFolderAdapter(browseShareFolderActivity.this, displayNames);
            folderAdapter.resetChecked(folderAdapter.getCount());
            listView.setAdapter(folderAdapter);
        }

    }

    /**
     * Called when share details are saved: reloads the credentials and lists the new share root.
     */
    @Override
    public void onSettingsSaved() {

        resetShareBase();
    }

}
