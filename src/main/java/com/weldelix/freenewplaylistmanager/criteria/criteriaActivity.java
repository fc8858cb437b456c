/*
 * Lets the user pick a song criterion from a dialog, lists the distinct values of that criterion
 * found in the device media store, and turns the ticked values into a list of song IDs. Criteria
 * include artist, album, album artist, composer, genre, year, decade, duration and date added,
 * plus a custom query that swaps in QueryEditFragment. The flow starts in showCriteriaDialog.
 * onCriteriaSelected runs a query and a load method fills items, then updateAdapter shows them.
 * The add-to-playlist menu builds selectionFilter from the ticked rows, and LoadSongsTask turns it
 * into a WHERE clause off the main thread and sends the collected IDs to
 * showCriteriaSelection_Activity. State is shared through fields such as selectedCriteria,
 * selectionFilter, items, selectedIds and cursor, so a criterion must be chosen before a filter is
 * built, and the filter must be built before the task runs.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.weldelix.freenewplaylistmanager.PlaylistSaver;
import com.weldelix.freenewplaylistmanager.ProgressBarHelper;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.dialogs.DatePickerFragment;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;

public class criteriaActivity extends AppCompatActivity implements QueryEditFragment.PlaylistRequestListener, DatePickerFragment.DateSelectedListener {
    /**
     * Label of the current criterion, set in onCriteriaSelected to one of the lower-case criterion
     * strings or the Custom string. It is null until a choice is made, and while null
     * updateAdapter builds no adapter.
     */
    private String selectedCriteria = null;
    private String tagName = criteriaActivity.class.getSimpleName();
    private Menu optionsMenu;

    private IndexFastScrollRecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Shown while LoadSongsTask runs and hidden again by updateAdapter, onBackPressed and the
     * recycle menu item.
     */
    ProgressBar progressBar;

    /**
     * Built by buildDecadeFilter, buildDurationFilter or buildQuotedSelection from the ticked
     * rows. LoadSongsTask then reshapes it into a WHERE clause.
     */
    private String selectionFilter;
    /**
     * WHERE clause last built by LoadSongsTask from selectionFilter.
     */
    private String whereClause = null;
    private String viewMode;
    private Context context;
    /**
     * Spacing decoration currently installed, kept so the next layout pass can remove it before
     * adding a new one.
     */
    private ItemSpacingDecoration itemDecoration;
    private SelectionPreferenceActivity viewPrefs = new SelectionPreferenceActivity();
    private ImageButton menuListButton;
    private ImageButton menuGridButton;
    private CheckBox selectAllCheckBox;
    private boolean adapterLocked = false; // Set true if adapter cannot be reset.
    private CriteriaAdapter adapter;
    /**
     * Click handler built in onCreate and passed to every new CriteriaAdapter.
     */
    private CriteriaAdapter.ItemClickListener adapterListener;
    private View rootView;
    /**
     * Column count computed in setupLayoutListener. It is also passed to ItemSpacingDecoration and
     * is 1 in list mode.
     */
    private int gridColumns = 1;
    private AdView adView;

    /**
     * Cursor of the current criteria query. addItem reads the song ID from this field, so every
     * load method must run while this field points at the same cursor it is iterating.
     */
    private Cursor cursor = null;
    private Context baseContext = this;
    /**
     * Used both as the QueryEditFragment tag and as its back-stack name, so the recycle menu item
     * can find and remove the fragment.
     */
    private String fragmentTag = "SQL_EDIT_TAG";
    /**
     * The most recent load task, checked before starting another and cancelled on pause, stop and
     * destroy.
     */
    private LoadSongsTask loadTask;
    private AlertDialog criteriaDialog;

    /**
     * Distinct display values shown in the list. addItem keeps out repeats.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Song IDs for the Custom criterion. LoadSongsTask copies them through a MatrixCursor.
     */
    private ArrayList<String> customIds = new ArrayList<>();
    /**
     * Song IDs gathered for the chosen values and sent to showCriteriaSelection_Activity. The list
     * is cleared at each criteria choice and at the start of each task run.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();
    private String themeKey;
    private SharedPreferences prefs;

    private MediaStoreQueries mediaQueries = new MediaStoreQueries();
    private AlbumQueries albumQueries = new AlbumQueries();
    private final ProgressBarHelper dialogHelper = new ProgressBarHelper();
    private PowerampLibraryHelper powerampPlaylists = new PowerampLibraryHelper();
    private final PlaylistManager androidPlaylists = new PlaylistManager();
    private final PlaylistSaver playlistWriter = new PlaylistSaver();
    private final TimeUtils dateParser = new TimeUtils();
    /**
     * Wall-clock time in milliseconds, captured once in onCreate.
     */
    private long startTimeMillis = 0;


    /**
     * Fades the list out over 400 ms. When that animation ends, it asks the active layout manager
     * to lay out again and fades the list back in over 400 ms, so a span or mode change happens
     * while the list is invisible. The size argument is not read.
     */
    private void fadeOutAndScrollToTop(int size) {
        Animation fade = new AlphaAnimation(1, 0);
        fade.setInterpolator(new DecelerateInterpolator());
        fade.setDuration(400);
        Animation.AnimationListener animListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // setupLayoutManager only creates the manager for the current mode, so viewMode
                // decides which one exists here.
                if (viewMode.equals("grid")) {
                    gridLayoutManager.requestLayout();
                } else {
                    linearLayoutManager.requestLayout();
                }
                Animation fade = new AlphaAnimation(0, 1);
                fade.setInterpolator(new AccelerateInterpolator());
                fade.setDuration(400);
                recyclerView.startAnimation(fade);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };
        fade.setAnimationListener(animListener);
        recyclerView.startAnimation(fade);
    }

    /**
     * Converts density-independent pixels to whole device pixels, rounding to the nearest pixel.
     * At a density of 2.0, 15 dp gives 30 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    // Show a temporary message on screen in a snack bar.
    private void showSnackbar(String message) {
        View containerLayout = findViewById(android.R.id.content);
        Snackbar.make(containerLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Adds a display value once and ignores empty strings and repeats. On a first occurrence it
     * also stores the _ID of the current row of the cursor field, so the ID list ends up with one
     * song ID per distinct value, in first-seen order.
     */
    public void addItem(String song) {
        if (song.length() > 0) {
            if (!items.contains(song)) {
                items.add(song);

                // Get the ID from the current cursor item and add it to the ID list.
                String songID = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                selectedIds.add(songID);
            }
        }
    }

    /**
     * In-place case-insensitive exchange sort, O(n²). Each position a is compared with every later
     * position, and the two are swapped whenever the later value sorts first. For ["beta",
     * "Alpha", "gamma"] the first pass gives ["Alpha", "beta", "gamma"].
     */
    public void sortList(ArrayList<String> array) {
        int a, b;
        String temp;
        for (a = 0; a < array.size(); a++) {
            for (b = a + 1; b < array.size(); b++) {
                if (array.get(b).compareToIgnoreCase(array.get(a)) < 0) {
                    temp = array.get(a);
                    array.set(a, array.get(b));
                    array.set(b, temp);
                }
            }
        }
    }

    // Create selection criteria as a comma delimited list of decades.
    public void buildDecadeFilter() {
        // For a ticked label such as "1990 to 2000", the text is cut one character before the
        // first space, giving "199". Then "1990," through "1999," are appended. A label of three
        // characters or fewer keeps the decade from the previous ticked row. LoadSongsTask removes
        // the trailing comma later.
        ArrayList<Boolean> checked;
        String decade = "";

        checked = adapter.getCheckedStates();
        selectionFilter = "";
        // If any checkboxes are ticked
        for (int a = 0; a < checked.size(); a++) {
            boolean isChecked = checked.get(a);
            if (isChecked) {
                if (adapter.getItem(a).length() > 3) {
                    decade = adapter.getItem(a).substring(0, adapter.getItem(a).indexOf(" ") - 1);
                }
                selectionFilter = selectionFilter + decade + "0,";
                for (int b = 1; b < 10; b = b + 1) {
                    selectionFilter = selectionFilter + decade + b + ",";
                }
            }
        }
    }

    // Create selection criteria as a list of duration ranges joined by OR.
    public void buildDurationFilter() {
        // Maps each ticked bucket label back to its millisecond range and joins the ranges with
        // OR. The first two buckets ticked yield "(duration >= 0 AND duration <= 300000) OR
        // (duration >= 300001 AND duration <= 600000)". The bounds are the same as in
        // loadDurations, so each listed bucket matches exactly the songs counted into it.
        ArrayList<Boolean> checked;

        checked = adapter.getCheckedStates();
        selectionFilter = "";
        // If any checkboxes are ticked
        for (int a = 0; a < checked.size(); a++) {
            boolean isChecked = checked.get(a);
            if (isChecked) {
                String min = null;
                String max = null;
                String temp = adapter.getItem(a);
                if (temp.equals(baseContext.getString(R.string.uptofivemins))) {
                    min = "0";
                    max = "300000"; // End at 5 minutes.
                }
                if (temp.equals(baseContext.getString(R.string.upto10mins))) {
                    min = "300001";
                    max = "600000"; // End at 10 minutes.
                }
                if (temp.equals(baseContext.getString(R.string.uptofifteenmins))) {
                    min = "600001";
                    max = "900000"; // End at 15 minutes.
                }
                if (temp.equals(baseContext.getString(R.string.uptotwentymins))) {
                    min = "900001";
                    max = "1200000"; // End at 20 minutes.
                }
                if (temp.equals(baseContext.getString(R.string.upovertwentymins))) {
                    min = "1200001";
                    max = "999999999"; // End at a really big number.
                }
                selectionFilter = selectionFilter + "(duration" + " >= " + min + " AND "
                        + "duration" + " <= " + max + ") OR ";
            }
        }
        // Drops the separator after the last range. With nothing ticked, the filter stays empty.
        if (selectionFilter.endsWith(" OR ")) {
            selectionFilter = selectionFilter.substring(0, selectionFilter.lastIndexOf(" OR "));
        }
    }

    /**
     * Builds a comma-separated list of SQL string literals from the ticked rows. For example,
     * O'Brien and Queen become 'O''Brien','Queen', because doubling a single quote keeps a name
     * from ending the literal early. The filter stays null when nothing is ticked. LoadSongsTask
     * strips the last comma and wraps the list in parentheses for an IN clause.
     */
    public void buildQuotedSelection() {
        ArrayList<Boolean> checked;
        selectionFilter = null;
        String pattern = "'";
        String comma = ",";
        checked = adapter.getCheckedStates();

        // If any checkboxes are ticked
        for (int a = 0; a < checked.size(); a++) {
            boolean isChecked = checked.get(a);
            if (isChecked) {
                String artist = adapter.getItem(a).replace("'", "''");
                if (selectionFilter == null) {
                    selectionFilter = pattern + artist + pattern + comma;
                } else {
                    selectionFilter = selectionFilter + pattern + artist + pattern + comma;
                }
            }
        }
    }

    /**
     * True only when an adapter exists and at least one of its check states is true.
     */
    public boolean hasCheckedItems() {
        boolean result = false;
        if (adapter != null) {
            ArrayList<Boolean> checkboxes = adapter.getCheckStates();
            result = checkboxes.contains(true);
        }
        return result;
    }

    /**
     * Returns the labels of the criteria_android_menu array. Clearing selectedCriteria means
     * updateAdapter does nothing until a new choice is made.
     */
    public String[] getCriteriaMenuItems() {
        selectedCriteria = null;  // Set to null to help the logic flow.
        return baseContext.getResources().getStringArray(R.array.criteria_android_menu);
    }

    /**
     * Registers a layout listener that runs once, after the RecyclerView has been measured.
     * Columns can only be computed from a real width, which is not yet known when the view is
     * created.
     */
    public void setupLayoutListener() {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so this runs once per setupLayoutListener call. Otherwise every
                // later layout pass would add decorations again.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Drops the spacing decoration from the previous run so spacing does not stack up.
                if (recyclerView.getItemDecorationCount() != 0) {
                    recyclerView.invalidateItemDecorations();
                    recyclerView.removeItemDecoration(itemDecoration);
                }
                int availableWidth = recyclerView.getMeasuredWidth();
                float gridThumbWidth = 0;
                try {
                    gridThumbWidth = context.getResources().getDimension(R.dimen.album_cover_width_small);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                if (viewMode.equals("grid")) {
                    // Calculate number of columns based on grid cell width.
                    try {
                        // The width is divided by the cell width plus a 15 px gap and floored. A
                        // 1080 px list with 150 px cells gives 1080 / 165 = 6.5, so 6 columns. If
                        // the dimension is missing, the cell width stays 0 and the result is width
                        // / 15.
                        gridColumns = (int) Math.floor(availableWidth / (gridThumbWidth + 15));
                        // Covers a list narrower than one cell, for example 100 px against 165 px,
                        // which gives 0. GridLayoutManager rejects a span count below 1.
                        if (gridColumns <= 0) {
                            gridColumns = 1;
                        }
                    } catch (Exception e) {
                        // Handle column calculation error gracefully, e.g., set a default
                        gridColumns = 1;
                    }

                    gridLayoutManager.setSpanCount(gridColumns);
                    gridLayoutManager.requestLayout();
                } else {
                    gridColumns = 1;
                    linearLayoutManager.requestLayout();
                    // Orientation 1 is vertical, so a divider line is drawn between rows.
                    recyclerView.addItemDecoration(new DividerItemDecoration(context, 1));
                }

                // Add grid spacing.  ItemDecoration has to be called every time as it is dependent on gridColumns.
                itemDecoration = new ItemSpacingDecoration(gridColumns, dpToPx(15), true);
                recyclerView.addItemDecoration(itemDecoration);
                fadeOutAndScrollToTop(gridColumns);
            }
        });
    }

    /**
     * Builds a fresh layout manager for the current viewMode. The grid starts with one span, and
     * setupLayoutListener sets the real count after measurement.
     */
    public void setupLayoutManager() {
        if (viewMode.equals("grid")) {
            gridLayoutManager = new GridLayoutManager(context, 1);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            linearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }

    /**
     * True only while the task is executing. A null, pending or finished task counts as not
     * running, so a finished task can be replaced by a new one.
     */
    public boolean isTaskRunning(AsyncTask task) {
        if (task == null) {
            return false;
        }
        return task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Shows a SimpleMessageDialog through the support fragment manager under the "messageBox" tag,
     * with the title and message in its arguments under "Title" and "Message".
     */
    public void showMessageDialog(String title, String message) {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Message", message);
        FragmentManager fragManager = getSupportFragmentManager();
        SimpleMessageDialog messageDialog = new SimpleMessageDialog();
        messageDialog.setArguments(args);
        messageDialog.show(fragManager, "messageBox");
    }

    /**
     * Handles a label picked in the criteria dialog. Each query branch stores the criterion in
     * preferences, queries the media store into the cursor field, lists the values through a load
     * method that ends in updateAdapter, and closes the cursor. An empty result shows a message
     * instead. The two date branches open a date picker and continue in onDateSelected, and Custom
     * swaps in the query editor. A label that matches no branch does nothing.
     */
    public void onCriteriaSelected(String dialogSelection) {
        // IDs from a previous choice are dropped before the load methods add new ones.
        selectedIds.clear();

        // Set up criteria queries.
        // Handle queries for Artists
        if (dialogSelection.equals(baseContext.getString(R.string.Artists))) {
            selectedCriteria = baseContext.getString(R.string.artist);
            prefs.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // Assigned to the field rather than a local, because addItem reads song IDs from the
            // field.
            this.cursor = mediaQueries.queryAllSongs(baseContext);

            if (cursor != null && cursor.getCount() > 0) {
                setTitle(selectedCriteria);
                try {
                    // Artists are read from the full song list, and addItem reduces them to one
                    // entry per name.
                    int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    loadColumnValues(cursor, columnIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No songs match, inform the user
                String message = baseContext.getString(R.string.no_details) + " " + selectedCriteria;
                showMessageDialog(getString(R.string.attention), message);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Handle queries for Media Albums.
        if (dialogSelection.equals(baseContext.getString(R.string.Album))) {
            selectedCriteria = baseContext.getString(R.string.album);
            prefs.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // Return all albums.
            this.cursor = albumQueries.queryAlbums(baseContext);

            if (cursor != null && cursor.getCount() > 0) {
                setTitle(selectedCriteria);
                // Column 1 is read by position, so the listed values depend on the column order of
                // the albums query.
                loadColumnValues(cursor, 1);
            } else {
                // No songs match, inform the user
                String message = baseContext.getString(R.string.no_details) + " " + selectedCriteria;
                showMessageDialog(baseContext.getString(R.string.attention), message);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Handle queries for Album Artists.
        if (dialogSelection.equals(baseContext.getString(R.string.Album_Artists))) {
            selectedCriteria = baseContext.getString(R.string.albumartist);
            prefs.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // Return all album artists.
            this.cursor = albumQueries.queryAudioMedia(baseContext);

            if (cursor != null && cursor.getCount() > 0) {
                setTitle(selectedCriteria);
                // Column 0 of the audio media query is read by position.
                loadColumnValues(cursor, 0);
            } else {
                // No songs match, inform the user
                String message = baseContext.getString(R.string.no_details) + " " + selectedCriteria;
                showMessageDialog(baseContext.getString(R.string.attention), message);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Handle queries for Music Composers.
        if (dialogSelection.equals(baseContext.getString(R.string.Composer))) {
            selectedCriteria = baseContext.getString(R.string.composer);
            prefs.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            this.cursor = mediaQueries.queryAllSongs(baseContext);

            if (cursor != null && cursor.getCount() > 0) {
                setTitle(selectedCriteria);
                try {
                    // Composers come from the full song list, and addItem keeps one entry per
                    // distinct name.
                    int columnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.COMPOSER);
                    loadColumnValues(cursor, columnIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No songs match, inform the user
                String message = baseContext.getString(R.string.no_details) + selectedCriteria;
                showMessageDialog(baseContext.getString(R.string.attention), message);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Handle queries for Music Genres.
        if (dialogSelection.equals(baseContext.getString(R.string.Genre))) {
            selectedCriteria = baseContext.getString(R.string.genre);
            prefs.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // A null selection asks for all genres. loadGenres later drops genres that have no
            // members.
            this.cursor = mediaQueries.queryGenres(baseContext, null);

            if (cursor != null && cursor.getCount() > 0) {
                setTitle(selectedCriteria);
                try {
                    loadGenres(cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No genres were found, inform the user
                String message = baseContext.getString(R.string.no_details) + selectedCriteria;
                showMessageDialog(baseContext.getString(R.string.attention), message);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Handle queries for Year.
        if (dialogSelection.equals(baseContext.getString(R.string.Year))) {
            selectedCriteria = baseContext.getString(R.string.year);
            prefs.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            this.cursor = mediaQueries.queryAllSongs(baseContext);

            if (cursor != null && cursor.getCount() > 0) {
                setTitle(selectedCriteria);
                try {
                    // Years are listed exactly as stored, one entry per distinct year string.
                    int columnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR);
                    loadColumnValues(cursor, columnIndex);
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    cursor.close();
                }
            } else {
                // No songs match, inform the user
                String message = baseContext.getString(R.string.no_details) + selectedCriteria;
                showMessageDialog(baseContext.getString(R.string.attention), message);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Handle queries for Decade.
        if (dialogSelection.equals(baseContext.getString(R.string.Decade))) {
            selectedCriteria = baseContext.getString(R.string.decade);
            prefs.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            this.cursor = mediaQueries.queryAllSongs(baseContext);

            if (cursor != null && cursor.getCount() > 0) {
                setTitle(selectedCriteria);
                try {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR);
                    // The year column is grouped into ten-year ranges by loadDecades rather than
                    // listed year by year.
                    loadDecades(cursor, columnIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No songs match, inform the user
                String message = baseContext.getString(R.string.no_details) + selectedCriteria;
                showMessageDialog(baseContext.getString(R.string.attention), message);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Handle queries for Duration.
        if (dialogSelection.equals(baseContext.getString(R.string.Duration))) {
            selectedCriteria = baseContext.getString(R.string.duration);
            prefs.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            this.cursor = mediaQueries.queryAllSongs(baseContext);

            if (cursor != null && cursor.getCount() > 0) {
                setTitle(selectedCriteria);
                int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                // Durations are grouped into five labels by loadDurations.
                loadDurations(cursor, columnIndex);
            } else {
                // No songs match, inform the user
                String message = baseContext.getString(R.string.no_details) + " " + selectedCriteria;
                showMessageDialog(baseContext.getString(R.string.attention), message);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Handle queries for Recently Played. Show a calendar widget for the user to select a date.
        if (dialogSelection.equals(baseContext.getString(R.string.Recently_Played))) {
            selectedCriteria = baseContext.getString(R.string.recently_played);
            prefs.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // No query runs here. The picker reports back through onDateSelected.
            new DatePickerFragment().show(getSupportFragmentManager(), "datePicker");
        }

        // Handle queries for New Music.
        if (dialogSelection.equals(baseContext.getString(R.string.Recently_Added))) {
            selectedCriteria = baseContext.getString(R.string.recently_added);
            prefs.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            new DatePickerFragment().show(getSupportFragmentManager(), "datePicker");
        }

        // Handle custom queries.
        if (dialogSelection.equals(baseContext.getString(R.string.Custom))) {
            selectedCriteria = (baseContext.getString(R.string.Custom));
            prefs.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();

            // Disable options menu.
            MenuItem recycle = optionsMenu.findItem(R.id.recycle);
            recycle.setVisible(false);
            MenuItem addToPlaylist = optionsMenu.findItem(R.id.add_to_playlist);
            addToPlaylist.setVisible(false);

            // Hide the top layout.
            RelativeLayout topLayout = (RelativeLayout) rootView.findViewById(R.id.toplayout);
            topLayout.setVisibility(View.GONE);

            // Replace the existing UI with UI for a custom SQL query.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            QueryEditFragment sqlUI = new QueryEditFragment();
            // Replaces whatever the container holds and records the step on the back stack, so
            // Back removes the query editor.
            fragmentTransaction.replace(R.id.container, sqlUI, fragmentTag);
            fragmentTransaction.addToBackStack(fragmentTag);
            // Lets the transaction go through even after the activity state has been saved, at the
            // cost of losing it if the activity is recreated.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Hides the progress bar and rebuilds the adapter from items. Custom results keep their order,
     * and all other criteria are sorted first. resetChecked with the item count gives every row a
     * fresh unticked state, so check positions line up with the new items.
     */
    public void updateAdapter() {
        dialogHelper.hide(progressBar);
        // Set up the RecyclerView once all IDs are gathered
        if (!adapterLocked) { // Don't reset non-resettable adapter
            if (selectedCriteria != null) {
                if (!selectedCriteria.equals(baseContext.getString(R.string.Custom))) {
                    sortList(items);
                }
                adapter = new CriteriaAdapter(this, items, adapterListener);
                recyclerView.setAdapter(adapter);
                adapter.setViewMode(viewMode);
                adapter.resetChecked(adapter.getItemCount());
            }
        }
    }

    /**
     * Lists distinct ten-year ranges from the year column and skips rows with a null year. A year
     * of 1987 becomes "1980 to 1990", using the localised word for "to". A year that is not a
     * number is treated as 1900. addItem stores an ID only for the first song seen in each range.
     */
    public void loadDecades(Cursor cursor, int column) {
        String song;
        String decade;
        int earliestDecade = 1900;

        int count = cursor.getCount();
        items.clear();
        if (count > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                try {
                    song = cursor.getString(column);
                    String ID = cursor.getString(0);
                    if (song != null) {
                        int yearint;
                        try {
                            yearint = Integer.parseInt(song);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            yearint = earliestDecade;
                        }
                        // Math "voodoo" which calculates decades from years.
                        int decadelessYear = (yearint / 10) * 10; // Strips off last number from the year.
                        String decadeFrom = String.valueOf(decadelessYear);
                        String decadeTo = String.valueOf(decadelessYear + 10);
                        decade = decadeFrom + " " + baseContext.getString(R.string.to) + " " + decadeTo;
                        addItem(decade);
                    }
                } catch (NullPointerException e) {
                    System.out.println(e);
                }
                cursor.moveToNext();
            }
        }
        updateAdapter();
    }

    /**
     * Sorts each song's duration in milliseconds into five labels: up to 300000 (5 minutes),
     * 300001 to 600000, 600001 to 900000, 900001 to 1200000, and above 1200000. A 245000 ms song
     * falls in the first. Each label is added once, so only buckets that hold at least one song
     * appear.
     */
    public void loadDurations(Cursor cursor, int column) {
        String song;

        int count = cursor.getCount();
        items.clear();
        if (count > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                try {
                    song = cursor.getString(column);
                    String cat = null;
                    if (song != null) {
                        int songint = Integer.parseInt(song);
                        if (songint <= 300000) {
                            cat = baseContext.getString(R.string.uptofivemins);
                        }
                        if (songint >= 300001 && songint <= 600000) {
                            cat = baseContext.getString(R.string.upto10mins);
                        }
                        if (songint >= 600001 && songint <= 900000) {
                            cat = baseContext.getString(R.string.uptofifteenmins);
                        }
                        if (songint >= 900001 && songint <= 1200000) {
                            cat = baseContext.getString(R.string.uptotwentymins);
                        }
                        if (songint > 1200000) {
                            cat = baseContext.getString(R.string.upovertwentymins);
                        }
                        addItem(cat);
                    }
                } catch (NullPointerException e) {
                    System.out.println(e);
                }
                cursor.moveToNext();
            }
        }
        updateAdapter();
    }

    // Loads the names of the genres that contain songs into the ArrayList.
    void loadGenres(Cursor cursor) {
        // Each genre's member count is fetched with its own query, so there is one extra query per
        // genre row. A genre ID that is not a number is looked up as 0, and null names are
        // skipped.
        String song;
        String ID;

        int count = cursor.getCount();
        items.clear();
        if (count > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                song = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                ID = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
                try {
                    long convertID = 0;
                    try {
                        convertID = Long.valueOf(ID);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    int songCount = mediaQueries.getGenreMemberCount(baseContext, convertID);
                    if (song != null && songCount > 0) {
                        addItem(song);
                    }
                } catch (NullPointerException e) {
                    System.out.println(e);
                }
                cursor.moveToNext();
            }
        }
        updateAdapter();
    }

    /**
     * Lists the distinct non-null strings of one column, chosen by position, reading rows from
     * first to last. The list is rebuilt from empty on every call and ends with an adapter
     * rebuild.
     */
    void loadColumnValues(Cursor cursor, int column) {
        String song;

        int count = cursor.getCount();
        items.clear();
        if (count > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                try {
                    song = cursor.getString(column);
                    if (song != null) {
                        addItem(song);
                    }
                } catch (NullPointerException e) {
                    System.out.println(e);
                }
                cursor.moveToNext();
            }
        }
        updateAdapter();
    }

    /**
     * Sets the main layout's background. With the colour flag on (default false here), the stored
     * colour string is parsed as a long and cast to int, which keeps the low 32 bits as ARGB. For
     * example, "4294901760" becomes -65536, opaque red. A string that cannot be parsed gives 0,
     * which is fully transparent. With the flag off, a drawable is looked up by name.
     */
    public void applyBackground() {
        RelativeLayout mainlayout = (RelativeLayout) findViewById(R.id.mainlayout);

        boolean backgroundColour = prefs.getBoolean(context.getString(R.string.background_new_selected), false);
        if (backgroundColour) {
            String colour = prefs.getString(context.getString(R.string.new_background_selected), context.getString(R.string.background_colour_default));
            long backgroundDefaultColour = 0;
            try {
                backgroundDefaultColour = Long.parseLong(colour);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int convertedColour = (int) backgroundDefaultColour;
            if (mainlayout != null) {
                mainlayout.setBackgroundColor(convertedColour);
            }
        } else {
            // getIdentifier returns 0 when no such drawable exists, and setting resource 0 clears
            // the background.
            int background = baseContext.getResources().getIdentifier("shadow_left", "drawable", baseContext.getPackageName());
            if (mainlayout != null) {
                mainlayout.setBackgroundResource(background);
            }
        }
    }

    /**
     * Refreshes any current adapter, then shows a list dialog of the given labels and passes the
     * picked label to onCriteriaSelected. The dialog is kept in criteriaDialog so onDestroy can
     * dismiss it. Exceptions from show are printed, not thrown.
     */
    public AlertDialog showCriteriaDialog(String[] items) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(criteriaActivity.this);
        dialog.setTitle(baseContext.getString(R.string.Criteria_title));
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Handle user selecting a criteria type from the AlertDialog list
                onCriteriaSelected(items[which]);
            }
        });
        criteriaDialog = dialog.create();
        try {
            criteriaDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteriaDialog;
    }

    /**
     * Implements DateSelectedListener (DatePickerFragment). For Recently Added the picked date is the
     * lower bound on date_added (seconds), and the distinct date_added values of the tracks added
     * since then are listed. The media store keeps no play dates, so Recently Played finds nothing.
     */
    @Override
    public void onDateSelected(String selectedDate) {
        // Does nothing for an empty date or when no criterion has been chosen yet.
        if (selectedDate.length() > 0 && selectedCriteria != null) {
            // Reset so that any criterion other than Recently Added shows the no-details message
            // instead of reusing an older cursor.
            this.cursor = null;
            if (selectedCriteria.equals(baseContext.getString(R.string.recently_added))) {
                String[] cutoff = {Long.toString(dateParser.parseDate(selectedDate))};
                this.cursor = mediaQueries.querySongsWithData(baseContext, MediaStore.Audio.Media.DATE_ADDED + " >= ?", cutoff);
            }
            if (cursor != null && cursor.getCount() > 0) {
                setTitle(selectedCriteria);
                // The date_added values themselves are listed. buildQuotedSelection later quotes
                // the ticked ones for an IN clause on the same column.
                loadColumnValues(cursor, cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
            } else {
                String message = baseContext.getString(R.string.no_details) + " " + selectedCriteria;
                showMessageDialog(baseContext.getString(R.string.attention), message);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Implements PlaylistRequestListener (QueryEditFragment).
    @Override
    public void onPlaylistRequested(ArrayList list, String playlistName, boolean newPlaylist) {
        // Show the advert.
        adView.setVisibility(View.VISIBLE);

        // Maps the stored format preference, m3u by default, through getPlaylistFormat. A new
        // playlist is written only in that format, so a value matching none of the three branches
        // writes nothing.
        String format = prefs.getString(getString(R.string.set_playlist_pref_key), getString(R.string.m3u));
        String playlistFormatString = androidPlaylists.getPlaylistFormat(context, format);

        if (newPlaylist) {
            // An m3u playlist is keyed by name, so the name is passed where the ID goes.
            if (playlistFormatString.equals(getString(R.string.m3u))) {
                ArrayList<String> newPlaylistId = new ArrayList<>();
                newPlaylistId.add(playlistName);
                playlistWriter.savePlaylist(context, newPlaylistId.get(0), list,
                        context.getString(R.string.m3u), null);
            }
            // The playlist is created first, then looked up by name to get the ID that
            // savePlaylist needs. When the lookup returns null, nothing is written.
            if (playlistFormatString.equals(getString(R.string.android))) {
                androidPlaylists.createPlaylist(context, playlistName);
                Long playlistId = androidPlaylists.getPlaylistIdByName(context, playlistName);
                if (playlistId != null) {
                    playlistWriter.savePlaylist(context, Long.toString(playlistId), list,
                            context.getString(R.string.android), null);
                }
            }
            // Poweramp follows the same create, look up by name, then save sequence as the Android
            // format.
            if (playlistFormatString.equals(getString(R.string.poweramp))) {
                powerampPlaylists.createPlaylist(context, playlistName);
                Long playlistId = powerampPlaylists.getPlaylistIdByName(context, playlistName);
                if (playlistId != null) {
                    playlistWriter.savePlaylist(context, Long.toString(playlistId), list,
                            context.getString(R.string.poweramp), null);
                }
            }
        } else {
            // For an existing playlist, a non-empty list goes to showCriteriaSelection_Activity
            // together with the current criterion.
            if (list.size() > 0) {
                Intent intent = new Intent(context, showCriteriaSelection_Activity.class);
                intent.putExtra("button", selectedCriteria);
                intent.putExtra("array_list", list);
                startActivity(intent);
            }
        }
    }

    /**
     * Turns selectionFilter and selectedCriteria into song IDs off the main thread. It needs the
     * filter built in onOptionsItemSelected. Most branches remove the filter's last comma and wrap
     * it in parentheses, so 'A','B', becomes ('A','B') for a column IN clause. Genres take two
     * steps: first genre IDs by name, then each genre's members. The IDs collect in selectedIds,
     * which onPostExecute sends on.
     */
    private class LoadSongsTask extends AsyncTask<Object, Void, LoadResult> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            showSnackbar(getString(R.string.loading));
            // Locking the orientation stops a rotation from recreating the activity while the task
            // still refers to it. onPostExecute unlocks it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            super.onPreExecute();
        }

        @Override
        protected LoadResult doInBackground(Object... objects) {
            LoadResult loadResult = new LoadResult();
            Cursor cursor = null;

            // Refilled from empty each run. The list is also read on the main thread in
            // onPostExecute.
            selectedIds.clear();

            // Construct the selection and run the resulting query.
            if (selectedCriteria != null) {
                // For Genres, collect the song IDs of every selected genre.
                if (selectedCriteria.equals(baseContext.getString(R.string.genre))) {
                    Cursor genresCursor;
                    // Strips only the trailing comma. Commas inside quoted names come earlier and
                    // are kept.
                    selectionFilter = selectionFilter.substring(0, selectionFilter.lastIndexOf(","));
                    selectionFilter = "(" + selectionFilter + ")";
                    whereClause = MediaStore.Audio.Genres.NAME + " IN " + selectionFilter;
                    genresCursor = mediaQueries.queryGenres(baseContext, whereClause);
                    // Songs are appended one genre after another, so a song in two ticked genres
                    // is added twice.
                    if (genresCursor != null && genresCursor.moveToFirst()) {
                        genresCursor.moveToFirst();
                        while (genresCursor.isAfterLast() == false) {
                            long genreId = 0;
                            try {
                                genreId = Long.valueOf(genresCursor.getString(genresCursor.getColumnIndex(MediaStore.Audio.Genres._ID)));
                                cursor = mediaQueries.queryGenreMembers(baseContext, genreId);
                                int column = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                                cursor.moveToFirst();
                                while (cursor.isAfterLast() == false) {
                                    String song = cursor.getString(column);
                                    if (song != null) {
                                        selectedIds.add(song);
                                    }
                                    cursor.moveToNext();
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            genresCursor.moveToNext();
                        }
                        genresCursor.close();
                    }
                }

                // Songs from the selected decades.
                if (selectedCriteria.equals(baseContext.getString(R.string.decade))) {
                    // "1990,...,1999," becomes "(1990,...,1999)", so the IN clause matches any of
                    // the ten years.
                    selectionFilter = selectionFilter.substring(0, selectionFilter.lastIndexOf(","));
                    selectionFilter = "(" + selectionFilter + ")";
                    whereClause = MediaStore.Audio.AudioColumns.YEAR + " IN " + selectionFilter;
                    cursor = mediaQueries.querySongs(baseContext, whereClause);
                }

                // Songs of a certain duration.
                if (selectedCriteria.equals(baseContext.getString(R.string.duration))) {
                    // The duration filter is already a complete OR expression and is used as it
                    // is.
                    whereClause = selectionFilter;
                    cursor = mediaQueries.querySongsWithData(baseContext, whereClause, null);
                }

                // Input selections to query and retrieve Artist IDs
                if (selectedCriteria.equals(baseContext.getString(R.string.artist))) {
                    selectionFilter = selectionFilter.substring(0, selectionFilter.lastIndexOf(","));
                    selectionFilter = "(" + selectionFilter + ")";
                    whereClause = MediaStore.Audio.Media.ARTIST + " IN " + selectionFilter;
                    cursor = mediaQueries.querySongs(baseContext, whereClause);
                }

                // Input selections to query and retrieve Album IDs
                if (selectedCriteria.equals(baseContext.getString(R.string.album))) {
                    selectionFilter = selectionFilter.substring(0, selectionFilter.lastIndexOf(","));
                    selectionFilter = "(" + selectionFilter + ")";
                    whereClause = MediaStore.Audio.Media.ALBUM + " IN " + selectionFilter;
                    cursor = mediaQueries.querySongs(baseContext, whereClause);
                }
                // Input selections to query and retrieve Album Artist IDs
                if (selectedCriteria.equals(baseContext.getString(R.string.albumartist))) {
                    selectionFilter = selectionFilter.substring(0, selectionFilter.lastIndexOf(","));
                    selectionFilter = "(" + selectionFilter + ")";
                    // The album artist column is given by its literal column name.
                    whereClause = "album_artist" + " IN " + selectionFilter;
                    cursor = mediaQueries.querySongs(baseContext, whereClause);
                }

                // Input selections to query and retrieve Year IDs
                if (selectedCriteria.equals(baseContext.getString(R.string.year))) {
                    selectionFilter = selectionFilter.substring(0, selectionFilter.lastIndexOf(","));
                    selectionFilter = "(" + selectionFilter + ")";
                    whereClause = MediaStore.Audio.AudioColumns.YEAR + " IN " + selectionFilter;
                    cursor = mediaQueries.querySongs(baseContext, whereClause);
                }

                // Input selections to query and retrieve Composer IDs
                if (selectedCriteria.equals(baseContext.getString(R.string.composer))) {
                    selectionFilter = selectionFilter.substring(0, selectionFilter.lastIndexOf(","));
                    selectionFilter = "(" + selectionFilter + ")";
                    whereClause = MediaStore.Audio.AudioColumns.COMPOSER + " IN " + selectionFilter;
                    cursor = mediaQueries.querySongs(baseContext, whereClause);
                }

                // Input selections to query and retrieve songs by date added.
                if (selectedCriteria.equals(baseContext.getString(R.string.recently_added))) {
                    String timeCutoff = Long.toString(startTimeMillis);
                    selectionFilter = selectionFilter.substring(0, selectionFilter.lastIndexOf(","));
                    selectionFilter = "(" + selectionFilter + ")";
                    // Matches the exact date_added values that were ticked, compared as quoted
                    // strings.
                    whereClause = MediaStore.Audio.Media.DATE_ADDED + " IN " + selectionFilter;
                    cursor = mediaQueries.querySongs(baseContext, whereClause);
                }

                // Input selections to query and retrieve Custom IDs
                if (selectedCriteria.equals(baseContext.getString(R.string.Custom))) {
                    // Custom IDs are copied into a one-column in-memory cursor so the shared loop
                    // below reads them like query results.
                    String[] columnNames = new String[]{MediaStore.Audio.Media._ID};
                    MatrixCursor matrixCursor = new MatrixCursor(columnNames);
                    cursor = matrixCursor;
                    for (int i = 0; i < customIds.size(); i++) {
                        matrixCursor.newRow().add(customIds.get(i));
                    }
                    matrixCursor.close();
                }
            }
            // Every criterion except Genre reads _ID from its single result cursor here. Genre
            // filled selectedIds above.
            if (selectedCriteria.equals(baseContext.getString(R.string.genre)) == false) {
                int column = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                // Move to first item
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    // Read the value from the cursor
                    String song = cursor.getString(column);
                    // Add this value to the list
                    if (song != null) {
                        selectedIds.add(song);
                    }
                    cursor.moveToNext();
                }
            }
            // Closes the last cursor assigned. For Genre, that is the final member cursor.
            cursor.close();
            return loadResult;
        }

        @Override
        protected void onPostExecute(LoadResult loadResult) {
            super.onPostExecute(loadResult);
            View contentView = findViewById(android.R.id.content);
            View containerLayout = contentView.getRootView();

            progressBar.setVisibility(View.INVISIBLE);
            // Restores the rotation that onPreExecute locked.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            // Nothing opens when the query found no songs.
            if (selectedIds.size() > 0) {
                if (containerLayout != null) {
                    Intent intent = new Intent(context, showCriteriaSelection_Activity.class);
                    intent.putExtra("button", selectedCriteria);
                    intent.putExtra("playlist", loadResult.playlistName);
                    intent.putExtra("array_list", selectedIds); // IDs.
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Result holder returned by LoadSongsTask. Its playlistName is passed on under the "playlist"
     * extra.
     */
    public class LoadResult {
        public String playlistName;
    }

    @Override
    public void onBackPressed() {
        // Hides the progress bar so it is not left showing on the way out.
        dialogHelper.hide(progressBar);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field for the adapter, layout and playlist calls made from listeners.
        context = this;

        // Set the preferences and theme.
        themeKey = getString(R.string.currentTheme);
        prefs = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        String value = prefs.getString(themeKey, getString(R.string.theme_default));
        if (value.equals(getString(R.string.theme_default))) {
            getTheme().applyStyle(R.style.OverlayThemeDefault, true);
        }
        if (value.equals(getString(R.string.theme_grey))) {
            getTheme().applyStyle(R.style.OverlayThemeGrey, true);
        }
        if (value.equals(getString(R.string.theme_purple))) {
            getTheme().applyStyle(R.style.OverlayThemePurple, true);
        }
        if (value.equals(getString(R.string.theme_blue))) {
            getTheme().applyStyle(R.style.OverlayThemeBlue, true);
        }
        if (value.equals(getString(R.string.theme_red))) {
            getTheme().applyStyle(R.style.OverlayThemeRed, true);
        }
        if (value.equals(getString(R.string.theme_green))) {
            getTheme().applyStyle(R.style.OverlayThemeGreen, true);
        }
        if (value.equals(getString(R.string.theme_lime))) {
            getTheme().applyStyle(R.style.OverlayThemeLime, true);
        }

        // Inflate the layout.
        setContentView(R.layout.recycler_for_activity);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        rootView = findViewById(android.R.id.content);

        // Setup the RecyclerView.
        viewMode = viewPrefs.getCriteriaLayout(baseContext);
        recyclerView = (IndexFastScrollRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setIndexBarVisibility(false);
        recyclerView.stopScroll();
        recyclerView.setHasFixedSize((true));
        recyclerView.setIndexBarVisibility(false);
        setupLayoutManager();
        recyclerView.getItemAnimator().setChangeDuration(500);
        // The column count is worked out only after the first measurement, through the one-time
        // listener.
        setupLayoutListener();

        // Setup the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Handle clicks on the adapter's items.
        adapterListener = new CriteriaAdapter.ItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press toggles the row and redraws it.
                adapter.toggleChecked(position);
                adapter.notifyItemChanged(position);
            }

            @Override
            public void onItemClick(int position) {
                // A plain click only ticks an unticked row and never unticks one. No redraw is
                // requested here.
                if (adapter.isChecked(position) == false) {
                    adapter.toggleChecked(position);
                }
            }
        };

        registerForContextMenu(recyclerView);

        startTimeMillis = Calendar.getInstance().getTimeInMillis();

        // The criteria dialog opens straight away, so the user chooses before anything is listed.
        criteriaDialog = showCriteriaDialog(getCriteriaMenuItems());

        // The background is applied only when this flag is true in the main preferences file; it
        // defaults to true.
        SharedPreferences set = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        // This check defaults to true, while applyBackground reads the same flag with a default of
        // false. When the flag was never stored, this check passes and applyBackground falls back
        // to the named drawable.
        boolean key = set.getBoolean((getString(R.string.background_new_selected)), true);
        if (key) {
            applyBackground();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared before inflating so repeated calls do not duplicate entries. The menu is kept so
        // onCriteriaSelected can hide items for Custom.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.criteria, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancel incomplete loadTask.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // Cancelling with interruption stops a load whose result would arrive after the
            // activity is gone.
            loadTask.cancel(true);
        }
        if (criteriaDialog != null) {
            if (criteriaDialog.isShowing()) {
                // Dismissed so the dialog window is not left attached to a destroyed activity.
                criteriaDialog.dismiss();
            }
        }
        try {
            // Exceptions from the superclass teardown are printed only.
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.add_to_playlist:
                // The filter must be built before setAllChecked(false) below clears the ticks it
                // reads.
                if (hasCheckedItems()) {
                    if (selectedCriteria != null) {
                        // Construct the selection and run the resulting query.
                        if (selectedCriteria.equals(baseContext.getString(R.string.decade))) {
                            buildDecadeFilter();
                        } else if (selectedCriteria.equals(baseContext.getString(R.string.duration))) {
                            buildDurationFilter();
                        } else if (selectedCriteria.equals(baseContext.getString(R.string.Custom))) {
                            // Custom queries need no selection filter.
                        } else if (selectedCriteria.equals(baseContext.getString(R.string.recently_added))) {
                            buildQuotedSelection();
                        } else {
                            buildQuotedSelection();
                        }

                        adapter.setAllChecked(false);
                        // Clears the select-all box, whose listener also clears every row in the
                        // adapter.
                        selectAllCheckBox.setChecked(false);

                        // Only one load runs at a time. A second request while one is running just
                        // shows a snackbar.
                        if (isTaskRunning(loadTask) == false) {
                            loadTask = new LoadSongsTask();
                            loadTask.execute();
                        } else {
                            View contentView = findViewById(android.R.id.content);
                            View containerLayout = contentView.getRootView();
                            Snackbar.make(containerLayout, getString(R.string.servicerunning), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        showSnackbar(baseContext.getString(R.string.nothing_ticked));
                    }
                } else {
                    showSnackbar(baseContext.getString(R.string.nothing_ticked));
                }
                break;
            case R.id.recycle:
                // Resets the screen: removes the query editor if present, brings back the top
                // layout and reopens the criteria dialog.
                progressBar.setVisibility(View.GONE);
                Fragment sqlFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
                if (sqlFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(sqlFragment).commit();
                }
                // The top layout that Custom hid comes back with the criteria list.
                rootView.findViewById(R.id.toplayout).setVisibility(View.VISIBLE);
                // Show AlertDialog to load criteria UI.
                criteriaDialog = showCriteriaDialog(getCriteriaMenuItems());
                break;
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed in the action bar.
                finish();
                break;
            default:
                // Unhandled items return false without calling the superclass.
                return false;
        }
        // Handled items are still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancel incomplete loadTask.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Set up checkbox on toolbar.
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (adapter != null) {
                    // Select-all applies to the current adapter. It does nothing before a
                    // criterion has been listed.
                    adapter.setAllChecked(isChecked);
                }
            }
        });

        // List content layout.
        menuListButton = (ImageButton) rootView.findViewById(R.id.menu_list);
        menuListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the choice, builds a new manager, re-arms the one-time listener for the
                // column count, and rebuilds the adapter so rows use the new mode.
                viewMode = "list";
                viewPrefs.setCriteriaLayout(context, viewMode);
                setupLayoutManager();
                recyclerView.getItemAnimator().setChangeDuration(500);
                setupLayoutListener();
                updateAdapter();
            }
        });

        // Grid content layout
        menuGridButton = (ImageButton) rootView.findViewById(R.id.menu_grid);
        menuGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same steps as the list button, for the grid mode.
                viewMode = "grid";
                viewPrefs.setCriteriaLayout(context, viewMode);
                setupLayoutManager();
                recyclerView.getItemAnimator().setChangeDuration(500);
                setupLayoutListener();
                updateAdapter();
            }
        });

        // Add adverts to view.
        adView = findViewById(R.id.advert_view);
        if (adView != null) {
            // An ad is requested only when the view is not GONE.
            if (adView.getVisibility() != View.GONE) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Applied on every resume so a changed background preference takes effect on return.
        SharedPreferences set = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        boolean key = set.getBoolean((getString(R.string.background_new_selected)), true);
        if (key) {
            applyBackground();
        }
        // The ad stays hidden on resume until onPlaylistRequested shows it.
        adView.setVisibility(View.INVISIBLE);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancel incomplete loadTask.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }
}
