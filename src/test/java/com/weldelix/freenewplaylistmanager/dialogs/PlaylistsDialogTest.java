/*
 * Tests for the Android playlist dialog, using PlaylistManager both to set up data and to check
 * results. Setup reads the media store's track ids in id order and creates three playlists whose
 * members are picked by index. The show helper opens the dialog for ids 7 and 8 and waits until
 * the expected number of rows is laid out. row then finds a row by its title. A test activity
 * records what the dialog sends back, so each test can check ticking, creating and name clashes.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsDialogTest {

    /** A screen that adds tracks to Android playlists, as the library screens do. */
    public static class AddingScreen extends AppCompatActivity implements PlaylistsDialog.DialogDoneListener {
        /**
         * These fields record the callback's arguments; playlistIds stays null when no callback
         * happens.
         */
        ArrayList<Long> playlistIds;
        ArrayList<String> audioIds;
        String source;

        @Override
        public void onPlaylistCreated(ArrayList<Long> selectedIds, ArrayList<String> audioIds, String source) {
            this.playlistIds = new ArrayList<>(selectedIds);
            this.audioIds = audioIds;
            this.source = source;
        }
    }

    private final PlaylistManager playlists = new PlaylistManager();
    private Application app;
    private ArrayList<String> trackIds;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, null, false);
        trackIds = new ArrayList<>();
        // Sorting by _ID gives a stable order, so the indexes passed to playlist always name the
        // same tracks.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, null, null, MediaStore.Audio.Media._ID)) {
            while (c.moveToNext()) trackIds.add(c.getString(0));
        }
        // Road trip holds tracks 0 and 1, and Workout holds 3 and 4. "Playlist 1" makes "Playlist
        // 2" the free name offered.
        playlist("Road trip", 0, 1);
        playlist("Playlist 1", 2);
        playlist("Workout", 3, 4);
    }

    /**
     * Creates the playlist, then looks up its id by name and adds members with play order starting
     * at 1. With no indexes, as for "Empty", the playlist has no members.
     */
    private long playlist(String name, int... tracks) throws Exception {
        playlists.createPlaylist(app, name);
        long id = playlists.lookupPlaylistId(app, name);
        for (int i = 0; i < tracks.length; i++) playlists.addPlaylistMember(app, trackIds.get(tracks[i]), id, i + 1);
        return id;
    }

    /** Shows the dialog as the library screens do and waits for its rows. */
    private PlaylistsDialog show(AddingScreen screen, int rows) throws InterruptedException {
        Bundle args = new Bundle();
        args.putStringArrayList("audioIds", new ArrayList<>(Arrays.asList("7", "8")));
        args.putBoolean("show_check", true);
        PlaylistsDialog dialog = new PlaylistsDialog();
        dialog.setArguments(args);
        dialog.show(screen.getSupportFragmentManager(), "detailDiag");
        // Polls until the dialog exists and its list shows exactly the expected row count;
        // getDialog may still be null right after show.
        waitFor(() -> {
            RecyclerView l = dialog.getDialog() == null ? null : dialog.getDialog().findViewById(R.id.playlist_recycleView);
            return l != null && l.getChildCount() == rows;
        });
        return dialog;
    }

    /**
     * Only laid-out children are searched, and a missing title fails the test.
     */
    private static View row(PlaylistsDialog dialog, String name) {
        RecyclerView list = dialog.getDialog().findViewById(R.id.playlist_recycleView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.playlist)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void tickedPlaylistsGoToTheScreenWithTheTracks() throws Exception {
        playlist("Empty");
        AddingScreen screen = Robolectric.buildActivity(AddingScreen.class).setup().get();
        // Four rows are expected: the three from setup plus "Empty", which is still listed this
        // time.
        PlaylistsDialog dialog = show(screen, 4);

        assertEquals("2 Tracks", ((TextView) row(dialog, "Road trip").findViewById(R.id.tracks)).getText().toString());
        MediaStoreQueries songs = new MediaStoreQueries();
        // The expected duration is the sum of the two members' media store durations, formatted
        // the way the dialog formats it.
        long total = Long.parseLong(songs.getDurationById(app, trackIds.get(0))) + Long.parseLong(songs.getDurationById(app, trackIds.get(1)));
        assertEquals(new TimeUtils().formatDuration(total), ((TextView) row(dialog, "Road trip").findViewById(R.id.duration)).getText().toString());
        // A playlist without members is deleted as it is listed.
        assertEquals(0, playlists.lookupPlaylistId(app, "Empty"));
        View done = dialog.getDialog().findViewById(R.id.done_dialog);
        // The done button stays hidden until at least one playlist is ticked.
        assertEquals(View.GONE, done.getVisibility());

        ((CheckBox) row(dialog, "Workout").findViewById(R.id.checkBox1)).performClick();
        ((CheckBox) row(dialog, "Road trip").findViewById(R.id.checkBox1)).performClick();
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Workout was ticked first, yet the ids arrive as Road trip then Workout, so the order
        // sent does not follow the order of ticking.
        assertEquals(Arrays.asList(playlists.lookupPlaylistId(app, "Road trip"), playlists.lookupPlaylistId(app, "Workout")),
                screen.playlistIds);
        assertEquals(Arrays.asList("7", "8"), screen.audioIds);
        // "android" marks the source of these ids, as the other pickers send "m3u" or "poweramp".
        assertEquals("android", screen.source);
    }

    @Test
    public void newPlaylistIsCreatedUnderTheOfferedFreeNameAndItsIdGoesToTheScreen() throws Exception {
        AddingScreen screen = Robolectric.buildActivity(AddingScreen.class).setup().get();
        // Three rows: the playlists made in setup.
        PlaylistsDialog dialog = show(screen, 3);

        dialog.getDialog().findViewById(R.id.new_playlist_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("NewDiag");
        EditText name = prompt.getDialog().findViewById(R.id.new_playlist_name);
        assertEquals("Playlist 2", name.getText().toString());
        prompt.getDialog().findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Creation is confirmed by looking the name up, since a missing playlist reads as 0.
        long created = playlists.lookupPlaylistId(app, "Playlist 2");
        assertTrue(created != 0);
        assertEquals(Arrays.asList(created), screen.playlistIds);
        assertEquals(Arrays.asList("7", "8"), screen.audioIds);
        // The list dialog closes once the new playlist is sent.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("detailDiag"));
    }

    @Test
    public void takenNameIsRefusedAndTheListStaysOpen() throws Exception {
        AddingScreen screen = Robolectric.buildActivity(AddingScreen.class).setup().get();
        PlaylistsDialog dialog = show(screen, 3);

        dialog.getDialog().findViewById(R.id.new_playlist_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("NewDiag");
        ((EditText) prompt.getDialog().findViewById(R.id.new_playlist_name)).setText("Workout");
        prompt.getDialog().findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment message = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("messageBox");
        assertEquals(app.getString(R.string.playlist_exists),
                ((TextView) message.getDialog().findViewById(android.R.id.message)).getText().toString());
        // After a refusal the list dialog stays added and no callback runs, so playlistIds is
        // still null.
        assertTrue(dialog.isAdded());
        assertNull(screen.playlistIds);
    }
}
