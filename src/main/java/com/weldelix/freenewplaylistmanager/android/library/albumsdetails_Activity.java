/*
 * Hosts AlbumDetailFragment for the album named by the launching intent's "AlbumId" extra. Before
 * setContentView it compares the saved theme name with each theme string and overlays the matching
 * style. It then optionally paints the content root with the custom background colour and installs
 * the toolbar with an up arrow. On first creation only, it adds the fragment to detailContainer
 * with the ID in its arguments.
 */
package com.weldelix.freenewplaylistmanager.android.library;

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

public class albumsdetails_Activity extends AppCompatActivity {


    private final Context context = this;
    private SharedPreferences preferences;
    private String themeKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String albumId;
        String value = getString(R.string.preferences);

        themeKey = getString(R.string.currentTheme);

        Intent extra = getIntent();
        preferences = getSharedPreferences(value, 0);

        // Falls back to the default theme name when none is saved. Styles must be applied before
        // setContentView so the inflated views pick up the overlay.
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

        boolean custom = preferences.getBoolean(getString(R.string.background_new_selected), false);


        if (custom) {

            // The colour is stored as a decimal ARGB string and parsed with Integer.parseInt.
            String background = preferences.getString(context.getString(R.string.new_background_selected), context.getString(R.string.background_colour_default));
            int backgroundColor = Integer.parseInt(background);
            getWindow().findViewById(android.R.id.content).setBackgroundColor(backgroundColor);

        }


        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Any exception while setting up the action bar is printed and ignored, so the screen
        // still opens, possibly without the up arrow.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }catch(Exception e) {
            e.printStackTrace();
        }


        // On recreation the FragmentManager restores the existing fragment, so adding another here
        // would stack a second copy.
        if (savedInstanceState != null) {
            return;
        } else {

            // The launching intent must carry extras; the ID is passed to the fragment under the
            // same "AlbumId" key.
            albumId = extra.getExtras().getString("AlbumId");

            Fragment fragment = new AlbumDetailFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            Bundle bundle = new Bundle();
            bundle.putString("AlbumId", albumId);
            fragment.setArguments(bundle);

            fragmentTransaction.add(R.id.detailContainer, fragment).commit();

        }

    }
}
