/*
 * Checks the two result activities, the media-store one and the Poweramp one, which open with the
 * ids passed under "array_list". Each test installs the fixture with its own library name, so app
 * is set in the test and not in a @Before method, and open and rows must come after it. Rows are
 * read from the RecyclerView as title plus tick; the tag editor's ids are read from the arguments
 * of the fragment tagged "mp3Diag"; playlist writes go through the picker tagged "detailDiag".
 * Writes that run in the background are polled with waitFor until the file or provider shows them.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.ids;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.AddToPlaylist;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ExternalStorageProvider;

/** The result screens: the selected tracks, all ticked, to a playlist of the chosen format or to the tag editor. */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {
    /**
     * A fresh root for each test, so playlists written by one test are never seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set at the start of each test by CriteriaFixture.install; the helpers below read it.
     */
    private Application app;

    /**
     * Starts the given screen with "button" set to "artist" and the ids as "array_list"; idle lets
     * posted work run so the list is filled before the test looks at it.
     */
    private <T extends AppCompatActivity> T open(Class<T> screen, ArrayList<String> ids) {
        Intent intent = new Intent(app, screen).putExtra("button", "artist").putStringArrayListExtra("array_list", ids);
        T shown = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return shown;
    }

    /** Each row's title and tick, after checking the header ("button : N Tracks"). */
    private List<String> rows(AppCompatActivity screen, int count) {
        // The header is the button value, the count and the Tracks string; with count 2 it starts
        // "artist : 2 ".
        assertEquals("artist : " + count + " " + app.getString(R.string.Tracks), text(screen.findViewById(R.id.container), R.id.query_string));
        RecyclerView list = screen.findViewById(R.id.container).findViewById(R.id.recycler_view);
        // A RecyclerView makes no view holders until measured and laid out; 1080 by 4000 gives
        // room for every row of these short lists, so findViewHolderForAdapterPosition does not
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Each row becomes its title followed by " [x]" if its box is ticked or " [ ]" if not,
            // for example "Morning Tide [x]".
            rows.add(text(row.itemView, R.id.title) + (((CheckBox) row.itemView.findViewById(R.id.checkBox1)).isChecked() ? " [x]" : " [ ]"));
        }
        return rows;
    }

    /** Ticks the row at the position (all rows unticked before) and returns the ids that the tag editor opens with. */
    private List<String> editTicked(AppCompatActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.container).findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // The click toggles the row's box; since opening the tag editor clears the ticks, this
        // leaves only this row ticked.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkBox1).performClick();
        shadowOf(screen).clickMenuItem(R.id.editmp3);
        idle();
        // The ids the tag editor gets are read from its fragment arguments under "audioIds".
        return screen.getSupportFragmentManager().findFragmentByTag("mp3Diag").getArguments().getStringArrayList("audioIds");
    }

    @Test
    public void mediaStoreResultsGoIntoTheTappedM3uPlaylistAndToTheTagEditor() throws Exception {
        app = CriteriaFixture.install(tmp.getRoot(), "android");
        File road = new File(new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder)), "road.m3u");
        // A playlist holding only the header, so the picker has a file to list and the later check
        // looks only for the added paths.
        Files.write(road.toPath(), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        MediaStoreQueries tracks = new MediaStoreQueries();
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(tracks.getIdByFileName(app, "01 Morning Tide.mp3"),
                tracks.getIdByFileName(app, "02 Evening Fog.mp3")));
        showCriteriaSelection_Activity screen = open(showCriteriaSelection_Activity.class, ids);
        assertEquals(2, rows(screen, 2).size());
        // Results open with every row ticked.
        for (String row : rows(screen, 2)) assertTrue(row, row.endsWith("[x]"));

        shadowOf(screen).clickMenuItem(R.id.editmp3);
        idle();
        Fragment editor = screen.getSupportFragmentManager().findFragmentByTag("mp3Diag");
        // With every row ticked the tag editor gets both ids, in the order they were passed.
        assertEquals(ids, editor.getArguments().getStringArrayList("audioIds"));
        ((DialogFragment) editor).dismiss();
        idle();
        // opening the editor clears the ticks: with only the second row ticked, the editor gets only that track
        assertEquals(ids.subList(1, 2), editTicked(screen, 1));

        // From Android 10 on the app's own playlists are M3U files: the picker lists those of the playlist folder
        ((CheckBox) screen.findViewById(R.id.container).findViewById(R.id.maincheckBox)).setChecked(true);
        // Ticking the main box ticks every row again, so the playlist gets both tracks.
        idle();
        shadowOf(screen).clickMenuItem(R.id.add_to_playlist);
        idle();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("detailDiag");
        RecyclerView playlists = picker.getDialog().findViewById(R.id.playlist_recycleView);
        // road.m3u must be the first entry in the picker.
        assertEquals("road.m3u", text(playlists.getChildAt(0), R.id.playlist));
        playlists.getChildAt(0).performClick();
        List<String> paths = Arrays.asList(tracks.getFilePathById(app, ids.get(0)), tracks.getFilePathById(app, ids.get(1)));
        // containsAll rather than equals, as the file also holds the header and may hold other
        // lines around the paths.
        waitFor(() -> {
            try {
                return Files.readAllLines(road.toPath(), StandardCharsets.UTF_8).containsAll(paths);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void m3uFolderSetApartIsListedAndItsTappedUtf8PlaylistAppendedWithWindowsSeparators() throws Exception {
        app = CriteriaFixture.install(tmp.getRoot(), "android");
        // The Lists folder is granted through its tree URI and stored as pref_m3u_export_folder,
        // with ossetting turned on.
        File lists = new File(ExternalStorageProvider.storageRoot(), "Lists");
        lists.mkdirs();
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(lists),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit()
                .putString(app.getString(R.string.pref_m3u_export_folder), lists.getPath())
                .putBoolean(app.getString(R.string.ossetting), true).commit();
        // The existing playlist starts with a byte order mark, uses CRLF endings and a backslash
        // path with a non-ASCII letter; the check below expects these bytes kept as they are.
        String old = "\uFEFF#EXTM3U\r\nC:\\Music\\Café.mp3\r\n";
        File night = new File(lists, "Night.m3u8");
        Files.write(night.toPath(), old.getBytes(StandardCharsets.UTF_8));
        // A file that is not a playlist, so the count of one below shows that only the playlist
        // file is listed.
        Files.write(new File(lists, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        MediaStoreQueries tracks = new MediaStoreQueries();
        String rain = tracks.getIdByFileName(app, "05 Neon Rain.flac");
        showCriteriaSelection_Activity screen = open(showCriteriaSelection_Activity.class, new ArrayList<>(Arrays.asList(rain)));
        rows(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.add_to_playlist);
        idle();

        // The picker lists the M3U folder's playlists, which its counts and the writer use too
        RecyclerView playlists = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("detailDiag"))
                .getDialog().findViewById(R.id.playlist_recycleView);
        // Only Night.m3u8 is listed; notes.txt is not.
        assertEquals(1, playlists.getChildCount());
        // The count of 1 is the one entry already in the file.
        assertEquals("Night.m3u8 1 " + app.getString(R.string.Tracks),
                text(playlists.getChildAt(0), R.id.playlist) + " " + text(playlists.getChildAt(0), R.id.tracks));
        playlists.getChildAt(0).performClick();
        // The expected appended block: "#EXTINF:" with duration, a comma and "artist - album -
        // title", then the path with every / turned into \, each line ending in CRLF; a path
        // a/b.flac becomes a\b.flac.
        String added = old + "#EXTINF:" + tracks.getDurationById(app, rain) + "," + tracks.getArtistById(app, rain) + " - "
                + tracks.getAlbumNameById(app, rain) + " - " + tracks.getTitleById(app, rain) + "\r\n"
                + tracks.getFilePathById(app, rain).replace("/", "\\") + "\r\n";
        waitFor(() -> {
            try {
                // An exact comparison of the whole file decoded as UTF-8, so the byte order mark,
                // the old line and every CRLF must survive the append.
                return new String(Files.readAllBytes(night.toPath()), StandardCharsets.UTF_8).equals(added);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void powerampResultsGoIntoTheTappedPowerampPlaylistAndTheirFilesToTheTagEditor() throws Exception {
        // The Poweramp library; the playlist Quiet is created in it so the picker has an entry.
        app = CriteriaFixture.install(tmp.getRoot(), "poweramp");
        PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
        poweramp.createPlaylist(app, "Quiet");
        Uri files = Uri.parse("content://com.maxmpz.audioplayer.data/files");
        // The ids here are Poweramp file ids for the artist The Quiet Coast, not media-store ids.
        ArrayList<String> ids = new ArrayList<>(ids(files, "folder_files._id", "artists.artist = 'The Quiet Coast'"));
        showCriteriaSelection_Activity_poweramp screen = open(showCriteriaSelection_Activity_poweramp.class, ids);
        // Both tracks appear by title, each ticked.
        assertEquals(Arrays.asList("Morning Tide [x]", "Evening Fog [x]"), rows(screen, 2));

        shadowOf(screen).clickMenuItem(R.id.add_to_playlist);
        // A one-element array lets the polling lambda store the list it finds.
        RecyclerView[] playlists = new RecyclerView[1];
        // The picker shows up asynchronously: the wait ends only once its fragment exists and its
        // list has at least one row.
        waitFor(() -> {
            DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("detailDiag");
            playlists[0] = picker == null ? null : picker.getDialog().findViewById(R.id.playlist_recycleView);
            return playlists[0] != null && playlists[0].getChildCount() > 0;
        });
        assertEquals("Quiet", text(playlists[0].getChildAt(0), R.id.playlist));
        playlists[0].getChildAt(0).performClick();
        // The entries of Quiet are read from the playlist's files URI built from its id.
        Uri entries = Uri.parse("content://com.maxmpz.audioplayer.data/playlists/" + poweramp.getPlaylistIdByName(app, "Quiet") + "/files");
        // equals, so the playlist must hold exactly these ids in this order.
        waitFor(() -> ids(entries, "playlist_entries.folder_file_id", null).equals(ids));

        // The tag editor reads the media store: it gets the same files under their media-store ids
        ((CheckBox) screen.findViewById(R.id.container).findViewById(R.id.maincheckBox)).setChecked(true);
        shadowOf(screen).clickMenuItem(R.id.editmp3);
        idle();
        MediaStoreQueries tracks = new MediaStoreQueries();
        // The tag editor works on the media store, so it gets the media-store ids of the same two
        // files, not the Poweramp ids.
        assertEquals(Arrays.asList(tracks.getIdByFileName(app, "01 Morning Tide.mp3"), tracks.getIdByFileName(app, "02 Evening Fog.mp3")),
                screen.getSupportFragmentManager().findFragmentByTag("mp3Diag").getArguments().getStringArrayList("audioIds"));
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("mp3Diag")).dismiss();
        idle();
        // With only row 1 ticked, only Evening Fog's media-store id goes to the tag editor.
        assertEquals(Arrays.asList(tracks.getIdByFileName(app, "02 Evening Fog.mp3")), editTicked(screen, 1));
    }

    @Test
    public void powerampResultsGoIntoANewM3uPlaylistWithTheirFilesPathsAndRatings() throws Exception {
        app = CriteriaFixture.install(tmp.getRoot(), "poweramp");
        // Sets the playlist format preference to the m3u string, so a new playlist is written as
        // an M3U file, not in Poweramp.
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit()
                .putString(app.getString(R.string.set_playlist_pref_key), app.getString(R.string.m3u)).commit();
        ArrayList<String> ids = new ArrayList<>(ids(Uri.parse("content://com.maxmpz.audioplayer.data/files"),
                "folder_files._id", "artists.artist = 'The Quiet Coast'"));
        showCriteriaSelection_Activity_poweramp screen = open(showCriteriaSelection_Activity_poweramp.class, ids);
        rows(screen, 2);
        String name = AddToPlaylist.newPlaylistUnderTheOfferedName(screen);

        MediaStoreQueries tracks = new MediaStoreQueries();
        List<String> lines = Files.readAllLines(new File(new File(ExternalStorageProvider.storageRoot(),
                app.getString(R.string.default_folder)), name + ".m3u").toPath(), StandardCharsets.UTF_8);
        // With EXTINF lines filtered out, the file must be the header "#EXTM3U - " plus the name,
        // then for each track a rating line of 0 and its path.
        assertEquals(Arrays.asList("#EXTM3U - " + name, "#EXT-X-RATING:0",
                tracks.getFilePathById(app, tracks.getIdByFileName(app, "01 Morning Tide.mp3")), "#EXT-X-RATING:0",
                tracks.getFilePathById(app, tracks.getIdByFileName(app, "02 Evening Fog.mp3"))),
                lines.stream().filter(l -> !l.startsWith("#EXTINF:")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void mediaStoreResultsGoIntoANewM3uPlaylistUnderTheOfferedName() throws Exception {
        // Installs the fixture under "m3u" instead of "android" or "poweramp".
        app = CriteriaFixture.install(tmp.getRoot(), "m3u");
        MediaStoreQueries tracks = new MediaStoreQueries();
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(tracks.getIdByFileName(app, "05 Neon Rain.flac"),
                tracks.getIdByFileName(app, "06 Glass City.flac")));
        showCriteriaSelection_Activity screen = open(showCriteriaSelection_Activity.class, ids);
        rows(screen, 2);
        String name = AddToPlaylist.newPlaylistUnderTheOfferedName(screen);

        File m3u = new File(new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder)), name + ".m3u");
        List<String> paths = Arrays.asList(tracks.getFilePathById(app, ids.get(0)), tracks.getFilePathById(app, ids.get(1)));
        // Waits until the file exists and holds both paths.
        waitFor(() -> {
            try {
                return m3u.exists() && Files.readAllLines(m3u.toPath(), StandardCharsets.UTF_8).containsAll(paths);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
