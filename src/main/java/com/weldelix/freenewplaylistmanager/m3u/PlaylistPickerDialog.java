/*
 * Lists playlist files from the export folder and reports the chosen one to the hosting Activity
 * through PlaylistPickerListener. onCreateView reads the export folder from preferences.
 * onActivityCreated then calls loadPlaylists, which scans that folder through findPlaylists for
 * .m3u files, keeps only paths containing "smb_", and binds them to the list. Tapping a row passes
 * that path to the listener. The new-playlist button opens a NewPlaylistDialog aimed back at this
 * fragment, and the name it returns is passed to the listener in the same way. Both routes dismiss
 * the dialog afterwards.
 */
package com.weldelix.freenewplaylistmanager.m3u;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.documentfile.provider.DocumentFile;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;

import java.io.File;
import java.util.ArrayList;

public class PlaylistPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener
{

    ListView playlistListView;
    View dialogView;
    private final StorageUtils fileFinder = new StorageUtils();
    /**
     * Holds every .m3u path from the latest scan; findPlaylists clears and refills this same list.
     */
    ArrayList<String> allPlaylistPaths = new ArrayList<>();
    /**
     * Backs the adapter, so row positions in onItemClick index straight into this list.
     */
    private final ArrayList<String> smbPlaylistPaths = new ArrayList<>();
    private String exportFolder;
    private SharedPreferences preferences;
    /**
     * Tag used to find and remove an earlier NewPlaylistDialog before a new one is shown.
     */
    private String dialogTag = "NewDiag";
    private PlaylistPickerListener listener;

    public interface PlaylistPickerListener
    {
        void selectPlaylist(String playlist);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity)
        {
            // The listener is set only when the host is an Activity, and the cast throws
            // ClassCastException if that Activity does not implement PlaylistPickerListener.
            listener = (PlaylistPickerListener) ((Activity) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        dialogView = inflater.inflate(R.layout.smb_playlists_dialog, container, false);
        getDialog().setTitle(getString(R.string.add_to_playlist));

        // Preferences are opened in private mode under the file name held in R.string.preferences.
        preferences = getContext().getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        // If no export folder is stored, the default m3u folder is used, where the share browser
        // writes the playlists.
        exportFolder = preferences.getString(getString(R.string.pref_m3u_export_folder), new get_Default_Path().getDefaultPath(getContext(), "m3u").getPath());

        return dialogView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        TextView newPlaylistDialogButton = view.findViewById(R.id.new_playlist_dialog);
        playlistListView = view.findViewById(R.id.playlist_listView);
        playlistListView.setOnItemClickListener(this);

        newPlaylistDialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Remove old dialog if it exists
                Fragment prev = getParentFragmentManager().findFragmentByTag(dialogTag);
                // Removing any previous dialog and showing the new one happen in a single
                // transaction placed on the back stack, so Back pops the new dialog.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();

                if (prev != null)
                {
                    transaction.remove(prev);
                }

                transaction.addToBackStack(null);

                NewPlaylistDialog playlistDialog = new NewPlaylistDialog();
                // Request code 1200 is the value onActivityResult checks to recognise this
                // dialog's reply.
                playlistDialog.setTargetFragment(PlaylistPickerDialog.this, 1200);
                playlistDialog.show(transaction, dialogTag);
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String selectedPlaylist = smbPlaylistPaths.get(position);
        listener.selectPlaylist(selectedPlaylist);
        dismiss();
    }

    /**
     * Builds each entry as the folder's absolute path plus "/" plus the file name, for every child
     * whose name ends in ".m3u". The test is case-sensitive, so ".M3U" is skipped. The result is
     * an empty list when the folder does not exist or StorageUtils finds no DocumentFile for it.
     * Listing goes through DocumentFile rather than File.listFiles.
     */
    public ArrayList<String> findPlaylists(Context context)
    {
        allPlaylistPaths.clear();
        File musicFolder;
        try
        {
            musicFolder = new File(exportFolder);
        } catch (Exception e)
        {
            e.printStackTrace();
            return allPlaylistPaths;

        }
        if (musicFolder.exists())
        {
            DocumentFile folder = fileFinder.findDocumentFile(musicFolder, context);
            if (folder != null)
            {
                DocumentFile[] shortFileList = folder.listFiles();
                for (int i = 0; i < shortFileList.length; i++)
                {
                    String fileName = shortFileList[i].getName();
                    if (fileName.endsWith(".m3u"))
                    {
                        allPlaylistPaths.add(musicFolder.getAbsolutePath() + "/" + fileName);
                    }
                }
            }
        }
        return allPlaylistPaths;
    }

    public void loadPlaylists()
    {
        allPlaylistPaths.clear();
        smbPlaylistPaths.clear();
        // findPlaylists returns the very list it cleared and filled, so the field still refers to
        // the fresh results.
        allPlaylistPaths = findPlaylists(getActivity());
        for (int i = 0; i < allPlaylistPaths.size(); i++)
        {
            String currentPath = allPlaylistPaths.get(i);
            // This is a substring test on the whole path, so a folder name can also match; for
            // example, "/x/smb_a/list.m3u" is kept.
            if (currentPath.contains("smb_"))
            {
                smbPlaylistPaths.add(currentPath);
            }
        }

        if (smbPlaylistPaths.size() > 0)
        {
            String[] smbPlaylistsArray = new String[smbPlaylistPaths.size()];
            smbPlaylistsArray = smbPlaylistPaths.toArray(smbPlaylistsArray);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Must run before the adapter is built, because the adapter wraps smbPlaylistPaths.
        // playlistListView was already set in onViewCreated.
        loadPlaylists();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_layout, smbPlaylistPaths);
        playlistListView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1200)
        {
            // NewPlaylistDialog calls this only from OK, with the name stored under "NewPlaylist";
            // Cancel dismisses without calling it.
            Bundle newPlaylistBundle = data.getExtras();
            String newPlaylistName = newPlaylistBundle.getString("NewPlaylist");
            listener.selectPlaylist(newPlaylistName);
            dismiss();
        }

    }
}
