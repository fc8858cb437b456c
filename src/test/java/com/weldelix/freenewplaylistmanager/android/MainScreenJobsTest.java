/*
 * Drives the main screen through Robolectric to check jobs it does besides listing tabs: verifying
 * a playlist's files on the first tap, a side detail pane on a wide landscape screen, the
 * dismissible Android notice, the drawer's smart-playlist refresh and the nav header's chosen
 * pictures. Each test sets up the device with Host.install and builds playlists or files through
 * the app's own helper classes. It then starts the app with MainScreenTest.start(true), so the
 * launcher's permission step runs first. Assertions read state back through the same helpers,
 * PlaylistManager for membership and SelectionPreferenceActivity for stored flags, and waitFor
 * polls where results arrive asynchronously.
 */
package com.weldelix.freenewplaylistmanager.android;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.weldelix.freenewplaylistmanager.R;
import com.google.android.material.navigation.NavigationView;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SongData;
import com.weldelix.freenewplaylistmanager.criteria.queryedit_background;
import com.weldelix.freenewplaylistmanager.m3u.M3uPlaylistDetailFragment;
import com.weldelix.freenewplaylistmanager.m3u.M3uPlaylistFragment;
import com.weldelix.freenewplaylistmanager.methods.PlaylistHelper;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.freenewplaylistmanager.poweramp.PlaylistDetailsFragment;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampPlaylistFragment;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.ExternalStorageProvider;
import host.Host;
import host.MediaStoreProvider;

/** The main screen's own jobs: the playlist check on opening, two panes, the Android notice, the nav header's pictures. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * The Robolectric application, which every helper call receives; JUnit builds a new test
     * instance, and Robolectric a new application, for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used both to build the test playlists and to read their members back, so setup and
     * assertions share one access path.
     */
    private final PlaylistManager playlists = new PlaylistManager();
    /**
     * Only read here, to check stored settings such as the verification flag and the header
     * picture entries after the screen has acted.
     */
    private final SelectionPreferenceActivity prefs = new SelectionPreferenceActivity();

    /** A playlist "Road" of the device's first three tracks; returns their media-store ids and file paths. */
    private List<String[]> road() {
        return road(false);
    }

    /**
     * The poweramp flag goes straight to Host.install. Tracks come in ascending media-store id
     * order and get play orders 0, 1, 2: with songs of ids 5, 7, 9 and 11, Road holds 5, 7 and 9
     * at positions 0 to 2.
     */
    private List<String[]> road(boolean poweramp) {
        Host.install(app, null, poweramp);
        playlists.createPlaylist(app, "Road");
        long id = playlists.lookupPlaylistId(app, "Road");
        List<String[]> tracks = new ArrayList<>();
        try (Cursor songs = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Audio.Media._ID)) {
            // Stops at three tracks, or earlier if the cursor runs out, so callers that read
            // tracks.get(2) need a device with at least three songs.
            while (tracks.size() < 3 && songs.moveToNext()) {
                tracks.add(new String[]{songs.getString(songs.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
                        songs.getString(songs.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))});
                // The member is inserted right after it is added to the list, so tracks.size() - 1
                // is both its index in the list and its play order.
                playlists.insertPlaylistMember(app, tracks.get(tracks.size() - 1)[0], id, tracks.size() - 1,
                        new MediaUris().playlistMembersUri(id));
            }
        }
        return tracks;
    }

    /**
     * Members of the default Road playlist.
     */
    private List<String> members() {
        return members("Road");
    }

    /** The playlist's track ids in play order. */
    private List<String> members(String name) {
        List<String> ids = new ArrayList<>();
        // The id is looked up by name on every call rather than cached, so a lookup that returns 0
        // (no such playlist) can be polled until the playlist exists.
        try (Cursor cursor = playlists.queryPlaylistMembers(app, playlists.lookupPlaylistId(app, name))) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
            }
        }
        return ids;
    }

    /** Taps the first row of the Android playlists tab. */
    private static void tapFirstPlaylist(PlaylistMainActivity main) {
        tapFirstPlaylist(main, PlaylistFragment.class);
    }

    /** Taps the first row of the given tab once it lists a playlist. */
    private static void tapFirstPlaylist(PlaylistMainActivity main, Class<? extends Fragment> tab) {
        // Picks the first attached fragment of the requested tab class; get() throws if that tab
        // was never created.
        RecyclerView list = main.getSupportFragmentManager().getFragments().stream().filter(tab::isInstance)
                .findFirst().get().getView().findViewById(R.id.recycler_view);
        // The adapter fills asynchronously, so this waits for at least one row before laying the
        // list out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Robolectric runs no real layout pass, so a fixed 480 by 1600 measure and layout is
        // forced; without it findViewHolderForAdapterPosition(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Lets work posted by the click, such as an activity start or a fragment transaction, run
        // before the caller checks.
        idle();
    }

    /** Waits for the detail pane beside the tabs to show the given kind of playlist with its tracks. */
    private static void detailShows(PlaylistMainActivity main, Class<? extends Fragment> kind, int tracks) {
        // Drains every started intent and requires each to have no component; an explicit activity
        // start would mean the playlist opened full-screen instead of in the side pane.
        for (Intent sent; (sent = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(sent.getComponent());
        }
        // The tablet layout's detailContainer must hold a fragment of the expected class; the
        // assertion message prints whatever is there instead.
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.detailContainer);
        assertTrue(String.valueOf(detail), kind.isInstance(detail));
        RecyclerView list = detail.getView().findViewById(R.id.recycler_view);
        // Waits for the exact track count, so a list that never reaches it, such as one still
        // showing a previous playlist, keeps the wait going.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
    }

    /** Deletes the file behind the media store's back (as over USB), so its row stays listed. */
    private static void deleteUnnoticed(String path) throws Exception {
        // Fails the test at once if there was no file to delete.
        assertTrue(new File(path).delete());
        // Reflection reaches MediaStoreProvider's private scanned map; removing the path from it
        // is how the test hides the deletion from the provider.
        Field scanned = MediaStoreProvider.class.getDeclaredField("scanned");
        scanned.setAccessible(true);
        ((Map<?, ?>) scanned.get(MediaStoreProvider.get())).remove(path);
    }

    @Test
    public void firstOpenRemovesMembersWhoseFilesAreGoneAndLaterOpensDoNot() throws Exception {
        // Road holds tracks 0, 1 and 2; the file of track 1 is then deleted without the media
        // store knowing.
        List<String[]> tracks = road();
        deleteUnnoticed(tracks.get(1)[1]);
        // start(true) grants storage access and returns the main screen, whose first tab is the
        // Android playlists when poweramp is off.
        PlaylistMainActivity main = MainScreenTest.start(true);
        tapFirstPlaylist(main);

        // The tap still opens the detail activity, with the playlist id in a bundle extra stored
        // under playlist_Id.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Playlist_Details_Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(playlists.lookupPlaylistId(app, "Road"), opened.getBundleExtra("playlist_Id").getLong("playlist_Id"));
        // Verification dropped only track 1, kept 0 and 2 in order, and cleared the flag that asks
        // for it.
        assertEquals(Arrays.asList(tracks.get(0)[0], tracks.get(2)[0]), members());
        assertFalse(prefs.isPlaylistVerification(app));

        // A second file goes missing after the flag is cleared; tapping again must leave track 2
        // listed, so no second verification runs.
        deleteUnnoticed(tracks.get(2)[1]);
        tapFirstPlaylist(main);
        assertEquals(Arrays.asList(tracks.get(0)[0], tracks.get(2)[0]), members());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletATappedPlaylistsTracksShowBesideTheTabs() throws Exception {
        // With poweramp on, the pager's pages are poweramp, android, m3u and smb in that order, as
        // MainScreenTest checks, so pages 0 to 2 are used below.
        List<String[]> tracks = road(true);
        // Loud gets the first two files at positions 0 and 1, which is why its detail pane must
        // show 2 rows.
        PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
        poweramp.createPlaylist(app, "Loud");
        long loud = poweramp.getPlaylistIdByName(app, "Loud");
        try (Cursor files = poweramp.queryAllFiles(app)) {
            for (int i = 0; i < 2 && files.moveToNext(); i++) {
                poweramp.addPlaylistEntry(app, files.getString(files.getColumnIndexOrThrow(poweramp.fileIdAlias)), loud, i);
            }
        }
        // The default m3u folder is created and a persisted read/write grant on its tree URI taken
        // before the main screen starts, since the m3u tab is expected to list it.
        File m3u = new get_Default_Path().getDefaultPath(app, "m3u");
        m3u.mkdirs();
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(m3u),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Night.m3u names one track by path after the #EXTM3U header, so its detail pane must show
        // 1 row.
        Files.write(new File(m3u, "Night.m3u").toPath(), ("#EXTM3U\n" + tracks.get(0)[1] + "\n").getBytes(StandardCharsets.UTF_8));
        PlaylistMainActivity main = MainScreenTest.start(true);

        // The wide landscape qualifier gives the two-pane layout; each tap must fill
        // detailContainer instead of starting an activity, and detailShows checks the detail class
        // and row count.
        tapFirstPlaylist(main, PowerampPlaylistFragment.class);
        detailShows(main, PlaylistDetailsFragment.class, 2);
        ((ViewPager) main.findViewById(R.id.viewpagercontainer)).setCurrentItem(1);
        // Page 1 is the android tab, whose first playlist is Road with 3 tracks.
        tapFirstPlaylist(main);
        detailShows(main, PlaylistDetailFragment.class, 3);
        ((ViewPager) main.findViewById(R.id.viewpagercontainer)).setCurrentItem(2);
        // Page 2 is the m3u tab, listing Night.m3u.
        tapFirstPlaylist(main, M3uPlaylistFragment.class);
        detailShows(main, M3uPlaylistDetailFragment.class, 1);
    }

    @Test
    public void androidNoticeStaysAwayOnceDontShowAgainIsTicked() {
        // Without poweramp the notice shows at start as a DialogFragment tagged messageBox.
        Host.install(app, null, false);
        PlaylistMainActivity main = MainScreenTest.start(true);
        DialogFragment notice = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("messageBox");
        // Its message must be the androidR string; ticking dont_show_again_box is the only action
        // taken before starting again.
        assertEquals(app.getString(R.string.androidR),
                ((TextView) notice.getDialog().findViewById(R.id.dont_show_again_message)).getText().toString());
        ((CheckBox) notice.getDialog().findViewById(R.id.dont_show_again_box)).performClick();

        // A second start on the same device and preferences must show no messageBox fragment at
        // all.
        main = MainScreenTest.start(true);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("messageBox"));
    }

    @Test
    public void drawersSmartPlaylistRefreshRefillsTheSavedQuerysPlaylist() throws Exception {
        Host.install(app, null, false);
        // The query file goes into default_folder under the storage root, and a persisted
        // read/write grant on that folder's tree is taken before the app starts.
        File queries = new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder));
        queries.mkdirs();
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(queries),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Title carries the Artist label, artist the equals label and year the value; the test
        // later expects the playlist to hold exactly the songs whose artist is The Quiet Coast.
        SongData rule = new SongData();
        rule.setTitle(app.getString(R.string.Artist));
        rule.setArtist(app.getString(R.string.equals));
        rule.setYear("The Quiet Coast");
        // The file is named quiet, with an empty string, Quiet and android as its other arguments;
        // the test later waits for a playlist named Quiet.
        new PlaylistHelper().writePlaylist(app, "quiet", queries, Collections.singletonList(rule), "", "Quiet", "android");
        PlaylistMainActivity main = MainScreenTest.start(true);

        // Choosing smart_playlists starts queryedit_background; Robolectric does not launch
        // started activities, so the test builds it from that intent itself.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.smart_playlists));
        Robolectric.buildActivity(queryedit_background.class, shadowOf(main).getNextStartedActivity()).setup();
        List<String> quiet = new ArrayList<>();
        // The expected ids are read straight from the media store with the same artist filter; the
        // device must hold exactly two such songs.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, "artist = 'The Quiet Coast'", null, MediaStore.Audio.Media._ID)) {
            while (c.moveToNext()) quiet.add(c.getString(0));
        }
        Collections.sort(quiet);
        assertEquals(2, quiet.size());
        // Polls until Quiet exists, with lookup returning 0 before that, and its members, once
        // sorted, equal the expected ids; sorting makes the check ignore play order.
        waitFor(() -> {
            if (playlists.lookupPlaylistId(app, "Quiet") == 0) return false;
            List<String> filled = members("Quiet");
            Collections.sort(filled);
            return quiet.equals(filled);
        });
    }

    /** A solid-coloured picture in the device's Pictures folder; returns its picker (documents) URI. */
    private static Uri picture(String name, int colour) throws Exception {
        // Writes an 8 by 8 PNG of one colour under the external storage Pictures folder.
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The documents URI is the kind a document picker hands back, built on the
        // primary:Pictures/ id to name the same file written above.
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Pictures/" + name);
    }

    /**
     * Returns the centre pixel of the view's drawable, or 0 when it is not a BitmapDrawable, as
     * before any picture is set. 0 is transparent black and never equals Color.RED or Color.BLUE,
     * so the waits keep polling.
     */
    private static int shown(PlaylistMainActivity main, int view) {
        Drawable drawable = ((ImageView) main.findViewById(view)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * NATIVE graphics mode gives bitmaps real pixels, so the PNGs written by picture decode back
     * to their colours and getPixel can tell red from blue.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void navHeaderPicturesArePickedKeptAndResetByALongPress() throws Exception {
        Host.install(app, null, false);
        PlaylistMainActivity main = MainScreenTest.start(true);
        // Tapping circleView must start an ACTION_OPEN_DOCUMENT picker for images; receiveResult
        // answers it with a red picture, as a picker would.
        main.findViewById(R.id.circleView).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture("me.png", Color.RED)));
        // A tap on nav_header starts the next picker, which is answered with a blue picture for
        // the header background.
        main.findViewById(R.id.nav_header).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picture("sky.png", Color.BLUE)));
        // Copied to an effectively final local for the lambda, since main is reassigned below.
        PlaylistMainActivity first = main;
        waitFor(() -> shown(first, R.id.circleView) == Color.RED && shown(first, R.id.nav_background) == Color.BLUE);

        // kept: the next main screen shows them once its drawer opens
        main = Robolectric.buildActivity(PlaylistMainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The new activity is built directly, not through start, and its drawer opened; it must
        // show the same pictures, which therefore come from storage rather than the first screen.
        PlaylistMainActivity next = main;
        waitFor(() -> shown(next, R.id.circleView) == Color.RED && shown(next, R.id.nav_background) == Color.BLUE);

        // A long press on the header clears both stored picture entries, which then read as null.
        main.findViewById(R.id.nav_header).performLongClick();
        assertNull(prefs.getDrawerPicture(app));
        assertNull(prefs.getNavHeaderBackground(app));
    }
}
