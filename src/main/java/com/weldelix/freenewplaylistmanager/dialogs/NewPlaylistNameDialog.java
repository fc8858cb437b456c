/*
 * Asks the user for a new playlist name and hands it back to the fragment that opened it. The text
 * field starts with a name that PowerampLibraryHelper.generateUniquePlaylistName builds from the
 * manual_playlist_name string, and the keyboard is forced visible. OK with a non-empty name sends
 * the name to the target fragment's onActivityResult under the extra key NewPlaylist. Cancel
 * closes without sending anything. A target fragment must be set with setTargetFragment before the
 * dialog is shown.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

public class NewPlaylistNameDialog extends androidx.fragment.app.DialogFragment {

    private static String playlistNameKey = "NewPlaylist";
    private View rootView;
    PlaylistManager playlistStore = new PlaylistManager();
    private final PowerampLibraryHelper nameSuggester = new PowerampLibraryHelper();
    Dialog dialog;

    /**
     * Builds the result Intent and calls the target's onActivityResult directly. The request code
     * comes from setTargetFragment, and the requestCode argument here is delivered as the result
     * code.
     */
    private void returnPlaylistName(int requestCode, String newPlaylist) {
        Intent intent = new Intent();
        intent.putExtra(playlistNameKey, newPlaylist);
        getTargetFragment().onActivityResult(
                getTargetRequestCode(),
                requestCode, intent);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.new_playlist_dialog, container, false);


        // getDialog() is non-null here only because the fragment is shown as a dialog. The stored
        // reference is used again in onViewCreated to force the soft keyboard.
        dialog = getDialog();
        dialog.setTitle(getString(R.string.new_playlist));

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditText playlistNameInput = view.findViewById(R.id.new_playlist_name);
        String initialName = nameSuggester.generateUniquePlaylistName(getActivity(), getString(R.string.manual_playlist_name));
        playlistNameInput.setText(initialName);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button okButton = view.findViewById(R.id.okbutton);
        Button cancelButton = view.findViewById(R.id.cancelbutton);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String playlistName = String.valueOf(playlistNameInput.getText());

                // Only a zero-length field is refused, by refocusing the input, so a name made
                // only of spaces passes this check.
                if (playlistName.length() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString(playlistNameKey, playlistName);
                    returnPlaylistName(200, playlistName);
                    dismiss();
                } else {
                    playlistNameInput.requestFocus();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
