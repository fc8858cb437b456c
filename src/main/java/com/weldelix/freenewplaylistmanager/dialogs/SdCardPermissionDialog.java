/*
 * Explains that storage access is needed and lets the user grant it through the system folder
 * picker. The COMMENT and BUTTON arguments override the default text. The cancelbutton view is the
 * one that starts the picker, after which the text changes and the hidden OK button appears as a
 * close button. OK reports ACTION_CODE to the target fragment and dismisses. The picker's answer
 * arrives in onActivityResult, which keeps read and write access to the chosen tree across
 * restarts, and the grants button opens a GrantsDialog.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;

public class SdCardPermissionDialog extends androidx.fragment.app.DialogFragment {

    private static String requestCodeKey = "OPEN_STORAGE_REQUEST_CODE";
    private static int storageRequestCode = 101;
    /**
     * Static, so every instance shares it. It is set from ACTION_CODE in onViewCreated and is 0
     * when that argument is absent.
     */
    private static int actionCode;
    private View rootView;
    private TextView titleView;
    private TextView commentView;
    private Button okButton;
    private Button cancelButton;
    private Button grantsButton;
    private ImageView helpImage;
    private final StorageUtils uiHelper = new StorageUtils();
    private Activity activity;

    /**
     * Both the result code and the extra under OPEN_STORAGE_REQUEST_CODE carry actionCode, not
     * storageRequestCode.
     */
    private void sendResult(int requestCode) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(requestCodeKey, actionCode);
        try {
            // Passes the result to the target fragment under its request code. Exceptions (no
            // target fragment) are logged so the click handler still goes on.
            getTargetFragment().onActivityResult(getTargetRequestCode(), actionCode, resultIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for onActivityResult, which grants the URI permission through it.
        if (context instanceof Activity)
            activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sdcard_dialog, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.title_text);
        titleView.setText(getString(R.string.sdcard_permissions));
        commentView = view.findViewById(R.id.commentText);
        commentView.setText(getText(R.string.setpermissions));
        okButton = view.findViewById(R.id.okbutton);
        grantsButton = view.findViewById(R.id.grants);
        // OK stays hidden until the picker has been launched.
        okButton.setVisibility(View.GONE);
        cancelButton = view.findViewById(R.id.cancelbutton);
        helpImage = view.findViewById(R.id.sdcard_help);
        helpImage.setVisibility(View.VISIBLE);

        Bundle bundle = getArguments();
        String comment = bundle.getString("COMMENT");
        String button = bundle.getString("BUTTON");
        if (comment != null)
            commentView.setText(comment);
        if (button != null)
            cancelButton.setText(button);
        else
            cancelButton.setText(getString(R.string.set_sdcard_permissions));

        try {
            helpImage.setImageResource(R.drawable.sdcard);
        } catch (Exception e) {
            e.printStackTrace();
        }

        actionCode = bundle.getInt("ACTION_CODE");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.attention));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle returnBundle = new Bundle();
                returnBundle.putInt(requestCodeKey, storageRequestCode);
                sendResult(actionCode);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // The picker's result comes back to this fragment's onActivityResult under
                    // request code 101. The dialog then switches to the thanks text, with OK
                    // relabelled as close.
                    startActivityForResult(intent, storageRequestCode);
                    cancelButton.setVisibility(View.VISIBLE);
                    commentView.setText(getText(R.string.setpermissions_thanks));
                    helpImage.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setText(getString(R.string.drawer_close));
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the picker cannot start, the later lines do not run, so the critical
                    // message shows and OK stays hidden.
                    commentView.setText(getText(R.string.critical));
                }
            }
        });

        grantsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GrantsDialog grantsDialog = new GrantsDialog();

                grantsDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "New_Dialog_Fragment");
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful pick under request code 101 is handled, and a cancelled picker changes
        // nothing.
        if (requestCode == storageRequestCode  && resultCode == Activity.RESULT_OK) {
            Uri treeUri = data.getData();
            activity.grantUriPermission(getActivity().getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                // Taking the persistable permission keeps access to the tree after a restart, and
                // it relies on the persistable flag that the picker intent asked for. A failure is
                // logged, and the grant made just above still stands.
                getActivity().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
 }
