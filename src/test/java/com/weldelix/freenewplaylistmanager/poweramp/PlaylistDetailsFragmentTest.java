/*
 * Tests the Poweramp playlist details screen, started with an intent carrying a Bundle of the
 * playlist id. open installs the host, lists every library file id, makes a playlist Trip from the
 * chosen indexes with sort values 0 upward, and starts the activity. It waits until the adapter
 * holds that many rows, then switches to list view, leaving files, trip, list and controller in
 * fields the tests and helpers read later. Tests tick rows by long click, fire menu items, and
 * compare what the adapter's cursor holds (shown) with what is stored (entries).
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.DetailHeaders;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** One Poweramp playlist's tracks, in PowerampPlaylist_Details_Activity as the main screen opens it on a phone. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDetailsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PowerampLibraryHelper poweramp = new PowerampLibraryHelper();

    @Test
    public void listsThePlaylistInOrderAndRemovesTheTickedTracks() {
        // Trip holds files 4, 0, 2 in that order.
        PowerampPlaylist_Details_Activity screen = open(4, 0, 2);
        // shown: the playlist's order; the progress bar goes once the list is there
        assertEquals(Arrays.asList(files.get(4), files.get(0), files.get(2)), shown(list));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());

        // Row 0 is file 4; deleting it leaves files 0 and 2.
        row(0).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.poweramp_delete_tracks);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList(files.get(0), files.get(2)), shown(list));

        // removing the last tracks empties the list
        row(0).performLongClick();
        // Both remaining rows ticked, so the delete empties the playlist.
        row(1).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.poweramp_delete_tracks);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aTickedTrackGoesToAnotherPlaylistAndADragAfterwardsIsSaved() {
        PowerampPlaylist_Details_Activity screen = open(4, 0, 2);
        poweramp.createPlaylist(app, "Other");
        long other = poweramp.getPlaylistIdByName(app, "Other");

        // the second row ticked and added to Other through the playlist picker
        row(1).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.poweramp_addtoplaylist);
        // The picker fills later; rowOf returns null until its dialog and the Other row exist.
        waitFor(() -> rowOf(screen, "Other") != null);
        rowOf(screen, "Other").performClick();
        // Row 1 of 4, 0, 2 is file 0, so Other gets just that file.
        waitFor(() -> entries(other).size() == 1);
        assertEquals(Arrays.asList(files.get(0)), entries(other));

        // then the first row dragged past the other two (ItemTouchHelper's moves and the drop); leaving saves the order
        PlaylistDetailsAdapter adapter = (PlaylistDetailsAdapter) list.getAdapter();
        // Each canSelect(from, to) is one step of the drag: 0 to 1, then 1 to 2, taking file 4
        // past the other two.
        adapter.canSelect(0, 1);
        adapter.canSelect(1, 2);
        ((PlaylistDetailsAdapter.PlaylistRowHolder) list.findViewHolderForAdapterPosition(0)).onStart();
        // Pausing is the leaving step; the stored order then becomes 0, 2, 4, from 4, 0, 2 with
        // file 4 moved to the end.
        controller.pause();
        waitFor(() -> entries(trip).equals(Arrays.asList(files.get(0), files.get(2), files.get(4))));
    }

    /**
     * Set by open for each test; the helpers row, shown and entries rely on these fields.
     */
    private List<String> files;
    private long trip;
    private RecyclerView list;
    private ActivityController<PowerampPlaylist_Details_Activity> controller;

    /** Trip holds the library's files at the indexes; its tracks are opened as the main screen opens them on a phone, as a list. */
    private PowerampPlaylist_Details_Activity open(int... indexes) {
        Host.install(app, null, true);
        files = new ArrayList<>();
        try (Cursor c = poweramp.queryAllFiles(app)) {
            while (c.moveToNext()) files.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
        }
        poweramp.createPlaylist(app, "Trip");
        trip = poweramp.getPlaylistIdByName(app, "Trip");
        // Sort values follow the index order, so the playlist's order is the order of the
        // arguments.
        for (int i = 0; i < indexes.length; i++) poweramp.addPlaylistEntry(app, files.get(indexes[i]), trip, i);
        Bundle extra = new Bundle();
        // The intent extra playlist_Id is itself a Bundle, which holds the id as a long under the
        // same key.
        extra.putLong("playlist_Id", trip);
        controller = Robolectric.buildActivity(PowerampPlaylist_Details_Activity.class,
                new Intent(app, PowerampPlaylist_Details_Activity.class).putExtra("playlist_Id", extra)).setup();
        PowerampPlaylist_Details_Activity screen = controller.get();
        list = screen.findViewById(R.id.recycler_view);
        // Waits for the full list before switching layout, so the later row lookups find loaded
        // data.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == indexes.length);
        screen.findViewById(R.id.menu_list).performClick();
        return screen;
    }

    /** The row at the position, scrolled into view. */
    private View row(int position) {
        // Scrolls first because findViewHolderForAdapterPosition returns null for a row not laid
        // out.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theTickedTracksMoveToTheTopInTheirOrder() {
        PowerampPlaylist_Details_Activity screen = open(0, 1, 2, 3);
        row(1).performLongClick();
        row(3).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.poweramp_move_tracks);
        // Rows 1 and 3 ticked from 0, 1, 2, 3 go to the top in their own order: 1, 3, then the
        // rest, 0, 2.
        List<String> moved = Arrays.asList(files.get(1), files.get(3), files.get(0), files.get(2));
        waitFor(() -> shown(list).equals(moved));
        assertEquals(moved, entries(trip));
        // again, with the last row
        row(3).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.poweramp_move_tracks);
        waitFor(() -> shown(list).equals(Arrays.asList(files.get(2), files.get(1), files.get(3), files.get(0))));
    }

    @Test
    public void aTappedTrackAndTheRowMenusPlayArePlayed() {
        PowerampPlaylist_Details_Activity screen = open(4, 1);
        // Trip holds files 4 and 1; row 1, file 1, is the Morning Tide track.
        row(1).performClick();
        idle();
        androidx.fragment.app.DialogFragment play = (androidx.fragment.app.DialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("playSong");
        assertEquals("Morning Tide", play.getArguments().getString("Title"));
        assertEquals(new java.io.File(Host.musicFolder(), "Harbor Lights/01 Morning Tide.mp3").getPath(), play.getArguments().getString("SongPath"));
        // Dismissed so the next lookup by the playSong tag finds the dialog the row menu opens.
        play.dismiss();
        idle();

        row(0).findViewById(R.id.dot_menu).performClick();
        idle();
        ListView menu = PowerampPlaylistFragmentTest.list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Item 0 of the row menu plays row 0, file 4, the Glass City track.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        idle();
        play = (androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("playSong");
        assertEquals(new java.io.File(Host.musicFolder(), "Night Circuits/06 Glass City.flac").getPath(), play.getArguments().getString("SongPath"));
    }

    @Test
    public void aPickedPictureHeadsThePlaylistUntilItIsLongPressed() {
        PowerampPlaylist_Details_Activity screen = open(0);
        // The picture-header check is shared in DetailHeaders and given this playlist's name.
        DetailHeaders.pickedPictureHeadsThePlaylistUntilItIsLongPressed(screen, "Trip");
    }

    @Test
    public void aTickedTracksFileIsDeletedAfterAsking() {
        PowerampPlaylist_Details_Activity screen = open(1, 2);
        // Grants read and write on the music folder's tree, so the app may delete a track file
        // there.
        app.getContentResolver().takePersistableUriPermission(host.ExternalStorageProvider.treeUri(Host.musicFolder()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        java.io.File fog = new java.io.File(Host.musicFolder(), "Harbor Lights/02 Evening Fog.mp3");
        com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries mediaStore = new com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries();
        String fogId = mediaStore.getIdByFileName(app, fog.getName());
        // Row 1 of 1, 2 is file 2, the Evening Fog track; row 0, Morning Tide, must survive.
        row(1).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.poweramp_delete_tracks_from_sdcard);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        idle();
        assertFalse(fog.exists());
        // The media store no longer gives a path for the deleted track's id.
        assertEquals(null, mediaStore.getFilePath(app, fogId));
        assertTrue(new java.io.File(Host.musicFolder(), "Harbor Lights/01 Morning Tide.mp3").exists());
    }

    private View rowOf(PowerampPlaylist_Details_Activity screen, String name) {
        // Null until the picker tagged detailDiag and its dialog exist, so waitFor can poll on it;
        // only attached rows are searched, by exact title text.
        PlaylistPickerDialog picker = (PlaylistPickerDialog) screen.getSupportFragmentManager().findFragmentByTag("detailDiag");
        if (picker == null || picker.getDialog() == null) return null;
        RecyclerView rows = picker.getDialog().findViewById(R.id.playlist_recycleView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.playlist);
            if (name.equals(title.getText().toString())) return rows.getChildAt(i);
        }
        return null;
    }

    private List<String> entries(long playlistId) {
        List<String> ids = new ArrayList<>();
        // No sort column is passed; the tests compare this order with the expected play order.
        try (Cursor c = poweramp.queryPlaylistTracks(app, playlistId, null)) {
            while (c.moveToNext()) ids.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
        }
        return ids;
    }

    private List<String> shown(RecyclerView list) {
        // Reads the adapter's own cursor, so it reflects what the adapter holds rather than the
        // rows laid out; moveToPosition turns false past the last row, which ends the loop.
        Cursor c = ((PlaylistDetailsAdapter) list.getAdapter()).getCursor();
        List<String> ids = new ArrayList<>();
        for (int i = 0; c.moveToPosition(i); i++) ids.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
        return ids;
    }
}
