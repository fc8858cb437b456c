/*
 * Tests FileCopier.copyFiles on the first three audio tracks by title from the media store that
 * Host.install sets up. The copy helper starts the copy, then keeps idling the main looper and
 * checking notification 12345 until its text is the copy-completed string, returning that
 * notification for the test to check. The three tests cover a plain copy, a move with the music
 * folder granted, and a move to a folder with no grant, which must keep the originals and say why
 * in the notification's sub text.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.weldelix.freenewplaylistmanager.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import host.ExternalStorageProvider;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class FileCopierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Parallel lists, filled in setUp: the id at each index belongs to the file at the same index.
     */
    private final ArrayList<String> trackIds = new ArrayList<>();
    private final ArrayList<File> trackFiles = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, null, false);
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA}, null, null,
                MediaStore.Audio.Media.TITLE)) {
            // moveToNext comes first, so at most three rows are read; with fewer tracks the lists
            // are shorter and the count check in the first test fails.
            while (c.moveToNext() && trackIds.size() < 3) {
                trackIds.add(c.getString(0));
                trackFiles.add(new File(c.getString(1)));
            }
        }
    }

    /** Runs the copy as PlaylistMainActivity.copyFiles does and waits for the "copy completed" notice. */
    private Notification copy(File destination, boolean deleteOriginals) throws InterruptedException {
        new FileCopier().copyFiles(app, trackIds, destination.getPath(), deleteOriginals);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        String completed = app.getString(R.string.copycompleted);
        // Up to 500 rounds with a 10 ms sleep each, about five seconds plus idle time, before the
        // copy counts as never finished.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notice = shadowOf(manager).getNotification(12345);
            // The wait ends on the completed text, not just on the id, so a notice under 12345
            // with any other text keeps the loop going.
            if (notice != null && completed.equals(notice.extras.getString(Notification.EXTRA_TEXT))) return notice;
            Thread.sleep(10);
        }
        throw new AssertionError("no copy-completed notification");
    }

    @Test
    public void threeTracksAreCopiedToAFolderOnThePrimaryStorage() throws Exception {
        File destination = new File(Environment.getExternalStorageDirectory(), "Copies");
        destination.mkdirs();

        Notification notice = copy(destination, false);

        // A copy that succeeds carries no sub text.
        assertNull(notice.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        for (File track : trackFiles) {
            File copied = new File(destination, track.getName());
            assertTrue(copied.getPath(), copied.isFile());
            // Each copy must match its original byte for byte, and the original must still exist,
            // since deleteOriginals is false.
            assertTrue(Arrays.equals(Files.readAllBytes(track.toPath()), Files.readAllBytes(copied.toPath())));
            assertTrue(track.isFile());
        }
        // Exactly three entries, so the copy writes nothing else into the folder.
        assertEquals(3, destination.list().length);
    }

    @Test
    public void whenAskedTheOriginalsAreDeletedAfterTheCopy() throws Exception {
        // The user granted the music folder (SdCardPermissionDialog); deleting goes through that grant.
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(Host.musicFolder()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        File destination = new File(Environment.getExternalStorageDirectory(), "Moved");
        destination.mkdirs();
        // Contents are read before the move, because the originals are gone after it.
        ArrayList<byte[]> contents = new ArrayList<>();
        for (File track : trackFiles) contents.add(Files.readAllBytes(track.toPath()));

        copy(destination, true);

        for (int i = 0; i < trackFiles.size(); i++) {
            File track = trackFiles.get(i);
            assertFalse(track.getPath(), track.exists());
            assertTrue(Arrays.equals(contents.get(i), Files.readAllBytes(new File(destination, track.getName()).toPath())));
        }
    }

    @Test
    public void aMoveToAFolderTheAppMayNotWriteKeepsTheOriginalsAndSaysSo() throws Exception {
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(Host.musicFolder()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // a folder off the primary storage (a memory card's) with no grant: copies go through the documents provider
        File card = tmp.newFolder("card");

        Notification notice = copy(card, true);

        // Every original stays in place because the move could not be carried out.
        for (File track : trackFiles) assertTrue(track.getPath(), track.isFile());
        // The sub text is the destination path directly followed by the setpermissions_defaults
        // string.
        assertEquals(card.getPath() + app.getString(R.string.setpermissions_defaults), notice.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }
}
