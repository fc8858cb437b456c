package com.weldelix.freenewplaylistmanager;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static com.weldelix.freenewplaylistmanager.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

/** The screens' "add to playlist" menu item, answered as a user does: New playlist, the offered name, OK. */
public final class AddToPlaylist {
    private AddToPlaylist() {
    }

    /** Returns the name the prompt offered, under which the new playlist is made. */
    public static String newPlaylistUnderTheOfferedName(AppCompatActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.add_to_playlist);
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("detailDiag") != null
                && ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("detailDiag")).getDialog() != null);
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("detailDiag");
        picker.getDialog().findViewById(R.id.new_playlist_dialog).performClick();
        idle();
        DialogFragment prompt = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("NewDiag");
        String name = ((EditText) prompt.getDialog().findViewById(R.id.new_playlist_name)).getText().toString();
        prompt.getDialog().findViewById(R.id.okbutton).performClick();
        idle();
        return name;
    }
}
