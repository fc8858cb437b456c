/*
 * Exercises the custom query editor on criteriaActivity_poweramp against the Poweramp library.
 * setUp installs the fixture in the poweramp format, creates a Poweramp playlist named Smart,
 * opens the screen, picks Custom and keeps the editor fragment's view for the helpers to drive.
 * The first test builds a two-rule OR query sorted by title and runs it twice in the foreground,
 * then once in the background under an offered playlist name. It then saves, clears, reloads and
 * deletes the query, checking each step against direct Poweramp queries or the restored fields.
 * The second test checks a composer rule and the composer sort.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.OBRIEN;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.addRule;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.choose;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.create;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.ids;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.nextStarted;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.rules;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.select;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.sorted;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import host.ExternalStorageProvider;

/** The Poweramp query editor (PlaylistQueryFragment on criteriaActivity_poweramp). */
@RunWith(RobolectricTestRunner.class)
public class PowerampQueryEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private criteriaActivity_poweramp screen;
    private View editor;

    @Before
    public void setUp() throws Exception {
        app = CriteriaFixture.install(tmp.getRoot(), "poweramp");
        // Created before the screen opens so the editor's playlist spinner can offer Smart.
        new PowerampLibraryHelper().createPlaylist(app, "Smart");
        screen = Robolectric.buildActivity(criteriaActivity_poweramp.class).setup().get();
        choose(app.getString(R.string.Custom));
        editor = screen.getSupportFragmentManager().findFragmentByTag("SQL_EDIT_TAG").getView();
    }

    @Test
    public void queryRunsTheSameEachTimeMakesANamedPlaylistAndSavesAndLoadsItsRules() throws Exception {
        // Lower-case values with contains and equals are expected to select the same rows as the
        // exact artist and genre query below.
        addRule(editor, null, app.getString(R.string.Artist), app.getString(R.string.contains), "quiet");
        addRule(editor, "OR", app.getString(R.string.Genre), app.getString(R.string.equals), "electronic");
        select(editor, R.id.sort, app.getString(R.string.Track_Title));
        List<String> byTitle = new ArrayList<>();
        // Ordered by the upper-cased title, matching the title sort; this list is compared
        // unsorted with the result extra, so the order must match too.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.maxmpz.audioplayer.data/files"), new String[]{"folder_files._id"},
                "artists.artist = 'The Quiet Coast' OR genres.genre = 'Electronic'", null, "upper(folder_files.title_tag)")) {
            while (c.moveToNext()) byTitle.add(c.getString(0));
        }
        // A sorted copy for comparing with the playlist entries, which ids returns sorted.
        List<String> expected = sorted(byTitle);
        // Two runs check that the same query gives the same ordered result; nextStarted consumes
        // each intent, so the second run waits for a new start.
        for (int run = 0; run < 2; run++) {
            create(editor, false);
            Intent results = nextStarted(screen);
            assertEquals(showCriteriaSelection_Activity_poweramp.class.getName(), results.getComponent().getClassName());
            assertEquals(byTitle, results.getStringArrayListExtra("array_list"));
        }

        // in the background, under the free name offered
        PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
        // With "Smart playlist 1" taken, the naming dialog is expected to offer "Smart playlist
        // 2".
        poweramp.createPlaylist(app, "Smart playlist 1");
        create(editor, true);
        Dialog naming = ShadowDialog.getLatestDialog();
        assertEquals("Smart playlist 2", ((EditText) naming.findViewById(R.id.editText)).getText().toString());
        naming.findViewById(R.id.okbutton).performClick();
        // The entries URI is built right after OK, from the id the name has at that moment.
        Uri entries = Uri.parse("content://com.maxmpz.audioplayer.data/playlists/"
                + poweramp.getPlaylistIdByName(app, "Smart playlist 2") + "/files");
        waitFor(() -> ids(entries, "playlist_entries.folder_file_id", null).equals(expected));

        // Linking Smart, then recording the sort text and rule rows, gives the values the reload
        // must restore.
        select(editor, R.id.playlist_name, "Smart");
        String sort = text(editor, R.id.sort_text);
        List<String> rules = rules(editor);
        ((EditText) editor.findViewById(R.id.queryname)).setText("mix");
        editor.findViewById(R.id.save).performClick();
        // Clear, then the unassigned playlist, reset the fields, so the later checks show the
        // reload restored them.
        editor.findViewById(R.id.clear).performClick();
        select(editor, R.id.playlist_name, app.getString(R.string.unassigned));
        // listfiles opens the dialog fragment tagged "showsql"; item 0 is expected to be the query
        // just saved.
        editor.findViewById(R.id.listfiles).performClick();
        idle();
        AlertDialog files = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("showsql")).getDialog();
        files.getListView().performItemClick(null, 0, 0);
        idle();
        String name = "poweramp.mix." + Locale.getDefault().toString().toLowerCase();
        assertEquals(name, text(editor, R.id.queryname));
        assertEquals(rules, rules(editor));
        assertEquals(sort, text(editor, R.id.sort_text));
        assertEquals("Smart", ((Spinner) editor.findViewById(R.id.playlist_name)).getSelectedItem().toString());

        // the loaded query is deleted under the name it shows
        File saved = new File(new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder)), name);
        assertTrue(saved.exists());
        // Delete asks for confirmation, taken as the latest dialog; the file must be gone after
        // OK.
        editor.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        assertFalse(saved.exists());
    }

    @Test
    public void aComposerRuleAndSortUseTheComposersName() {
        // The composer's name contains an apostrophe, as both the rule value and the expected
        // selection.
        addRule(editor, null, app.getString(R.string.Composer), app.getString(R.string.equals), OBRIEN);
        select(editor, R.id.sort, app.getString(R.string.Composer));
        // The composer sort is expected to set the sort text to the upper-cased composers.composer
        // term followed by ", ".
        assertEquals("upper(composers.composer), ", text(editor, R.id.sort_text));
        create(editor, false);
        List<String> expected = ids(Uri.parse("content://com.maxmpz.audioplayer.data/files"), "folder_files._id", "composers.composer = ?", OBRIEN);
        // The fixture tags two tracks with this composer; the result extra is sorted before
        // comparison, so only membership is checked.
        assertEquals(2, expected.size());
        assertEquals(expected, sorted(nextStarted(screen).getStringArrayListExtra("array_list")));
    }
}
