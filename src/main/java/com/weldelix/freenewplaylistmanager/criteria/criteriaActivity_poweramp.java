/*
 * Lets the user pick one library criterion from a dialog, such as artist, album, genre, year,
 * decade, duration, rating, play count, bitrate, a recent date, or a custom query. It lists that
 * criterion's distinct values in a checkable recycler list or grid. When the add-to-playlist
 * action runs, the ticked values become a SQL filter, and a background task uses it to collect
 * matching file ids, which go to showCriteriaSelection_Activity_poweramp. The steps share state
 * through fields and must run in order: onCriteriaChosen sets selectedCriteria and fills items, a
 * build*Filter method turns the ticked items into selectionClause, and CriteriaLoadTask reads both
 * to fill results. The custom path runs instead through PlaylistQueryFragment, which reports back
 * through onResultsReady. The recently-added and recently-played paths run through the date
 * picker, which reports back through onDateSelected.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.TypedValue;
import android.view.Menu;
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

import com.weldelix.freenewplaylistmanager.ProgressBarHelper;
import com.weldelix.freenewplaylistmanager.PlaylistSaver;
import com.weldelix.freenewplaylistmanager.PlaylistWriter;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.dialogs.DatePickerFragment;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the query fragment's result callback so a custom query can return file ids, and the
 * date picker's callback so the two recent-date criteria can run their query once a date is
 * chosen.
 */
public class criteriaActivity_poweramp extends AppCompatActivity implements PlaylistQueryFragment.QueryResultListener, DatePickerFragment.DateSelectedListener {

    private String logTag = "criteriaActivitypamp";
    /**
     * Holds the stored form of the chosen criterion (for example R.string.artist, not the menu
     * label R.string.Artists). Every later branch compares against these stored strings. It is
     * null after getCriteriaMenuItems until the user picks an entry.
     */
    private String selectedCriteria = null;
    /**
     * Shared by every query branch. Each branch assigns it, reads it and closes it before
     * returning, so no cursor stays open between calls.
     */
    private Cursor cursor = null;
    /**
     * Distinct labels for the current criterion. Each collect method clears and refills it, and
     * setupAdapter hands this list to the adapter, so it must be sorted before the adapter is
     * built.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * File ids that the Custom branch of CriteriaLoadTask turns into a one-column cursor.
     */
    private ArrayList<String> customItems = new ArrayList<>();
    /**
     * Resolves the playlist format and handles playlists in the platform's own store inside
     * onResultsReady.
     */
    private final PlaylistManager playlistTargetHelper = new PlaylistManager();

    private Context context;
    /**
     * Set to this activity at construction. It is only read in callbacks that run after onCreate,
     * so resource lookups through it see the activity's resources.
     */
    private Context appContext = this;

    private CriteriaAdapter2 criteriaAdapter;
    private IndexFastScrollRecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private CriteriaAdapter2.CriteriaClickListener selectionListener;
    private ProgressBar progressBar;
    private final ProgressBarHelper progressHelper = new ProgressBarHelper();

    private SharedPreferences preferences;
    private String currentTheme;
    private String themeKey;

    private TimeUtils timestampParser = new TimeUtils();

    /**
     * At most one load runs at a time. The menu handler checks isTaskRunning before starting
     * another, and onPause, onStop and onDestroy cancel a running one.
     */
    private CriteriaLoadTask loadTask;
    private CheckBox selectAllCheckBox;
    private ImageButton menuListButton;
    private ImageButton menuGridButton;
    private View rootView;
    private AlertDialog dialog;

    /**
     * Either "grid" or "list". It is read from the saved preference in onCreate and changed by the
     * two layout buttons. Any other value takes the list branches.
     */
    private String viewMode;
    /**
     * Captured in onCreateOptionsMenu. The Custom branch of onCriteriaChosen hides items through
     * it, so it is only valid once the menu has been created.
     */
    private Menu optionsMenu;
    private PowerampLibraryHelper mediaStore = new PowerampLibraryHelper();
    private final PlaylistWriter playlistWriter = new PlaylistWriter();
    private  final  PlaylistSaver playlistSaver = new PlaylistSaver();
    /**
     * Both decorations are kept in fields so the layout observer can remove the previous pair
     * before adding new ones.
     */
    private ItemSpacingDecoration decoration;
    private DividerItemDecoration dividerDecoration;
    private SelectionPreferenceActivity selectionPreference = new SelectionPreferenceActivity();
    /**
     * Set to the current time in onCreate and overwritten with the parsed date in onDateSelected.
     */
    private long timestamp = 0;
    /**
     * The filter text shared between the builders and the load task. Its form depends on the
     * criterion: a comma-terminated list of values for IN clauses, a full boolean expression for
     * duration, or a millisecond timestamp bound as a query argument for the date criteria.
     */
    private String selectionClause;
    /**
     * Tag used both to add the custom query fragment to the back stack and to find it again when
     * the list is recycled.
     */
    private String editFragmentTag = "SQL_EDIT_TAG";
    /**
     * Number of grid spans, worked out from the measured width in the layout observer. It is 1 in
     * list mode.
     */
    private int columnCount = 1;
    /**
     * File ids gathered by CriteriaLoadTask and sent to the selection screen.
     */
    private ArrayList<String> results = new ArrayList<>();
    /**
     * setupAdapter builds an adapter only while this is false.
     */
    private boolean adapterBuilt = false;
    /**
     * WHERE text for the file-id query. It is also reused as the selection for the date query in
     * onDateSelected.
     */
    private String whereClause = null;


    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }
    /**
     * Fades the list out over 400 ms, asks the current layout manager to lay out again while the
     * list is invisible, and then fades it back in over 400 ms. This way the span or decoration
     * change is not seen half applied.
     */
    private void animateRecyclerFade(int newColumnCount) {
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(400);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // viewMode picks which manager to relayout. Only the manager that
                // setupLayoutManager created for the current mode is attached.
                if (viewMode.equals("grid")) {
                    gridLayoutManager.requestLayout();
                }
                else
                {
                    linearLayoutManager.requestLayout();
                }

                Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setInterpolator(new AccelerateInterpolator());
                fadeIn.setDuration(400);
                recyclerView.startAnimation(fadeIn);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationStart(Animation animation) {
            }
        });
        recyclerView.startAnimation(fadeOut);
    }
    /**
     * Converts density-independent pixels to whole pixels for the current screen. For example, 15
     * dp at a density of 2.0 gives 30 px, and Math.round keeps fractional densities from
     * truncating.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics()));
    }
    /**
     * Short snackbar anchored to the content view, so it needs the content view to be set.
     */
    private void showSnackbar(String text) {
        Snackbar.make(findViewById(android.R.id.content),
                text, Snackbar.LENGTH_SHORT).show();
    }
    /**
     * Runs when the date picker returns. An empty string does nothing. The chosen criterion
     * decides whether the created or the played column is filtered. Files at or after the parsed
     * time are queried, and their timestamps become the list items.
     */
    @Override
    public void onDateSelected(String selectedDate) {
        if (selectedDate.length() > 0) {

            String alias = null;
            // The recently-added case filters on the created time, and the alias names the column
            // read back from the cursor.
            if (selectedCriteria != null && selectedCriteria.equals(appContext.getString(R.string.recently_added))) {
                whereClause = "folder_files.created_at >= ?";
                alias = mediaStore.fileCreatedAtAlias;
            } else {
                if (selectedCriteria != null && selectedCriteria.equals(appContext.getString(R.string.recently_played))){
                    whereClause = "folder_files.played_at >= ?";
                    alias = mediaStore.filePlayedAtAlias;
                }
            }
                // The date text becomes epoch milliseconds. It is passed as a bound argument for
                // the "?" placeholder, not spliced into the SQL.
                timestamp = timestampParser.parseDate(selectedDate);
                try {
                    selectionClause = Long.toString(timestamp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // One argument, matching the single placeholder in whereClause.
                String[] me = {selectionClause};
                cursor = mediaStore.queryFilesByWhere(context,whereClause,me);

                // With matches, the list shows the distinct timestamps themselves. The recent-date
                // branches of the load task later match files whose time equals one of the ticked
                // values.
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    setTitle(selectedCriteria);
                    try {
                        int columnIndex = cursor.getColumnIndex(alias);
                        collectDistinctItems(cursor, columnIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unlike some other branches, no space separates the message and the criterion
                    // name here.
                    String reason = appContext.getString(R.string.no_details) + selectedCriteria;
                    showMessageBox(appContext.getString(R.string.attention), reason);
                }
                // The cursor is closed whether or not rows were found. collectDistinctItems has
                // already copied the values into items.
                if (cursor != null) {
                    cursor.close();
                }
            }
    }
    /**
     * Appends a label unless it is empty or already present. The contains check is linear, so
     * adding n labels costs about n² comparisons.
     */
    public void addItem(String newItem) {
        if (newItem.length() > 0) {
            if (!(items.contains(newItem))) {
                items.add(newItem);
            }
        }
    }
    /**
     * Sorts in place, ignoring case, by comparing each slot with every later slot and swapping
     * when the later one is smaller. For example, ["b","A","c"] becomes ["A","b","c"] after the
     * first pass. Numbers are compared as text, so "128" sorts before "64".
     */
    public void sortItemsIgnoreCase(ArrayList<String> items) {
        for (int i = 0; i < items.size(); i++) {
            int j = i + 1;
                for (; j < items.size(); j++) {
                    if (items.get(j).compareToIgnoreCase(items.get(i)) < 0) {
                        String tmp = items.get(i);
                        items.set(i, items.get(j));
                        items.set(j, tmp);
                    }
                }

        }
    }
    /**
     * Expands each ticked decade label into its ten years. For "1980 to 1990", indexOf(" ") is 4,
     * so substring(0, 3) gives "198". That appends "1980," and then "1981," through "1989,". A
     * label of three characters or fewer reuses the decade from the previous ticked label. The
     * trailing comma is stripped later by the load task.
     */
    public void buildDecadeFilter() {
        ArrayList<Boolean> fileCheckedList = criteriaAdapter.getCheckedStates();
        String decade = "";
        selectionClause = "";
        for (int i = 0; i < fileCheckedList.size(); i++) {
            if (fileCheckedList.get(i)) {
                if (criteriaAdapter.getItem(i).length() > 3) {
                    decade = criteriaAdapter.getItem(i).substring(0, criteriaAdapter.getItem(i).indexOf(" ") - 1);
                }
                selectionClause = selectionClause + decade + "0,";
                // Years ending 1 to 9; the year ending 0 was appended just above.
                for (int j = 1; j < 10; j++) {
                    selectionClause = selectionClause + decade + j + ",";
                }
            }
        }
    }
    /**
     * Turns each ticked duration band into a millisecond range on the duration column and joins
     * the ranges with OR. The load task uses the result directly as the WHERE text.
     */
    public void buildDurationFilter() {
        ArrayList<Boolean> fileCheckedList = criteriaAdapter.getCheckedStates();
        selectionClause = "";
        for (int i = 0; i < fileCheckedList.size(); i++) {
            if (fileCheckedList.get(i)) {
                String pair = criteriaAdapter.getItem(i);
                String start = null;
                String end = null;

                // The labels are compared with the same strings collectDurationItems used to
                // bucket the tracks, so the bounds here must match its thresholds.
                if (pair.equals(appContext.getString(R.string.uptofivemins))) {
                    start = "0";
                    end = "300000";
                }
                if (pair.equals(appContext.getString(R.string.upto10mins))) {
                    start = "300001";
                    end = "600000";
                }
                if (pair.equals(appContext.getString(R.string.uptofifteenmins))) {
                    start = "600001";
                    end = "900000";
                }
                if (pair.equals(appContext.getString(R.string.uptotwentymins))) {
                    start = "900001";
                    end = "1200000";
                }
                // The upper bound of 999999999 ms, about 277 hours, stands in for "no limit".
                if (pair.equals(appContext.getString(R.string.upovertwentymins))) {
                    start = "1200001";
                    end = "999999999";
                }
                // Durations are in milliseconds, so 300000 is five minutes. Two ticked bands give
                // "(d >= 0 AND d<= 300000) OR (d >= 300001 AND d<= 600000)", where d is the duration
                // column. The trailing " OR " is cut off below.
                String range = "(" + mediaStore.fileDurationColumn + " >= " + start + " AND " + mediaStore.fileDurationColumn + "<= " + end + ") OR ";
                selectionClause = selectionClause + range;
            }
        }
        // Removes only the final " OR ". If nothing is ticked, the clause stays empty.
        if (selectionClause.endsWith(" OR ")) {
            selectionClause = selectionClause.substring(0, selectionClause.lastIndexOf(" OR "));
        }
    }
    /**
     * Wraps each ticked value as a SQL string literal with a trailing comma. Single quotes are
     * doubled, so O'Brien becomes 'O''Brien',. When nothing is ticked, the clause is left null.
     */
    public void buildQuotedFilter(){
        ArrayList<Boolean> fileCheckedList = criteriaAdapter.getCheckedStates();
        selectionClause = null;

        for (int i = 0; i < fileCheckedList.size(); i++) {
            if (fileCheckedList.get(i)) {
                String fixed = criteriaAdapter.getItem(i).replace("\'","\'\'");
                if (selectionClause == null) {
                    selectionClause = "'" + fixed + "',";
                } else {
                    selectionClause = selectionClause + "'" + fixed + "',";
                }
            }
        }
    }
    /**
     * The rating label's character count is its star count. For example, "***" appends "3,", and
     * the not-rated label appends "0,". The result is a comma-terminated list for an IN clause.
     */
    public void buildRatingFilter(){
        ArrayList<Boolean> fileCheckedList = criteriaAdapter.getCheckedStates();
        selectionClause = "";
        for (int i = 0; i < fileCheckedList.size(); i++) {
            if (fileCheckedList.get(i)) {
                String stars = criteriaAdapter.getItem(i);
                if (stars.equals(appContext.getString(R.string.not_rated))) {
                    selectionClause = selectionClause + "0" + ",";

                } else {
                    int starcount = stars.length();
                    selectionClause = selectionClause + Integer.toString(starcount) + ",";
                }
            }
        }
    }
    /**
     * Reports whether at least one row is ticked. With no adapter yet, it returns false, and the
     * menu shows the nothing-ticked message.
     */
    public boolean hasTickedItems() {
        boolean hasTicked = false;
        CriteriaAdapter2 criteriaAdapter = this.criteriaAdapter;
        if (criteriaAdapter != null) {
            ArrayList <Boolean> checkedFlags = criteriaAdapter.getCheckedFlags();
            if (checkedFlags.contains(true)) {
                hasTicked = true;
            }
        }
        return hasTicked;
    }
    /**
     * Clears the chosen criterion before returning the menu labels from resources, so a new dialog
     * starts with no selection.
     */
    public String[] getCriteriaMenuItems(){
        selectedCriteria = null;
        return appContext.getResources().getStringArray(R.array.criteria_poweramp_menu);
    }
    /**
     * Adds a one-shot listener that runs after the next layout pass, when the list has a measured
     * width. The listener removes itself first, so each call runs the sizing exactly once.
     */
    public void setupLayoutObserver(){
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Removes the previous spacing and divider decorations so repeated layout switches
                // do not stack them.
                if (recyclerView.getItemDecorationCount() != 0) {
                    recyclerView.invalidateItemDecorations();
                    recyclerView.removeItemDecoration(decoration);
                    recyclerView.removeItemDecoration(dividerDecoration);
                }

                int recyclerWidth = recyclerView.getMeasuredWidth();
                float albumWidth = 0.0f;
                // If the dimension is missing, the width stays 0 and the span count becomes width
                // / 15.
                try {
                    albumWidth = context.getResources().getDimension(R.dimen.album_cover_width_small);
                } catch (android.content.res.Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                if (viewMode.equals("grid")) {
                    try {
                        // Each cell counts as the cover width plus 15. For example, a width of
                        // 1080 with a 200 cover gives floor(1080 / 215) = 5 columns. A result of 0
                        // or less falls back to one column.
                        columnCount = (int) Math.floor(recyclerWidth / (albumWidth + 15));
                        if (columnCount <= 0) {
                            columnCount = 1;
                        }
                    } catch (Exception e) {
                        columnCount = 1;
                    }

                    gridLayoutManager.setSpanCount(columnCount);
                    gridLayoutManager.requestLayout();
                } else
                {
                    // List mode uses one column and adds a vertical divider between rows.
                    columnCount = 1;
                    linearLayoutManager.requestLayout();
                    dividerDecoration = new DividerItemDecoration(
                            context, DividerItemDecoration.VERTICAL
                    );
                    recyclerView.addItemDecoration(dividerDecoration);
                }

                // The spacing decoration gets the same column count as the grid so its spacing
                // lines up with the spans.
                decoration = new ItemSpacingDecoration(columnCount, dpToPx(15),
                        true);
                recyclerView.addItemDecoration(decoration);
                animateRecyclerFade(columnCount);
            }
        });
    }
    /**
     * Creates a fresh manager for the current mode and attaches it. The grid starts with one span,
     * and setupLayoutObserver sets the real count after measuring.
     */
    public void setupLayoutManager(){
        if (viewMode.equals("grid")) {
            gridLayoutManager = new GridLayoutManager(context, 1);
            recyclerView.setLayoutManager(gridLayoutManager);
        }
        else
        {
            linearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }
    /**
     * True only while the task is RUNNING. A null, pending or finished task counts as not running.
     */
    public boolean isTaskRunning(AsyncTask runningTask) {
        if (runningTask != null){
            return runningTask.getStatus() == AsyncTask.Status.RUNNING;
        }
        return false;
    }
    /**
     * Shows a simple dialog, passing the title and message as fragment arguments under the keys
     * "Title" and "Message".
     */
    public void showMessageBox(String title, String text) {
        Bundle bundle = new Bundle();
        bundle.putString("Title", title );
        bundle.putString("Message",text);
        FragmentManager fm = this.getSupportFragmentManager();
        SimpleMessageDialog messageDialog = new SimpleMessageDialog();
        messageDialog.setArguments(bundle);
        messageDialog.show(fm, "messageBox");
    }
    /**
     * Handles a dialog choice. The clicked label is compared with each capitalised menu string,
     * the matching stored form goes into selectedCriteria and into preferences, and that
     * criterion's values are queried. Each collect method ends by building the adapter. An empty
     * or null cursor shows a message instead. The results list is cleared only when no load is
     * running, so a task in progress keeps its output.
     */
    public void onCriteriaChosen(final String criteria) {
        if (!isTaskRunning(loadTask)) {
            results.clear();
        }
        // Custom hides the recycle and add actions and the top bar. It then swaps the query
        // fragment into the container on the back stack. Allowing state loss lets the commit
        // happen even after the activity's state has been saved.
        if (criteria.equals(appContext.getString(R.string.Custom))) {
            selectedCriteria = appContext.getString(R.string.Custom);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            optionsMenu.findItem(R.id.recycle).setVisible(false);
            optionsMenu.findItem(R.id.add_to_playlist).setVisible(false);
            RelativeLayout topLayout = rootView.findViewById(R.id.toplayout);
            topLayout.setVisibility(View.GONE);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            PlaylistQueryFragment queryFragment = new PlaylistQueryFragment();
            transaction.replace(R.id.container,queryFragment,editFragmentTag);
            transaction.addToBackStack(editFragmentTag);
            transaction.commitAllowingStateLoss();
        }
        if (criteria.equals(appContext.getString(R.string.Artists))) {
            selectedCriteria = appContext.getString(R.string.artist);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // Asks for id, name and file count, but only the name alias is read into the list.
            String[] columns = {mediaStore.artistIdSelect,mediaStore.artistNameSelect,mediaStore.artistFileCountSelect};
            cursor = mediaStore.safeQueryUriFirst(appContext,mediaStore.artistsUri,columns, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                setTitle(selectedCriteria);
                try {
                    int columnIndex = cursor.getColumnIndex(mediaStore.artistNameAlias);
                    collectDistinctItems(cursor,columnIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String reason = appContext.getString(R.string.no_details) + " " +  selectedCriteria;
                showMessageBox(getString(R.string.attention), reason);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (criteria.equals(appContext.getString(R.string.Album))) {
            selectedCriteria = appContext.getString(R.string.album);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            String[] columns = {mediaStore.albumIdColumn,mediaStore.albumNameSelect,mediaStore.albumFileCountSelect};
            // Same flow as artists, against the albums URI and reading the album name alias.
            cursor = mediaStore.safeQueryUriFirst(appContext,mediaStore.albumsUri,columns, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                setTitle(selectedCriteria);
                int col = cursor.getColumnIndex(mediaStore.albumNameAlias);
                collectDistinctItems(cursor,col);
            } else {
                String reason = appContext.getString(R.string.no_details) + " " +  selectedCriteria;
                showMessageBox(appContext.getString(R.string.attention), reason);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (criteria.equals(appContext.getString(R.string.Album_Artists))) {
            selectedCriteria = appContext.getString(R.string.albumartist);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            String[] columns = {mediaStore.albumArtistIdSelect,mediaStore.albumArtistNameSelect,mediaStore.albumArtistFileCountSelect};
            // Same flow, against the album-artist files URI.
            cursor = mediaStore.safeQueryUriFirst(appContext,mediaStore.albumArtistsFilesUri,columns, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                setTitle(selectedCriteria);
                int col = cursor.getColumnIndex(mediaStore.albumArtistNameAlias);
                collectDistinctItems(cursor,col);
            } else {
                String reason = appContext.getString(R.string.no_details) + " " +  selectedCriteria;
                showMessageBox(appContext.getString(R.string.attention), reason);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (criteria.equals(appContext.getString(R.string.Bitrate))) {
            selectedCriteria = appContext.getString(R.string.bitrate);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // Bitrate is read from every file row, so collectDistinctItems reduces many rows to
            // the set of distinct bitrates.
            String[] columns = {mediaStore.fileBitRateColumn};
            cursor = mediaStore.safeQueryUriFirst(appContext,mediaStore.filesUri,columns, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                setTitle(selectedCriteria);
                int col = cursor.getColumnIndex(mediaStore.fileBitRateColumn);
                collectDistinctItems(cursor,col);
            } else {
                String reason = appContext.getString(R.string.no_details) + " " +  selectedCriteria;
                showMessageBox(appContext.getString(R.string.attention), reason);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (criteria.equals(appContext.getString(R.string.Genre))) {
            selectedCriteria = appContext.getString(R.string.genre);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // Same flow, against the genre files URI and reading the genre name alias.
            String[] columns = {mediaStore.genreIdSelect,mediaStore.genreNameSelect,mediaStore.genreFileCountSelect};
            cursor = mediaStore.safeQueryUriFirst(appContext,mediaStore.genresFilesUri,columns, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                setTitle(selectedCriteria);
                int col = cursor.getColumnIndex(mediaStore.genreNameAlias);
                try {
                    collectDistinctItems(cursor, col);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String reason = appContext.getString(R.string.no_details) + selectedCriteria;
                showMessageBox(appContext.getString(R.string.attention), reason);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (criteria.equals(appContext.getString(R.string.Composer))) {
            selectedCriteria = appContext.getString(R.string.composer);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // Same flow, against the composer files URI and reading the composer name alias.
            String[] columns = {mediaStore.composerIdSelect,mediaStore.composerNameSelect,mediaStore.composerFileCountSelect};
            cursor = mediaStore.safeQueryUriFirst(appContext,mediaStore.composersFilesUri,columns, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                setTitle(selectedCriteria);

                String composerNameAlias = mediaStore.composerNameAlias;
                try {
                    int columnIndex = cursor.getColumnIndex(composerNameAlias);
                    collectDistinctItems(cursor,columnIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String reason = appContext.getString(R.string.no_details) + selectedCriteria;
                showMessageBox(appContext.getString(R.string.attention), reason);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (criteria.equals(appContext.getString(R.string.Year))) {
            selectedCriteria = appContext.getString(R.string.year);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // Year reads the years URI. Here the cursor is closed inside the try on both paths, as
            // well as in the check that follows.
            String[] columns = {mediaStore.yearIdSelect,mediaStore.yearSelect,mediaStore.yearFileCountSelect};
            cursor = mediaStore.safeQueryUriFirst(appContext,mediaStore.yearsUri,columns, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                setTitle(selectedCriteria);
                try {
                    int col = cursor.getColumnIndex(mediaStore.yearAlias);
                    collectDistinctItems(cursor,col);
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    cursor.close();
                }
            } else {
                String reason = appContext.getString(R.string.no_details) + selectedCriteria;
                showMessageBox(appContext.getString(R.string.attention), reason);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (criteria.equals(appContext.getString(R.string.Decade))) {
            selectedCriteria = appContext.getString(R.string.decade);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // Same years query as Year, but the values are bucketed into ten-year labels by
            // collectDecadeItems.
            String[] columns = {mediaStore.yearIdSelect,mediaStore.yearSelect,mediaStore.yearFileCountSelect};
            cursor = mediaStore.safeQueryUriFirst(appContext,mediaStore.yearsUri,columns, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                setTitle(selectedCriteria);
                try {
                    int col = cursor.getColumnIndex(mediaStore.yearAlias);
                    collectDecadeItems(cursor,col);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String reason = appContext.getString(R.string.no_details) + selectedCriteria;
                showMessageBox(appContext.getString(R.string.attention), reason);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (criteria.equals(appContext.getString(R.string.Duration))) {
            selectedCriteria = appContext.getString(R.string.duration);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            // Duration, rating and play count read every file and bucket or dedupe its column.
            cursor = mediaStore.queryAllFiles(appContext);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                setTitle(selectedCriteria);
                int col = cursor.getColumnIndex(mediaStore.fileDurationAlias);
                collectDurationItems(cursor,col);
            } else {
                String reason = appContext.getString(R.string.no_details) + " " +  selectedCriteria;
                showMessageBox(appContext.getString(R.string.attention), reason);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (criteria.equals(appContext.getString(R.string.Rating))) {
            selectedCriteria = appContext.getString(R.string.rating);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            cursor = mediaStore.queryAllFiles(appContext);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                setTitle(selectedCriteria);
                try {
                    int col = cursor.getColumnIndex(mediaStore.fileRatingAlias);
                    collectRatingItems(cursor,col);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String reason = appContext.getString(R.string.no_details) + selectedCriteria;
                showMessageBox(appContext.getString(R.string.attention), reason);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (criteria.equals(appContext.getString(R.string.TimesPlayed))) {
            selectedCriteria = appContext.getString(R.string.times_played);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            cursor = mediaStore.queryAllFiles(appContext);

            if ((cursor != null) && (cursor.getCount() > 0)) {
                setTitle(selectedCriteria);
                try {
                    int col = cursor.getColumnIndex(mediaStore.filePlayedTimesAlias);
                    collectDistinctItems(cursor,col);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String reason = appContext.getString(R.string.no_details) + selectedCriteria;
                showMessageBox(appContext.getString(R.string.attention), reason);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Both recent-date criteria only open the date picker here. The query runs later in
        // onDateSelected, once a date is picked.
        if (criteria.equals(appContext.getString(R.string.Recently_Played))) {
            selectedCriteria = appContext.getString(R.string.recently_played);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            DatePickerFragment datePicker = new DatePickerFragment();
            datePicker.show(getSupportFragmentManager(),"datePicker");
        }
        if (criteria.equals(appContext.getString(R.string.Recently_Added))) {
            selectedCriteria = appContext.getString(R.string.recently_added);
            preferences.edit().putString(getString(R.string.Criteria_selected), selectedCriteria).apply();
            DatePickerFragment datePicker = new DatePickerFragment();
            datePicker.show(getSupportFragmentManager(),"datePicker");
        }
    }
    /**
     * Hides the progress bar and, once a criterion is chosen, builds a new adapter over items.
     * Custom results keep their order, while the others are sorted. initChecked gives one tick
     * flag per row. The layout buttons call this again to rebuild the adapter for the new layout
     * type.
     */
    public void setupAdapter() {
        progressHelper.hide(progressBar);
        if (!adapterBuilt) {
            if (selectedCriteria != null) {
                if (!(selectedCriteria.equals(appContext.getString(R.string.Custom)))) {
                    sortItemsIgnoreCase(items);
                }
                criteriaAdapter = new CriteriaAdapter2(this, items, selectionListener);
                recyclerView.setAdapter(criteriaAdapter);
                criteriaAdapter.setLayoutType(viewMode);
                criteriaAdapter.initChecked(criteriaAdapter.getItemCount());
            }
        }
    }
    /**
     * Turns each year value into a decade label. A year that fails to parse becomes 1900 and is
     * labelled "1900 to 1910". Nulls are skipped, and addItem drops repeats, so 1981 and 1987 both
     * give one "1980 to 1990" row.
     */
    public void collectDecadeItems(Cursor cursor, int columnIndex) {
        String yearString;
        int foundYear;
        String decade;
        String labelPlus;
        int rowCount = cursor.getCount();

        items.clear();
        if ((rowCount > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    yearString = cursor.getString(columnIndex);
                    cursor.getString(0);
                    if (yearString != null) {
                        foundYear = 0;
                        try {
                            foundYear = Integer.parseInt(yearString);
                        } catch (NumberFormatException e) {
                            foundYear = 1900;
                            e.printStackTrace();
                        }
                        // Integer division rounds the year down to its decade. 1987 / 10 * 10 =
                        // 1980, giving the label "1980 to 1990" (the middle word comes from
                        // R.string.to). buildDecadeFilter later reads back the text before the
                        // first space without its last digit, so the label must start with the decade.
                        foundYear = (foundYear / 10) * 10;
                        decade = String.valueOf(foundYear);
                        labelPlus = String.valueOf(foundYear + 10);
                        String label = decade + " " + appContext.getString(R.string.to) + " " + labelPlus;
                        addItem(label);
                    }
                } catch (NullPointerException e) {
                    System.out.println(e);
                }
                cursor.moveToNext();
            }
        }
        setupAdapter();
    }
    /**
     * Buckets each track's duration in milliseconds into one of five bands. For example, 250000
     * falls in the first band and 600000 in the second. A value of exactly 300000 matches only the
     * first test, because the second starts at 300001.
     */
    public  void collectDurationItems(Cursor cursor, int columnIndex) {
        String duration;
        int durationIn;
        String item = null;
        int rowCount = cursor.getCount();
        items.clear();
        if ((rowCount > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    duration = cursor.getString(columnIndex);
                    if (duration != null) {
                            durationIn = Integer.parseInt(duration);
                            if (durationIn <= 300000) {
                                item = appContext.getString(R.string.uptofivemins);
                            }
                            if ((durationIn >= 300001) && (durationIn <= 600000)) {
                                item = appContext.getString(R.string.upto10mins);
                            }
                            if ((durationIn >= 600001) && (durationIn <= 900000)) {
                                item = appContext.getString(R.string.uptofifteenmins);
                            }
                            if ((durationIn >= 900001) && (durationIn <= 1200000)) {
                                item = appContext.getString(R.string.uptotwentymins);
                            }
                            if (durationIn > 1200000) {
                                item = appContext.getString(R.string.upovertwentymins);
                            }
                                // item keeps the last band matched. The five ranges do not
                                // overlap, so exactly one band applies to each numeric duration.
                                addItem(item);
                    }
                } catch (NullPointerException e) {
                    System.out.println(e);
                }
                cursor.moveToNext();
            }
        }
        setupAdapter();
    }
    /**
     * Copies every non-null value of the column into items, skipping repeats. Unlike addItem, it
     * keeps empty strings. It ends by building the adapter.
     */
    void collectDistinctItems(Cursor cursor, int columnIndex) {
        String tempItem;
        int rowCount = cursor.getCount();
        items.clear();
        if ((rowCount > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    tempItem = cursor.getString(columnIndex);
                    if (tempItem != null) {
                            if (!items.contains(tempItem)) {
                                items.add(tempItem);
                            }
                    }
                } catch (NullPointerException e) {
                    System.out.println(e);
                }
                cursor.moveToNext();
            }
        }
        setupAdapter();
    }
    /**
     * Shows each rating as that many asterisks. For example, 3 becomes "***" and 0 becomes the
     * not-rated label. A negative rating gives an empty string, which addItem drops.
     */
    public void collectRatingItems(Cursor cursor, int columnIndex) {
        String rating;
        int intRating;
        String starString;
        int rowCount = cursor.getCount();
        items.clear();
        if ((rowCount > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    rating = cursor.getString(columnIndex);
                    if (rating != null) {
                        intRating = Integer.parseInt(rating);
                        int i = 1;
                        starString = "";
                        if (intRating == 0) {
                            starString = appContext.getString(R.string.not_rated);
                        } else {
                            while (i < intRating + 1) {
                                starString = starString + "*";
                                i++;
                            }
                        }
                        addItem(starString);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
        }
        setupAdapter();
    }
    /**
     * Colours the main layout either with a saved colour or with a named drawable. The colour is
     * stored as a decimal long. The int cast keeps the low 32 bits, so 4294901760 (0xFFFF0000)
     * becomes opaque red. Unparsable text gives 0, which is fully transparent.
     */
    public void applyBackground()
    {
        String colour;
        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.mainlayout);
        String res1;
        String res2;
        if (preferences.getBoolean(context.getString(R.string.background_new_selected),false)) {
            res1 = context.getString(R.string.new_background_selected);
            res2 = context.getString(R.string.background_colour_default);
            colour = preferences.getString(res1,res2);
            long longColour = 0;
            try {
                longColour = Long.parseLong(colour);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int intColour = (int) longColour;
            if (topLayout != null) {
                topLayout.setBackgroundColor(intColour);
            }
        } else {
            String backGroundPic = "shadow_left";
            // The drawable is looked up by name at run time. getIdentifier returns 0 if no
            // drawable has that name.
            int id2 = appContext.getResources().getIdentifier(backGroundPic, "drawable", appContext.getPackageName());
            if (topLayout != null) {
                topLayout.setBackgroundResource(id2);
            }
        }
    }
    /**
     * Refreshes any current list, then shows a titled list dialog. Tapping an entry calls
     * onCriteriaChosen with that label. The returned dialog is stored so onDestroy can dismiss it.
     * If creating or showing the dialog throws, the previous dialog value is returned.
     */
    public AlertDialog showCriteriaDialog(final String[] items) {

        if (criteriaAdapter != null)
        {
            criteriaAdapter.notifyDataSetChanged();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(appContext.getString(R.string.Criteria_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCriteriaChosen(items[which]);
            }
        });
        try {
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Runs the file-id query on a background thread. It reads selectedCriteria and
     * selectionClause, which the menu handler set just before execute. Most branches cut the
     * trailing comma and wrap the list in parentheses, so "'Abba','Queen'," becomes
     * "('Abba','Queen')", and then query the file ids sorted by the matching column. The ids go
     * into the results field, because TaskResult carries nothing.
     */
    private class CriteriaLoadTask extends AsyncTask<Object, Void, TaskResult> {
        @Override
        protected TaskResult doInBackground(Object... objects) {
            TaskResult taskResult = new TaskResult();

            Cursor filesCursor = null;

            if (selectedCriteria != null) {
                if (selectedCriteria.equals(appContext.getString(R.string.artist))) {
                    // lastIndexOf(",") finds the comma that every builder leaves after the last
                    // value.
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    whereClause = "artists.artist IN " + selectionClause;
                    String sortOrder = mediaStore.artistNameColumn;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.filesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.album))) {
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    whereClause = "albums.album IN " + selectionClause;
                    String sortOrder = mediaStore.albumNameColumn;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.filesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.albumartist))) {
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    // Album artists, genres and composers use their own file-join URIs. The other
                    // criteria use the plain files URI.
                    whereClause = "album_artists.album_artist  IN " + selectionClause;
                    String sortOrder = mediaStore.albumArtistNameColumn;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.albumArtistsFilesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.bitrate))) {
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    whereClause = mediaStore.fileBitRateColumn + " IN " + selectionClause;
                    String sortOrder = mediaStore.fileBitRateColumn;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.filesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.genre))) {
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    whereClause = "genres.genre IN " + selectionClause;
                    String sortOrder = mediaStore.genreNameColumn;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.genresFilesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.composer))) {
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    whereClause = mediaStore.composerNameColumn + " IN " + selectionClause;
                    String sortOrder = mediaStore.composerNameColumn;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.composersFilesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.year))) {
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    whereClause = mediaStore.fileYearPlain + " IN " + selectionClause;
                    String sortOrder = mediaStore.fileYearPlain;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.filesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.decade))) {
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    whereClause = mediaStore.fileYearPlain + " IN " + selectionClause;
                    String sortOrder = mediaStore.fileYearPlain;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.filesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.duration))) {
                    // Duration's clause is already a complete OR expression, so it is used as the
                    // WHERE text unchanged.
                    whereClause = selectionClause;
                    String sortOrder = mediaStore.fileDurationColumn;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.filesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.rating))) {
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    whereClause = mediaStore.fileRatingColumn + " IN " + selectionClause;
                    String sortOrder = mediaStore.fileRatingColumn;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.filesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.times_played))) {
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    whereClause = mediaStore.filePlayedTimesColumn + " IN " + selectionClause;
                    String sortOrder = mediaStore.filePlayedTimesColumn;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.filesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.recently_added))) {
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    // Files match when their stored time equals one of the ticked timestamps
                    // exactly.
                    whereClause = mediaStore.fileCreatedAtColumn + " IN " + selectionClause;
                    String sortOrder = mediaStore.fileCreatedAtColumn;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.filesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.recently_played))) {
                    selectionClause = "(" + selectionClause.substring(0, selectionClause.lastIndexOf(",")) + ")";
                    whereClause = mediaStore.filePlayedAtColumn + " IN " + selectionClause;
                    String sortOrder = mediaStore.filePlayedAtColumn;
                    filesCursor = mediaStore.queryFileIds(appContext,mediaStore.filesUri,whereClause,sortOrder);
                }
                if (selectedCriteria.equals(appContext.getString(R.string.Custom))) {
                    // Custom builds an in-memory cursor with a single "_id" column, holding the
                    // ids in customItems.
                    MatrixCursor mc = new MatrixCursor(new String[] { "_id" });
                    for(int i = 0;i<customItems.size();i++){
                        mc.newRow().add(customItems.get(i));
                    }
                    filesCursor = mc;
                    mc.close();
                }
            }

            // Rebuilt from scratch on each run. Null ids are skipped, and the cursor is closed on
            // both branches.
            results.clear();
            if (filesCursor != null) {
                if (filesCursor.moveToFirst()) {
                    filesCursor.moveToFirst();
                    while (!filesCursor.isAfterLast()) {
                        int col = filesCursor.getColumnIndex(mediaStore.fileIdColumn);
                        String fileID = filesCursor.getString(col);
                        if (fileID != null) {
                            results.add(fileID);
                        }
                        filesCursor.moveToNext();
                    }
                    filesCursor.close();
                } else {
                    filesCursor.close();
                }
            }
            return taskResult;
        }

        /**
         * Runs on the UI thread after the query. It hides the progress bar and unlocks the
         * orientation. When ids were found, it opens the selection screen with the criterion under
         * "button" and the ids under "array_list".
         */
        protected void onPostExecute(TaskResult tr) {
            super.onPostExecute(tr);
            View v = findViewById(android.R.id.content).getRootView();
            progressBar.setVisibility(View.INVISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            if ((results.size() > 0) && (v != null)) {
                Intent myIntent = new Intent(context, showCriteriaSelection_Activity_poweramp.class);
                myIntent.putExtra("button", selectedCriteria);
                myIntent.putExtra("array_list", results);
                startActivity(myIntent);
            }
        }
        /**
         * A cancelled task skips onPostExecute, so this restores the progress bar and orientation
         * instead.
         */
        @Override
        protected void onCancelled(TaskResult tr) {
            progressBar.setVisibility(View.INVISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            showSnackbar(getString(R.string.loading));
            // Locks the orientation while loading so a rotation does not recreate the activity
            // during the task. onPostExecute or onCancelled restores the full sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            super.onPreExecute();
        }
    }

    /**
     * Empty result type for CriteriaLoadTask; the file ids travel through the results field.
     */
    public class TaskResult {

    }

    /**
     * Receives the custom query's output. When asked to load straight into a playlist, it reads
     * the saved format (m3u by default) and writes the ids through the matching store. An m3u
     * playlist is saved by name after turning paths into track ids. The other two formats first
     * create a playlist by name, then save under its looked-up id, and save nothing if no id is
     * found. Otherwise the ids open the selection screen.
     */
    @Override
    public void onResultsReady(ArrayList<String> results, String fileName, boolean loadIntoTracks_UI) {
        if (loadIntoTracks_UI == true) {
            String fileFormat = preferences.getString(getString(R.string.set_playlist_pref_key), getString(R.string.m3u));

            String mediaType = playlistTargetHelper.getPlaylistFormat(context, fileFormat);

                if (mediaType.equals(getString(R.string.m3u))) {
                    ArrayList<String> playlistNames = new ArrayList<>();
                    playlistNames.add(fileName);
                    results = mediaStore.resolveTrackIdsFromPaths(context, results);
                    playlistSaver.savePlaylist(context,playlistNames.get(0),results,getString(R.string.m3u),null);
                }
                if (mediaType.equals(getString(R.string.android))) {
                    playlistTargetHelper.createPlaylist(context,fileName);
                    Long id = playlistTargetHelper.getPlaylistIdByName((context),fileName);
                    if (id != null)
                    {
                        playlistSaver.savePlaylist(context,Long.toString(id),results,context.getString(R.string.android),null);
                    }
                }
                if (mediaType.equals(getString(R.string.poweramp))) {
                    mediaStore.createPlaylist(context, fileName);
                    Long id = mediaStore.getPlaylistIdByName((context),fileName);
                    if (id != null)
                    {
                        playlistSaver.savePlaylist(context,Long.toString(id),results,context.getString(R.string.poweramp),null);
                    }
                }
        }
        else {
            if (results.size() > 0) {
                Intent myIntent = new Intent(context, showCriteriaSelection_Activity_poweramp.class);
                myIntent.putExtra("button", selectedCriteria);
                myIntent.putExtra("array_list", results);
                startActivity(myIntent);
            }
        }
    }

    /**
     * The theme overlay is applied before setContentView so the inflated views pick up its
     * colours. A missing theme is saved as the default first, so currentTheme is never null at the
     * comparisons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        themeKey = getString(R.string.currentTheme);
        preferences = getSharedPreferences(getString(R.string.preferences), 0);
        currentTheme = preferences.getString(themeKey, null);

        if (currentTheme == null) {
            currentTheme = context.getString(R.string.theme_default);
            preferences.edit().putString(themeKey, currentTheme).apply();
            currentTheme =  preferences.getString(themeKey, null);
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

        setContentView(R.layout.recycler_for_activity);
        progressBar = findViewById(R.id.progressBar);
        rootView = findViewById(android.R.id.content);

        // The saved layout mode decides which layout manager is created below.
        viewMode = selectionPreference.getCriteriaLayout(appContext);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.stopScroll();
        // Sets up the fast-scroll index bar's look, but keeps the bar hidden.
        recyclerView.setIndexBarTransparentValue((float) 0.2);
        recyclerView.setIndexbarMargin((float) 2);
        recyclerView.setIndexbarWidth((float) 40);
        recyclerView.setPreviewTextColor("blue");
        recyclerView.setIndexBarTextColor("blue");
        recyclerView.setIndexBarVisibility(false);
        recyclerView.setHasFixedSize(true);
        // The manager must exist before the observer runs, because the observer calls it.
        setupLayoutManager();
        recyclerView.getItemAnimator().setChangeDuration(500);
        setupLayoutObserver();

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A long press toggles a row and redraws it. A plain tap only ticks an unticked row and
        // never unticks it.
        selectionListener = new CriteriaAdapter2.CriteriaClickListener() {
            @Override
            public void onItemLongClick(int position) {
                criteriaAdapter.toggleChecked(position);
                criteriaAdapter.notifyItemChanged(position);
            }

            @Override
            public void onItemClick(int position) {
                if (!criteriaAdapter.isChecked(position)) {
                    criteriaAdapter.toggleChecked(position);
                }
            }
        };
        registerForContextMenu(recyclerView);

        Calendar cal = Calendar.getInstance();
        timestamp = cal.getTimeInMillis();

        // The criteria dialog opens as soon as the screen is created.
        dialog = showCriteriaDialog(getCriteriaMenuItems());
    }
    /**
     * Clears and inflates the criteria menu, keeping a reference for onCriteriaChosen.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.criteria, menu);
        optionsMenu = menu;
        return true;
    }
    /**
     * Cancels a running load and dismisses an open dialog before the activity is torn down, so
     * neither outlives the window.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Recycle drops any custom query fragment, shows the top bar again, reopens the dialog and
     * empties the label list. Add-to-playlist needs a ticked row and a chosen criterion. It builds
     * the filter for that criterion, clears the ticks, and starts the load unless one is already
     * running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.recycle:
                Fragment previousQueryFragment = getSupportFragmentManager().findFragmentByTag(editFragmentTag);
                if (previousQueryFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(previousQueryFragment).commit();
                }
                // The top layout that Custom hid comes back with the criteria list.
                rootView.findViewById(R.id.toplayout).setVisibility(View.VISIBLE);
                dialog = showCriteriaDialog(getCriteriaMenuItems());
                items.clear();
                break;
            case R.id.add_to_playlist:
                if (hasTickedItems()) {
                    if (selectedCriteria != null) {
                        // Custom has no filter to build here, because its ids come from the query
                        // fragment.
                        if (selectedCriteria.equals(appContext.getString(R.string.Custom))) {
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.artist))) {
                            buildQuotedFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.album))) {
                            buildQuotedFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.albumartist))) {
                            buildQuotedFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.genre))) {
                            buildQuotedFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.composer))) {
                            buildQuotedFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.year))) {
                            buildQuotedFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.decade))) {
                            buildDecadeFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.duration))) {
                            buildDurationFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.rating))) {
                            buildRatingFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.times_played))) {
                            buildQuotedFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.recently_added))) {
                            buildQuotedFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.recently_played))) {
                            buildQuotedFilter();
                        }
                        if (selectedCriteria.equals(appContext.getString(R.string.bitrate))) {
                            buildQuotedFilter();
                        }

                        // Ticks are cleared only after the builder has read them into
                        // selectionClause.
                        criteriaAdapter.setAllChecked(false);
                        selectAllCheckBox.setChecked(false);
                        if (!isTaskRunning(loadTask)) {
                            loadTask = new CriteriaLoadTask();
                            loadTask.execute();
                        }
                        else
                        {
                            Snackbar.make(findViewById(android.R.id.content).getRootView(), getString(R.string.servicerunning), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        showSnackbar(appContext.getString(R.string.nothing_ticked));
                    }
                }
                else
                {
                    showSnackbar(appContext.getString(R.string.nothing_ticked));
                }
                break;
            // With back presses ignored, the toolbar's up button is the way to leave this screen.
            case android.R.id.home:
                this.finish();
                break;
            default:
                // Unhandled items return false without calling the superclass.
                return false;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Leaving the foreground cancels a running load. cancel(true) may interrupt the worker thread,
     * and onCancelled then unlocks the orientation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
        }
    }
    /**
     * Wires controls after the content view exists. The header checkbox ticks or unticks every
     * row. The list and grid buttons save the new mode, build a matching layout manager, re-arm
     * the sizing observer and rebuild the adapter.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        selectAllCheckBox = rootView.findViewById(R.id.maincheckBox);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (criteriaAdapter != null) {
                    criteriaAdapter.setAllChecked(isChecked);
                }
            }
        });

        menuListButton = rootView.findViewById(R.id.menu_list);
        menuListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    viewMode = "list";
                    selectionPreference.setCriteriaLayout(context, viewMode);
                    setupLayoutManager();
                    recyclerView.getItemAnimator().setChangeDuration(500);
                    setupLayoutObserver();
                    setupAdapter();
            }
        });
        menuGridButton = rootView.findViewById(R.id.menu_grid);
        menuGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewMode = "grid";
                selectionPreference.setCriteriaLayout(context, viewMode);
                setupLayoutManager();
                recyclerView.getItemAnimator().setChangeDuration(500);
                setupLayoutObserver();
                setupAdapter();
            }
        });

        // This flag comes from the main preferences file, with default true.
        // applyBackground then reads the same key from the main preferences file with default
        // false.
        boolean newBackground = getSharedPreferences(getString(R.string.preferences), 0)
                .getBoolean(getString(R.string.background_new_selected), true);
        if (newBackground) {
            applyBackground();
        }
        // An ad is requested only when the ad view exists and is not hidden with GONE.
        AdView advertView = (AdView) findViewById(R.id.advert_view);
        if (advertView != null) {
            if (advertView.getVisibility() != View.GONE) {
                AdRequest adRequest = new AdRequest.Builder().build();
                advertView.loadAd(adRequest);
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Applies the background again each time the screen returns, so a colour changed elsewhere
     * shows up here.
     */
    @Override
    public void onResume(){
        boolean newBackground = getSharedPreferences(getString(R.string.preferences), 0)
                .getBoolean(getString(R.string.background_new_selected),true);
        if (newBackground) {
            applyBackground();
        }
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }
    @Override
    public void onStart() {
        super.onStart();;
    }
    /**
     * Stopping the activity also cancels a running load, as onPause does.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
        }
    }
}
