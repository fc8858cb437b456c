/*
 * Tests the Poweramp playlist picker from listing through creating a playlist. With Poweramp
 * installed and "Playlist 1" created, the dialog is shown and polled until its list has rows. The
 * new-playlist prompt is then confirmed, and the new playlist's id, the audio ids and the
 * "poweramp" type must reach the test activity's callback.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaylistPickerDialogTest {

    /** A screen that adds tracks to Poweramp playlists, as the library screens do. */
    public static class AddingScreen extends AppCompatActivity implements PlaylistPickerDialog.PlaylistDialogListener {
        /**
         * These fields record the callback's arguments and stay null until it is called.
         */
        ArrayList<Long> playlistIds;
        ArrayList<String> audioIds;
        String playlistType;

        @Override
        public void onPlaylistCreated(ArrayList<Long> selectedIds, ArrayList<String> audioIds, String playlistType) {
            // The ids are copied so the recorded list cannot change if the dialog reuses its own.
            this.playlistIds = new ArrayList<>(selectedIds);
            this.audioIds = audioIds;
            this.playlistType = playlistType;
        }
    }

    @Test
    public void newPowerampPlaylistIsCreatedUnderTheOfferedFreeNameAndItsIdGoesToTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // true installs with Poweramp present, so the Poweramp helper has a library to write to.
        Host.install(app, null, true);
        PowerampLibraryHelper poweramp = new PowerampLibraryHelper();
        // Creating "Playlist 1" gives the list a row and makes "Playlist 2" the name offered.
        poweramp.createPlaylist(app, "Playlist 1");
        AddingScreen screen = Robolectric.buildActivity(AddingScreen.class).setup().get();
        Bundle args = new Bundle();
        args.putStringArrayList("audioIds", new ArrayList<>(Arrays.asList("3")));
        args.putBoolean("show_check", true);
        PlaylistPickerDialog dialog = new PlaylistPickerDialog();
        dialog.setArguments(args);
        dialog.show(screen.getSupportFragmentManager(), "detailDiag");
        RecyclerView list = null;
        // Rows arrive after show returns, so this polls up to 300 times, 10 ms apart, for about 3
        // seconds. Each pass idles the main looper and stops once the list has a child. If rows
        // never come, the list is still null or empty and the next line fails.
        for (int i = 0; i < 300 && (list == null || list.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            list = dialog.getDialog().findViewById(R.id.playlist_recycleView);
        }
        assertEquals("Playlist 1", ((TextView) list.getChildAt(0).findViewById(R.id.playlist)).getText().toString());

        dialog.getDialog().findViewById(R.id.new_playlist_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("NewDiag");
        assertEquals("Playlist 2", ((EditText) prompt.getDialog().findViewById(R.id.new_playlist_name)).getText().toString());
        prompt.getDialog().findViewById(R.id.okbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The test treats 0 as "no playlist of that name", so a nonzero id means the playlist was
        // created.
        long created = poweramp.getPlaylistIdByName(app, "Playlist 2");
        assertTrue(created != 0);
        assertEquals(Arrays.asList(created), screen.playlistIds);
        assertEquals(Arrays.asList("3"), screen.audioIds);
        assertEquals("poweramp", screen.playlistType);
    }
}
