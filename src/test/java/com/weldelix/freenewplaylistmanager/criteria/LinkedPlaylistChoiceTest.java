/*
 * Checks that the custom query editor on criteriaActivity keeps the linked-playlist spinner
 * invisible while the media store has no playlist. After a playlist is created and Clear is
 * pressed, the spinner and its label must be visible, and "Smart" must be selectable.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.choose;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.select;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The query editor's linked-playlist choice: hidden while no playlist exists, offered after Clear once one does. */
@RunWith(RobolectricTestRunner.class)
public class LinkedPlaylistChoiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void linkedPlaylistIsOfferedAfterClearOnceAPlaylistExists() throws Exception {
        Application app = CriteriaFixture.install(tmp.getRoot(), "android");
        criteriaActivity screen = Robolectric.buildActivity(criteriaActivity.class).setup().get();
        choose(app.getString(R.string.Custom));
        // The editor is the view of the fragment tagged SQL_EDIT_TAG, which exists only after
        // Custom has been chosen.
        View editor = screen.getSupportFragmentManager().findFragmentByTag("SQL_EDIT_TAG").getView();
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.playlist_name).getVisibility());

        // The playlist is created while the editor is open, and visibility is checked only after
        // Clear is pressed.
        new PlaylistManager().createPlaylist(app, "Smart");
        editor.findViewById(R.id.clear).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.playlist_name).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.playlist_label).getVisibility());
        // select fails unless "Smart" ends up selected, so this also checks the spinner lists the
        // new playlist.
        select(editor, R.id.playlist_name, "Smart");
    }
}
