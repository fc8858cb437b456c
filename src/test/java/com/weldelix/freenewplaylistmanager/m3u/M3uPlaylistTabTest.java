/*
 * Tests the M3U playlist tab fragment inside a bare activity that implements its callback and
 * keeps the bundle passed to showDetail2. setUp writes two ordinary playlists, an smb_ playlist
 * and a text file into the granted m3u folder; the tab lists only the two ordinary ones. showTab
 * adds the fragment to the activity's first content view and lays the list out at 480x1600. The
 * tests then use row clicks, context and options menu items, the add button and dialogs, and check
 * the rows, the files left on disk, the started intents and the opened bundle.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ExternalStorageProvider;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class M3uPlaylistTabTest {

    /** The main screen's part for the M3U tab: it hosts the fragment and is told which playlist to open. */
    public static class MainScreen extends AppCompatActivity implements M3uPlaylistFragment.PlaylistCallback {
        /**
         * Stays null until the fragment asks for a playlist to be shown; the tests read its
         * "m3uPlaylistName" and "fullpath" keys.
         */
        Bundle opened;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout pane = new FrameLayout(this);
            // A generated id gives the fragment transaction in showTab a container id to add the
            // tab to.
            pane.setId(View.generateViewId());
            setContentView(pane);
        }

        @Override
        public void onDataLoaded() {
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void showDetail2(Bundle args) {
            opened = args;
        }
    }

    /** The main screen on a tablet: a detail pane beside the tab. */
    public static class TwoPaneScreen extends MainScreen {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout detail = new FrameLayout(this);
            // The detail pane with the app's detailContainer id is added after the tab pane, so
            // content child 0 is still the tab pane that showTab uses.
            detail.setId(R.id.detailContainer);
            ((android.view.ViewGroup) findViewById(android.R.id.content)).addView(detail);
        }
    }

    private Application app;
    private File m3uFolder;
    private MainScreen screen;
    private M3uPlaylistFragment tab;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, null, false);
        m3uFolder = new get_Default_Path().getDefaultPath(app, "m3u");
        m3uFolder.mkdirs();
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(m3uFolder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Two paths, each preceded by an #EXTINF line, so the row should read 2 Tracks.
        write("Road.m3u", "#EXTM3U\n#EXTINF:4,a\n/Music/a.mp3\n#EXTINF:4,b\n/Music/b.mp3\n");
        write("evening.m3u8", "\uFEFF#EXTM3U - evening\n/Music/c.flac\n");
        // The smb_ file and the text file never appear in the tab's rows.
        write("smb_Share.m3u", "//nas/music/a.mp3\r\n");
        write("notes.txt", "x\n");
    }

    /** Shows the tab as the main screen's pager does once the tab is selected. */
    private void showTab() {
        showTab(MainScreen.class);
    }

    private void showTab(Class<? extends MainScreen> host) {
        screen = Robolectric.buildActivity(host).setup().get();
        tab = new M3uPlaylistFragment();
        // The first child of the content view is the pane that MainScreen.onCreate created.
        View pane = ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // commitNow runs the transaction at once, so the fragment's RecyclerView exists for the
        // lookup below.
        screen.getSupportFragmentManager().beginTransaction().add(pane.getId(), tab).commitNow();
        tab.setUserVisibleHint(true);
        list = screen.findViewById(R.id.recycler_view);
        layout();
    }

    private void layout() {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Each row is read as "title / tracks" text, so one comparison checks both the name
            // and the count.
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " / " + ((TextView) row.findViewById(R.id.tracks)).getText());
        }
        return rows;
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsTheM3uFilesWithTheirEntriesAndOpensTheTappedOne() {
        showTab();
        // "evening.m3u8" comes before "Road.m3u", although 'R' has a lower char code than 'e', so
        // the order is not plain char order. Header and #EXTINF lines are not counted as tracks.
        assertEquals(Arrays.asList("evening.m3u8 / 1 Tracks", "Road.m3u / 2 Tracks"), rows());

        // Row 1 is Road.m3u, and the host receives its name together with the folder path.
        row(1).performClick();
        assertEquals("Road.m3u", screen.opened.getString("m3uPlaylistName"));
        assertEquals(m3uFolder.getPath(), screen.opened.getString("fullpath"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w720dp-h1280dp") // a tablet: room for several tiles
    public void gridAndListButtonsSwitchTheLayoutAndAnM3u8WithBomCountsEveryPath() throws Exception {
        // as a PC tool writes it: a BOM, then paths only
        write("pc.m3u8", "\uFEFF/Music/a.mp3\r\n/Music/b.mp3\r\n/Music/c.flac\r\n");
        showTab();
        screen.findViewById(R.id.menu_grid).performClick();
        layout();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList("evening.m3u8 / 1 Tracks", "pc.m3u8 / 3 Tracks", "Road.m3u / 2 Tracks"), rows());

        screen.findViewById(R.id.menu_list).performClick();
        layout();
        // The list layout keeps a GridLayoutManager, just with a span count of 1.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("list", new com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity().getM3uPlaylistLayout(app));
    }

    @Test
    public void deleteInTheRowMenuDeletesThatPlaylistOnly() {
        showTab();
        // Row 0 is ticked, but the long press is on row 1; context item 20 then deletes only the
        // pressed row and ignores the tick.
        row(0).findViewById(R.id.checkBox1).performClick();
        row(1).performLongClick();
        tab.onContextItemSelected(new RoboMenuItem(20));
        layout();

        assertFalse(new File(m3uFolder, "Road.m3u").exists());
        assertTrue(new File(m3uFolder, "evening.m3u8").exists());
        assertEquals(Arrays.asList("evening.m3u8 / 1 Tracks"), rows());
    }

    @Test
    public void theMenuDeletesTheTickedPlaylistsThenAllAfterAsking() throws Exception {
        write("Trip.m3u", "/Music/a.mp3\n");
        showTab();
        // With nothing ticked this menu item removes nothing, so evening, Road and Trip are still
        // listed.
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.delete_playlist));
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 1 in sorted order is Road.m3u, the only playlist the second call deletes.
        row(1).findViewById(R.id.checkBox1).performClick();
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.delete_playlist));
        layout();
        assertFalse(new File(m3uFolder, "Road.m3u").exists());
        assertEquals(Arrays.asList("evening.m3u8 / 1 Tracks", "Trip.m3u / 1 Tracks"), rows());

        tab.onOptionsItemSelected(new RoboMenuItem(R.id.m3u_delete_playlists));
        // Deleting all playlists needs the confirmation dialog; after it every listed playlist is
        // gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        layout();
        assertEquals(0, list.getAdapter().getItemCount());
        // The text file and the smb_ playlist are never listed, so they survive; the TreeSet sorts
        // the names because File.list gives no fixed order.
        assertEquals(Arrays.asList("notes.txt", "smb_Share.m3u"), Arrays.asList(new java.util.TreeSet<>(Arrays.asList(m3uFolder.list())).toArray()));
    }

    @Test
    public void playInTheRowMenuAsksAPlayerForThePlaylist() {
        // A music player that plays from a search.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.Play";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH), player);
        showTab();
        row(1).performLongClick();
        // Context item 30 on row 1 sends Road.m3u as both the playlist extra and the search query.
        tab.onContextItemSelected(new RoboMenuItem(30));

        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, play.getAction());
        assertEquals(MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE, play.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS));
        assertEquals("Road.m3u", play.getStringExtra(MediaStore.EXTRA_MEDIA_PLAYLIST));
        assertEquals("Road.m3u", play.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void dedupeKeepsTheFirstOfRepeatedPathsInTheTickedPlaylist() throws Exception {
        // /Music/a.mp3 appears twice, giving seven lines in all.
        write("Road.m3u", "#EXTM3U\n#EXTINF:4,a\n/Music/a.mp3\n#EXTINF:4,b\n/Music/b.mp3\n#EXTINF:4,a\n/Music/a.mp3\n");
        showTab();
        row(1).findViewById(R.id.checkBox1).performClick();
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.smb_dedupe));
        File road = new File(m3uFolder, "Road.m3u");
        // The rewrite is not done when the menu call returns, so the test polls until the file has
        // 6 lines.
        waitFor(() -> lines(road).size() == 6);

        // Only the repeated path line is removed; its preceding #EXTINF line stays as the last
        // line.
        assertEquals(Arrays.asList("#EXTM3U", "#EXTINF:4,a", "/Music/a.mp3", "#EXTINF:4,b", "/Music/b.mp3", "#EXTINF:4,a"),
                lines(road));
    }

    @Test
    public void newPlaylistPromptOffersTheNextNumberAfterTheLastName() throws Exception {
        write("Road 9.m3u", "/Music/a.mp3\n");
        showTab();
        screen.findViewById(R.id.fab).performClick();

        // From "Road 9" the prompt offers "Road 10", so the trailing number is incremented as a
        // number (9 + 1 = 10) and not as text.
        assertEquals("Road 10", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).getText().toString());
    }

    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return new ArrayList<>();
        }
    }

    @Test
    public void newRandomPlaylistHoldsTheSetNumberOfTracksAndOpensInTheDetailPane() throws Exception {
        // The random track count is read from the app's named preferences file, not from the
        // default preferences.
        app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.qmaxno_tracks), "3").commit();
        showTab(TwoPaneScreen.class);
        screen.findViewById(R.id.fab).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editText)).setText("Random");
        prompt.findViewById(R.id.okbutton).performClick();
        File playlist = new File(m3uFolder, "Random.m3u");
        // The 3 here is the number of listed playlists (evening, Random, Road), not the number of
        // tracks.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        layout();

        List<String> paths = new ArrayList<>();
        for (String line : Files.readAllLines(playlist.toPath(), StandardCharsets.UTF_8)) {
            // Lines starting with # are skipped, so only the track paths are counted.
            if (!line.startsWith("#")) paths.add(line);
        }
        assertEquals(3, paths.size());
        for (String path : paths) assertTrue(path, path.startsWith(Host.musicFolder().getPath() + "/"));
        // Random.m3u sorts between evening.m3u8 and Road.m3u, so its row is at index 1.
        assertEquals("Random.m3u / 3 Tracks", rows().get(1));
        // Even with the detail pane present, the new playlist reaches the host through
        // showDetail2.
        assertEquals("Random.m3u", screen.opened.getString("m3uPlaylistName"));
        assertEquals(m3uFolder.getPath(), screen.opened.getString("fullpath"));
    }

    @Test
    public void newRandomPlaylistInAlbumModeHoldsWholeAlbums() throws Exception {
        app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.selected_random_option), app.getString(R.string.album_mode))
                .putString(app.getString(R.string.qmaxno_albums), "1").commit();
        showTab();
        screen.findViewById(R.id.fab).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editText)).setText("Albums");
        prompt.findViewById(R.id.okbutton).performClick();
        // Again the 3 counts listed playlists; the new file's contents are checked below.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        List<String> paths = new ArrayList<>();
        for (String line : lines(new File(m3uFolder, "Albums.m3u"))) {
            if (!line.startsWith("#")) paths.add(line);
        }
        File album = new File(paths.get(0)).getParentFile();
        List<String> tracks = new ArrayList<>();
        // The album folder's files sorted by name must equal the playlist's paths: one whole
        // album, in file-name order, with nothing else.
        for (String name : new java.util.TreeSet<>(Arrays.asList(album.list()))) tracks.add(new File(album, name).getPath());
        assertEquals(tracks, paths);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(m3uFolder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
