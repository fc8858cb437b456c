/*
 * Drives the SMB playlist tab under Robolectric through a small host activity, checking that the
 * tab lists only the smb_ playlists of the granted m3u folder and acts on the rows ticked by long
 * click. Each test starts from the three files setUp writes. It opens the tab with openTab, ticks
 * rows, fires the host's menu items through the activity shadow, then checks the files on disk and
 * the rows shown. The helpers names, longClick, text and write read the list and read or rewrite
 * the folder, and the tests idle the main looper after acting so the tab's work has run before the
 * asserts.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.grantedM3uFolder;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.read;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.smb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest;
import com.weldelix.freenewplaylistmanager.folders.browseShareFolderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** The SMB tab: the smb_ playlists of the m3u folder, and what it does with the ticked ones. */
@RunWith(RobolectricTestRunner.class)
public class SmbPlaylistFragmentTest {

    /** The tab's host, as the main screen holds it: the SMB tab's menu, and where a picked playlist goes. */
    public static class PlaylistsScreen extends AppCompatActivity implements SmbPlaylistFragment.PanelCallbacks {
        /**
         * Kept so the tests can reach the fragment's own view, such as the list button that
         * openTab clicks.
         */
        SmbPlaylistFragment tab;
        /**
         * Set only by onPlaylistSelected, so it stays null until a row is tapped; the tests read
         * its smbPlaylistName and fullpath keys.
         */
        Bundle selected;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // The container needs this id because the fragment transaction below adds the tab into
            // R.id.container.
            container.setId(R.id.container);
            setContentView(container);
            tab = new SmbPlaylistFragment();
            // commitNow runs the transaction at once instead of posting it, so the tab is attached
            // before onCreate returns and the field is usable straight after setup.
            getSupportFragmentManager().beginTransaction().add(R.id.container, tab).commitNow();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // This is the menu the tests click through shadowOf(screen).clickMenuItem, so the
            // tab's item ids must be in smb_menu for those clicks to reach it.
            getMenuInflater().inflate(R.menu.smb_menu, menu);
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public void onPlaylistSelected(Bundle b) {
            selected = b;
        }

        /**
         * Left empty because no test checks these callbacks.
         */
        @Override
        public void onDataLoaded() {
        }

        @Override
        public void showProgress() {
        }
    }

    /**
     * Fetched again for each test; every file the tests write, read or expect to vanish lives
     * here.
     */
    private File m3uFolder;

    @Before
    public void setUp() throws IOException {
        // Installed at the start of each test, before the folder is fetched or any file is
        // written.
        Host.install(RuntimeEnvironment.getApplication(), null, false);
        m3uFolder = grantedM3uFolder();
        // Two smb_ playlists and one plain Road.m3u, all with CRLF line ends; the plain file shows
        // the tab lists only smb_ files and that deleting them all leaves it in place.
        write("smb_Road.m3u", "../Harbor Lights/01 Morning Tide.mp3\r\n../Night Circuits/05 Neon Rain.flac\r\n");
        write("smb_Evening.m3u", "../Harbor Lights/02 Evening Fog.mp3\r\n");
        write("Road.m3u", "/Music/a.mp3\r\n");
    }

    @Test
    public void aTickedPlaylistIsCopiedToThePlaylistFolderChosenInTheShareBrowser() throws IOException {
        // The user picks a folder of the share as the playlist folder
        String folder = "lists" + System.nanoTime() + "/";
        smb(folder).mkdir();
        browseShareFolderActivity browser = BrowseShareFolderTest.openConfigured();
        BrowseShareFolderTest.tick(browser, folder);
        shadowOf(browser).clickMenuItem(R.id.set_playlist_default_folder);
        idle();

        PlaylistsScreen screen = openTab();
        // Rows come in name order, so position 0 is smb_Evening and position 1 is smb_Road.
        assertEquals(Arrays.asList("smb_Evening.m3u", "smb_Road.m3u"), names(screen));
        longClick(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.copyToShare);
        // Polls until the copy on the share matches the local file byte for byte, because the copy
        // has not finished when the menu click returns.
        waitFor(() -> Arrays.equals(read(new File(m3uFolder, "smb_Road.m3u")), read(smb(folder + "smb_Road.m3u"))));
        assertEquals(Arrays.asList("smb_Road.m3u"), Arrays.asList(smb(folder).list()));
        smb(folder).delete();
    }

    @Test
    public void dedupeKeepsTheFirstOfEachLineOfTheTickedPlaylistsOnly() throws IOException {
        write("smb_Road.m3u", "../a.mp3\r\n../b.mp3\r\n../a.mp3\r\n../c.mp3\r\n../b.mp3\r\n");
        write("smb_Evening.m3u", "../a.mp3\r\n../a.mp3\r\n");
        PlaylistsScreen screen = openTab();
        longClick(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.smb_dedupe);
        // Trace: a, b, a, c, b keeps the first a, b and c, giving a, b, c; the rewritten file uses
        // LF line ends where the input used CRLF.
        waitFor(() -> text("smb_Road.m3u").equals("../a.mp3\n../b.mp3\n../c.mp3\n"));
        assertEquals("../a.mp3\r\n../a.mp3\r\n", text("smb_Evening.m3u"));
    }

    @Test
    public void deleteRemovesTheTickedPlaylistsAndTappingOneOpensIt() {
        PlaylistsScreen screen = openTab();
        // Position 0 is smb_Evening, the one deleted.
        longClick(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.delete_playlists);
        idle();
        assertFalse(new File(m3uFolder, "smb_Evening.m3u").exists());
        assertEquals(Arrays.asList("smb_Road.m3u"), names(screen));

        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // After the delete only smb_Road is left, at position 0; tapping it reaches the host's
        // onPlaylistSelected.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("smb_Road.m3u", screen.selected.getString("smbPlaylistName"));
        // Both sides go through File.getPath so a different spelling of the same folder path, such
        // as a trailing separator, does not fail the check.
        assertEquals(m3uFolder.getPath(), new File(screen.selected.getString("fullpath")).getPath());
    }

    @Test
    public void deleteAllAsksFirstAndLeavesTheTickedPlaylistsAloneUntilConfirmed() throws IOException {
        // Duplicate lines give the cancel step content that any change would alter, so it is clear
        // nothing was touched.
        write("smb_Road.m3u", "../a.mp3\r\n../a.mp3\r\n");
        PlaylistsScreen screen = openTab();
        longClick(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.smb_delete_playlists);
        // Cancel first: the file must keep its duplicates and CRLF line ends.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbutton).performClick();
        idle();
        assertEquals("../a.mp3\r\n../a.mp3\r\n", text("smb_Road.m3u"));

        shadowOf(screen).clickMenuItem(R.id.smb_delete_playlists);
        // After confirming, the folder holds only Road.m3u: both smb_ playlists are gone, not only
        // the ticked one, while the file without the prefix stays.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        idle();
        assertEquals(Arrays.asList("Road.m3u"), Arrays.asList(m3uFolder.list()));
        assertEquals(0, names(screen).size());
    }

    private PlaylistsScreen openTab() {
        // setup takes the host through create, start and resume, so the tab's view exists when the
        // button is clicked.
        PlaylistsScreen screen = Robolectric.buildActivity(PlaylistsScreen.class).setup().get();
        // The list button loads the list the first time
        screen.tab.getView().findViewById(R.id.menu_list).performClick();
        idle();
        return screen;
    }

    private static List<String> names(PlaylistsScreen screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        // Only attached child views are read, so this returns the rows laid out on screen, not the
        // adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private static void longClick(PlaylistsScreen screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out; the tests
        // only use positions 0 and 1.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
    }

    private String text(String name) {
        // Decoded as UTF-8 with the CR characters kept, so the asserts can tell CRLF line ends
        // from LF.
        return new String(read(new File(m3uFolder, name)), StandardCharsets.UTF_8);
    }

    private void write(String name, String text) throws IOException {
        // Files.write with no options creates or truncates, so tests can replace the content setUp
        // wrote.
        Files.write(new File(m3uFolder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
