/*
 * Exercises browseLocalFoldersActivity against sample music folders that Host installs on local
 * storage, with MediaStoreProvider indexing them. setUp adds a nested Bonus recording, rescans the
 * media store, and grants tree access to the music folder and the default m3u folder. Each test
 * then ticks, taps or long-presses rows and checks the outcome: playlists written in the chosen
 * format, saved default folders, dialog arguments, and files made or removed. Rows are read
 * straight from the list adapter. Row 0 is the folder being shown, so tap only accepts later rows.
 * Background writes are polled with waitFor.
 */
package com.weldelix.freenewplaylistmanager.folders;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.AddToPlaylist;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.ExternalStorageProvider;
import host.Host;
import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class LocalFolderBrowserTest {

    private Application app;
    private File music, m3uFolder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Installs the sample library; the music folder below comes from the same install.
        Host.install(app, null, false);
        music = Host.musicFolder();
        // A live recording one folder further down.
        File bonus = new File(music, "Night Circuits/Bonus");
        bonus.mkdirs();
        // A copy one level below Night Circuits, so folder playlists can show that they take
        // tracks from subfolders too.
        Files.copy(new File(music, "Night Circuits/05 Neon Rain.flac").toPath(), new File(bonus, "07 Neon Rain (Live).flac").toPath());
        // Rescans after copying, so the media store knows the new file before any test queries it.
        MediaStoreProvider.rescan();
        m3uFolder = new get_Default_Path().getDefaultPath(app, "m3u");
        m3uFolder.mkdirs();
        // The user granted the music folder and the playlist folder.
        for (File folder : Arrays.asList(music, m3uFolder)) {
            app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(folder),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    @Test
    public void tickedFolderAddsAllItsTracksToANewM3uPlaylist() throws Exception {
        browseLocalFoldersActivity screen = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        List<String> rows = rows(screen);
        // At the top, row 0 is the music folder's path and each subfolder follows as a full path.
        assertEquals(Arrays.asList(music.getPath(), music + "/Copper Road", music + "/Harbor Lights", music + "/Night Circuits"),
                rows);

        tick(screen, rows.indexOf(music + "/Night Circuits"));
        // newPlaylistUnderTheOfferedName goes through the new-playlist flow and returns the name
        // used, which gives the file name.
        File playlist = new File(m3uFolder, AddToPlaylist.newPlaylistUnderTheOfferedName(screen) + ".m3u");
        waitFor(() -> playlist.length() > 0);

        List<String> paths = new ArrayList<>();
        // Skips comment lines such as "#EXTM3U" as well as blank lines, keeping only track paths.
        for (String line : Files.readAllLines(playlist.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) paths.add(line);
        }
        // Sorted, because the assertion covers which tracks are present, not their order.
        Collections.sort(paths);
        assertEquals(Arrays.asList(music + "/Night Circuits/05 Neon Rain.flac", music + "/Night Circuits/06 Glass City.flac",
                music + "/Night Circuits/Bonus/07 Neon Rain (Live).flac"), paths);
    }

    @Test
    public void tickedFolderBecomesTheMusicFolderTheBrowserStartsIn() {
        browseLocalFoldersActivity screen = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        tick(screen, rows(screen).indexOf(music + "/Harbor Lights"));
        shadowOf(screen).clickMenuItem(R.id.default_music_folder);
        // Confirms the choice in the dialog the menu item opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();

        assertEquals(new File(music, "Harbor Lights"), new get_Default_Path().getDefaultPath(app, "music"));
        browseLocalFoldersActivity next = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        // A new browser opens in the saved folder: its path comes first, followed by bare file
        // names.
        assertEquals(Arrays.asList(music + "/Harbor Lights", "01 Morning Tide.mp3", "02 Evening Fog.mp3"), rows(next));

        // back goes up to the parent folder
        next.onBackPressed();
        assertEquals(Arrays.asList(music.getPath(), music + "/Copper Road", music + "/Harbor Lights", music + "/Night Circuits"),
                rows(next));
    }

    @Test
    public void tappedFileIsPlayedFromItsFolder() {
        browseLocalFoldersActivity screen = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        tap(screen, music + "/Harbor Lights");
        tap(screen, "02 Evening Fog.mp3");

        DialogFragment player = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("playSong");
        // The player dialog receives the file's full path and, as its album, the folder name.
        assertEquals(music + "/Harbor Lights/02 Evening Fog.mp3", player.getArguments().getString("SongPath"));
        assertEquals("Harbor Lights", player.getArguments().getString("Album"));
    }

    @Test
    public void editTagsOpensTheEditorOnTheTickedFiles() {
        browseLocalFoldersActivity screen = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        tap(screen, music + "/Harbor Lights");
        tick(screen, rows(screen).indexOf("02 Evening Fog.mp3"));
        shadowOf(screen).clickMenuItem(R.id.android_editmp3);
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("mp3Diag") != null);

        DialogFragment editor = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("mp3Diag");
        // The editor receives the media store id of the ticked file, looked up by file name.
        assertEquals(Arrays.asList(new MediaStoreQueries().getIdByFileName(app, "02 Evening Fog.mp3")),
                editor.getArguments().getStringArrayList("audioIds"));
    }

    @Test
    public void newFolderIsMadeInTheListedFolderAndNamesWithReservedCharactersAreRefused() {
        browseLocalFoldersActivity screen = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        // "#" is a reserved character, so this name is refused; the later "Live" shows the dialog
        // still works.
        newFolder(screen, "Live#1");
        assertFalse(new File(music, "Live#1").exists());
        newFolder(screen, "Live");

        assertTrue(new File(music, "Live").isDirectory());
        // The new folder shows up in the list as a full path under the listed folder.
        assertTrue(rows(screen).contains(music + "/Live"));
    }

    private static void newFolder(browseLocalFoldersActivity screen, String name) {
        shadowOf(screen).clickMenuItem(R.id.addfolder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.okbutton).performClick();
        idle();
    }

    @Test
    public void tickedFilesAreDeletedFromStorageAndTheMediaStore() {
        browseLocalFoldersActivity screen = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        tap(screen, music + "/Harbor Lights");
        tick(screen, rows(screen).indexOf("01 Morning Tide.mp3"));
        shadowOf(screen).clickMenuItem(R.id.android_delete_tracks_from_sdcard);
        // Confirms the deletion dialog; idle() lets the delete and the media store update finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        idle();

        assertFalse(new File(music, "Harbor Lights/01 Morning Tide.mp3").exists());
        assertTrue(new File(music, "Harbor Lights/02 Evening Fog.mp3").exists());
        // The deleted track's media store row is gone as well, while the other file stays.
        assertNull(new MediaStoreQueries().getIdByFileName(app, "01 Morning Tide.mp3"));
    }

    @Test
    public void longPressedFolderGoesBackToTheCallingScreen() {
        browseLocalFoldersActivity screen = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        int position = rows(screen).indexOf(music + "/Copper Road");
        // A long press on a folder row finishes the activity with RESULT_OK and returns the path
        // under "selectedpath"; the view can be null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(music + "/Copper Road", shadowOf(screen).getResultIntent().getStringExtra("selectedpath"));
    }

    /**
     * Selects the playlist format by storing the string of the given resource id, and sets the
     * UTF-8 flag; commit() applies both before the activity is built.
     */
    private void format(int type, boolean utf8) {
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit()
                .putString(app.getString(R.string.set_playlist_pref_key), app.getString(type))
                .putBoolean(app.getString(R.string.Utf8), utf8).commit();
    }

    /** Opens Harbor Lights and ticks both its files. */
    private browseLocalFoldersActivity tickHarborLights() {
        browseLocalFoldersActivity screen = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        tap(screen, music + "/Harbor Lights");
        // Positions 1 and 2 are the two files, because row 0 is the folder itself.
        tick(screen, 1);
        tick(screen, 2);
        return screen;
    }

    @Test
    public void tickedFilesGoToANewMediaStorePlaylist() {
        format(R.string.android, false);
        String name = AddToPlaylist.newPlaylistUnderTheOfferedName(tickHarborLights());
        PlaylistManager playlists = new PlaylistManager();
        long id = playlists.lookupPlaylistId(app, name);
        List<String> members = new ArrayList<>();
        // The cursor is reopened on each poll, so members added in the background become visible;
        // the order must follow the files' order.
        waitFor(() -> {
            members.clear();
            try (Cursor c = playlists.queryPlaylistMembers(app, id)) {
                while (c.moveToNext()) members.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
            }
            return members.size() == 2;
        });
        MediaStoreQueries tracks = new MediaStoreQueries();
        assertEquals(Arrays.asList(tracks.getIdByFileName(app, "01 Morning Tide.mp3"), tracks.getIdByFileName(app, "02 Evening Fog.mp3")),
                members);
    }

    @Test
    public void tickedFilesGoToANewPowerampPlaylist() {
        Host.install(app, null, true);
        format(R.string.poweramp, false);
        // tickHarborLights leaves both files ticked, and the new playlist should get them as two
        // entries.
        String name = AddToPlaylist.newPlaylistUnderTheOfferedName(tickHarborLights());
        PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
        List<String> entries = new ArrayList<>();
        waitFor(() -> {
            entries.clear();
            // Entries are read in the order given by entrySortColumn and compared as file ids.
            try (Cursor c = poweramp.queryPlaylistTracks(app, poweramp.getPlaylistIdByName(app, name), poweramp.entrySortColumn)) {
                while (c.moveToNext()) entries.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
            }
            return entries.size() == 2;
        });
        assertEquals(Arrays.asList(poweramp.getTrackIdByFileName(app, "01 Morning Tide.mp3"),
                poweramp.getTrackIdByFileName(app, "02 Evening Fog.mp3")), entries);
    }

    @Test
    public void withUtf8TickedFilesGoToANewM3u8AndATappedOneGetsMore() throws Exception {
        format(R.string.m3u, true);
        browseLocalFoldersActivity screen = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        tap(screen, music + "/Harbor Lights");
        tick(screen, rows(screen).indexOf("02 Evening Fog.mp3"));
        // With UTF-8 on, a new m3u playlist gets the .m3u8 extension.
        File playlist = new File(m3uFolder, AddToPlaylist.newPlaylistUnderTheOfferedName(screen) + ".m3u8");
        waitFor(() -> playlist.length() > 0);
        // A second tick followed by add_to_playlist appends to the existing file through the
        // "detailDiag" picker.
        tick(screen, rows(screen).indexOf("01 Morning Tide.mp3"));
        shadowOf(screen).clickMenuItem(R.id.add_to_playlist);
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("detailDiag") != null);
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("detailDiag");
        ((RecyclerView) picker.getDialog().findViewById(R.id.playlist_recycleView)).getChildAt(0).performClick();
        waitFor(() -> paths(playlist).size() == 2);

        // 0xEF is the first byte of the UTF-8 byte order mark, so the file starts with the mark.
        assertEquals((byte) 0xEF, Files.readAllBytes(playlist.toPath())[0]);
        // The appended track comes after the first one, in the order the two were added.
        assertEquals(Arrays.asList(music + "/Harbor Lights/02 Evening Fog.mp3", music + "/Harbor Lights/01 Morning Tide.mp3"),
                paths(playlist));
    }

    private static List<String> paths(File playlist) {
        List<String> paths = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(playlist.toPath(), StandardCharsets.UTF_8)) {
                // Lines that begin with the byte order mark are dropped along with comment and
                // blank lines.
                if (!line.startsWith("#") && !line.startsWith("\uFEFF") && !line.isEmpty()) paths.add(line);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return paths;
    }

    @Test
    public void tickedOrListedFolderBecomesTheRatingsM3uAndQueryFolder() {
        browseLocalFoldersActivity screen = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        // With nothing ticked, the listed folder, here the music folder, becomes the ratings
        // folder.
        shadowOf(screen).clickMenuItem(R.id.default_export_folder);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        tick(screen, rows(screen).indexOf(music + "/Copper Road"));
        // With Copper Road ticked, the ticked folder is taken instead of the listed one.
        shadowOf(screen).clickMenuItem(R.id.default_m3uexport_folder);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        tap(screen, music + "/Night Circuits");
        // After tapping into Night Circuits, with nothing ticked there, the listed folder becomes
        // the query folder.
        shadowOf(screen).clickMenuItem(R.id.smartq_local_export_folder);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();

        get_Default_Path paths = new get_Default_Path();
        assertEquals(music, paths.getDefaultPath(app, "ratings"));
        assertEquals(new File(music, "Copper Road"), paths.getDefaultPath(app, "m3u"));
        assertEquals(new File(music, "Night Circuits"), paths.getDefaultPath(app, "query"));
    }

    private static List<String> rows(browseLocalFoldersActivity screen) {
        ListView list = screen.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    private static void tap(browseLocalFoldersActivity screen, String row) {
        ListView list = screen.findViewById(R.id.list);
        int position = rows(screen).indexOf(row);
        // Requiring a position above 0 rejects row 0, the current folder, and rows that are not
        // listed.
        assertTrue(row + " in " + rows(screen), position > 0);
        // performItemClick needs no view; idle() lets the folder load or the dialog open.
        list.performItemClick(null, position, position);
        idle();
    }

    private static void tick(browseLocalFoldersActivity screen, int position) {
        ListView list = screen.findViewById(R.id.list);
        // Clicks the checkbox in a freshly built view of the row, which should tick that row.
        list.getAdapter().getView(position, null, list).findViewById(R.id.checkBox1).performClick();
    }
}
