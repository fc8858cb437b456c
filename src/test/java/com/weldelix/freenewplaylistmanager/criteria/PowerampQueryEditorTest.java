package com.weldelix.freenewplaylistmanager.criteria;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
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

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

/** The Poweramp query editor (PlaylistQueryFragment on criteriaActivity_poweramp). */
@RunWith(RobolectricTestRunner.class)
public class PowerampQueryEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void queryRunsTheSameEachTimeMakesANamedPlaylistAndSavesAndLoadsItsRules() throws Exception {
        Application app = CriteriaFixture.install(tmp.getRoot(), "poweramp");
        new PowerampLibraryHelper().createPlaylist(app, "Smart");
        criteriaActivity_poweramp screen = Robolectric.buildActivity(criteriaActivity_poweramp.class).setup().get();
        choose(app.getString(R.string.Custom));
        View editor = screen.getSupportFragmentManager().findFragmentByTag("SQL_EDIT_TAG").getView();

        addRule(editor, null, app.getString(R.string.Artist), app.getString(R.string.contains), "quiet");
        addRule(editor, "OR", app.getString(R.string.Genre), app.getString(R.string.equals), "electronic");
        List<String> expected = ids(Uri.parse("content://com.maxmpz.audioplayer.data/files"), "folder_files._id",
                "artists.artist = 'The Quiet Coast' OR genres.genre = 'Electronic'");
        for (int run = 0; run < 2; run++) {
            create(editor, false);
            Intent results = nextStarted(screen);
            assertEquals(showCriteriaSelection_Activity_poweramp.class.getName(), results.getComponent().getClassName());
            assertEquals(expected, sorted(results.getStringArrayListExtra("array_list")));
        }

        // in the background, under the free name offered
        PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
        poweramp.createPlaylist(app, "Smart playlist 1");
        create(editor, true);
        Dialog naming = ShadowDialog.getLatestDialog();
        assertEquals("Smart playlist 2", ((EditText) naming.findViewById(R.id.editText)).getText().toString());
        naming.findViewById(R.id.okbutton).performClick();
        Uri entries = Uri.parse("content://com.maxmpz.audioplayer.data/playlists/"
                + poweramp.getPlaylistIdByName(app, "Smart playlist 2") + "/files");
        waitFor(() -> ids(entries, "playlist_entries.folder_file_id", null).equals(expected));

        select(editor, R.id.playlist_name, "Smart");
        List<String> rules = rules(editor);
        ((EditText) editor.findViewById(R.id.queryname)).setText("mix");
        editor.findViewById(R.id.save).performClick();
        editor.findViewById(R.id.clear).performClick();
        select(editor, R.id.playlist_name, app.getString(R.string.unassigned));
        editor.findViewById(R.id.listfiles).performClick();
        idle();
        AlertDialog files = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("showsql")).getDialog();
        files.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("poweramp.mix." + Locale.getDefault().toString().toLowerCase(), text(editor, R.id.queryname));
        assertEquals(rules, rules(editor));
        assertEquals("Smart", ((Spinner) editor.findViewById(R.id.playlist_name)).getSelectedItem().toString());
    }
}
