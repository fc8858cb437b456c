/*
 * Opens the detail screen of an Android playlist and works its rows and menu: moving ticked
 * tracks, a row's menu title, tag editing, deleting files and the header picture. open builds a
 * four-track playlist, starts Playlist_Details_Activity with the id inside a bundle extra and lays
 * the list out. The tests then tick rows by position and read the playlist back through
 * PlaylistManager. The fields carry that state from open to the assertions, so every test calls
 * open first.
 */
package com.weldelix.freenewplaylistmanager.android;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.DetailHeaders;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ExternalStorageProvider;
import host.Host;

/** The Android playlist's detail screen, driven through its own list and menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDetailScreenTest {

    /**
     * Set in open, not at construction, along with id, screen and list.
     */
    private Application app;
    private final PlaylistManager playlists = new PlaylistManager();
    /**
     * Every media-store id in ascending order; the playlist uses the first four, so the device
     * needs at least four songs.
     */
    private final List<String> tracks = new ArrayList<>();
    private long id;
    private Playlist_Details_Activity screen;
    private RecyclerView list;

    /** The detail screen of a playlist of the device's first four tracks, as the app writes it: play orders from 0. */
    private void open() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, null, false);
        try (Cursor songs = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Audio.Media._ID)) {
            while (songs.moveToNext()) tracks.add(songs.getString(songs.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
        }
        playlists.createPlaylist(app, "Road");
        id = playlists.lookupPlaylistId(app, "Road");
        for (int i = 0; i < 4; i++) {
            playlists.insertPlaylistMember(app, tracks.get(i), id, i, new MediaUris().playlistMembersUri(id));
        }
        Bundle playlist = new Bundle();
        playlist.putLong("playlist_Id", id);
        // The id travels inside a Bundle stored under playlist_Id, the same shape
        // MainScreenJobsTest reads from the intent the main screen sends.
        screen = Robolectric.buildActivity(Playlist_Details_Activity.class,
                new Intent(app, Playlist_Details_Activity.class).putExtra("playlist_Id", playlist)).setup().get();
        idle();
        list = screen.findViewById(R.id.recycler_view);
        layout();
    }

    /**
     * Forces a 480 by 3200 layout so that each of the four rows gets a view holder;
     * findViewHolderForAdapterPosition returns null for rows never laid out.
     */
    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3200);
    }

    @Test
    public void moveTickedToTheTopPutsThemFirstInTheirOrder() {
        open();
        // Ticks rows 2 and 3; with ids a, b, c, d the playlist must become c, d, a, b, the ticked
        // rows first in their own order.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.checkBox1).performClick();
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.checkBox1).performClick();
        shadowOf(screen).clickMenuItem(R.id.android_move_tracks);

        List<String> order = new ArrayList<>();
        try (Cursor members = playlists.queryPlaylistMembers(app, id)) {
            while (members.moveToNext()) {
                order.add(members.getString(members.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
            }
        }
        assertEquals(Arrays.asList(tracks.get(2), tracks.get(3), tracks.get(0), tracks.get(1)), order);
    }

    @Test
    public void aRowsMenuIsHeadedWithThatRowsTrack() {
        open();
        // the first track played, then the third row's menu
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        layout();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.dot_menu).performClick();
        idle();

        // The expected title is the file name of track 2's path, so a path ending in
        // Music/song.mp3 gives song.mp3.
        String path = new MediaStoreQueries().getFilePath(app, tracks.get(2));
        assertEquals(new File(path).getName(), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }
    /**
     * Positions count from the top of the laid-out list; a click toggles the box, so a second tick
     * on the same row would clear it.
     */
    private void tick(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkBox1).performClick();
    }

    private List<String> members() {
        List<String> ids = new ArrayList<>();
        try (Cursor members = playlists.queryPlaylistMembers(app, id)) {
            while (members.moveToNext()) {
                ids.add(members.getString(members.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
            }
        }
        return ids;
    }

    @Test
    public void editTagsOpensTheEditorOnTheTickedTracks() {
        open();
        tick(1);
        tick(3);
        shadowOf(screen).clickMenuItem(R.id.android_editmp3);
        idle();

        // The tag editor is a DialogFragment tagged mp3Diag whose audioIds argument must hold the
        // ticked ids in row order.
        DialogFragment editor = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("mp3Diag");
        assertEquals(Arrays.asList(tracks.get(1), tracks.get(3)), editor.getArguments().getStringArrayList("audioIds"));
    }

    @Test
    public void deleteFilesDeletesTheTickedTracksFilesAndEntries() {
        open();
        // A persisted read/write grant on the music folder's tree is taken before deleting; the
        // test expects the file gone afterwards.
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(Host.musicFolder()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The path is captured before the delete so the file can be checked afterwards.
        File second = new File(new MediaStoreQueries().getFilePath(app, tracks.get(1)));
        tick(1);
        shadowOf(screen).clickMenuItem(R.id.android_delete_tracks_from_sdcard);
        // Nothing is deleted until the confirmation dialog's okbutton is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        idle();

        assertFalse(second.exists());
        // Only track 1 leaves the playlist; the other three keep their order.
        assertEquals(Arrays.asList(tracks.get(0), tracks.get(2), tracks.get(3)), members());
    }

    @Test
    public void aPickedPictureHeadsThePlaylistUntilItIsLongPressed() {
        open();
        // Runs the shared header-picture check against this screen, with Road as the playlist
        // name.
        DetailHeaders.pickedPictureHeadsThePlaylistUntilItIsLongPressed(screen, "Road");
    }
}
