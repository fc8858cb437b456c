/*
 * Robolectric tests of the settings screen. Each test opens SettingsActivity, picks a page from
 * its header list and works its preferences as a user would. It then checks the value stored in
 * the app's named preferences file and what other screens do with it: the library's
 * add-to-playlist dialog, the main screen's colours, the default folders and the written m3u
 * files. page() must run first in every test, because it installs the Host environment, builds the
 * activity and stores it in the field that prefs() and type() read. After clicks the tests run the
 * main looper so dialogs, fragment transactions and started activities exist before the
 * assertions.
 */
package com.weldelix.freenewplaylistmanager.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.ColorPicker;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.android.PlaylistMainActivity;
import com.weldelix.freenewplaylistmanager.Waits;
import com.weldelix.freenewplaylistmanager.android.library.ShowAllTracksFragment;
import com.weldelix.freenewplaylistmanager.android.library.showallMusicActivity;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ExternalStorageProvider;
import host.Host;

/** The settings pages, opened from their headers, and the colour picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Set by page(); prefs() and type() read it, so both need page() to have run earlier in the
     * same test.
     */
    private SettingsActivity settings;

    /** Opens the settings screen and, from its header list, the page with the given title. */
    private PreferenceFragmentCompat page(boolean poweramp, int title) {
        // A later call with another poweramp flag takes effect, which the playlist-type test
        // relies on when it opens the page twice.
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app, null, poweramp);
        // setup() takes the activity through create, start and resume, so the header fragment is
        // already in R.id.settings when it is looked up.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat headers = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings);
        // Every header whose title matches the wanted string is clicked; with no match nothing
        // changes and the title check below fails.
        for (int i = 0; i < headers.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference header = headers.getPreferenceScreen().getPreference(i);
            if (header.getTitle().toString().equals(settings.getString(title))) header.performClick();
        }
        // Running the main looper lets the fragment transaction from the click commit, so
        // findFragmentById returns the new page and not the header list.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // The activity takes the chosen page's title, which confirms the click opened that page;
        // the colours test ignores the returned fragment.
        assertEquals(settings.getString(title), settings.getTitle().toString());
        return (PreferenceFragmentCompat) shown;
    }

    /**
     * Settings are read from the file named by R.string.preferences in private mode (0), not the
     * default preferences, so the checks read the same file the other screens are expected to
     * read.
     */
    private SharedPreferences prefs() {
        return settings.getSharedPreferences(settings.getString(R.string.preferences), 0);
    }

    @Test
    public void randomPlaylistChoiceIsSavedWhereTheTabsReadIt() {
        PreferenceFragmentCompat other = page(false, R.string.start_pref_header_other);
        // Entry values come in the order album_mode, track_mode, so storing index 0 below stores
        // album_mode.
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
        // Without Poweramp the list offers android and m3u; with it, poweramp comes first. The
        // values are joined by List.toString, hence the bracketed form.
        assertEquals("[android, m3u]", Arrays.asList((Object[]) type.getEntryValues()).toString());

        type = page(true, R.string.start_pref_header_playlist)
                .findPreference(settings.getString(R.string.set_playlist_pref_key));
        assertEquals("[poweramp, android, m3u]", Arrays.asList((Object[]) type.getEntryValues()).toString());
        // callChangeListener runs only the preference's change listener without storing a value,
        // so the summary check shows that the listener itself writes the chosen value as the
        // summary.
        type.callChangeListener("m3u");
        assertEquals("m3u", type.getSummary().toString());
    }

    @Test
    public void chosenPlaylistTypeDecidesWhichDialogTheLibrarysAddToPlaylistOpens() {
        // Each row pairs a playlist type value with the exact dialog class the library must open
        // under the tag detailDiag for it.
        Object[][] choices = {{"poweramp", PlaylistPickerDialog.class}, {"android", PlaylistsDialog.class},
                {"m3u", PlaylistPickerDialog2.class}};
        for (Object[] choice : choices) {
            // A fresh settings activity with Poweramp present each time, since the poweramp value
            // is offered only then.
            ListPreference type = page(true, R.string.start_pref_header_playlist)
                    .findPreference(settings.getString(R.string.set_playlist_pref_key));
            // Clicking the preference opens its list dialog in a DialogFragment under
            // androidx.preference's fixed tag, which can be found only after the looper has run.
            type.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                    .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
            // Clicking the row at the value's index chooses it as a finger would, so the stored
            // value and the summary go through the dialog's own path.
            int index = type.findIndexOfValue((String) choice[0]);
            dialog.getListView().performItemClick(null, index, index);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(choice[0], type.getSummary().toString());

            // The library screen is built after the choice is stored, so it reads the new playlist
            // type.
            showallMusicActivity library = Robolectric.buildActivity(showallMusicActivity.class).setup().get();
            View tracks = library.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof ShowAllTracksFragment).findFirst().get().getView();
            RecyclerView list = tracks.findViewById(R.id.recycler_view);
            // The track list loads asynchronously; the wait ends once the adapter holds the five
            // tracks the Host environment provides.
            Waits.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
            tracks.findViewById(R.id.maincheckBox).performClick();
            shadowOf(library).clickMenuItem(R.id.add_to_playlist);
            shadowOf(Looper.getMainLooper()).idle();
            // getClass() is compared with assertEquals, so the fragment must be exactly the listed
            // class, not a subclass of it.
            assertEquals(choice[1], library.getSupportFragmentManager().findFragmentByTag("detailDiag").getClass());
        }
    }

    @Test
    public void networkPathModesExcludeEachOther() {
        PreferenceFragmentCompat smb = page(false, R.string.start_pref_header_smb);
        SwitchPreference nas = smb.findPreference(settings.getString(R.string.smbm3uNassetting));
        SwitchPreference smbM3u = smb.findPreference(settings.getString(R.string.smbm3usetting));
        SwitchPreference noShare = smb.findPreference(settings.getString(R.string.smbm3uNoShare_setting));

        // Switching the NAS mode on stores true and disables the other two network modes; a second
        // click switches it off and enables them again.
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
        // The colours header starts ColorPicker as an activity instead of showing preferences, so
        // the test takes the started intent and not the page's fragment.
        page(false, R.string.start_pref_header_colours);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(ColorPicker.class.getName(), picker.getComponent().getClassName());
        ColorPicker colours = Robolectric.buildActivity(ColorPicker.class, picker).setup().get();
        com.larswerkman.holocolorpicker.ColorPicker wheel = colours.findViewById(R.id.picker);
        // The background button assigns the wheel's current colour to the background, and only the
        // OK button saves it and opens the main screen.
        wheel.setColor(0xFF3366CC);
        colours.findViewById(R.id.background).performClick();
        colours.findViewById(R.id.okbutton).performClick();

        // OK stores that a new background was chosen and switches the current theme to the custom
        // one.
        assertTrue(prefs().getBoolean(settings.getString(R.string.background_new_selected), false));
        assertEquals(settings.getString(R.string.theme_custom), prefs().getString(settings.getString(R.string.currentTheme), null));
        Intent main = shadowOf(colours).getNextStartedActivity();
        assertEquals(PlaylistMainActivity.class.getName(), main.getComponent().getClassName());
        // The main activity is built from the intent the picker started, so it is the screen the
        // user would land on.
        PlaylistMainActivity shown = Robolectric.buildActivity(PlaylistMainActivity.class, main).setup().get();
        int background = ((ColorDrawable) shown.findViewById(R.id.main_content).getBackground()).getColor();
        // The expected value is read back from the wheel, not the literal set above, so the check
        // holds whatever colour the wheel actually keeps.
        assertEquals(wheel.getColor(), background);
    }

    @Test
    public void colourPickerTitleColourIsWhatThePlaylistRowsShow() {
        page(false, R.string.start_pref_header_colours);
        // The playlist is created before the colours are chosen, so the main screen's list has a
        // row to show them on.
        new PlaylistManager().createPlaylist(settings, "Road");
        ColorPicker colours = Robolectric.buildActivity(ColorPicker.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        com.larswerkman.holocolorpicker.ColorPicker wheel = colours.findViewById(R.id.picker);
        wheel.setColor(0xFFCC3366);
        // Each colour is read from the wheel right after it is set and before its button is
        // clicked: buttonLarge takes the first as the title colour, background takes the second.
        int title = wheel.getColor();
        colours.findViewById(R.id.buttonLarge).performClick();
        wheel.setColor(0xFF224466);
        int background = wheel.getColor();
        colours.findViewById(R.id.background).performClick();
        colours.findViewById(R.id.okbutton).performClick();

        PlaylistMainActivity main = Robolectric.buildActivity(PlaylistMainActivity.class,
                shadowOf(colours).getNextStartedActivity()).setup().get();
        // Lets the main screen's playlist loading finish before the list is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The list is measured and laid out by hand at 480 by 1600 so it creates and binds its
        // first rows; without a layout findViewHolderForAdapterPosition has no holder to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Road, created above, is expected at position 0.
        assertEquals("Road", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(title, ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(background, ((ColorDrawable) row.getBackground()).getColor());
    }

    /** Types folder into the page's folder field through its dialog, as the user does. */
    private void type(PreferenceFragmentCompat page, int key, String folder) {
        // Clicking the EditTextPreference opens its dialog fragment, and the looper must run
        // before that fragment can be found by its tag.
        page.findPreference(settings.getString(key)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(folder);
        // The positive button commits the text as a user's OK would, so the preference's change
        // handling runs before the next looper pass.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedFoldersAreWhereTheAppLooksAndAnUngrantedOneAsksForAccess() {
        PreferenceFragmentCompat folders = page(false, R.string.start_pref_header_folders);
        get_Default_Path paths = new get_Default_Path();
        EditTextPreference m3u = folders.findPreference(settings.getString(R.string.pref_m3u_export_folder));
        // Before anything is typed, the m3u field shows the path that get_Default_Path returns for
        // m3u.
        assertEquals(paths.getDefaultPath(settings, "m3u"), new File(m3u.getText()));

        File granted = new File(Host.musicFolder(), "Queries");
        granted.mkdirs();
        // A persistable read and write grant on the folder's tree URI makes the next typed folder
        // one that the app already has access to.
        settings.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(granted),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // After the granted folder is typed, the query path lookup returns it and no fragment
        // tagged ACTION_CODE is shown.
        type(folders, R.string.pref_smartq_local_export_folder, granted.getPath());
        assertEquals(granted, paths.getDefaultPath(settings, "query"));
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("ACTION_CODE"));

        File elsewhere = new File(Host.musicFolder(), "Lists");
        elsewhere.mkdirs();
        // A folder without a grant is still stored as the m3u path, but a fragment tagged
        // ACTION_CODE then appears to ask for access.
        type(folders, R.string.pref_m3u_export_folder, elsewhere.getPath());
        assertEquals(elsewhere, paths.getDefaultPath(settings, "m3u"));
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("ACTION_CODE"));
    }

    @Test
    public void m3uPageRelativeWindowsPathsAreHowM3uFilesAreWritten() throws Exception {
        PreferenceFragmentCompat m3u = page(false, R.string.start_pref_header_m3u);
        ListPreference start = m3u.findPreference(settings.getString(R.string.m3u_relative_setting));
        // The relative-start list stays disabled until the m3usetting switch is turned on.
        assertFalse(start.isEnabled());
        ((SwitchPreference) m3u.findPreference(settings.getString(R.string.m3usetting))).performClick();
        assertTrue(start.isEnabled());
        // The chosen start ".." shows up as the prefix of the written track path, as the last
        // check shows.
        start.setValue("..");
        ((SwitchPreference) m3u.findPreference(settings.getString(R.string.ossetting))).performClick();

        // The ossetting switch clicked just above gives the backslash separators seen in the
        // expected line. The folder is granted so writeM3uFile can write Night.m3u into it.
        File folder = new get_Default_Path().getDefaultPath(settings, "m3u");
        folder.mkdirs();
        settings.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(folder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        MediaStoreQueries songs = new MediaStoreQueries();
        // The track's MediaStore id is looked up from its file path, since writeM3uFile takes ids.
        String fog = songs.getIdByPath(settings, new File(Host.musicFolder(), "Harbor Lights/02 Evening Fog.mp3").getPath());
        new PlaylistManager().writeM3uFile(settings, new ArrayList<>(Arrays.asList(fog)), "Night");
        List<String> lines = Files.readAllLines(new File(folder, "Night.m3u").toPath(), StandardCharsets.UTF_8);
        // Only the last line is checked, so any lines the writer puts before the track are left
        // out of the check.
        assertEquals("..\\Harbor Lights\\02 Evening Fog.mp3", lines.get(lines.size() - 1));
    }
}
