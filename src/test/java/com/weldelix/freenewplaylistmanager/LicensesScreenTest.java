/*
 * Opens the licences and changelog screens and checks the text they show, gathering every TextView
 * string under the screen's licence view into one string.
 */
package com.weldelix.freenewplaylistmanager;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicensesScreenTest {

    /**
     * Walks the view tree depth-first and ends each TextView's text with a newline, so a searched
     * phrase cannot match across two views; a TextView's children are not visited because it is
     * not a ViewGroup.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void licencesScreenListsTheShippedLibraries() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), licenses.class);
        licenses screen = Robolectric.buildActivity(licenses.class, intent).setup().get();
        String shown = texts(screen.findViewById(R.id.licenseview));
        assertTrue(shown, shown.contains("Glide 4.12.0"));
        assertTrue(shown, shown.contains("jaudiotagger 3.0.1"));
        assertTrue(shown, shown.contains("GNU Lesser General Public License 2.1"));
    }

    @Test
    public void changelogScreenShowsThisVersion() {
        // The changelog screen uses the same licenseview id for its container.
        changelog screen = Robolectric.buildActivity(changelog.class).setup().get();
        String shown = texts(screen.findViewById(R.id.licenseview));
        assertTrue(shown, shown.contains("Version 1.0"));
    }
}
