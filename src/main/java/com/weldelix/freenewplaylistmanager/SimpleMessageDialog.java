package com.weldelix.freenewplaylistmanager;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message box: the "Title" and "Message" arguments (the message may be null, e.g. an
 * exception's text) and an OK button that closes it.
 */
public class SimpleMessageDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args != null ? args.getString("Title") : null;
        String message = args != null ? args.getString("Message") : null;

        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
