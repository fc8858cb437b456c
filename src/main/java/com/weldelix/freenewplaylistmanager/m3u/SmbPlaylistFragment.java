/*
 * Lists the playlist files whose names begin with "smb_" in a local default m3u folder, shows them
 * in a list or grid RecyclerView with a check mark per row, and lets the user delete, remove
 * duplicate lines from, or copy the checked files to an SMB share. refreshPlaylists rebuilds
 * playlistNames through DocumentFile access, and rebindAdapter wraps that list in a fresh
 * PlaylistAdapter, so index i in playlistNames and in the adapter's check list always refer to the
 * same file. Copy and dedupe work runs in AsyncTasks, one per checked file, and the share login
 * comes from EncryptedSharedPreferences. The host activity must implement PanelCallbacks. onCreate
 * must run before onViewCreated, and onViewCreated must run before any rebind, because the rebind
 * uses the views and listener created there.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldelix.freenewplaylistmanager.FilePickerActivity;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class SmbPlaylistFragment extends Fragment {
    /**
     * One shared helper for all instances, used only in onCreate to resolve the folder the
     * playlists are read from.
     */
    private static final get_Default_Path pathHelper = new get_Default_Path();
    /**
     * Set from the host activity in onAttach and cleared again in both onDetach and onDestroy.
     */
    private PanelCallbacks callbacks;
    private SharedPreferences preferences;
    /**
     * Credential store holding the "user" and "password" keys; it stays null if creating it throws
     * in onCreate.
     */
    private SharedPreferences encryptedPrefs;
    /**
     * Name of the row whose menu or body was last tapped; the context menu uses it as its header
     * and the delete action uses it as the file to remove.
     */
    private String selectedName;
    /**
     * Absolute local folder path; file paths are built by joining it and a name with "/".
     */
    private String playlistFolder;
    /**
     * Adapter position recorded by onMenuClick so that the context menu's toggle action knows
     * which row to tick.
     */
    private int selectedPosition;
    private String logTag = "SmbPlaylistFragment";
    private GridLayoutManager layoutManager;
    private IndexFastScrollRecyclerView recyclerView;
    private PlaylistAdapter playlistAdapter;
    private CheckBox selectAllBox;
    private View rootView;
    /**
     * Only the exact value "grid" gives more than one column; any other value, including the
     * stored default, gives a single column.
     */
    private String layoutStyle;
    private ImageButton listButton;
    private ImageButton gridButton;
    /**
     * Null until onViewCreated replaces it with an empty list; afterwards loadPlaylistNames
     * replaces it on each refresh.
     */
    private List<String> playlistNames = null;
    private ArrayList<Boolean> checkedStates = new ArrayList<>();
    private PlaylistAdapter.PlaylistActionListener adapterListener;
    /**
     * Kept at 1 or more by updateColumnCount.
     */
    private int columnCount = 1;
    private SwipeRefreshLayout swipeRefresh;
    private ItemSpacingDecoration itemDecoration;
    /**
     * Each dedupe or copy call overwrites these fields with its newest task, so several earlier
     * tasks can still be running.
     */
    private DedupeTask dedupeTask;
    private CopyTask copyTask;
    private ProgressDialog progressDialog;
    /**
     * Filled by loadCredentials just before a copy, because openSmbFile reads these fields rather
     * than the store.
     */
    private String user;
    private String password;
    private final StorageUtils storageHelper = new StorageUtils();
    /**
     * One line buffer for every DedupeTask; each task clears it before it reads its file.
     */
    private ArrayList<String> playlistLines = new ArrayList<>();
    /**
     * Becomes true on the first rebindAdapter; the lazy load in setUserVisibleHint and the layout
     * buttons check it.
     */
    private boolean listLoaded = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the activity does not implement PanelCallbacks.
        if (context instanceof Activity) {
            callbacks = (PanelCallbacks) (Activity) context;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the fragment the user can see handles the item, so that other fragments also
        // receiving context menu callbacks ignore it.
        if (getUserVisibleHint()) {
            // Context menu item ids come from R.array.smb_context_menu_values
            switch (item.getItemId()) {
                case 10:
                    // Toggles the check mark of the row whose menu was opened, as recorded in
                    // selectedPosition by onMenuClick.
                    playlistAdapter.toggleChecked(selectedPosition);
                    break;
                case 20: {
                    // Deletes the file named by selectedName; a missing or inaccessible file is
                    // skipped without any message.
                    String path = playlistFolder + "/" + selectedName;
                    File file = new File(path);
                    DocumentFile pickedFile = storageHelper.findDocumentFile(file, getActivity());
                    if (pickedFile != null && pickedFile.exists()) {
                        try {
                            pickedFile.delete();
                            if (getActivity().findViewById(R.id.detailContainer) != null) {
                                // If dual pane, clear the right pane
                                callbacks.onPlaylistSelected(null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reloads and rebinds even when nothing was deleted, and the new adapter
                    // starts with every check mark cleared.
                    refreshPlaylists();
                    rebindAdapter();
                }
            }
        }
        // Returns the superclass result even after handling the item.
        return super.onContextItemSelected(item);
    }

    /**
     * Returns false while no adapter exists yet, and otherwise true when at least one row is
     * ticked.
     */
    public boolean hasCheckedItems() {
        boolean hasCheckedItems = false;
        if (playlistAdapter != null) {
            hasCheckedItems = (playlistAdapter.getCheckedStates().contains(true));
        }
        return hasCheckedItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll stops StrictMode from throwing when network work runs on the main thread,
        // which happens when copyCheckedToNas checks the share on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Open Shared Preferences
        preferences = getContext()
                .getSharedPreferences(getContext().getString(R.string.preferences),
                        Context.MODE_PRIVATE);

        // A failure getting the master key is only logged, and the null alias is then passed on to
        // create below.
        String masterKeyAlias = null;
        try {
            masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        try {
            // Both the key names and the values in the credential store are encrypted, using keys
            // protected by the master key alias above.
            encryptedPrefs = EncryptedSharedPreferences.create(
                    getString(R.string.encrypted_shared_prefs),
                    masterKeyAlias,
                    getContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        // The folder is fixed here once per fragment instance; later refreshes read the same path.
        playlistFolder = pathHelper
                .getDefaultPath(getContext(), "m3u").toString();

    }

    /**
     * Throws SmbException only from the existence check on the share; copy failures are reported
     * later by each CopyTask's snackbar.
     */
    public void copyCheckedToNas() throws SmbException {
        ArrayList<Boolean> checkedList = playlistAdapter.getCheckedStates();
        int total = playlistAdapter.getItemCount();
        // The shared prefs should always have a valid value
        // If not, just save to the NAS m3u folder.
        String destinationPath = preferences.getString(getContext().getString(R.string.pref_nas_playlist_folder), getContext().getString(R.string.pref_m3u_export_folder));
        // The trailing slash lets CopyTask append the file name directly, so "share/lists" becomes
        // "share/lists/" and then "share/lists/smb_a.m3u".
        if (!destinationPath.endsWith("/")) {
            destinationPath = destinationPath + "/";
        }
        // The share is checked once on the calling thread before any task starts; if it is absent,
        // nothing is copied and only the message box appears.
        boolean shareFolderExists = nasFolderExists(destinationPath);
        if (shareFolderExists) {
            // Walks the indexes from last to first, using each index for both the check list and
            // playlistNames, for example total 3 visits 2, 1, then 0.
            while (total > 0) {
                if (checkedList.get(total - 1)) {
                    String source = playlistFolder + "/" + playlistNames.get(total - 1);
                    // Checked files that no longer exist locally are skipped without notice.
                    if (new File(source).exists()) {
                        try {
                            // Each file gets its own task; AsyncTask.execute runs tasks on a
                            // serial executor, so the copies happen one after another.
                            copyTask = new CopyTask();
                            copyTask.execute(source, destinationPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                total--;
            }
        } else {
            showMessageBox(getString(R.string.attention), getString(R.string.invalid_default));
        }

    }

    /**
     * Starts one DedupeTask per checked row, passing only the file name; the task resolves it
     * inside playlistFolder. If nothing is ticked, no task starts.
     */
    public void dedupeCheckedPlaylists() {
        ArrayList<Boolean> checkedList = playlistAdapter.getCheckedStates();
        int total = playlistAdapter.getItemCount();
        while (total > 0) {
            if (checkedList.get(total - 1)) {
                try {
                    String source = playlistNames.get(total - 1);
                    dedupeTask = new DedupeTask();
                    dedupeTask.execute(source);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            total--;
        }
    }

    /**
     * OK ticks every row and then deletes the ticked ones, so every listed playlist is removed;
     * Cancel only closes the dialog.
     */
    public void showRemoveAllDialog(final Context context) {

        // custom dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_simple);
        TextView title = dialog.findViewById(R.id.title);
        dialog.setTitle(getString(R.string.playlists_remove_all));

        // set the custom dialog components - text and buttons
        title.setText(getString(R.string.playlists_remove_all));
        TextView text = dialog.findViewById(R.id.commentText);
        text.setText(getString(R.string.playlists_remove));
        Button okButton = dialog.findViewById(R.id.okbutton);
        // if button is clicked, tick all, delete them and close the custom dialog
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistAdapter.setAllChecked(true);
                deleteCheckedPlaylists();
                dialog.dismiss();

            }
        });
        Button cancelButton = dialog.findViewById(R.id.cancelbutton);
        // if button is clicked, close the custom dialog
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.smb_menu, menu);
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.recycler_for_playlist_fragment, container, false);
        // Kept in rootView because later methods look up views through it rather than through
        // getView().
        return rootView;
    }

    /**
     * Passes null as the domain, unlike CopyTask, which passes an empty string.
     */
    public NtlmPasswordAuthentication createSmbAuth(String user, String password) {
        return new NtlmPasswordAuthentication(null, user, password);
    }

    @Override
    public void onDestroy() {
        callbacks = null;
        super.onDestroy();
    }

    public void loadCredentials() {
        user = getUser();
        password = getPassword();
    }

    /**
     * Builds the SmbFile with the user and password fields, so loadCredentials must run first.
     * Listing the entries makes a network call, and the names are only logged.
     */
    public SmbFile openSmbFile(String path) {
        SmbFile smbFile = null;
        try {
            smbFile = new SmbFile(path, createSmbAuth(user, password));
            SmbFile[] files = smbFile.listFiles();
            for (SmbFile file : files) {
                Log.i(logTag, "FILES FOUND + " + file.getName());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        return smbFile;
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    /**
     * Column math needs the measured width, so it waits for the next global layout pass instead of
     * reading the width now.
     */
    public void updateColumnCount() {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (getActivity() != null) {
                            // The listener removes itself only when getActivity() is non-null. Otherwise it
                            // stays registered and retries on the next layout pass.
                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int recyclerviewWidth = recyclerView.getMeasuredWidth();
                            float thumbnailWidth = 0f;
                            try {
                                thumbnailWidth = getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                            // Example: a width of 1080 px and a 300 px thumbnail give floor(1080 /
                            // 315) = 3 columns; the 15 matches the 15 dp spacing only loosely,
                            // since it is raw pixels.
                            if (layoutStyle.equals("grid")) {
                                try {
                                    columnCount = (int) Math.floor(recyclerviewWidth / (thumbnailWidth + 15));
                                } catch (Exception e) {
                                    columnCount = 1;
                                }
                            } else {
                                columnCount = 1;
                            }
                            // A width of 0 before layout, or a thumbnail wider than the list,
                            // gives 0, which is raised to 1.
                            if (columnCount <= 0) {
                                columnCount = 1;
                            }
                            // Replace the previous spacing decoration
                            if (recyclerView.getItemDecorationCount() != 0) {
                                // Removing the old decoration before adding the new one stops the
                                // spacings from stacking on each layout change.
                                recyclerView.invalidateItemDecorations();
                                recyclerView.removeItemDecoration(itemDecoration);
                            }
                            recyclerView.stopScroll();
                            // Spacing of 15 dp converted to pixels, sized for the new column
                            // count.
                            itemDecoration = new ItemSpacingDecoration(columnCount, dpToPx(15), true);
                            recyclerView.addItemDecoration(itemDecoration);
                            // The fade-out also applies the span count when it ends, but the two
                            // lines below apply it at once as well.
                            animateColumnChange(columnCount);
                            layoutManager.setSpanCount(columnCount);
                            layoutManager.requestLayout();
                        }
                    }
                });
    }

    public String getPassword() {
        // Returns null when no password has been stored.
        return encryptedPrefs.getString("password", null);
    }

    public String getUser() {
        // Returns null when no user name has been stored.
        return encryptedPrefs.getString("user", null);
    }

    /**
     * Leaves playlistNames unchanged when the folder is unset or missing, or when loading throws
     * IOException.
     */
    public void refreshPlaylists() {
        if (playlistFolder != null) {
            if (new File(playlistFolder).exists()) {
                try {
                    this.loadPlaylistNames();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void showMessageBox(String title, String message) {
        // The dialog receives its text as fragment arguments under the keys "Title" and "Message".
        Bundle bundle = new Bundle();
        bundle.putString("Title", title);
        bundle.putString("Message", message);
        FragmentManager fragmentManager = getParentFragmentManager();
        SimpleMessageDialog newFragment = new SimpleMessageDialog();
        newFragment.setArguments(bundle);
        newFragment.show(fragmentManager, "messageBox");
    }

    /**
     * Fades the list out over 400 ms, applies the new span count, and then fades it back in over
     * 400 ms, 800 ms in all.
     */
    private void animateColumnChange(int columnCount) {
        AlphaAnimation animation1 = new AlphaAnimation(1f, 0f);
        animation1.setInterpolator(new DecelerateInterpolator());
        animation1.setDuration(400);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                layoutManager.setSpanCount(columnCount);
                layoutManager.requestLayout();

                AlphaAnimation animation2 = new AlphaAnimation(0f, 1f);
                animation2.setInterpolator(new AccelerateInterpolator());
                animation2.setDuration(400);
                recyclerView.startAnimation(animation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        recyclerView.startAnimation(animation1);
    }

    /**
     * Returns true only when the share path opens and sharePath.exists() holds. Any failure opening it
     * is shown in a message box and returns false.
     */
    private boolean nasFolderExists(String destinationPath) throws SmbException {
        boolean shareFolderExists = false;
        SmbFile sharePath;
        try {
            // openSmbFile already catches MalformedURLException and SmbException, so this catch
            // only sees runtime exceptions, and a malformed URL comes back as null and returns
            // false without a message.
            sharePath = openSmbFile(destinationPath);
        } catch (Exception e) {
            e.printStackTrace();
            showMessageBox(getString(R.string.attention), e.getMessage());
            return false;
        }
        if (sharePath != null) {
            // exists() contacts the server, and an SmbException it throws propagates out to
            // copyCheckedToNas and its caller.
            if (sharePath.exists()) shareFolderExists = true;
        }
        return shareFolderExists;
    }

    private int dpToPx(int dp) {
        // Example: 15 dp on a screen with density 2.0 gives 30 px, rounded to the nearest integer.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private void loadPlaylistNames() throws IOException {
        // The list is replaced before access is checked, so an inaccessible folder leaves it
        // empty.
        playlistNames = new ArrayList<>();

        File playlists = new File(playlistFolder);

        DocumentFile folder = storageHelper.findDocumentFile(playlists, getContext());
        if (folder != null) {
            DocumentFile[] files = folder.listFiles();
            if (files != null) {
                for (DocumentFile file : files) {
                    // Keeps only plain files whose names start with the exact, case-sensitive
                    // prefix "smb_", so "SMB_a.m3u" is left out.
                    if (file.isDirectory()) { // Skip folders
                        file.canRead();
                        continue;
                    }
                    if (!file.getName().startsWith("smb_")) {
                        continue;
                    }
                    playlistNames.add(file.getName());
                }
                // Sort the names
                Collections.sort(playlistNames, new Comparator<String>() {
                    // Case-insensitive order, for example "smb_jazz" sorts before "smb_Rock"
                    // because j comes before r.
                    @Override
                    public int compare(String name1, String name2) {
                        return name1.compareToIgnoreCase(name2);
                    }
                });
            }
        } else {
            // No access to the folder yet: let the user pick it
            Intent intent = new Intent(getContext(), FilePickerActivity.class);
            // The list stays empty while the picker is shown; it fills only on a later refresh.
            startActivity(intent);
        }
    }

    private void showSnackbar(String message) {
        // Needs the fragment's view to exist, since getView() supplies the snackbar's anchor.
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Relies on onViewCreated having set recyclerView, swipeRefresh, selectAllBox and
     * adapterListener.
     */
    public void rebindAdapter() {
        // A new adapter per call means every rebind drops the current check marks.
        playlistAdapter = new PlaylistAdapter(getActivity(), playlistNames, adapterListener);
        recyclerView.setAdapter(playlistAdapter);
        // Sizes the check list to match the names, so positions line up with playlistNames.
        playlistAdapter.resetCheckedStates(playlistNames.size());
        playlistAdapter.setLayoutType(layoutStyle);
        swipeRefresh.setRefreshing(false);
        // Unticking the select-all box also fires its listener, which clears the new adapter's
        // marks.
        selectAllBox.setChecked(false);
        // Marks the list as loaded so that lazy loading in setUserVisibleHint and the layout
        // buttons does not repeat.
        listLoaded = true;
        if (callbacks != null) {
            callbacks.onDataLoaded();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same visibility guard as the context menu, so only the fragment on screen acts on the
        // menu.
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case R.id.copyToShare:
                    // Implements a copy to Nas operation
                    if (hasCheckedItems()) {
                        // Credentials must be in the fields before copyCheckedToNas reaches
                        // openSmbFile.
                        loadCredentials();
                        try {
                            copyCheckedToNas();
                        } catch (SmbException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showSnackbar(getString(R.string.nothing_ticked));
                    }
                    break;
                case R.id.delete_playlists:
                    // The detail pane is cleared only when something was ticked, whether or not
                    // any file was actually deleted.
                    if (hasCheckedItems()) {
                        deleteCheckedPlaylists();
                        if (getActivity().findViewById(R.id.detailContainer) != null) {
                            // If dual pane, update right pane
                            callbacks.onPlaylistSelected(null);
                        }
                    } else {
                        showSnackbar(getString(R.string.nothing_ticked));
                    }
                    break;
                case R.id.smb_delete_playlists:
                    // Dialog.show() returns at once, so the detail pane below is cleared before
                    // the user answers the dialog.
                    if (playlistAdapter.getItemCount() > 0)

                    {
                        showRemoveAllDialog(getActivity());
                        if (getActivity().findViewById(R.id.detailContainer)
                                != null) {
                            // If dual pane, update right pane
                            callbacks.onPlaylistSelected(null);
                        }
                    }
                    break;
                case R.id.smb_dedupe:
                    // Runs without a ticked check; if no row is ticked, no task starts and nothing
                    // is shown.
                    dedupeCheckedPlaylists();
                    break;
                case android.R.id.home:
                    // Up navigation leaves this screen by popping the activity's back stack.
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;


            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes each ticked file that exists through DocumentFile and reloads only if at least one
     * was deleted, so when none were, the check marks stay.
     */
    public void deleteCheckedPlaylists() {
        ArrayList<Boolean> checkedList = playlistAdapter.getCheckedStates();
        int total = playlistAdapter.getItemCount();
        boolean changed = false;
        // Walks from the last index to the first, matching check states and names by position.
        while (total > 0) {
            if (checkedList.get(total - 1)) {
                try {
                    String dbid = playlistNames.get(total - 1);
                    String path = playlistFolder + "/" + playlistNames.get(total - 1);
                    File file = new File(path);

                    DocumentFile pickedFile = storageHelper.findDocumentFile(file, getActivity());
                    if (pickedFile != null && pickedFile.exists()) {
                        pickedFile.delete();
                        changed = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            total--;
        }
        if (changed) {
            refreshPlaylists();
            rebindAdapter();
        }
    }

    public void applyBackground() {
        // Find the layout and change the background
        RelativeLayout mainLayout = rootView.findViewById(R.id.mainlayout);
        // The colour is stored as a decimal string of a long, and the cast keeps its low 32 bits
        // as ARGB; for example "4294901760" becomes -65536, opaque red.
        boolean backgroundNew = preferences.getBoolean(getString(R.string.background_new_selected), false);
        if (backgroundNew) {
            String newBackground = preferences.getString(getContext().getString(R.string.new_background_selected), getContext().getString(R.string.background_colour_default));
            long colourNumber = 0;
            try {
                // An unparsable value leaves 0, a fully transparent background.
                colourNumber = Long.parseLong(newBackground);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int colourValue = (int) colourNumber;
            if (mainLayout != null) {
                mainLayout.setBackgroundColor(colourValue);
            }
        } else {
            Resources res = getActivity().getResources();
            // The drawable is looked up by name at run time; if it is absent the id is 0 and
            // setBackgroundResource clears the background.
            int shadowLeft = res.getIdentifier("shadow_left", "drawable",
                    getActivity().getPackageName());
            if (mainLayout != null) {
                mainLayout.setBackgroundResource(shadowLeft);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The copy item is hidden unless the copy setting is true, and is hidden by default when
        // the setting is missing.
        boolean playlistcopy_setting = preferences.getBoolean(getString(R.string.playlistcopy_setting), false);
        if (!playlistcopy_setting) {
            if (menu != null) {
                MenuItem copyToShare = menu.findItem(R.id.copyToShare);
                if (copyToShare != null) {
                    copyToShare.setVisible(false);
                }
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list is loaded lazily: the first time isVisible() holds and listLoaded is still false, it is
     * loaded and bound.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() is false before the view is attached, so early calls from a pager do nothing
        // and the first load waits until the page is shown.
        if (isVisible()) {
            if (!listLoaded) {
                callbacks.showProgress();
                refreshPlaylists();
                rebindAdapter();
            }
            // When the page goes off screen, the detail pane is cleared and the select-all box is
            // unticked, which also unticks every row.
            if (!isVisibleToUser) {
                if (getActivity().findViewById(R.id.detailContainer) != null) {
                    // If dual pane, update right pane
                    callbacks.onPlaylistSelected(null);
                }
                selectAllBox.setChecked(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter is still null on first creation; it is attached later by rebindAdapter.
        recyclerView = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setIndexBarVisibility(false);
        recyclerView.stopScroll();
        recyclerView.setAdapter(playlistAdapter);
        // layoutStyle and layoutManager must be set before updateColumnCount, because its layout
        // callback reads both.
        layoutStyle = preferences.getString(getString(R.string.smb_Playlist_layout), getString(R.string.ijst));
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        // Item change animations last 500 ms.
        recyclerView.getItemAnimator().setChangeDuration(500);

        recyclerView.setHasFixedSize(true);
        // Schedules the first column calculation for the next layout pass.
        updateColumnCount();
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);

        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        // Pulling down reloads the names and builds a new adapter, which also stops the spinner
        // and clears the check marks.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPlaylists();
                rebindAdapter();
            }
        });

        // An empty list keeps the listener and any early rebind working before the first refresh.
        playlistNames = new ArrayList<>();

        // Must exist before any rebindAdapter call, because each new adapter receives it.
        adapterListener = new PlaylistAdapter.PlaylistActionListener() {
            @Override
            public void onItemClick(int position) {
                // The detail view gets the folder under "fullpath" and the file name under
                // "smbPlaylistName".
                selectedName = playlistNames.get(position);
                Bundle arguments = new Bundle();
                arguments.putString("fullpath", playlistFolder);
                arguments.putString("smbPlaylistName", playlistNames.get(position));
                callbacks.onPlaylistSelected(arguments);
                getActivity().findViewById(R.id.detailContainer);
            }

            @Override
            public void onMenuClick(final int position) {
                // Records the row first, because showContextMenu leads to onCreateContextMenu,
                // which reads selectedName for the header, and later onContextItemSelected uses
                // both fields.
                selectedName = playlistNames.get(position);
                selectedPosition = position;
                Bundle arguments = new Bundle();
                arguments.putString("fullpath", playlistFolder);
                arguments.putString("smbPlaylistName", playlistNames.get(position));
                if (getActivity().findViewById(R.id.detailContainer)
                        != null) {
                    // If dual pane, update right pane
                    callbacks.onPlaylistSelected(arguments);
                }
                recyclerView.showContextMenu();
            }

            @Override
            public void onItemLongClick(int position) {
                // toggle item checked state
                playlistAdapter.toggleChecked(position);
            }
        };

        // Setup select all checkbox

        selectAllBox = rootView.findViewById(R.id.maincheckBox);
        // Ticks or unticks every row, and does nothing until an adapter exists.
        selectAllBox.setOnCheckedChangeListener
                (new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (playlistAdapter != null) {
                            playlistAdapter.setAllChecked(isChecked);
                        }
                    }
                });

        listButton = rootView.findViewById(R.id.menu_list);
        // Saves the choice, recalculates the columns, and then either loads the list for the first
        // time or reattaches the same adapter so that its rows are redrawn in the new layout.
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutStyle = "list";
                selectAllBox.setChecked(false);
                preferences.edit().putString(getString(R.string.smb_Playlist_layout),
                        getString(R.string.ijst)).apply();
                updateColumnCount();
                if (!listLoaded) {
                    callbacks.showProgress();
                    refreshPlaylists();
                    rebindAdapter();
                } else {
                    recyclerView.setAdapter(playlistAdapter);
                }
                if (playlistAdapter != null) {
                    playlistAdapter.setLayoutType(layoutStyle);
                }
            }
        });
        gridButton = rootView.findViewById(R.id.menu_grid);
        // Mirrors the list button: the saved layout decides the column count on the next start,
        // and the current check marks are cleared here.
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch to the grid layout
                layoutStyle = "grid";
                selectAllBox.setChecked(false);
                preferences.edit().putString(getString(R.string.smb_Playlist_layout),
                        getString(R.string.grid)).apply();
                updateColumnCount();
                if (!listLoaded) {
                    callbacks.showProgress();
                    refreshPlaylists();
                    rebindAdapter();
                } else {
                    recyclerView.setAdapter(playlistAdapter);
                }
                if (playlistAdapter != null) {
                    playlistAdapter.setLayoutType(layoutStyle);
                }
            }
        });
        // Fills playlistNames but does not bind them; binding waits for setUserVisibleHint, a
        // layout button or a swipe refresh.
        refreshPlaylists();

        setHasOptionsMenu(true);
        // Needed so that recyclerView.showContextMenu() in onMenuClick opens this fragment's menu.
        registerForContextMenu(recyclerView);
        super.onViewCreated(view, savedInstanceState);

        AdView mAdView = getView().findViewById(R.id.advert_view);
        if (mAdView != null) {
            // An ad is requested only when the ad view is present in the layout and not set to
            // GONE.
            if (mAdView.getVisibility() != View.GONE) {

                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Built fresh each time from two parallel resource arrays, the labels and their integer
        // ids, which must have the same length.
        menu.clear();
        menu.setHeaderTitle(selectedName);
        String[] menuItems = getResources().getStringArray(R.array.smb_context_menu);
        String[] menuValues = getResources().getStringArray(R.array.smb_context_menu_values);
        for (int i = 0; i < menuItems.length; i++) {
            // Each id string is parsed into the item id, so the value "20" gives id 20, which
            // onContextItemSelected handles as delete.
            menu.add(0, Integer.parseInt(menuValues[i]), i, menuItems[i]);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The default here is true while applyBackground defaults to false, so with nothing stored
        // applyBackground runs and takes the shadow_left branch.
        if (preferences.getBoolean(getString(R.string.background_new_selected), true)) {
            applyBackground();
        }
    }

    // Callback methods
    public interface PanelCallbacks {
        /**
         * Receives null to clear the detail pane, or a bundle with "fullpath" and
         * "smbPlaylistName" to show one playlist.
         */
        public void onPlaylistSelected(Bundle b);

        /**
         * Called at the end of every rebindAdapter, when a host is attached.
         */
        public void onDataLoaded();

        /**
         * Called just before a first, lazy load of the list.
         */
        public void showProgress();
    }

    /**
     * status is "error" after a failed copy and null after a successful one; message then holds
     * the destination followed by the exception text.
     */
    public class CopyResult {
        public String path;
        public String message;
        public String status;
    }

    /**
     * A null message means the dedupe finished without an exception or that the file was not
     * found.
     */
    private class DedupeResult {
        String path;
        String message;
    }

    /**
     * Takes two parameters: the local source path, and the destination folder URL ending in "/".
     */
    private class CopyTask extends AsyncTask<String, Void, CopyResult> {

        @Override
        protected CopyResult doInBackground(String... params) {
            String source = params[0];
            String destination = params[1];

            CopyResult result = new CopyResult();
            result.path = source;
            result.message = null;
            File sourceFile = new File(source);
            String fileName = sourceFile.getAbsolutePath();
            // Reads the credentials from the encrypted store again rather than from the fragment's
            // fields.
            String user = getUser();
            String password = getPassword();
            // The destinationPath should end with a filename if a file

            int pos = source.lastIndexOf("/", source.length());
            // Takes the part after the last "/", so "/x/m3u/smb_a.m3u" gives "/smb_a.m3u" and then
            // "smb_a.m3u" once the slash is removed.
            String str = source.substring(pos);
            str = str.replace("/", "");
            String target = destination + str;
            try {
                // Uses an empty string as the domain, unlike createSmbAuth, which uses null.
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", user, password);
                SmbFile smbfile = new SmbFile(target, auth);
                // Try-with-resources closes both streams even when a write fails.
                try (SmbFileOutputStream smos = new SmbFileOutputStream(smbfile);
                     FileInputStream fis = new FileInputStream(new File(fileName))) {
                    // Each task allocates its own 16 MB buffer, and the loop copies chunks until
                    // read returns -1 at the end of the file.
                    final byte[] buffer = new byte[1024 * 1024 * 16]; // 16 MB
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        smos.write(buffer, 0, len);
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught, which covers SmbException and MalformedURLException
                // because both extend it.
                result.status = "error";
                result.message = destination + " " + e.getMessage();
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(CopyResult path) {
            // Runs once per file, so when several files are copied, the first one to finish clears
            // every check mark.
            if (progressDialog != null)
                if (progressDialog.isShowing()) progressDialog.dismiss();
            if (path.status == "error") {
                showSnackbar(getString(R.string.copy_failed) + "\n\r" + path.message);
            } else {
                showSnackbar(getString(R.string.copy_success) + "\n\r" + path.path);
            }
            // Unticks the select-all box and then every row, whatever the result of the copy.
            selectAllBox.setChecked(false);
            playlistAdapter.setAllChecked(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Takes one parameter, a file name inside playlistFolder, and rewrites that file keeping only
     * the first copy of each line.
     */
    private class DedupeTask extends AsyncTask<String, Void, DedupeResult> {

        @Override
        protected DedupeResult doInBackground(String... params) {
            //Parameter(s)
            // 1) string - name of the playlist file
            String path = params[0];
            DedupeResult result = new DedupeResult();
            result.path = path;
            result.message = null;

            // If the folder or the file cannot be found, nothing is read or written and message
            // stays null.
            DocumentFile folder = storageHelper.findDocumentFile(new File(playlistFolder), getContext());
            DocumentFile docfile = null;
            if (folder != null) docfile = folder.findFile(path);
            if (docfile != null) {
                InputStream inputStream = null;
                try {
                    inputStream = getContext().getContentResolver().openInputStream(docfile.getUri());
                    // Reads as UTF-8; readLine strips the line endings, so the file is rewritten
                    // with "\n" endings only.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    // Clears the lines left by a previous task before this file's lines are read.
                    playlistLines.clear();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        Log.i("TAG", line);
                        playlistLines.add(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result.message = e.toString();
                    return result;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (docfile != null) {
                try {
                    // Keeps the first copy of each line, comment lines included. For example,
                    // A,B,A,C,B drops the A at index 2 and then the final B, leaving A,B,C.
                    for (int loop = 0; loop <= playlistLines.size() - 1; loop++) {
                        String song = playlistLines.get(loop);
                        // Find the last occurrence of this song
                        int lastOccurrence = playlistLines.lastIndexOf(song);
                        // Removes from the end while a later copy exists, so every duplicate of
                        // the current line is gone before the loop moves to the next index.
                        while (lastOccurrence > loop) {
                            // There is another instance of this song so remove it
                            playlistLines.remove(lastOccurrence);
                            lastOccurrence = playlistLines.lastIndexOf(song);
                        }
                    }
                    // We have removed all duplicates so now write the file.
                    docfile.delete();
                    DocumentFile newdocfile = folder.createFile("*/txt", path);
                    OutputStream output = null;
                    OutputStreamWriter writer = null;
                    try {
                        // Mode "wa" opens the new file for writing and appending.
                        output = getContext().getContentResolver().openOutputStream(newdocfile.getUri(), "wa");
                        writer = new OutputStreamWriter(output, Charset.forName("UTF-8").newEncoder());
                        for (int currentLine = 0; currentLine <= playlistLines.size() - 1; currentLine++) {
                            String line = playlistLines.get(currentLine);
                            // Writes every remaining line followed by "\n".
                            writer.append(line + "\n");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.message = e.toString();
                    }
                    // Closing the writer flushes the UTF-8 encoder; output is then closed
                    // separately.
                    if (writer != null) {
                        writer.close();
                    }
                    if (output != null) {
                        output.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    result.message = e.getMessage();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(DedupeResult path) {
            super.onPostExecute(path);
            // Clears the check marks only when message is null, so a failed dedupe leaves them as
            // they were.
            if (path.message == null) {
                playlistAdapter.setAllChecked(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
