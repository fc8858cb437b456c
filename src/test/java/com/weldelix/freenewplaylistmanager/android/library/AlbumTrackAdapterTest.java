/*
 * Feeds AlbumTrackAdapter a three-row MatrixCursor in the media-store column layout and shows it
 * in a real RecyclerView. It reads back each row's track number, title and duration. It then swaps
 * in null and checks both the emptied list and the state of the old cursor.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumTrackAdapterTest {

    /**
     * Measures and lays out the list at a fixed phone size, since RecyclerView only creates row
     * views during layout. It then joins each row's three texts with spaces and ends the row with
     * a bar, so an empty list reads as an empty string.
     */
    private static String rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append(((TextView) row.findViewById(R.id.trackno)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.track_title)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.duration)).getText()).append('|');
        }
        return shown.toString();
    }

    @Test
    public void eachRowShowsItsOwnTrackAndTheListFollowsSwapCursor() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        MatrixCursor tracks = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.AudioColumns.TRACK, MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DURATION});
        // Durations are milliseconds: 61000 shows as 1:01, 215000 as 3:35 and 5000 as 0:05, with
        // the leading zero kept for seconds under ten.
        tracks.addRow(new Object[]{11, 1, "Intro", 61000});
        tracks.addRow(new Object[]{12, 2, "Blue", 215000});
        tracks.addRow(new Object[]{13, 3, "Coda", 5000});

        // As AlbumDetailFragment.bindCursor: a new adapter for the cursor, then changeCursor.
        AlbumTrackAdapter adapter = new AlbumTrackAdapter(context, tracks, null);
        adapter.changeCursor(tracks);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);

        // Three rows in cursor order, each with its own values, so no row repeats another's.
        assertEquals("1 Intro 1:01|2 Blue 3:35|3 Coda 0:05|", rows(list));

        // GenreDetailFragment.onLoaderReset's swapCursor(null): the list empties and the old
        // cursor comes back unclosed.
        assertSame(tracks, adapter.swapCursor(null));
        // swapCursor hands the old cursor back still open, leaving the closing to the caller.
        assertFalse(tracks.isClosed());
        // Laying the list out again after the swap shows no rows.
        assertEquals("", rows(list));
        // Closed here because the swap left it open.
        tracks.close();
    }
}
