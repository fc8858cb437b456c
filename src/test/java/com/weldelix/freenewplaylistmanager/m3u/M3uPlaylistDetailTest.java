/*
 * Tests the M3U playlist detail screen against real files in the default m3u folder. setUp grants
 * the folder's tree permission, builds the paths of four tracks under the host music folder, and
 * saves the list layout preference. Each test writes a playlist and opens it through open(), which
 * starts the screen with the playlist's extras and lays the list out at a fixed 480x1600. It then
 * drags, ticks, taps or uses a menu item, and checks the file's lines, the adapter count, a
 * dialog's arguments or stored ratings.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.DetailHeaders;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import host.ExternalStorageProvider;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class M3uPlaylistDetailTest {

    private Application app;
    private File m3uFolder;
    private String tide, fog, dust, rain;
    private new_m3uPlaylistDetailsActivity screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, null, true);
        m3uFolder = new get_Default_Path().getDefaultPath(app, "m3u");
        m3uFolder.mkdirs();
        // Persists read and write permission on the m3u folder's tree URI before any playlist is
        // opened, as a user's folder grant would.
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(m3uFolder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        File music = Host.musicFolder();
        // Absolute paths under the music folder, written into playlists and later compared with
        // the lines of the rewritten files.
        tide = new File(music, "Harbor Lights/01 Morning Tide.mp3").getPath();
        fog = new File(music, "Harbor Lights/02 Evening Fog.mp3").getPath();
        dust = new File(music, "Copper Road/03 Dust and Rails.m4a").getPath();
        rain = new File(music, "Night Circuits/05 Neon Rain.flac").getPath();
        // commit() writes synchronously, so the list layout is stored before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.m3uPlaylist_Details_Fragment_layout), "list").commit();
    }

    @Test
    public void draggingATrackRewritesTheFileInTheNewOrder() throws Exception {
        write("Road.m3u", "#EXTM3U - Road\r\n#EXTINF:4,Harbor Lights - Morning Tide\r\n" + tide
                + "\r\n#EXTINF:4,a\r\n" + fog + "\r\n#EXTINF:4,b\r\n" + dust + "\r\n#EXTINF:4,c\r\n" + rain + "\r\n");
        RecyclerView list = open("Road.m3u");
        // Four rows for four paths: the header and the #EXTINF lines do not become rows.
        assertEquals(4, list.getAdapter().getItemCount());

        // Drag the first track by its handle below the third.
        drag(list, 0, 2);

        // The saved file holds only paths; header and #EXTINF lines are gone. Moving row 0 below
        // row 2 turns [tide, fog, dust, rain] into [fog, dust, tide, rain].
        assertEquals(Arrays.asList(fog, dust, tide, rain), lines("Road.m3u"));
    }

    @Test
    public void removingTickedTracksRewritesTheFileWithoutThem() throws Exception {
        // A BOM, a header with a name and LF line ends; after the rewrite only the kept path
        // remains.
        write("Evening.m3u8", "\uFEFF#EXTM3U - Evening\n" + tide + "\n" + fog + "\n" + rain + "\n");
        RecyclerView list = open("Evening.m3u8");
        // Tick all, then untick the second track.
        screen.findViewById(R.id.maincheckBox).performClick();
        layout(list);
        for (int i = 0; i < 3; i++) assertTrue(box(list, i).isChecked());
        // Unticking row 1 leaves tide and rain ticked, so deleting removes them and keeps only
        // fog.
        box(list, 1).performClick();
        shadowOf(screen).clickMenuItem(R.id.delete_tracks);
        idle();

        assertEquals(Arrays.asList(fog), lines("Evening.m3u8"));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void deletingTickedFilesRemovesThemFromStorageAndFromThePlaylist() throws Exception {
        write("Road.m3u", tide + "\n" + fog + "\n" + dust + "\n");
        // The music folder is also granted, because this menu item deletes the audio file itself
        // and not only its entry.
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(Host.musicFolder()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        RecyclerView list = open("Road.m3u");
        box(list, 1).performClick();
        shadowOf(screen).clickMenuItem(R.id.delete_tracks_from_sdcard);
        // The deletion waits for the confirmation dialog; the click on its OK button carries it
        // out.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        idle();

        // The unticked tracks stay on disk and in the playlist, while the ticked one is gone from
        // both.
        assertFalse(new File(fog).exists());
        assertEquals(Arrays.asList(tide, dust), lines("Road.m3u"));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** The row's rating bar (hidden by the adapter, as written) sets the track's Poweramp rating. */
    @Test
    public void aRowsRatingBarSetsThePowerampRating() throws Exception {
        write("Road.m3u", tide + "\n" + fog + "\n");
        RecyclerView list = open("Road.m3u");
        com.iarcuschin.simpleratingbar.SimpleRatingBar bar =
                list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ratingBar);
        // The rating is set to 4 and the click reports it, so only that row's track should change.
        bar.setRating(4);
        bar.performClick();

        com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper poweramp =
                new com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper();
        // The query returns every file in the player library; the cursor is closed by
        // try-with-resources.
        try (android.database.Cursor c = poweramp.queryAllFiles(app)) {
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndexOrThrow(poweramp.fileNameAlias));
                int stars = c.getInt(c.getColumnIndexOrThrow(poweramp.fileRatingAlias));
                // The file name is the assertion message, so a failure names the row whose rating
                // is wrong; every other track must stay at 0.
                assertEquals(name, name.equals(new File(fog).getName()) ? 4 : 0, stars);
            }
        }
    }

    @Test
    public void aTappedTrackIsOfferedToPlay() throws Exception {
        write("Road.m3u", tide + "\n" + fog + "\n");
        RecyclerView list = open("Road.m3u");
        // A tap on the row itself, not on its checkbox, opens the play dialog under the tag
        // "playSong".
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();

        androidx.fragment.app.DialogFragment play = (androidx.fragment.app.DialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("playSong");
        assertEquals("Evening Fog", play.getArguments().getString("Title"));
        // The dialog gets the tapped track's full path, here the second line of the file.
        assertEquals(fog, play.getArguments().getString("SongPath"));
    }

    @Test
    public void aPickedPictureHeadsThePlaylistUntilItIsLongPressed() throws Exception {
        write("Road.m3u", tide + "\n");
        open("Road.m3u");
        // The picture steps are shared with the other detail screens, so they live in a common
        // helper.
        DetailHeaders.pickedPictureHeadsThePlaylistUntilItIsLongPressed(screen, "Road.m3u");
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w720dp-h1280dp") // a tablet: room for several tiles
    public void gridButtonShowsTheTracksAsTilesNamedByTheirFiles() throws Exception {
        write("Road.m3u", tide + "\n" + fog + "\n" + rain + "\n");
        RecyclerView list = open("Road.m3u");
        // The grid button switches the list's layout manager; layout() lays it out again at the
        // new span.
        screen.findViewById(R.id.menu_grid).performClick();
        layout(list);

        // A span count of 4 is expected at this tablet width.
        assertEquals(4, ((androidx.recyclerview.widget.GridLayoutManager) list.getLayoutManager()).getSpanCount());
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((android.widget.TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        assertEquals(Arrays.asList("01 Morning Tide.mp3", "02 Evening Fog.mp3", "05 Neon Rain.flac"), titles);
        // The layout choice is saved under the same preference key that setUp set to "list".
        assertEquals("grid", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.m3uPlaylist_Details_Fragment_layout), null));
    }

    private static CheckBox box(RecyclerView list, int position) {
        // Only rows that are laid out have view holders, so callers run layout() first.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkBox1);
    }

    private static void layout(RecyclerView list) {
        // idle() comes first so posted adapter updates land before the measure; the fixed size
        // leaves room for every row.
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    private RecyclerView open(String name) {
        Intent intent = new Intent(app, new_m3uPlaylistDetailsActivity.class)
                .putExtra("fullpath", m3uFolder.getPath())
                .putExtra("m3uPlaylistName", name);
        // open() stores the screen in the field, because the menu clicks and fragment lookups in
        // the tests go through it.
        screen =
                Robolectric.buildActivity(new_m3uPlaylistDetailsActivity.class, intent).setup().get();
        idle();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertNotNull(list);
        layout(list);
        return list;
    }

    /** Presses the row's drag handle, moves the finger to the target row and lifts it. */
    private static void drag(RecyclerView list, int from, int to) {
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        View handle = row.findViewById(R.id.handle);
        Rect r = new Rect();
        handle.getDrawingRect(r);
        // The handle's rect is moved into the list's coordinates, since the touch events are sent
        // to the list.
        list.offsetDescendantRectToMyCoords(handle, r);
        float x = r.centerX();
        float y = r.centerY();
        // The target point is 2 px above the target row's bottom, so the finger ends inside that
        // row, just below its middle.
        float targetY = list.findViewHolderForAdapterPosition(to).itemView.getBottom() - 2;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 16 ms apart, go from the handle to the target. Step 5, for example, sits
        // halfway at y + (targetY - y) * 5 / 10. Each move is followed by a layout so the drag
        // helper sees the rows where they now are.
        for (int step = 1; step <= 10; step++) {
            float stepY = y + (targetY - y) * step / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x, stepY, 0));
            layout(list);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, targetY, 0));
        // Two seconds of main-looper time let the drop animation end and the playlist rewrite
        // finish before the test reads the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(m3uFolder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private List<String> lines(String name) throws Exception {
        // readAllLines drops the line terminators, so files with LF and CRLF compare the same way.
        return Files.readAllLines(new File(m3uFolder, name).toPath(), StandardCharsets.UTF_8);
    }
}
