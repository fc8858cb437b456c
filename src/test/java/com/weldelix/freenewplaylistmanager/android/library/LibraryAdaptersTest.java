/*
 * Builds the albums-tab, artists-tab and artist-screen adapters over real media-store queries,
 * with the library installed by Host.install in setUp, and checks that every laid-out row shows
 * its own data. Two of the cursors are handed over already moved off the first row, one past the
 * end and one onto the last row. An adapter that read the cursor's current position instead of
 * moving to each row would show one row's values throughout and fail.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LibraryAdaptersTest {

    /**
     * The test application, themed with AppTheme before any view is made.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.setTheme(R.style.AppTheme);
        Host.install(app, null, false);
    }

    /** Shows the adapter in a phone-sized list and reads the given text views of every row. */
    private List<String> rows(RecyclerView.Adapter<?> adapter, int... textIds) {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        // A 4000-pixel height lets every row be laid out as a child; rows beyond the height would
        // have no view to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : textIds) {
                // Texts are joined with a bar, with none before the first.
                row.append(row.length() == 0 ? "" : "|").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            shown.add(row.toString());
        }
        return shown;
    }

    /**
     * Columns come in the order id, album, song count, first year, artist, sorted by album name,
     * so column 1 is the name the name list collects.
     */
    private Cursor albums() {
        // The albums tab's and the artist screen's query.
        return app.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                MediaStore.Audio.Albums.FIRST_YEAR, MediaStore.Audio.Albums.ARTIST}, null, null,
                MediaStore.Audio.Albums.ALBUM + " ASC");
    }

    /** The albums, artists and artist-album lists each show every row's own data, not one row's. */
    @Test
    public void eachRowShowsItsOwnAlbumOrArtist() {
        // As the tabs build them: the names are read first, which leaves the cursor past its last row.
        Cursor albums = albums();
        List<String> albumNames = new ArrayList<>();
        while (albums.moveToNext()) albumNames.add(albums.getString(1));
        // The adapter gets both the spent cursor and the name list read from it.
        AlbumAdapter albumAdapter = new AlbumAdapter(app, albums, null, albumNames);
        albumAdapter.resetChecked(albumAdapter.getItemCount());
        // The list view type gives rows with the title, album name and two text views that are
        // read below.
        albumAdapter.setViewType("list");
        // Each row shows album, artist, first year and song count, in album-name order; the count
        // reads as 1 Tracks, with no singular form.
        assertEquals(Arrays.asList("Copper Road|Mara Velde|2021|1 Tracks", "Harbor Lights|The Quiet Coast|2019|2 Tracks",
                "Night Circuits|Static Avenue|2016|2 Tracks"),
                rows(albumAdapter, R.id.title, R.id.albumname, R.id.text1, R.id.text2));

        // Sorted by artist, with the artist name in column 3, which the name loop reads.
        Cursor artists = app.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS, MediaStore.Audio.Artists.ARTIST}, null, null, "artist ASC");
        List<String> artistNames = new ArrayList<>();
        while (artists.moveToNext()) artistNames.add(artists.getString(3));
        AllArtistsAdapter artistAdapter = new AllArtistsAdapter(app, artists, null, artistNames);
        artistAdapter.resetChecked(artistAdapter.getItemCount());
        artistAdapter.setViewMode("list");
        assertEquals(Arrays.asList("Mara Velde|1 Tracks|1 Albums", "Static Avenue|2 Tracks|1 Albums",
                "The Quiet Coast|2 Tracks|1 Albums"),
                rows(artistAdapter, R.id.title, R.id.notracks, R.id.noalbums));

        Cursor artistAlbums = albums();
        // Left on the last row: an adapter that showed the cursor's current row would repeat Night
        // Circuits three times.
        artistAlbums.moveToLast();
        AlbumListAdapter albumListAdapter = new AlbumListAdapter(app, artistAlbums, null);
        albumListAdapter.resetChecked(albumListAdapter.getItemCount());
        // Album, year and track count per row, still in album-name order starting from the first
        // row.
        assertEquals(Arrays.asList("Copper Road|2021|1", "Harbor Lights|2019|2", "Night Circuits|2016|2"),
                rows(albumListAdapter, R.id.album, R.id.year, R.id.notracks));
    }
}
