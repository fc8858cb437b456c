/*
 * Drives criteriaActivity over the media-store library and checks, for each criterion, that
 * ticking one listed value shows the right track count and starts showCriteriaSelection_Activity
 * with exactly the ids a direct MediaStore query returns. setUp installs the fixture in the
 * android format and opens the screen. check brings up the criteria list through the recycle menu
 * item, picks a criterion, computes the expected ids and hands them to tracksOf. A second test
 * picks today in the Recently Added date picker and compares the listed dates with the library's
 * date_added values.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.OBRIEN;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.choose;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.ids;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.pickDate;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.tracksOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The media-store criteria screen: each criterion's values, their counts, and the tracks the ticked value selects. */
@RunWith(RobolectricTestRunner.class)
public class CriteriaScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The media-store audio table, queried for the expected ids.
     */
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private Application app;
    private criteriaActivity screen;

    @Before
    public void setUp() throws Exception {
        app = CriteriaFixture.install(tmp.getRoot(), "android");
        screen = Robolectric.buildActivity(criteriaActivity.class).setup().get();
    }

    /**
     * choose reads the latest dialog, so the recycle click is expected to bring the criteria list
     * up again before each criterion.
     */
    private void check(String criterion, String value, String selection, String... args) {
        shadowOf(screen).clickMenuItem(R.id.recycle);
        choose(criterion);
        List<String> expected = ids(AUDIO, "_id", selection, args);
        // An empty expectation would let the comparison pass without matching anything, so the
        // fixture must hold tracks for each value.
        assertFalse(criterion, expected.isEmpty());
        assertEquals(criterion, expected, tracksOf(screen, showCriteriaSelection_Activity.class, value, expected.size()));
    }

    @Test
    public void eachCriterionSelectsTheTracksThatMatchTheTickedValue() {
        check(app.getString(R.string.Artists), "The Quiet Coast", "artist = ?", "The Quiet Coast");
        check(app.getString(R.string.Album), "Night Circuits", "album = ?", "Night Circuits");
        check(app.getString(R.string.Album_Artists), "Mara Velde", "album_artist = ?", "Mara Velde");
        check(app.getString(R.string.Composer), OBRIEN, "composer = ?", OBRIEN);
        check(app.getString(R.string.Genre), "Electronic", "genre = ?", "Electronic");
        check(app.getString(R.string.Year), "2019", "year = ?", "2019");
        // The decade label is the two years joined by the "to" string; the upper bound is
        // exclusive, so the label covers 2010 through 2019.
        check(app.getString(R.string.Decade), "2010 " + app.getString(R.string.to) + " 2020", "year >= 2010 AND year < 2020");
        // 300000 ms is five minutes, the limit behind the uptofivemins value.
        check(app.getString(R.string.Duration), app.getString(R.string.uptofivemins), "duration < 300000");
    }

    @Test
    public void recentlyAddedListsTheDatesSinceThePickedDay() {
        choose(app.getString(R.string.Recently_Added));
        // today: every track, all added minutes ago
        pickDate(screen, 0);
        // Today is picked, so every track should be listed; the comparison uses sets, so the order
        // and duplicates of listed dates do not matter.
        CriteriaAdapter dates = (CriteriaAdapter) ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter();
        List<String> listed = new java.util.ArrayList<>();
        for (int i = 0; i < dates.getItemCount(); i++) listed.add(dates.getItem(i));
        assertEquals(new java.util.TreeSet<>(listed), new java.util.TreeSet<>(
                ids(AUDIO, "date_added", null)));
        // the scan may give the tracks more than one second: the first date's tracks
        String added = listed.get(0);
        // Only the tracks whose date_added equals the first listed value are expected, and their
        // count is the row's expected count.
        List<String> expected = ids(AUDIO, "_id", "date_added = ?", added);
        assertEquals(expected, tracksOf(screen, showCriteriaSelection_Activity.class, added, expected.size()));
    }
}
