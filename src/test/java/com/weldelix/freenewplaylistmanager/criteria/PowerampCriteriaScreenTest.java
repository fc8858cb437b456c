/*
 * Drives criteriaActivity_poweramp over the Poweramp library and checks, for each criterion, that
 * ticking a listed value shows the right count and starts showCriteriaSelection_Activity_poweramp
 * with exactly the file ids a direct query of Poweramp's files table returns. setUp installs the
 * fixture in the poweramp format and records ratings and plays for the Harbor Lights album before
 * opening the screen. The rating, times-played and recently-played checks rely on those values.
 * check resets the screen through recycle, picks a criterion and compares with tracksOf.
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
import android.content.ContentValues;
import android.net.Uri;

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

/** The Poweramp criteria screen: each criterion's values, their counts, and the tracks the ticked value selects. */
@RunWith(RobolectricTestRunner.class)
public class PowerampCriteriaScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Poweramp's files table, queried for the expected ids.
     */
    private static final Uri FILES = Uri.parse("content://com.maxmpz.audioplayer.data/files");
    /**
     * The id column carries its table name, since selections also name columns of joined tables
     * such as albums.album.
     */
    private static final String ID = "folder_files._id";
    private Application app;
    private criteriaActivity_poweramp screen;

    @Before
    public void setUp() throws Exception {
        app = CriteriaFixture.install(tmp.getRoot(), "poweramp");
        // What Poweramp records as the tracks are rated and played: the Harbor Lights tracks rated 4, played 3 times
        ContentValues played = new ContentValues();
        // Every Harbor Lights file gets rating 4, played_times 3 and played_at set to now in
        // seconds; this happens before the screen opens, so its lists include these values.
        played.put("rating", 4);
        played.put("played_times", 3);
        played.put("played_at", System.currentTimeMillis() / 1000);
        app.getContentResolver().update(FILES, played, "albums.album = ?", new String[]{"Harbor Lights"});
        screen = Robolectric.buildActivity(criteriaActivity_poweramp.class).setup().get();
    }

    private void check(String criterion, String value, String selection, String... args) {
        shadowOf(screen).clickMenuItem(R.id.recycle);
        choose(criterion);
        List<String> expected = ids(FILES, ID, selection, args);
        assertFalse(criterion, expected.isEmpty());
        assertEquals(criterion, expected, tracksOf(screen, showCriteriaSelection_Activity_poweramp.class, value, expected.size()));
    }

    @Test
    public void eachCriterionSelectsTheTracksThatMatchTheTickedValue() {
        check(app.getString(R.string.Artists), "The Quiet Coast", "artists.artist = ?", "The Quiet Coast");
        check(app.getString(R.string.Album), "Night Circuits", "albums.album = ?", "Night Circuits");
        check(app.getString(R.string.Album_Artists), "Mara Velde", "album_artists.album_artist = ?", "Mara Velde");
        // The bitrate label "24" is expected to select the files whose bit_rate is exactly 24.
        check(app.getString(R.string.Bitrate), "24", "bit_rate = 24");
        check(app.getString(R.string.Genre), "Ambient", "genres.genre = ?", "Ambient");
        check(app.getString(R.string.Composer), OBRIEN, "composers.composer = ?", OBRIEN);
        check(app.getString(R.string.Year), "2021", "year = 2021");
        check(app.getString(R.string.Decade), "2010 " + app.getString(R.string.to) + " 2020", "year >= 2010 AND year < 2020");
        check(app.getString(R.string.Duration), app.getString(R.string.uptofivemins), "duration < 300000");
        // Four stars stand for rating 4, the Harbor Lights files; the not-rated entry must select
        // the files whose rating is 0.
        check(app.getString(R.string.Rating), "****", "rating = 4");
        check(app.getString(R.string.Rating), app.getString(R.string.not_rated), "rating = 0");
        // 3 is the played_times value written in setUp.
        check(app.getString(R.string.TimesPlayed), "3", "played_times = 3");
    }

    @Test
    public void recentlyPlayedListsThePlayDatesSinceThePickedDay() {
        choose(app.getString(R.string.Recently_Played));
        // Yesterday at the current time, in seconds; played_at was set during setUp, later than
        // that, so the Harbor Lights files qualify.
        long since = pickDate(screen, -1);
        // The first listed play date is the row tracksOf will tick.
        String played = ((CriteriaAdapter2) ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter()).getItem(0);
        List<String> expected = ids(FILES, ID, "played_at >= ?", Long.toString(since));
        // Pins the fixture at two files played since yesterday, so the comparison below cannot
        // pass on an empty list.
        assertEquals(2, expected.size());
        assertEquals(expected, tracksOf(screen, showCriteriaSelection_Activity_poweramp.class, played, expected.size()));
    }
}
