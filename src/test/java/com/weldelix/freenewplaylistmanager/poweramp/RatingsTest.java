/*
 * Tests the star-to-POPM conversion in PowerampLibraryHelper and the services that move ratings
 * between Poweramp and the sample files' tags, reading the tags back through the tag libraries for
 * each format. Further tests drive the playlists tab's ratings menus (export and import, rating a
 * playlist, zeroing all ratings, writing a playlist's ratings and play counts into tags). rate and
 * ratings set and read Poweramp's ratings in FILES order, so each list of five stars matches FILES
 * by index. Finished services write a log into the granted folder and post a notification, which
 * assertLog checks.
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static com.weldelix.freenewplaylistmanager.folders.BrowseShareFolderTest.grantedM3uFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.AudioFileTags;
import com.weldelix.freenewplaylistmanager.libraries.AudioTagHelper;
import com.weldelix.freenewplaylistmanager.libraries.Id3TagEditor;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampPlaylistFragmentTest.TabScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;

/** Poweramp's ratings, the rating services and the ratings file. */
@RunWith(RobolectricTestRunner.class)
public class RatingsTest {

    /**
     * Paths are relative to the music folder; their index order is the order of rate, ratings and
     * playlist.
     */
    private static final String[] FILES = {"Harbor Lights/01 Morning Tide.mp3", "Harbor Lights/02 Evening Fog.mp3",
            "Copper Road/03 Dust and Rails.m4a", "Night Circuits/05 Neon Rain.flac", "Night Circuits/06 Glass City.flac"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
    private File logFolder;

    @Before
    public void setUp() {
        Host.install(app, null, true);
        // The granted folder is where the services write their logs, which assertLog reads.
        logFolder = grantedM3uFolder();
    }

    @Test
    public void starsMapToPopmValuesAndBack() {
        // popm[stars] is the stored value for each star count from 0 to 5, and each must convert
        // back to the same stars.
        int[] popm = {0, 1, 64, 128, 196, 255};
        for (int stars = 0; stars <= 5; stars++) {
            assertEquals(popm[stars], poweramp.ratingToStoredValue(stars));
            assertEquals(stars, poweramp.storedValueToRating(popm[stars]));
        }
        // band edges of tags written by other players
        int[][] edges = {{63, 1}, {64, 2}, {127, 2}, {195, 3}, {196, 4}, {249, 4}, {250, 5}};
        for (int[] edge : edges) assertEquals(edge[1], poweramp.storedValueToRating(edge[0]));
    }

    @Test
    public void ratingsGoToTheFilesTagsAndBackIntoPoweramp() throws Exception {
        // With these ratings the mp3 files take 255 and 64, the m4a 196, and the flac files 1 and
        // 128, as the matching popm entries for 5, 2, 4, 1 and 3 stars.
        rate(5, 2, 4, 1, 3);
        servicepa2popm toTags = Robolectric.buildService(servicepa2popm.class).create().get();
        toTags.onHandleIntent(new Intent());
        assertEquals(255, (int) new Id3TagEditor().getRating(file(0)));
        assertEquals(64, (int) new Id3TagEditor().getRating(file(1)));
        assertEquals(196, (int) new AudioFileTags().getRating(file(2)));
        assertEquals(1, new AudioTagHelper().getRating(file(3)));
        assertEquals(128, new AudioTagHelper().getRating(file(4)));
        // The service also writes its log and posts the finished notification with this id.
        assertLog(12345, R.string.pa2PopmErrorLog);

        // overwriting: every rating comes back from the tags
        rate(0, 0, 1, 0, 0);
        popm2pa();
        assertEquals(Arrays.asList(5, 2, 4, 1, 3), ratings());
        assertLog(54321, R.string.popm2paErrorlog);

        // not overwriting: only unrated tracks take the tags' rating
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.updatePowerampFromPopm_key), false).commit();
        // With overwriting off, indexes 1 and 3 keep their Poweramp ratings of 3 and 5, while the
        // unrated ones take 5, 4 and 3 from the tags.
        rate(0, 3, 0, 5, 0);
        popm2pa();
        assertEquals(Arrays.asList(5, 3, 4, 5, 3), ratings());
    }

    @Test
    public void theLastExportedRatingsAreRestoredByTheImport() {
        TabScreen screen = Robolectric.buildActivity(TabScreen.class).setup().get();
        rate(2, 2, 2, 2, 2);
        // Two exports are made, so the import must restore the later one, 5, 2, 4, 1, 3, not the
        // all-2 one.
        export(screen);
        rate(5, 2, 4, 1, 3);
        export(screen);

        rate(1, 1, 1, 1, 1);
        shadowOf(screen).clickMenuItem(R.id.import_pamp);
        waitFor(() -> ratings().equals(Arrays.asList(5, 2, 4, 1, 3)));
    }

    /** The log was written, and the finished notification names it and opens it. */
    private void assertLog(int notificationId, int name) {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is posted when the work finishes, so the test waits for it before
        // checking the log file.
        waitFor(() -> shadowOf(notifications).getNotification(notificationId) != null);
        File log = new File(logFolder, app.getString(name));
        assertTrue(log.length() > 0);
        Notification finished = shadowOf(notifications).getNotification(notificationId);
        // The notification's sub-text is the log's path, and tapping it starts an activity.
        assertEquals(log.getPath(), finished.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertTrue(shadowOf(finished.contentIntent).isActivityIntent());
    }

    @Test
    public void aPlaylistsTracksAreRatedTogetherAndAllRatingsZeroed() {
        rate(1, 1, 1, 1, 1);
        // Road holds only indexes 2 and 4, so only those two change from 1 to 4.
        long road = playlist("Road", 2, 4);
        TabScreen screen = Robolectric.buildActivity(TabScreen.class).setup().get();
        // Waits until the single playlist row is laid out before opening its menu.
        waitFor(() -> screen.tab.getView().<RecyclerView>findViewById(R.id.recycler_view).getChildCount() == 1);
        PowerampPlaylistFragmentTest.rowMenu(screen, 0, R.id.rate_poweramp_playlist);
        Dialog stars = ShadowDialog.getLatestDialog();
        ((RatingBar) stars.findViewById(R.id.ratingBar)).setRating(4);
        stars.findViewById(R.id.okbutton).performClick();
        waitFor(() -> ratings().equals(Arrays.asList(1, 1, 4, 1, 4)));
        assertLog(12345, R.string.playlistRatingLog);

        shadowOf(screen).clickMenuItem(R.id.zeropampratings);
        // Zeroing asks for confirmation, so the dialog's OK button has to be clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        waitFor(() -> ratings().equals(Arrays.asList(0, 0, 0, 0, 0)));
    }

    @Test
    public void aPlaylistsRatingsAndPlayCountsAreWrittenIntoItsFilesTags() throws Exception {
        rate(0, 2, 4, 0, 3);
        android.content.ContentValues played = new android.content.ContentValues();
        played.put("played_times", 7);
        // Sets seven plays for file 1 in Poweramp's files table, matched by file name, so the tag
        // update can write a play count.
        app.getContentResolver().update(poweramp.filesUri, played, poweramp.fileNameColumn + " =?", new String[]{file(1).getName()});
        // The playlist holds indexes 1, 2 and 4; index 3 stays outside it.
        playlist("Road", 1, 2, 4);
        TabScreen screen = Robolectric.buildActivity(TabScreen.class).setup().get();
        waitFor(() -> screen.tab.getView().<RecyclerView>findViewById(R.id.recycler_view).getChildCount() == 1);
        PowerampPlaylistFragmentTest.rowMenu(screen, 0, R.id.poweramp_mp3Tagupdate);
        // done when the finished message shows (the started message's snackbar is gone by then)
        waitFor(() -> {
            android.widget.TextView message = screen.findViewById(com.google.android.material.R.id.snackbar_text);
            return message != null && app.getString(R.string.mp3TagupdateFinished).equals(message.getText().toString());
        });
        assertEquals(64, (int) new Id3TagEditor().getRating(file(1)));
        assertEquals(7, new Id3TagEditor().getPlayCount(file(1)));
        assertEquals(196, (int) new AudioFileTags().getRating(file(2)));
        assertEquals(128, new AudioTagHelper().getRating(file(4)));
        // File 3 is not in the playlist and its tag reads 0.
        assertEquals(0, new AudioTagHelper().getRating(file(3)));
    }

    /** A Poweramp playlist of the sample files at the given FILES indexes. */
    private long playlist(String name, int... files) {
        poweramp.createPlaylist(app, name);
        long id = poweramp.getPlaylistIdByName(app, name);
        for (int i = 0; i < files.length; i++) {
            // Each sample file's Poweramp track id is found by its file name and added at
            // positions 0, 1, 2 in argument order.
            poweramp.addPlaylistEntry(app, poweramp.getTrackIdByFileName(app, file(files[i]).getName()), id, i);
        }
        return id;
    }

    /** The tab's "export ratings", which starts the export service. */
    private void export(TabScreen screen) {
        shadowOf(screen).clickMenuItem(R.id.export_pamp);
        // Clicking the item only starts the service, so the test checks the started intent's
        // component and then runs the service itself with that intent, synchronously.
        Intent export = shadowOf(app).getNextStartedService();
        assertEquals(serviceexportratings.class.getName(), export.getComponent().getClassName());
        Robolectric.buildService(serviceexportratings.class, export).create().get().onHandleIntent(export);
    }

    private void popm2pa() {
        // Runs the service's work on the test thread, so its results can be read straight after.
        Robolectric.buildService(servicepopm2pa.class).create().get().onHandleIntent(new Intent());
    }

    private File file(int i) {
        return new File(Host.musicFolder(), FILES[i]);
    }

    /** Sets Poweramp's ratings of the sample files, in FILES order. */
    private void rate(int... stars) {
        // Ratings are set by full path, and stars must give one value per entry of FILES.
        for (int i = 0; i < FILES.length; i++) poweramp.setFileRating(app, file(i).getPath(), stars[i]);
    }

    /** Poweramp's ratings of the sample files, in FILES order. */
    private java.util.List<Integer> ratings() {
        // Poweramp's files are mapped by file name and then picked out in FILES order, so a
        // missing file yields a null entry.
        Map<String, Integer> byName = new LinkedHashMap<>();
        try (Cursor c = poweramp.queryAllFiles(app)) {
            while (c.moveToNext()) {
                byName.put(c.getString(c.getColumnIndexOrThrow(poweramp.fileNameAlias)),
                        c.getInt(c.getColumnIndexOrThrow(poweramp.fileRatingAlias)));
            }
        }
        java.util.List<Integer> ratings = new java.util.ArrayList<>();
        for (int i = 0; i < FILES.length; i++) ratings.add(byName.get(file(i).getName()));
        return ratings;
    }
}
