package com.weldelix.freenewplaylistmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message box like SimpleMessageDialog with a "don't show again" box. Ticked, the box stores
 * message_checked = true in the preferences file; the screen that shows the notice reads that key
 * first and then leaves the notice out.
 */
public class DontShowAgainDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args != null ? args.getString("Title") : null;
        String message = args != null ? args.getString("Message") : null;

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dont_show_again_dialog, null);
        TextView messageView = view.findViewById(R.id.dont_show_again_message);
        final CheckBox checkBox = view.findViewById(R.id.dont_show_again_box);
        messageView.setText(message);

        final SharedPreferences preferences = requireContext().getSharedPreferences(
                getString(R.string.preferences), Context.MODE_PRIVATE);
        checkBox.setChecked(preferences.getBoolean(getString(R.string.message_checked), false));
        checkBox.setOnCheckedChangeListener((button, checked) ->
                preferences.edit().putBoolean(getString(R.string.message_checked), checked).apply());

        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
