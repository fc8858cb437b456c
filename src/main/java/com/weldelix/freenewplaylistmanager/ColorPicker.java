/*
 * Lets the user choose a background color and three text colors on a holo color wheel, previewing
 * them on three TextViews, and on OK stores them as a custom theme in shared preferences. Colors
 * travel as decimal strings from Integer.toString and come back through Integer.parseInt. Each
 * text preview follows the wheel live until its button fixes its color. OK, back, and the home
 * item all lead to openMainActivity, and onStop finishes the screen.
 */
package com.weldelix.freenewplaylistmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.weldelix.freenewplaylistmanager.android.PlaylistMainActivity;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

public class ColorPicker extends AppCompatActivity implements com.larswerkman.holocolorpicker.ColorPicker.OnColorChangedListener {
    private final SelectionPreferenceActivity selectionActivity = new SelectionPreferenceActivity();
    private SharedPreferences prefs;
    private TextView largeTextView;
    private TextView mediumTextView;
    private TextView smallTextView;
    private com.larswerkman.holocolorpicker.ColorPicker colorWheel;
    /**
     * Chosen colors as decimal strings; each stays null until its button is pressed, and OK writes
     * all four as they are.
     */
    private String largeTextColor;
    private String mediumTextColor;
    private String smallTextColor;
    private String backgroundColor;
    private String themeKey;
    private String logTag = "ColorPicker";
    /**
     * Each flag stays true until its button is pressed; while true, onColorChanged keeps that
     * preview following the wheel.
     */
    private boolean largeTextChanged = true;
    private boolean mediumTextChanged = true;
    private boolean smallTextChanged = true;

    @Override
    public void onBackPressed() {
        finish();
        openMainActivity();
    }

    @Override
    protected void onCreate(Bundle oldSettingsActivity) {
        super.onCreate(oldSettingsActivity);
        // The saved theme name picks an overlay style, applied before setContentView so the
        // inflated views take its attributes; a name matching none of the seven checks applies no
        // overlay.
        themeKey = getString(R.string.currentTheme);
        prefs = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        String themeName = prefs.getString(themeKey, getString(R.string.theme_default));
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
        setContentView(R.layout.color_picker);
        colorWheel = findViewById(R.id.picker);
        SVBar bar = findViewById(R.id.svbar);
        OpacityBar opacityBar = findViewById(R.id.opacitybar);
        Button myButton = findViewById(R.id.background);
        Button parmButtonTitle = findViewById(R.id.buttonLarge);
        Button parmButtonSubtitle = findViewById(R.id.buttonMedium);
        Button parmButtonComment = findViewById(R.id.buttonSmall);
        largeTextView = findViewById(R.id.textViewLarge);
        mediumTextView = findViewById(R.id.textViewMedium);
        smallTextView = findViewById(R.id.textViewSmall);
        Button okButton = findViewById(R.id.okbutton);
        Button cancelButton = findViewById(R.id.cancelbutton);
        // Marks the theme as custom and saves the background and the three text colors, each in
        // its own apply() call, then leaves through openMainActivity.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prefs.edit().putString(themeKey, getString(R.string.theme_custom)).apply();
                prefs.edit().putBoolean(getString(R.string.background_new_selected), true).apply();
                prefs.edit().putString(getString(R.string.new_background_selected), backgroundColor).apply();
                prefs.edit().putString(getString(R.string.TextViewLarge), largeTextColor).apply();
                prefs.edit().putString(getString(R.string.TextViewMedium), mediumTextColor).apply();
                prefs.edit().putString(getString(R.string.TextViewSmall), smallTextColor).apply();
                openMainActivity();
            }
        });
        // Clears the background flag and closes without saving any colors.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prefs.edit().putBoolean(getString(R.string.background_new_selected), false).apply();
                finish();
            }
        });
        // The shadow background is applied only for the default theme.
        if (themeName.equals(getString(R.string.theme_default))) {
            applyShadowBackground();
        }
        // Stored colors are decimal int strings, for example opaque white 0xFFFFFFFF is stored as
        // "-1"; parseInt throws NumberFormatException on a string that is not a decimal int.
        int backgroundColour = Integer.parseInt(prefs.getString(getString(R.string.new_background_selected), getString(R.string.background_colour_default)));
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Any exception while turning on the up button is printed, and creation continues without
        // it.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int largeTextCol = Integer.parseInt(prefs.getString(getString(R.string.TextViewLarge), getString(R.string.text_colour_default)));
        largeTextView.setTextColor(largeTextCol);
        largeTextView.setBackgroundColor(backgroundColour);
        int mediumTextCol = Integer.parseInt(prefs.getString(getString(R.string.TextViewMedium), getString(R.string.text_colour_default)));
        mediumTextView.setTextColor(mediumTextCol);
        mediumTextView.setBackgroundColor(backgroundColour);
        int smallTextCol = Integer.parseInt(prefs.getString(getString(R.string.TextViewSmall), getString(R.string.text_colour_default)));
        smallTextView.setTextColor(smallTextCol);
        smallTextView.setBackgroundColor(backgroundColour);
        // The SV and opacity bars are attached to the wheel so they adjust its color, and this
        // activity is registered to hear every wheel change in onColorChanged.
        colorWheel.addSVBar(bar);
        colorWheel.addOpacityBar(opacityBar);
        colorWheel.setOnColorChangedListener(this);
        // Puts the wheel color behind all three previews, sets it as the wheel's old center color,
        // and keeps it as a decimal string for OK.
        myButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int color = colorWheel.getColor();
                largeTextView.setBackgroundColor(color);
                mediumTextView.setBackgroundColor(color);
                smallTextView.setBackgroundColor(color);
                colorWheel.setOldCenterColor(color);
                backgroundColor = Integer.toString(color);
            }
        });
        // Pressing a text button fixes that text's color: the flag goes false, so later wheel
        // moves leave this preview alone.
        parmButtonTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                largeTextChanged = false;
                int color = colorWheel.getColor();
                largeTextView.setTextColor(colorWheel.getColor());
                largeTextColor = Integer.toString(color);
            }
        });
        parmButtonSubtitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mediumTextChanged = false;
                int color = colorWheel.getColor();
                mediumTextView.setTextColor(colorWheel.getColor());
                mediumTextColor = Integer.toString(color);
            }
        });
        parmButtonComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                smallTextChanged = false;
                int color = colorWheel.getColor();
                smallTextView.setTextColor(colorWheel.getColor());
                String hexColor = String.format("#%06X", (0xFFFFFF & color));
                smallTextColor = Integer.toString(color);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.colorpicker_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Help opens the configured URL in a browser, while home finishes and returns to the
            // main screen; unknown items return false without reaching super.
            case R.id.help:
                Uri url = Uri.parse(getString(R.string.colorpicker_url));
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, url);
                startActivity(launchBrowser);
                break;
            case android.R.id.home:
                finish();
                openMainActivity();
                break;
            default:
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Finishing on stop means leaving the screen in any way destroys it, so colors picked but
        // not confirmed with OK are dropped.
        finish();
        super.onStop();
    }

    /**
     * Finishes this screen and starts PlaylistMainActivity with no animation, with
     * overridePendingTransition(0, 0) also suppressing the transition; FLAG_ACTIVITY_NO_HISTORY
     * keeps the main screen out of the back stack once it is left.
     */
    public void openMainActivity() {
        finish();
        Intent i = new Intent(getApplicationContext(), PlaylistMainActivity.class);
        int flags = Intent.FLAG_ACTIVITY_NO_ANIMATION;
        i.addFlags(flags);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        overridePendingTransition(0, 0);
        startActivity(i);
    }

    /**
     * Looks up the shadow_left drawable by name at runtime; getIdentifier returns 0 when no such
     * drawable exists, and any exception from setting the background is printed.
     */
    void applyShadowBackground() {
        View content = findViewById(android.R.id.content);
        int backgroundId = getResources().getIdentifier("shadow_left", "drawable", getPackageName());
        try {
            content.setBackgroundResource(backgroundId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onColorChanged(int color) {
        if (largeTextChanged) {
            largeTextView.setTextColor(colorWheel.getColor());
        }
        if (mediumTextChanged) {
            mediumTextView.setTextColor(colorWheel.getColor());
        }
        if (smallTextChanged) {
            smallTextView.setTextColor(colorWheel.getColor());
        }
    }
}
