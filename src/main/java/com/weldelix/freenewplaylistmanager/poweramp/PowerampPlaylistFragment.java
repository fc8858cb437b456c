/*
 * Lists the playlists of the Poweramp library in a list or grid and runs bulk operations on them;
 * the query uses playlistDao's playlists URI with its id and name columns. A CursorQueryViewModel
 * built in onActivityCreated delivers each result to cursorObserver, which wraps it in a new
 * PowerampPlaylistAdapter and passes it to onCursorLoaded; every later refresh is another
 * updateQuery call with the fields built in onCreate. Taps, the row context menu and the options
 * menu set selectedId, selectedName, lastPosition or the adapter's tick flags, then start one of
 * the nested AsyncTasks, which read those fields and the lists filled by collectSelectedIds and
 * collectSelectedNames. Tasks report through the PlaylistFragmentListener host for progress and
 * the detail pane, and several set busy so onCursorLoaded leaves the list alone while they run.
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.dialogs.SdCardPermissionDialog;
import com.weldelix.freenewplaylistmanager.dialogs.SortOptionsDialog;
import com.weldelix.freenewplaylistmanager.folders.browseLocalFoldersActivity;
import com.weldelix.freenewplaylistmanager.libraries.AudioFileTags;
import com.weldelix.freenewplaylistmanager.libraries.AudioTagHelper;
import com.weldelix.freenewplaylistmanager.libraries.Id3TagEditor;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.libraries.NotificationHelper;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryFactory;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryViewModel;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
This Fragment displays Poweramp's internal playlists, either in list or grid form.
 */
public class PowerampPlaylistFragment extends Fragment {
    /**
     * Static target path of the latest export or import action; the menu handlers set it to the
     * m3u or ratings folder just before ensureStorageAccess checks it. Being static, it is shared
     * by every instance of this fragment.
     */
    public static File exportFile;
    /**
     * One path helper for all instances; getDefaultPath with "m3u" or "ratings" gives the folders
     * used by the exports, the rating log and the ratings import.
     */
    private static final get_Default_Path pathHelper = new get_Default_Path();
    private static int PLAYLIST_TIMEOUT_MS = 4000;
    /**
     * Request code given to the rating dialog as its target; onActivityResult matches it and
     * starts RatingTask with the returned star count.
     */
    private static int REQUEST_RATING = 5000;
    private static int REQUEST_TIMEOUT_MS = 5000;
    /**
     * Request code given to SortOptionsDialog as its target; onActivityResult reads the chosen
     * column and direction under it and starts SortTask.
     */
    private static int REQUEST_SORT = 500;
    /**
     * Serves both as the notification channel id and, through Integer.valueOf, as the notification
     * id, so it must stay a string of digits that fits in an int. Every notification here uses
     * this same id, so each one replaces the one before.
     */
    private final String defaultPlaylistKey = "12345";
    /**
     * Ids of the ticked playlists in cursor order, refilled by collectSelectedIds on the main
     * thread. DedupeTask and ShuffleTask read it on their own threads, the export loops and the
     * sort menu read it directly, and MergePlaylistsTask receives this same list as its argument.
     */
    ArrayList<Long> selectedIds = new ArrayList<>();
    /**
     * Names of the ticked playlists in cursor order, refilled by collectSelectedNames and read on
     * the background thread by DeletePlaylistsTask and Pa2AndroidTask.
     */
    ArrayList<String> selectedNames2 = new ArrayList<>();
    /**
     * Current adapter; cursorObserver replaces it on every query result and DeletePlaylistsTask
     * replaces it too, so code should read the field each time instead of holding on to an older
     * adapter.
     */
    private PowerampPlaylistAdapter adapter;
    /**
     * Id of the playlist that the row menu or a tap was last used on. A value of 0 makes
     * onContextItemSelected return false and makes RatingTask work on every file instead of one
     * playlist.
     */
    private long selectedId;
    /**
     * Name of that playlist, read from the cursor row. It is the context menu header, and the
     * rename, delete, reverse and tag update paths find the playlist again by this name.
     */
    private String selectedName;
    /**
     * File name of the rating log; RatingTask sets it before opening the writer and reads it again
     * in onPostExecute so the notification points at the same file.
     */
    private String logTitle;
    /**
     * Adapter position of the last long click, menu click or tap. The single-playlist dedupe and
     * shuffle tick only this row, and DeleteTask and ReverseTask toggle it again when they finish.
     */
    private int lastPosition;
    /**
     * Span count for the grid layout manager, recomputed by observeLayout from the measured width;
     * it is 1 in list mode and never falls below 1.
     */
    private int columnCount = 1;
    /**
     * Set in onAttach, onStart and onResume and cleared in onDetach and onDestroy; several task
     * callbacks check it before showing a snackbar.
     */
    boolean attached;
    /**
     * Result of the version check made once in onCreate; the queue, reverse, tag update, rating
     * and ratings export paths test it before using the library.
     */
    boolean powerampInstalled;
    /**
     * Holds whether the move radio button was checked when the copy/move dialog was confirmed; it
     * is handed to listener.exportToFolder together with the chosen folder.
     */
    private Boolean copyMode = false;
    private final SelectionPreferenceActivity preferencesHelper = new SelectionPreferenceActivity();
    private final PowerampVersionChecker powerampChecker = new PowerampVersionChecker();
    private final PowerampLibraryHelper playlistDao = new PowerampLibraryHelper();
    private final PlaylistManager playlistHelper = new PlaylistManager();
    /**
     * Buttons of the copy/move dialog only; the other dialogs keep their buttons in local
     * variables.
     */
    private Button okButton;
    private Button cancelButton;
    /**
     * Row click callbacks, assigned in onViewCreated and passed into every adapter that
     * cursorObserver or DeletePlaylistsTask builds after that.
     */
    private PowerampPlaylistAdapter.OnPlaylistActionListener adapterListener;
    private final MediaStoreQueries pathResolver = new MediaStoreQueries();
    private final Id3TagEditor libraryHelper = new Id3TagEditor();
    private final AudioFileTags menuHelper = new AudioFileTags();
    private final AudioTagHelper fileHelper = new AudioTagHelper();
    private File tempFile = null;
    private boolean busy2 = false;
    private final MediaUris uriBuilder = new MediaUris();
    private final StorageUtils documentHelper = new StorageUtils();
    /**
     * Holds the playlists query; it is set up once in onActivityCreated, and the list is refreshed
     * by calling updateQuery on it.
     */
    private CursorQueryViewModel viewModel;
    private NotificationHelper notificationHelper;
    private SharedPreferences prefs;
    private SwipeRefreshLayout refreshLayout;
    private FloatingActionButton fab;
    /**
     * Stream and writer of the open rating log. openM3uWriter opens both and RatingTask's
     * onPostExecute closes both, so only one log can be open at a time.
     */
    private OutputStream outputStream;
    private NotificationCompat.Builder
            notificationBuilder;
    private OutputStreamWriter outputWriter;
    /**
     * Host activity callbacks, set in onAttach and set to null in onDetach and onDestroy; task
     * callbacks test it to tell whether the fragment still has a host.
     */
    private PlaylistFragmentListener listener;
    /**
     * File ids of the playlist being sorted, first in playlist order. fillFileNames fills it and
     * the sortNames methods reorder it in step with sortValues.
     */
    private ArrayList<String> selectedNames = new ArrayList<>();
    /**
     * MediaStore ids of the tracks to copy or move to a folder, each listed once; built in
     * onActivityResult from the folder picker result.
     */
    private ArrayList<String> selectedTrackNames = new ArrayList<>();
    /**
     * Sort keys for the playlist being sorted, one for each entry of selectedNames at the same
     * index. It is replaced with an empty list before each SortTask so keys from an earlier sort
     * do not mix in.
     */
    private ArrayList<String> sortValues = new ArrayList<>();
    private View rootView;
    private IndexFastScrollRecyclerView recyclerView;
    private ItemSpacingDecoration itemDecoration;
    private CheckBox mainCheckBox;
    private ImageButton listButton;
    private ImageButton gridButton;
    private Context appContext;
    private GridLayoutManager layoutManager;
    /**
     * Either "list" or "grid"; read from preferences in onViewCreated and changed by the two
     * layout buttons. observeLayout only compares it with "grid".
     */
    private String viewMode;
    /**
     * Set once a query result has been shown; the layout buttons reattach the adapter only when it
     * is set, and GenerateTask clears it.
     */
    private boolean listLoaded;
    /**
     * Latest instance of each task, kept so the menu handlers can check whether one is still
     * running before they start another.
     */
    private RatingTask ratingTaskRef;
    private Mp3TagUpdateTask tagTask;
    private MergePlaylistsTask mergeTask;
    private Pa2AndroidTask pamptoandroidTask;
    private DeleteTask addTask;
    private ReverseTask reverseTask;
    private ImportRatingsTask importTask;
    private ExportRatingsTask exportTask;
    private GenerateTask generateTask;
    private DeletePlaylistsTask deleteTask;
    private DedupeTask dedupeTask;
    private ShuffleTask shuffleTask;
    private SortTask sortTask;
    /**
     * Direction chosen in the sort dialog; the exact string "DESC" sorts descending and anything
     * else sorts ascending. GenerateTask also passes it to the m3u export.
     */
    private String sortOrder;
    /**
     * Id of the playlist created as the merge target; set before MergePlaylistsTask starts and
     * read on its background thread and in its onPostExecute.
     */
    private long mergeTargetId;
    /**
     * Text of the default m3u folder, computed in onCreate. It is put in front of the permission
     * error text so the snackbar names the folder, and it is the folder where the rating log
     * notification looks for the log file.
     */
    private String exportPath;
    /**
     * Key passed to the view model factory and to every updateQuery call for this query.
     */
    private Long loaderId = 99L;
    /**
     * Query parts built in onCreate and passed unchanged to every updateQuery call.
     */
    private Uri playlistUri;
    private String[] projection;
    private String selectionClause;
    private String[] selectionArgs = null;
    private String sortOrderClause;
    /**
     * True while a task that changes playlists is running; onCursorLoaded ignores query results
     * while it is set.
     */
    private boolean busy;
    /**
     * Created in the constructor so it already exists when onActivityCreated registers it.
     */
    private Observer<Cursor> cursorObserver;
    private TimeUtils dateFormatter = new TimeUtils();
    private String sortLabel;

    /**
     * Each query result replaces the adapter field with a new adapter built around the cursor. A
     * non-empty result goes through onCursorLoaded, which attaches it only when busy is false; an
     * empty or null result is attached straight away, so the list clears even while a task is
     * running.
     */
    public PowerampPlaylistFragment() {
        cursorObserver = new Observer<Cursor>() {
            @Override
            public void onChanged(Cursor cursor) {
                if (cursor != null && cursor.moveToFirst()) {
                    adapter = new PowerampPlaylistAdapter(getActivity(), cursor, adapterListener);
                    onCursorLoaded(cursor);
                } else {
                    adapter = new PowerampPlaylistAdapter(getActivity(), null, adapterListener);
                    recyclerView.setAdapter(adapter);

                }
            }
        };
    }

    /**
     * Converts dp to pixels using the display density and rounds the result; at a density of 2.75,
     * 15 dp gives 41.25, so 41 px.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Shows a SimpleMessageDialog, passing the title and message in its arguments under the keys
     * Title and Message.
     */
    private void showMessageBox(String title, String message) {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Message", message);
        FragmentManager manager = getParentFragmentManager();
        SimpleMessageDialog dialog = new SimpleMessageDialog();
        dialog.setArguments(args);
        dialog.show(manager, "messageBox");
    }

    /**
     * Returns true when the storage helper can map the path to a DocumentFile, so a write there
     * can go ahead. Otherwise it opens SdCardPermissionDialog with the action code both as an
     * argument and as the target request code, and returns false so the caller skips the write
     * until access has been given.
     */
    private boolean ensureStorageAccess(File exportFile, Integer action_code) {
        if (documentHelper.findDocumentFile(exportFile, appContext) == null) {
            FragmentManager manager = getParentFragmentManager();
            SdCardPermissionDialog dialog = new SdCardPermissionDialog();
            Bundle args = new Bundle();
            args.putInt("ACTION_CODE", action_code);
            dialog.setArguments(args);
            dialog.setTargetFragment(this, action_code);
            dialog.show(manager, "ACTION_CODE");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens the rating log in the default m3u folder. An existing file with the same name is
     * deleted first, then a new one is created and its content stream wrapped in outputWriter.
     * Returns null on success, the give_access text when the folder cannot be reached as a
     * DocumentFile, or the exception message on any other failure. The stream stays open, and the
     * caller must close both outputWriter and outputStream.
     */
    private String openM3uWriter(String filename) {
        File exportFile = pathHelper.getDefaultPath(appContext, "m3u");
        String error = null;
        try {
            DocumentFile directory = documentHelper.findDocumentFile(exportFile, appContext);
            if (directory != null) {
                DocumentFile f = directory.findFile(filename);
                if (f != null) {
                    f.delete();
                }
                f = directory.createFile("text/", filename);
                outputStream = appContext.getContentResolver().openOutputStream(f.getUri());
                outputWriter = new OutputStreamWriter(outputStream);
            } else {
                error = appContext.getString(R.string.give_access);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
        }
        return error;
    }

    /**
     * Needs the fragment's view; Snackbar.make throws when getView returns null, which is why
     * several task callbacks check attached or isAdded before calling this.
     */
    private void showSnackbar(String stringMessage) {
        Snackbar.make(getView(), stringMessage, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Notifies that the log file is ready; tapping the notification opens the file in a viewer
     * inside this package. The file is shared through a FileProvider URI, with the package name
     * plus ".provider" as authority, and a read grant.
     */
    private void showExportNotification(File logFile) {
        String CHANNEL_ID = defaultPlaylistKey;
        notificationHelper = new NotificationHelper(appContext);
        Uri uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", logFile);
        Intent pendingIntent = new Intent(Intent.ACTION_VIEW);
        pendingIntent.setPackage(appContext.getPackageName());
        pendingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent.setDataAndType(uri, "text/*");
        PendingIntent contentIntent;
        // From Android M the PendingIntent is immutable; before that FLAG_UPDATE_CURRENT is used,
        // so a later intent with the same request code replaces the extras of an earlier one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(appContext, 0, pendingIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(appContext, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // From Android O the notification comes from NotificationHelper; earlier versions build it
        // with NotificationCompat using the same texts and id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder mBuilder = notificationHelper.buildNotification(appContext.getString(R.string.Pop2paTagupdateFinished),
                    appContext.getString(R.string.log_file),
                    logFile.toString(), R.drawable.powerampzap, contentIntent);
            mBuilder.setContentIntent(contentIntent);
            NotificationManager notificationManager = notificationHelper.getNotificationManager();
            // Integer.valueOf on defaultPlaylistKey gives the notification id, which
            // showNotification also uses, so this replaces any notification posted there.
            notificationManager.notify(Integer.valueOf(CHANNEL_ID), mBuilder.build());
        } else {
            notificationBuilder = new NotificationCompat.Builder(appContext, CHANNEL_ID);
            if (notificationBuilder != null && contentIntent != null) {
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setSubText(logFile.toString());
                notificationBuilder.setContentText(appContext.getString(R.string.log_file));
                notificationBuilder.setContentTitle(appContext.getString(R.string.pa2PopTagupdateFinished));
                notificationBuilder.setSmallIcon(R.drawable.powerampzap);
                notificationBuilder.setAutoCancel(true);
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(Integer.valueOf(CHANNEL_ID), notificationBuilder.build());
            }
        }
    }

    /**
     * Asks whether to copy or move the playlist's files, with copy preselected. OK opens the
     * folder picker with the playlist id under PlaylistId and request code 5; onActivityResult
     * turns that result into the list of tracks to export. A pid of 0 or less only shows the
     * invalid message.
     */
    private void showCopyMoveDialog(final long pid) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.getcopy_or_move);
        dialog.setTitle(R.string.copymovedialogTitle);
        TextView message = dialog.findViewById(R.id.message);
        message.setText(getString(R.string.copymovedialogMessage));
        final RadioButton copyButton = dialog.findViewById(R.id.copyButton);
        final RadioButton moveButton = dialog.findViewById(R.id.moveButton);
        copyButton.toggle();
        okButton = dialog.findViewById(R.id.okbutton);
        cancelButton = dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyMode = moveButton.isChecked();
                dialog.dismiss();
                Bundle b = new Bundle();
                b.putLong("PlaylistId", pid);

                if (pid > 0) {
                    Intent intent = new Intent(getActivity(), browseLocalFoldersActivity.class);
                    intent.putExtras(b);
                    startActivityForResult(intent, 5);
                } else {
                    showSnackbar(getActivity().getString(R.string.invalid));
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Ticks every row, then runs DeletePlaylistsTask, whose onPreExecute collects the ticked
     * names, so every playlist in the list is deleted. The list is the filtered query, so names
     * left out by the clause built in onCreate are not touched.
     */
    public void showDeleteAllDialog(final Context context) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_simple);
        dialog.setTitle(getString(R.string.playlists_remove_all));
        TextView title = dialog.findViewById(R.id.title);
        title.setText(getString(R.string.playlists_remove_all));
        TextView comment = dialog.findViewById(R.id.commentText);
        comment.setText(getString(R.string.paplaylists_remove));
        title.setText(getString(R.string.playlists_remove_all));
        Button okButton = dialog.findViewById(R.id.okbutton);
        Button cancelbutton = dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.selectAll(true);
                deleteTask = new DeletePlaylistsTask();
                deleteTask.execute();
                dialog.dismiss();
            }
        });
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The host activity must implement PlaylistFragmentListener; any other activity makes this
     * cast throw ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            listener = (PlaylistFragmentListener) (Activity) context;
        }
        attached = true;
    }

    /**
     * Replaces selectedNames with the file id column of every row, in cursor order, read as
     * strings. A null or empty cursor leaves the list empty. The cursor ends after its last row,
     * so a caller must move it back before reading again, as SortTask does.
     */
    public void fillFileNames(Cursor item) {
        selectedNames.clear();
        if (item != null && item.moveToFirst()) {
            item.moveToFirst();
            while (!item.isAfterLast()) {
                String thisFileId = item.getString(item.getColumnIndex(playlistDao.fileIdAlias));
                selectedNames.add(thisFileId);
                item.moveToNext();
            }
        }
    }

    /**
     * Handles the row menu only while this fragment is visible, so another fragment in the same
     * activity does not run the same item as well. selectedId must already be set by onMenuClick;
     * 0 returns false. Cases that return true consume the event; the others break out and reach
     * the superclass call.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {
            long pid = selectedId;
            if (pid == 0) {
                return false;
            }
            switch (item.getItemId()) {
                // Refused while any of the tasks counted by isAnyTaskRunning is running, and the
                // ticks are cleared either way. onCreateContextMenu removes this entry on API
                // levels above 29.
                case R.id.Playlist2folder:
                    if (isAnyTaskRunning()) {
                        Toast.makeText(getActivity(), getString(R.string.process_incomplete), Toast.LENGTH_SHORT).show();
                    } else
                        showCopyMoveDialog(pid);
                    adapter.selectAll(false);
                    return true;

                // Starts DeleteTask, which passes each file of the playlist to addToQueue; a
                // second start is refused while one is running.
                case R.id.addto_poweramp_queue:
                    if (powerampInstalled) {
                        if (!isTaskRunning(addTask)) {
                            addTask = new DeleteTask();
                            addTask.execute(pid);
                        } else
                            Snackbar.make(getView(), getString(R.string.servicerunning), Snackbar.LENGTH_LONG).show();
                    } else
                        showSnackbar(getString(R.string.poweramp_error));

                    break;

                // ReverseTask rebuilds the playlist under the same name with its tracks in reverse
                // order.
                case R.id.reverse_playlist:
                    if (powerampInstalled) {
                        if (!isTaskRunning(reverseTask)) {
                            reverseTask = new ReverseTask();
                            reverseTask.execute(pid);
                        } else
                            Snackbar.make(getView(), getString(R.string.servicerunning), Snackbar.LENGTH_LONG).show();
                    } else
                        showSnackbar(getString(R.string.poweramp_error));

                    break;
                // Clears all ticks and ticks only the row the menu was opened on, because
                // DedupeTask collects the ticked ids in its onPreExecute; the single-playlist
                // shuffle below works the same way.
                case R.id.dedupe_poweramp_playlist:
                    adapter.selectAll(false);
                    adapter.toggleSelection(lastPosition);
                    dedupeTask = new DedupeTask();
                    dedupeTask.execute();
                    return true;
                // Sends the play command for this playlist id through the player API.
                case R.id.play_poweramp_playlist:
                    playInPowerampPlaylist(pid);
                    adapter.selectAll(false);
                    break;
                // Storage access to the default m3u folder is checked first; without it the dialog
                // from ensureStorageAccess is shown and nothing is written. When the returned
                // error equals the setpermissions_defaults text, the folder path is put in front
                // of it.
                case R.id.export_poweramp_playlist:
                    exportFile = pathHelper.getDefaultPath(appContext, "m3u");
                    if (ensureStorageAccess(exportFile, 10)) {
                        try {
                            String error = playlistHelper.exportPlaylistById(getActivity(), pid, "new");
                            adapter.selectAll(false);
                            if(error!=null)
                            showSnackbar(error.equals(getString(R.string.setpermissions_defaults))?exportPath+error:error);
                        } catch (Exception e) {
                            showSnackbar(e.getMessage());
                            e.printStackTrace();
                        }

                    }adapter.selectAll(false);

                    break;
                case R.id.shuffle_poweramp_playlist:
                    adapter.selectAll(false);
                    adapter.toggleSelection(lastPosition);
                    shuffleTask = new ShuffleTask();
                    shuffleTask.execute();
                    return true;
                // Opens the rename dialog with the name of the row the menu was opened on.
                case R.id.rename_poweramp_playlist:
                    showRenameDialog(selectedName);
                    return true;
                // Any rating dialog still shown under the same tag is removed first, so only one
                // is open. The star count comes back through onActivityResult with REQUEST_RATING.
                case R.id.rate_poweramp_playlist:
                    FragmentManager fm = getParentFragmentManager();
                    RatingDialogFragment ratingDialogFragment = RatingDialogFragment.newInstance("Some Title");
                    Fragment prev = fm.findFragmentByTag("RatePowerampPlaylist");
                    ratingDialogFragment.setTargetFragment(this, REQUEST_RATING);
                    FragmentTransaction ft = fm.beginTransaction();
                    if (prev != null) {
                        ft.remove(prev);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                    ratingDialogFragment.show(fm, "RatePowerampPlaylist");
                    adapter.selectAll(false);
                    break;
                // Deletes by name on the main thread, unticks the main checkbox (whose listener
                // clears every row tick), resets the detail pane to id 0 when the two-pane
                // container exists, and runs the query again.
                case R.id.poweramp_file_delete:
                    playlistDao.deletePlaylist(getActivity(), selectedName);
                    mainCheckBox.setChecked(false);
                    if (getActivity().findViewById(R.id.detailContainer) != null)
                        listener.showDetail(0);
                    viewModel.updateQuery(loaderId, playlistUri, projection, selectionClause, selectionArgs, sortOrderClause);
                    break;
                // Opens the sort dialog only when exactly one row is ticked; otherwise all ticks
                // are cleared. selectedId was set by onMenuClick and is the playlist that SortTask
                // will sort.
                case R.id.sort_poweramp_criteria:
                    if (adapter.countSelected()==1) {
                        showSortDialog();
                    } else {
                        showSnackbar(getString(R.string.onlyone));
                        mainCheckBox.setChecked(false);
                        adapter.selectAll(false);
                        adapter.notifyDataChanged();

                    }
                    return true;
                // The tag update is started with the playlist name; a second start is refused
                // while one is running.
                case R.id.poweramp_mp3Tagupdate:
                    if (!isTaskRunning(tagTask)) {
                        tagTask = new Mp3TagUpdateTask();
                        tagTask.execute(selectedName);
                    } else {
                        Snackbar.make(getView(), getString(R.string.servicerunning), Snackbar.LENGTH_LONG).show();
                    }
                    adapter.selectAll(false);
                    break;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Registers a one-shot layout listener that removes itself on its first call, so each call
     * recomputes the span count once, after the next layout pass. In grid mode the span count is
     * the measured width divided by the item width plus 15: for a width of 1080 px and items of
     * 300 px, floor(1080 / 315) = 3. A result of 0, as when the view has no width yet, becomes 1.
     */
    public void observeLayout() {
        // recompute the column count once, after the next layout pass
        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Skips the work when the fragment has lost its activity before the layout pass
                // arrives.
                if (getActivity() != null) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int viewWidth = recyclerView.getMeasuredWidth();
                    float itemWidth = 0;
                    try {
                        itemWidth = getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    if (viewMode.equals("grid")) {
                        try {
                            columnCount = (int) Math.floor(viewWidth / (itemWidth + 15)); //15 will be the single spacing value
                            if (columnCount <= 0) columnCount = 1;
                        } catch (Exception e) {
                            columnCount = 1;
                        }
                    } else {
                        columnCount = 1;
                        recyclerView.stopScroll();
                    }

                    // The old spacing decoration is removed before the new one is added, so
                    // spacing does not add up over repeated calls.
                    if (recyclerView.getItemDecorationCount() != 0) {
                        recyclerView.invalidateItemDecorations();
                        recyclerView.removeItemDecoration(itemDecoration);
                    }
                    // Spacing of 15 dp for the new span count; then the span count is applied and
                    // a new layout requested.
                    itemDecoration = new ItemSpacingDecoration(columnCount, dpToPx(15), true);
                    recyclerView.addItemDecoration(itemDecoration);
                    layoutManager.setSpanCount(columnCount);
                    layoutManager.requestLayout();
                }
            }
        });
    }

    /**
     * Builds the playlists query once: id and name columns, sorted by name ascending. In LIKE the
     * underscore matches any single character, so 'smb_%' drops any name made of smb followed by
     * at least one more character. '%.m3u%' drops any name containing .m3u, which also covers
     * .m3u8. appContext is the activity here, not the application context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        appContext = context;
        prefs = context.getSharedPreferences(context.getString(R.string.preferences), 0);
        exportPath = pathHelper.getDefaultPath(appContext, "m3u").toString();
        String[] columns = new String[2];
        columns[0] = playlistDao.playlistsIdSelect;
        columns[1] = playlistDao.playlistNameSelect;
        projection = columns;
        sortOrderClause = playlistDao.playlistNameAlias + " ASC";
        selectionClause = playlistDao.playlistNameAlias + " NOT LIKE 'smb_%' AND " + playlistDao.playlistNameAlias + " NOT LIKE '%.m3u%'";
        playlistUri = playlistDao.playlistsUri;
        // Checked only here, so a change to the installed player is noticed only when the fragment
        // is created again.
        powerampInstalled = powerampChecker.isSupportedPowerampVersion(appContext);
    }

    /**
     * Runs after onViewCreated, so recyclerView and the adapter listener already exist when the
     * first cursor arrives. The observer is tied to the view lifecycle owner, so it is removed
     * when the view is destroyed and registered again with the next view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //initialise cursorloader
        viewModel = androidx.lifecycle.ViewModelProviders.of(this, new CursorQueryFactory(
                getActivity().getApplication(), loaderId, playlistUri,
                projection, selectionClause, selectionArgs, sortOrderClause)).get(CursorQueryViewModel.class);
        viewModel.getCursorLiveData().observe(getViewLifecycleOwner(), cursorObserver);
        // Starts the first load; its result reaches cursorObserver.
        viewModel.updateQuery(loaderId, playlistUri,
                projection, selectionClause, selectionArgs, sortOrderClause);
        SharedPreferences sharedPrefs = getContext().getSharedPreferences(getString(R.string.preferences), 0);
        // The background is applied only when this preference is true, and here it defaults to
        // true. applyBackground reads the same key again, with default false, to choose between a
        // colour and the shadow drawable.
        final Boolean useHeader = sharedPrefs.getBoolean(getString(R.string.background_new_selected), true);
        if (useHeader) applyBackground();
        fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new playlist dialog starts from the saved name template, which
                // showNewPlaylistDialog makes unique.
                String playlistName = prefs.getString(getString(R.string.qPlaylist_name), getString(R.string.new_playlist_name_qtemplate));
                showNewPlaylistDialog(playlistName);
            }
        });
        fab.show();
        //hide fab while scrolling
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Only the last scroll step is kept. When scrolling stops, the button hides if that
            // step went down or did not move, and shows if it went up: a last dy of -12 shows it,
            // 0 or 8 hides it.
            int scrollDx, scrollDy;


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollDx = dx;
                scrollDy = dy;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (scrollDy > -1)
                        fab.hide();
                    else
                        fab.show();
                }
            }

        });

    }

    /**
     * One entry point for three request codes: the rating dialog, the folder picker (code 5) and
     * the sort dialog. Only the folder picker result is checked for RESULT_OK; the other two read
     * their extras from data directly.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        if (requestCode == REQUEST_RATING) {
            // A star count of 0 starts nothing here; ratings are set to 0 only through
            // showRemoveRatingsDialog.
            int stars = data.getExtras().getInt("stars");
            if (stars > 0) {
                ratingTaskRef = new RatingTask();
                ratingTaskRef.execute(stars);
            }
        }
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {

            //copy playlist to a folder
            String path = data.getStringExtra("selectedpath");

            // Maps each track of the selected playlist from its file name to a MediaStore id;
            // names without a match and ids already in the list are skipped. exportToFolder is
            // called after the loop whatever the number of tracks found.
            Cursor fileRows = playlistDao.queryPlaylistTracks(getActivity(), selectedId, null);
            if (fileRows != null && fileRows.moveToFirst()) {
                selectedTrackNames.clear();
                fileRows.moveToFirst();
                //collect the media ids of the playlist's files
                while (!fileRows.isAfterLast()) {
                    String selectedTrackFileName = fileRows.getString(fileRows.getColumnIndex(playlistDao.fileNameAlias));
                    String id = pathResolver.getIdByFileName(getActivity(), selectedTrackFileName);
                    if (id != null && !selectedTrackNames.contains(id)) {
                        selectedTrackNames.add(id);
                    }
                    fileRows.moveToNext();
                }
            }
            if (fileRows != null) fileRows.close();
            listener.exportToFolder(selectedTrackNames, path, copyMode);
        }

        if (requestCode == REQUEST_SORT){
            // A fresh key list for this sort; SortTask adds one key for each track.
            sortValues = new ArrayList<>();
            Bundle extras = data.getExtras();
            // position is the column index that SortTask switches on, from 0 to 11; the sort extra
            // is the direction, kept in sortOrder.
            int sortBy = extras.getInt("position");
            sortOrder = extras.getString("sort");
            try {
                sortTask = new SortTask();
                sortTask.execute(selectedId, (long) sortBy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Only the RUNNING status counts; a null task, or one still PENDING or already FINISHED, gives
     * false.
     */
    public boolean isTaskRunning(AsyncTask task) {
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Compares the given name with the class name of each running service that
     * ActivityManager.getRunningServices reports. Callers pass names from string resources, so
     * those must hold fully qualified class names to match.
     */
    public boolean isServiceRunning(String serviceClassName){
        final Activity activity  = getActivity();
        final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        boolean isRunning = false;
        for (int i = 0; i < services.size(); i++) {
            if (serviceClassName.equals(services.get(i).service.getClassName())) {
                isRunning = true;
            }
        }
        return isRunning;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so only this fragment's items show, then inflates its own menu.
        menu.clear();
        inflater.inflate(R.menu.poweramp_playlistmenu, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    /**
     * Posts a plain notification with no tap action. From Android O it is built by
     * NotificationHelper, with the content text also used as sub text; earlier versions use
     * NotificationCompat with auto-cancel. It uses the same id as showExportNotification and
     * replaces that notification. The callers shown pass null as content text.
     */
    public void showNotification(final String title, final String contentText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String CHANNEL_ID = defaultPlaylistKey;
            NotificationHelper helper = new NotificationHelper(appContext);
            PendingIntent contentIntent = null;
            Notification.Builder mBuilder = helper.buildNotification(title,
                    contentText,
                    contentText, R.drawable.powerampzap, contentIntent);
            NotificationManager notificationManager = helper.getNotificationManager();
            notificationManager.notify(Integer.valueOf(CHANNEL_ID), mBuilder.build());
        } else {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(appContext, defaultPlaylistKey);
            notificationBuilder.setSmallIcon(R.drawable.powerampzap);
            notificationBuilder.setContentText(contentText);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setAutoCancel(true);
            notificationManager.notify(Integer.valueOf(defaultPlaylistKey), notificationBuilder.build());

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView because onViewCreated and onActivityCreated look up their views through
        // it.
        rootView = inflater.inflate(R.layout.recycler_for_playlist_fragment, container, false);
        return rootView;
    }

    /**
     * Ignored while busy. The selection flags are reset to the new row count before the cursor is
     * swapped, because collectSelectedIds and collectSelectedNames index those flags by cursor
     * position. The span count is recomputed because the adapter is attached again, and the host's
     * progress indicator is hidden.
     */
    public void onCursorLoaded(Cursor newCursor) {
        if (!busy) {
            adapter.resetSelection(newCursor.getCount());
            adapter.swapCursor(newCursor);
            recyclerView.setAdapter(adapter);
            adapter.setLayoutMode(viewMode);
            refreshLayout.setRefreshing(false);
            observeLayout();
            listLoaded = true;
            listener.hideProgress();
        }
    }

    /**
     * Only the tag update and Pa2AndroidTask are cancelled, with interruption; the other tasks
     * keep running to completion after listener has been set to null.
     */
    @Override
    public void onDestroy() {
        listener = null;
        attached = false;
        // cancel the tag update and the Poweramp to Android tasks if they are still running
        if (tagTask != null) {
            if (tagTask.getStatus() == AsyncTask.Status.RUNNING) {
                tagTask.cancel(true);
                android.widget.Toast.makeText(getActivity(), getString(R.string.mp3Tagupdate) + "\n" + getString(R.string.process_killed), Toast.LENGTH_SHORT).show();
            }
        }
        if (pamptoandroidTask != null) {
            if (pamptoandroidTask.getStatus() == AsyncTask.Status.RUNNING) {
                pamptoandroidTask.cancel(true);
                android.widget.Toast.makeText(getActivity(), getString(R.string.process_killed), Toast.LENGTH_SHORT).show();
            }
        }
        super.onDestroy();
    }

    /**
     * Confirms, then starts servicepa2popm; from Android O it is started with
     * startForegroundService.
     */
    public void showPa2PopDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_simple);
        dialog.setTitle(getString(R.string.pa2PopTagupdateTitle));
        TextView comment = dialog.findViewById(R.id.commentText);
        comment.setText(getString(R.string.pa2PopTagupdate));
        TextView title = dialog.findViewById(R.id.title);
        title.setText(getString(R.string.pa2PopTagupdateTitle));
        Button okButton = dialog.findViewById(R.id.okbutton);
        Button cancelButton = dialog.findViewById(R.id.cancelbutton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), servicepa2popm.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appContext.startForegroundService(intent);
                } else {
                    appContext.startService(intent);
                }
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends the API command intent with cmd 0x14 and a data URI of the form
     * ROOT_URI/playlists/<id>/files; for id 7 the path ends in playlists/7/files. The intent is
     * sent through PowerampAPIHelper.sendPAIntent.
     */
    public void playInPowerampPlaylist(long id) {
        android.content.Intent intent_ = new android.content.Intent("com.maxmpz.audioplayer.API_COMMAND");
        intent_.putExtra("cmd", (int) 0x14);
        intent_.setData((com.maxmpz.poweramp.player.PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("playlists").appendEncodedPath(Long.toString(id)).appendEncodedPath("files").build()));
        com.maxmpz.poweramp.player.PowerampAPIHelper.sendPAIntent(getContext(), intent_);
    }

    /**
     * Confirms, then starts servicepopm2pa the same way, showing the started message first.
     */
    public void showPopToPaDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_simple);
        dialog.setTitle(getString(R.string.Pop2paTagupdateTitle));
        TextView comment = dialog.findViewById(R.id.commentText);
        TextView title = dialog.findViewById(R.id.title);
        title.setText(getString(R.string.Pop2paTagupdateTitle));
        comment.setText(getString(R.string.Pop2paTagupdate));
        Button okButton = dialog.findViewById(R.id.okbutton);
        Button cancelButton = dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSnackbar(getString(R.string.Pop2paTagupdateStarted));
                Intent intent = new Intent(getActivity(), servicepopm2pa.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appContext.startForegroundService(intent);
                } else {
                    appContext.startService(intent);
                }
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onDetach() {
        listener = null;
        attached = false;
        super.onDetach();

    }
    /**
     * Only the generate, shuffle, dedupe and merge tasks are counted here; no other task is
     * checked.
     */
    public boolean isAnyTaskRunning(){
        boolean anyTaskRunning = false;
        if (generateTask != null && generateTask.getStatus() == AsyncTask.Status.RUNNING) { anyTaskRunning = true;}
        if (shuffleTask != null && shuffleTask.getStatus() == AsyncTask.Status.RUNNING) anyTaskRunning = true;
        if (dedupeTask != null && dedupeTask.getStatus() == AsyncTask.Status.RUNNING) anyTaskRunning = true;
        if (mergeTask !=null && mergeTask.getStatus() == AsyncTask.Status.RUNNING) anyTaskRunning = true;
        return anyTaskRunning;
    }

    /**
     * Creates an empty playlist with the typed name and fills it with GenerateTask, using the mode
     * saved under selected_random_option. An empty name just closes the dialog, and a name whose
     * lookup returns a non-zero id is refused.
     */
    public void showNewPlaylistDialog(final String initialValue) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(getString(R.string.generate_new_playlist));
        TextView comment = dialog.findViewById(R.id.commentText);
        comment.setText(getString(R.string.new_playlist_name));
        TextView title = dialog.findViewById(R.id.title);
        title.setText(getString(R.string.generate_new_playlist) + " " + getString(R.string.poweramp));
        comment.setText(getString(R.string.new_playlist_name));
        final EditText text = dialog.findViewById(R.id.editText);
        // Prefilled with a unique variant of the template and fully selected, so typing replaces
        // it.
        text.setText(playlistDao.generateUniquePlaylistName(getActivity(),initialValue));
        text.selectAll();
        Button okButton = dialog.findViewById(R.id.okbutton);
        Button cancelButton = dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String playlistName = text.getText().toString();
                dialog.dismiss();
                if(playlistName.length()==0)return;
                if (playlistDao.getPlaylistIdByName(getContext(), playlistName) == 0) {
                    playlistDao.createPlaylist(getActivity(), playlistName);
                    String selection = prefs.getString(getString(R.string.selected_random_option),getString(R.string.selection_default));
                    generateTask = new GenerateTask();
                    generateTask.execute(selection, playlistName);
                } else {
                    showSnackbar(getString(R.string.playlist_exists));
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onHiddenChanged(boolean menuVisible) {
        super.onHiddenChanged(menuVisible);
    }

    /**
     * Renames the row picked last. A name that a Poweramp playlist already has is refused with a warning,
     * and an empty name closes the dialog with no change.
     */
    void showRenameDialog(final String selectedName) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(getString(R.string.rename_title));
        TextView comment = dialog.findViewById(R.id.commentText);
        comment.setText(getString(R.string.rename_message));
        final EditText editText = dialog.findViewById(R.id.editText);
        // The prefill is a unique variant of the old name, so confirming it unchanged passes the
        // duplicate check.
        String defaultName = playlistDao.generateUniquePlaylistName(getActivity(), selectedName);
        editText.setText(defaultName);
        Button okButton = dialog.findViewById(R.id.okbutton);
        Button cancelButton = dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing blanks are trimmed before the duplicate check.
                String newName = editText.getText().toString().trim();
                if (playlistDao.getPlaylistIdByName(getActivity(), newName) == 0) {
                    long id;
                    if (newName.length() > 0) {
                        // The playlist is found by the field selectedName as it is at click time,
                        // not by the parameter used for the prefill.
                        id = playlistDao.getPlaylistIdByName(getActivity(), PowerampPlaylistFragment.this.selectedName);
                        playlistDao.renamePlaylist(getActivity(), newName, id);
                        // The query runs again so the new name shows.
                        viewModel.updateQuery(loaderId, playlistUri, projection, selectionClause, selectionArgs, sortOrderClause);
                    }
                } else {
                    showMessageBox(getString(R.string.warning), getString(R.string.duplicate));
                }
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Uses a custom colour when background_new_selected is true. The colour is saved as the
     * decimal string of a long and cast to int as ARGB: 4294901760 (0xFFFF0000) becomes -65536,
     * opaque red. A string that does not parse leaves 0, which is fully transparent. Otherwise the
     * drawable named shadow_left is looked up by name.
     */
    void applyBackground() {
        RelativeLayout main = rootView.findViewById(R.id.mainlayout);
        if (prefs.getBoolean(appContext.getString(R.string.background_new_selected), false)) {
            String defaultColourString = appContext.getString(R.string.background_colour_default);
            String newColour = prefs.getString(appContext.getString(R.string.new_background_selected), defaultColourString);
            long longColour = 0L;
            try {
                longColour = Long.parseLong(newColour);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int intValue = (int) longColour;
            if (main != null) main.setBackgroundColor(intValue);
        } else {
            int resource = getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (main != null) main.setBackgroundResource(resource);

        }
    }

    /**
     * Handles the options menu only while this fragment is visible. Most cases return true to
     * consume the event; the delete-selected and preset cases break out and reach the superclass
     * call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {

            switch (item.getItemId()) {
                // The ratings export runs in serviceexportratings, started with startService once
                // the ratings folder can be reached.
                case R.id.export_pamp:
                    exportFile = pathHelper.getDefaultPath(appContext, "ratings");
                    if (ensureStorageAccess(exportFile, 10)) {
                        appContext.startService(new Intent(appContext, serviceexportratings.class));
                    }
                    return true;
                // The ratings import runs in ImportRatingsTask once the ratings folder can be
                // reached.
                case R.id.import_pamp:
                    exportFile = pathHelper.getDefaultPath(appContext, "ratings");
                    if (ensureStorageAccess(exportFile, 10)) {
                        importTask = new ImportRatingsTask();
                        importTask.execute();
                    }
                    return true;

                case R.id.help:
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.poweramp_url))));
                    return true;

                // Leaving is refused while the tag update runs, because onDestroy would cancel it.
                case android.R.id.home:
                    //do not leave while the tag update is running
                    if (tagTask != null && tagTask.getStatus() == AsyncTask.Status.RUNNING) {
                        showSnackbar(getString(R.string.mp3TagupdatenotFinished));
                        return true;
                    }
                    getActivity().finish();
                    return true;

                case R.id.poweramp_delete_playlists:
                    showDeleteAllDialog(getActivity());
                    return true;

                case R.id.poweramp_delete_selected_playlists:

                    // DeletePlaylistsTask collects the ticked names itself in onPreExecute.
                    if (hasSelection()) {

                        deleteTask = new DeletePlaylistsTask();
                        deleteTask.execute();
                    } else
                        showSnackbar(getString(R.string.nothing_ticked));
                    break;
                // The merge target name starts as a unique variant of manual_playlist_name and can
                // be edited in the dialog.
                case R.id.android_merge_poweramp_playlists:
                    if (hasSelection()) {
                        String newPlaylistName = playlistDao.generateUniquePlaylistName(getActivity(), getString(R.string.manual_playlist_name));
                        showMergeDialog(newPlaylistName);
                    } else
                        showSnackbar(getString(R.string.nothing_ticked));
                    return true;
                // Offered only when servicepa2popm is not already running; the popm2pa case below
                // works the same way.
                case R.id.pa2popm:
                    if (!isServiceRunning(getString(R.string.servicepa2popm))) {
                        showPa2PopDialog();
                    }else
                    Snackbar.make(getView(), getString(R.string.servicerunning), Snackbar.LENGTH_LONG).show();
                    return true;
                case R.id.popm2pa:
                    if (!isServiceRunning(getString(R.string.servicepopm2pa))) {
                        showPopToPaDialog();
                    }else
                    Snackbar.make(getView(), getString(R.string.servicerunning), Snackbar.LENGTH_LONG).show();

                    return true;
                // Sorts only when exactly one row is ticked; that row's id becomes selectedId for
                // SortTask. Any other count clears all ticks.
                case R.id.sort_poweramp_playlist:
                    if (adapter.countSelected()==1) {
                    collectSelectedIds();
                    selectedId = selectedIds.get(0);
                    showSortDialog();
                } else {
                    showSnackbar(getString(R.string.onlyone));
                    mainCheckBox.setChecked(false);
                    adapter.selectAll(false);
                    adapter.notifyDataChanged();

                }
                return true;
                // Only one copy to Android playlists runs at a time. The names are collected here
                // on the main thread before the task starts, since the task reads selectedNames2
                // on its own thread.
                case R.id.poweramp_pamptoandroid:
                    if (pamptoandroidTask != null && pamptoandroidTask.getStatus() == AsyncTask.Status.RUNNING) {
                        showSnackbar(getString(R.string.servicerunning));
                        return true;
                    }
                    if (hasSelection()) {
                        collectSelectedNames();
                        pamptoandroidTask = new Pa2AndroidTask();
                        pamptoandroidTask.execute(selectedNames2);
                    } else
                        showSnackbar(getString(R.string.nothing_ticked));
                    return true;
                case R.id.poweramp_dedupe:
                    if(hasSelection()){dedupeTask = new DedupeTask();
                    dedupeTask.execute();}else
                        showSnackbar(getString(R.string.nothing_ticked));
                    return true;
                // Exports each ticked playlist in turn, on the main thread. Each failing playlist
                // shows a snackbar, so with several errors only the last one stays visible.
                // hasSelection makes sure at least one id is collected, which the do-while needs.
                case R.id.poweramp_export_selected:
                    if (hasSelection()) {
                        exportFile = pathHelper.getDefaultPath(appContext, "m3u");
                        if (ensureStorageAccess(exportFile, 10)) {
                            collectSelectedIds();
                            int count = 0;
                            do {
                                selectedId = selectedIds.get(count);
                            try {
                                String error = playlistHelper.exportPlaylistById(getActivity(), selectedId, "new");
                                if(error!=null) {
                                    if (error.equals(getString(R.string.setpermissions_defaults)))
                                        error = exportPath + error;
                                    showSnackbar(error);
                                }
                            }catch (Exception e) {
                                showSnackbar(e.getMessage());
                                e.printStackTrace();
                            }
                            count++;} while(count<=selectedIds.size()-1);
                            mainCheckBox.setChecked(false);
                            adapter.selectAll(false);
                        }
                    } else showSnackbar(getString(R.string.nothing_ticked));
                    return true;
                // Same loop as the export above, but writes one CSV per ticked playlist labelled
                // with poweramp_name; a failure only shows its message.
                case R.id.poweramp_export_csv:
                    if (hasSelection()) {
                        exportFile = pathHelper.getDefaultPath(appContext, "m3u");
                        if (ensureStorageAccess(exportFile, 10)) {
                        collectSelectedIds();
                        int count = 0;
                            do {
                                try {
                                    long csvPlaylistId = selectedIds.get(count);
                                    playlistHelper.exportPlaylistCsv(getActivity(), csvPlaylistId, getString(R.string.poweramp_name));
                                } catch (Exception e) {
                                    showSnackbar(e.getMessage());
                                    e.printStackTrace();
                                }
                                count++;
                            } while(count<selectedIds.size());
                            mainCheckBox.setChecked(false);
                            adapter.selectAll(false);
                        }
                    } else showSnackbar(getString(R.string.nothing_ticked));
                    return true;

                case R.id.poweramp_shuffle:

                    if(hasSelection()){
                    shuffleTask = new ShuffleTask();
                    shuffleTask.execute();}else
                        showSnackbar(getString(R.string.nothing_ticked));
                    return true;

                // Opens the storage permission dialog with action code 0 and no target fragment,
                // so no result comes back to this fragment.
                case R.id.preset:
                    FragmentManager manager = getParentFragmentManager();
                    SdCardPermissionDialog dialog = new SdCardPermissionDialog();
                    Bundle args = new Bundle();
                    args.putInt("ACTION_CODE", 0);
                    dialog.setArguments(args);
                    dialog.show(manager, "ACTION_CODE");
                    break;

                // Toggle: if any row is ticked, all are cleared; otherwise all are ticked. The
                // next case does the same for its own menu entry.
                case R.id.select_all_playlists:
                    if (adapter.getSelected().contains(true)) {
                        mainCheckBox.setChecked(false);
                        adapter.selectAll(false);
                    } else {
                        mainCheckBox.setChecked(true);
                        adapter.selectAll(true);
                    }
                    return true;

                case R.id.select_all_poweramp_playlists:
                    if (adapter.getSelected().contains(true)) {
                        adapter.selectAll(false);
                        mainCheckBox.setChecked(false);
                    } else {
                        adapter.selectAll(true);
                        mainCheckBox.setChecked(true);

                    }
                    return true;

                // Setting selectedId to 0 makes RatingTask rate every file instead of one
                // playlist, and the dialog starts it with rating 0.
                case R.id.zeropampratings:

                    if (ratingTaskRef != null && ratingTaskRef.getStatus() == AsyncTask.Status.RUNNING) {
                        showSnackbar(getString(R.string.servicerunning));
                        return true;
                    }
                    selectedId = 0;
                    showRemoveRatingsDialog();
                    return true;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rewrites a playlist in random order. It reads all file ids, removes each one's entry through
     * getEntryId, shuffles the ids with Collections.shuffle and adds them back at positions 0 to
     * n-1. For ids [11, 12, 13] the result might be 13 at 0, 11 at 1 and 12 at 2. A null or empty
     * query changes nothing. ShuffleTask calls this on its background thread.
     */
    public void shuffleTracks(long playlistId) {
        Cursor cursor = playlistDao.queryPlaylistTracks(getActivity(), playlistId, null);
        ArrayList<Long> fileIds = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long thisFileId = cursor.getLong(cursor.getColumnIndex(playlistDao.fileIdAlias));
                fileIds.add(thisFileId);
                cursor.moveToNext();
            }
            cursor.close();
            for (int i = 0; i <= fileIds.size() - 1; i++) {
                long fileId = fileIds.get(i);
                String entryId = playlistDao.getEntryId(appContext, playlistId, fileId);
                playlistDao.removePlaylistEntry(appContext, playlistId, entryId);
            }
            Collections.shuffle(fileIds);
            for (int i = 0; i <= fileIds.size() - 1; i++) {
                playlistDao.addPlaylistEntry(appContext, String.valueOf(fileIds.get(i)), playlistId, i);
            }
        }
    }

    /**
     * Hides the host's progress indicator whenever the fragment pauses, even if a task is still
     * running.
     */
    @Override
    public void onPause() {
        if (listener != null) {
            listener.hideProgress();
        }
        super.onPause();
    }

    /**
     * Shows the sort dialog on the activity's fragment manager with REQUEST_SORT as target, after
     * removing any old dialog with the tag sortby. The string poweramp is passed to its
     * constructor.
     */
    public void showSortDialog(){
        SortOptionsDialog dialog = new SortOptionsDialog("poweramp");
        FragmentManager manager = getActivity().getSupportFragmentManager();
        Fragment prev = manager.findFragmentByTag("sortby");
        dialog.setTargetFragment(PowerampPlaylistFragment.this, REQUEST_SORT);
        FragmentTransaction ft = manager.beginTransaction();
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
            ft.commit();
        }
        dialog.show(manager, "sortby");

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes each track's rating and play count into its file's tags. The playlist is found by
     * name, each track's file name is mapped to a MediaStore id and then to a path, and tracks
     * without a path are skipped. error holds the result of the last track written, so a later
     * track's result replaces an earlier failure. Without a supported player version it returns
     * the critical text.
     */
    public String updateMp3Tags(String fileName){
        String error = null;
        if (powerampInstalled) {
            long playlistId = playlistDao.getPlaylistIdByName(getActivity(), fileName);
            Cursor tracks = playlistDao.queryPlaylistTracks(getActivity(), playlistId, null);
            if (tracks != null && tracks.moveToFirst()) {
                int fileNameField = tracks.getColumnIndex(playlistDao.fileNameAlias);
                tracks.moveToFirst();
                while (!tracks.isAfterLast()) {
                    String newFileName = tracks.getString(fileNameField);
                    String id = pathResolver.getIdByFileName(getActivity(), newFileName);
                    String filePath = pathResolver.getFilePathById(getActivity(), id);
                    int rating = tracks.getInt(tracks.getColumnIndex(playlistDao.fileRatingAlias));
                    int times_played = tracks.getInt(tracks.getColumnIndex(playlistDao.filePlayedTimesAlias));
                    if (filePath != null) {
                        error = playlistDao.exportTrackFile(getActivity(), filePath, rating, times_played, id);
                    }
                    tracks.moveToNext();
                }
                tracks.close();
            }
        } else {
            error = getString(R.string.critical);

        }
        return error;
    }


    /**
     * Confirms, then runs RatingTask with rating 0 over whatever selectedId holds; the menu sets
     * it to 0 first, which means every file.
     */
    public void showRemoveRatingsDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_simple);
        dialog.setTitle(getString(R.string.rating_remove));
        TextView comment = dialog.findViewById(R.id.commentText);
        TextView titleView = dialog.findViewById(R.id.title);
        titleView.setText(getString(R.string.rating_remove));
        comment.setText(getString(R.string.papratings_remove));
        Button okButton = dialog.findViewById(R.id.okbutton);
        Button cancelbutton = dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingTaskRef = new RatingTask();
                ratingTaskRef.execute(0);
                dialog.dismiss();
            }
        });
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Acts only while the fragment is shown. It resets the detail pane to id 0 when the two-pane
     * container exists and shows the button; when the fragment becomes hidden it hides the button
     * and unticks the main checkbox, whose listener clears every row tick.
     */
    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);
        if (isVisible()) {
            if (getActivity().findViewById(R.id.detailContainer) != null) {
                listener.showDetail(0);}
            fab.show();
            if (!menuVisible) {
                fab.hide();
                if (getActivity().findViewById(R.id.detailContainer) != null) {
                    listener.showDetail(0);}
                mainCheckBox.setChecked(false);

            }
        }
    }

    /**
     * Runs the playlists query again on every resume so that changes made elsewhere show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        //requery the playlists
        viewModel.updateQuery(loaderId, playlistUri, projection, selectionClause, selectionArgs, sortOrderClause);
        attached = true;
        if(listener!=null) {
            listener.hideProgress();
        }
        fab.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        attached = true;
        super.onStart();

    }

    @Override
    public void onStop() {
        if (listener!=null){
            listener.hideProgress();}
        super.onStop();
    }

    /**
     * Sets up the list, its layout and the selection controls. The layout manager starts with one
     * span, and observeLayout sets the real count after the first layout pass. Registering the
     * recycler for a context menu lets onMenuClick open the row menu with showContextMenu.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setIndexBarVisibility(false);
        recyclerView.stopScroll();
        adapter = new PowerampPlaylistAdapter(getActivity(), null,adapterListener);
        recyclerView.setAdapter(adapter);
        // Adapters built after this point receive this listener: a long click toggles a tick, the
        // menu button opens the row menu, and a tap opens the detail view.
        adapterListener = new PowerampPlaylistAdapter.OnPlaylistActionListener() {

            @Override
            public void onItemLongClick(int position) {
                adapter.toggleSelection(position);
                lastPosition = position;
            }

            // selectedId and selectedName are set before showContextMenu, because
            // onCreateContextMenu uses the name as header and onContextItemSelected acts on the
            // id. In a two-pane layout the detail shows this playlist as well.
            @Override
            public void onMenuClick(int position) {
                lastPosition = position;
                Cursor listItem = adapter.getCursor();
                if (listItem != null && listItem.moveToPosition(position)) {
                    selectedId = listItem.getLong(listItem.getColumnIndex("_id"));
                    selectedName = listItem.getString(listItem.getColumnIndex(playlistDao.playlistNameAlias));
                    if (getActivity().findViewById(R.id.detailContainer) != null) {
                        listener.showDetail(selectedId);}
                    recyclerView.showContextMenu();

                }

            }

            // Shows the detail for the tapped playlist without checking for the two-pane
            // container; the host decides what that does.
            @Override
            public void onItemClick(int position) {
                    Cursor listItem = adapter.getCursor();
                    if (listItem != null && listItem.moveToPosition(position)) {
                        selectedId = listItem.getLong(listItem.getColumnIndex("_id"));
                        selectedName = listItem.getString(listItem.getColumnIndex(playlistDao.playlistNameAlias));
                        lastPosition = position;
                        listener.showDetail(selectedId);
                    }

            }


        };
        recyclerView.setAdapter(adapter);
        viewMode = preferencesHelper.getPowerampPlaylistLayout(getActivity());
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.getItemAnimator().setChangeDuration(500);
        observeLayout();
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //for swiping
                fab.show();
                viewModel.updateQuery(loaderId, playlistUri, projection, selectionClause, selectionArgs, sortOrderClause);
                refreshLayout.setRefreshing(false);
            }
        });
        mainCheckBox = rootView.findViewById(R.id.maincheckBox);
        // setChecked calls this listener only when the state changes, so any code that unticks the
        // main checkbox also clears every row tick through it.
        mainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (adapter != null) {
                    adapter.selectAll(isChecked);
                }
            }
        });
        //Buttons for changing layout of the recyclerview
        listButton = rootView.findViewById(R.id.menu_list);
        // Saves the chosen mode, recomputes the span count and, once a list has loaded, attaches
        // the adapter again so its rows are created for the new mode. The grid button below does
        // the same with grid.
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMode = "list";
                mainCheckBox.setChecked(false);
                preferencesHelper.setPowerampPlaylistLayout(getActivity(), viewMode);
                recyclerView.getItemAnimator().setChangeDuration(500);
                observeLayout();
                if (listLoaded) {
                    recyclerView.setAdapter(adapter);}
                if(adapter!=null)adapter.setLayoutMode(viewMode);
            }
        });
        gridButton = rootView.findViewById(R.id.menu_grid);
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMode = "grid";
                mainCheckBox.setChecked(false);
                preferencesHelper.setPowerampPlaylistLayout(getActivity(), viewMode);
                recyclerView.getItemAnimator().setChangeDuration(500);
                observeLayout();
                if (listLoaded) {
                    recyclerView.setAdapter(adapter);}
                if(adapter!=null)adapter.setLayoutMode(viewMode);
            }
        });
        // The options and context menus are enabled here, once the recycler exists.
        setHasOptionsMenu(true);
        registerForContextMenu(recyclerView);
        // An ad is requested only when the layout has an ad view and it is not GONE.
        AdView mAdView = (AdView) getView().findViewById(R.id.advert_view);
        if (mAdView != null && mAdView.getVisibility() != View.GONE) {
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Returns isVisible, so it is true only while the fragment is added, not hidden and its view
     * is attached and visible. Every menu handler here uses it to ignore events while the fragment
     * is not shown.
     */
    @Override
    public boolean getUserVisibleHint() {
        super.getUserVisibleHint();
        if (isVisible()) return true;
        else return false;
    }

    /**
     * The header shows selectedName, set just before by onMenuClick. On API levels above 29 the
     * copy-to-folder entry is removed.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        menu.setHeaderTitle(selectedName);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.poweramp_context_menu, menu);
        if (Build.VERSION.SDK_INT>29){menu.removeItem(R.id.Playlist2folder);
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    /**
     * Exchange sort on case-insensitive text that swaps selectedNames in step, so each file id
     * keeps its key. For keys [b, A, c] and ids [1, 2, 3], the first pass swaps b and A, giving
     * keys [A, b, c] and ids [2, 1, 3]. Keys are compared as text, so track numbers 10 and 9 come
     * out as 10, 9. Does nothing when the two lists differ in length, and takes O(n²) comparisons.
     */
    public void sortNamesAscending(ArrayList<String> values) {
        if (!(selectedNames.size() == values.size())) return;
        for (int i = 0; i < values.size(); i++) {
            for (int q = i + 1; q < values.size(); q++) {
                if (values.get(q).compareToIgnoreCase(values.get(i)) < 0) {
                    String temp = values.get(i);
                    String temp2 = selectedNames.get(i);
                    values.set(i, values.get(q));
                    selectedNames.set(i, selectedNames.get(q));
                    values.set(q, temp);
                    selectedNames.set(q, temp2);
                }
            }
        }
    }

    /**
     * Same exchange sort with the comparison reversed, again moving selectedNames in step and
     * doing nothing on a length mismatch.
     */
    public void sortNamesDescending(ArrayList<String> values) {
        if (!(selectedNames.size() == values.size())) return;
        for (int i = 0; i < values.size(); i++) {
            for (int q = i + 1; q < values.size(); q++) {
                if (values.get(q).compareToIgnoreCase(values.get(i)) > 0) {
                    {
                        String temp = values.get(i);
                        String temp2 = selectedNames.get(i);
                        values.set(i, values.get(q));
                        selectedNames.set(i, selectedNames.get(q));
                        values.set(q, temp);
                        selectedNames.set(q, temp2);
                    }
                }
            }
        }
    }

    /**
     * Collects the ids of the ticked rows. The selection list is indexed by cursor position, so it
     * must hold one entry per row of the adapter's cursor. This moves the shared cursor, so it
     * is called on the main thread.
     */
    public void collectSelectedIds() {
        //grab ids from poweramp database
        ArrayList<Boolean> selected = adapter.getSelected();
        // Cleared first, so a null cursor leaves the list empty.
        selectedIds.clear();
        Cursor d = adapter.getCursor();
        if (d != null) {
            int count = 0;
            // Walks the shared cursor from its first row and leaves it after the last one.
            d.moveToFirst();
            while (!d.isAfterLast()) {
                if (selected.get(count)) {
                    long thisId = d.getLong(d.getColumnIndex(playlistDao.idColumn));
                    //add to ArrayList
                    selectedIds.add(thisId);
                }
                count++;
                d.moveToNext();
            }
        }

    }

    /**
     * Same walk as collectSelectedIds, collecting names into selectedNames2; the flags must again
     * hold one entry for each cursor row.
     */
    public void collectSelectedNames() {
        //grab names from poweramp database
        ArrayList<Boolean> selected = adapter.getSelected();
        selectedNames2.clear();
        Cursor d = adapter.getCursor();
        if (d != null) {
            int count = 0;
            d.moveToFirst();
            while (!d.isAfterLast()) {
                if (selected.get(count)) {
                    String thisName = d.getString(d.getColumnIndex(playlistDao.playlistNameAlias));
                    //add to ArrayList
                    selectedNames2.add(thisName);
                }
                count++;
                d.moveToNext();
            }
        }
    }

    /**
     * The typed name must not exist yet; otherwise a message box says so. The new playlist is
     * created, its id read back into mergeTargetId, the ticked ids collected on the main thread
     * and passed to MergePlaylistsTask.
     */
    public void showMergeDialog(String initialValue) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(getString(R.string.new_playlist));
        TextView comment = dialog.findViewById(R.id.commentText);
        comment.setText(getString(R.string.new_playlist_name));
        final EditText text = dialog.findViewById(R.id.editText);
        text.setText(initialValue);
        Button okButton = dialog.findViewById(R.id.okbutton);
        Button cancelButton = dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String playlistName = text.getText().toString();
                if (playlistName != null) {
                    long playlistId = playlistDao.getPlaylistIdByName(getActivity(), playlistName);
                    if (playlistId == 0) {
                        playlistDao.createPlaylist(getActivity(), playlistName);
                        mergeTargetId = playlistDao.getPlaylistIdByName(getActivity(), playlistName);
                        collectSelectedIds();
                        mergeTask = new MergePlaylistsTask();
                        mergeTask.execute(selectedIds);

                    } else
                        showMessageBox(getString(R.string.attention), getString(R.string.playlist_exists));
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * True when at least one row is ticked; false when there is no adapter.
     */
    public boolean hasSelection() {
            if (adapter!=null) {
                ArrayList<Boolean> selected = adapter.getSelected();
                return selected.contains(true);
            }
        else
            return false;
    }

    /**
     * Callbacks the host activity provides: the progress indicator, a cancellation notice, export
     * of tracks to a folder, and the detail pane, which this fragment calls with 0 after
     * deletions.
     */
    public interface PlaylistFragmentListener {
        void hideProgress();

        void showProgress();

        void onTaskCancelled();

        void exportToFolder(ArrayList<String> selectedTrackNames, String path, Boolean copyMode);

        void showDetail(long id);
    }

    /**
     * Removes later copies of a file from a playlist, keeping the first. a holds the file ids in
     * order; at row i, if the same id appears again after i, the entry at that later row is
     * removed, its slot in a set to null, and the cursor stepped back so row i is checked again.
     * For ids [5, 7, 5, 5], row 3 and then row 2 are removed, and rows 0 and 1 stay. The entries
     * are renumbered only when something was removed.
     */
    public void removeDuplicatesFromPlaylist(Context context, long playlistId) {
        Cursor cursor = playlistDao.queryPlaylistTracks(context, playlistId, null);
        ArrayList<String> a = new ArrayList();
        boolean changes = false;

        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String id = cursor.getString(cursor.getColumnIndex(playlistDao.fileIdAlias));
                a.add(id);
                cursor.moveToNext();
            }

            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                // The cursor still returns removed rows, but their slots in a are null, so
                // lastIndexOf finds the earlier copy and those rows are passed over.
                int x = a.lastIndexOf(cursor.getString(cursor.getColumnIndex(playlistDao.fileIdAlias)));
                if (x > i) {
                    cursor.moveToPosition(x);
                    try {
                        String remove = a.get(x);
                        // The entry removed is the one of row x, the later copy.
                        String entryId = cursor.getString(cursor.getColumnIndex(playlistDao.entryIdAlias));
                        playlistDao.removePlaylistEntry(context, playlistId, entryId);
                        } catch (Exception e) {
                        e.printStackTrace();
                    }

                    a.set(x,null);
                    // With i at 0 this moves to position -1, before the first row, which
                    // moveToNext turns back into row 0.
                    cursor.moveToPosition(i - 1);
                    changes = true;

                } else {
                    i++;
                }
                cursor.moveToNext();
            }

            if(changes){
            playlistDao.renumberPlaylistEntries(context, playlistId);
            }
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Result holder for the tasks. GenerateTask and MergePlaylistsTask report failures in message,
     * the other tasks in error; id names the playlist to show in the detail pane.
     */
    public class TaskResult {
        public long id;
        public String text;
        public String message;
        public String error;
    }

    private class GenerateTask extends AsyncTask<String, Void, TaskResult> {
        //generate a playlist of random albums or tracks, limited by the preferences.
        //Includes capacity to export the playlist to disk

        @Override
        protected TaskResult doInBackground(String... strings) {
            // strings[0] is the selection mode, compared with the album_mode and track_mode texts;
            // strings[1] is the name of the playlist to fill.
            String result = strings[0];
            String playlistName = strings[1];
            TaskResult taskResult = new TaskResult();
            taskResult.text = playlistName;
            taskResult.message = null;
                try {
                    int count = 0;
                    int filesCount = 0;
                    Cursor allFiles = playlistDao.queryAllFiles(getActivity());
                    int maxCount;
                    // The limit is read from preferences as text and parsed, so a value that is
                    // not a number ends the task with the parse message in taskResult.message.
                    if (result.equals(getActivity().getString(R.string.album_mode))) {
                        maxCount = Integer.parseInt(prefs.getString(getString(R.string.qmaxno_albums),getString(R.string.maxQno_albums_default)));
                        } else {
                        maxCount = Integer.parseInt(prefs.getString(getString(R.string.qmaxno_tracks),getString(R.string.maxQno_tracks_default)));
                        }
                    try {
                        filesCount = allFiles.getCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With no files, the new empty playlist is deleted again. Otherwise the limit
                    // is capped at the number of files; with 500 files and a limit of 20, 20
                    // rounds run.
                    if (filesCount != 0) {
                        if (filesCount < maxCount) {
                            maxCount = filesCount;
                        }
                        long playlistId = playlistDao.getPlaylistIdByName(getActivity(), playlistName);
                        // New entries start at the playlist's current track count, and each added
                        // track takes the next position.
                        int storeId = playlistDao.countPlaylistTracks(getActivity(), playlistId);
                        taskResult.id = playlistId;

                        // Runs maxCount rounds. In album mode each round adds every track of one
                        // random album; in track mode each round adds one random file. A mode
                        // matching neither text only counts the rounds.
                        do {
                            count++;
                            if ((result.equals(getActivity().getString(R.string.album_mode)))){
                                String albumId = playlistDao.getRandomAlbumId(allFiles);
                                Cursor albumTracks = playlistDao.queryAlbumTracks(getContext(), albumId);
                                if (albumTracks != null && albumTracks.moveToFirst()) {
                                    albumTracks.moveToFirst();
                                    while (!albumTracks.isAfterLast()) {
                                        String trackId = albumTracks.getString(albumTracks.getColumnIndex(playlistDao.fileIdAlias));
                                        playlistDao.addPlaylistEntry(getActivity(), trackId, playlistId, storeId);
                                        albumTracks.moveToNext();storeId++;
                                    }
                                }
                                if (albumTracks != null) albumTracks.close();

                            } else if (result.equals(getActivity().getString(R.string.track_mode))) {
                                String trackId = playlistDao.getRandomFileId(allFiles);
                                playlistDao.addPlaylistEntry(getActivity(), trackId, playlistId, storeId++);
                            }
                        } while (count <= maxCount - 1);
                        allFiles.close();
                    } else {
                        taskResult.message = getString(R.string.none_found);
                        playlistDao.deletePlaylist(getActivity(), playlistName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    taskResult.message =  e.getMessage();
                }
            return taskResult;
        }

        /**
         * Clears busy and listLoaded. When no failure was reported and the m3u_export preference
         * is on, the playlist is exported unless the saved playlist type equals the m3u text. The
         * query runs again in every case.
         */
        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);
            busy = false;
            listLoaded = false;
            if (listener != null) {
                listener.hideProgress();
                if(taskResult.message==null) {
                    boolean export = prefs.getBoolean(getString(R.string.m3u_export),false);
                    long playlistId = taskResult.id;
                    if (export) {
                        String error = null;
                        try {
                            String playlistType = preferencesHelper.getPlaylistType(getContext());
                            if (!playlistType.equals(getContext().getString(R.string.m3u))){
                            error = playlistHelper.exportPlaylistById(getActivity(),playlistId,sortOrder);}
                            if (error != null) {
                                if (error.equals(getString(R.string.setpermissions_defaults)))
                                    error = exportPath + error;
                            showSnackbar(error);}

                        } catch (Exception e) {
                            if (attached)
                                showSnackbar(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    if (getActivity().findViewById(R.id.detailContainer) != null) {
                        listener.showDetail(playlistId);
                    }
                } else
                        if(attached){ showSnackbar(taskResult.message);}

            }
            viewModel.updateQuery(loaderId, playlistUri, projection, selectionClause, selectionArgs, sortOrderClause);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            busy = true;
            if (listener != null) {
                listener.showProgress();
            }
        }

    }


    /**
     * Removes duplicate entries from each ticked playlist; the ids are collected in onPreExecute
     * on the main thread.
     */
    private class DedupeTask extends AsyncTask<Void, Void, TaskResult> {
        @Override
        protected TaskResult doInBackground(Void... voids) {
            TaskResult taskResult = new TaskResult();
            int playlistCount = selectedIds.size();
            int count = 0;
            // When the id list is empty, the first get throws inside the try and is only logged,
            // so the task ends without changes.
            do {
                try {
                    long playlistId = selectedIds.get(count);
                    removeDuplicatesFromPlaylist(getActivity(),playlistId);
                    taskResult.id = playlistId;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                count++;} while(count<playlistCount);
            return taskResult;
        }

        /**
         * Clears busy and all ticks, runs the query again, and shows the last processed playlist
         * in the detail pane when two panes are shown and the fragment is visible.
         */
        @Override
        protected void onPostExecute(TaskResult taskResult) {
            busy = false;
            if (listener != null) {
                mainCheckBox.setChecked(false);
                adapter.selectAll(false);
                viewModel.updateQuery(loaderId, playlistUri, projection, selectionClause, selectionArgs, sortOrderClause);
                listener.hideProgress();
                if (getActivity().findViewById(R.id.detailContainer) != null && getUserVisibleHint()){
                    listener.showDetail(taskResult.id);
                }
            }
            super.onPostExecute(taskResult);
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.showProgress();
                }
            busy = true;
            collectSelectedIds();
            super.onPreExecute();
        }

    }

    /**
     * Shuffles each ticked playlist through shuffleTracks; the ids are collected in onPreExecute,
     * as in DedupeTask.
     */
    private class ShuffleTask extends AsyncTask<Void, Void, TaskResult> {
        @Override
        protected TaskResult doInBackground(Void... voids) {
            TaskResult taskResult = new TaskResult();
            int playlistCount = selectedIds.size();
            int count = 0;
            do {
                try {
                    long playlistId = selectedIds.get(count);
                    shuffleTracks(playlistId);
                    taskResult.id = playlistId;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                count++;} while(count<playlistCount);
            return taskResult;
        }

        /**
         * busy is cleared only when the host is still present. The playlist query does not run
         * again, since shuffling changes no names or counts.
         */
        @Override
        protected void onPostExecute(TaskResult taskResult) {
            if (listener != null) {
                listener.hideProgress();
                mainCheckBox.setChecked(false);
                adapter.selectAll(false);
                busy = false;
                if (getActivity().findViewById(R.id.detailContainer) != null && getUserVisibleHint()){
                    listener.showDetail(taskResult.id);}
            }
            super.onPostExecute(taskResult);
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {listener.showProgress();}
            busy = true;
            collectSelectedIds();
            super.onPreExecute();
        }

    }

    // adds the tracks of a playlist to Poweramp's queue
    private class DeleteTask extends AsyncTask<Long, Void, TaskResult> {
        /**
         * Passes each file id of the playlist to addToQueue on the background thread;
         * onPostExecute then sends playlistDao's reload broadcast.
         */
        @Override
        protected TaskResult doInBackground(Long... longs) {
            TaskResult taskResult = new TaskResult();
            taskResult.error = null;
            //get playlistId passed to doInBackground
            long playlistId = longs[0];
            taskResult.id = playlistId;
            //query playlist tracks
            Cursor cursor = playlistDao.queryPlaylistTracks(appContext, playlistId, null);
            if (cursor!= null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndex(playlistDao.fileIdAlias));
                    playlistDao.addToQueue(appContext, id);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) cursor.close();
            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            if (listener != null) {
                listener.hideProgress();
                playlistDao.sendReloadBroadcast(appContext);
                String error = taskResult.error;
                if (error != null) {
                    showSnackbar(error);}}
            // Toggles the tick of the row the menu was opened on.
            adapter.toggleSelection(lastPosition);
            super.onPostExecute(taskResult);
            }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.showProgress();
            }
        }
    }

    private class RatingTask extends AsyncTask<Integer, Void, TaskResult> {
        //set the rating of the playlist's tracks (or of all tracks) and log each change
        @Override
        protected TaskResult doInBackground(Integer... ints) {
            final TaskResult result = new TaskResult();
            result.error = null;
            // With selectedId 0 every library file is rated, otherwise only the playlist's tracks.
            // The log is opened in the m3u folder under the playlistRatingLog name. Each path is
            // the folder path plus the file name, and each line holds the time and either the
            // error or the path and rating, such as "<time> Updated:  /Music/a.mp3. Rating = 3"
            // for folder /Music/ and file a.mp3. result.error keeps the outcome of the last file.
            int newRating = ints[0];
            result.id = selectedId;
            logTitle = appContext.getString(R.string.playlistRatingLog);
            Cursor d = null;
            String filePath;
            if (powerampInstalled) {
                if (selectedId != 0) {
                    d = playlistDao.queryPlaylistTracks(getActivity(), selectedId, null);
                } else {
                    d = playlistDao.queryAllFiles(appContext);
                }
                if (d != null && d.moveToFirst()) {
                    int fileNameField = d.getColumnIndex(playlistDao.fileNameAlias);
                    // If the log cannot be opened, no rating is changed and only the error is
                    // reported.
                    result.error = openM3uWriter(logTitle);
                    if (result.error == null && outputWriter != null) {
                        d.moveToFirst();
                        while (!d.isAfterLast()) {
                            String fileName = d.getString(fileNameField);
                            filePath = d.getString(d.getColumnIndex(playlistDao.folderPathAlias));
                            filePath += fileName;
                            if (filePath != null) {
                                result.error = playlistDao.setFileRating(getActivity(), filePath, newRating);
                                try {
                                    long timeStamp = System.currentTimeMillis();
                                    String timeStamp_ = dateFormatter.formatDate(timeStamp);
                                    if (result.error != null)
                                        outputWriter.append(timeStamp_ + " Error:  " + result.error + "\n");
                                    else
                                        outputWriter.append(timeStamp_ + " Updated:  " + filePath + ". Rating = " + newRating + "\n");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    outputWriter.append("File not found:  " + filePath + "\n");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            d.moveToNext();
                        }
                    } else {
                        try {
                            if (outputWriter != null) {
                                long timeStamp = System.currentTimeMillis();
                                String timeStamp_ = dateFormatter.formatDate(timeStamp);
                                outputWriter.append(timeStamp_ + " Error:  " + result.error + "\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    d.close();
                }
            }
            return result;
        }

        /**
         * Closes the log in every case, then posts a notification pointing at exportPath plus
         * logTitle, which is the same m3u folder openM3uWriter wrote to. Building that
         * notification is wrapped so a failure only gets logged.
         */
        @Override
        protected void onPostExecute(TaskResult result) {
            if (listener != null) {
                listener.hideProgress();
                if (result.error == null) {
                    if (attached) {
                        showSnackbar(getString(R.string.Pop2paTagupdateFinished));}

                } else {
                    try {
                        if (outputWriter != null) {
                            outputWriter.append("Error : " + result.error + "\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (attached) {
                        showSnackbar(result.error);}
                }
            }
            try {
                if (outputWriter != null) {
                    outputWriter.close();
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // The notification points at the log file in the export folder.
                File logFile = new File(exportPath, logTitle);
                showExportNotification(logFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listener != null && getActivity() != null && getActivity().findViewById(R.id.detailContainer) != null){
                listener.showDetail(result.id);}
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.showProgress();
            }
        }
    }

    /**
     * Runs updateMp3Tags for one playlist name off the main thread. onPostExecute sets
     * selectedName to null, so the row menu must be opened again before another action that works
     * by name.
     */
    private class Mp3TagUpdateTask extends AsyncTask<String, Void, TaskResult>{

        @Override
        protected TaskResult doInBackground(String... strings) {
            TaskResult result = new TaskResult();
            result.error = null;
            String fileName = strings[0];
            result.error = updateMp3Tags(fileName);

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            selectedName=null;
            String error = result.error;
            if (listener != null) {
                listener.hideProgress();
                if (attached) {
                    if (error == null) {
                        showSnackbar(getString(R.string.mp3TagupdateFinished));
                    } else {
                        showSnackbar(error);
                    }
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.showProgress();
                showSnackbar(getString(R.string.mp3Tagupdate));

            }

        }

    }

    /**
     * Writes a ratings export and a small progress log into the ratings folder. Any older copy
     * under the poweramp_ratings_old name is deleted and the current export renamed to that name,
     * so one previous export is kept.
     */
    private class ExportRatingsTask extends AsyncTask<Void, Void, TaskResult> {

        @Override
        protected TaskResult doInBackground(Void... unused) {
            TaskResult result = new TaskResult();
            OutputStreamWriter outputWriter = null;
            OutputStream outputStream = null;
            result.error = null;
            DocumentFile exportDirectory;
            Cursor d;
            d = playlistDao.queryAllFiles(appContext);
            if (d != null && d.moveToFirst()) {
                final String path = pathHelper.getDefaultPath(appContext, "ratings").toString();
                File errorLog = new File(path);
                // When the ratings folder does not exist as a file path, nothing is written and
                // the file_not_found text is returned.
                if (errorLog.exists()) {
                    exportDirectory = documentHelper.findDocumentFile(errorLog, appContext);
                    if (exportDirectory != null) {
                        DocumentFile f = exportDirectory.findFile(appContext.getString(R.string.poweramp_ratings_export_error));
                        File tempCopy = new File(path + "/" + appContext.getString(R.string.poweramp_ratings_export_error));
                        if (tempCopy.exists()) {
                            f.delete();
                        }
                        f = exportDirectory.createFile("*/txt", appContext.getString(R.string.poweramp_ratings_export_error));
                        if (f != null) {
                            try {
                                outputStream = getContext().getContentResolver().openOutputStream(f.getUri());
                                outputWriter = new OutputStreamWriter(outputStream);
                            } catch (FileNotFoundException e) {
                                result.error = e.getMessage();
                                e.printStackTrace();
                            }
                        } else {
                            result.error = appContext.getString(R.string.error_create_file);
                            return result;
                        }
                    }
                    String newFileName = appContext.getString(R.string.poweramp_ratings_export);
                    try {
                        if (exportDirectory != null && exportDirectory.exists()) {
                            DocumentFile f = exportDirectory.findFile(newFileName);
                            DocumentFile f2 = exportDirectory.findFile(appContext.getString(R.string.poweramp_ratings_old));
                            if (f2 != null) {
                                f2.delete();
                            }
                            if (f != null) {
                                f.renameTo(appContext.getString(R.string.poweramp_ratings_old));
                            }
                            f = exportDirectory.findFile(newFileName);
                            if (f != null) {
                                f.delete();
                            }
                            f = exportDirectory.createFile("text/txt", newFileName);
                            if (f != null && f.exists()) {
                                long timeStamp = System.currentTimeMillis();
                                String timeStamp_ = dateFormatter.formatDate(timeStamp);
                                try {
                                    outputWriter.append(timeStamp_ + " process started" + "\n");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The result is null or an error text, which the next line writes
                                // to the log.
                                result.error = playlistDao.exportRatings(appContext, d, f);
                                if (result.error != null) {
                                    outputWriter.append(timeStamp_ + " Error ocurred :" + result.error + "\n");
                                } else {
                                    outputWriter.append(timeStamp_ + " Completed successfully" + "\n");
                                }
                                try {
                                    outputWriter.append(timeStamp_ + " process finished");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            result.error = getString(R.string.error_create_file) + " " + newFileName;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    d.close();
                } else {
                    result.error = getString(R.string.file_not_found);
                }
                // The log is closed only when no error was recorded.
                if (result.error == null) {
                    try {
                        outputWriter.close();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * The notification title is either the finished text or the error itself.
         */
        @Override
        protected void onPostExecute(TaskResult result) {
            if (listener!=null){
                listener.hideProgress();}
            if (result.error== null){
                showNotification(appContext.getString(R.string.powerampExportFinished),null);
            }else {
                showNotification(result.error, null);}

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener!=null){
                listener.showProgress();}
            if(powerampInstalled) {showNotification(appContext.getString(R.string.powerampExportStarted), null);}


                }
            }

    /**
     * Imports ratings from the default ratings path on a background thread. On failure the
     * notification keeps the finished title and shows the error as its text.
     */
    private class ImportRatingsTask extends AsyncTask<Void, Void, TaskResult> {
        @Override
        protected TaskResult doInBackground(Void... voids) {
            TaskResult result = new TaskResult();
            result.error = null;
            try {
                File ratingsFile = pathHelper.getDefaultPath(appContext, "ratings");
                result.error = playlistDao.importRatings(getActivity(), ratingsFile);
            } catch (IOException e) {
                result.error = e.getMessage();
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if (listener!=null){
                listener.hideProgress();}
            if (result.error== null){
                showNotification(appContext.getString(R.string.powerampImportFinished),null);
            }else {
                showNotification(appContext.getString(R.string.powerampImportFinished), result.error);}
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNotification(appContext.getString(R.string.powerampImportStarted), null);

        }



    }


    /**
     * Reverses a playlist by building a copy. A playlist named temp is created, the tracks are
     * added from last to first, each at the copy's current count plus one, then the original is
     * deleted by selectedName and the copy renamed to that name. For tracks A, B, C the copy gets
     * C at 1, B at 2 and A at 3. result.id becomes the copy's id.
     */
    private class ReverseTask extends AsyncTask<Long, Void, TaskResult> {

        @Override
        protected TaskResult doInBackground(Long... longs) {

            TaskResult result = new TaskResult();
            result.error = null;
            final long playlistId = longs[0];
            result.id = playlistId;

            Cursor cursor = playlistDao.queryPlaylistTracks(appContext, playlistId, null);
            if (cursor!= null && cursor.moveToFirst()){
                playlistDao.createPlaylist(appContext,"temp");
                long tempPlaylistId = playlistDao.getPlaylistIdByName(appContext,"temp");

                cursor.moveToLast();
                while (!cursor.isBeforeFirst()) {
                    String id = cursor.getString(cursor.getColumnIndex(playlistDao.fileIdAlias));
                    playlistDao.addPlaylistEntry(appContext, id,tempPlaylistId,(playlistDao.countPlaylistTracks(appContext,tempPlaylistId)+1));
                    cursor.moveToPrevious();
            }
            playlistDao.deletePlaylist(appContext,selectedName);
            playlistDao.renamePlaylist(appContext,selectedName,tempPlaylistId);
                result.id = tempPlaylistId;

            }
            if (cursor != null) cursor.close();

            return result;
        }

        /**
         * Sends the reload broadcast, toggles the row tick, runs the query again, and shows the
         * reversed playlist, which now has a new id, in the detail pane.
         */
        @Override
        protected void onPostExecute(TaskResult result) {
            if (listener != null) {
                listener.hideProgress();
                playlistDao.sendReloadBroadcast(appContext);
                if(result.error!=null) {showSnackbar(result.error);}
            }
            adapter.toggleSelection(lastPosition);
            adapter.notifyDataChanged();
            viewModel.updateQuery(loaderId, playlistUri, projection, selectionClause, selectionArgs, sortOrderClause);
            if (listener != null && getActivity() != null && getActivity().findViewById(R.id.detailContainer) != null) {
                listener.showDetail(result.id);}
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.showProgress();}

        }


        }

    /**
     * Deletes each ticked playlist by name, with the names collected in onPreExecute. That method
     * calls listener without a null check, so the task must be started while the fragment has a
     * host.
     */
    private class DeletePlaylistsTask extends AsyncTask<Void, Void, TaskResult> {
        @Override
        protected TaskResult doInBackground(Void... voids) {
            TaskResult result = new TaskResult();
            result.error = null;
            int size = selectedNames2.size();

            // hasSelection reads the adapter's flags from this thread; the names were captured
            // beforehand, so the loop runs over selectedNames2.
            if (hasSelection()){
                int now = 0;
                do {
                    String itemName = selectedNames2.get(now);
                    playlistDao.deletePlaylist(getActivity(), itemName);
                    now++;
                } while (now < size);
            }return result;
        }

        /**
         * busy is cleared and an empty adapter installed before the query runs again, so the
         * deleted rows disappear at once and the new result is shown.
         */
        @Override
        protected void onPostExecute(TaskResult result) {
            busy = false;
            mainCheckBox.setChecked(false);
            adapter.selectAll(false);
            if (listener != null) {
                listener.hideProgress();
                adapter = new PowerampPlaylistAdapter(getActivity(), null, adapterListener);
                recyclerView.setAdapter(adapter);
                viewModel.updateQuery(loaderId, playlistUri, projection, selectionClause, selectionArgs, sortOrderClause);
                if(result.error!=null) {showSnackbar(result.error);}
            }
            if (listener != null && getActivity() != null && getActivity().findViewById(R.id.detailContainer) != null) {
                listener.showDetail(0);}
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.showProgress();
            busy=true;
            collectSelectedNames();
        }

    }

/**
 * Appends the tracks of each listed playlist to the playlist with id mergeTargetId. When
 * delete_merged_playlists is on (it defaults to true), each source is deleted by name afterwards.
 */
private class MergePlaylistsTask extends AsyncTask<ArrayList<Long>, Void, TaskResult> {
    @Override
    protected TaskResult doInBackground(ArrayList<Long>... arrayLists) {
        ArrayList<Long> selectedIds = arrayLists[0];
        TaskResult result = new TaskResult();
        result.message = mergePlaylists(selectedIds);
        return result;
    }


    /**
     * Positions continue after the target's current count: with an empty target and sources of 3
     * and 2 tracks, the first gets 1 to 3 and the second 4 and 5. A source is skipped once the
     * fragment is no longer added, and a failure on one source is logged while the rest still run.
     * Only an empty list returns an error.
     */
    public String mergePlaylists(ArrayList<Long> selectedIds) {
        int playlistCount = selectedIds.size();
        int count = 0;
        String error = null;
        boolean deleteMe = prefs.getBoolean(getString(R.string.delete_merged_playlists), true);
        if (playlistCount > 0) {
            do {
                if( isAdded()) {
                    try {
                        int storeId = playlistDao.countPlaylistTracks(getActivity(), mergeTargetId) + 1;
                        Long mergeCandidateId = selectedIds.get(count);
                        Cursor tracks = playlistDao.queryPlaylistTracks(getActivity(), mergeCandidateId, null);
                        tracks.moveToFirst();
                        while (!tracks.isAfterLast()) {
                            String fileIdString = tracks.getString(tracks.getColumnIndex(playlistDao.fileIdAlias));
                            playlistDao.addPlaylistEntry(getActivity(), fileIdString, mergeTargetId, storeId);
                            tracks.moveToNext();storeId++;
                        }
                        tracks.close();
                        if(deleteMe) {
                            String playlistName = playlistDao.getPlaylistName(getActivity(), String.valueOf(mergeCandidateId));
                            playlistDao.deletePlaylist(getContext(), playlistName);
                        }
                    } catch(Exception e){
                        e.printStackTrace();

                    }
                }
                count++;
            } while (count < playlistCount);
        } else error = "problem encountered";
return error;
    }

    /**
     * On success the query runs again, the detail pane shows the target and all ticks are cleared,
     * but only while the fragment is added; an error is also shown only while added.
     */
    @Override
    protected void onPostExecute(TaskResult result) {
        busy = false;
        String error = result.message;
        if (error == null){
            if (listener != null) {
                listener.hideProgress();}
            if(isAdded()) {
                viewModel.updateQuery(loaderId, playlistUri, projection, selectionClause, selectionArgs, sortOrderClause);
                if (getActivity().findViewById(R.id.detailContainer) != null)
                    listener.showDetail(mergeTargetId);
                showSnackbar(getString(R.string.playlists_merged));
                mainCheckBox.setChecked(false);
                adapter.selectAll(false);
            }
        } else{
            if(isAdded()) {
                showSnackbar(result.message);
            }
        }
        super.onPostExecute(result);
    }

    /**
     * Runs instead of onPostExecute when the task is cancelled, and tells the host.
     */
    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onTaskCancelled();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        busy=true;
        if (listener != null) {
            listener.showProgress();
        }
    }
}


/**
 * Sorts one playlist by a chosen column; args are the playlist id and the column index.
 * fillFileNames reads the file ids, the switch fills sortValues with one key per track (a null key
 * becomes empty text), both lists are sorted together, and the playlist is rewritten in the new
 * order.
 */
private class SortTask extends AsyncTask<Long, Void, TaskResult>{

    @Override
    protected TaskResult doInBackground(Long ...args) {
        int count=0;
        long playlistId = args[0];
        TaskResult result = new TaskResult();
        result.id = playlistId;
        long sortBy = args[1];

        // Works only when selectedId is set; the id used is the one passed in args[0].
        if (selectedId != 0 && selectedNames!= null) {
            Cursor cursor = playlistDao.queryPlaylistTracks(getActivity(), playlistId, null);
            fillFileNames(cursor);
            if (cursor != null && cursor.moveToFirst()) {
                // Column index: 0 artist, 1 file name, 2 track number, 3 album, 4 album artist, 5
                // genre, 6 fileComposerIdAlias, 7 year, 8 duration, 9 file name, 10 rating, 11
                // times played. Any other index only closes the cursor.
                switch((int) sortBy) {

                    case 0:
                         cursor.moveToFirst();
                        //collect the sort values of the tracks
                        while (!cursor.isAfterLast()) {
                            String name = cursor.getString(cursor.getColumnIndex(playlistDao.artistNameAlias));
                            if (name == null) name = "";
                            sortValues.add(name);
                            cursor.moveToNext();
                        }
                        sortLabel = " pampartist " + sortOrder;
                        break;

                    case 1:
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                String name = cursor.getString(cursor.getColumnIndex(playlistDao.fileNameAlias));
                                if (name == null) name = "";
                                sortValues.add(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                        sortLabel = " pamptrack_name " + sortOrder;
                        break;

                    case 2:
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                String name = cursor.getString(cursor.getColumnIndex(playlistDao.fileTrackNumberAlias));
                                if (name == null) name = "";
                                sortValues.add(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                        sortLabel = " pamptrack_no " + sortOrder;
                        break;
                    case 3:
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                String name = cursor.getString(cursor.getColumnIndex(playlistDao.albumNameAlias));
                                if (name == null) name = "";
                                sortValues.add(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                        sortLabel = " pampalbum " + sortOrder;
                        break;
                    case 4:
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                String name = cursor.getString(cursor.getColumnIndex(playlistDao.albumArtistNameAlias));
                                if (name == null) name = "";
                                sortValues.add(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                        sortLabel = " album_artist " + sortOrder;
                        break;
                    case 5:
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                String name = cursor.getString(cursor.getColumnIndex(playlistDao.fileGenreAlias));
                                if (name == null) name = "";
                                sortValues.add(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                        sortLabel = " pampgenre " + sortOrder;
                        break;
                    case 6:
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                String name = cursor.getString(cursor.getColumnIndex(playlistDao.fileComposerIdAlias));
                                if (name == null) name = "";
                                sortValues.add(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                        sortLabel = " pampcomposer " + sortOrder;
                        break;
                    case 7:
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                String name = cursor.getString(cursor.getColumnIndex(playlistDao.fileYearAlias));
                                if (name == null) name = "";
                                sortValues.add(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                        sortLabel = " pampyear " + sortOrder;
                        break;
                    case 8:
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                String name = cursor.getString(cursor.getColumnIndex(playlistDao.fileDurationAlias));
                                if (name == null) name = "";
                                sortValues.add(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                        sortLabel = " pampduration " + sortOrder;
                        break;
                    case 9:
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                String name = cursor.getString(cursor.getColumnIndex(playlistDao.fileNameAlias));
                                if (name == null) name = "";
                                sortValues.add(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                        sortLabel = " pampname " + sortOrder;
                        break;
                    case 10:
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                String rating = cursor.getString(cursor.getColumnIndex(playlistDao.fileRatingAlias));
                                if (rating == null) rating = "";
                                sortValues.add(rating);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                        sortLabel = " pamprating " + sortOrder;
                        break;
                    case 11:
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            try {
                                String name = cursor.getString(cursor.getColumnIndex(playlistDao.filePlayedTimesAlias));
                                // String.valueOf turns a null count into the text null rather than
                                // empty text.
                                sortValues.add(String.valueOf(name));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cursor.moveToNext();
                        }
                        sortLabel = " times_played " + sortOrder;
                        break;
                    default:
                        cursor.close();
                }
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();

            // Only "DESC" sorts descending; anything else, null included, sorts ascending.
            if (sortValues != null) {
                if ("DESC".equals(sortOrder)) sortNamesDescending(sortValues);
                else sortNamesAscending(sortValues);


                // Every entry is removed through getEntryId for its file id, then all are added
                // again at positions 0 to n-1 in sorted order. An id that is not a number is
                // skipped at removal but is still added again.
                if (selectedNames.size() > 0) {
                    do {
                        try {
                            String removeFileId = selectedNames.get(count);
                            long fileId = Long.parseLong(removeFileId);
                            String entryId = playlistDao.getEntryId(appContext, result.id, fileId);
                            playlistDao.removePlaylistEntry(appContext, result.id, entryId);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        count++;
                    } while (count <= selectedNames.size() - 1);
                    count = 0;
                    do {
                        playlistDao.addPlaylistEntry(appContext, String.valueOf(selectedNames.get(count)), result.id, count);
                        count++;
                    } while (count <= selectedNames.size() - 1);
                }
            }}
            return result;}

    /**
     * Clears busy and all ticks and shows the playlist in the detail pane; the playlist query does
     * not run again.
     */
    @Override
    protected void onPostExecute(TaskResult result) {
        if (listener != null) {
            busy = false;
            if (listener != null) {
                listener.hideProgress();
                if (getActivity().findViewById(R.id.detailContainer) != null){
                    listener.showDetail(result.id);}
            }
            mainCheckBox.setChecked(false);
            adapter.selectAll(false);
            adapter.notifyDataChanged();
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        if (listener!=null){
            listener.showProgress();
        }busy = true;
        super.onPreExecute();
    }
}



    private class Pa2AndroidTask extends AsyncTask<ArrayList<String>, Void, TaskResult> {
        /*Copies each selected Poweramp playlist into a new Android (MediaStore) playlist.*/

        @Override
        protected TaskResult doInBackground(ArrayList<String>... arrayLists) {
            TaskResult result = new TaskResult();
            result.error = null;

            int playlistCount = selectedNames2.size();
            int count = 0;
            if (playlistCount > 0) {
                do {
                    String fileId;
                    // The endings .m3u8 and .m3u are stripped, so Mix.m3u8 becomes Mix. When an
                    // Android playlist with that name already exists, the playlist is skipped and
                    // result.error names it; if several are skipped, only the last name is kept.
                    String a_playlistName = selectedNames2.get(count);
                    long a_playlist_id = playlistDao.getPlaylistIdByName(getActivity(), a_playlistName);
                    String playlistName = a_playlistName.replace(".m3u8","").replace(".m3u","");
                    long playlistId = playlistHelper.lookupPlaylistId(getActivity(), playlistName);
                    if (playlistId == 0) {
                        playlistHelper.createPlaylist(getActivity(), playlistName);
                        Cursor tracks = playlistDao.queryPlaylistTracks(getActivity(), a_playlist_id, null);
                        if (tracks != null) {
                            long newPlaylistId = playlistHelper.getPlaylistIdByName(getActivity(),playlistName);
                            Uri playlistUri = uriBuilder.playlistMembersUri(newPlaylistId);
                            tracks.moveToFirst();
                            int storeId = 0;
                            // Positions follow the source order, counting tracks with no
                            // MediaStore match, so a missing second track leaves members at 0 and
                            // 2.
                            while (!tracks.isAfterLast()) {
                                String fileName = tracks.getString(tracks.getColumnIndex(playlistDao.fileNameAlias));
                                fileId = pathResolver.getIdByFileName(getActivity(), fileName);
                                if (fileId != null) {
                                    playlistHelper.insertPlaylistMember(getActivity(), fileId, newPlaylistId, storeId, playlistUri);
                                }
                                storeId++;
                                tracks.moveToNext();
                            }
                            tracks.close();
                        }
                    } else  result.error = playlistName +" "+getString(R.string.exists);
                    count++;
                } while (count < playlistCount);
            }
            return result;
        }

        /**
         * On success the selection flags are reset to the row count, which clears every tick.
         */
        @Override
        protected void onPostExecute(TaskResult result) {
            busy = false;
            if (listener != null) {
                listener.hideProgress();
                mainCheckBox.setChecked(false);
                if(result.error==null){
                    if (isAdded()) {
                        showSnackbar(getString(R.string.pa2androidFinished));
                        adapter.resetSelection(adapter.getItemCount());
                        adapter.notifyDataChanged();
                    }

                } else if (isAdded()) {
                    showSnackbar(result.error);

                }
            }
        }

        /**
         * busy is set so query results that arrive in the meantime do not replace the list.
         */
        @Override
        protected void onPreExecute() {
            busy = true;
            super.onPreExecute();
            if (listener != null) {
                listener.showProgress();
                showSnackbar(getString(R.string.pa2android));
            }
        }
    }


}
