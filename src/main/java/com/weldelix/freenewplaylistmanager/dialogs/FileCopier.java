/*
 * Copies the audio tracks whose MediaStore ids are passed to copyFiles into one destination
 * folder, and optionally deletes each original after it is copied. copyFiles stores the context,
 * destination and delete flag in fields, then starts CopyTask, which reads those fields from its
 * background thread. For each id the task looks up the file path through MediaStoreQueries. It
 * copies with StorageUtils when the destination lies under primary external storage, and through a
 * DocumentFile tree otherwise. A notification is posted when the task starts, and the same
 * notification id is reused for a completion notice that carries the last copy error.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.NotificationHelper;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Activity subclass used here mainly for runOnUiThread; the copying state lives in fields that
 * copyFiles sets before each run.
 */
public class FileCopier extends AppCompatActivity {

    /**
     * Holds the most recently started task; each call to copyFiles that has tracks replaces it.
     */
    public CopyTask copyTask;
    Context context;
    String destinationPath;
    boolean deleteOriginal;
    private final PlaylistManager playlistMethods = new PlaylistManager();
    MediaStoreQueries mediaMethods = new MediaStoreQueries();
    private final StorageUtils storageHelper = new StorageUtils();
    /**
     * Reset by copyFiles and written by CopyTask when posting a delete fails; copy errors go into
     * CopyResult instead.
     */
    private String errorMessage = null;


    /**
     * Copies the given file to the destination given in f_destinationPath
     */
    private String copyFile(Context context, String sourceFolder, String f_destinationPath, String f_displayName) {

        // Copies one file through the Storage Access Framework. Returns null on success, when any
        // argument is null, or when a file with the same name already exists at the destination,
        // in which case nothing is copied. Returns the exception message when the copy fails, and
        // the destination path followed by a permissions string when no DocumentFile can be found
        // for it.
        String mimeType = null;
        String errorMessage = null;
        if (f_displayName == null || f_destinationPath == null || sourceFolder == null) {
            return errorMessage;
        }
        DocumentFile destinationTree = storageHelper.findDocumentFile(new File(f_destinationPath), context);
        DocumentFile exists = null;

        // Takes the text after the last dot, so "song.mp3" gives "mp3" and the MIME type
        // "audio/mp3"; a name without a dot uses the whole name, because lastIndexOf returns -1
        // and the start index becomes 0.
        String extension = f_displayName.substring(
                f_displayName.lastIndexOf(".") + 1,
                f_displayName.length());

        if (destinationTree != null) {
            exists = destinationTree.findFile(f_displayName);
        }
        // Only creates and copies when the tree is reachable and no same-named file exists, so an
        // earlier copy is never overwritten.
        if (exists == null && destinationTree != null) {
        try {
            if (extension != null) {
                mimeType = "audio/" + extension;
            }
            DocumentFile songFile = destinationTree.createFile(mimeType, f_displayName);
            Uri uri = songFile.getUri();
            try (OutputStream output = context.getContentResolver().openOutputStream(uri);
                 InputStream input = new FileInputStream(sourceFolder + "/" + f_displayName )) {
            // Streams in 1024-byte chunks and writes only the count actually read, so the final
            // partial chunk is not padded.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            input.close();
            output.flush();
            output.close();
            }

       } catch (FileNotFoundException e) {
            errorMessage = e.getMessage();
        } catch (Exception e) {
            errorMessage = e.getMessage();

        }
        }
        // A missing tree is reported even though no exception occurred, so the caller sees an
        // error for an unreachable destination.
        return destinationTree == null ? f_destinationPath + context.getString(R.string.setpermissions_defaults) : errorMessage;

    }

    /**
     * Initiate copying the files (in tracks) to the destination (in path)
     */
    public String copyFiles(Context context, ArrayList<String> tracks, String path, Boolean deleteOriginalSongs) {
        // These fields must be set before CopyTask is constructed, because the task's
        // NotificationHelper field is built from context at construction time.
        this.context = context;
        this.destinationPath = path;
        this.deleteOriginal = deleteOriginalSongs;
        errorMessage = null;

        // An empty list starts no task and posts no notifications.
        if (tracks.size() > 0) {
            copyTask = new CopyTask();
            copyTask.execute(tracks);
        }
        // execute returns before the background work runs, so this is the value just reset above,
        // unless an earlier task has set it since; copy failures reach the user through the
        // completion notification.
        return errorMessage;
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute; errorMessage is overwritten by
     * each failing copy, so only the last error survives.
     */
    public class CopyResult {

        public String errorMessage;

    }

    /**
     *
     * Copies the files in files to the given destination
     *
     */
    private class CopyTask extends AsyncTask<ArrayList<String>,Void, FileCopier.CopyResult> {


        /**
         * Parsed with Integer.valueOf as the notification id, so the start and completion
         * notifications share one id and the second replaces the first.
         */
        final String channelId = "12345";
        NotificationHelper notificationHelper = new NotificationHelper(context);
        private final PlaylistManager playlistMethods = new PlaylistManager();


        @Override
        protected FileCopier.CopyResult doInBackground(ArrayList<String>... files) {
            ArrayList<String> tracks = files[0];

            FileCopier.CopyResult copyResult = new FileCopier.CopyResult();


            Cursor songCursor;
            for (int i = 0; i < tracks.size(); i++) {
                // Each entry in tracks is a MediaStore id; an id with no matching row is skipped
                // without recording an error.
                songCursor = mediaMethods.queryTrackById(context, tracks.get(i));
                if (songCursor != null && songCursor.moveToFirst()) {
                    int countSongs = songCursor.getCount();

                    songCursor.moveToFirst();
                    while (!songCursor.isAfterLast()) {

                        // Splits the DATA path at the last slash:
                        // "/storage/emulated/0/Music/a.mp3" gives songName "a.mp3" and folderName
                        // "/storage/emulated/0/Music/", with the trailing slash kept.
                        String songPath = songCursor.getString(songCursor.getColumnIndex(Media.DATA));
                        String songName = songPath.substring(
                                songPath.lastIndexOf("/") + 1,
                                songPath.length());
                        String folderName = songPath.substring(
                                0,
                                songPath.lastIndexOf("/")+1);
                        String dest = destinationPath;
                        File f_dest = new File(dest + "/" + songName);

                        String copyError;
                        // A plain substring test: a destination such as
                        // "/storage/emulated/0/Music" contains the external storage root and is
                        // copied as a File, while a path elsewhere, such as on removable storage,
                        // goes through the DocumentFile copy.
                        if (destinationPath.toString().contains(Environment.getExternalStorageDirectory().toString())) {
                                copyError = storageHelper.copyFile(folderName + "/" + songName, f_dest);
                             } else {

                            copyError = copyFile(context, folderName, destinationPath, songName);
                        }
                        if (copyError != null) {
                            copyResult.errorMessage = copyError;
                        }
                        // An error stops the remaining rows of this cursor only. The next track id
                        // still runs; a later success keeps the stored message.
                        if (copyError == null) {
                            if (deleteOriginal) {
                                File file = null;
                                try {
                                    // folderName already ends in a slash, so joining without a
                                    // separator rebuilds the original path.
                                    file = new File(folderName + songName);

                                    final File finalFile = file;
                                    // The delete is posted to the UI thread and runs later; the
                                    // copy loop does not wait for it, so its outcome is not
                                    // reflected in copyResult.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mediaMethods.deleteMediaFile(context, finalFile);
                                        }
                                    });
                                  } catch (Exception e) {
                                    e.printStackTrace();
                                    errorMessage = e.getMessage();

                                         }

                            }
                        } else {
                            // Moving to the last row and then calling moveToNext below leaves the
                            // cursor after the last row, which ends the while loop.
                            songCursor.moveToLast();
                        }
                        songCursor.moveToNext();

                    }
                }
                // Closed whether or not it had rows, once per track id.
                if (songCursor != null) {
                    songCursor.close();
                }
            }
            return copyResult;
        }


        @Override
        protected void onCancelled() {

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(FileCopier.CopyResult result) {

            // Android O and later build through NotificationHelper, with the error as expanded
            // text; older versions use NotificationCompat and show the error as content text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String title = context.getString(R.string.attention);
                String message = context.getString(R.string.copycompleted);
                // bigText holds the last error reported, or null when every copy succeeded.
                String bigText = result.errorMessage;
                Notification.Builder builder = notificationHelper.buildNotification(title, message, bigText, R.drawable.app_icon, null);
                        notificationHelper.getNotificationManager().notify(Integer.valueOf(channelId), builder.build());
             }  else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(context.getString(R.string.copycompleted))
                        .setContentText(result.errorMessage)
                        .setPriority(1)
                        .setAutoCancel(true);
                NotificationManagerCompat.from(context).notify(Integer.valueOf(channelId), builder.build());
           }

        }

        @Override
        protected void onPreExecute() {
            // Posts the "copy started" notice under the same id that onPostExecute later reuses,
            // so the completion notice replaces it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String title = context.getString(R.string.attention);
                String message = context.getString(R.string.copystarted);
                String bigText = null;
                Notification.Builder builder = notificationHelper.buildNotification(title, message, bigText, R.drawable.app_icon, null);
                  notificationHelper.getNotificationManager().notify(Integer.valueOf(channelId), builder.build());
            }
            else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "12345")
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(context.getString(R.string.copystarted))
                        .setAutoCancel(true)
                        .setPriority(1);
                NotificationManagerCompat.from(context).notify(Integer.valueOf(channelId), builder.build());
            }
            long startTime = SystemClock.elapsedRealtime();

            super.onPreExecute();

        }


    }

}
