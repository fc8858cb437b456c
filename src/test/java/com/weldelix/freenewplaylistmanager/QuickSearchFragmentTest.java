/*
 * Fills in the quick search dialog and checks the query it hands back to the fragment that opened
 * it: a where clause with ? placeholders, the arguments for those placeholders, and a sort order.
 */
package com.weldelix.freenewplaylistmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickSearchFragmentTest {

    /** Stands where ShowAllTracksFragment is: it keeps what its result handler reads. */
    public static class TracksTab extends Fragment {
        /**
         * Filled by onActivityResult; they keep their defaults, 0 and null, until the dialog
         * delivers a result.
         */
        int requestCode;
        Bundle queries;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.queries = data.getBundleExtra("queryresults");
        }
    }

    /**
     * Builds a fresh activity on each call, so each search starts from a new dialog; returns the
     * bundle the dialog delivered.
     */
    private static Bundle search(String title, String artist, String year, int sort, boolean descending) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TracksTab tab = new TracksTab();
        activity.getSupportFragmentManager().beginTransaction().add(tab, "tracks").commitNow();
        QuickSearchFragment search = new QuickSearchFragment();
        // The dialog answers through its target fragment, with the request code given here, 500.
        search.setTargetFragment(tab, 500);
        search.show(activity.getSupportFragmentManager(), "quickquery");
        // Idling lets the show transaction run, so getDialog is non-null.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) search.getDialog();
        ((EditText) dialog.findViewById(R.id.quick_search_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.quick_search_artist)).setText(artist);
        ((EditText) dialog.findViewById(R.id.quick_search_year)).setText(year);
        ((Spinner) dialog.findViewById(R.id.quick_search_sort)).setSelection(sort);
        ((CheckBox) dialog.findViewById(R.id.quick_search_descending)).setChecked(descending);
        // Pressing the positive button makes the dialog deliver its result to the target.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, tab.requestCode);
        return tab.queries;
    }

    @Test
    public void returnsTheFilledInFieldsAsParametersAndTheSortForTheTracksTab() {
        // Title and year are filled and artist is blank, so the blank field is left out: two
        // conditions joined by AND and two arguments; sort entry 4 with descending gives year
        // DESC.
        Bundle queries = search("blue", "", "1959", 4, true);
        assertEquals("title LIKE ? AND year = ?", queries.getString("where"));
        assertArrayEquals(new String[]{"%blue%", "1959"}, queries.getStringArray("selectionArgs"));
        // The tab cuts the sort order at its last comma.
        assertEquals("year DESC,", queries.getString("sort_order"));

        // Nothing filled in: no filter, and "" for no sort.
        queries = search("", "", "", 0, false);
        // With every field blank, no filter is sent at all, rather than an empty string.
        assertNull(queries.getString("where"));
        assertNull(queries.getStringArray("selectionArgs"));
        assertEquals("", queries.getString("sort_order"));
    }
}
