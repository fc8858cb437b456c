/*
 * Copies the song ratings stored in audio file tags into the Poweramp library, one file at a time,
 * on the background thread that runs intent work. onCreate runs first: when the Poweramp version
 * check passes, it opens a fresh log file in the folder returned for "m3u", posts a start
 * notification and records the start time. onHandleIntent then walks every library row, resolves
 * it to a file path, reads the tag rating with one of three readers chosen by file type, and
 * writes it to Poweramp when the rating rules allow. Progress, the final summary and the tappable
 * log are all shown through one notification id, and per-file results and errors go to the shared
 * log writer.
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.core.content.FileProvider;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.libraries.AudioFileTags;
import com.weldelix.freenewplaylistmanager.libraries.AudioTagHelper;
import com.weldelix.freenewplaylistmanager.libraries.Id3TagEditor;
import com.weldelix.freenewplaylistmanager.libraries.NotificationHelper;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.blinkenlights.jid3.ID3Exception;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

/**
 * Fields set in onCreate (log stream, writer, builder, start time, error flag) are read later in
 * onHandleIntent, so onCreate must finish first for the work to run as written.
 */
public class servicepopm2pa extends IntentService{

    /**
     * Shared by all instances; it only supplies the folder that holds the log file.
     */
    private static final get_Default_Path defaultPath = new get_Default_Path();

    Context context;
    /**
     * Helper objects built once per service instance and reused for every file in the loop.
     */
    private final SelectionPreferenceActivity preferences= new SelectionPreferenceActivity();
    private final PowerampLibraryHelper powerampLibraryHelper= new PowerampLibraryHelper();
    private final PowerampVersionChecker powerampVersionChecker=new PowerampVersionChecker();
    private final Id3TagEditor mp3TagWriter= new Id3TagEditor();
    private final StorageUtils documentFileResolver= new StorageUtils();
    private final MediaStoreQueries pathResolver = new MediaStoreQueries();
    private final AudioFileTags mp4TagWriter= new AudioFileTags();
    private final AudioTagHelper audioFrameReader= new AudioTagHelper();
    private final TimeUtils timeUtils = new TimeUtils();
    private NotificationHelper notificationHelper;
    /**
     * Set to true in onCreate when the log cannot be opened or the folder is not writable;
     * onHandleIntent then skips all work and stops the service.
     */
    private boolean hasError;

    /**
     * Kept so the finished notification can show this path and share it through FileProvider.
     */
    private File logFile;
    private final String channelName="updateID3v2service";
    /**
     * Parsed to the int 54321 for every notify call, so the start, progress and finish
     * notifications replace one another instead of stacking.
     */
    private final String notificationId="54321";
    /**
     * Opened from the DocumentFile Uri in onCreate and closed, together with the writer, at the
     * end of onHandleIntent or when the cursor is empty.
     */
    OutputStream logStream;
    OutputStreamWriter logWriter;
    /**
     * Built only on the pre-O path of onCreate; the pre-O branches of the progress and finish
     * notifications reuse this same builder.
     */
    NotificationCompat.Builder notificationBuilder;
    private File currentFile=null;
    /**
     * elapsedRealtime milliseconds taken in onCreate; subtracted from the end time to get the run
     * duration written to the log.
     */
    long startTime;

    /**
     * Rounds through BigDecimal with HALF_UP, e.g. value 1.66666 with places 2 gives 1.67, and 2.5
     * stays 2.5; a negative places value throws IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }



    /**
     * The name passed to super names the worker thread; hasError starts false and only onCreate
     * can set it.
     */
    public servicepopm2pa() {
        super("updateID3v2service");
        this.hasError=false;
    }

    @Override
    public void onCreate() {
        // The service itself is the Context used for strings, content resolver and notifications.
        context=this;
        // Without a supported Poweramp version nothing is prepared, and onHandleIntent makes the
        // same check and stops the service.
        if (powerampVersionChecker.isSupportedPowerampVersion(this)) {
            notificationHelper = new NotificationHelper(this);
            // The log sits in the folder returned for "m3u", under the name from the
            // popm2paErrorlog string.
            String stdPath = defaultPath.getDefaultPath(context, "m3u").toString();
            String filename = context.getString(R.string.popm2paErrorlog);
            logFile = new File(stdPath, filename);
            // The parent folder is resolved to a DocumentFile so the log can be written through
            // the storage framework; null means the folder cannot be used, which is handled in the
            // else branch.
            DocumentFile pathToUse = documentFileResolver.findDocumentFile(logFile.getParentFile(), context);
            if (pathToUse != null) {
                // Any earlier log with the same name is deleted first, so each run writes one
                // fresh log of that name.
                DocumentFile documentFile = pathToUse.findFile(filename);
                if (documentFile != null) {
                    documentFile.delete();
                }
                try {
                    // A null result from createFile is turned into an IOException so it follows
                    // the same failure path as an error opening the stream.
                    documentFile = pathToUse.createFile("text/.txt", filename);
                    if (documentFile == null) throw new IOException("Could not create log file");
                    logStream = context.getContentResolver().openOutputStream(documentFile.getUri());
                    logWriter = new OutputStreamWriter(logStream);

                    logFile.createNewFile();
                } catch (IOException e) {
                    // Any failure here leaves the writer unusable, so the flag stops
                    // onHandleIntent from writing to it.
                    e.printStackTrace();
                    this.hasError=true;

                }


                // From Android O on, the helper builds the notification; below O, a
                // NotificationCompat builder is kept in a field for later updates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    String title = context.getString(R.string.Pop2paTagupdateStarted);
                    String body = "";
                    Notification.Builder nb = notificationHelper.buildNotification(title, body,
                            null, R.drawable.powerampzap, null);

                    notificationHelper.getNotificationManager().notify(Integer.valueOf(notificationId), nb.build());
                    // The service also enters the foreground, using id 1, which is separate from
                    // the 54321 id used for status updates.
                    startForeground(1, nb.build());
                } else {
                    // On this path the notificationId string "54321" is also given as the
                    // builder's channel id.
                    notificationBuilder = new NotificationCompat.Builder(context, notificationId);
                    notificationBuilder.setSmallIcon(R.drawable.powerampzap);
                    notificationBuilder.setContentTitle(context.getString(R.string.Pop2paTagupdateStarted));
                    notificationBuilder.setAutoCancel(true);
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.notify(Integer.valueOf(notificationId), notificationBuilder.build());

                }
                startTime = SystemClock.elapsedRealtime();
            }
            else
            {
                // The folder could not be resolved, so the user is shown the write-folder error
                // and the flag stops the work.
                String body = context.getString(R.string.error_write_folder);
                String title="";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                    // The error message is passed in the title slot, so it shows as the
                    // notification heading with an empty body.
                    Notification.Builder nb = notificationHelper.buildNotification(body, title,
                            null, R.drawable.powerampzap, null);


                    notificationHelper.getNotificationManager().notify(Integer.valueOf(notificationId), nb.build());
                    startForeground(1, nb.build());
                } else {
                    notificationBuilder = new NotificationCompat.Builder(context, notificationId);
                    notificationBuilder.setSmallIcon(R.drawable.powerampzap);
                    notificationBuilder.setContentTitle(body);

                    notificationBuilder.setAutoCancel(true);
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.notify(Integer.valueOf(notificationId),
                            notificationBuilder.build());
                    // Below O the service stops itself right away; on O and later it only posts
                    // the foreground notification here, and onHandleIntent later stops it because
                    // of the flag.
                    stopSelf();
                }
                this.hasError=true;

            }
            // Resets the start time after either branch, so the measured duration covers only the
            // time after setup.
            startTime = SystemClock.elapsedRealtime();

        }
        // The base onCreate is called last, after the fields above are set and before any intent
        // is handled.
        super.onCreate();
    }


    /**
     * Replaces the status notification with text like "2000 Tracks of 5400"; below O it relies on
     * notificationBuilder having been created in onCreate.
     */
    private void showProgressNotification(int numberDone, int allFiles){
        String title;
        String body;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            title = context.getString(R.string.pa2PopTagupdateOngoing);
            body = numberDone + " " + context.getString(R.string.Tracks) + " " + context.getString(R.string.of) + " " + allFiles;
            Notification.Builder nb = notificationHelper.buildNotification(title, body,
                    null, R.drawable.powerampzap, null);

            notificationHelper.getNotificationManager().notify(Integer.valueOf(notificationId), nb.build());
        } else {

            // Below O the same builder is updated in place, so the earlier settings such as
            // auto-cancel carry over.
            notificationBuilder.setContentTitle( context.getString(R.string.pa2PopTagupdateOngoing));
            notificationBuilder.setSmallIcon(R.drawable.powerampzap);

            notificationBuilder.setContentText(numberDone + " " + context.getString(R.string.Tracks) + " " + context.getString(R.string.of) + " " + allFiles);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(Integer.valueOf(notificationId), notificationBuilder.build());

        }
    }



    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (powerampVersionChecker.isSupportedPowerampVersion(this)) {
            if (!hasError) {


                // When this preference is on, every processed file gets a success or not-updated
                // line in the log; error lines are written either way.
                boolean showFilenames = preferences.isShowFilenameInLog(this);


                // One row per Poweramp library entry; a null or empty cursor goes to the else
                // branch, which only closes the log.
                Cursor cursor = powerampLibraryHelper.queryAllFiles(this);
                int errortype;
                if (cursor != null && cursor.moveToFirst()) {

                    // Only the file name column is read from each row; the real path is looked up
                    // in MediaStore below.
                    int fileNameIndex = cursor.getColumnIndex(powerampLibraryHelper.fileNameAlias);
                    int allSongs = cursor.getCount();
                    int rating;

                    int countSongs = 0;
                    int numberUpdated = 0;
                    String error = null;
                    int songRating;
                    String currenttitle;

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {

                        // Counted for every row, including rows skipped for having no path or no
                        // file, so progress matches the cursor count.
                        countSongs++;

                        currenttitle = cursor.getString(fileNameIndex);
                        // The file name is mapped to a MediaStore id and then to a path; if either
                        // lookup fails, the null path skips the row with no log line.
                        String fileId = pathResolver.getIdByFileName(context, currenttitle);
                        String filepath = pathResolver.getFilePath(context, fileId);

                        if (filepath != null) {
                            try {
                                currentFile = new File(filepath);
                                // Paths for files that no longer exist are skipped silently.
                                if (currentFile.exists()) {

                                    // Read again for each file; when it is true, Poweramp ratings
                                    // are replaced, otherwise only unrated entries are filled in.
                                    boolean overwrite = preferences.isUpdatePowerampFromPopm(this);
                                    try {
                                        // The returned code chooses the tag reader: 1 uses the ID3
                                        // editor, 2 and 3 use the other two readers, and any other
                                        // value is logged as an unknown file type.
                                        errortype = powerampLibraryHelper.parseExtensionType(this, filepath);
                                        switch (errortype) {
                                            case 1:
                                                try {
                                                    songRating = mp3TagWriter.getRating(currentFile);
                                                    // The raw tag value is converted to Poweramp's
                                                    // rating scale before it is compared with the
                                                    // library's current rating.
                                                    rating = powerampLibraryHelper.storedValueToRating(songRating);
                                                    int currentRating = powerampLibraryHelper.getRating(this, filepath);


                                                    // Writes only when the ratings differ and either
                                                    // overwrite is on or Poweramp shows 0; e.g. tag 4
                                                    // with library 0 is written, tag 4 with library 3 is
                                                    // written only with overwrite, and tag 4 with
                                                    // library 4 is logged as not updated.
                                                    if (rating != currentRating && (overwrite || currentRating == 0)) {
                                                        if (overwrite) {
                                                            error = powerampLibraryHelper.setFileRating(this, filepath, rating);

                                                        } else {
                                                            if (currentRating == 0) {
                                                                error = powerampLibraryHelper.setFileRating(this, filepath, rating);

                                                            }
                                                        }
                                                        // setFileRating returns null on success; a non-null
                                                        // string is kept in error and logged after the
                                                        // switch.
                                                        if (error == null) {

                                                            numberUpdated++;
                                                            if (showFilenames) {
                                                                logWriter.append(filepath + " " + context.getString(R.string.updated_success) + "\n\r");
                                                            }

                                                        }
                                                    } else {
                                                        if (showFilenames) {
                                                            logWriter.append(filepath + " " + context.getString(R.string.not_updated) + "\n\r");
                                                        }
                                                    }
                                                }
                                                catch (ID3Exception | OutOfMemoryError | EOFException e) {
                                                    // Out-of-memory and early end-of-file are caught as
                                                    // well as ID3 errors, so one bad file is logged and
                                                    // the loop goes on to the next.
                                                    error = e.getMessage() + filepath;
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case 2:
                                                try {
                                                    // Same rule and logging as case 1, but the rating
                                                    // comes from the second tag reader.
                                                    songRating = mp4TagWriter.getRating(currentFile);
                                                    rating = powerampLibraryHelper.storedValueToRating(songRating);
                                                    int currentRating = powerampLibraryHelper.getRating(this, filepath);


                                                    if (rating != currentRating && (overwrite || currentRating == 0)) {
                                                        if (overwrite) {
                                                            error = powerampLibraryHelper.setFileRating(this, filepath, rating);
                                                        } else {
                                                            if (currentRating == 0) {
                                                                error = powerampLibraryHelper.setFileRating(this, filepath, rating);
                                                            }
                                                        }
                                                        if (error == null) {
                                                            numberUpdated++;
                                                            if (showFilenames) {
                                                                logWriter.append(filepath + " " + context.getString(R.string.updated_success) + "\n\r");
                                                            }

                                                        }
                                                    } else {
                                                        if (showFilenames) {
                                                            logWriter.append(filepath + " " + context.getString(R.string.not_updated) + "\n\r");
                                                        }
                                                    }
                                                }
                                                catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
                                                    // The exception's class and message become the log
                                                    // text for this file.
                                                    error = e.toString();
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case 3:
                                                try {
                                                    // Same rule again, with the rating taken from the
                                                    // third reader.
                                                    songRating = audioFrameReader.getRating(currentFile);
                                                    rating = powerampLibraryHelper.storedValueToRating(songRating);
                                                    int currentRating = powerampLibraryHelper.getRating(this, filepath);


                                                    if (rating != currentRating && (overwrite || currentRating == 0)) {
                                                        if (overwrite) {
                                                            error = powerampLibraryHelper.setFileRating(this, filepath, rating);
                                                        } else {
                                                            if (currentRating == 0) {
                                                                error = powerampLibraryHelper.setFileRating(this, filepath, rating);
                                                            }
                                                        }
                                                        if (error == null) {
                                                            numberUpdated++;
                                                            if (showFilenames) {
                                                                logWriter.append(filepath + " " + context.getString(R.string.updated_success) + "\n\r");
                                                            }

                                                        }
                                                    } else {
                                                        if (showFilenames) {
                                                            logWriter.append(filepath + " " + context.getString(R.string.not_updated) + "\n\r");
                                                        }
                                                    }
                                                }
                                                catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
                                                    error = e.toString();
                                                    e.printStackTrace();
                                                }

                                                break;
                                            default:
                                                error = " unknown filetype ";
                                                break;
                                        }
                                        // Reset after logging so an error from this file is not
                                        // carried into the next iteration.
                                        if (error != null) {
                                            logWriter.append("! " + filepath + " - " + error + "\n\r");
                                            error = null;
                                        }
                                    } catch (Exception e) {
                                        // Catches any other failure while handling a file that
                                        // exists, logs it with the "! " prefix and goes on.
                                        error = e.toString();
                                        try {
                                            logWriter.append("! " + filepath + " - " + error + "\n\r");
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                        e.printStackTrace();
                                        error = null;
                                    }
                                }
                            } catch (Exception e) {
                                // Catches failures from creating or checking the File itself;
                                // currentFile is cleared, so no stale file is kept.
                                currentFile = null;
                                error = e.toString();
                                try {
                                    logWriter.append("! " + filepath + " - " + error + "\n\r");
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                e.printStackTrace();
                                error = null;

                            }
                        }
                        // refresh the progress notification every 1000 tracks
                        if (Math.abs(countSongs % 1000) == 0) {

                            // Fires at 1000, 2000 and so on; with 2500 rows it runs at 1000 and
                            // 2000, and the end of the run is shown by the finished notification.
                            showProgressNotification(countSongs, allSongs);
                        }
                        cursor.moveToNext();
                    }

                    // Closed before the summary is written; the loop no longer needs it.
                    cursor.close();
                    PendingIntent pendingIntent = null;
                    long endTime = SystemClock.elapsedRealtime();
                    // Duration in milliseconds since startTime; e.g. 90000 ms gives 90 s, logged
                    // as 1.5 minutes.
                    double elapsedMilliSeconds = endTime - startTime;
                    double elapsedSeconds = (elapsedMilliSeconds / 1000);


                    try {
                        // The summary gives the run time in minutes, rounded to two places, and
                        // the count of ratings written.
                        logWriter.append(getString(R.string.process_complete) + " " + context.getString(R.string.process) + " " + round(elapsedSeconds / 60, 2) + " " + context.getString(R.string.minutes));
                        logWriter.append("\n\r" + numberUpdated + " " + context.getString(R.string.updated));
                        // The writer is closed before the stream so buffered text is flushed into
                        // it first.
                        logWriter.close();
                        logStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // The authority must match the app's declared FileProvider, or
                        // getUriForFile throws.
                        String authority = getApplicationContext().getPackageName() + ".provider";
                        Uri uri = FileProvider.getUriForFile(this, authority, logFile);
                        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                        notificationIntent.setPackage(context.getPackageName());
                        // The viewer is given read access to the log Uri and started as a new
                        // task, since it is launched from a notification.
                        notificationIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        notificationIntent.setDataAndType(uri, "text/*");

                        // FLAG_IMMUTABLE exists from API 23 (M), so older versions fall back to
                        // FLAG_UPDATE_CURRENT.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                    } catch (Exception e) {
                        // If the Uri or PendingIntent cannot be built, pendingIntent stays null
                        // and the finished notification is still posted, with no tap action.
                        e.printStackTrace();
                    }


                    // Replaces the progress notification with a finished message that shows the
                    // log path and opens the log when tapped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String title = context.getString(R.string.Pop2paTagupdateFinished);
                        String body = context.getString(R.string.log_file);
                        Notification.Builder nb = notificationHelper.buildNotification(title, body,
                                logFile.toString(), R.drawable.powerampzap, pendingIntent);

                        notificationHelper.getNotificationManager().notify(Integer.valueOf(notificationId), nb.build());
                    } else {
                        // Below O the builder from onCreate is reused, with its title, text and
                        // tap action replaced.
                        notificationBuilder.setContentIntent(pendingIntent);
                        notificationBuilder.setContentText(context.getString(R.string.log_file));
                        notificationBuilder.setContentTitle(context.getString(R.string.Pop2paTagupdateFinished));
                        notificationBuilder.setSmallIcon(R.drawable.powerampzap);
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setSubText(logFile.toString());
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        mNotificationManager.notify(Integer.valueOf(notificationId), notificationBuilder.build());
                    }

                    // the compat builder only exists below Android O
                    if (error != null && notificationBuilder != null) {
                        notificationBuilder.setSubText(error);
                    }

                } else {
                    // An empty or missing library cursor ends the run with no notification update;
                    // the log is still closed so the stream is released.
                    if (cursor != null) {
                        cursor.close();
                    }
                    try {
                        logWriter.close();
                        logStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // Reached when onCreate flagged an error, so no files are read and the service is
                // stopped.
                context.stopService(workIntent);
            }
        }
        else{
            // The version check failed, so the service is stopped without touching the log or
            // notifications.
            context.stopService(workIntent);
        }
    }




}
