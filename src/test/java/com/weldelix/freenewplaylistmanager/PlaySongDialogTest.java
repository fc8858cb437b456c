/*
 * Opens the song dialog with the arguments a track detail screen gives it, then follows its media
 * player from start, through pause, to release when the dialog is dismissed.
 */
package com.weldelix.freenewplaylistmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaySongDialogTest {

    @Test
    public void playsTheSongPausesAndReleasesThePlayerWhenClosed() {
        String path = "/storage/emulated/0/Music/blue.mp3";
        // Robolectric's shadow player prepares only data sources it has media info for; this
        // registers a 215000 ms track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(215000, 0));
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // The dialog creates its own MediaPlayer, so the create listener captures that player's
        // shadow into a one-slot array the lambda can write to.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The arguments as TrackDetailFragment.playSong gives them.
        Bundle args = new Bundle();
        args.putString("Title", "Blue in Green");
        args.putString("SongPath", path);
        args.putLong("Song_id", 12);
        args.putString("Album_id", "3");
        args.putString("Album", "Kind of Blue");
        PlaySongDialog dialog = new PlaySongDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "playSong");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Blue in Green", ((TextView) dialog.getDialog().findViewById(R.id.play_song_title)).getText().toString());
        assertEquals("Kind of Blue", ((TextView) dialog.getDialog().findViewById(R.id.play_song_album)).getText().toString());
        ShadowMediaPlayer shadow = created[0];
        // The player has already started once the looper has run, without any click.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        // Pressed while the song is playing, the play button pauses it.
        dialog.getDialog().findViewById(R.id.play_song_play).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // END is the state after release, so dismissing the dialog frees the player.
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }
}
