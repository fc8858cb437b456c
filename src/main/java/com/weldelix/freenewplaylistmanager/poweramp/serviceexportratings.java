/*
 * Exports track ratings from the player's library on the IntentService worker thread. onCreate
 * checks the installed player version once, then either posts a start notification or stops the
 * service. onHandleIntent queries all files and has the helper write the ratings into a new
 * document in the "ratings" default folder. Any error text is appended, with a timestamp, to a
 * second text file in that folder, and a finished notification follows. Every notification uses
 * the same numeric id, so each one replaces the one before.
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.libraries.NotificationHelper;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class serviceexportratings
extends IntentService
{
	private final PowerampLibraryHelper ratingsHelper = new PowerampLibraryHelper();
	private final PowerampVersionChecker versionChecker = new PowerampVersionChecker();
  private TimeUtils dateFormatter = new TimeUtils();
	private final StorageUtils documentHelper = new StorageUtils();
	private static final get_Default_Path pathHelper = new get_Default_Path();
	
	private OutputStreamWriter writer;
	private FileOutputStream outputStream;
  Context context;
	private File exportFile;
  
  NotificationCompat.Builder notificationBuilder;
  /**
   * Used as the channel id and, parsed to 123456, as the notification id.
   */
  private final String channelId= "123456";
  /**
   * Set once in onCreate and read by each onHandleIntent call.
   */
  boolean isPowerampReady = false;
  
  public serviceexportratings()
	{
		super("serviceexportratings");
  }
	
	public void showNotification(String message)
  {
    // From API 26 the builder comes from NotificationHelper; earlier releases build the
    // notification directly with NotificationCompat.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationHelper notificationHelper = new com.weldelix.freenewplaylistmanager.libraries.NotificationHelper(this);
      Notification.Builder builder = notificationHelper.buildNotification(message,"",
	      null, R.drawable.powerampzap, null);
      notificationHelper.getNotificationManager().notify(Integer.valueOf(channelId), builder.build());
    }
    else
    {
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // This branch relies on context, which is assigned only in onCreate.
      notificationBuilder = new NotificationCompat.Builder(context, channelId);
      notificationBuilder.setSmallIcon(R.drawable.powerampzap);
      notificationBuilder.setContentTitle(message);
      notificationBuilder.setAutoCancel(true);
      notificationManager.notify(Integer.valueOf(channelId), notificationBuilder.build());
    }
  }
  
  @Override
  public void onCreate()
  {
    context = this;
    // The check runs before super.onCreate, and showNotification below can use context because it
    // was assigned on the line before.
    isPowerampReady = versionChecker.isSupportedPowerampVersion(this);
    if (isPowerampReady)
    { // supported version, so the export can run
      showNotification(context.getString(R.string.powerampExportStarted));
    }
    else
    {
      // Poweramp missing or unsupported, so stop the service
      stopSelf();
    }
    super.onCreate();
  }
  
  @Override
	protected void onHandleIntent(Intent intent)
	{
    if (isPowerampReady) // only do this if poweramp is properly installed
    {
      Cursor cursor = ratingsHelper.queryAllFiles(context);
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          // If this folder does not exist, exportFile is not assigned here, so on a first run the
          // file_not_found branch is taken.
          String userDefinedDirectory = pathHelper.getDefaultPath(context, "ratings").toString();
          File stagingDirectory = new File(userDefinedDirectory);
          if (stagingDirectory.exists())
          {
	          // The folder must map to a storage-access DocumentFile; without one the export ends
	          // with an error notification.
	          DocumentFile externalFile = documentHelper.findDocumentFile(stagingDirectory, context);
	          if (externalFile != null)
	          {
		          // we are using SAF with external folder
		          externalFile.createFile("*/txt",
			          context.getString(R.string.poweramp_ratings_export_error));
		          exportFile = new File(userDefinedDirectory
			          + "/" + context.getString(R.string.poweramp_ratings_export_error));
	          }
	          else
	          {
		          showNotification(context.getString(R.string.error_create_file));
		          cursor.close();
		          return;
	          }
          }
          String exportFileName = context.getString(R.string.poweramp_ratings_export);
          if (exportFile != null)
          {
            try
            {
              outputStream = new FileOutputStream(exportFile);
              writer = new OutputStreamWriter(outputStream);

	            // The folder is looked up again because the earlier DocumentFile exists only
	            // inside the block above.
	            DocumentFile externalFile = documentHelper.findDocumentFile(stagingDirectory, context);
	            if (externalFile != null && externalFile.exists())
	            {
		            // an earlier export is replaced, not kept beside the new one under another name
		            DocumentFile earlierExport = externalFile.findFile(exportFileName);
		            if (earlierExport != null) earlierExport.delete();
		            // createFile returns null when it cannot create the document, and the exists
		            // check below then skips the export.
		            externalFile = externalFile.createFile("text/txt", exportFileName);
		            if (externalFile != null && externalFile.exists())
		            {
			            // A non-null return is taken as an error message and written to the text
			            // file, prefixed by the current time formatted by TimeUtils.
			            String queryReturn = ratingsHelper.exportRatings(context, cursor, externalFile);
			            long now = System.currentTimeMillis();
			            String date =  dateFormatter.formatDate(now);
			            if (queryReturn != null)
		              {
			              writer.append(date + " " + "Error ocurred :" + queryReturn);
		              }
		            }
	            }
				      else
				      {
					      // error no file to write to
					      String output = getString(R.string.error_create_file) + " " + exportFileName;
					      writer.append(output);
				      }
				      // The finally block closes writer again; closing an OutputStreamWriter that
				      // is already closed has no effect.
				      writer.close();
            }
            catch (IOException e)
            { // some system exception
              e.printStackTrace();
              // On an I/O failure the cursor is closed and the method returns, so no finished
              // notification is posted.
              cursor.close();
              showNotification(context.getString(R.string.error_create_file));
              return;
            }
            finally
            {
              try
              {
                if (writer != null) writer.close();
              }
              catch (IOException e)
              {
                e.printStackTrace();
              }
            }
          }
          else
          {
            showNotification(context.getString(R.string.file_not_found));
          }
        }
        // Every path that reaches here closes the cursor here; the early returns above close it
        // themselves.
        cursor.close();
      }
      // Posted even when the cursor was null or empty, in which case nothing was exported.
      showNotification(context.getString(R.string.powerampExportFinished));
    }
    else
    {
      // Poweramp missing or unsupported, so stop the service
      context.stopService(intent);
    }
	}
}
