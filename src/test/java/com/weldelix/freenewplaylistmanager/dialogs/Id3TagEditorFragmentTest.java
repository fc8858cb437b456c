package com.weldelix.freenewplaylistmanager.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.AudioFileTags;
import com.weldelix.freenewplaylistmanager.libraries.AudioTagHelper;
import com.weldelix.freenewplaylistmanager.libraries.Id3TagEditor;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import host.ExternalStorageProvider;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Id3TagEditorFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The artist as the editor reads it for the file's type. */
    private String artistOf(File file) throws Exception {
        String name = file.getName();
        if (name.endsWith(".mp3")) return new Id3TagEditor().getArtist(file);
        if (name.endsWith(".m4a")) return new AudioFileTags().getArtist(file);
        return new AudioTagHelper().getArtist(file);
    }

    private String genreOf(File file) throws Exception {
        String name = file.getName();
        if (name.endsWith(".mp3")) return new Id3TagEditor().getGenre(app, file);
        if (name.endsWith(".m4a")) return new AudioFileTags().getGenre(file);
        return new AudioTagHelper().getGenre(file);
    }

    /** The media store's tracks (id -> file), by path. */
    private Map<String, File> tracks() {
        Map<String, File> tracks = new LinkedHashMap<>();
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data"}, null, null, "_data")) {
            while (cursor.moveToNext()) tracks.put(cursor.getString(0), new File(cursor.getString(1)));
        }
        return tracks;
    }

    private String idOf(Map<String, File> tracks, String extension) {
        for (Map.Entry<String, File> track : tracks.entrySet()) {
            if (track.getValue().getName().endsWith(extension)) return track.getKey();
        }
        throw new AssertionError("no " + extension);
    }

    /** Opens the editor on the ids, as the library screens do. */
    private Id3TagEditorFragment openEditor(AppCompatActivity activity, ArrayList<String> ids) {
        Bundle arguments = new Bundle();
        arguments.putStringArrayList("audioIds", ids);
        Id3TagEditorFragment editor = new Id3TagEditorFragment();
        editor.setArguments(arguments);
        editor.show(activity.getSupportFragmentManager(), "mp3Diag");
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Host with the Music folder granted, as on the permissions screen. */
    private void installWithGrant() {
        Host.install(app, null, false);
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(Host.musicFolder()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Test
    public void showsTheChosenFilesInTurn() throws Exception {
        installWithGrant();
        Map<String, File> tracks = tracks();
        String mp3 = idOf(tracks, ".mp3"), flac = idOf(tracks, ".flac");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View screen = openEditor(activity, new ArrayList<>(Arrays.asList(mp3, flac))).getView();

        assertEquals("1 of 2", text(screen, R.id.countertext));
        assertEquals("/" + tracks.get(mp3).getName(), text(screen, R.id.sourcefiletext));
        assertEquals(artistOf(tracks.get(mp3)), text(screen, R.id.artist));

        screen.findViewById(R.id.goright).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 of 2", text(screen, R.id.countertext));
        assertEquals("/" + tracks.get(flac).getName(), text(screen, R.id.sourcefiletext));
        assertEquals(artistOf(tracks.get(flac)), text(screen, R.id.artist));
    }

    @Test
    public void okWritesTheChangedFieldToTheShownFile() throws Exception {
        installWithGrant();
        Map<String, File> tracks = tracks();
        File mp3 = tracks.get(idOf(tracks, ".mp3"));
        String artist = artistOf(mp3);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View screen = openEditor(activity, new ArrayList<>(Arrays.asList(idOf(tracks, ".mp3")))).getView();

        ((EditText) screen.findViewById(R.id.tracktitle)).setText("Low Water");
        screen.findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Low Water", new Id3TagEditor().getComposer(mp3)); // the MP3 title, as the editor reads it
        assertEquals(artist, artistOf(mp3));
        assertNull("no error box", activity.getSupportFragmentManager().findFragmentByTag("messageBox"));
    }

    @Test
    public void pickedCoverIsEmbeddedInTheShownFile() throws Exception {
        installWithGrant();
        Map<String, File> tracks = tracks();
        File mp3 = tracks.get(idOf(tracks, ".mp3"));
        File picture = new File(app.getCacheDir(), "cover.png");
        Files.copy(getClass().getResourceAsStream("/tags/cover.png"), picture.toPath());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View screen = openEditor(activity, new ArrayList<>(Arrays.asList(idOf(tracks, ".mp3")))).getView();

        screen.findViewById(R.id.albumcover).performClick();
        Intent asked = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap embedded = new Id3TagEditor().getArtwork(mp3);
        assertNotNull(embedded);
        assertEquals(4, embedded.getWidth());
    }

    /** Poweramp's rating of the file, read as the editor reads it. */
    private String powerampRating(File file) {
        PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
        try (Cursor cursor = poweramp.queryFilesByWhere(app, poweramp.fileNameColumn + " =?",
                new String[] {file.getName()})) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(poweramp.fileRatingAlias));
        }
    }

    @Test
    public void powerampRatingIsShownAndWrittenWhenPowerampIsInstalled() throws Exception {
        Host.install(app, null, true);
        app.getContentResolver().takePersistableUriPermission(ExternalStorageProvider.treeUri(Host.musicFolder()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Map<String, File> tracks = tracks();
        File flac = tracks.get(idOf(tracks, ".flac"));
        new PowerampLibraryHelper().setFileRating(app, flac.getPath(), 3);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View screen = openEditor(activity, new ArrayList<>(Arrays.asList(idOf(tracks, ".flac")))).getView();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.pamprating).getVisibility());
        assertEquals("3", text(screen, R.id.pamprating));

        ((EditText) screen.findViewById(R.id.pamprating)).setText("5");
        screen.findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", powerampRating(flac));
    }

    @Test
    public void batchWriteChangesEveryChosenFile() throws Exception {
        Host.install(app, null, false);
        // The media store's tracks, by path: one MP3, the M4A and one FLAC are chosen, the others not.
        Map<String, File> tracks = tracks();
        ArrayList<String> chosen = new ArrayList<>();
        ArrayList<File> others = new ArrayList<>();
        Set<String> kinds = new HashSet<>();
        for (Map.Entry<String, File> track : tracks.entrySet()) {
            String name = track.getValue().getName();
            if (kinds.add(name.substring(name.lastIndexOf('.')))) chosen.add(track.getKey());
            else others.add(track.getValue());
        }
        assertEquals(3, chosen.size());
        Map<File, String> otherArtists = new LinkedHashMap<>();
        for (File other : others) otherArtists.put(other, artistOf(other));

        // The update task runs its background part in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View screen = openEditor(activity, chosen).getView();
        ((EditText) screen.findViewById(R.id.artist)).setText("Tide Singers");
        ((CheckBox) screen.findViewById(R.id.artistcheckBox)).setChecked(true);
        ((EditText) screen.findViewById(R.id.genre)).setText("Sea Shanty");
        ((CheckBox) screen.findViewById(R.id.genrecheckbox)).setChecked(true);
        screen.findViewById(R.id.updateselectioncheckbox).performClick();
        screen.findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (String id : chosen) {
            File file = tracks.get(id);
            assertEquals(file.getName(), "Tide Singers", artistOf(file));
            assertEquals(file.getName(), "Sea Shanty", genreOf(file));
        }
        for (Map.Entry<File, String> other : otherArtists.entrySet()) {
            assertEquals(other.getKey().getName(), other.getValue(), artistOf(other.getKey()));
            assertNotEquals("Tide Singers", other.getValue());
        }
    }

    /** The artist the media store holds for the id (the stand-in reads changed files again). */
    private String mediaStoreArtist(String id) {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"artist"}, "_id = ?", new String[] {id}, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void updateAlbumWritesTheTickedFieldsToEveryTrackOfTheShownFilesAlbum() throws Exception {
        installWithGrant();
        Map<String, File> tracks = tracks();
        String tide = idOf(tracks, "Morning Tide.mp3"), fog = idOf(tracks, "Evening Fog.mp3");
        File flac = tracks.get(idOf(tracks, ".flac"));
        String flacArtist = artistOf(flac);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View screen = openEditor(activity, new ArrayList<>(Arrays.asList(tide))).getView();

        ((EditText) screen.findViewById(R.id.artist)).setText("Tide Singers");
        ((CheckBox) screen.findViewById(R.id.artistcheckBox)).setChecked(true);
        ((EditText) screen.findViewById(R.id.year)).setText("1987");
        ((CheckBox) screen.findViewById(R.id.yearcheckbox)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.albumartcheckBox)).setChecked(true); // Evening Fog has no cover
        screen.findViewById(R.id.updatealbumcheckbox).performClick();
        screen.findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (String id : Arrays.asList(tide, fog)) {
            assertEquals("Tide Singers", artistOf(tracks.get(id)));
            assertEquals("1987", new Id3TagEditor().getYear(tracks.get(id)));
            assertEquals("Tide Singers", mediaStoreArtist(id));
        }
        assertNotNull(new Id3TagEditor().getArtwork(tracks.get(fog)));
        assertEquals(flacArtist, artistOf(flac));
    }

    @Test
    public void okAfterSteppingBackAndForthWritesTheRatingOfTheShownFileOnly() throws Exception {
        installWithGrant();
        Map<String, File> tracks = tracks();
        String mp3 = idOf(tracks, ".mp3"), flac = idOf(tracks, ".flac");
        int mp3Rating = new Id3TagEditor().getRating(tracks.get(mp3));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View screen = openEditor(activity, new ArrayList<>(Arrays.asList(mp3, flac))).getView();
        for (int id : new int[] {R.id.goright, R.id.goleft, R.id.goright}) {
            screen.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2 of 2", text(screen, R.id.countertext));

        ((EditText) screen.findViewById(R.id.rating)).setText("4");
        screen.findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View again = openEditor(activity, new ArrayList<>(Arrays.asList(flac))).getView();
        assertEquals("4", text(again, R.id.rating));
        assertEquals(mp3Rating, (int) new Id3TagEditor().getRating(tracks.get(mp3)));
    }

    @Test
    public void withoutAGrantTheEditorAsksForOneThroughTheTreePickerThenWrites() throws Exception {
        Host.install(app, null, false);
        Map<String, File> tracks = tracks();
        File mp3 = tracks.get(idOf(tracks, ".mp3"));
        org.robolectric.android.controller.ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        View screen = openEditor(activity, new ArrayList<>(Arrays.asList(idOf(tracks, ".mp3")))).getView();

        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SdCardPermissionDialog ask = (SdCardPermissionDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("ACTION_CODE");
        ask.getView().findViewById(R.id.cancelbutton).performClick();
        Intent asked = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        // The tree picker is another screen: the app pauses, gets the picked tree, and resumes.
        controller.pause();
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .setData(ExternalStorageProvider.treeUri(Host.musicFolder()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());

        ((EditText) screen.findViewById(R.id.tracktitle)).setText("Low Water");
        screen.findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Low Water", new Id3TagEditor().getComposer(mp3)); // the MP3 title, as the editor reads it
    }

    @Test
    public void okWritesEachChangedFieldOfAnMp3ToItsOwnFrame() throws Exception {
        installWithGrant();
        Map<String, File> tracks = tracks();
        String id = idOf(tracks, ".mp3");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View screen = openEditor(activity, new ArrayList<>(Arrays.asList(id))).getView();
        Map<Integer, String> typed = new LinkedHashMap<>();
        typed.put(R.id.album, "Deep Water");
        typed.put(R.id.year, "1987");
        typed.put(R.id.trackno, "7");
        typed.put(R.id.genre, "Sea Shanty");
        typed.put(R.id.comment, "Second take");
        typed.put(R.id.composer, "Ann Lee");
        typed.put(R.id.bpm, "96");
        typed.put(R.id.albumartist, "Various");
        for (Map.Entry<Integer, String> field : typed.entrySet()) {
            ((EditText) screen.findViewById(field.getKey())).setText(field.getValue());
        }
        screen.findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        org.jaudiotagger.tag.Tag id3 = ((org.jaudiotagger.audio.mp3.MP3File)
                org.jaudiotagger.audio.AudioFileIO.read(tracks.get(id))).getID3v2Tag();
        assertEquals("Deep Water", id3.getFirst(org.jaudiotagger.tag.FieldKey.ALBUM));
        assertEquals("1987", id3.getFirst(org.jaudiotagger.tag.FieldKey.YEAR));
        assertEquals("7", id3.getFirst(org.jaudiotagger.tag.FieldKey.TRACK));
        assertEquals("Sea Shanty", id3.getFirst(org.jaudiotagger.tag.FieldKey.GENRE));
        assertEquals("Second take", id3.getFirst(org.jaudiotagger.tag.FieldKey.COMMENT));
        assertEquals("Ann Lee", id3.getFirst(org.jaudiotagger.tag.FieldKey.COMPOSER));
        assertEquals("96", id3.getFirst(org.jaudiotagger.tag.FieldKey.BPM));
        assertEquals("Various", id3.getFirst(org.jaudiotagger.tag.FieldKey.ALBUM_ARTIST));
        View again = openEditor(activity, new ArrayList<>(Arrays.asList(id))).getView();
        for (Map.Entry<Integer, String> field : typed.entrySet()) {
            assertEquals(field.getValue(), text(again, field.getKey()));
        }
        assertNull("no error box", activity.getSupportFragmentManager().findFragmentByTag("messageBox"));
    }
}
