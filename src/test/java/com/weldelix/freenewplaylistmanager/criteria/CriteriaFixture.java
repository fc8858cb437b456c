/*
 * Builds the simulated device the criteria tests start from and gives them helpers to drive
 * screens and read results. install copies the sample music into a temporary folder and writes
 * composer tags with jaudiotagger. It then calls Host.install on that folder, stores the playlist
 * format preference and grants read and write access to the query folder; every other helper
 * assumes it has run. ids reads sorted id lists from a content provider, so the app's output can
 * be compared with a direct query. The remaining helpers work the Robolectric UI: list dialogs,
 * rule editing, the date picker and captured intents, most calling idle after acting.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import host.ExternalStorageProvider;
import host.Host;

/**
 * The device for the criteria tests: the sample music with composers added (two tracks by "Ana O'Brien", one by
 * "Lee Park"), the media store and Poweramp scanned from it, the playlist format chosen and the query folder granted.
 */
final class CriteriaFixture {
    /**
     * Contains an apostrophe, so the tests pass it to their own queries through bound ? arguments
     * rather than as quoted SQL text.
     */
    static final String OBRIEN = "Ana O'Brien";

    private CriteriaFixture() {
    }

    /**
     * format is stored as the playlist format preference; the flag given to Host.install is true
     * only when it equals the poweramp resource string.
     */
    static Application install(File tmp, String format) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Files are copied first so the tags are written to the copies, and tagged before
        // Host.install so the libraries it builds carry the composers the tests look up.
        copy(Host.SAMPLE_MUSIC, tmp);
        composer(new File(tmp, "Harbor Lights/01 Morning Tide.mp3"), OBRIEN);
        composer(new File(tmp, "Night Circuits/05 Neon Rain.flac"), OBRIEN);
        composer(new File(tmp, "Harbor Lights/02 Evening Fog.mp3"), "Lee Park");
        Host.install(app, tmp, format.equals(app.getString(R.string.poweramp)));
        // commit writes the preference synchronously, so it is in place before any screen the
        // tests launch reads it.
        app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.set_playlist_pref_key), format).commit();
        // The folder is created before its tree URI permission is taken, for both read and write,
        // so saving, listing and deleting queries there can work.
        File queryFolder = new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder));
        queryFolder.mkdirs();
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(queryFolder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return app;
    }

    /**
     * Recursive copy: directories are created as needed, and files already at the target are
     * replaced.
     */
    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) copy(new File(from, name), new File(to, name));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * getTagOrCreateAndSetDefault gives untagged files a tag to write into; commit writes the
     * change back to the file.
     */
    private static void composer(File file, String name) throws Exception {
        AudioFile audio = AudioFileIO.read(file);
        audio.getTagOrCreateAndSetDefault().setField(FieldKey.COMPOSER, name);
        audio.commit();
    }

    /** The sorted ids of uri's rows that match (column is the id column). */
    static List<String> ids(Uri uri, String column, String selection, String... args) {
        // args may be empty for selections without placeholders. Only the requested column is
        // read, and each value is taken as a string.
        List<String> ids = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, selection, args, null)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        // Sorting is by string, so "10" comes before "9"; both sides of each comparison are sorted
        // the same way, so provider row order does not matter.
        Collections.sort(ids);
        return ids;
    }

    /**
     * Returns a sorted copy and leaves the given list unchanged; used on id lists taken from
     * intent extras.
     */
    static List<String> sorted(List<String> ids) {
        List<String> copy = new ArrayList<>(ids);
        Collections.sort(copy);
        return copy;
    }

    /** Picks label in the criteria dialog that shows. */
    static void choose(String label) {
        // idle first so the dialog opened by the previous action is showing; the first item whose
        // text equals label exactly is clicked.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        // Reached only when no item's text matches, failing the calling test.
        throw new AssertionError(label + " not offered");
    }

    /**
     * Clicks (ticks) the row showing value on a criteria screen, checks its "N Tracks" count, asks for the tracks
     * (add_to_playlist) and returns the ids the result screen is started with, sorted.
     */
    static List<String> tracksOf(Activity screen, Class<?> resultScreen, String value, int expectedCount) {
        // The loop keeps the last row whose value matches; an adapter that is not a
        // CriteriaAdapter is cast to CriteriaAdapter2, and any other type fails with a
        // ClassCastException.
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            String item = adapter instanceof CriteriaAdapter ? ((CriteriaAdapter) adapter).getItem(i)
                    : ((CriteriaAdapter2) adapter).getItem(i);
            if (item.equals(value)) row = i;
        }
        assertTrue(value + " not listed", row >= 0);
        // A fixed measure and layout make the RecyclerView bind its rows;
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, so the
        // value must fall within the 4000 pixels laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        // With expectedCount 3 the row's count must read "3 " followed by the Tracks string; the
        // value is the assertion message.
        assertEquals(value, expectedCount + " " + screen.getString(R.string.Tracks),
                ((TextView) holder.itemView.findViewById(R.id.criteria_count)).getText().toString());
        // The click ticks the row; add_to_playlist must then start the result screen, whose class
        // name and "array_list" extra are checked.
        holder.itemView.performClick();
        shadowOf(screen).clickMenuItem(R.id.add_to_playlist);
        Intent results = nextStarted(screen);
        assertEquals(resultScreen.getName(), results.getComponent().getClassName());
        return sorted(results.getStringArrayListExtra("array_list"));
    }

    // The query editor (QueryEditFragment, PlaylistQueryFragment), given its view

    static void select(View editor, int spinner, String entry) {
        // Every matching position is selected in turn, so the last match wins; the final assertion
        // fails if entry is not offered.
        Spinner view = editor.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            if (view.getItemAtPosition(i).toString().equals(entry)) view.setSelection(i);
        }
        idle();
        assertEquals(entry, view.getSelectedItem().toString());
    }

    static void addRule(View editor, String andOr, String criterion, String operator, String value) {
        // Pass null for andOr on the first rule, leaving the landor spinner as it is.
        if (andOr != null) select(editor, R.id.landor, andOr);
        select(editor, R.id.criteria, criterion);
        select(editor, R.id.operator, operator);
        ((EditText) editor.findViewById(R.id.freetext)).setText(value);
        // Criterion, operator and free text are all set before add is clicked, so the new rule
        // carries all four values.
        editor.findViewById(R.id.add).performClick();
        idle();
    }

    /** The editor's rules as the rows show them: and/or, criterion, operator, value. */
    static List<String> rules(View editor) {
        // Rows are joined as "andor|criterion|operator|value", with an empty first field for row
        // 0; rows beyond the 2000 laid-out pixels have no view holder.
        RecyclerView list = editor.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // the first rule's and/or is hidden
            rows.add((i == 0 ? "" : text(row, R.id.landor_line)) + "|" + text(row, R.id.tag) + "|" + text(row, R.id.operator) + "|"
                    + text(row, R.id.selectionarg));
        }
        return rows;
    }

    /**
     * Reads the text of the TextView with that id under parent.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Create, confirmed with background processing ticked or not. */
    static void create(View editor, boolean background) {
        // Create opens a confirmation dialog, taken as the latest dialog; the background box is
        // set before OK is clicked.
        editor.findViewById(R.id.create).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.background_processing)).setChecked(background);
        confirm.findViewById(R.id.okbutton).performClick();
        idle();
    }

    /** Picks day (today plus days) in the date picker that shows. */
    static long pickDate(AppCompatActivity screen, int days) {
        // The picker is the dialog of the fragment tagged "datePicker", so it must be open when
        // this is called.
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // Starts from the current moment, so days -1 gives yesterday at the current time of day,
        // not at midnight.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Division by 1000 gives whole seconds, the unit the tests use for played_at and
        // date_added comparisons.
        return day.getTimeInMillis() / 1000;
    }

    /** The next activity the screen starts, once its background task has run. */
    static Intent nextStarted(Activity screen) {
        // peek leaves the intent queued, and getNextStartedActivity then removes it, so a later
        // call waits for the next start.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }
}
