/*
 * Robolectric test of CursorQueryViewModel. It builds the view model through CursorQueryFactory
 * for the Audio.Media table, observes its cursor LiveData and asks for a query with updateQuery.
 * It then checks the delivered rows against the five tracks the Host environment sets up, sorted
 * by title.
 */
package com.weldelix.freenewplaylistmanager.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.lifecycle.LiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class CursorQueryViewModelTest {

    /** The library's track list: a query of Audio.Media through the view model returns the scanned tracks. */
    @Test
    public void queryOfAudioMediaReturnsTheScannedTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app, null, false);
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.DATA};
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        CursorQueryViewModel viewModel = new CursorQueryFactory(app, 1, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder).create(CursorQueryViewModel.class);
        LiveData<Cursor> live = viewModel.getCursorLiveData();
        List<Cursor> results = new ArrayList<>();
        // observeForever needs no lifecycle owner, so every cursor the LiveData posts lands in
        // results.
        live.observeForever(results::add);

        viewModel.updateQuery(1L, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
        // Waits up to 200 rounds of 10 ms, about 2 s of wall time, running the main looper each
        // round so a cursor posted from the worker reaches the observer; if none comes,
        // results.get(0) below throws.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Cursor cursor = results.get(0);
        assertNotNull(cursor);
        StringBuilder rows = new StringBuilder();
        // The do-while reads the current row before moving, so the cursor is expected to arrive
        // positioned on its first row.
        do {
            rows.append(cursor.getString(1)).append('|').append(cursor.getString(2)).append('|')
                    .append(cursor.getString(3)).append('|').append(cursor.getInt(4)).append('|')
                    .append(cursor.getString(5).substring(Host.musicFolder().getPath().length())).append('\n');
        } while (cursor.moveToNext());
        // Rows follow TITLE ASC: Dust, Evening, Glass, Morning, Neon.
        assertEquals("Dust and Rails|Mara Velde|Copper Road|3|/Copper Road/03 Dust and Rails.m4a\n"
                + "Evening Fog|The Quiet Coast|Harbor Lights|2|/Harbor Lights/02 Evening Fog.mp3\n"
                + "Glass City|Static Avenue|Night Circuits|6|/Night Circuits/06 Glass City.flac\n"
                + "Morning Tide|The Quiet Coast|Harbor Lights|1|/Harbor Lights/01 Morning Tide.mp3\n"
                + "Neon Rain|Static Avenue|Night Circuits|5|/Night Circuits/05 Neon Rain.flac\n", rows.toString());
    }
}
