/*
 * Adds a list of file paths to a playlist on a background AsyncTask, sending them to Poweramp's
 * library, the Android media store or an m3u file according to a type string. savePlaylist packs
 * its arguments into an Object array, and doInBackground casts them back by position, so the order
 * context, name, files, type, path must stay the same in both. For Poweramp and Android the name
 * is a playlist id in text form.
 */
package com.weldelix.freenewplaylistmanager;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampVersionChecker;

import java.io.File;
import java.util.ArrayList;

public class PlaylistSaver extends AppCompatActivity {

    public SaveTask saveTask;
    private final PlaylistManager storageMethods = new PlaylistManager();
    SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    private final PowerampVersionChecker poweramp = new PowerampVersionChecker();
    private final StorageUtils m3uReader = new StorageUtils();
    private final MediaUris uriResolver = new MediaUris();
    private PowerampLibraryHelper powerampWriter = new PowerampLibraryHelper();

    private static final get_Default_Path pathProvider = new get_Default_Path();

    /**
     * Carries the outcome off the worker thread; error stays null unless the m3u branch caught an
     * exception.
     */
    public class SaveResult {
        public Context context;
        public String error;
        public String playlistName;
        public String playlistPath;
    }
    /**
     * A null name starts no task. Each call makes a fresh task, since an AsyncTask instance can be
     * executed only once.
     */
    public void savePlaylist(Context context,String playlistName, ArrayList<String> allfiles,String playlistType,String playlistPath) {
        if (playlistName != null) {
            saveTask = new PlaylistSaver.SaveTask();
            saveTask.execute(context,playlistName, allfiles, playlistType,playlistPath);
        }
    }
    private class SaveTask extends AsyncTask<Object, Void, SaveResult> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected SaveResult doInBackground(Object... args) {
            Context context = (Context) args[0];
            String playlistName = (String) args[1];
            ArrayList<String> allFiles = (ArrayList<String>) args[2];
            String playlistType = (String) args[3];
            String playlistPath = (String) args[4];
            PlaylistSaver.SaveResult result = new PlaylistSaver.SaveResult();
            result.error = null;
            result.playlistName = playlistName;
            result.context = context;
            String filePath;
            String extra = playlistPath;
            int fileListSize = allFiles.size();
            // A missing type means the Android media store.
            if (playlistType == null) {
                playlistType = context.getString(R.string.android);
            }
            // Poweramp entries are written only with a supported Poweramp version and no playlist
            // path. Each file goes at its list index, so the first file gets position 0.
            if (playlistType.equals(context.getString(R.string.poweramp)) && poweramp.isSupportedPowerampVersion(context) && extra == null) {
                for (int i = 0; i < fileListSize; i++) {
                    filePath = allFiles.get(i);
                    // Null paths are skipped, and so is playlist id 0. A name that is not a number
                    // throws NumberFormatException, which nothing in this method catches.
                    if (filePath != null && Long.parseLong(playlistName) != 0) {
                        powerampWriter.addPlaylistEntry(result.context, filePath, Long.parseLong(playlistName), i);
                    }
                }
            }
            if (playlistType.equals(context.getString(R.string.android))) {
                // Files are appended after the existing members: with 5 members already present
                // and 3 files, the positions are 5, 6 and 7.
                int position = storageMethods.getPlaylistMemberCount(result.context, Long.parseLong(playlistName
                ));
                Uri playlistUri = uriResolver.playlistMembersUri(Long.parseLong(playlistName));
               for (int i = 0; i < fileListSize; i++) {
                    filePath = allFiles.get(i);
                    // playlistPath ends up holding the value from the last file's insert.
                    result.playlistPath = storageMethods.insertPlaylistMember(result.context, filePath, Long.parseLong(playlistName), position + i,playlistUri);
               }
            }

            // If a file named playlistName is already in the default m3u folder, exportPlaylistM3u
            // is used, else writeM3uFile. Exceptions are caught and kept as text in result.error
            // instead of ending the task.
            if (playlistType.equals(context.getString(R.string.m3u)) || playlistType.equals("new")) {
                try {
                    File defaultPath = pathProvider.getDefaultPath(context, "m3u");
                    if (m3uReader.findDocumentFile(defaultPath, context).findFile(playlistName) != null) {
                        result.playlistPath = storageMethods.exportPlaylistM3u(result.context, allFiles, playlistName);
                    } else {
                        result.playlistPath = storageMethods.writeM3uFile(result.context, allFiles, playlistName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error = e.toString();
                }
            }
        return result;
        }
            @Override
            protected void onPostExecute(PlaylistSaver.SaveResult result) {
                super.onPostExecute(result);

            }

        }
    }
