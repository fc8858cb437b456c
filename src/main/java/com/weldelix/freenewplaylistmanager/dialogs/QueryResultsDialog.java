/*
 * Shows the .m3u and .m3u8 files of the default m3u folder and reports the chosen names, together
 * with the audioIds from its arguments, to a host implementing QueryResultsListener. onViewCreated
 * sets things up in order: it resolves the folder path, wires the item listener and buttons, reads
 * the arguments, scans the folder into m3uPaths, and only then builds a PlaylistAdapter2 over that
 * list. A row tap sends the one tapped playlist. When rows are checked, the done button replaces
 * the new-playlist button and sends all checked names. A name returned by the new playlist dialog
 * under request code 220 goes out with the extra "new" rather than the m3u string.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.documentfile.provider.DocumentFile;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Dialog to show the m3u playlists listed in a given directory.
// Requires the host activity to implement onPlaylistsChosen; a new playlist can be created through the new playlist dialog
public class QueryResultsDialog extends   DialogFragment{

    /**
     * Set in onAttach only when the host is an Activity. It is cleared in onDetach, so no result can
     * reach the host after that.
     */
    private QueryResultsListener callback;
    /**
     * Recreated on each setUpList call; the listener and done button read whichever instance is
     * current.
     */
    private PlaylistAdapter2 adapter;
    /**
     * Must be set before setUpList, which passes it to the adapter constructor.
     */
    private PlaylistAdapter2.PlaylistClickListener itemListener;
    private String queryPath;
    private LinearLayoutManager layoutManager;
    /**
     * One instance shared across all dialogs of this class.
     */
    private static final get_Default_Path argumentReader = new get_Default_Path();
    private View rootView;
    private RecyclerView playlistView ;
    /**
     * Replaced by the "audioIds" argument list, which is null if that key is absent.
     */
    ArrayList<String> audioIds = new ArrayList<>();
    private final StorageUtils fileLoader = new StorageUtils();
    private final PlaylistManager playlistHelper = new PlaylistManager();
    /**
     * Null until scanned; stays null when the folder does not exist, giving an empty list on
     * screen.
     */
    private List<String> m3uPaths = null;
    /**
     * Cleared and refilled before each send, so the host always gets this same list object.
     */
    ArrayList<String> selectedPlaylists = new ArrayList<>();
    private String newPlaylistTag = "NewDiag";
    /**
     * Comes from the "show_check" argument and reaches the adapter in setUpList.
     */
    private boolean showCheckboxes = false;

    // Initializes a File object from the directory of the m3u files and scans it for files.
    private void scanM3uFiles(String path) throws IOException{

        File dir = new File(path);
        // Starts each scan from an empty list, so a folder that cannot be resolved gives no rows
        // rather than stale ones.
        m3uPaths = new ArrayList<>();
        //scan folder
        DocumentFile documentFile = fileLoader.findDocumentFile(dir,getContext());
        // A null DocumentFile from fileLoader leaves the list empty.
        if (documentFile != null) {
            DocumentFile[] files = documentFile.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].getName();
                    if (files[i].isDirectory()){
                        files[i].canRead();
                    }
                    else {
                        // Case-sensitive suffix test: "Mix.M3U" is not listed; the stored value is
                        // the file name only.
                        if (files[i].getName().endsWith(".m3u") || files[i].getName().endsWith(".m3u8")) {
                            m3uPaths.add(files[i].getName());
                        }
                    }
                }
                // Case-insensitive order, e.g. "rock.m3u", "Ambient.m3u8", "jazz.m3u" become
                // Ambient, jazz, rock; row positions and selections follow it.
                Collections.sort(m3uPaths, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareToIgnoreCase(o2);
                    }
                });
            }
        }
    }

    // Runs once after the next layout of the list, then stops listening
    public void scrollOnLayout(){
        // Each call adds another listener. This method is called from both onViewCreated and
        // setUpList. A listener stays registered, and fires again on later layouts, until getActivity() is
        // non-null.
        playlistView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (getActivity() != null) {
                            // Once detached from further layouts, it asks the layout manager to
                            // lay out again.
                            playlistView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            layoutManager.requestLayout();
                        }
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For a non-Activity host, callback is left unset.
        if (context instanceof Activity){
            Activity activity=(Activity) context;
            try{
                // A host without QueryResultsListener fails at attach with a ClassCastException
                // that names the activity.
                callback=(QueryResultsListener)activity;
            } catch (ClassCastException e){
                throw new ClassCastException(activity.toString()+" must implement query_results_dialogDoneListener");
            }
        }
    }

    public void loadQueryFile(){
        // scan the M3U folder for m3u files
        File query_file = new File(queryPath);
        // When the folder is missing, no scan runs and m3uPaths keeps its earlier value, null at
        // first.
        if (query_file.exists()) {
            try {
                scanM3uFiles(queryPath);
            } catch (IOException e) {
                // The exception is only printed; the list keeps whatever the scan had added.
                e.printStackTrace();
            }
        }
    }

    // Invokes a simple dialog with brief message
    public void showMessage(String title, String message){
        // Puts the texts under "Title" and "Message" and shows the dialog on the parent manager
        // tagged "messageBox".
        Bundle bundle = new Bundle();
        bundle.putString("Title",title);
        bundle.putString("Message",message);
        FragmentManager fM = getParentFragmentManager();
        SimpleMessageDialog diag_frag = new SimpleMessageDialog();
        diag_frag.setArguments(bundle);
        diag_frag.show(fM, "messageBox");

    }

    public void setUpList(){

        // m3uPaths and itemListener must already be set, since the new adapter keeps both.
        adapter = new PlaylistAdapter2(getActivity(), m3uPaths, itemListener);
        // Has to run before setAdapter, because holders decide checkbox visibility when they are
        // created.
        adapter.R(showCheckboxes);
        // List change animations run for 500 ms.
        playlistView.getItemAnimator().setChangeDuration(500);
        scrollOnLayout();
        // attach adapter to recycler view
        playlistView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Gives each playlist a false check, e.g. two files give [false, false]; without it,
        // reading or setting a check would go past the end of the list.
        adapter.resetChecks(adapter.getItemCount());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.playlists_dialog, container, false);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // dismiss the detail dialog if this is removed
        FragmentManager fM = getParentFragmentManager();
        // Looked up on the parent manager; the cast expects a DialogFragment.
        Fragment detailDialog = fM.findFragmentByTag("detailDiag");
        if (detailDialog != null && detailDialog.isAdded())
        {((DialogFragment) detailDialog).dismiss();}
        callback = null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Folder path for the "m3u" kind from argumentReader, as a string.
        queryPath = argumentReader.getDefaultPath(getContext(),"m3u").toString();
        getDialog().setTitle(getContext().getString(R.string.add_to_m3u_playlist));
        ((TextView)view.findViewById(R.id.title)).setText(getContext().getString(R.string.add_to_m3u_playlist));
        Button newPlaylistButton = view.findViewById(R.id.new_playlist_dialog);
        Button doneButton = view.findViewById(R.id.done_dialog);
        playlistView = (RecyclerView) view.findViewById(R.id.playlist_recycleView);
        // Attaches the current adapter field; the adapter built in setUpList replaces it at the
        // end of this method.
        playlistView.setAdapter(adapter);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        playlistView.setLayoutManager(layoutManager);
        playlistView.getItemAnimator().setChangeDuration(500);
        itemListener = new PlaylistAdapter2.PlaylistClickListener(){
            @Override
            public void onPlaylistClick(int pos) {
                // Single taps send the m3u string as the extra.
                String replacementOption = getContext().getString(R.string.m3u);
                selectedPlaylists.clear();
                // The adapter has already toggled that row's stored check before this callback.
                selectedPlaylists.add(adapter.getPlaylist(pos));
                callback.onPlaylistsChosen(selectedPlaylists, audioIds, replacementOption);
                // Sending and closing happen together on one tap.
                dismiss();
            }

            @Override
            public void onCheckChanged(int position) {
                // With one or more checks, Done replaces New Playlist; with zero, New Playlist
                // returns.
                if (adapter.getCheckedCount() != 0) {
                    newPlaylistButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                } else {
                    newPlaylistButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                }
            }
        };

        // One listener is added here and another in setUpList.
        scrollOnLayout();

        // grab audioIds of tracks to be added
        try{
            Bundle bundle = getArguments();
            // Missing arguments make this throw; after the printed exception, audioIds and
            // showCheckboxes keep their field values.
            audioIds = bundle.getStringArrayList("audioIds");
            showCheckboxes = bundle.getBoolean("show_check");
        } catch (Exception e){
            e.printStackTrace();
        }

        newPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fM = getParentFragmentManager();
                Fragment newDiag = fM.findFragmentByTag(newPlaylistTag);
                FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                // An earlier dialog under the same tag is removed in the transaction that shows
                // the new one.
                if (newDiag != null){
                    fragmentTransaction.remove(newDiag);
                }
                fragmentTransaction.addToBackStack(null);
                // Create and show the dialog
                NewPlaylistDialog diag_frag = new NewPlaylistDialog();
                // Code 220 routes the created name back to onActivityResult here.
                diag_frag.setTargetFragment(QueryResultsDialog.this, 220);
                diag_frag.show(fragmentTransaction, newPlaylistTag);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String replacementOption = getContext().getString(R.string.m3u);
                selectedPlaylists.clear();
                // Gathers checked names in list order, e.g. checks at 1 and 2 of [a.m3u, b.m3u,
                // c.m3u] send [b.m3u, c.m3u].
                for (int i = 0; i <= adapter.getItemCount()-1; i++){
                    if (adapter.isChecked(i)){
                        selectedPlaylists.add(adapter.getPlaylist(i));
                    }
                }
                callback.onPlaylistsChosen(selectedPlaylists, audioIds, replacementOption);
                dismiss();
            }
        });

        // Scanning precedes setUpList so the adapter sees the loaded names.
        loadQueryFile();
        setUpList();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public interface QueryResultsListener {
        // These functions link the caller (requestingActivity) to the dialog
        void onPlaylistsChosen(ArrayList<String> selectedPlaylists, ArrayList<String> audioIds, String extra);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only code 220, the new playlist dialog's result.
        switch (requestCode){
            case(220):
                Bundle bundle = data.getExtras();
                String result;
                try{
                    // A null extras bundle throws here and is turned into a null result by the
                    // catch.
                    result = bundle.getString("NewPlaylist");
                } catch (Exception e){
                    e.printStackTrace();
                    result = null;
                }
                if (result == null) {
                    // Without a name, a warning is shown and this dialog stays open.
                    showMessage(getContext().getString(R.string.attention), getString(R.string.invalid) );
                } else {
                    selectedPlaylists.clear();
                    selectedPlaylists.add(result);
                    // The new playlist goes to the host alone, marked with the extra "new".
                    callback.onPlaylistsChosen(selectedPlaylists, audioIds, "new");
                    dismiss();
                }

                break;
        }
    }

}
