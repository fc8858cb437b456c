/*
 * Tests storage access through document tree grants: a grant taken on the permissions screen, how
 * the grants dialog lists grants, writing a file inside a granted tree, and the folder each folder
 * kind resolves to from preferences. Each test starts from Host.install on the test application,
 * and the Music folder it reports is the base for every path.
 */
package com.weldelix.freenewplaylistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;

import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.ExternalStorageProvider;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class StorageGrantsTest {

    private Application app;
    private File music;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, null, false);
        music = Host.musicFolder();
    }

    /** The "permissions" screen: the user picks the Music folder in the system's tree picker. */
    private FilePickerActivity grantMusicThroughFilePicker() {
        // setup runs the activity through resume, so its buttons are laid out and clickable.
        FilePickerActivity screen = Robolectric.buildActivity(FilePickerActivity.class).setup().get();
        // On this screen the cancel button is what starts the tree picker, as the next assertion
        // checks.
        screen.findViewById(R.id.cancelbutton).performClick();
        ShadowActivity shadow = shadowOf(screen);
        Intent asked = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        // The persistable flag must be present for a lasting grant to be taken from this result;
        // read plus write make it the (rw) grant listed below.
        Intent picked = new Intent().setData(ExternalStorageProvider.treeUri(music))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadow.receiveResult(asked, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void grantTakenOnThePermissionsScreenIsListedAndWritesInsideTheTree() throws Exception {
        FilePickerActivity screen = grantMusicThroughFilePicker();

        screen.findViewById(R.id.grants).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment grants = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("New_Dialog_Fragment");
        ListView list = grants.getDialog().findViewById(R.id.grants_listView);
        assertEquals(1, list.getAdapter().getCount());
        // A read-write grant shows as the folder's file path followed by - (rw).
        assertEquals(music.getPath() + " - (rw)", list.getAdapter().getItem(0));

        StorageUtils storage = new StorageUtils();
        // findDocumentFile maps a plain File to a DocumentFile inside a granted tree; it is
        // non-null here because of the grant taken above, unlike in
        // withoutAGrantNoDocumentIsFound.
        DocumentFile folder = storage.findDocumentFile(music, app);
        assertNotNull(folder);
        assertNotNull(folder.createFile("*/txt", "notes.m3u"));
        File source = new File(app.getCacheDir(), "source.m3u");
        Files.write(source.toPath(), "#EXTM3U\nHarbor Lights/01 Morning Tide.mp3\n".getBytes(StandardCharsets.UTF_8));
        File notes = new File(music, "notes.m3u");
        // A null return means the copy succeeded; reading the content back below confirms the
        // bytes landed in notes.m3u.
        assertNull(storage.copyFileToDocument(app, source.getPath(), notes));

        DocumentFile written = storage.findDocumentFile(notes, app);
        try (InputStream in = app.getContentResolver().openInputStream(written.getUri())) {
            assertEquals("#EXTM3U\nHarbor Lights/01 Morning Tide.mp3\n",
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void withoutAGrantNoDocumentIsFound() {
        // No grant was taken in this test, so no document is found for a path under Music.
        assertNull(new StorageUtils().findDocumentFile(new File(music, "Harbor Lights/01 Morning Tide.mp3"), app));
    }

    @Test
    public void defaultMusicFolderFollowsTheFolderPreference() {
        get_Default_Path paths = new get_Default_Path();
        // With the folder preference unset, the music kind falls back to the Music folder.
        assertEquals(music, paths.getDefaultPath(app, "music"));

        File chosen = new File(music, "Night Circuits");
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit()
                .putString(app.getString(R.string.pref_local_music_folder), chosen.getPath()).commit();
        assertEquals(chosen, paths.getDefaultPath(app, "music"));
    }

    /** The grants the "grants" button of the permissions screen lists. */
    private ListView grantsListed(FilePickerActivity screen) {
        screen.findViewById(R.id.grants).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment grants = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("New_Dialog_Fragment");
        ListView list = grants.getDialog().findViewById(R.id.grants_listView);
        // The dialog is dismissed once its list is taken, so the next grants click shows a new
        // one; the list keeps its adapter after the dismiss.
        grants.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void grantsDialogShowsNothingFoundThenAReadOnlySubfolderGrantAsItsPath() {
        FilePickerActivity screen = Robolectric.buildActivity(FilePickerActivity.class).setup().get();
        ListView none = grantsListed(screen);
        assertEquals(1, none.getAdapter().getCount());
        // With no grants the list still holds one row, the nothing_found text, so a count of 1
        // alone does not mean a grant exists.
        assertEquals(app.getString(R.string.nothing_found), none.getAdapter().getItem(0));

        File album = new File(music, "Street Songs");
        album.mkdirs();
        // Taken directly on the content resolver, read only, on a subfolder of Music.
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(album),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ListView one = grantsListed(screen);
        assertEquals(1, one.getAdapter().getCount());
        // A read-only grant ends in - (r), and the path shown is the subfolder's, not the Music
        // folder's.
        assertEquals(album.getPath() + " - (r)", one.getAdapter().getItem(0));
    }

    @Test
    public void eachFolderKindHasItsDefaultUntilItsPreferenceIsSet() {
        get_Default_Path paths = new get_Default_Path();
        File storage = music.getParentFile();
        android.content.SharedPreferences.Editor prefs =
                app.getSharedPreferences(app.getString(R.string.preferences), 0).edit();
        int[] keys = {R.string.pref_ratings_export_folder, R.string.pref_nas_playlist_folder,
                R.string.pref_nas_music_folder};
        String[] kinds = {"ratings", "nas_playlist", "nas_music"};
        for (int i = 0; i < kinds.length; i++) {
            // All three kinds default to a PlaylistManager folder in the storage root, the parent
            // of Music, until their preference is set; each pass sets one key and checks only that
            // kind.
            assertEquals(kinds[i], new File(storage, "PlaylistManager"), paths.getDefaultPath(app, kinds[i]));
            File chosen = new File(music, kinds[i]);
            prefs.putString(app.getString(keys[i]), chosen.getPath()).commit();
            assertEquals(kinds[i], chosen, paths.getDefaultPath(app, kinds[i]));
        }

        File card = new File(storage.getParentFile(), "1234-ABCD");
        // Once pref_external_sdcard names the card, sdcard_music defaults to the card's Music
        // folder; its own preference then takes over.
        prefs.putString(app.getString(R.string.pref_external_sdcard), card.getPath()).commit();
        assertEquals(new File(card, "Music"), paths.getDefaultPath(app, "sdcard_music"));
        prefs.putString(app.getString(R.string.pref_sdcard_music_folder), new File(card, "Songs").getPath()).commit();
        assertEquals(new File(card, "Songs"), paths.getDefaultPath(app, "sdcard_music"));
    }
}
