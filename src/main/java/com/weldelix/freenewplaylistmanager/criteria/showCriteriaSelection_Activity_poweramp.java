/*
 * Shows a track selection list in a themed activity and turns the user's choice into a saved or
 * exported playlist. onCreate applies a colour overlay stored in shared preferences, then sets up
 * the toolbar with an Up button. On first creation only, it copies the "button" and "array_list"
 * extras into a fresh bundle for a new TrackSelectionFragment. The dialogs then report back in one
 * of two ways. onPlaylistCreated stores the tracks under each returned playlist id through
 * PlaylistSaver, while onPlaylistsChosen exports the tracks to an M3U file for the first chosen
 * playlist through PlaylistManager.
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
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;

/**
 * This activity is used to create playlist from chosen criteria.
 * It shows results after choosing criteria.
 */
public class showCriteriaSelection_Activity_poweramp extends AppCompatActivity
        implements PlaylistsDialog.DialogDoneListener
        , PlaylistPickerDialog.PlaylistDialogListener
        , PlaylistPickerDialog2.PlaylistChosenListener{
    /**
     * Filled from the intent's "array_list" extra in onCreate and passed on to the fragment.
     */
    private ArrayList<String> itemList = new ArrayList<>();
    private final PlaylistManager powerampOps = new PlaylistManager();
    /**
     * The activity itself, handed to the saver and the PlaylistManager from the dialog callbacks.
     */
    private final Context context = this;
    private final PlaylistSaver playlistOps = new PlaylistSaver();
    private SharedPreferences prefs;
    private String themeKey;

    /**
     * Saves the same tracks and name under each id converted to a decimal string, so ids 7 and 9
     * lead to calls with "7" and then "9"; a null list saves nothing.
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
     * Only the first checked entry is used as the export target; any failure is printed and
     * ignored, including an empty list, where get(0) throws inside the try.
     */
    @Override
    public void onPlaylistsChosen(ArrayList<String> checkedPlaylists
            , ArrayList<String> tracks, String playlistName) {
        try {
            powerampOps.exportTracksToM3u(context, tracks, checkedPlaylists.get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Retrieve a theme key from the app's preferences, or use the default instead
        themeKey = getString(R.string.currentTheme);
        prefs = getSharedPreferences(
                getString(R.string.preferences), Context.MODE_PRIVATE);
        // Falls back to the default theme name when no theme has been stored.
        String theme = prefs.getString(themeKey, getString(R.string.theme_default));
        // The overlay is applied before setContentView so that inflation uses it; a stored name
        // that matches none of these leaves the base theme unchanged.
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

        // Skipped on recreation because the fragment manager restores the existing fragment, and
        // adding another would duplicate it.
        if (savedInstanceState == null) {
            Bundle listExtras;
            listExtras = getIntent().getExtras();
            String whichButton = listExtras.getString("button");
            //noinspection ConstantConditions
            itemList = listExtras.getStringArrayList("array_list");
            // Only these two keys reach the fragment; any other extras on the intent are left
            // behind.
            Bundle bundle = new Bundle();
            bundle.putString("button", whichButton);
            bundle.putStringArrayList("array_list", itemList);
            FragmentManager fm = getSupportFragmentManager();
            Fragment TrackSelectionFragment = new TrackSelectionFragment();
            TrackSelectionFragment.setArguments(bundle);
            // Added without a tag, so it can be found later only by its container id.
            fm.beginTransaction()
                        .add(R.id.container,TrackSelectionFragment)
                        .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishes the activity, returning to whatever is below it in the task, and still
            // passes the item to the superclass.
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
