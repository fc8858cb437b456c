/*
 * Drives the Poweramp playlists tab in Robolectric, hosted by a minimal activity, against the
 * Poweramp provider and sample music library that Host.install sets up. Each test seeds playlists
 * through PowerampLibraryHelper and opens the tab with openTab, which waits until the expected
 * number of rows is listed. It then acts through the floating button, a row's dot menu, the
 * options menu or long-click ticks, and waits on the provider or the adapter's cursor before
 * asserting. Helpers read state back: entries gives a playlist's file ids, names and shown read
 * the adapter's cursor, and queueRows reads the queue table. setUp must run first, since every
 * test relies on the host it installs and the five file ids it resolves.
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.maxmpz.poweramp.player.PowerampAPI;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;
import host.PowerampStandIn;

/** The Poweramp playlists tab against the Poweramp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PowerampPlaylistFragmentTest {

    /** The tab's host, as the main screen holds it. */
    public static class TabScreen extends AppCompatActivity implements PowerampPlaylistFragment.PlaylistFragmentListener {
        /**
         * Created and attached in onCreate; the tests reach the fragment's view and its
         * hasSelection through this field.
         */
        PowerampPlaylistFragment tab;
        /**
         * Stays -1 until the fragment calls showDetail, then holds the last playlist id it passed.
         */
        long shown = -1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The container needs the R.id.container id so that the add transaction below can find
            // the view to place the fragment in.
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.container);
            setContentView(container);
            tab = new PowerampPlaylistFragment();
            // commitNow attaches the fragment synchronously, so its view already exists when
            // setup() returns; openTab and the helpers call getView() right away.
            getSupportFragmentManager().beginTransaction().add(R.id.container, tab).commitNow();
        }

        /**
         * The listener callbacks these tests don't check are left empty.
         */
        @Override
        public void hideProgress() {
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void onTaskCancelled() {
        }

        @Override
        public void exportToFolder(ArrayList<String> selectedTrackNames, String path, Boolean copyMode) {
        }

        @Override
        public void showDetail(long id) {
            shown = id;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
    private String tide, fog, dust, rain, glass;

    @Before
    public void setUp() {
        // Passing true installs Poweramp, which PowerampVersionCheckerTest shows makes the version
        // check pass; the sample files below come from this install.
        Host.install(app, null, true);
        // fileId throws an AssertionError when a name is missing, so a changed sample library
        // fails here rather than inside a test.
        tide = fileId("01 Morning Tide.mp3");
        fog = fileId("02 Evening Fog.mp3");
        dust = fileId("03 Dust and Rails.m4a");
        rain = fileId("05 Neon Rain.flac");
        glass = fileId("06 Glass City.flac");
    }

    @Test
    public void aNewRandomPlaylistHoldsTheTracksOfTheAskedNumberOfAlbums() {
        // Album mode with two albums is stored before the tab opens, so the random playlist dialog
        // uses these settings.
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit()
                .putString(app.getString(R.string.selected_random_option), app.getString(R.string.album_mode))
                .putString(app.getString(R.string.qmaxno_albums), "2").commit();
        TabScreen screen = openTab(0);
        screen.tab.getView().findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Random");
        dialog.findViewById(R.id.okbutton).performClick();
        // The playlist is created in the background, so the test waits until the tab lists it.
        waitFor(() -> names(screen).contains("Random"));

        // whole albums in their track order, one after the other: as many albums as asked
        List<String> entries = entries(poweramp.getPlaylistIdByName(app, "Random"));
        // Walks the entries one album at a time: at index i, it takes the album of that entry,
        // checks that the next album.size() entries equal that album's tracks in order, and jumps
        // past them. For example, if the first entry's album has 3 tracks, i goes from 0 to 3 and
        // albums from 0 to 1.
        int albums = 0;
        for (int i = 0; i < entries.size(); albums++) {
            List<String> album = albumTracks(entries.get(i));
            assertEquals(album, entries.subList(i, i + album.size()));
            i += album.size();
        }
        // Exactly two whole albums back to back, which matches the stored maximum of "2".
        assertEquals(2, albums);
    }

    @Test
    public void aTakenNameIsRefusedForANewOrARenamedPlaylist() {
        // Two playlists exist, so the new name "Road" and a rename of row 1 to "Road" both clash
        // with a name that is already taken.
        playlist("Road", tide);
        playlist("Trip", fog);
        TabScreen screen = openTab(2);
        screen.tab.getView().findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Road");
        dialog.findViewById(R.id.okbutton).performClick();

        rowMenu(screen, 1, R.id.rename_poweramp_playlist);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Road");
        dialog.findViewById(R.id.okbutton).performClick();
        // The counts are taken right after the clicks; one row for each name shows that neither a
        // second "Road" was created nor "Trip" renamed.
        assertEquals(1, named("Road"));
        assertEquals(1, named("Trip"));
    }

    /** How many Poweramp playlists have the name. */
    private int named(String name) {
        // Counts rows whose name column matches exactly, so this gives 0 when no playlist has the
        // name.
        try (Cursor c = app.getContentResolver().query(poweramp.playlistsUri, new String[]{poweramp.playlistsIdSelect},
                poweramp.playlistNameColumn + " =?", new String[]{name}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void tickedPlaylistsMergeIntoANewOneInTheirOrder() {
        playlist("A", tide, fog);
        playlist("B", rain);
        playlist("C", glass);
        TabScreen screen = openTab(3);
        // Ticks rows 0 and 1, which hold A and B; C stays unticked.
        tick(screen, 0);
        tick(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.android_merge_poweramp_playlists);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("AB");
        dialog.findViewById(R.id.okbutton).performClick();
        // The tab ends up listing only AB and C, so A and B are no longer shown after the merge.
        waitFor(() -> names(screen).equals(Arrays.asList("AB", "C")));
        // The merged playlist holds A's entries followed by B's: tide, fog, then rain.
        assertEquals(Arrays.asList(tide, fog, rain), entries(poweramp.getPlaylistIdByName(app, "AB")));
    }

    @Test
    public void tickedPlaylistsAreCopiedIntoNewMediaStorePlaylists() {
        // Glass is placed before tide so the MediaStore copy must keep the playlist order, not the
        // album or file order.
        playlist("Road", glass, tide);
        TabScreen screen = openTab(1);
        tick(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.poweramp_pamptoandroid);
        PlaylistManager mediaStore = new PlaylistManager();
        MediaStoreQueries tracks = new MediaStoreQueries();
        // The MediaStore playlist takes the Poweramp playlist's name and is filled in the
        // background, so the test waits until it has both members.
        waitFor(() -> members(mediaStore.getPlaylistIdByName(app, "Road")).size() == 2);
        // Members are compared as MediaStore audio ids, found for the same files by file name.
        assertEquals(Arrays.asList(tracks.getIdByFileName(app, "06 Glass City.flac"), tracks.getIdByFileName(app, "01 Morning Tide.mp3")),
                members(mediaStore.getPlaylistIdByName(app, "Road")));
    }

    private List<String> members(long mediaStorePlaylistId) {
        List<String> ids = new ArrayList<>();
        // A null cursor yields an empty list.
        try (Cursor c = new PlaylistManager().queryPlaylistMembers(app, mediaStorePlaylistId)) {
            while (c != null && c.moveToNext()) ids.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
        }
        return ids;
    }

    @Test
    public void theRowMenuDedupesReversesAndSortsAPlaylist() {
        // Rain and tide each appear twice; deduping keeps the first copy of each, leaving rain,
        // tide, fog.
        long id = playlist("Mix", rain, tide, rain, fog, tide);
        TabScreen screen = openTab(1);

        rowMenu(screen, 0, R.id.dedupe_poweramp_playlist);
        waitFor(() -> entries(id).size() == 3);
        assertEquals(Arrays.asList(rain, tide, fog), entries(id));

        rowMenu(screen, 0, R.id.reverse_playlist);
        // the reversed copy takes the name, and the tab shows it once the task has finished
        waitFor(() -> entries(poweramp.getPlaylistIdByName(app, "Mix")).equals(Arrays.asList(fog, tide, rain))
                && shown(screen, "_id").equals(Arrays.asList(Long.toString(poweramp.getPlaylistIdByName(app, "Mix")))));
        assertEquals(Arrays.asList("Mix"), names(screen));

        // by track number, descending
        rowMenu(screen, 0, R.id.sort_poweramp_criteria);
        // Position 2 of the criteria list is track number; descending over the sample numbers 05,
        // 02 and 01 orders the entries rain, fog, tide.
        sortDescending(2);
        waitFor(() -> entries(poweramp.getPlaylistIdByName(app, "Mix")).equals(Arrays.asList(rain, fog, tide)));
    }

    @Test
    public void theOptionsMenuSortsTheTickedPlaylist() {
        long p1 = playlist("P1", tide, rain);
        long p2 = playlist("P2", fog, dust);
        TabScreen screen = openTab(2);
        // Only row 1, P2, is ticked, so P1 must keep its order.
        tick(screen, 1);
        // by file name, descending
        shadowOf(screen).clickMenuItem(R.id.sort_poweramp_playlist);
        // Runs the posted work so the sort dialog exists before sortDescending takes the latest
        // dialog.
        idle();
        // Position 9 is file name; descending puts "03 Dust and Rails" before "02 Evening Fog".
        sortDescending(9);
        waitFor(() -> entries(p2).equals(Arrays.asList(dust, fog)));
        assertEquals(Arrays.asList(tide, rain), entries(p1));
    }

    @Test
    public void addingToTheQueueAppendsAfterTheHighestSort() {
        playlist("Road", dust, glass);
        // A queue row with sort 7 is inserted directly, so the appended tracks must continue from
        // 7.
        ContentValues queued = new ContentValues();
        queued.put("folder_file_id", tide);
        queued.put("sort", 7);
        app.getContentResolver().insert(queue(), queued);
        TabScreen screen = openTab(1);

        rowMenu(screen, 0, R.id.addto_poweramp_queue);
        waitFor(() -> queueRows().size() == 3 && !PowerampStandIn.sent().isEmpty());
        // The playlist's tracks follow the existing row with sorts 8 and 9, one past the current
        // highest and then in playlist order.
        assertEquals(Arrays.asList(tide + "@7", dust + "@8", glass + "@9"), queueRows());
        // Poweramp is told to reload its queue table after the rows are written.
        assertTrue(PowerampStandIn.sent().get(0).startsWith("reload data: table queue"));
    }

    @Test
    public void exportingTickedPlaylistsWritesM3uFilesAndAnEmptyTickIsTold() throws Exception {
        playlist("Road", tide, fog);
        TabScreen screen = openTab(1);
        // With nothing ticked, the export shows the nothing_ticked snackbar instead of writing
        // files.
        shadowOf(screen).clickMenuItem(R.id.poweramp_export_selected);
        idle();
        TextView message = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.nothing_ticked), message.getText().toString());

        // The export writes through a document tree, so the default m3u folder is created and a
        // persistable read and write grant is taken on its tree URI before exporting.
        java.io.File m3u = new com.weldelix.freenewplaylistmanager.methods.get_Default_Path().getDefaultPath(app, "m3u");
        m3u.mkdirs();
        app.getContentResolver().takePersistableUriPermission(host.ExternalStorageProvider.treeUri(m3u),
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        tick(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.poweramp_export_selected);
        // The file is read straight after the click, with no wait.
        List<String> lines = java.nio.file.Files.readAllLines(new java.io.File(m3u, "Road.m3u").toPath());
        // The header carries the playlist's name, and the track paths sit three lines apart
        // starting at index 3, each under the music folder's album subfolder.
        assertEquals("#EXTM3U - Road", lines.get(0));
        assertEquals(Host.musicFolder() + "/Harbor Lights/01 Morning Tide.mp3", lines.get(3));
        assertEquals(Host.musicFolder() + "/Harbor Lights/02 Evening Fog.mp3", lines.get(6));
    }

    @Test
    public void theRowMenuPlaysAPlaylistInPowerampAndDeletesIt() {
        playlist("Road", glass, tide, rain);
        playlist("Trip", fog);
        TabScreen screen = openTab(2);
        rowMenu(screen, 0, R.id.play_poweramp_playlist);
        waitFor(() -> !PowerampStandIn.playing().isEmpty());
        java.io.File music = Host.musicFolder();
        // Poweramp is sent the files' full paths in playlist order: glass, tide, then rain.
        assertEquals(Arrays.asList(music + "/Night Circuits/06 Glass City.flac", music + "/Harbor Lights/01 Morning Tide.mp3",
                music + "/Night Circuits/05 Neon Rain.flac"), PowerampStandIn.playing());

        // Deleting from the row menu removes the Poweramp playlist itself, not just the row, as
        // named shows.
        rowMenu(screen, 0, R.id.poweramp_file_delete);
        waitFor(() -> names(screen).equals(Arrays.asList("Trip")));
        assertEquals(0, named("Road"));
    }

    @Test
    public void tickedPlaylistsAreDedupedShuffledAndDeleted() {
        long a = playlist("A", rain, tide, rain, fog);
        long b = playlist("B", glass, glass, dust);
        long c = playlist("C", tide, tide);
        TabScreen screen = openTab(3);
        // A and B are ticked and C is not, so C keeps its duplicate tide.
        tick(screen, 0);
        tick(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.poweramp_dedupe);
        waitFor(() -> entries(b).size() == 2);
        assertEquals(Arrays.asList(rain, tide, fog), entries(a));
        assertEquals(Arrays.asList(glass, dust), entries(b));
        assertEquals(Arrays.asList(tide, tide), entries(c));

        // Adding tide again at position 3 gives A a duplicate, which the shuffle must keep.
        poweramp.addPlaylistEntry(app, tide, a, 3);
        tick(screen, 0);
        tick(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.poweramp_shuffle);
        // The shuffle clears the ticks when it finishes, which is used as the done signal.
        waitFor(() -> !screen.tab.hasSelection());
        // Shuffled order is random, so sorted copies compare the entries as multisets: same
        // tracks, same counts.
        assertEquals(sorted(rain, tide, fog, tide), sorted(entries(a).toArray(new String[0])));
        assertEquals(sorted(glass, dust), sorted(entries(b).toArray(new String[0])));
        assertEquals(Arrays.asList(tide, tide), entries(c));

        tick(screen, 0);
        tick(screen, 1);
        // Ticks are cleared by the shuffle, so A and B are ticked again before deleting.
        shadowOf(screen).clickMenuItem(R.id.poweramp_delete_selected_playlists);
        waitFor(() -> names(screen).equals(Arrays.asList("C")));
        assertEquals(0, named("A") + named("B"));
    }

    /**
     * Sorts a copy, so entries from different orders compare equal when they hold the same ids.
     */
    private static List<String> sorted(String... ids) {
        List<String> list = new ArrayList<>(Arrays.asList(ids));
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void tickedPlaylistsAreExportedAsCsv() throws Exception {
        playlist("Road", rain, tide);
        // Neon Rain's rating of 4 must show up in its CSV row.
        poweramp.setFileRating(app, "05 Neon Rain.flac", 4);
        // The folder with granted access comes from BrowseShareFolderTest; it is the one the CSV
        // export writes into.
        java.io.File m3u = com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.grantedM3uFolder();
        TabScreen screen = openTab(1);
        // exported twice: the second export replaces the first
        for (int i = 0; i < 2; i++) {
            // Each export clears the ticks and reloads the list, so the second round waits for row
            // 0 to be laid out again before ticking it.
            waitFor(() -> row(screen, 0) != null);
            tick(screen, 0);
            shadowOf(screen).clickMenuItem(R.id.poweramp_export_csv);
        }
        // After two exports only one file is in the folder, so the second export replaced the
        // first.
        assertEquals(Arrays.asList("Road.csv"), Arrays.asList(m3u.list()));
        List<String> lines = java.nio.file.Files.readAllLines(new java.io.File(m3u, "Road.csv").toPath());
        // Rows follow this column order, one per track in playlist order, and the size check below
        // allows no other lines.
        assertEquals("track,artist,album,duration,rating,times played,year,path", lines.get(0));
        // the path column is written as the folder followed by the title tag (as the code says)
        assertTrue(lines.get(1), lines.get(1).startsWith("Neon Rain,Static Avenue,Night Circuits,2000,4,0,2016," + Host.musicFolder() + "/Night Circuits/"));
        // Morning Tide has no Poweramp rating, so its rating column is 0.
        assertTrue(lines.get(2), lines.get(2).startsWith("Morning Tide,The Quiet Coast,Harbor Lights,3096,0,0,2019,"));
        assertEquals(3, lines.size());
    }

    /**
     * The tab loads its list in the background, so callers pass how many playlists they seeded,
     * and this waits for that many rows.
     */
    private TabScreen openTab(int playlists) {
        TabScreen screen = Robolectric.buildActivity(TabScreen.class).setup().get();
        waitFor(() -> names(screen).size() == playlists);
        return screen;
    }

    /**
     * Scans every Poweramp file for an exact file name match and returns its Poweramp file id as a
     * string.
     */
    private String fileId(String name) {
        try (Cursor c = poweramp.queryAllFiles(app)) {
            while (c.moveToNext()) {
                if (name.equals(c.getString(c.getColumnIndexOrThrow(poweramp.fileNameAlias)))) {
                    return c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias));
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    /**
     * Entries are added at positions 0, 1, 2 in argument order, and the id is read back by name.
     */
    private long playlist(String name, String... fileIds) {
        poweramp.createPlaylist(app, name);
        long id = poweramp.getPlaylistIdByName(app, name);
        for (int i = 0; i < fileIds.length; i++) poweramp.addPlaylistEntry(app, fileIds[i], id, i);
        return id;
    }

    private List<String> entries(long playlistId) {
        List<String> ids = new ArrayList<>();
        // Entries come back as file ids in playlist order; a null cursor gives an empty list.
        try (Cursor c = poweramp.queryPlaylistTracks(app, playlistId, null)) {
            while (c != null && c.moveToNext()) ids.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
        }
        return ids;
    }

    /** The tracks of the album of the given file, in track order. */
    private List<String> albumTracks(String fileId) {
        // The first loop finds the file's album id and the second lists that album's tracks, which
        // the random playlist test compares block by block.
        String albumId;
        try (Cursor c = poweramp.queryAllFiles(app)) {
            do c.moveToNext(); while (!fileId.equals(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias))));
            albumId = c.getString(c.getColumnIndexOrThrow(poweramp.albumIdAlias));
        }
        List<String> ids = new ArrayList<>();
        try (Cursor c = poweramp.queryAlbumTracks(app, albumId)) {
            while (c.moveToNext()) ids.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
        }
        return ids;
    }

    private static android.net.Uri queue() {
        // Builds the queue table URI under PowerampAPI.ROOT_URI.
        return PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("queue").build();
    }

    /** Poweramp's queue as "file id@sort", in queue order. */
    private List<String> queueRows() {
        List<String> rows = new ArrayList<>();
        // The columns are qualified by table name; the row is read by index, 0 for the file id and
        // 1 for the sort.
        try (Cursor c = app.getContentResolver().query(queue(), new String[]{"queue.folder_file_id", "queue.sort"}, null, null, null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + "@" + c.getInt(1));
        }
        return rows;
    }

    /** The playlists the tab lists, in order. */
    private static List<String> names(TabScreen screen) {
        // Reads the name column from the adapter's cursor, so it reflects what the tab last
        // loaded, not the provider.
        return shown(screen, new PowerampLibraryHelper().playlistNameAlias);
    }

    /** The column's value of each playlist the tab shows. */
    private static List<String> shown(TabScreen screen, String column) {
        RecyclerView list = screen.tab.getView().findViewById(R.id.recycler_view);
        PowerampPlaylistAdapter adapter = (PowerampPlaylistAdapter) list.getAdapter();
        List<String> values = new ArrayList<>();
        // Gives an empty list when no adapter or cursor is set yet, which lets waitFor poll before
        // the first load finishes.
        Cursor c = adapter == null ? null : adapter.getCursor();
        // Moves through the cursor until moveToPosition returns false.
        for (int i = 0; c != null && c.moveToPosition(i); i++) {
            values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    static RecyclerView.ViewHolder row(TabScreen screen, int position) {
        RecyclerView list = screen.tab.getView().findViewById(R.id.recycler_view);
        // Gives null while the row isn't laid out, so tick and rowMenu must only be used once the
        // row is shown.
        return list.findViewHolderForAdapterPosition(position);
    }

    private static void tick(TabScreen screen, int position) {
        // A long click ticks a row; idle runs the work it posts before the next step.
        row(screen, position).itemView.performLongClick();
        idle();
    }

    /** In the sort dialog that shows: descending, by the entry at position. */
    private static void sortDescending(int position) {
        Dialog sort = ShadowDialog.getLatestDialog();
        // Descending is chosen first, and the criterion click then runs the sort.
        sort.findViewById(R.id.DescButton).performClick();
        ListView criteria = sort.findViewById(R.id.listview);
        // The item view is built from the criteria adapter for the given position, since
        // performItemClick needs a view.
        criteria.performItemClick(criteria.getAdapter().getView(position, null, criteria), position, position);
    }

    /** The row's dot menu, then the item of the context menu it opens. */
    static void rowMenu(TabScreen screen, int position, int itemId) {
        // The dot menu opens a context menu dialog; idle lets it show before it is read.
        row(screen, position).itemView.findViewById(R.id.dot_menu).performClick();
        idle();
        // The dialog's menu ListView is found by searching its decor view.
        ListView menu = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by menu item id, not by position, and the first match is clicked.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        // No matching item fails the test.
        throw new AssertionError("no context menu item " + itemId);
    }

    /**
     * Depth-first search returning the first ListView found, or null when the tree holds none.
     */
    static ListView list(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = list(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
