package com.weldelix.freenewplaylistmanager.poweramp;

import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        Host.install(app, null, true);
        List<String> files = new ArrayList<>();
        try (Cursor c = poweramp.queryAllFiles(app)) {
            while (c.moveToNext()) files.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
        }
        poweramp.createPlaylist(app, "Trip");
        long id = poweramp.getPlaylistIdByName(app, "Trip");
        for (int i : new int[]{4, 0, 2}) poweramp.addPlaylistEntry(app, files.get(i), id, poweramp.countPlaylistTracks(app, id));

        Bundle extra = new Bundle();
        extra.putLong("playlist_Id", id);
        PowerampPlaylist_Details_Activity screen = Robolectric.buildActivity(PowerampPlaylist_Details_Activity.class,
                new Intent(app, PowerampPlaylist_Details_Activity.class).putExtra("playlist_Id", extra)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // shown: the playlist's order; the progress bar goes once the list is there
        assertEquals(Arrays.asList(files.get(4), files.get(0), files.get(2)), shown(list));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());

        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(screen).clickMenuItem(R.id.poweramp_delete_tracks);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList(files.get(0), files.get(2)), shown(list));
    }

    @Test
    public void aTickedTrackGoesToAnotherPlaylistAndADragAfterwardsIsSaved() {
        Host.install(app, null, true);
        List<String> files = new ArrayList<>();
        try (Cursor c = poweramp.queryAllFiles(app)) {
            while (c.moveToNext()) files.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
        }
        poweramp.createPlaylist(app, "Trip");
        long id = poweramp.getPlaylistIdByName(app, "Trip");
        for (int i : new int[]{4, 0, 2}) poweramp.addPlaylistEntry(app, files.get(i), id, poweramp.countPlaylistTracks(app, id));
        poweramp.createPlaylist(app, "Other");
        long other = poweramp.getPlaylistIdByName(app, "Other");

        Bundle extra = new Bundle();
        extra.putLong("playlist_Id", id);
        ActivityController<PowerampPlaylist_Details_Activity> controller = Robolectric.buildActivity(PowerampPlaylist_Details_Activity.class,
                new Intent(app, PowerampPlaylist_Details_Activity.class).putExtra("playlist_Id", extra)).setup();
        PowerampPlaylist_Details_Activity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        // the second row ticked and added to Other through the playlist picker
        screen.findViewById(R.id.menu_list).performClick();
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shadowOf(screen).clickMenuItem(R.id.poweramp_addtoplaylist);
        waitFor(() -> rowOf(screen, "Other") != null);
        rowOf(screen, "Other").performClick();
        waitFor(() -> entries(other).size() == 1);
        assertEquals(Arrays.asList(files.get(0)), entries(other));

        // then the first row dragged past the other two (ItemTouchHelper's moves and the drop); leaving saves the order
        PlaylistDetailsAdapter adapter = (PlaylistDetailsAdapter) list.getAdapter();
        adapter.canSelect(0, 1);
        adapter.canSelect(1, 2);
        ((PlaylistDetailsAdapter.PlaylistRowHolder) list.findViewHolderForAdapterPosition(0)).onStart();
        controller.pause();
        waitFor(() -> entries(id).equals(Arrays.asList(files.get(0), files.get(2), files.get(4))));
    }

    private View rowOf(PowerampPlaylist_Details_Activity screen, String name) {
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
        try (Cursor c = poweramp.queryPlaylistTracks(app, playlistId, null)) {
            while (c.moveToNext()) ids.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
        }
        return ids;
    }

    private List<String> shown(RecyclerView list) {
        Cursor c = ((PlaylistDetailsAdapter) list.getAdapter()).getCursor();
        List<String> ids = new ArrayList<>();
        for (int i = 0; c.moveToPosition(i); i++) ids.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
        return ids;
    }
}
