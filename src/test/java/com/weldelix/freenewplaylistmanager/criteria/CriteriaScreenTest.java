package com.weldelix.freenewplaylistmanager.criteria;

import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.OBRIEN;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.choose;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.idle;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.ids;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.nextStarted;
import static com.weldelix.freenewplaylistmanager.criteria.CriteriaFixture.sorted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** The media-store criteria screen: each criterion's values, their counts, and the tracks the ticked value selects. */
@RunWith(RobolectricTestRunner.class)
public class CriteriaScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private Application app;
    private criteriaActivity screen;

    @Before
    public void setUp() throws Exception {
        app = CriteriaFixture.install(tmp.getRoot(), "android");
        screen = Robolectric.buildActivity(criteriaActivity.class).setup().get();
    }

    /** Ticks the row showing value (clicks it), asks for its tracks; returns them after checking the row's count. */
    private List<String> tracksOf(String value, int expectedCount) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        CriteriaAdapter adapter = (CriteriaAdapter) list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).equals(value)) row = i;
        }
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        assertEquals(value, expectedCount + " " + app.getString(R.string.Tracks),
                ((TextView) holder.itemView.findViewById(R.id.criteria_count)).getText().toString());
        holder.itemView.performClick();
        shadowOf(screen).clickMenuItem(R.id.add_to_playlist);
        Intent results = nextStarted(screen);
        assertEquals(showCriteriaSelection_Activity.class.getName(), results.getComponent().getClassName());
        return sorted(results.getStringArrayListExtra("array_list"));
    }

    private void check(String criterion, String value, String selection, String... args) {
        shadowOf(screen).clickMenuItem(R.id.recycle);
        choose(criterion);
        List<String> expected = ids(AUDIO, "_id", selection, args);
        assertFalse(criterion, expected.isEmpty());
        assertEquals(criterion, expected, tracksOf(value, expected.size()));
    }

    @Test
    public void eachCriterionSelectsTheTracksThatMatchTheTickedValue() {
        check(app.getString(R.string.Artists), "The Quiet Coast", "artist = ?", "The Quiet Coast");
        check(app.getString(R.string.Album), "Night Circuits", "album = ?", "Night Circuits");
        check(app.getString(R.string.Album_Artists), "Mara Velde", "album_artist = ?", "Mara Velde");
        check(app.getString(R.string.Composer), OBRIEN, "composer = ?", OBRIEN);
        check(app.getString(R.string.Genre), "Electronic", "genre = ?", "Electronic");
        check(app.getString(R.string.Year), "2019", "year = ?", "2019");
        check(app.getString(R.string.Decade), "2010 " + app.getString(R.string.to) + " 2020", "year >= 2010 AND year < 2020");
        check(app.getString(R.string.Duration), app.getString(R.string.uptofivemins), "duration < 300000");
    }

    @Test
    public void recentlyAddedListsTheDatesSinceThePickedDay() {
        choose(app.getString(R.string.Recently_Added));
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        dialog.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String added = ((CriteriaAdapter) ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter()).getItem(0);
        List<String> expected = ids(AUDIO, "_id", "date_added >= ?", Long.toString(yesterday.getTimeInMillis() / 1000));
        assertEquals(expected, tracksOf(added, expected.size()));
    }
}
