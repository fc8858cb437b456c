/*
 * Hosts the fragment that lists an M3U playlist's contents, themed from a stored preference.
 * onCreate applies the chosen theme overlay before inflating the layout, sets up the toolbar as an
 * up-navigating action bar and, on first creation only, adds the fragment with the intent extras
 * as its arguments. The fragment reports loading through the callback methods, which show or hide
 * the progress bar.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.weldelix.freenewplaylistmanager.ProgressBarHelper;
import com.weldelix.freenewplaylistmanager.R;

import java.util.ArrayList;

public class new_m3uPlaylistDetailsActivity extends AppCompatActivity implements M3uPlaylistDetailFragment.PlaylistContentCallback {

    ArrayList<String> pathList = new ArrayList<>();
    private SharedPreferences preferences;
    private ProgressBar progressBar;
    private final ProgressBarHelper progressHelper = new ProgressBarHelper();
    private String themePrefsName = "ThemePref";
    private String themeKey;

    /**
     * This is called back by the fragment and hides the bar found in onCreate.
     */
    @Override
    public void onDataLoaded() {
        progressHelper.hide(progressBar);
    }

    @Override
    public void showProgress() {
        progressHelper.show(progressBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeKey = getString(R.string.currentTheme);
        preferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        // With no stored value the default theme is used; a value matching none of the names below
        // applies no overlay.
        String theme = preferences.getString(themeKey, getString(R.string.theme_default));
        if (theme.equals(getString(R.string.theme_default))) {
            // Overlays are applied before setContentView so the inflated views pick up the theme's
            // attributes.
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
        setContentView(R.layout.activity_playlist_detail);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        try {
            setSupportActionBar(toolbar);
            // If the action bar is missing, the resulting exception is printed and the activity
            // continues without up navigation.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState == null) {

            // Create a new Fragment to be placed in the activity layout
            Bundle arguments = getIntent().getExtras();

            Fragment fragment = new M3uPlaylistDetailFragment();

            // The fragment gets the same extras that started this activity, or null when the
            // intent carried none.
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.detailContainer, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
