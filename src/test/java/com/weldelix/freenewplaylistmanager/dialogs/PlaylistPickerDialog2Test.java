/*
 * Tests for the M3U playlist picker dialog, driven through its list and new-playlist prompt. Setup
 * points the M3U folder preference at Music/Lists and fills that folder with two playlist files
 * and some files and a folder that must not be listed. It grants that folder's tree, creates
 * "Playlist 1", and shows the dialog for audio ids 2 and 4. A test activity implements the
 * chosen-playlist callback and records its arguments so tests can assert what the dialog sent.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import org.junit.Before;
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

@RunWith(RobolectricTestRunner.class)
public class PlaylistPickerDialog2Test {

    /** A screen that adds tracks to M3U playlists, as the library screens do. */
    public static class AddingScreen extends AppCompatActivity implements PlaylistPickerDialog2.PlaylistChosenListener {
        /**
         * These fields hold the arguments of the last callback and stay null until the dialog
         * calls back.
         */
        ArrayList<String> playlists;
        ArrayList<String> audioIds;
        String extra;

        @Override
        public void onPlaylistsChosen(ArrayList<String> selectedPlaylists, ArrayList<String> audioIds, String extra) {
            // The chosen names are copied so later changes to the dialog's list cannot alter what
            // was recorded.
            this.playlists = new ArrayList<>(selectedPlaylists);
            this.audioIds = audioIds;
            this.extra = extra;
        }
    }

    private AddingScreen screen;
    private PlaylistPickerDialog2 dialog;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app, null, false);
        // The M3U folder, set apart from the smart playlists' folder ("Set as M3U folder")
        File folder = new File(Host.musicFolder(), "Lists");
        // commit writes the preference at once, so the dialog sees the folder when it opens.
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit()
                .putString(app.getString(R.string.pref_m3u_export_folder), folder.getPath()).commit();
        folder.mkdirs();
        // Two path lines after the header and EXTINF lines, listed as "2 Tracks", so only path
        // lines are counted.
        write(new File(folder, "road.m3u"), "#EXTM3U\n#EXTINF:1,a\n/Music/a.mp3\n/Music/b.mp3\n");
        write(new File(folder, "Evening.m3u8"), "/Music/c.flac\n");
        // A text file, a picture whose name contains ".m3u", and a directory named old.m3u; none
        // of them may appear as rows.
        write(new File(folder, "notes.txt"), "x\n");
        write(new File(folder, "cover.m3u.jpg"), "x\n");
        new File(folder, "old.m3u").mkdir();
        // The user granted the playlist folder (SdCardPermissionDialog).
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(folder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Taking "Playlist 1" makes "Playlist 2" the first free name the new-playlist prompt
        // offers.
        new PlaylistManager().createPlaylist(app, "Playlist 1");

        screen = Robolectric.buildActivity(AddingScreen.class).setup().get();
        Bundle args = new Bundle();
        // These ids must come back unchanged in the callback.
        args.putStringArrayList("audioIds", new ArrayList<>(Arrays.asList("2", "4")));
        args.putBoolean("show_check", true);
        dialog = new PlaylistPickerDialog2();
        dialog.setArguments(args);
        // The "detailDiag" tag is checked later to confirm the dialog closes after a choice.
        dialog.show(screen.getSupportFragmentManager(), "detailDiag");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listsTheM3uFilesOfTheFolderAndSendsTheTappedOne() {
        RecyclerView list = dialog.getDialog().findViewById(R.id.playlist_recycleView);
        List<String> rows = new ArrayList<>();
        // Each row is read as "name / track count" so names and counts can be checked in one list
        // comparison.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.playlist)).getText() + " / "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.tracks)).getText());
        }
        assertEquals(Arrays.asList("Evening.m3u8 / 1 Tracks", "road.m3u / 2 Tracks"), rows);

        // Child 1 is road.m3u, by the row order just asserted.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("road.m3u"), screen.playlists);
        assertEquals(Arrays.asList("2", "4"), screen.audioIds);
        // "m3u" marks an existing playlist; a new one is sent with "new" instead.
        assertEquals("m3u", screen.extra);
        // Picking a row dismisses the dialog.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("detailDiag"));
    }

    @Test
    public void newPlaylistIsOfferedAFreeNameAndSentAsNew() {
        // This opens a prompt fragment tagged "NewDiag", filled with the free name.
        dialog.getDialog().findViewById(R.id.new_playlist_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("NewDiag");
        assertEquals("Playlist 2", ((EditText) prompt.getDialog().findViewById(R.id.new_playlist_name)).getText().toString());
        prompt.getDialog().findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Playlist 2"), screen.playlists);
        assertEquals(Arrays.asList("2", "4"), screen.audioIds);
        assertEquals("new", screen.extra);
    }
}
