package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

// Dialog to pick a date
// The result is picked up by the implementing activity via DateSelectedListener
public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private DateSelectedListener callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity activity=(Activity) context;
            // There is no catch, so a host that does not implement DateSelectedListener fails
            // here. A non-Activity context leaves callback null.
            callback=(DateSelectedListener)activity;
        }
    }

    public interface DateSelectedListener {
        // These functions link the caller (requestingActivity) to the dialog
        void onDateSelected(String date);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, the same as DatePickerDialog expects.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Pass the chosen date as "day month year" to the activity
        String date = view.getDayOfMonth() + " " + (view.getMonth() + 1 ) + " " + view.getYear();
        // Dismissed before the host is told.
        dismiss();
        callback.onDateSelected(date);
    }
}
