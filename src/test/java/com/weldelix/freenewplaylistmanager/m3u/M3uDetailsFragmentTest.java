/*
 * Drives the SMB playlist detail screen on a real file in a granted M3U folder. setUp writes an
 * smb_ playlist of relative paths with CRLF line ends, then starts the screen with the same two
 * extras the main screen sends. The tests tick a row and delete it, or report a drag through the
 * touch callback. Afterwards they read the playlist file back and the row titles off the
 * RecyclerView.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.grantedM3uFolder;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.ItemTouchCallback;
import com.weldelix.freenewplaylistmanager.libraries.SelectionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** An smb_ playlist opened from the SMB tab (single pane: its own screen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp") // room for every row
public class M3uDetailsFragmentTest {

    /**
     * The playlist file that the screen rewrites; text() reads it back after each action.
     */
    private File playlist;
    private new_smbPlaylistDetailsActivity screen;

    @Before
    public void setUp() throws IOException {
        Host.install(RuntimeEnvironment.getApplication(), null, false);
        File m3uFolder = grantedM3uFolder();
        playlist = new File(m3uFolder, "smb_Road.m3u");
        // The file starts with #EXTM3U and uses CRLF, but the expected rewrites have no header and
        // use LF, so a rewrite changes both.
        Files.write(playlist.toPath(), "#EXTM3U\r\n../Harbor Lights/01 Morning Tide.mp3\r\n../Harbor Lights/02 Evening Fog.mp3\r\n../Night Circuits/05 Neon Rain.flac\r\n"
                .getBytes(StandardCharsets.UTF_8));
        // As the main screen opens it for the SMB tab's tapped playlist
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), new_smbPlaylistDetailsActivity.class)
                .putExtra("fullpath", m3uFolder.getPath()).putExtra("smbPlaylistName", "smb_Road.m3u");
        // setup() takes the activity through create, start and resume, and idle() lets posted work
        // finish so the rows are bound.
        screen = Robolectric.buildActivity(new_smbPlaylistDetailsActivity.class, intent).setup().get();
        idle();
    }

    @Test
    public void theTracksAreListedAndRemovingTheTickedOnesRewritesThePlaylist() throws IOException {
        // Rows show only each entry's file name; the relative directory part is dropped.
        assertEquals(Arrays.asList("01 Morning Tide.mp3", "02 Evening Fog.mp3", "05 Neon Rain.flac"), titles());
        // A click on the row itself ticks it: the delete below then removes exactly this entry, 02
        // Evening Fog.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(screen).clickMenuItem(R.id.delete_tracks);
        idle();
        // The two unticked entries keep their order and their original relative paths.
        assertEquals("../Harbor Lights/01 Morning Tide.mp3\n../Night Circuits/05 Neon Rain.flac\n", text());
        assertEquals(Arrays.asList("01 Morning Tide.mp3", "05 Neon Rain.flac"), titles());
    }

    @Test
    public void aTrackDraggedByItsHandleMovesInThePlaylist() throws IOException {
        RecyclerView list = list();
        PlaylistDetailsAdapter.DetailsViewHolder first = (PlaylistDetailsAdapter.DetailsViewHolder) list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(2);
        long now = SystemClock.uptimeMillis();
        // A press on the handle at (0,0), made as a finger would before the drag helper takes over
        // the gesture.
        first.handleView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // What the drag helper reports while the row passes the last one and when it is let go
        ItemTouchCallback drag = new ItemTouchCallback((SelectionListener) list.getAdapter());
        // onMove reports the row passing the last one, and clearView reports the drop; the file is
        // rewritten with the first entry moved to the end.
        drag.onMove(list, first, last);
        drag.clearView(list, first);
        idle();
        assertEquals("../Harbor Lights/02 Evening Fog.mp3\n../Night Circuits/05 Neon Rain.flac\n../Harbor Lights/01 Morning Tide.mp3\n", text());
    }

    private RecyclerView list() {
        // The detail layout's list; every helper looks it up again, so each sees the screen's
        // current view.
        return screen.findViewById(R.id.recycler_view);
    }

    private List<String> titles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        // findViewHolderForAdapterPosition returns null for rows that are not laid out; the tall
        // screen qualifier keeps all three rows on screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private String text() throws IOException {
        return new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8);
    }
}
