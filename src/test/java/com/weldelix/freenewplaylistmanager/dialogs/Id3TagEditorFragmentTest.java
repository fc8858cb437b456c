package com.weldelix.freenewplaylistmanager.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.AudioFileTags;
import com.weldelix.freenewplaylistmanager.libraries.AudioTagHelper;
import com.weldelix.freenewplaylistmanager.libraries.Id3TagEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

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

    @Test
    public void batchWriteChangesEveryChosenFile() throws Exception {
        Host.install(app, null, false);
        // The media store's tracks, by path: one MP3, the M4A and one FLAC are chosen, the others not.
        Map<String, File> tracks = new LinkedHashMap<>();
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data"}, null, null, "_data")) {
            while (cursor.moveToNext()) tracks.put(cursor.getString(0), new File(cursor.getString(1)));
        }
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
        Bundle arguments = new Bundle();
        arguments.putStringArrayList("audioIds", chosen);
        Id3TagEditorFragment editor = new Id3TagEditorFragment();
        editor.setArguments(arguments);
        editor.show(activity.getSupportFragmentManager(), "mp3Diag");
        shadowOf(Looper.getMainLooper()).idle();

        View screen = editor.getView();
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
}
