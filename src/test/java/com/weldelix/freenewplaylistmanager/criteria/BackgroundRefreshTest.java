/*
 * Checks that starting queryedit_background refills each playlist linked to a saved query with
 * exactly the tracks that query matches, for the media-store format and for the Poweramp format.
 * Each test installs the fixture in one format, creates the target playlist, and writes one-rule
 * queries to the query folder through save. It then starts the activity and polls with waitFor
 * until the playlist's members, as sorted id lists, equal the ids a direct library query returns.
 * Each test sets app first, because save and members both read it.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.ids;

import android.app.Application;
import android.net.Uri;
import android.provider.MediaStore;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SongData;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistHelper;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.ExternalStorageProvider;

/** The drawer's smart-playlist refresh (queryedit_background): every saved query refills its linked playlist. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {
    /**
     * A fresh folder for each test, which receives the copied sample music the fixture scans.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set at the start of each test from CriteriaFixture.install; save and members must not run
     * before that.
     */
    private Application app;

    /** Saves a one-rule query (criterion equals value) linked to playlist, as the editor does. */
    private void save(String name, String criterion, String value, String playlist, String type) throws Exception {
        // The rule is packed into a SongData: the title carries the criterion, the artist the
        // operator string and the year the value.
        SongData rule = new SongData();
        rule.setTitle(criterion);
        rule.setArtist(app.getString(R.string.equals));
        rule.setYear(value);
        // Queries go to the default query folder under the storage root, the folder the fixture
        // made and granted read and write access to.
        File folder = new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder));
        // The linked playlist name and its format are written along with the single rule; the
        // tests expect the refresh to use them to pick which playlist, in which library, to fill.
        new PlaylistHelper().writePlaylist(app, name, folder, Collections.singletonList(rule), "", playlist, type);
    }

    @Test
    public void eachSavedQueryRefillsItsLinkedMediaStorePlaylist() throws Exception {
        app = CriteriaFixture.install(tmp.getRoot(), "android");
        PlaylistManager playlists = new PlaylistManager();
        MediaStoreQueries tracks = new MediaStoreQueries();
        // Quiet gets one member before its query is saved, and the final check is equality, not
        // containment, so the refill must leave exactly the artist's tracks.
        playlists.createPlaylist(app, "Quiet");
        long stale = playlists.getPlaylistIdByName(app, "Quiet");
        playlists.insertPlaylistMember(app, tracks.getIdByFileName(app, "03 Dust and Rails.m4a"), stale, 0,
                MediaStore.Audio.Playlists.Members.getContentUri("external", stale));
        save("quiet", app.getString(R.string.Artist), "The Quiet Coast", "Quiet", "android");
        // Neon is not created beforehand; members returns an empty list while its id is 0, so with
        // Electronic tracks present the wait needs the refresh to create it.
        save("neon", app.getString(R.string.Genre), "Electronic", "Neon", "android");

        // setup creates, starts and resumes the activity; the results are polled rather than
        // asserted at once, since the refill may finish later.
        Robolectric.buildActivity(queryedit_background.class).setup();

        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Both playlists are tested in one condition so the wait ends only when both match; ids
        // sorts both sides, so member order does not matter.
        waitFor(() -> members(playlists, "Quiet").equals(ids(audio, "_id", "artist = 'The Quiet Coast'"))
                && members(playlists, "Neon").equals(ids(audio, "_id", "genre = 'Electronic'")));
    }

    /**
     * Returns the sorted audio ids of a media-store playlist, or an empty list when
     * getPlaylistIdByName gives 0, which the tests read as no such playlist.
     */
    private List<String> members(PlaylistManager playlists, String name) {
        long id = playlists.getPlaylistIdByName(app, name);
        return id == 0 ? new ArrayList<>() : ids(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null);
    }

    @Test
    public void aSavedPowerampQueryRefillsItsLinkedPowerampPlaylist() throws Exception {
        app = CriteriaFixture.install(tmp.getRoot(), "poweramp");
        PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
        poweramp.createPlaylist(app, "Roads");
        save("roads", app.getString(R.string.Album), "Copper Road", "Roads", "poweramp");

        Robolectric.buildActivity(queryedit_background.class).setup();

        // Poweramp's files table; the selection names albums.album, and the expected ids are read
        // once, before the wait.
        Uri files = Uri.parse("content://com.maxmpz.audioplayer.data/files");
        List<String> expected = ids(files, "folder_files._id", "albums.album = 'Copper Road'");
        // The id is first checked to be non-zero, then looked up again to build the playlist's
        // files URI; its folder_file_id values must equal the album's file ids.
        waitFor(() -> poweramp.getPlaylistIdByName(app, "Roads") != 0 && ids(Uri.parse(
                "content://com.maxmpz.audioplayer.data/playlists/" + poweramp.getPlaylistIdByName(app, "Roads") + "/files"),
                "playlist_entries.folder_file_id", null).equals(expected));
    }
}
