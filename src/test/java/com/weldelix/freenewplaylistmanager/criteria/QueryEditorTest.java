/*
 * Drives the query editor of criteriaActivity under Robolectric against the fixture library
 * installed in a temporary folder. setUp creates the playlist "Smart", builds the activity and
 * chooses the Custom entry, then keeps the editor fragment's view found by the tag "SQL_EDIT_TAG".
 * Both tests work only through clicks and selections on that view. The first test saves a query,
 * checks the file's lines, reloads it through the file list dialog, deletes it and leaves the
 * editor. The second test runs the query twice into the results screen, then writes a named M3U
 * playlist, which it polls for with waitFor because the write happens in the background.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.OBRIEN;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.addRule;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.create;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.rules;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.select;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.text;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.choose;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import host.ExternalStorageProvider;

/** The media-store query editor (QueryEditFragment on criteriaActivity): rules, save, load, create. */
@RunWith(RobolectricTestRunner.class)
public class QueryEditorTest {
    /**
     * A fresh root for each test, so a query or playlist written by one test is never seen by the
     * other.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private criteriaActivity screen;
    private View editor;
    /**
     * Used here only to create the playlist the editor can link to, and in the second test's
     * helpers to look up ids and paths.
     */
    private final PlaylistManager playlists = new PlaylistManager();
    private final MediaStoreQueries tracks = new MediaStoreQueries();

    @Before
    public void setUp() throws Exception {
        // Installed first: the playlist created next and the activity built after it both work
        // through the app this returns.
        app = CriteriaFixture.install(tmp.getRoot(), "android");
        // "Smart" must exist before the activity is built so the playlist_name spinner can offer
        // it in the first test.
        playlists.createPlaylist(app, "Smart");
        screen = Robolectric.buildActivity(criteriaActivity.class).setup().get();
        // Choosing Custom is what puts the editor fragment in place; without it the lookup below
        // returns null and getView throws.
        choose(app.getString(R.string.Custom));
        editor = screen.getSupportFragmentManager().findFragmentByTag("SQL_EDIT_TAG").getView();
    }

    /**
     * Maps a fixture file name to its media-store id string, the form in which ids reach the
     * results intent.
     */
    private String id(String fileName) {
        return tracks.getIdByFileName(app, fileName);
    }

    @Test
    public void savedQueryHasTheDocumentedLinesLoadsBackTheSameRulesAndIsDeletedByItsName() throws Exception {
        // The first rule has no connector, so it is saved with the word null in its first field.
        addRule(editor, null, app.getString(R.string.Composer), app.getString(R.string.equals), OBRIEN);
        addRule(editor, "OR", app.getString(R.string.Album), app.getString(R.string.contains), "circuits");
        // Selecting a sort column appends to the sort text, so after both selections it reads
        // "upper(album), upper(title), ", in selection order.
        select(editor, R.id.sort, app.getString(R.string.Album));
        select(editor, R.id.sort, app.getString(R.string.Track_Title));
        select(editor, R.id.playlist_name, "Smart");
        // Captured before saving so that the rules restored by loading can be compared with them.
        List<String> rules = rules(editor);
        ((EditText) editor.findViewById(R.id.queryname)).setText("mix");
        editor.findViewById(R.id.save).performClick();

        // The file name is "android.", the query name, a dot and the lower-cased default locale;
        // under en_US this gives "android.mix.en_us".
        String name = "android.mix." + Locale.getDefault().toString().toLowerCase();
        File saved = new File(new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder)), name);
        // One line per rule as connector|field|operator|value| with a trailing bar, then the sort
        // line, then the linked playlist line.
        assertEquals(Arrays.asList("null|Composer|equals|" + OBRIEN + "|", "OR|Album|contains|circuits|",
                "sortby:upper(album), upper(title), ", "linked_playlist:Smart"), Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8));

        editor.findViewById(R.id.clear).performClick();
        // Clearing empties the rules and resetting the playlist to unassigned means the later
        // checks only pass if loading restores every part.
        select(editor, R.id.playlist_name, app.getString(R.string.unassigned));
        assertEquals(0, rules(editor).size());
        editor.findViewById(R.id.listfiles).performClick();
        idle();
        // The file list is a DialogFragment tagged "showsql"; its first entry is expected to be
        // the file just saved.
        AlertDialog files = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("showsql")).getDialog();
        assertEquals(name, files.getListView().getAdapter().getItem(0));
        // Tapping the entry loads the saved query back into the editor; idle lets the posted work
        // finish.
        files.getListView().performItemClick(null, 0, 0);
        idle();

        // After loading, the name field holds the full file name, not the short name "mix" typed
        // before saving.
        assertEquals(name, text(editor, R.id.queryname));
        assertEquals(rules, rules(editor));
        assertEquals("upper(album), upper(title), ", text(editor, R.id.sort_text));
        assertEquals("Smart", ((Spinner) editor.findViewById(R.id.playlist_name)).getSelectedItem().toString());

        // deleted by the name it was saved under
        ((EditText) editor.findViewById(R.id.queryname)).setText("mix");
        // The name field is set back to "mix" first because the saved file is found by the short
        // name, as when it was saved.
        editor.findViewById(R.id.btn_delete).performClick();
        // Deleting asks for confirmation in a dialog; its okbutton carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        assertFalse(saved.exists());

        // leaving the editor: the criteria list comes back with its tick-all and layout bar
        editor.findViewById(R.id.cancel).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.recycle);
        choose(app.getString(R.string.Artists));
        // The toplayout bar must be visible again once the criteria list is shown after leaving
        // the editor.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.toplayout).getVisibility());
    }

    @Test
    public void createRunsTheQueryTheSameEachTimeAndWritesANamedPlaylistInTheBackground() {
        addRule(editor, null, app.getString(R.string.Composer), app.getString(R.string.equals), OBRIEN);
        addRule(editor, "OR", app.getString(R.string.Album), app.getString(R.string.contains), "circuits");
        select(editor, R.id.sort, app.getString(R.string.Track_Title));
        // O'Brien's two tracks and the Night Circuits album, by title
        List<String> expected = Arrays.asList(id("06 Glass City.flac"), id("01 Morning Tide.mp3"), id("05 Neon Rain.flac"));
        // Two runs check that running the same rules again gives the same ids in the same order
        // and leaves the progress bar hidden each time.
        for (int run = 0; run < 2; run++) {
            // With false, create leads to the results screen being started; with true, to the
            // naming dialog.
            create(editor, false);
            Intent results = nextStarted(screen);
            assertEquals(showCriteriaSelection_Activity.class.getName(), results.getComponent().getClassName());
            // Sorted by title: Glass City, Morning Tide, Neon Rain.
            assertEquals(expected, results.getStringArrayListExtra("array_list"));
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
        }

        create(editor, true);
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.editText)).setText("Fresh");
        naming.findViewById(R.id.okbutton).performClick();
        // From Android 10 on, the app keeps its own playlists as M3U files (getPlaylistFormat): the named one is one
        File m3u = new File(new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder)), "Fresh.m3u");
        // The playlist is written in the background: the first wait is for the file, the second
        // for its entries, since the file can exist before all paths are in it.
        waitFor(m3u::exists);
        List<String> paths = new ArrayList<>();
        for (String id : expected) paths.add(tracks.getFilePathById(app, id));
        waitFor(() -> entries(m3u).equals(paths));
    }

    /**
     * Keeps only the path lines, dropping blank lines and every line starting with #, such as the
     * header and any EXTINF lines; an IOException becomes an AssertionError so callers need not
     * handle a checked exception.
     */
    private static List<String> entries(File m3u) {
        List<String> entries = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(m3u.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) entries.add(line);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return entries;
    }
}
