/*
 * Checks that the don't-show-again dialog shows the message it is given, and that ticking its box
 * records in the app's shared preferences that the notice is not to be shown again.
 */
package com.weldelix.freenewplaylistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DontShowAgainDialogTest {

    @Test
    public void tickedBoxStoresThatTheNoticeIsNotToBeShownAgain() {
        // A bare AppCompatActivity hosts the dialog through its support fragment manager.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // As PlaylistMainActivity.showMessageBox shows the Android 10/11 notice.
        Bundle arguments = new Bundle();
        arguments.putString("Title", "Attention");
        arguments.putString("Message", "Playlists are kept by the media store");
        DontShowAgainDialog dialog = new DontShowAgainDialog();
        dialog.setArguments(arguments);
        dialog.show(activity.getSupportFragmentManager(), "messageBox");
        // show commits the fragment asynchronously, so the main looper must run before getDialog
        // returns the shown dialog.
        shadowOf(Looper.getMainLooper()).idle();

        // showAndroidNotice reads this key from this file before it shows the notice.
        SharedPreferences preferences = activity.getSharedPreferences(
                activity.getString(R.string.preferences), Context.MODE_PRIVATE);
        String key = activity.getString(R.string.message_checked);
        assertEquals("Playlists are kept by the media store",
                ((TextView) dialog.getDialog().findViewById(R.id.dont_show_again_message)).getText().toString());
        // Reading with a false default means the key must be absent or false before the box is
        // ticked.
        assertFalse(preferences.getBoolean(key, false));

        ((CheckBox) dialog.getDialog().findViewById(R.id.dont_show_again_box)).performClick();
        // The click alone writes the flag; no dialog button has to be pressed.
        assertTrue(preferences.getBoolean(key, false));
    }
}
