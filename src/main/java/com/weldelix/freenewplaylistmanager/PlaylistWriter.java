/*
 * Writes one set of files to one or more m3u playlists on a background AsyncTask. createPlaylist
 * passes its arguments as an Object array, and doInBackground casts them back by position. The
 * type "new" writes a single file under the first name only. Any other type exports the same files
 * under every name in turn. The outcome is gathered in a CreateResult.
 */
package com.weldelix.freenewplaylistmanager;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;

public class PlaylistWriter extends AppCompatActivity {

    public CreateTask createTask;

    private final PlaylistManager playlistMethods = new PlaylistManager();


    public class CreateResult {
        public Context context;
        public String error;
        public String path;
    }

    /**
     * An empty name list starts no task; a null list throws NullPointerException on size().
     */
    public void createPlaylist(Context context, ArrayList playlistNames, ArrayList<String> allfiles, String playlistType) {
        if (playlistNames.size() != 0) {
            createTask = new CreateTask();
            createTask.execute(context, playlistNames, allfiles, playlistType);
        }
    }

    private class CreateTask extends AsyncTask<Object, Void, CreateResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected CreateResult doInBackground(Object... args) {
            Context context = (Context) args[0];
            ArrayList<String> playlistNames = (ArrayList<String>) args[1];
            ArrayList<String> allfiles = (ArrayList<String>) args[2];
            // playlistType must not be null, because the equals call below would throw.
            String playlistType = (String) args[3];

            CreateResult result = new CreateResult();
            result.error = null;
            result.context = context;

            final String newPlaylist = "new";

            if (playlistType.equals(newPlaylist)) {
                try {
                    result.path = playlistMethods.writeM3uFile(result.context, allfiles, playlistNames.get(0));
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error = e.toString();
                }
            } else {
                // error keeps the text of the last failure even when later exports succeed, so a
                // non-null error does not mean that the final export failed.
                for (int i = 0; i <= playlistNames.size() - 1; i++) {
                    try {
                        // path holds the last export's result. A failed export clears it and
                        // records the error.
                        result.path = playlistMethods.exportPlaylistM3u(result.context, allfiles, playlistNames.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error = e.toString();
                        result.path = null;
                    }
                    }
            }
            return result;
        }

        @Override
        protected void onPostExecute(CreateResult result) {
            super.onPostExecute(result);
            if (result.path != null) {
           }
        }

    }
}
