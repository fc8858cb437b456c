/*
 * Shows the app's changelog in a LicenseView under a toolbar with an up arrow. onCreate first
 * reads the chosen theme from the app's own private preferences file and applies the matching
 * overlay style, and only then inflates the layout, so the views are built with that style. A
 * theme string that matches none of the names leaves the base theme unchanged. The changelog
 * entries come from an XML resource.
 */
package com.weldelix.freenewplaylistmanager;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.larswerkman.licenseview.LicenseView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class changelog extends AppCompatActivity {
    private String themeKey;

    private android.content.SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeKey = getString(R.string.currentTheme);
        // This is the file named by R.string.preferences, not the default SharedPreferences used
        // by SelectionPreferenceActivity; an unset theme falls back to the default theme name.
        preferences = getSharedPreferences(getString(R.string.preferences),MODE_PRIVATE);
        String theme = preferences.getString(themeKey, getString(R.string.theme_default));
        if (theme.equals(getString(R.string.theme_default))) {
            getTheme().applyStyle(R.style.OverlayThemeDefault, true);
        }
        if (theme.equals(getString(R.string.theme_grey))) {
            getTheme().applyStyle(R.style.OverlayThemeGrey, true);
        }
        if (theme.equals(getString(R.string.theme_purple))) {
            getTheme().applyStyle(R.style.OverlayThemePurple, true);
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
        // Overlays must be applied before setContentView, since inflation resolves theme
        // attributes at that point.
        setContentView(R.layout.licenses);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // If getSupportActionBar returns null, the NullPointerException is caught and the screen
        // opens without the up arrow.
        try {
            setSupportActionBar(toolbar);
           getSupportActionBar().setDisplayHomeAsUpEnabled(true);
           getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        LicenseView licenseView = findViewById(R.id.licenseview);
        // A missing or unreadable changelog resource is swallowed. Because the background colour
        // is set after setLicenses in the same try, it is skipped in that case too.
        try {
            licenseView.setLicenses(R.xml.changelog);
            licenseView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.background_light));
        }
        catch (Resources.NotFoundException | XmlPullParserException | IOException ignored) {
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        switch (i.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(i);
    }
}
