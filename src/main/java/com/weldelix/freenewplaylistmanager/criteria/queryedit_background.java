/*
 * Re-runs every saved query playlist and rewrites the playlist it feeds, with no UI; the activity
 * finishes as soon as the work is started. onPostCreate chooses the usePoweramp branch or the
 * media store branch, lists the query files and reads each into SongData entries. It starts one
 * LoadTracksTask per file. Each task builds a query from its entries, runs it in the background,
 * deletes the old playlist of that name when rows match and collects the matching ids. On the main
 * thread it then creates the playlist by name, looks up its id and saves the ids into it.
 * usePoweramp, selectionArgs and selectionArgsArray are fields of the activity that all tasks
 * share.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.weldelix.freenewplaylistmanager.PlaylistSaver;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SongData;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistHelper;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampVersionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class queryedit_background extends AppCompatActivity {

    private final PlaylistSaver playlistHelper = new PlaylistSaver();


    private static final get_Default_Path DEFAULT_PATH_HELPER = new get_Default_Path();

    private File queryDir;
    /**
     * Set in onPostCreate before any task starts; every task reads it in both the background and
     * the main-thread steps.
     */
    private Boolean usePoweramp;
    private ArrayList<String> trackIds = new ArrayList<>();
    private ArrayList<String> playlistPaths = new ArrayList<>();
    /**
     * Overwritten by each task just before it runs its query.
     */
    private String selectionArgs;
    private String[] selectionArgsArray = null;
    private PlaylistHelper trackHelper = new PlaylistHelper();
    private final PowerampLibraryHelper poweampHelper = new PowerampLibraryHelper();
    private final PlaylistManager mediaStoreHelper = new PlaylistManager();
    private final PowerampVersionChecker poweampPlaylistHelper = new PowerampVersionChecker();
    private final MediaUris uriHelper = new MediaUris();
    private SharedPreferences preferences;


    /**
     * The last entry's genre becomes path and is used as the playlist name; a null path makes the
     * task do nothing. playlistId and playlistSource are filled only in onPostExecute.
     */
    public class ScanResult {
        public String path;
        public Long playlistId;
        public String playlistSource;
    }

    private LoadTracksTask loadTask;
    Context context = this;

    /**
     * True only for a non-null task in the RUNNING state; pending and finished tasks count as not
     * running.
     */
    public boolean isTaskRunning(AsyncTask task) {
        return null != task && task.getStatus() == AsyncTask.Status.RUNNING;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        preferences = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        // Falls back to the android format when no format is stored.
        String pref = preferences.getString(getString(R.string.set_playlist_pref_key), getString(R.string.android));

        // The usePoweramp branch needs both a supported version and the poweramp format
        // preference; anything else uses the media store.
        usePoweramp = poweampPlaylistHelper.isSupportedPowerampVersion(context) &&
                pref.equals(getString(R.string.poweramp));

        queryDir = DEFAULT_PATH_HELPER.getDefaultPath(context, "query");

        if (usePoweramp) {
            playlistPaths = trackHelper.listPlaylistFiles(context, getString(R.string.poweramp));
        } else {
            playlistPaths = trackHelper.listPlaylistFiles(context, getString(R.string.android));
        }



        List<SongData> trackData = new ArrayList<>();
        if (playlistPaths.size() > 0) {
            // Checked once before the loop, not for each file; each pass below replaces loadTask
            // with a new task.
            if (!isTaskRunning(loadTask)) {
                for (String playlistPath : playlistPaths) {
                    File playlistFile = new File(playlistPath);
                    trackData = trackHelper.readPlaylists(context, queryDir, playlistFile);

                    loadTask = new LoadTracksTask();
                    // AsyncTask.execute queues tasks on a serial executor, so the queries run one
                    // after another in file order.
                    loadTask.execute(trackData);
                }
            }
        }
        // Finishes right after starting the tasks; the tasks keep using this activity as their
        // context.
        finish();
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    private class LoadTracksTask extends AsyncTask<Object, Void, ScanResult> {
        // Each saved query collects its own ids, so one query's tracks never reach another's playlist.
        private final ArrayList<String> trackIds = new ArrayList<>();

        @Override
        protected ScanResult doInBackground(Object... params) {
            ScanResult scanResult = new ScanResult();

            // params[0] must be an ArrayList with at least one entry, because the last entry
            // supplies the playlist name.
            ArrayList<SongData> trackData = (ArrayList<SongData>) params[0];

            scanResult.path = trackData.get(trackData.size() - 1).getGenre();

            if (scanResult.path != null) {
                if (usePoweramp) {
                    // Filter arguments, WHERE clause, linked playlist and projection are all built
                    // from this file's entries.
                    selectionArgsArray = trackHelper.collectFilterArgs(context, trackData);
                    selectionArgs = trackHelper.buildWhereClause(context, trackData);
                    String linkedPlaylist = trackHelper.findLinkedPlaylist(trackData);
                    String[] selectionCols = trackHelper.getProjection(context);


                    Cursor cursor = poweampHelper.safeQuery(context, selectionCols, selectionArgs, selectionArgsArray, linkedPlaylist, poweampHelper.genresFilesUri);


                    if (cursor != null) {
                        if (cursor.moveToFirst()) {

                            // The old playlist is deleted only when the query matched at least one
                            // row. With no rows nothing is deleted, but onPostExecute still calls
                            // createPlaylist with the same name.
                            poweampHelper.deletePlaylist(context, scanResult.path);


                            int positionColumn = cursor.getColumnIndex(poweampHelper.fileIdColumn);
                            cursor.moveToFirst();
                            // Collect the track ids
                            while (!cursor.isAfterLast()) {
                                String fileId = cursor.getString(positionColumn);
                                // Rows with a null id are skipped, so the saved playlist can hold
                                // fewer ids than the query returned rows.
                                if (fileId != null) {
                                    trackIds.add(fileId);
                                }
                                cursor.moveToNext();
                            }
                            cursor.close();
                        }
                    }
                } else {
                    selectionArgsArray = trackHelper.collectFilterArgs(context, trackData);
                    selectionArgs = trackHelper.buildWhereClause(context, trackData);
                    String linkedPlaylist = trackHelper.findLinkedPlaylist(trackData);

                    String[] selectionCols = trackHelper.getProjection(context);
                    // The media store branch queries the audio media table and reads
                    // MediaStore.Audio.Media._ID instead of powerampHelper's file id column.
                    Uri audioMediaStoreUri = uriHelper.audioMediaUri();

                    Cursor cursor = mediaStoreHelper.queryResolver(context, selectionCols, selectionArgs, selectionArgsArray, linkedPlaylist, audioMediaStoreUri);


                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            mediaStoreHelper.deletePlaylistByName(context, scanResult.path);

                            int positionColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                            cursor.moveToFirst();
                            // Collect the track ids
                            while (!cursor.isAfterLast()) {
                                String fileId = cursor.getString(positionColumn);
                                if (fileId != null) {
                                    trackIds.add(fileId);
                                }
                                cursor.moveToNext();
                            }
                            cursor.close();
                        }
                    }
                }
            }
            return scanResult;
        }

        @Override
        protected void onPostExecute(ScanResult scanResult) {
            super.onPostExecute(scanResult);

            if (usePoweramp) {
                if (scanResult.path != null) {
                    poweampHelper.createPlaylist(context, scanResult.path);
                    scanResult.playlistId = poweampHelper.getPlaylistIdByName(context, scanResult.path);
                    scanResult.playlistSource = context.getString(R.string.poweramp);
                }
            } else {
                if (scanResult.path != null) {
                    mediaStoreHelper.createPlaylist(context, scanResult.path);
                    scanResult.playlistId = mediaStoreHelper.getPlaylistIdByName(context, scanResult.path);
                    scanResult.playlistSource = context.getString(R.string.android);
                }
            }

            if (scanResult.playlistId != null) {
                // The id is passed as a decimal string, together with this task's ids and the
                // source string set above.
                playlistHelper.savePlaylist(context, Long.toString(scanResult.playlistId), trackIds, scanResult.playlistSource, null);

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }
}
