package com.weldelix.freenewplaylistmanager.poweramp;

import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.idle;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private List<String> shown(RecyclerView list) {
        Cursor c = ((PlaylistDetailsAdapter) list.getAdapter()).getCursor();
        List<String> ids = new ArrayList<>();
        for (int i = 0; c.moveToPosition(i); i++) ids.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
        return ids;
    }
}
