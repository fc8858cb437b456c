/*
 * Asks for the name of a new playlist and hands it back to the fragment that opened this dialog.
 * The name field starts out filled with the name that PlaylistManager's findFreePlaylistName
 * returns for the manual playlist base name. OK passes the converted name to the target fragment's
 * onActivityResult and then dismisses. Cancel only dismisses.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

public class NewPlaylistDialog extends DialogFragment
{
    View dialogView;
    Dialog dialog;
    PlaylistManager playlistUtils = new PlaylistManager();

    /**
     * The name is returned under this extra key, and PlaylistPickerDialog.onActivityResult reads
     * the same "NewPlaylist" key.
     */
    private static String NEW_PLAYLIST_EXTRA = "NewPlaylist";

    /**
     * Builds a result Intent and calls the target fragment's onActivityResult directly, so
     * setTargetFragment must have been called before the dialog is shown. The dialog is dismissed
     * only after the result is delivered.
     */
    private void sendResultAndDismiss(int resultCode, String result)
    {
        Intent intent = new Intent();
        intent.putExtra(NEW_PLAYLIST_EXTRA, result);
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        dialogView = inflater.inflate(R.layout.new_playlist_dialog, container, false);
        // The Dialog is kept in a field because onViewCreated, which runs after onCreateView,
        // needs its window to set the keyboard mode.
        dialog = getDialog();
        dialog.setTitle(getString(R.string.new_playlist));

        return dialogView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final EditText playlistNameEditText = view.findViewById(R.id.new_playlist_name);
        playlistNameEditText.setText(
                playlistUtils.findFreePlaylistName(getContext(), getString(R.string.manual_playlist_name)));

        // Keeps the soft keyboard visible so the prefilled name can be edited right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button ok = view.findViewById(R.id.okbutton);
        Button cancel = view.findViewById(R.id.cancelbutton);

        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String playlistName = String.valueOf(playlistNameEditText.getText());
                // An empty name sends nothing; focus goes back to the field and the dialog stays
                // open.
                if (playlistName.length() > 0)
                {
                    Bundle argsToSend = new Bundle();
                    argsToSend.putString("NewPlaylist", playlistUtils.toSmbPlaylistName(playlistName));
                    // Result code 1200 matches the request code the picker passes to
                    // setTargetFragment. The picker checks only the request code, and the returned
                    // name is what toSmbPlaylistName produces from the text that was typed.
                    sendResultAndDismiss(1200, playlistUtils.toSmbPlaylistName(playlistName));
                } else
                {
                    playlistNameEditText.requestFocus();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

    }

}
