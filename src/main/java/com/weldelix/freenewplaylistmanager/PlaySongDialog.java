/*
 * Builds a small player dialog from its argument Bundle, decoding the song in onCreateDialog and
 * wiring both buttons to the one MediaPlayer held in a field. After every action, showState keeps
 * the play button's icon in step with isPlaying. Both onDismiss and onDestroy call releasePlayer,
 * and its null check turns the second call into a no-op.
 */
package com.weldelix.freenewplaylistmanager;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;

/**
 * Plays one song: the "SongPath" file with a MediaPlayer, starting at once. Shows the "Title", the
 * "Album" and the art of the album "Album_id"; play/pause and stop (back to the start). The player
 * is released when the dialog goes. ("Song_id" is the song's media-store id, 0 for a file.)
 */
public class PlaySongDialog extends DialogFragment {

    /**
     * Created in each onCreateDialog. releasePlayer frees it and sets it to null, so a second
     * release is skipped.
     */
    private MediaPlayer player;
    /**
     * Kept as a field because showState swaps its icon after each click.
     */
    private ImageButton playButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when the dialog was shown without a Bundle, so the caller must
        // always set one.
        Bundle args = requireArguments();
        View view = requireActivity().getLayoutInflater().inflate(R.layout.play_song_dialog, null);
        TextView titleView = view.findViewById(R.id.play_song_title);
        TextView albumView = view.findViewById(R.id.play_song_album);
        ImageView artView = view.findViewById(R.id.play_song_art);
        playButton = view.findViewById(R.id.play_song_play);
        ImageButton stopButton = view.findViewById(R.id.play_song_stop);

        titleView.setText(args.getString("Title"));
        albumView.setText(args.getString("Album"));

        String albumId = args.getString("Album_id");
        // Only a positive decimal id, e.g. "12", builds an art URI. Null, "0", "-3" or text with
        // letters falls to the placeholder, so Long.parseLong sees only digits.
        if (albumId != null && albumId.matches("[1-9][0-9]*")) {
            Uri artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    Long.parseLong(albumId));
            // When the provider has no art for the album, the error drawable is shown instead.
            Glide.with(this).load(artUri).error(R.drawable.noalbumart).into(artView);
        } else {
            artView.setImageResource(R.drawable.noalbumart);
        }

        player = new MediaPlayer();
        try {
            player.setDataSource(args.getString("SongPath"));
            // prepare() is the blocking variant, so the file is decoded on the main thread before
            // the dialog appears.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // An unreadable file: say so in place of the album and leave the buttons off.
            e.printStackTrace();
            albumView.setText(e.getMessage() != null ? e.getMessage() : e.toString());
            playButton.setEnabled(false);
            stopButton.setEnabled(false);
        }
        // Shows pause after a successful start, and play when start failed.
        showState();

        playButton.setOnClickListener(v -> {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            showState();
        });
        stopButton.setOnClickListener(v -> {
            // Stop is a pause plus a seek to 0, so the player stays prepared and the next play
            // starts from the beginning.
            player.pause();
            player.seekTo(0);
            showState();
        });

        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    private void showState() {
        playButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A second path to release. If onDismiss already ran, player is null here and nothing
        // happens.
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
