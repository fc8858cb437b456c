/*
 * Hosts TrackDetailFragment for the track named by the launching intent's "TrackId" extra, which
 * AlbumDetailFragment's row tap supplies. onCreate overlays the saved theme's style before
 * setContentView, installs the toolbar with an up arrow, and adds the fragment only on first
 * creation. Unlike the album screen, it applies no custom background colour.
 */
package com.weldelix.freenewplaylistmanager.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.weldelix.freenewplaylistmanager.R;

public class tracksdetails_Activity extends AppCompatActivity {

    private final Context context = this;
    private String themePrefName = "ThemePref";
    private SharedPreferences preferences;
    private String themeKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String trackId;

        String value = getString(R.string.preferences);
        themeKey = getString(R.string.currentTheme);

        Intent extra = getIntent();
        preferences = getSharedPreferences(value, 0);

        // A missing theme preference falls back to the default theme name, and each matching
        // comparison applies its overlay.
        String themeName = preferences.getString(themeKey, getString(R.string.theme_default));

        if (themeName.equals(getString(R.string.theme_default))) {
            getTheme().applyStyle(R.style.OverlayThemeDefault, true);
        }

        if (themeName.equals(getString(R.string.theme_grey))) {
            getTheme().applyStyle(R.style.OverlayThemeGrey, true);
        }

        if (themeName.equals(getString(R.string.theme_purple))) {
            getTheme().applyStyle(R.style.OverlayThemePurple, true);
        }
        if (themeName.equals(getString(R.string.theme_blue))) {
            getTheme().applyStyle(R.style.OverlayThemeBlue, true);
        }
        if (themeName.equals(getString(R.string.theme_red))) {
            getTheme().applyStyle(R.style.OverlayThemeRed, true);
        }
        if (themeName.equals(getString(R.string.theme_green))) {
            getTheme().applyStyle(R.style.OverlayThemeGreen, true);
        }
        if (themeName.equals(getString(R.string.theme_lime))) {
            getTheme().applyStyle(R.style.OverlayThemeLime, true);
        }

        setContentView(R.layout.fragment_detail);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Any exception while setting up the action bar is printed and ignored, so the track
        // details still open.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            }catch(Exception e) {
            e.printStackTrace();
        }


        // After recreation the FragmentManager has already restored the fragment, so nothing is
        // added again.
        if (savedInstanceState != null) {
            return;
        } else {

            // Requires extras on the intent; the ID is passed to the fragment under the same
            // "TrackId" key.
            trackId = extra.getExtras().getString("TrackId");

            Fragment fragment = new TrackDetailFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("TrackId", trackId);
            fragment.setArguments(bundle);
            fragmentTransaction.add(R.id.detailContainer, fragment).commit();
        }
    }
}
