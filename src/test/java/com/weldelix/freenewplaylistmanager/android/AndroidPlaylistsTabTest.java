/*
 * Drives the Android playlists tab of the main screen against the media store that Host.install
 * sets up. Each test makes playlists directly through PlaylistManager, opens the tab, acts through
 * row clicks, row and options menus and dialogs, and then reads the media store again to check
 * members, play orders and exported or copied files. Work the tab does in the background is
 * awaited with waitFor, and the RecyclerView is laid out by hand after each change so its rows
 * exist to be read and clicked.
 */
package com.weldelix.freenewplaylistmanager.android;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.folders.browseLocalFoldersActivity;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import host.ExternalStorageProvider;
import host.Host;

/** The Android playlists tab of the main screen, driven through its own list, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPlaylistsTabTest {

    private Application app;
    private final PlaylistManager playlists = new PlaylistManager();
    /**
     * Media store ids of every audio track, in _ID order; tests refer to tracks by their index
     * into this list.
     */
    private List<String> tracks;
    private PlaylistMainActivity main;
    private PlaylistFragment tab;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, null, false);
        tracks = new ArrayList<>();
        // Sorting by _ID keeps each track's index the same from test to test.
        try (Cursor songs = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Audio.Media._ID)) {
            while (songs.moveToNext()) tracks.add(songs.getString(songs.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
        }
    }

    /** Makes a playlist holding the given tracks (indexes into the device's tracks), in that order. */
    private long playlist(String name, int... members) {
        playlists.createPlaylist(app, name);
        // The id is fetched by name, so the helper expects one playlist per name.
        long id = playlists.lookupPlaylistId(app, name);
        for (int i = 0; i < members.length; i++) {
            // Play orders are written from 1, so members 0 and 1 get orders 1 and 2; the shuffle
            // and sort tests rely on seeing them renumbered from 0.
            playlists.insertPlaylistMember(app, tracks.get(members[i]), id, i + 1, new MediaUris().playlistMembersUri(id));
        }
        return id;
    }

    private List<String> members(String name) {
        List<String> ids = new ArrayList<>();
        long id = playlists.lookupPlaylistId(app, name);
        // An id of 0 is treated as no playlist, so null here means the playlist is gone, which the
        // delete and merge tests check.
        if (id == 0) return null;
        try (Cursor cursor = playlists.queryPlaylistMembers(app, id)) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
            }
        }
        return ids;
    }

    private void openTab() {
        main = MainScreenTest.start(true);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Picks the PlaylistFragment among the main screen's fragments; if there are several,
            // the last one listed wins.
            if (fragment instanceof PlaylistFragment) tab = (PlaylistFragment) fragment;
        }
        list = tab.getView().findViewById(R.id.recycler_view);
        layout();
    }

    private void layout() {
        // Idling first lets pending adapter updates apply before the layout pass.
        idle();
        // Measuring and laying out at a fixed 480 by 1600 px makes the RecyclerView bind view
        // holders for its visible rows, which row() reads; a row below that height would have no
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tick(String name) {
        // Ticks a row by its position in the list as currently shown, so the list must have been
        // laid out since it last changed.
        row(rows().indexOf(name)).findViewById(R.id.checkBox1).performClick();
    }

    /** Answers the name dialog the screen shows. */
    private void answer(String name) {
        // Takes the most recently shown dialog, so this must be called right after the action that
        // opens the name dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.okbutton).performClick();
    }

    private void refresh() {
        // Calling onResume directly makes the tab reload its playlists, as when the screen comes
        // back to the front.
        tab.onResume();
        layout();
    }

    @Test
    public void newPlaylistButtonMakesARandomPlaylistOfTheSetSize() throws Exception {
        // qmaxno_tracks is stored as a string and sets the size of a random playlist, here 3.
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit()
                .putString(app.getString(R.string.qmaxno_tracks), "3").commit();
        openTab();
        tab.getView().findViewById(R.id.fab).performClick();
        answer("Random");
        // members returns null until the playlist exists, so the null check comes first.
        waitFor(() -> members("Random") != null && members("Random").size() == 3);
        layout();

        assertEquals(Arrays.asList("Random"), rows());
        // The test checks only that the members are among the device's tracks, because the tracks
        // picked are random.
        assertTrue(tracks.containsAll(members("Random")));
    }

    @Test
    public void renameInTheRowMenuRenamesThatPlaylist() {
        playlist("Road", 0, 1);
        playlist("Sea", 2);
        openTab();
        row(rows().indexOf("Sea")).findViewById(R.id.dot_menu).performClick();
        tab.onContextItemSelected(new RoboMenuItem(R.id.RenamePlaylist));
        answer("Ocean");
        layout();

        // Rows are listed in name order here, so the renamed Ocean comes before Road and keeps
        // Sea's single track.
        assertEquals(Arrays.asList("Ocean", "Road"), rows());
        assertEquals(Arrays.asList(tracks.get(2)), members("Ocean"));
    }

    @Test
    public void mergeOfTheTickedMakesOnePlaylistAndDeletesTheSources() throws Exception {
        playlist("Road", 0, 1);
        playlist("Sea", 2);
        playlist("Kept", 3);
        openTab();
        tick("Road");
        tick("Sea");
        shadowOf(main).clickMenuItem(R.id.android_merge_playlists);
        answer("Both");
        // The test waits for Sea's deletion as the sign that the background merge has finished.
        waitFor(() -> members("Sea") == null);
        refresh();

        // Members follow the order of the ticked playlists, Road's two then Sea's one, and Kept,
        // which was not ticked, survives.
        assertEquals(Arrays.asList(tracks.get(0), tracks.get(1), tracks.get(2)), members("Both"));
        assertEquals(Arrays.asList("Both", "Kept"), rows());
    }

    @Test
    public void dedupeKeepsTheFirstOfEachTrack() throws Exception {
        // The orders 0, 1, 0, 2, 1, 0 hold three distinct tracks, and keeping each one's first
        // occurrence gives 0, 1, 2.
        playlist("Twice", 0, 1, 0, 2, 1, 0);
        openTab();
        tick("Twice");
        shadowOf(main).clickMenuItem(R.id.android_dedupe);
        waitFor(() -> members("Twice").size() == 3);

        assertEquals(Arrays.asList(tracks.get(0), tracks.get(1), tracks.get(2)), members("Twice"));
    }

    @Test
    public void deleteTickedDeletesOnlyThose() {
        playlist("Road", 0);
        playlist("Sea", 1);
        playlist("Kept", 2);
        openTab();
        tick("Road");
        tick("Kept");
        // No confirmation dialog is answered, so the delete runs straight from the menu click.
        shadowOf(main).clickMenuItem(R.id.android_delete_selected_playlists);
        layout();

        assertEquals(Arrays.asList("Sea"), rows());
        assertEquals(null, members("Road"));
    }

    /** The track paths an exported M3U file lists. */
    private static List<String> entries(File m3u) throws Exception {
        List<String> paths = new ArrayList<>();
        for (String line : Files.readAllLines(m3u.toPath(), StandardCharsets.UTF_8)) {
            // Comment lines such as #EXTM3U and blank lines are skipped, and only file names are
            // compared, so the test does not depend on the folder part the export writes.
            if (!line.startsWith("#") && !line.isEmpty()) paths.add(new File(line).getName());
        }
        return paths;
    }

    private String fileName(int track) {
        try (Cursor song = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media._ID + "=?", new String[]{tracks.get(track)}, null)) {
            song.moveToFirst();
            // Reads the DATA column, the track's file path, to get the name the export should
            // list.
            return new File(song.getString(song.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))).getName();
        }
    }

    @Test
    public void exportOfTheTickedWritesEachPlaylistWithItsOwnTracks() throws Exception {
        File m3uFolder = new get_Default_Path().getDefaultPath(app, "m3u");
        m3uFolder.mkdirs();
        // A read-write grant on the m3u folder lets the export write without asking for a folder.
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(m3uFolder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        playlist("Road", 0, 1);
        playlist("Sea", 2);
        openTab();
        tick("Road");
        tick("Sea");
        shadowOf(main).clickMenuItem(R.id.android_export_selected);
        File road = new File(m3uFolder, "Road.m3u");
        File sea = new File(m3uFolder, "Sea.m3u");
        // A file can exist before the export has finished writing it, so a second wait follows
        // until Sea.m3u holds its single entry; an exception while reading counts as not ready
        // yet.
        waitFor(() -> road.exists() && sea.exists() && !tab.isTaskRunning());
        waitFor(() -> {
            try {
                return entries(sea).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        assertEquals(Arrays.asList(fileName(0), fileName(1)), entries(road));
        assertEquals(Arrays.asList(fileName(2)), entries(sea));
        // the list takes new data again once the export is done
        playlist("Later", 3);
        refresh();
        assertEquals(Arrays.asList("Later", "Road", "Sea"), rows());
    }

    @Test
    public void exportWithoutAGrantAsksForTheFolderAndExportsOnceTheDialogsOkIsPressed() throws Exception {
        File m3uFolder = new get_Default_Path().getDefaultPath(app, "m3u");
        m3uFolder.mkdirs();
        playlist("Road", 0, 1);
        openTab();
        tick("Road");
        shadowOf(main).clickMenuItem(R.id.android_export_selected);
        idle();
        // Without a grant, the export shows the dialog tagged ACTION_CODE instead of writing.
        DialogFragment ask = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ACTION_CODE");
        // This dialog's cancel button is the one that opens the tree picker, as the next assertion
        // checks.
        ask.getView().findViewById(R.id.cancelbutton).performClick();
        Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .setData(ExternalStorageProvider.treeUri(m3uFolder))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        idle();
        File road = new File(m3uFolder, "Road.m3u");
        // Taking the grant alone does not export; the file appears only after the dialog's OK is
        // pressed.
        assertTrue(!road.exists());

        ask.getView().findViewById(R.id.okbutton).performClick();
        waitFor(() -> road.exists() && !tab.isTaskRunning());
        waitFor(() -> {
            try {
                return entries(road).size() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(Arrays.asList(fileName(0), fileName(1)), entries(road));
    }

    @Test
    public void copyToAFolderCopiesTheTracks() throws Exception {
        playlist("Road", 0, 1);
        File copies = new File(Host.musicFolder(), "Copies");
        copies.mkdirs();
        openTab();
        row(rows().indexOf("Road")).findViewById(R.id.dot_menu).performClick();
        tab.onContextItemSelected(new RoboMenuItem(R.id.Playlist2folder));
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        // the folder browser answers with the folder the user long-pressed
        Intent browse = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(browseLocalFoldersActivity.class.getName(), browse.getComponent().getClassName());
        // Request code 5 with a selectedpath extra is the reply the tab handles from the folder
        // browser, delivered straight to the fragment.
        tab.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("selectedpath", copies.getPath()));
        idle();

        // The copy counts as done once both file names exist in Copies; the originals are not
        // checked.
        waitFor(() -> new File(copies, fileName(0)).exists() && new File(copies, fileName(1)).exists());
    }
    @Test
    public void rowMenuPlaysThatPlaylistAndDeletesIt() {
        playlist("Road", 0);
        playlist("Sea", 1);
        openTab();
        row(rows().indexOf("Sea")).findViewById(R.id.dot_menu).performClick();
        tab.onContextItemSelected(new RoboMenuItem(R.id.PlayPlaylist));
        // Playing starts a play-from-search intent whose query is the playlist's name.
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, play.getAction());
        assertEquals("Sea", play.getStringExtra(SearchManager.QUERY));

        layout();
        row(rows().indexOf("Road")).findViewById(R.id.dot_menu).performClick();
        // Deleting from the row menu needs no confirmation here; the next layout shows Road gone.
        tab.onContextItemSelected(new RoboMenuItem(R.id.File_delete));
        layout();
        assertEquals(Arrays.asList("Sea"), rows());
        assertEquals(null, members("Road"));
    }

    @Test
    public void deleteAllRemovesEveryPlaylistOnceConfirmed() {
        playlist("Road", 0);
        playlist("Sea", 1);
        openTab();
        shadowOf(main).clickMenuItem(R.id.android_delete_playlists);
        // Delete all goes through a confirmation dialog, and the test presses its OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        assertEquals(null, members("Road"));
        assertEquals(null, members("Sea"));
        // a playlist made later shows in the emptied list
        playlist("Later", 2);
        refresh();
        // The list must not stay emptied: a playlist made afterwards shows on refresh.
        assertEquals(Arrays.asList("Later"), rows());
    }

    /** The playlist's play orders, in the order its members are listed. */
    private List<Integer> playOrders(String name) {
        List<Integer> orders = new ArrayList<>();
        // Play orders are read in the cursor's order, the same order members() sees, since both
        // use queryPlaylistMembers.
        try (Cursor cursor = playlists.queryPlaylistMembers(app, playlists.lookupPlaylistId(app, name))) {
            while (cursor.moveToNext()) {
                orders.add(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.PLAY_ORDER)));
            }
        }
        return orders;
    }

    @Test
    public void rowMenuSortRewritesThePlayOrderByTheChosenCriterion() {
        playlist("Road", 0, 1, 2, 3);
        openTab();
        row(rows().indexOf("Road")).findViewById(R.id.dot_menu).performClick();
        tab.onContextItemSelected(new RoboMenuItem(R.id.Sort_criteria));
        idle();
        // title, descending, in the sort dialog
        Dialog sort = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("sortby")).getDialog();
        // DescButton sets descending, and clicking row 1 of the criteria list chooses the
        // criterion and starts the sort.
        sort.findViewById(R.id.DescButton).performClick();
        ListView criteria = sort.findViewById(R.id.listview);
        criteria.performItemClick(criteria.getAdapter().getView(1, null, criteria), 1, 1);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) titles.add(new MediaStoreQueries().getTitleById(app, tracks.get(i)));
        List<String> expected = new ArrayList<>(tracks.subList(0, 4));
        // The expected order is the four tracks sorted by title, comparing b against a for
        // descending order and ignoring case.
        expected.sort((a, b) -> titles.get(tracks.indexOf(b)).compareToIgnoreCase(titles.get(tracks.indexOf(a))));
        waitFor(() -> expected.equals(members("Road")));

        // Sorting rewrites the play orders from 0, unlike the 1-based orders playlist() wrote.
        assertEquals(Arrays.asList(0, 1, 2, 3), playOrders("Road"));
    }

    @Test
    public void shuffleRenumbersEachTickedPlaylistKeepingItsTracks() {
        playlist("Road", 0, 1, 2);
        playlist("Sea", 3, 4);
        playlist("Kept", 0, 4);
        openTab();
        tick("Road");
        tick("Sea");
        shadowOf(main).clickMenuItem(R.id.android_shuffle);
        // the playlists were made with play orders from 1; a shuffle writes them from 0
        waitFor(() -> playOrders("Road").equals(Arrays.asList(0, 1, 2)) && playOrders("Sea").equals(Arrays.asList(0, 1)));

        // Shuffling may reorder the tracks, so only the sets of tracks are compared.
        assertEquals(new HashSet<>(tracks.subList(0, 3)), new HashSet<>(members("Road")));
        assertEquals(new HashSet<>(tracks.subList(3, 5)), new HashSet<>(members("Sea")));
        // Kept was not ticked, so its 1-based play orders stay as they were.
        assertEquals(Arrays.asList(1, 2), playOrders("Kept"));
    }

    @Test
    public void moveToAFolderLeavesTheTracksOnlyThere() throws Exception {
        playlist("Road", 0, 1);
        File moved = new File(Host.musicFolder(), "Moved");
        moved.mkdirs();
        // deleting goes through the music folder's grant
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(Host.musicFolder()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The original paths are taken before the move so their absence can be checked afterwards.
        File first = new File(new MediaStoreQueries().getFilePathById(app, tracks.get(0)));
        File second = new File(new MediaStoreQueries().getFilePathById(app, tracks.get(1)));
        openTab();
        row(rows().indexOf("Road")).findViewById(R.id.dot_menu).performClick();
        tab.onContextItemSelected(new RoboMenuItem(R.id.Playlist2folder));
        Dialog choice = ShadowDialog.getLatestDialog();
        // Unlike the copy test, moveButton is clicked before OK, which makes the tab move the
        // tracks instead of copying them.
        choice.findViewById(R.id.moveButton).performClick();
        choice.findViewById(R.id.okbutton).performClick();
        tab.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("selectedpath", moved.getPath()));

        // The move counts as done once both originals are gone; the lines below then check that
        // both names are present in Moved.
        waitFor(() -> !first.exists() && !second.exists());
        assertTrue(new File(moved, first.getName()).isFile());
        assertTrue(new File(moved, second.getName()).isFile());
    }
}
