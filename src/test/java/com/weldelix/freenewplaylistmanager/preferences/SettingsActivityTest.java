package com.weldelix.freenewplaylistmanager.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.weldelix.freenewplaylistmanager.ColorPicker;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.android.PlaylistMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import host.Host;

/** The settings pages, opened from their headers, and the colour picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity settings;

    /** Opens the settings screen and, from its header list, the page with the given title. */
    private PreferenceFragmentCompat page(boolean poweramp, int title) {
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app, null, poweramp);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat headers = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings);
        for (int i = 0; i < headers.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference header = headers.getPreferenceScreen().getPreference(i);
            if (header.getTitle().toString().equals(settings.getString(title))) header.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertEquals(settings.getString(title), settings.getTitle().toString());
        return (PreferenceFragmentCompat) shown;
    }

    private SharedPreferences prefs() {
        return settings.getSharedPreferences(settings.getString(R.string.preferences), 0);
    }

    @Test
    public void randomPlaylistChoiceIsSavedWhereTheTabsReadIt() {
        PreferenceFragmentCompat other = page(false, R.string.start_pref_header_other);
        ListPreference from = other.findPreference(settings.getString(R.string.selected_random_option));
        assertEquals(Arrays.asList(settings.getString(R.string.album_mode), settings.getString(R.string.track_mode)),
                Arrays.asList(from.getEntryValues()));
        from.setValue(from.getEntryValues()[0].toString());

        assertEquals(settings.getString(R.string.album_mode),
                prefs().getString(settings.getString(R.string.selected_random_option), null));
    }

    @Test
    public void playlistTypeOffersPowerampOnlyWhenItIsInstalled() {
        ListPreference type = page(false, R.string.start_pref_header_playlist)
                .findPreference(settings.getString(R.string.set_playlist_pref_key));
        assertEquals("[android, m3u]", Arrays.asList((Object[]) type.getEntryValues()).toString());

        type = page(true, R.string.start_pref_header_playlist)
                .findPreference(settings.getString(R.string.set_playlist_pref_key));
        assertEquals("[poweramp, android, m3u]", Arrays.asList((Object[]) type.getEntryValues()).toString());
        type.callChangeListener("m3u");
        assertEquals("m3u", type.getSummary().toString());
    }

    @Test
    public void networkPathModesExcludeEachOther() {
        PreferenceFragmentCompat smb = page(false, R.string.start_pref_header_smb);
        SwitchPreference nas = smb.findPreference(settings.getString(R.string.smbm3uNassetting));
        SwitchPreference smbM3u = smb.findPreference(settings.getString(R.string.smbm3usetting));
        SwitchPreference noShare = smb.findPreference(settings.getString(R.string.smbm3uNoShare_setting));

        nas.performClick();
        assertTrue(prefs().getBoolean(settings.getString(R.string.smbm3uNassetting), false));
        assertFalse(smbM3u.isEnabled());
        assertFalse(noShare.isEnabled());
        nas.performClick();
        assertTrue(smbM3u.isEnabled());
        assertTrue(noShare.isEnabled());
    }

    @Test
    public void colourPickerOkSavesTheColoursTheMainScreenShows() {
        page(false, R.string.start_pref_header_colours);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(ColorPicker.class.getName(), picker.getComponent().getClassName());
        ColorPicker colours = Robolectric.buildActivity(ColorPicker.class, picker).setup().get();
        com.larswerkman.holocolorpicker.ColorPicker wheel = colours.findViewById(R.id.picker);
        wheel.setColor(0xFF3366CC);
        colours.findViewById(R.id.background).performClick();
        colours.findViewById(R.id.okbutton).performClick();

        assertTrue(prefs().getBoolean(settings.getString(R.string.background_new_selected), false));
        Intent main = shadowOf(colours).getNextStartedActivity();
        assertEquals(PlaylistMainActivity.class.getName(), main.getComponent().getClassName());
        PlaylistMainActivity shown = Robolectric.buildActivity(PlaylistMainActivity.class, main).setup().get();
        int background = ((ColorDrawable) shown.findViewById(R.id.main_content).getBackground()).getColor();
        assertEquals(wheel.getColor(), background);
    }
}
