/*
 * Collects the connection details of an SMB file share (IP address, server name, share name, user
 * and password) and stores them in EncryptedSharedPreferences. onCreate opens the encrypted store
 * and a plain preference file, which onCreateView needs because fillFields reads saved values into
 * the inputs. When the share-name field gains focus and the IP, user and password are filled,
 * ShareFetchTask lists the server's shares with jcifs and offers them in a SingleChoiceDialog. The
 * chosen share comes back through onActivityResult. OK validates the input, saves it and calls
 * ShareDetailsListener.onSettingsSaved.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.weldelix.freenewplaylistmanager.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class ShareDetailsDialog extends DialogFragment  {

    /**
     * Key under which SingleChoiceDialog returns the chosen index in its result extras.
     */
    private static String SELECTED_KEY = "Selected";
    /**
     * Request code given to setTargetFragment and matched in onActivityResult to recognise the
     * share chooser's result.
     */
    private int SHARES_REQUEST_CODE = 1111;
    private Button okButton;
    private Button cancelButton;
    private EditText ipInput;
    private ShareDetailsListener listener;
    private ProgressDialog progressDialog;
    private EditText serverNameInput;
    private EditText shareNameInput;
    private EditText userNameInput;
    private EditText passwordInput;
    private TextView commentText;
    private Pattern ipPattern;
    private Matcher ipMatcher;
    /**
     * Filled on the background thread by ShareFetchTask and later indexed by the chooser's
     * selected position, so the chooser's items and this list must stay in the same order.
     */
    ArrayList<String> shareNames = new ArrayList<>();
   private SharedPreferences encryptedPrefs;
   private SharedPreferences preferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

            // The listener is set only for an Activity context; an activity that does not
            // implement ShareDetailsListener throws ClassCastException on the cast.
            if (context instanceof Activity) {

                listener = (ShareDetailsListener ) context;
            }

    }

    /**
     * Creates authentication for SmbClient using username/password, if no username/password provided, creates anonymous auth.
     *
     * @return NtlmPasswordAuthentication
     */
    public NtlmPasswordAuthentication createSmbAuth(String userName, String password) {

        NtlmPasswordAuthentication sauth;
        // A null or empty user name gives anonymous authentication with null domain, user and
        // password; otherwise the domain stays null and the password is passed as given.
        if (userName == null || userName.length() == 0) {
            sauth = new NtlmPasswordAuthentication(null, null, null);
        } else {
            sauth = new NtlmPasswordAuthentication(null,
                  userName, password);
        }
        return sauth;
    }


    /**
     * If Preferences exist, read and enter into fieldInput
     */
    public void fillFields() {

        String share;
        String ip;
        String user;
        String password;
        String servername;

        share = getShare();
        ip = getIp();
        user = getUser();
        password = getPassword();
        servername = getServerName();
        shareNameInput.setText(share);
        ipInput.setText(ip);
        userNameInput.setText(user);
        passwordInput.setText(password);
        serverNameInput.setText(servername);
    }







    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mainKey= null;
        try {
            // Exceptions are only printed, so execution continues into create below with mainKey
            // still null.
            mainKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Key names use AES256-SIV and values use AES256-GCM, so every getter and saveSettings
            // must go through encryptedPrefs rather than preferences.
            encryptedPrefs = EncryptedSharedPreferences.create(
                    getString(R.string.encrypted_shared_prefs),
                    mainKey,
                    getContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        preferences = getActivity().getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);

    }

    /**
     * Returns null when no IP has been saved yet; the other getters behave the same for their
     * keys.
     */
    public String getIp() {
        String preference;
        preference = encryptedPrefs.getString("ip", null);
        return preference;

    }

    public String getPassword() {
        String preference;
        preference = encryptedPrefs.getString("password", null);
        return preference;
    }

    public String getServerName() {
        String preference;
        preference = encryptedPrefs.getString("servername", null);
        return preference;
    }

    public String getShare() {
        String preference;
        preference = encryptedPrefs.getString("share", null);
        return preference;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collect_share_details, container);

        getDialog().setTitle(getString(R.string.dialog_title));
        commentText = (TextView) view.findViewById(R.id.commentText);
        ipInput = (EditText) view.findViewById(R.id.input_ip);
        serverNameInput = (EditText) view.findViewById(R.id.input_servername);
        userNameInput = (EditText) view.findViewById(R.id.input_username);
        passwordInput = (EditText) view.findViewById(R.id.input_password);
        ipInput.requestFocus();
        okButton = (Button) view.findViewById(R.id.okbutton);
        cancelButton = (Button) view.findViewById(R.id.cancelbutton);
        shareNameInput = (EditText) view.findViewById(R.id.input_sharename);
        commentText.setText(getString(R.string.share_details));
        // Focusing the share-name field is what triggers share discovery; the user name is
        // required here, so anonymous listing is never started from this path.
        shareNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if(ipInput.getText().toString().length() != 0
                            && passwordInput.getText().toString().length() != 0
                            && userNameInput.getText().toString().length() != 0
                    ) {
                        new ShareFetchTask().execute(
                                new String[]{
                                        userNameInput.getText().toString(),
                                        passwordInput.getText().toString(),
                                        ipInput.getText().toString()
                                }
                        );
                    }

                }
            }
        });

        //If Preferences exist, fill fields
        fillFields();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks run before the flag is read, so an empty share name and an invalid
                // IP are both marked in one press.
                boolean checkFailed = false;
                if (shareNameInput.length() == 0) {
                    shareNameInput.setError(getString(R.string.share_details));
                    checkFailed = true;
                    boolean focusRequest = shareNameInput.hasFocus();
                }
                String ip = ipInput.getText().toString();
                if ( ! isValidIp(ip)) {
                    ipInput.setError(getString(R.string.invalid_ip));
                    checkFailed = true;
                    boolean focusRequest = ipInput.hasFocus();
                }

                // Saving happens before the listener is notified, so onSettingsSaved can read the
                // new values from preferences.
                if ( ! checkFailed) {
                    saveSettings();
                    listener.onSettingsSaved();
                    getDialog().dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    public String getUser() {
        String preference;
        preference = encryptedPrefs.getString("user", null);
        return preference;
    }

    public void saveSettings() {
        String shareName = shareNameInput.getText().toString();
        String newShareName = shareName;
        // Removes every slash, so "music/" or "/music" is saved as "music".
        if (shareName.contains("/")) {
            newShareName = shareName.replace("/", "");
        }
        String ip = ipInput.getText().toString();
        String user = userNameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String servername = serverNameInput.getText().toString();

        SharedPreferences.Editor editor = encryptedPrefs.edit();
        editor.putString("share", newShareName);
        editor.putString("ip", ip);
        editor.putString("user", user);
        editor.putString("password", password);
        editor.putString("servername", servername);
        SharedPreferences.Editor prefEditor = preferences.edit();
        // The server name is written to both stores, unencrypted in preferences and encrypted in
        // encryptedPrefs.
        prefEditor.putString("servername", servername).apply();
        editor.apply();

    }

    public void showShareChooser() {
        FragmentManager fm = getFragmentManager();
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog();
        Bundle args = new Bundle();
        // The chooser receives the share list, a preselected index of 0 and the current IP; its
        // result is delivered to this fragment with SHARES_REQUEST_CODE.
        args.putStringArrayList("items", shareNames);
        args.putInt("selected", 0);
        args.putString("ip", ipInput.getText().toString());
        singleChoiceDialog.setArguments(args);
        //Set the request code
        singleChoiceDialog.setTargetFragment(this, SHARES_REQUEST_CODE);
        singleChoiceDialog.show(fm, "showShares");
      }

    public interface ShareDetailsListener {
        void onSettingsSaved();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    //Here we check if the given IP pattern matches a correct IP
    public boolean isValidIp(final String ip) {

        String PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        ipPattern = Pattern.compile(PATTERN);

        ipMatcher = ipPattern.matcher(ip);
        return ipMatcher.matches();

    }

    private void showMessage(String message) {
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }



    @Override
    public void onResume() {

        super.onResume();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }


    /**
     * Receives the selected share
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Relies on shareNames still holding the list the chooser was built from, because the
        // selected index is used directly as a position in it.
        if (requestCode == SHARES_REQUEST_CODE) {
            Bundle extras = data.getExtras();
            int selected=extras.getInt(SELECTED_KEY);
            shareNameInput.setText(shareNames.get(selected));
        }
    }

    /**
     * Passes the fetch outcome to the UI thread: errorMessage is set on an SMB or URL failure, and
     * found is true if at least one share survived the filter.
     */
    public class ShareFetchResult {
        public String errorMessage;
        public boolean found;

    }

    private class ShareFetchTask extends AsyncTask<String, Void, ShareFetchResult> {



        /**
         * Thread-Method that fetches the names of the attached SMB-shares
         * @param params  param[0] = username, param[1] = password, param[2] = IP
         */
        @Override
        protected ShareFetchResult doInBackground(String... params) {
            String userName = params[0];
            String password = params[1];
            String ip = params[2];

            ShareFetchResult result = new ShareFetchResult();
            result.found = false;


                NtlmPasswordAuthentication auth = createSmbAuth(userName, password);

                // Cleared before listing so that a second fetch replaces the earlier results
                // instead of appending to them.
                shareNames.clear();
                try {
                    SmbFile dir = new SmbFile("smb://" + ip, auth);

                    String[] dirs = dir.list();
                    for (String aDir : dirs) {
                        // Names containing "$", such as the hidden administrative shares "C$" or
                        // "IPC$", are skipped.
                        if (!aDir.contains("$")) {
                            shareNames.add(aDir);
                            result.found = true;
                        }
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    result.errorMessage = e.getMessage().toString();
                } catch (SmbException e) {
                    e.printStackTrace();
                    result.errorMessage = e.getMessage().toString();
                }

            return result;

        }


        @Override
        protected void onPostExecute(ShareFetchResult result) {

            // The progress dialog is closed first so that it goes away even when the fragment has
            // been detached and the method returns early.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A dialog dismissed meanwhile has no view or fragment manager to show the result.
            if (!isAdded()) {
                return;
            }
            // An error takes precedence; with no error and nothing found, the "no attached
            // folders" message is shown instead of the chooser.
            if (result.errorMessage != null) {
                showMessage(result.errorMessage.toString());
            }
            else {
                if (result.found) {
                    showShareChooser();
                }
                else {
                    showMessage(getString(R.string.no_attached_folders_found));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before the background work starts and dismissed in
            // onPostExecute; it is cancelable, so the user can close it while the fetch is still
            // running.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getActivity().getString(R.string.fetching) + "\n "
                    + getActivity().getString(R.string.wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();

        }
    }

}
