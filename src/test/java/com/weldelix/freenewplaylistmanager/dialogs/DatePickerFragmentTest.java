/*
 * Shows DatePickerFragment over a minimal activity that takes the date through
 * DateSelectedListener, sets a date on the dialog, presses OK and checks the text the activity
 * gets.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatePickerFragmentTest {

    /** A criteria screen that takes a date, as criteriaActivity_poweramp does. */
    public static class CriteriaScreen extends AppCompatActivity implements DatePickerFragment.DateSelectedListener {
        /**
         * The last date passed in; null until the dialog reports one.
         */
        String date;

        @Override
        public void onDateSelected(String date) {
            this.date = date;
        }
    }

    @Test
    public void pickedDateGoesToTheScreenAsDayMonthYear() {
        CriteriaScreen screen = Robolectric.buildActivity(CriteriaScreen.class).setup().get();
        DatePickerFragment picker = new DatePickerFragment();
        picker.show(screen.getSupportFragmentManager(), "datePicker");
        // Idling the main looper lets the show transaction commit, so getDialog returns the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();

        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // DatePicker months count from 0, so 2 is March; the expected "5 3 2024" is day, month
        // plus one and year, separated by spaces.
        dialog.updateDate(2024, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("5 3 2024", screen.date);
    }
}
