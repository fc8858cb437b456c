/*
 * Lists the app's persisted storage grants as readable folder paths, each tagged "rw" or "r" for
 * its access, in a plain ListView. onViewCreated fills the grants list through loadGrants before
 * wrapping that same list in an ArrayAdapter, so the rows show whatever loadGrants left in it.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Activity;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;

import java.util.ArrayList;
import java.util.List;

// Dialog listing the persisted storage access grants of the app
public class GrantsDialog extends   DialogFragment{

    private View rootView;
    private ListView grantsList;
    private ArrayAdapter<String> grantsAdapter;
    /**
     * Backing list of the adapter; loadGrants rewrites it in place, so the adapter keeps pointing
     * at the same object.
     */
    ArrayList<String> grants = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.grants_dialog, container, false);
        getDialog().setTitle("Grants Found");
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // dismiss the detail dialog if this is removed
        FragmentManager fM = getParentFragmentManager();
        Fragment detailDialog = fM.findFragmentByTag("detailDiag");
        if (detailDialog != null && detailDialog.isAdded())
        {((DialogFragment) detailDialog).dismiss();}
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        grantsList = view.findViewById(R.id.grants_listView);
        // Runs before the adapter is built, so the first layout already shows the loaded rows.
        loadGrants();
        grantsAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, grants);
        grantsList.setAdapter(grantsAdapter);
    }

    public void loadGrants(){
        // Clearing first keeps repeated calls from stacking duplicate rows.
        grants.clear();
        List<UriPermission> permissions = getContext().getContentResolver().getPersistedUriPermissions();
        if (permissions.size()==0){
            // An empty permission list gives one placeholder row rather than an empty list.
            grants.add(getString(R.string.nothing_found));
        }
        else {
            for (int i = 0; i < permissions.size(); i++) {
                String uriPath = permissions.get(i).getUri().toString();
                // Write access is reported as "rw"; read-only grants as "r".
                String access = ((permissions.get(i).isWritePermission()) ? "rw" : "r");
                // For example, ".../tree/primary%3AMusic" becomes "/storage/primary/Music", and
                // ".../tree/primary%3AMusic%2FRock" becomes "/storage/primary/Music/Rock".
                uriPath = Uri.decode(uriPath.substring(uriPath.indexOf("tree/"), uriPath.length()).replaceFirst("tree", "/storage").replace("%3A", "/"));
                // Appends the mode, e.g. "/storage/primary/Music" with write access becomes
                // "/storage/primary/Music - (rw)".
                uriPath = uriPath + " - (" + access + ")";
                if (uriPath.contains("/primary")) {
                    // Swaps the "/storage/primary" prefix for the internal storage path from
                    // StorageUtils.
                    uriPath = uriPath.replace("/storage/primary", StorageUtils.getInternalStoragePath());
                }
                grants.add(uriPath);
            }
        }
    }

}
