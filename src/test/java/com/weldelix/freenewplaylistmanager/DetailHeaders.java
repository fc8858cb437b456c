package com.weldelix.freenewplaylistmanager;

import static com.weldelix.freenewplaylistmanager.Waits.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/** The header picture of the playlist detail screens (Android, Poweramp, M3U), which all work alike. */
public final class DetailHeaders {
    private DetailHeaders() {
    }

    /**
     * With no picture of its own the header shows one of the library's albums; a picked picture is kept under the
     * playlist's key and the header then names the playlist; a long press forgets the picture.
     */
    public static void pickedPictureHeadsThePlaylistUntilItIsLongPressed(Activity screen, String key) {
        TextView header = screen.findViewById(R.id.AlbumName);
        List<String> albums = Arrays.asList("Harbor Lights", "Copper Road", "Night Circuits");
        assertTrue(header.getText().toString(), albums.contains(header.getText().toString()));

        screen.findViewById(R.id.backdrop).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Pictures/cover.png")));
        idle();
        String saved = new SelectionPreferenceActivity().getPreference(screen, key);
        assertTrue(saved, saved.endsWith("/Pictures/cover.png"));
        assertEquals(key, header.getText().toString());

        screen.findViewById(R.id.backdrop).performLongClick();
        assertNull(new SelectionPreferenceActivity().getPreference(screen, key));
        assertTrue(header.getText().toString(), albums.contains(header.getText().toString()));
    }
}
