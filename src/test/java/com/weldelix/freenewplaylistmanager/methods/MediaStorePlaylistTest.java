/*
 * Tests media-store playlists and M3U writing through the playlist manager, saver and writer
 * against the host's media data. setUp looks up three track ids by file name. The first test
 * creates a playlist, fills it with two saves, reorders it by rewriting play orders, renames and
 * deletes it, reading members back through a cursor each time. The other two write M3U files into
 * the granted default folder, once with absolute paths plus an append and once as a UTF-8 m3u8
 * with relative paths switched on in the preferences. They compare the whole text, including
 * EXTINF lines built from the same track queries; background saves are awaited through their task
 * fields first.
 */
package com.weldelix.freenewplaylistmanager.methods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;

import com.weldelix.freenewplaylistmanager.PlaylistSaver;
import com.weldelix.freenewplaylistmanager.PlaylistWriter;
import com.weldelix.freenewplaylistmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

/** Media-store playlists and M3U files through PlaylistManager, PlaylistSaver and PlaylistWriter. */
@RunWith(RobolectricTestRunner.class)
public class MediaStorePlaylistTest {

    private Application app;
    private final PlaylistManager playlists = new PlaylistManager();
    private final MediaStoreQueries tracks = new MediaStoreQueries();
    /**
     * Track ids as strings, the form getIdByFileName returns and the saver and writer take.
     */
    private String tide, fog, rain;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, null, false);
        tide = tracks.getIdByFileName(app, "01 Morning Tide.mp3");
        fog = tracks.getIdByFileName(app, "02 Evening Fog.mp3");
        rain = tracks.getIdByFileName(app, "05 Neon Rain.flac");
    }

    /** Waits for a save running on the background executor. */
    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the task ends and rethrows a failure wrapped in ExecutionException, so
        // a failed save fails the test.
        task.get();
    }

    private List<String> members(long playlistId) {
        List<String> ids = new ArrayList<>();
        // Members are read in cursor order, which the asserts treat as play order;
        // try-with-resources closes the cursor.
        try (Cursor c = playlists.queryPlaylistMembers(app, playlistId)) {
            while (c.moveToNext()) {
                ids.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
            }
        }
        return ids;
    }

    @Test
    public void playlistIsCreatedFilledInOrderReorderedRenamedAndDeleted() throws Exception {
        playlists.createPlaylist(app, "Road");
        long id = playlists.getPlaylistIdByName(app, "Road");
        // A result of 0 means no playlist has that name, as the checks after rename and delete
        // rely on.
        assertNotEquals(0, id);

        PlaylistSaver saver = new PlaylistSaver();
        saver.savePlaylist(app, Long.toString(id), new ArrayList<>(Arrays.asList(tide, fog)), app.getString(R.string.android), null);
        await(saver.saveTask);
        // a second save goes after the members already there
        saver.savePlaylist(app, Long.toString(id), new ArrayList<>(Arrays.asList(rain)), app.getString(R.string.android), null);
        await(saver.saveTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(tide, fog, rain), members(id));

        // move the last track to the top, rewriting the play order as the playlist screen does
        List<String> moved = Arrays.asList(rain, tide, fog);
        for (int i = 0; i < moved.size(); i++) {
            // Each position i gets the member row of moved.get(i) with play order i: rain 0, tide
            // 1, fog 2.
            playlists.updatePlayOrder(app, id, playlists.getMemberIdForTrack(app, moved.get(i), id), i);
        }
        assertEquals(moved, members(id));

        // A null result means the rename went through, as with writeM3uFile below.
        assertNull(playlists.renamePlaylist(app, "Road Trip", id));
        assertEquals("Road Trip", playlists.getPlaylistName(app, id));
        // The old name no longer finds the playlist.
        assertEquals(0, playlists.getPlaylistIdByName(app, "Road"));

        playlists.deletePlaylistById(app, id);
        assertEquals(0, playlists.getPlaylistIdByName(app, "Road Trip"));
        // The members go with the playlist.
        assertEquals(0, playlists.getPlaylistMemberCount(app, id));
    }

    /** The m3u folder (the default one) with the user's tree grant on it, as the permissions screen leaves it. */
    private File grantedM3uFolder() {
        // The default folder under the storage root, created if absent.
        File folder = new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder));
        folder.mkdirs();
        // Read and write are both granted persistably on the folder's tree URI, so the writers may
        // create and append files there.
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(folder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return folder;
    }

    private String extinf(String id) {
        // Expected EXTINF line: the duration, a comma, then artist, album and title joined by " -
        // ".
        return "#EXTINF:" + tracks.getDurationById(app, id) + "," + tracks.getArtistById(app, id) + " - "
                + tracks.getAlbumNameById(app, id) + " - " + tracks.getTitleById(app, id);
    }

    private SharedPreferences prefs() {
        // The same preferences file the app reads its M3U settings from.
        return app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    @Test
    public void m3uWithAbsolutePathsIsWrittenThenAppendedTo() throws Exception {
        File folder = grantedM3uFolder();
        // With default settings, entries are written as absolute paths under this music folder.
        String music = Host.musicFolder().getAbsolutePath();

        // The name is given without an extension and comes out as Road.m3u; the writer call then
        // appends fog to that file without a second header.
        assertNull(playlists.writeM3uFile(app, new ArrayList<>(Arrays.asList(tide, rain)), "Road"));
        PlaylistWriter writer = new PlaylistWriter();
        writer.createPlaylist(app, new ArrayList<>(Arrays.asList("Road.m3u")), new ArrayList<>(Arrays.asList(fog)), app.getString(R.string.m3u));
        await(writer.createTask);

        // Lines end in CRLF, and the empty last element makes the expected text end with one too.
        String text = new String(Files.readAllBytes(new File(folder, "Road.m3u").toPath()), StandardCharsets.UTF_8);
        assertEquals(String.join("\r\n",
                "#EXTM3U - Road.m3u",
                extinf(tide), music + "/Harbor Lights/01 Morning Tide.mp3",
                extinf(rain), music + "/Night Circuits/05 Neon Rain.flac",
                extinf(fog), music + "/Harbor Lights/02 Evening Fog.mp3", ""), text);
    }

    @Test
    public void m3u8WithRelativePathsStartsWithBom() throws Exception {
        File folder = grantedM3uFolder();
        // With these three settings on, the file is expected as Night.m3u8, starting with a UTF-8
        // byte order mark, with paths under "..". commit stores them at once, before the write.
        prefs().edit().putBoolean(app.getString(R.string.m3usetting), true)
                .putString(app.getString(R.string.m3u_relative_setting), "..")
                .putBoolean(app.getString(R.string.Utf8), true).commit();

        assertNull(playlists.writeM3uFile(app, new ArrayList<>(Arrays.asList(fog, rain)), "Night"));

        byte[] bytes = Files.readAllBytes(new File(folder, "Night.m3u8").toPath());
        // EF BB BF is the UTF-8 byte order mark.
        assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(bytes, 3));
        // The text is decoded after the first three bytes so the mark does not appear in the
        // compared string.
        assertEquals(String.join("\r\n",
                "#EXTM3U - Night.m3u8",
                extinf(fog), "../Harbor Lights/02 Evening Fog.mp3",
                extinf(rain), "../Night Circuits/05 Neon Rain.flac", ""),
                new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8));
    }
}
