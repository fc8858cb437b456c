/*
 * Hosts the playlist details fragment and passes it the Bundle stored under the intent extra
 * "playlist_Id". Before that, it applies a colour overlay theme chosen in preferences and sets up
 * the toolbar with an up button. As the fragment's callback it hides the progress bar once the
 * playlist is ready. As the picker dialog's listener it saves the given file list into each chosen
 * playlist.
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.weldelix.freenewplaylistmanager.PlaylistSaver;
import com.weldelix.freenewplaylistmanager.ProgressBarHelper;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;

import java.util.ArrayList;

public class PowerampPlaylist_Details_Activity extends AppCompatActivity implements PlaylistDetailsFragment.Callbacks,
                                                                      PlaylistPickerDialog.PlaylistDialogListener {

    private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
    private final StorageUtils storageHelper = new StorageUtils();
    private final ProgressBarHelper progressHelper = new ProgressBarHelper();
    private final PlaylistSaver playlistCreator = new PlaylistSaver();
    private final Context context = this;
    private String currentThemeKey;
    private SharedPreferences preferences;
    private ProgressBar progressBar;
    private String themePrefName = "ThemePref";

    @Override
    public void onPlaylistReady() {
        progressHelper.hide(progressBar);
    }

    @Override
    public void onPlaylistCreated(final ArrayList<Long> playlistId, ArrayList<String> masterFileList, final String newListName) {

        // The do-while runs its body once before checking the size, so an empty id list throws
        // IndexOutOfBoundsException at get(0). For ids [5, 9], it saves the file list under
        // newListName into playlist "5" and then into playlist "9".
        int size = playlistId.size();
        int index = 0;
        do {
            long playlist = playlistId.get(index);
            playlistCreator.savePlaylist(this, Long.toString(playlist), masterFileList, newListName, null);
        } while (++index < size);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        currentThemeKey = getString(R.string.currentTheme);

        preferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        String theme_Name = preferences.getString(currentThemeKey, getString(R.string.theme_default));

        // The overlay has to be applied before setContentView so the inflated views use its
        // attributes. A theme name that matches none of the checks leaves the base theme
        // unchanged.
        if (theme_Name.equals(getString(R.string.theme_default))) {
            getTheme().applyStyle(R.style.OverlayThemeDefault, true);
        }
        if (theme_Name.equals(getString(R.string.theme_grey))) {
            getTheme().applyStyle(R.style.OverlayThemeGrey, true);
        }
        if (theme_Name.equals(getString(R.string.theme_purple))) {
            getTheme().applyStyle(R.style.OverlayThemePurple, true);
        }
        if (theme_Name.equals(getString(R.string.theme_blue))) {
            getTheme().applyStyle(R.style.OverlayThemeBlue, true);
        }
        if (theme_Name.equals(getString(R.string.theme_red))) {
            getTheme().applyStyle(R.style.OverlayThemeRed, true);
        }
        if (theme_Name.equals(getString(R.string.theme_green))) {
            getTheme().applyStyle(R.style.OverlayThemeGreen, true);
        }
        if (theme_Name.equals(getString(R.string.theme_lime))) {
            getTheme().applyStyle(R.style.OverlayThemeLime, true);
        }

        setContentView(R.layout.activity_playlist_detail);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myChildToolbar);

        try {
            setSupportActionBar(myChildToolbar);
            // If getSupportActionBar returns null, the catch absorbs the exception and the toolbar
            // shows no up button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch(Exception e) {
            e.printStackTrace();
        }


        // Only runs on first creation. After recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second copy in the container.
        if (savedInstanceState == null) {
            Fragment fragment = new PlaylistDetailsFragment();
            fragment.setArguments(getIntent().getBundleExtra("playlist_Id"));
            getSupportFragmentManager().beginTransaction().add(R.id.detailContainer, fragment).commit();
        }

    }

    @Override
    public void onResume() {
        // Only calls the superclass; nothing is refreshed on resume.
        super.onResume();

    }
}
