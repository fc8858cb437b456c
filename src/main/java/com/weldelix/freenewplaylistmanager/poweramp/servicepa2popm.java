/*
 * Copies the rating reported by mediaQuery for each library track into the rating tag of its audio
 * file, and runs as an IntentService that shows a status notification. onCreate must run first. It
 * checks the Poweramp version, creates a new log file through the Storage Access Framework in the
 * default m3u folder, posts a start notification and records the start time, or sets initFailed
 * when the folder or the log cannot be opened. onHandleIntent then walks the cursor from
 * queryAllFiles and resolves each row to a MediaStore path. It compares the rating stored in the
 * file's tag with the library rating and writes the tag with one of three writers, chosen by the
 * parsed file type. It appends per-file lines and a timed summary to the log and ends with a
 * notification that opens the log; onDestroy closes the writer.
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
import com.weldelix.freenewplaylistmanager.libraries.NotificationHelper;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.libraries.AudioTagHelper;
import com.weldelix.freenewplaylistmanager.libraries.AudioFileTags;
import com.weldelix.freenewplaylistmanager.libraries.Id3TagEditor;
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

public class servicepa2popm extends IntentService {


    private final String logTag = "servicepa2popm";

    /**
     * Reads and writes ratings for files whose parsed extension type is 1; its setLyrics call is
     * the write path for that type.
     */
    private final Id3TagEditor id3TagWriter = new Id3TagEditor();

    /**
     * Reads and writes ratings for files of extension type 2.
     */
    private final AudioFileTags audioTagWriter = new AudioFileTags();

    /**
     * Reads and writes ratings for files of extension type 3.
     */
    private final AudioTagHelper id3v2TagWriter = new AudioTagHelper();

    private final static get_Default_Path defaultPathHelper = new get_Default_Path();

    private final com.weldelix.freenewplaylistmanager.TimeUtils fileHelper = new com.weldelix.freenewplaylistmanager.TimeUtils();

    private NotificationHelper notificationHelper;

    /**
     * Serves as the channel id of the pre-O builder and, parsed with Integer.valueOf, as the
     * numeric notification id, so it must stay a numeric string or the parse throws
     * NumberFormatException.
     */
    private final String notificationId = "12345";

    /**
     * Set to this service in onCreate; all later string lookups and content-resolver calls go
     * through it.
     */
    Context context;

    /**
     * Assigned only in the pre-O branches of onCreate, so on Android O and later it stays null;
     * each use is either on a pre-O path or checked for null.
     */
    NotificationCompat.Builder notificationBuilder;

    /**
     * Taken at the end of a successful setup; the closing summary subtracts it to get the run
     * time.
     */
    long startTime;

    /**
     * Log path in the default folder. The text goes through the DocumentFile URI, while this File
     * is what the final notification shares through FileProvider.
     */
    File logFile;

    /**
     * Set when the log folder is not found or the log cannot be opened; onHandleIntent then does
     * no tag work and stops the service.
     */
    private boolean initFailed = false;

    /**
     * Holds the track being processed and is reset to null when that track throws.
     */
    private File currentFile = null;

    OutputStream logStream;

    /**
     * Wraps logStream; closing the writer also closes the stream, which is why onDestroy closes
     * only one of the two.
     */
    OutputStreamWriter logWriter;

    private final SelectionPreferenceActivity preferenceActivity = new SelectionPreferenceActivity();

    private final PowerampVersionChecker permissionChecker = new PowerampVersionChecker();

    private final PowerampLibraryHelper mediaQuery = new PowerampLibraryHelper();

    private final StorageUtils storageHelper = new StorageUtils();

    private final MediaStoreQueries pathResolver = new MediaStoreQueries();

    /**
     * Rounds through an exact BigDecimal of the double with HALF_UP, e.g. 1.508333 at scale 2
     * gives 1.51; a negative scale is rejected with IllegalArgumentException.
     */
    public static double roundToScale(double input, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException();
        }
        return new BigDecimal(input).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Sets the ongoing notification to "n Tracks of total". On O and later it builds a new
     * notification with NotificationHelper; before O it reuses the builder from onCreate. Both
     * post under the same parsed id, so the earlier notification is replaced rather than a new one
     * added.
     */
    private void updateProgressNotification(int currentTrack, int totalTracks) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder;

            final String title = context.getString(R.string.pa2PopTagupdateOngoing);
            final String text = currentTrack + " " + context.getString(R.string.Tracks) + " " +
                    context.getString(R.string.of) + " " + totalTracks;

            builder = notificationHelper.buildNotification(title, text, null,
                    R.drawable.powerampzap, null);

            final NotificationManager manager = notificationHelper.getNotificationManager();

            final int notificationId = Integer.valueOf(this.notificationId);

            manager.notify(notificationId, builder.build());

        } else {
            notificationBuilder.setContentTitle(context.getString(R.string.pa2PopTagupdateOngoing));

            notificationBuilder.setSmallIcon(R.drawable.powerampzap);

            notificationBuilder.setContentText(currentTrack + " " + context.getString(R.string.Tracks) + " " +
                    context.getString(R.string.of) + " " + totalTracks);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            final int id = Integer.valueOf(notificationId);

            notificationManager.notify(id, notificationBuilder.build());

        }
    }

    public servicepa2popm() {
        // IntentService needs a name for its worker thread; the class name is passed.
        super("servicepa2popm");

    }

    @Override
    public void onDestroy() {
        try {
            if (logWriter != null) {
                logWriter.close();
            } else if (logStream != null) {
                logStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // Must come first, because the rest of onCreate and all of onHandleIntent read context.
        context = this;

        // On an unsupported version nothing is set up, notificationHelper included; onHandleIntent
        // repeats the check and stops the service instead of using these fields.
        if (permissionChecker.isSupportedPowerampVersion(this)) {

            notificationHelper = new NotificationHelper(this);

            // The log goes in the default folder for "m3u" files, under the name in the
            // pa2PopmErrorLog string.
            String foldername = defaultPathHelper.getDefaultPath(context, "m3u").toString();

            String filename = context.getString(R.string.pa2PopmErrorLog);

            logFile = new File(foldername, filename);

            // Writing goes through the Storage Access Framework; a null folder means it is not
            // reachable, and the else branch reports that.
            DocumentFile documentFolder = storageHelper.findDocumentFile(logFile.getParentFile(), context);

            if (documentFolder != null) {

                // A log left by an earlier run is deleted so that each run starts a new file with
                // the same name.
                DocumentFile oldfile = documentFolder.findFile(filename);
                if (oldfile != null) {
                    oldfile.delete();
                }

                try {
                    DocumentFile newFile = documentFolder.createFile("text/.txt", filename);
                    // createFile gives null on failure; throwing here sends that case into the
                    // same initFailed handling as a failed stream open.
                    if (newFile == null) throw new IOException("Could not create log file");
                    logStream = context.getContentResolver().openOutputStream(newFile.getUri());
                    logWriter = new OutputStreamWriter(logStream);
                    // Also creates the plain File path that the final notification shares; an
                    // IOException here marks setup as failed even though the writer is already
                    // open.
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    initFailed = true;
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder builder;

                    final String title = context.getString(R.string.pa2PopTagupdateStarted);
                    final String text = "";

                    builder = notificationHelper.buildNotification(title, text, null,
                            R.drawable.powerampzap, null);

                    final NotificationManager manager = notificationHelper.getNotificationManager();

                    final int notificationId = Integer.valueOf(this.notificationId);
                    manager.notify(notificationId, builder.build());

                    // startForeground uses id 1, while the notify above uses the parsed
                    // notificationId, so these are two separate notification ids.
                    startForeground(1, builder.build());

                } else {
                    notificationBuilder = new NotificationCompat.Builder(context, notificationId);

                    notificationBuilder.setSmallIcon(R.drawable.powerampzap);

                    notificationBuilder.setContentTitle(context.getString(R.string.pa2PopTagupdateStarted));

                    notificationBuilder.setAutoCancel(true);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    final int id = Integer.valueOf(notificationId);

                    notificationManager.notify(id, notificationBuilder.build());

                }
                // The start time is recorded only on the branch where the folder was found.
                startTime = SystemClock.elapsedRealtime();
            } else {
                // Folder not reachable: an error notification is shown and setup is marked as
                // failed.
                String text = context.getString(R.string.error_write_folder);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder builder;

                    final String title = text;

                    builder = notificationHelper.buildNotification(title, "", null,
                            R.drawable.powerampzap, null);

                    final NotificationManager manager = notificationHelper.getNotificationManager();

                    final int notificationId = Integer.valueOf(this.notificationId);
                    manager.notify(notificationId, builder.build());

                    startForeground(1, builder.build());

                } else {
                    notificationBuilder = new NotificationCompat.Builder(context, notificationId);

                    notificationBuilder.setSmallIcon(R.drawable.powerampzap);

                    notificationBuilder.setContentTitle(text);

                    notificationBuilder.setAutoCancel(true);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    final int id = Integer.valueOf(notificationId);

                    notificationManager.notify(id, notificationBuilder.build());

                    // Before O the service stops itself here; on O and later it is in the
                    // foreground and depends on onHandleIntent seeing initFailed and stopping it.
                    stopSelf();
                }
                initFailed = true;
            }
        }
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A failed version check or setup sends control to the else branch, which stops the
        // service instead of processing tracks.
        if (permissionChecker.isSupportedPowerampVersion(context) && !initFailed) {
            Cursor cursor;
            int actualTrackNr = 0;
            int allTracks;
            // Each write or error overwrites this, and a successful write sets it back to null, so
            // at the end it holds only the last write result or exception text.
            String message = null;
            // Counts the tracks whose tag write returned null.
            int fschreiben = 0;

            cursor = mediaQuery.queryAllFiles(this);

            // A null or empty cursor skips the loop and goes straight to the summary, which then
            // reports 0 updated.
            if ((cursor != null) && cursor.moveToFirst()) {
                //  Define a fileNameColumn to read from
                int fileNameColumn =
                        cursor.getColumnIndex(mediaQuery.fileNameAlias);

                //  get count for the progress notification

                allTracks = cursor.getCount();

                cursor.moveToFirst();


                while (!cursor.isAfterLast()) {
                    //  Filename
                    final String fileEntry = cursor.getString(fileNameColumn);

                    // Two MediaStore lookups, file name to id and id to absolute path; a null path
                    // means the track is counted but left alone.
                    String id = pathResolver.getIdByFileName(context, fileEntry);
                    //  Resolve the file path from the id
                    String filePath = pathResolver.getFilePathFromId(context, id);

                    // Incremented before any check, so rows that are skipped or fail still move
                    // the progress count.
                    ++actualTrackNr;

                    try {
                        if (filePath != null) {
                            currentFile = new File(filePath);
                            //  Check if file still exists
                            if (currentFile.exists()) {
                                //  Get the actual power amp rating
                                final int powerampRating = mediaQuery.getRating(this, filePath);

                                // The play count is only used by the type 1 writer.
                                final int playedInPowerAmp = mediaQuery.getTimesPlayed(this, filePath);

                                //  Determine the file type of the track
                                int extension = mediaQuery.parseExtensionType(this, filePath);

                                // Each typed case reads the stored tag value, converts it with
                                // storedValueToRating and compares it with the library rating.
                                // Only on a difference does it convert back with
                                // ratingToStoredValue and write, so files already in sync are not
                                // rewritten. A null return from the write counts as success; with
                                // the filename-log preference on, the tag is read again and
                                // compared with the written value to log success or failure.
                                switch (extension) {
                                    case 1:
                                        int existingValue = 0;
                                        try {
                                            existingValue = id3TagWriter.getRating(currentFile);
                                            if (mediaQuery.storedValueToRating(existingValue) != powerampRating) {
                                                int ratingValue = mediaQuery.ratingToStoredValue(powerampRating);
                                                // Type 1 writes through setLyrics, passing the
                                                // dummy_email string, the converted rating value and
                                                // the play count.
                                                message = id3TagWriter.setLyrics(context, currentFile, this.context.getString(R.string.dummy_email), ratingValue, playedInPowerAmp);
                                                if (message == null) {
                                                    fschreiben = fschreiben + 1;
                                                    if (preferenceActivity.isShowFilenameInLog(this)) {
                                                        //  Check if the write process was successfull
                                                        if (id3TagWriter.getRating(currentFile) == ratingValue) {
                                                            logWriter.append(filePath + " " + context.getString(R.string.updated_success) + "\n\r");
                                                        } else {
                                                            logWriter.append("Failed to update " + filePath + "\n\r");
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (ID3Exception | OutOfMemoryError | EOFException ex) {
                                            // OutOfMemoryError is caught here together with
                                            // ID3Exception and EOFException, so one file cannot
                                            // end the loop; the message gets the path appended.
                                            message = ex.getMessage() + filePath;
                                            ex.printStackTrace();
                                        }
                                        break;
                                    case 2:
                                        try {
                                            int existingValueM4a = audioTagWriter.getRating(currentFile);
                                            if (mediaQuery.storedValueToRating(existingValueM4a) != powerampRating) {
                                                int ratingValue = mediaQuery.ratingToStoredValue(powerampRating);
                                                message = audioTagWriter.setRating(currentFile, ratingValue);
                                                if (message == null) {
                                                    fschreiben = fschreiben + 1;
                                                    if (preferenceActivity.isShowFilenameInLog(this)) {
                                                        //  Check if the write process was successfull
                                                        if (audioTagWriter.getRating(currentFile) == ratingValue) {
                                                            logWriter.append(filePath + " " + context.getString(R.string.updated_success) + "\n\r");
                                                        } else {
                                                            logWriter.append("Failed to update " + filePath + "\n\r");
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
                                            e.printStackTrace();
                                            // For types 2 and 3 the exception text becomes the
                                            // message but is not written to the log.
                                            message = e.toString();
                                        }
                                        break;
                                    case 3:
                                        try {
                                            int existingValueAudiotag = id3v2TagWriter.getRating(currentFile);
                                            if (mediaQuery.storedValueToRating(existingValueAudiotag) != powerampRating) {
                                                int ratingValue = mediaQuery.ratingToStoredValue(powerampRating);
                                                message = id3v2TagWriter.setRating(currentFile, ratingValue);

                                                if (message == null) {
                                                    fschreiben = fschreiben + 1;
                                                    if (preferenceActivity.isShowFilenameInLog(this)) {
                                                        //  Check if the write process was successfull
                                                        if (id3v2TagWriter.getRating(currentFile) == ratingValue) {
                                                            logWriter.append(filePath + " " + context.getString(R.string.updated_success) + "\n\r");
                                                        } else {
                                                            logWriter.append("Failed to update " + filePath + "\n\r");
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
                                            e.printStackTrace();
                                            message = e.toString();
                                        }
                                        break;
                                    default:
                                        try {
                                            // Unknown types are logged with a "!" prefix and no
                                            // tag is touched.
                                            logWriter.append("! " + filePath + " -  unknown filetype \n\r");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions the typed cases do not catch, such as a failed log append in
                        // case 1, are logged with the path, and the loop goes on to the next row.
                        e.printStackTrace();
                        message = e.toString();
                        try {
                            logWriter.append(filePath + "\n\r" + message + "\n\r");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        currentFile = null;
                    }

                    // Fires at tracks 100, 200 and so on; with 250 tracks it updates at 100 and
                    // 200, and a run of fewer than 100 tracks shows no progress at all.
                    if (Math.abs((actualTrackNr % 100)) == 0) {
                        updateProgressNotification(actualTrackNr, allTracks);
                    }
                    cursor.moveToNext();

                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // E.g. 90500 ms gives 90.5 s, which is 1.508 minutes and is logged as 1.51.
            long elapsetime = SystemClock.elapsedRealtime() - startTime;
            double elapsetimeSec = elapsetime / 1000.0;
            try {
                logWriter.append(context.getString(R.string.process_complete) + " " + context.getString(R.string.process) + " " +
                        roundToScale((elapsetimeSec / 60), 2) + " " + context.getString(R.string.minutes));
                // The count includes writes whose call returned null even if the re-read check
                // then logged them as failed, because fschreiben is increased before that check.
                logWriter.append("\n\r" + fschreiben + " " + context.getString(R.string.updated));
                // The writer is flushed so its buffered text reaches the log file. It is closed
                // together with its underlying stream in onDestroy.
                logWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // The final notification opens the log through this content URI, under the
                // authority made of the package name plus ".provider".
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", logFile);
                Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                // Limits the view intent to this app's own activities; read permission on the URI
                // goes with it.
                notificationIntent.setPackage(context.getPackageName());
                notificationIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setDataAndType(uri, "text/*");

                PendingIntent contentIntent;

                // The view intent opens the log file in an activity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    contentIntent = PendingIntent.getActivity(context, 0,
                            notificationIntent,
                            PendingIntent.FLAG_IMMUTABLE);
                } else {
                    contentIntent = PendingIntent.getActivity(context, 0,
                            notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder builder;

                    final String title = context.getString(R.string.pa2PopTagupdateFinished);
                    final String text = context.getString(R.string.log_file);

                    // The log path is passed as the third argument next to the pending intent.
                    builder = notificationHelper.buildNotification(title, text, logFile.toString(),
                            R.drawable.powerampzap, contentIntent);

                    builder.setContentIntent(contentIntent);

                    final NotificationManager manager = notificationHelper.getNotificationManager();

                    final int notificationId = Integer.valueOf(this.notificationId);
                    manager.notify(notificationId, builder.build());

                } else {
                    notificationBuilder.setContentIntent(contentIntent);

                    notificationBuilder.setContentText(context.getString(R.string.log_file));

                    notificationBuilder.setContentTitle(context.getString(R.string.pa2PopTagupdateFinished));

                    notificationBuilder.setSmallIcon(R.drawable.powerampzap);

                    notificationBuilder.setAutoCancel(true);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    final int id = Integer.valueOf(notificationId);

                    notificationManager.notify(id, notificationBuilder.build());

                }
            } catch (NumberFormatException e) {
                // Only NumberFormatException is handled, as thrown when notificationId is parsed;
                // the message is then marked critical.
                e.printStackTrace();
                message = context.getString(R.string.critical) + " " + e.getLocalizedMessage();
            }

            // Adds the last message as subtext; since notificationBuilder is only created before
            // O, this only happens on older releases.
            if ((message != null) && (notificationBuilder != null)) {

                notificationBuilder.setSubText(message);

                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(Integer.valueOf(notificationId), notificationBuilder.build());

            }
        } else {
            // Stops this service with the same intent that started it.
            context.stopService(intent);
        }
    }
}
