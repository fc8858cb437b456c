/*
 * Checks the M3U import screen end to end on a simulated device, from tapping or ticking a
 * playlist file to the playlist it creates and the log it writes. Each test first calls device,
 * which installs the host and creates the granted playlist folder and a Download folder. It then
 * writes an M3U file into Download and drives browseLocalFoldersForM3uImportActivity with tap or a
 * menu click. The import finishes off the main thread, so the tests wait for a notification or a
 * snackbar before checking the MediaStore playlist, the Poweramp playlist or the log file.
 */
package com.weldelix.freenewplaylistmanager.folders;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;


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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ExternalStorageProvider;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class M3uImportTest {

    private Application app;
    /**
     * Both helpers are stateless here and are reused for setting up playlists and for reading
     * results back by file name.
     */
    private final PlaylistManager playlists = new PlaylistManager();
    private final MediaStoreQueries tracks = new MediaStoreQueries();
    private File m3uFolder, downloads;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The device, with or without Poweramp, with the playlist folder granted and a Download folder. */
    private void device(boolean poweramp) throws Exception {
        // The third argument decides whether the simulated device has Poweramp, which routes the
        // import to a Poweramp playlist instead of a MediaStore one.
        Host.install(app, null, poweramp);
        // The import log is read from this folder later, so it must be the same folder the app
        // resolves as its M3U location.
        m3uFolder = new get_Default_Path().getDefaultPath(app, "m3u");
        m3uFolder.mkdirs();
        // The user granted the playlist folder, where the import log goes.
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(m3uFolder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Download sits at the storage root, so the screen reaches it with a single tap from its
        // first listing.
        downloads = new File(ExternalStorageProvider.storageRoot(), "Download");
        downloads.mkdirs();
    }

    /** A playlist made on a PC: extended M3U, Windows separators, one file that is not on the device. */
    private void writeRoadTrip() throws Exception {
        // The lines are joined with CRLF, and the paths are drive-letter, relative and
        // backslashed, so the importer has to match tracks by file name rather than by path. The
        // second entry, 07 Gone.mp3, has no matching track.
        write(new File(downloads, "Road Trip.m3u"), "#EXTM3U\r\n"
                + "#EXTINF:4,Night Circuits - Neon Rain\r\nD:\\Music\\Night Circuits\\05 Neon Rain.flac\r\n"
                + "#EXTINF:4,Lost Band - Gone\r\nD:\\Music\\Lost Band\\07 Gone.mp3\r\n"
                + "#EXTINF:4,Harbor Lights - Morning Tide\r\n..\\Harbor Lights\\01 Morning Tide.mp3\r\n"
                + "#EXTINF:4,Copper Road - Dust and Rails\r\nD:\\Music\\Copper Road\\03 Dust and Rails.m4a\r\n");
    }

    @Test
    public void tappedM3uBecomesAPlaylistOfTheFoundTracksInOrderAndTheLogNamesTheMissingOne() throws Exception {
        device(false);
        writeRoadTrip();
        // An older import of the same name is replaced.
        playlists.createPlaylist(app, "Road Trip");
        // A member is put into the old playlist first; the later assertion lists only the three
        // imported tracks, which shows the old playlist was replaced rather than added to.
        playlists.insertPlaylistMember(app, id("06 Glass City.flac"), playlists.getPlaylistIdByName(app, "Road Trip"), 0,
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlists.getPlaylistIdByName(app, "Road Trip")));

        browseLocalFoldersForM3uImportActivity screen =
                Robolectric.buildActivity(browseLocalFoldersForM3uImportActivity.class).setup().get();
        tap(screen, "Download");
        tap(screen, "Road Trip.m3u");
        // The notification is the only signal that the background import has finished, so the
        // assertions have to wait for it.
        waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).size() == 1);

        long playlist = playlists.getPlaylistIdByName(app, "Road Trip");
        // The order follows the file: Neon Rain, Morning Tide, Dust and Rails. The missing Gone is
        // skipped without leaving a gap.
        assertEquals(Arrays.asList(id("05 Neon Rain.flac"), id("01 Morning Tide.mp3"), id("03 Dust and Rails.m4a")),
                members(playlist));
        String log = new String(Files.readAllBytes(new File(m3uFolder, app.getString(R.string.m3uImportLog)).toPath()),
                StandardCharsets.UTF_8);
        // The missing track is logged by its file name only, with the drive and folders dropped.
        assertTrue(log, log.contains("07 Gone.mp3 - " + app.getString(R.string.import_error)));
        // Three of the four entries were found, so the summary line starts with 3.
        assertTrue(log, log.contains("3 - " + app.getString(R.string.tracks_added) + " Road Trip"));
        assertEquals(app.getString(R.string.log_file), shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void withoutAccessToThePlaylistFolderTheImportReportsAnErrorAndNoLog() throws Exception {
        device(false);
        // Withdrawing the grant leaves the importer no place to write its log.
        app.getContentResolver().releasePersistableUriPermission(ExternalStorageProvider.treeUri(m3uFolder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        writeRoadTrip();

        browseLocalFoldersForM3uImportActivity screen =
                Robolectric.buildActivity(browseLocalFoldersForM3uImportActivity.class).setup().get();
        tap(screen, "Download");
        tap(screen, "Road Trip.m3u");
        // On failure the only feedback is a snackbar, so the test waits for its text view to
        // appear.
        waitFor(() -> screen.findViewById(com.google.android.material.R.id.snackbar_text) != null);

        assertEquals(app.getString(R.string.error_create_file),
                ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // No notification means no log was announced, and the import stopped before it could
        // finish.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void withPowerampTheImportBecomesAPowerampPlaylist() throws Exception {
        device(true);
        writeRoadTrip();

        browseLocalFoldersForM3uImportActivity screen =
                Robolectric.buildActivity(browseLocalFoldersForM3uImportActivity.class).setup().get();
        tap(screen, "Download");
        tap(screen, "Road Trip.m3u");
        waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).size() == 1);

        PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
        List<String> entries = new ArrayList<>();
        // Rows come back in the playlist's entry order, and each row's file id is read through the
        // helper's alias column.
        try (Cursor c = poweramp.queryPlaylistTracks(app, poweramp.getPlaylistIdByName(app, "Road Trip"), poweramp.entrySortColumn)) {
            while (c.moveToNext()) entries.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
        }
        assertEquals(Arrays.asList(poweramp.getTrackIdByFileName(app, "05 Neon Rain.flac"),
                poweramp.getTrackIdByFileName(app, "01 Morning Tide.mp3"),
                poweramp.getTrackIdByFileName(app, "03 Dust and Rails.m4a")), entries);
        // The test expects 0 from the MediaStore lookup, meaning the Poweramp import created no
        // MediaStore playlist alongside.
        assertEquals(0, playlists.getPlaylistIdByName(app, "Road Trip"));
    }

    @Test
    public void tickedFilesAreImportedByTheMenuAndSmbPrefixIsDropped() throws Exception {
        device(false);
        // The UNC path is two backslashes, then nas, music and the folders; only its file name can
        // match a device track.
        write(new File(downloads, "smb_Evening.m3u8"), "\\\\nas\\music\\Harbor Lights\\02 Evening Fog.mp3\r\n");
        // A non-playlist file in the same folder checks that the listing filters by type.
        write(new File(downloads, "notes.txt"), "x\r\n");

        browseLocalFoldersForM3uImportActivity screen =
                Robolectric.buildActivity(browseLocalFoldersForM3uImportActivity.class).setup().get();
        tap(screen, "Download");
        // Row 0 is the parent entry, the folder's path prefixed with two dots. The text file is
        // left out of the listing.
        assertEquals(Arrays.asList(".." + downloads.getPath(), "smb_Evening.m3u8"), rows(screen));
        FolderFilesAdapter adapter = (FolderFilesAdapter) ((ListView) screen.findViewById(R.id.list)).getAdapter();
        // Ticking goes straight through the adapter's checked-state list, so no click happens and
        // the file is not imported until the menu item is chosen.
        adapter.getCheckedStates().set(rows(screen).indexOf("smb_Evening.m3u8"), true);
        shadowOf(screen).clickMenuItem(R.id.add_to_playlist);
        waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).size() == 1);

        // The playlist is named Evening, with both the smb_ prefix and the .m3u8 extension removed
        // from the file name.
        assertEquals(Arrays.asList(id("02 Evening Fog.mp3")), members(playlists.getPlaylistIdByName(app, "Evening")));
    }

    /**
     * Looks up the MediaStore audio id of a track by its file name, the same key the assertions
     * compare against.
     */
    private String id(String fileName) {
        return tracks.getIdByFileName(app, fileName);
    }

    /**
     * Returns the playlist's audio ids in the order the cursor gives them, which is what the
     * in-order assertions rely on.
     */
    private List<String> members(long playlistId) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = playlists.queryPlaylistMembers(app, playlistId)) {
            while (c.moveToNext()) {
                ids.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
            }
        }
        return ids;
    }

    /**
     * Uses each adapter item's string form, so it returns what the list shows, including the
     * parent row.
     */
    private static List<String> rows(browseLocalFoldersForM3uImportActivity screen) {
        ListView list = screen.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    private static void tap(browseLocalFoldersForM3uImportActivity screen, String row) {
        ListView list = screen.findViewById(R.id.list);
        int position = rows(screen).indexOf(row);
        // The assertion rejects both a missing row (-1) and row 0, the parent entry, so a test can
        // never go up a folder by accident.
        assertTrue(row + " in " + rows(screen), position > 0);
        // A null view is enough here because the listener only uses the position and id.
        list.performItemClick(null, position, position);
        // Drains pending work so the next tap sees the folder this one opened.
        idle();
    }

    private static void write(File file, String text) throws Exception {
        // Writes UTF-8 bytes exactly as given, so the CRLF endings and backslashes reach the
        // importer unchanged.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
