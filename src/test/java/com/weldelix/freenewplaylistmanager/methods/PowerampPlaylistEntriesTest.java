/*
 * One test checks that renumbering a Poweramp playlist's entries turns gapped sort values into 0,
 * 1, 2 without changing their order. It creates a playlist, adds the first three library files
 * with sort values 3, 7 and 20 in shuffled file order, renumbers, and reads the entries back
 * sorted by the entry sort column.
 */
package com.weldelix.freenewplaylistmanager.methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** Poweramp playlist entries through PowerampLibraryHelper against the Poweramp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PowerampPlaylistEntriesTest {

    @Test
    public void renumberingClosesTheGapsAndKeepsTheOrder() {
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app, null, true);
        PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
        poweramp.createPlaylist(app, "Gaps");
        long id = poweramp.getPlaylistIdByName(app, "Gaps");
        assertNotEquals(0, id);

        List<String> files = new ArrayList<>();
        try (Cursor c = poweramp.queryAllFiles(app)) {
            // Stops after three files; a library with fewer would make the get calls below throw.
            while (files.size() < 3 && c.moveToNext()) {
                files.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
            }
        }
        // entered with gaps, the last file first
        poweramp.addPlaylistEntry(app, files.get(2), id, 3);
        poweramp.addPlaylistEntry(app, files.get(0), id, 7);
        poweramp.addPlaylistEntry(app, files.get(1), id, 20);

        poweramp.renumberPlaylistEntries(app, id);

        List<String> order = new ArrayList<>();
        List<Integer> sorts = new ArrayList<>();
        // Sorted by the entry sort column, so the read order is the play order and the sort values
        // show the renumbering.
        try (Cursor c = poweramp.queryPlaylistTracks(app, id, poweramp.entrySortColumn)) {
            while (c.moveToNext()) {
                order.add(c.getString(c.getColumnIndexOrThrow(poweramp.fileIdAlias)));
                sorts.add(c.getInt(c.getColumnIndexOrThrow(poweramp.entrySortAlias)));
            }
        }
        assertEquals(Arrays.asList(files.get(2), files.get(0), files.get(1)), order);
        assertEquals(Arrays.asList(0, 1, 2), sorts);
    }
}
