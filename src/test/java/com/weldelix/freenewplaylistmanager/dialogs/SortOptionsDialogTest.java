/*
 * Checks SortOptionsDialog under Robolectric. The dialog is hosted in a bare AppCompatActivity,
 * with a ListScreen fragment as its target, so whatever result it sends back lands in that
 * fragment's fields. One test compares the rows with the nopowerampsortby_menu array, picks the
 * descending button, taps a row, and then reads the request code, position and direction that came
 * back. The other test builds the dialog with "poweramp", recreates the activity, and checks that
 * the restored dialog still lists the sortby_menu entries.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.weldelix.freenewplaylistmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SortOptionsDialogTest {

    /**
     * Target fragment that keeps the last request code and Intent delivered to it, so a test can
     * read what the dialog sent.
     */
    public static class ListScreen extends Fragment {
        int requestCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
        }
    }

    @Test
    public void listsTheSortCriteriaAndSendsTheTappedOneWithTheDirection() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ListScreen screen = new ListScreen();
        // commitNow attaches the fragment at once, so it is already in the FragmentManager when it
        // becomes the dialog's target.
        activity.getSupportFragmentManager().beginTransaction().add(screen, "list").commitNow();
        SortOptionsDialog dialog = new SortOptionsDialog();
        dialog.setTargetFragment(screen, 7);
        dialog.show(activity.getSupportFragmentManager(), "sort");
        // show() only queues a transaction, so the main looper is run until idle; otherwise
        // getDialog() would still be null below.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = dialog.getDialog().findViewById(R.id.listview);
        String[] criteria = activity.getResources().getStringArray(R.array.nopowerampsortby_menu);
        assertEquals(criteria.length, list.getAdapter().getCount());
        // The adapter builds row 1 directly, and the same view is later passed to
        // performItemClick.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(criteria[1], ((TextView) row.findViewById(R.id.sort_item_text)).getText().toString());

        // The direction is chosen before the row tap, and the tap must carry it in the "sort"
        // extra as "DESC".
        dialog.getDialog().findViewById(R.id.DescButton).performClick();
        list.performItemClick(row, 1, 1);
        assertEquals(7, screen.requestCode);
        assertEquals(1, screen.data.getIntExtra("position", -1));
        assertEquals("DESC", screen.data.getStringExtra("sort"));
    }

    @Test
    public void aPowerampDialogRecreatedOnRotationKeepsItsMenu() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        ListScreen screen = new ListScreen();
        activity.getSupportFragmentManager().beginTransaction().add(screen, "list").commitNow();
        SortOptionsDialog dialog = new SortOptionsDialog("poweramp");
        dialog.setTargetFragment(screen, 7);
        dialog.show(activity.getSupportFragmentManager(), "sort");
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() destroys and rebuilds the activity, and the FragmentManager brings the dialog
        // back under tag "sort" through its no-argument constructor. The row count therefore shows
        // whether the "poweramp" choice was kept in saved state.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (SortOptionsDialog) activity.getSupportFragmentManager().findFragmentByTag("sort");
        ListView list = dialog.getDialog().findViewById(R.id.listview);
        assertEquals(activity.getResources().getStringArray(R.array.sortby_menu).length, list.getAdapter().getCount());
    }
}
