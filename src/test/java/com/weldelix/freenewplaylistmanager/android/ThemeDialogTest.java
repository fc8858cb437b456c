/*
 * Drives the main screen's drawer: the style item opens the theme dialog, and a tap on the purple
 * choice finishes the screen and starts it again. The restarted screen, the dialog reopened from
 * it, and the criteria, album-list and settings screens it opens are each checked for the purple
 * primary colour. Every started screen is built by Robolectric from the intent the previous one
 * fired, as the system would.
 */
package com.weldelix.freenewplaylistmanager.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.RadioButton;

import com.google.android.material.navigation.NavigationView;
import com.weldelix.freenewplaylistmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** The drawer's theme dialog: the tapped theme is kept, and the main screen and the screens it opens wear it. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDialogTest {

    /**
     * Resolves colorPrimary against the screen's own theme; passing true follows references, so
     * data holds the final colour int that the theme choice must change.
     */
    private static int primary(Activity screen) {
        TypedValue value = new TypedValue();
        screen.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void tappedThemeIsAppliedToTheRestartedMainScreenAndTheScreensItOpens() throws Exception {
        Host.install(RuntimeEnvironment.getApplication(), null, false);
        PlaylistMainActivity main = MainScreenTest.start(true);
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.style));
        Dialog themes = ShadowDialog.getLatestDialog();
        // Before any choice, the default theme's button is the checked one.
        assertTrue(((RadioButton) themes.findViewById(R.id.default_theme)).isChecked());
        themes.findViewById(R.id.purple).performClick();

        // The tap finishes the screen, and the intent it started is what rebuilds it with the new
        // theme.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        main = Robolectric.buildActivity(PlaylistMainActivity.class, restart).setup().get();
        int purple = Color.parseColor("#7B1FA2");
        assertEquals(purple, primary(main));
        drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.style));
        // Reopening the dialog from the restarted screen shows purple checked, so the choice
        // outlived the restart.
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.purple)).isChecked());

        for (int item : new int[]{R.id.criteria, R.id.list_albums, R.id.new_settings}) {
            main.onNavigationItemSelected(drawer.findItem(item));
            Intent opened = shadowOf(main).getNextStartedActivity();
            // The started class is loaded by the name in the intent's component and built with
            // that same intent, so each screen gets the extras it was opened with.
            Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                    .asSubclass(Activity.class), opened).setup().get();
            // The class name is the failure message, naming the screen that missed the colour.
            assertEquals(opened.getComponent().getClassName(), purple, primary(screen));
        }
    }
}
