/*
 * Shows the names of the playlists whose ids arrive in the "playlistIds" argument, and opens the
 * playlist details screen for the row the user taps. onAttach requires the host activity to
 * implement PlaylistsFoundListener. onViewCreated resolves each id to a name through
 * PlaylistManager and binds the names to a ListView. playlistIds and playlistNames stay
 * index-aligned so that a tapped position maps back to its id. On detach it also dismisses any
 * fragment tagged "detailDiag".
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.android.Playlist_Details_Activity;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;

public class PlaylistsFoundDialog extends DialogFragment  implements AdapterView.OnItemClickListener {

    private View dialogView;
    private PlaylistManager playlistMethods = new PlaylistManager();
    ArrayList<String> playlistIds = new ArrayList<>();
    /**
     * Also the list held by the adapter; getPlaylistNames clears and refills this same object
     * rather than creating a new one.
     */
    ArrayList<String> playlistNames = new ArrayList<>();
    private ListView playlistListView;
    private ArrayAdapter<String> adapter;

    private PlaylistsFoundListener listener;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                // A host that does not implement PlaylistsFoundListener fails here with a
                // ClassCastException, before any view is built.
                listener =  (PlaylistsFoundListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement dialogDonelistener");
            }
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        dialogView = inflater.inflate(R.layout.foundplaylist_dialog, container, false);
        getDialog().setTitle(getString(R.string.foundPlaylists));

        return dialogView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dismisses a fragment tagged "detailDiag" if one is showing, so that it is not left open
        // after this dialog goes away.
        Fragment frag = getFragmentManager().findFragmentByTag("detailDiag");
        if (frag != null && frag.isAdded()) {
            ((DialogFragment) frag).dismiss();
        }
            listener = null;
        }


    @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);
        // Every id in the "playlistIds" list must parse as a long, or getPlaylistNames throws
        // NumberFormatException.
        playlistIds = getArguments().getStringArrayList("playlistIds");
        playlistNames = getPlaylistNames(playlistIds);
        playlistListView = (ListView) view.findViewById(R.id.playlist_listView);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, playlistNames);
        // Assign adapter to ListView
        playlistListView.setAdapter(adapter);
         playlistListView.setOnItemClickListener(this);



    }

    /**
     * Start Details for this playlist when it is clicked in listview
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String playlistName = playlistNames.get(position);
        // The id is taken from playlistIds at the clicked position, which matches the order of
        // playlistNames.
        long playlistId = Long.parseLong(playlistIds.get(position));
        Bundle bundle = new Bundle();
        bundle.putLong("playlist_Id", playlistId);
        Intent intent = new Intent(getActivity(), Playlist_Details_Activity.class);
        // The id travels inside a nested Bundle stored under "playlist_Id", so the receiving
        // activity must unwrap the bundle before reading the long.
        intent.putExtra("playlist_Id", bundle);
        startActivityForResult(intent, 600);

    }


    /**
     * Returns an array with the names of the playlists with the ids given in array playlistIds
     */
    public ArrayList getPlaylistNames(ArrayList playlistIds) {
        // Looks up one name per id in order, so names.get(i) always belongs to playlistIds.get(i);
        // an id the lookup cannot resolve still adds whatever getPlaylistName returns, which keeps
        // the two lists aligned.
        playlistNames.clear();
        for (int i = 0; i < playlistIds.size(); i++) {
            String playlistId = playlistIds.get(i).toString();
            String playlistName = playlistMethods.getPlaylistName(getActivity(), Long.parseLong(playlistId));
            playlistNames.add(playlistName);
        }
        return playlistNames;
    }

        @Override
        public void onActivityResult(int requestCode, int resultCode,
                Intent data) {
            // Reads the extras only for request code 200 and takes no further action with them.
            if (requestCode == 200) {
                Bundle extras = data.getExtras();
            }
        }


    public interface PlaylistsFoundListener {
    }



}
