/*
 * Hosts the criteria results screen and saves the tracks it produces through whichever playlist
 * dialog reports back. onCreate first applies a colour overlay from shared preferences, then
 * builds the toolbar with an Up button. On first creation only, it hands the launching intent's
 * extras unchanged to a new CriteriaResultFragment. The two dialog callbacks take the track list
 * and playlist name chosen there. onPlaylistCreated stores them under each returned playlist id
 * through PlaylistSaver, and onPlaylistsChosen passes the checked playlist names to
 * PlaylistWriter.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.weldelix.freenewplaylistmanager.PlaylistSaver;
import com.weldelix.freenewplaylistmanager.PlaylistWriter;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.dialogs.QueryResultsDialog;

import java.util.ArrayList;

/**
 * This activity is used to create playlist from chosen criteria.
 * It shows results after choosing criteria.
 */
public class showCriteriaSelection_Activity extends AppCompatActivity
        implements PlaylistsDialog.DialogDoneListener
        , PlaylistPickerDialog.PlaylistDialogListener
        , QueryResultsDialog.QueryResultsListener {
    private ArrayList<String> itemList = new ArrayList<>();
    /**
     * The activity itself, kept as a field so the dialog callbacks can pass it to the saver and
     * writer objects.
     */
    private final Context context = this;
    private final PlaylistSaver playlistOps = new PlaylistSaver();
    private final PlaylistWriter folderOps = new PlaylistWriter();
    private SharedPreferences prefs;
    private String themeKey;

    /**
     * Saves the same tracks and name once per returned id, after turning each id into a decimal
     * string; for example, ids 12 and 40 lead to savePlaylist calls with "12" and then "40". A
     * null list saves nothing.
     */
    @Override
    public void onPlaylistCreated(ArrayList<Long> playlistIds, ArrayList<String> tracks
            , String playlistName) {
        if(playlistIds != null) {
        int i = 0, s = playlistIds.size();
        do {
            long playlistId = playlistIds.get(i);
            String pId = Long.toString(playlistId);
            playlistOps.savePlaylist(context, pId, tracks, playlistName, null);
        } while (++i < s);
        }
    }

    /**
     * Forwards the checked playlist names, tracks and name to PlaylistWriter unchanged.
     */
    @Override
    public void onPlaylistsChosen(ArrayList<String> checkedPlaylists
            , ArrayList<String> tracks, String playlistName) {
        folderOps.createPlaylist(context, checkedPlaylists, tracks, playlistName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Retrieve a theme key from the app's preferences, or use the default instead
        themeKey = getString(R.string.currentTheme);
        prefs = getSharedPreferences(
                getString(R.string.preferences), Context.MODE_PRIVATE);
        // The default theme name is the fallback when no theme has been stored yet.
        String theme = prefs.getString(themeKey, getString(R.string.theme_default));
        // The overlay must be applied before setContentView so the inflated views take its
        // attributes; if the stored name matches none of these, no overlay is applied and the base
        // theme stays.
        if (theme.equals(getString(R.string.theme_default))) getTheme().applyStyle(R.style.OverlayThemeDefault, true);
        if (theme.equals(getString(R.string.theme_grey))) getTheme().applyStyle(R.style.OverlayThemeGrey, true);
        if (theme.equals(getString(R.string.theme_purple))) getTheme().applyStyle(R.style.OverlayThemePurple, true);
        if (theme.equals(getString(R.string.theme_blue))) getTheme().applyStyle(R.style.OverlayThemeBlue, true);
        if (theme.equals(getString(R.string.theme_red))) getTheme().applyStyle(R.style.OverlayThemeRed, true);
        if (theme.equals(getString(R.string.theme_green))) getTheme().applyStyle(R.style.OverlayThemeGreen, true);
        if (theme.equals(getString(R.string.theme_lime))) getTheme().applyStyle(R.style.OverlayThemeLime, true);


        setContentView(R.layout.recycler_for_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
// get a support ActionBar corresponding to this toolbar
        try {
            setSupportActionBar(toolbar);
// Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);}
        catch (Exception e) {
            e.printStackTrace();}

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            Bundle listExtras;
            listExtras = getIntent().getExtras();
                FragmentManager fm = getSupportFragmentManager();
                Fragment criteriaResultsFragment = new CriteriaResultFragment();
            // The extras are passed on as they are and may be null if the intent carried none; the
            // tag lets the fragment be looked up later.
            criteriaResultsFragment.setArguments(listExtras);
                        fm.beginTransaction()
                        .add(R.id.container,criteriaResultsFragment,"criteria_result")
                        .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishes the activity, returning to whatever is below it in the task, and still lets
            // the superclass handle the item.
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
