/*
 * Runs the library screen, its four tabs and the screens they open against a media store and
 * storage that Host.install fills, acting as the user does: tapping rows, ticking with long
 * clicks, and picking menu items and dialog entries. Shared helpers lay a RecyclerView out at
 * phone size and read its rows, wait for a list to reach its expected row count, find a tab's
 * fragment, and click a row or a row-menu entry by its text. A screen that another one starts is
 * captured as the intent it fired and rebuilt from it with Robolectric. Background work is awaited
 * with waitFor or by idling the main looper before results such as playlist members, m3u lines,
 * CSV lines, ratings or deleted files are checked.
 */
package com.weldelix.freenewplaylistmanager.android.library;

import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.weldelix.freenewplaylistmanager.AddToPlaylist;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.android.Playlist_Details_Activity;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import host.ExternalStorageProvider;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    /**
     * Fetched again before each test; every test installs its own library with Host.install before
     * building a screen.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Lays the list out on a phone-sized screen and reads the given text views of every row shown. */
    private static List<String> rows(RecyclerView list, int... textIds) {
        // A 4000-pixel height lets every row of these short lists be laid out, because only
        // laid-out rows are children to read. Calling this is also how other helpers and tests lay
        // a list out before using getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : textIds) {
                row.append(row.length() == 0 ? "" : " ").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            shown.add(row.toString());
        }
        return shown;
    }

    private static RecyclerView loadedList(View screen, int listId, int rowCount) throws InterruptedException {
        RecyclerView list = screen.findViewById(listId);
        // Lists fill in the background, so this waits until an adapter is set and holds exactly
        // the expected number of rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rowCount);
        return list;
    }

    private static <T extends Fragment> T tab(showallMusicActivity screen, Class<T> type) {
        // The pager's tabs are fragments of the activity's manager; the first of the requested
        // type is returned, and a missing one fails the test.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Taps the row showing the text in the given view, as the user opens an album, artist or genre. */
    private static void tapRow(RecyclerView list, int textId, String text) {
        // Lays the list out first so the rows exist as children; the first row whose text matches
        // is clicked, and no match fails the test.
        rows(list, textId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private showallMusicActivity library() throws InterruptedException {
        // Idling the main looper runs the work the new screen posted while starting.
        showallMusicActivity screen = Robolectric.buildActivity(showallMusicActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void tabsAreTitledWithTheCountsOfTheScannedMusicAndTracksListByTitle() throws Exception {
        Host.install(app, null, false);
        showallMusicActivity screen = library();

        // Tab titles carry the counts of the installed library.
        PagerAdapter tabs = ((ViewPager) screen.findViewById(R.id.viewpagercontainer)).getAdapter();
        // The sample music: 5 files, in 3 albums by 3 artists, tagged Ambient, Electronic and Folk.
        assertEquals("5 Tracks", tabs.getPageTitle(0).toString());
        assertEquals("3 Albums", tabs.getPageTitle(1).toString());
        assertEquals("3 Artists", tabs.getPageTitle(2).toString());
        assertEquals("3 Genres", tabs.getPageTitle(3).toString());

        // Tracks come in title order, each with its artist.
        RecyclerView tracks = loadedList(tab(screen, ShowAllTracksFragment.class).getView(), R.id.recycler_view, 5);
        assertEquals(Arrays.asList("Dust and Rails Mara Velde", "Evening Fog The Quiet Coast",
                        "Glass City Static Avenue", "Morning Tide The Quiet Coast", "Neon Rain Static Avenue"),
                rows(tracks, R.id.title, R.id.text1));
        // The progress bar is gone once the tracks have loaded.
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void openingAnAlbumListsItsTracksByTrackNumber() throws Exception {
        // Harbor Lights' track 2 is scanned first (file a.mp3), so neither scan order nor title order
        // gives the track order.
        File music = new File(app.getCacheDir(), "music");
        // Only these two copies are in the music folder handed to Host.install, so the library
        // holds a single album.
        File harbor = new File(music, "Harbor Lights");
        harbor.mkdirs();
        Files.copy(new File(Host.SAMPLE_MUSIC, "Harbor Lights/02 Evening Fog.mp3").toPath(), new File(harbor, "a.mp3").toPath());
        Files.copy(new File(Host.SAMPLE_MUSIC, "Harbor Lights/01 Morning Tide.mp3").toPath(), new File(harbor, "b.mp3").toPath());
        Host.install(app, music, false);
        showallMusicActivity screen = library();

        RecyclerView albums = loadedList(tab(screen, AlbumsFragment.class).getView(), R.id.recycler_view, 1);
        tapRow(albums, R.id.title, "Harbor Lights");
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // The album screen is built from the intent the tap started, carrying its extras.
        albumsdetails_Activity album = Robolectric.buildActivity(albumsdetails_Activity.class, opened).setup().get();

        assertEquals("Harbor Lights", ((TextView) album.findViewById(R.id.AlbumName)).getText().toString());
        RecyclerView tracks = loadedList(album.getWindow().getDecorView(), R.id.albumTrackslistView, 2);
        // Track-number order: Morning Tide, track 1 but file b.mp3, comes first.
        assertEquals(Arrays.asList("1 Morning Tide", "2 Evening Fog"), rows(tracks, R.id.trackno, R.id.track_title));
    }

    @Test
    public void aGenresTracksGoToANewAndroidPlaylist() throws Exception {
        Host.install(app, null, false);
        // Setting the playlist-type preference to the android value sends new playlists to the
        // media store, where members reads them.
        app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.set_playlist_pref_key), app.getString(R.string.android)).commit();
        showallMusicActivity screen = library();
        ((ViewPager) screen.findViewById(R.id.viewpagercontainer)).setCurrentItem(3);
        // Idling after switching to the fourth tab lets the pager create the genres fragment and
        // start its load.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView genres = loadedList(tab(screen, GenreFragment.class).getView(), R.id.recycler_view, 3);
        tapRow(genres, R.id.title, "Ambient");
        Intent opened = shadowOf(screen).getNextStartedActivity();
        showgenreDetails_Activity genre = Robolectric.buildActivity(showgenreDetails_Activity.class, opened).setup().get();
        RecyclerView tracks = loadedList(genre.getWindow().getDecorView(), R.id.recycler_view, 2);
        List<String> shown = rows(tracks, R.id.title);
        // Compared as sets, since only membership, not order, is asserted for the genre list.
        assertEquals(new HashSet<>(Arrays.asList("Morning Tide", "Evening Fog")), new HashSet<>(shown));

        // The header check box ticks every track of the genre.
        genre.findViewById(R.id.maincheckBox).performClick();
        String name = AddToPlaylist.newPlaylistUnderTheOfferedName(genre);

        // the playlist is filled in the background
        waitFor(() -> members(name).size() == shown.size());
        // The playlist holds the tracks in the order the genre screen showed them.
        assertEquals(shown, members(name));
    }

    /** The titles of the media-store playlist's members, in play order. */
    private List<String> members(String playlistName) {
        // Finds the playlist by name; its members are then read in play order.
        long playlist = new PlaylistManager().lookupPlaylistId(app, playlistName);
        List<String> members = new ArrayList<>();
        // Only the title column is read; a null cursor leaves the list empty.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                new String[]{MediaStore.Audio.Playlists.Members.TITLE}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
            while (c != null && c.moveToNext()) members.add(c.getString(0));
        }
        return members;
    }

    @Test
    public void aGenresTracksAreAddedToTheEndOfAChosenM3uPlaylist() throws Exception {
        Host.install(app, null, false);
        // The folder named by default_folder under the storage root holds the m3u playlists and is
        // where the export writes.
        File folder = new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder));
        folder.mkdirs();
        // Granting read and write on that folder's tree lets the app list and change the files in
        // it.
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(folder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        String dust = new File(Host.musicFolder(), "Copper Road/03 Dust and Rails.m4a").getPath();
        // road.m3u starts with one path, Dust and Rails, followed by a newline.
        Files.write(new File(folder, "road.m3u").toPath(), (dust + "\n").getBytes(StandardCharsets.UTF_8));
        String ambient;
        // The Ambient genre's id, passed with its name in the intent, opens the genre screen
        // directly rather than through the tabs.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID}, MediaStore.Audio.Genres.NAME + " = ?", new String[]{"Ambient"}, null)) {
            c.moveToFirst();
            ambient = c.getString(0);
        }
        showgenreDetails_Activity genre = Robolectric.buildActivity(showgenreDetails_Activity.class,
                new Intent(app, showgenreDetails_Activity.class).putExtra("Genre", "Ambient").putExtra("Genre_Id", ambient))
                .setup().get();
        loadedList(genre.getWindow().getDecorView(), R.id.recycler_view, 2);

        genre.findViewById(R.id.maincheckBox).performClick();
        // With every track ticked, the menu item opens the playlist chooser as the fragment tagged
        // detailDiag.
        shadowOf(genre).clickMenuItem(R.id.add_to_playlist);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment playlists = (DialogFragment) genre.getSupportFragmentManager().findFragmentByTag("detailDiag");
        // The dialog exists only once the fragment has created it.
        waitFor(() -> playlists.getDialog() != null);
        tapRow(playlists.getDialog().findViewById(R.id.playlist_recycleView), R.id.playlist, "road.m3u");

        File road = new File(folder, "road.m3u");
        // The file grows past its single starting line once the append is written.
        waitFor(() -> road.length() > dust.length() + 1);
        List<String> paths = new ArrayList<>();
        for (String line : Files.readAllLines(road.toPath(), StandardCharsets.UTF_8)) {
            // Lines starting with # are skipped so that only paths are compared.
            if (!line.startsWith("#")) paths.add(line);
        }
        // The old entry stays first: the tracks are appended, not written over it.
        assertEquals(dust, paths.get(0));
        // The two Ambient tracks follow in either order, and nothing else is added.
        assertEquals(new HashSet<>(Arrays.asList(new File(Host.musicFolder(), "Harbor Lights/01 Morning Tide.mp3").getPath(),
                new File(Host.musicFolder(), "Harbor Lights/02 Evening Fog.mp3").getPath())), new HashSet<>(paths.subList(1, 3)));
        assertEquals(3, paths.size());
    }

    @Test
    public void exportWritesOneQuotedLinePerTrackIntoTheM3uFolder() throws Exception {
        Host.install(app, null, false);
        File folder = new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder));
        folder.mkdirs();
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(folder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        showallMusicActivity screen = library();
        loadedList(tab(screen, ShowAllTracksFragment.class).getView(), R.id.recycler_view, 5);

        // Export runs in the background; the notification under the export's id appears when it
        // ends.
        shadowOf(screen).clickMenuItem(R.id.export_csv);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(12345) != null);

        List<String> lines = Files.readAllLines(new File(folder, "all_tracks.csv").toPath(), StandardCharsets.UTF_8);
        // A header of eleven bar-separated columns, then one line for each of the five tracks.
        assertEquals("path|trackno|track|artist|album|genre|composer|duration|year|rating|times_played", lines.get(0));
        assertEquals(6, lines.size());
        for (String line : lines.subList(1, 6)) {
            // Each field is quoted and holds no quote, with eleven fields in all, matching the
            // header.
            assertTrue(line, line.matches("\"[^\"]*\"(\\|\"[^\"]*\"){10}"));
        }
        String music = Host.musicFolder().getPath();
        // Neon Rain's line in header order; the composer is written as the text null, and the
        // rating and play count as 0.
        assertTrue(lines.contains("\"" + music + "/Night Circuits/05 Neon Rain.flac\"|\"5\"|\"Neon Rain\"|\"Static Avenue\""
                + "|\"Night Circuits\"|\"Electronic\"|\"null\"|\"2000\"|\"2016\"|\"0\"|\"0\""));
        Notification done = shadowOf(notifications).getNotification(12345);
        // The finished notification names the file it wrote.
        assertEquals(app.getString(R.string.csvExportComplete), shadowOf(done).getContentTitle().toString());
        assertEquals(new File(folder, "all_tracks.csv").getPath(), shadowOf(done).getContentText().toString());
    }

    @Test
    public void exportWithoutAccessToTheM3uFolderSaysSoWithThatFolder() throws Exception {
        Host.install(app, null, false);
        // No permission is granted on the m3u folder in this test.
        showallMusicActivity screen = library();
        loadedList(tab(screen, ShowAllTracksFragment.class).getView(), R.id.recycler_view, 5);

        shadowOf(screen).clickMenuItem(R.id.export_csv);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(12345) != null);

        Notification refused = shadowOf(notifications).getNotification(12345);
        // The refusal names the folder the app needs access to.
        assertEquals(app.getString(R.string.setpermissions_defaults), shadowOf(refused).getContentTitle().toString());
        assertEquals(new File(ExternalStorageProvider.storageRoot(), app.getString(R.string.default_folder)).getPath(),
                shadowOf(refused).getContentText().toString());
    }

    /** Opens the row's menu with its menu button and taps the item with the given label. */
    private void chooseInRowMenu(RecyclerView list, int row, int label) {
        // The row's dot menu opens an AlertDialog list; the item is found by its label, so the
        // test does not rest on menu order.
        list.getChildAt(row).findViewById(R.id.dot_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) labels.add(items.getItemAtPosition(i).toString());
        shadowOf(items).performItemClick(labels.indexOf(app.getString(label)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTrackRowsMenuAddsThatTrackToAPlaylist() throws Exception {
        Host.install(app, null, false);
        // New playlists go to the media store.
        app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.set_playlist_pref_key), app.getString(R.string.android)).commit();
        showallMusicActivity screen = library();
        RecyclerView tracks = loadedList(tab(screen, ShowAllTracksFragment.class).getView(), R.id.recycler_view, 5);
        // Lays the list out so the rows are children.
        rows(tracks, R.id.title);

        // The third row (Glass City): its menu button opens the row's menu; "add to playlist" there.
        chooseInRowMenu(tracks, 2, R.string.add_to_playlist);

        DialogFragment playlists = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("detailDiag");
        // The chooser is given exactly the tapped row's media-store id.
        assertEquals(Arrays.asList(new MediaStoreQueries().getIdByPath(app,
                        new File(Host.musicFolder(), "Night Circuits/06 Glass City.flac").getPath())),
                playlists.getArguments().getStringArrayList("audioIds"));
    }

    @Test
    public void aStarTappedOnATrackRowIsPowerampsRatingAndShowsOnTheNextVisit() throws Exception {
        // This test alone installs with true as the third argument, and it expects the star bar to
        // be visible and the rating to be stored in Poweramp's library.
        Host.install(app, null, true);
        showallMusicActivity screen = library();
        RecyclerView tracks = loadedList(tab(screen, ShowAllTracksFragment.class).getView(), R.id.recycler_view, 5);
        rows(tracks, R.id.title);

        // The fifth row (Neon Rain): the user taps its fourth star.
        SimpleRatingBar stars = tracks.getChildAt(4).findViewById(R.id.ratingBar);
        assertEquals(View.VISIBLE, stars.getVisibility());
        // Setting four stars and then clicking the bar together act as the user's tap on the
        // fourth star.
        stars.setRating(4);
        stars.performClick();

        String path = new File(Host.musicFolder(), "Night Circuits/05 Neon Rain.flac").getPath();
        // The rating is read back from Poweramp's library by the track's path.
        assertEquals(4, new PowerampLibraryHelper().getRating(app, path));
        // A fresh screen reloads the rows, so the four stars it shows come from the stored rating.
        showallMusicActivity again = library();
        RecyclerView shown = loadedList(tab(again, ShowAllTracksFragment.class).getView(), R.id.recycler_view, 5);
        rows(shown, R.id.title);
        assertEquals(4f, ((SimpleRatingBar) shown.getChildAt(4).findViewById(R.id.ratingBar)).getRating(), 0f);
    }

    @Test
    public void onWhichPlaylistsListsThoseHoldingTheRowsTrackAndOpensTheTappedOne() throws Exception {
        Host.install(app, null, false);
        PlaylistManager playlists = new PlaylistManager();
        MediaStoreQueries songs = new MediaStoreQueries();
        String glass = songs.getIdByPath(app, new File(Host.musicFolder(), "Night Circuits/06 Glass City.flac").getPath());
        String tide = songs.getIdByPath(app, new File(Host.musicFolder(), "Harbor Lights/01 Morning Tide.mp3").getPath());
        // Road holds both tracks, Dawn only Morning Tide, and Night only Glass City, so Glass
        // City's row should list Road and Night but not Dawn.
        for (String[] playlist : new String[][]{{"Road", tide, glass}, {"Dawn", tide}, {"Night", glass}}) {
            playlists.createPlaylist(app, playlist[0]);
            long id = playlists.lookupPlaylistId(app, playlist[0]);
            for (int i = 1; i < playlist.length; i++) {
                // Play order counts from 1 within each playlist.
                playlists.insertPlaylistMember(app, playlist[i], id, i, MediaStore.Audio.Playlists.Members.getContentUri("external", id));
            }
        }
        showallMusicActivity screen = library();
        RecyclerView tracks = loadedList(tab(screen, ShowAllTracksFragment.class).getView(), R.id.recycler_view, 5);
        rows(tracks, R.id.title);
        chooseInRowMenu(tracks, 2, R.string.library_on_playlists);

        DialogFragment found = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("foundPlaylistsDiag");
        // The names of the found playlists, as listed in the dialog.
        ListView names = found.getDialog().findViewById(R.id.playlist_listView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < names.getCount(); i++) shown.add(names.getItemAtPosition(i).toString());
        assertEquals(new HashSet<>(Arrays.asList("Road", "Night")), new HashSet<>(shown));
        // Tapping Night opens the playlist details screen.
        shadowOf(names).performItemClick(shown.indexOf("Night"));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Playlist_Details_Activity.class.getName(), opened.getComponent().getClassName());
        Playlist_Details_Activity details = Robolectric.buildActivity(Playlist_Details_Activity.class, opened).setup().get();
        // It shows Night's single member.
        RecyclerView members = loadedList(details.getWindow().getDecorView(), R.id.recycler_view, 1);
        assertEquals(Arrays.asList("Glass City"), rows(members, R.id.title));
    }

    @Test
    public void trackDetailsFromARowsMenuShowThatTracksTags() throws Exception {
        Host.install(app, null, false);
        showallMusicActivity screen = library();
        RecyclerView tracks = loadedList(tab(screen, ShowAllTracksFragment.class).getView(), R.id.recycler_view, 5);
        rows(tracks, R.id.title);

        // The third row (Glass City)
        chooseInRowMenu(tracks, 2, R.string.library_track_details);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // The details screen is opened with the row's track id.
        assertEquals(new MediaStoreQueries().getIdByPath(app,
                new File(Host.musicFolder(), "Night Circuits/06 Glass City.flac").getPath()), opened.getStringExtra("TrackId"));
        com.weldelix.freenewplaylistmanager.android.tracksdetails_Activity details = Robolectric.buildActivity(
                com.weldelix.freenewplaylistmanager.android.tracksdetails_Activity.class, opened).setup().get();
        // The tags shown are Glass City's own.
        assertEquals("Glass City", ((TextView) details.findViewById(R.id.texttrackdata)).getText().toString());
        assertEquals("Static Avenue", ((TextView) details.findViewById(R.id.textartistdata)).getText().toString());
        assertEquals("Night Circuits", ((TextView) details.findViewById(R.id.textalbumdata)).getText().toString());
    }

    @Test
    public void tickedAlbumsTracksGoToAPlaylistAndTheirFilesCanBeDeleted() throws Exception {
        Host.install(app, null, false);
        // New playlists go to the media store.
        app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.set_playlist_pref_key), app.getString(R.string.android)).commit();
        // Write access on the music folder's tree is what lets the tick-and-delete step remove
        // files.
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(Host.musicFolder()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        showallMusicActivity screen = library();
        ((ViewPager) screen.findViewById(R.id.viewpagercontainer)).setCurrentItem(1);
        // Idling after moving to the albums tab creates its fragment.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView albums = loadedList(tab(screen, AlbumsFragment.class).getView(), R.id.recycler_view, 3);
        // Row positions are looked up by title, not assumed.
        List<String> names = rows(albums, R.id.title);

        // A long click ticks the album, and the menu then acts on the ticked albums.
        albums.getChildAt(names.indexOf("Harbor Lights")).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.add_to_playlist);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment playlists = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("detailDiag");
        MediaStoreQueries media = new MediaStoreQueries();
        // Harbor Lights' two tracks, in track order.
        assertEquals(Arrays.asList(media.getIdByPath(app, new File(Host.musicFolder(), "Harbor Lights/01 Morning Tide.mp3").getPath()),
                        media.getIdByPath(app, new File(Host.musicFolder(), "Harbor Lights/02 Evening Fog.mp3").getPath())),
                playlists.getArguments().getStringArrayList("audioIds"));
        // Dismissed so that the next dialog shown is the latest.
        playlists.dismiss();

        // Lays the list out again after the dialog before reading its children.
        rows(albums, R.id.title);
        albums.getChildAt(names.indexOf("Night Circuits")).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.delete_tracks_from_sdcard);
        // Confirming in the dialog deletes the ticked album's files.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        // Night Circuits' folder is emptied, while Harbor Lights keeps its two files.
        assertEquals(0, new File(Host.musicFolder(), "Night Circuits").list().length);
        assertEquals(2, new File(Host.musicFolder(), "Harbor Lights").list().length);
    }

    @Test
    public void openingAnArtistListsOnlyTheirAlbums() throws Exception {
        Host.install(app, null, false);
        showallMusicActivity screen = library();
        ((ViewPager) screen.findViewById(R.id.viewpagercontainer)).setCurrentItem(2);
        // Idling creates the artists tab that the pager moved to.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView artists = loadedList(tab(screen, ArtistsFragment.class).getView(), R.id.recycler_view, 3);
        tapRow(artists, R.id.title, "Static Avenue");
        // Built from the intent the row tap started.
        showartistdetails_Activity artist = Robolectric.buildActivity(showartistdetails_Activity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();

        RecyclerView albums = loadedList(artist.getWindow().getDecorView(), R.id.recycler_view, 1);
        // Only Static Avenue's one album is listed.
        assertEquals(Arrays.asList("Night Circuits"), rows(albums, R.id.album));
    }
    @Test
    public void tracksSortByArtistDescendingThenTheTickedGoToTheTagEditorOrAreDeleted() throws Exception {
        Host.install(app, null, false);
        // Write access on the music folder for the delete step.
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(Host.musicFolder()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        showallMusicActivity screen = library();
        RecyclerView tracks = loadedList(tab(screen, ShowAllTracksFragment.class).getView(), R.id.recycler_view, 5);
        shadowOf(screen).clickMenuItem(R.id.sort_artist_desc);
        // The re-sort loads in the background, so this waits for the new first row.
        waitFor(() -> rows(tracks, R.id.title).get(0).equals("Evening Fog"));
        // Artists run from The Quiet Coast down to Mara Velde, and within an artist the tracks are
        // in title order.
        assertEquals(Arrays.asList("Evening Fog", "Morning Tide", "Glass City", "Neon Rain", "Dust and Rails"), rows(tracks, R.id.title));

        // Long clicks tick Evening Fog and Glass City, rows 0 and 2.
        tracks.getChildAt(0).performLongClick();
        tracks.getChildAt(2).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.editmp3);
        shadowOf(Looper.getMainLooper()).idle();
        MediaStoreQueries media = new MediaStoreQueries();
        File fog = new File(Host.musicFolder(), "Harbor Lights/02 Evening Fog.mp3");
        File glass = new File(Host.musicFolder(), "Night Circuits/06 Glass City.flac");
        // The tag editor, tagged mp3Diag, is given both ticked tracks' ids in list order.
        DialogFragment editor = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("mp3Diag");
        assertEquals(Arrays.asList(media.getIdByPath(app, fog.getPath()), media.getIdByPath(app, glass.getPath())),
                editor.getArguments().getStringArrayList("audioIds"));
        editor.dismiss();

        rows(tracks, R.id.title);
        // After the editor closes, the third row, Glass City, is long-clicked and then deleted.
        tracks.getChildAt(2).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.delete_tracks_from_sdcard);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        // Glass City's file is gone while Evening Fog's stays.
        assertEquals(false, glass.exists());
        assertEquals(true, fog.exists());
    }
}
