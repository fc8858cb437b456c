/*
 * Activity that shows details for one genre: after applying the saved color theme and loading its
 * layout, it creates a GenreDetailFragment on first start and gives it the genre id and name taken
 * from the launching intent. The playlist callbacks receive results from playlist dialogs and pass
 * them to PlaylistSaver or PlaylistWriter.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.weldelix.freenewplaylistmanager.PlaylistSaver;
import com.weldelix.freenewplaylistmanager.PlaylistWriter;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsFoundDialog;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;

public class showgenreDetails_Activity extends AppCompatActivity
        implements PlaylistsDialog.DialogDoneListener,
        PlaylistPickerDialog2.PlaylistChosenListener,
        PlaylistPickerDialog.PlaylistDialogListener, GenreDetailFragment.ActivityCallbacks,
        PlaylistsFoundDialog.PlaylistsFoundListener
{
    private final PlaylistManager themeHelper = new PlaylistManager();
    private SharedPreferences preferences;
    private String themeKey;
    SelectionPreferenceActivity selectionPreferences = new SelectionPreferenceActivity();
    private final Context context = this;
    private final PlaylistSaver playlistWriter = new PlaylistSaver();
    private final PlaylistWriter playlistGroupWriter = new PlaylistWriter();
    MediaStoreQueries activityHelper = new MediaStoreQueries();
    private String themePrefName = "ThemePref";

    // Define a method to handle the list of audio ids
    @Override
    public void onPlaylistCreated(ArrayList<Long> audio_id_list, ArrayList<String> audioPaths, String playlistName)
    {
        // One savePlaylist call per audio id, each with the complete audioPaths list, the same
        // name and null as the last argument; for ids 3 and 7 the id strings passed are "3" and
        // "7", and an empty list makes no call.
        int playlistSize = audio_id_list.size();
        for (int i = 0; i < playlistSize; i++) {
            long id = audio_id_list.get(i);
            String sid = Long.toString(id);
            playlistWriter.savePlaylist(context, sid, audioPaths, playlistName,null);
        }
    }

    /**
     * All chosen paths are passed to PlaylistWriter in one call: a new playlist is written, chosen
     * ones get the tracks added at their end.
     */
    @Override
    public void onPlaylistsChosen(ArrayList<String> playlistPaths, ArrayList<String> audioPaths, String
            playlistName)
    {
        playlistGroupWriter.createPlaylist(context, playlistPaths, audioPaths, playlistName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check the saved preferences and set the theme accordingly //
        themeKey = getString(R.string.currentTheme);
        preferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        // A missing theme falls back to the default name without saving it, which then selects the
        // default overlay below.
        String theme = preferences.getString(themeKey, this.getString(R.string.theme_default));
        // These overlays only take effect because they are applied before setContentView inflates
        // the layout; a name that matches no check applies none.
        if (theme.equals(getString(R.string.theme_default))) {
            getTheme().applyStyle(R.style.OverlayThemeDefault, true);

        }

        if (theme.equals(getString(R.string.theme_grey))) {
            getTheme().applyStyle(R.style.OverlayThemeGrey, true);

        }

        if (theme.equals(getString(R.string.theme_purple))) {
            getTheme().applyStyle(R.style.OverlayThemePurple, true);

        }

        if (theme.equals(getString(R.string.theme_blue))) {
            getTheme().applyStyle(R.style.OverlayThemeBlue, true);

        }


        if (theme.equals(getString(R.string.theme_red))) {
            getTheme().applyStyle(R.style.OverlayThemeRed, true);

        }


        if (theme.equals(getString(R.string.theme_green))) {
            getTheme().applyStyle(R.style.OverlayThemeGreen, true);

        }


        if (theme.equals(getString(R.string.theme_lime))) {
            getTheme().applyStyle(R.style.OverlayThemeLime, true);

        }

		// End of theme selection
        setContentView(R.layout.activity_playlist_detail);
        Toolbar toolbar = this.findViewById(R.id.my_toolbar);
        this.setSupportActionBar(toolbar);
        // A null action bar makes these calls throw; the exception is logged and the activity
        // carries on without the up arrow.
        try {
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first creation adds the fragment; after a configuration change the fragment
        // manager has already restored the one added earlier.
        if (savedInstanceState == null)
        {
            // Requires extras on the launching intent; without them getExtras returns null and
            // reading "Genre_Id" throws.
            Bundle arguments = getIntent().getExtras();
            String itemclicked = arguments.getString("Genre_Id");
            String artist = arguments.getString("Genre");

            // The fragment gets a fresh bundle holding just "Genre_Id" and the value under
            // "Genre", not the whole set of intent extras.
            Bundle arguments1 = new Bundle();
            arguments1.putString("Genre_Id", itemclicked);
            arguments1.putString("Genre",artist);
            Fragment fragment = new GenreDetailFragment();
            fragment.setArguments(arguments1);

            // commit schedules the transaction to run asynchronously, so the fragment is not yet
            // attached when onCreate returns.
            getSupportFragmentManager().beginTransaction().add(R.id.detailContainer, fragment).commit();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity; the item still goes to the superclass, and its result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
