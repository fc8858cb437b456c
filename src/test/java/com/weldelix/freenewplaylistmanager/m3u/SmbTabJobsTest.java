/*
 * More SMB tab tests, reusing the PlaylistsScreen host from SmbPlaylistFragmentTest and writing
 * the same two smb_ playlists in setUp. They cover the grid layout with its track counts and its
 * choice kept for a new activity, the per-row dot menu's delete, the refusal to copy when no share
 * playlist folder is set, and the path from the main activity's pager through a row tap to the
 * details activity built from the intent that tap started. Where the list fills later, the tests
 * wait with waitFor; after each click they idle the main looper.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.grantedM3uFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.android.MainScreenTest;
import com.weldelix.freenewplaylistmanager.android.PlaylistMainActivity;
import com.weldelix.freenewplaylistmanager.m3u.SmbPlaylistFragmentTest.PlaylistsScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import host.Host;

/** More of the SMB tab's jobs: the grid, the row menu, copying with no playlist folder, opening from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SmbTabJobsTest {

    /**
     * Kept for resource strings used in expected texts.
     */
    private Application app;
    private File m3uFolder;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, null, false);
        m3uFolder = grantedM3uFolder();
        // smb_Road has two entries and smb_Evening one; these counts are what the grid's track
        // label and the details list are checked against.
        Files.write(new File(m3uFolder, "smb_Road.m3u").toPath(),
                "../Harbor Lights/01 Morning Tide.mp3\r\n../Night Circuits/05 Neon Rain.flac\r\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(m3uFolder, "smb_Evening.m3u").toPath(), "../Harbor Lights/02 Evening Fog.mp3\r\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void theGridShowsEachPlaylistsEntryCountAndIsKeptForTheNextVisit() {
        PlaylistsScreen screen = Robolectric.buildActivity(PlaylistsScreen.class).setup().get();
        screen.tab.getView().findViewById(R.id.menu_grid).performClick();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        waitFor(() -> ((GridLayoutManager) list.getLayoutManager()).getSpanCount() > 1);
        // Position 1 is smb_Road with its two entries, so the label reads "2 " followed by the
        // Tracks string.
        TextView tracks = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tracks);
        assertEquals("2 " + app.getString(R.string.Tracks), tracks.getText().toString());

        // Next visit: the tab shown by the main screen's pager
        PlaylistsScreen again = Robolectric.buildActivity(PlaylistsScreen.class).setup().get();
        // The list button is not clicked here; the list is shown as a pager would show it. A grid
        // with more than one span means the choice made in the first activity was kept.
        again.tab.setUserVisibleHint(true);
        RecyclerView list2 = again.findViewById(R.id.recycler_view);
        waitFor(() -> ((GridLayoutManager) list2.getLayoutManager()).getSpanCount() > 1);
        // Both smb_ playlists are loaded in the new activity.
        assertEquals(2, list2.getAdapter().getItemCount());
    }

    @Test
    public void theRowMenusDeleteRemovesThatPlaylistOnly() {
        PlaylistsScreen screen = Robolectric.buildActivity(PlaylistsScreen.class).setup().get();
        screen.tab.getView().findViewById(R.id.menu_list).performClick();
        idle();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Row 0 is smb_Evening; its dot menu opens an AlertDialog whose list holds the row
        // actions.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.dot_menu).performClick();
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Delete", String.valueOf(menu.getAdapter().getItem(1)));
        // Clicks item 1, the Delete entry checked just above, passing 1 as both position and id.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        idle();
        assertFalse(new File(m3uFolder, "smb_Evening.m3u").exists());
        assertTrue(new File(m3uFolder, "smb_Road.m3u").exists());
        // The adapter drops to one item without the list being reloaded by hand.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void copyingWithNoNetworkPlaylistFolderChosenIsRefused() {
        PlaylistsScreen screen = Robolectric.buildActivity(PlaylistsScreen.class).setup().get();
        screen.tab.getView().findViewById(R.id.menu_list).performClick();
        idle();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shadowOf(screen).clickMenuItem(R.id.copyToShare);
        idle();
        // The refusal is shown as a DialogFragment tagged messageBox, with its text under the
        // Message argument.
        DialogFragment message = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("messageBox");
        assertEquals(app.getString(R.string.invalid_default), message.getArguments().getString("Message"));
    }

    @Test
    public void aPlaylistTappedOnTheMainScreensSmbTabOpensWithItsTracks() {
        PlaylistMainActivity main = MainScreenTest.start(true);
        // Swiped over from the M3U tab (a tab not yet made when picked loads nothing: reported)
        ViewPager pager = main.findViewById(R.id.viewpagercontainer);
        pager.setCurrentItem(1);
        idle();
        pager.setCurrentItem(2);
        idle();
        // The pager makes its fragments itself, so the SMB tab is found by type; get throws if no
        // such fragment was created.
        SmbPlaylistFragment tab = (SmbPlaylistFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(SmbPlaylistFragment.class::isInstance).findFirst().get();
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // An explicit measure and layout at 480 by 1600 make the rows exist, since
        // findViewHolderForAdapterPosition returns null for rows never laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Position 1 is smb_Road.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();

        Intent opened = shadowOf(main).getNextStartedActivity();
        while (opened != null && opened.getComponent() == null) opened = shadowOf(main).getNextStartedActivity();
        // The details activity is built from that same intent, so its list must load smb_Road's
        // two entries from the extras.
        new_smbPlaylistDetailsActivity details = Robolectric.buildActivity(new_smbPlaylistDetailsActivity.class, opened).setup().get();
        RecyclerView tracks = details.findViewById(R.id.recycler_view);
        waitFor(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("smb_Road.m3u", m3uFolder.getPath()),
                Arrays.asList(opened.getStringExtra("smbPlaylistName"), new File(opened.getStringExtra("fullpath")).getPath()));
    }
}
