/*
 * Shows the library's playlists in a checkable list and hands the chosen playlist ids, together
 * with the audio ids it was given, to the host activity. onViewCreated reads the arguments, builds
 * the row listener and starts loader 0. onCreateLoader queries the playlists, and onLoadFinished
 * wraps the cursor in a CursorPlaylistAdapter and sizes its checked-flag list. A row click or the
 * done button runs collectSelectedIds, which walks the cursor alongside the checked flags, then
 * calls onPlaylistCreated and dismisses. The new-playlist button opens NewPlaylistNameDialog,
 * whose reply onActivityResult turns into a created playlist and a single returned id.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import java.util.ArrayList;

public class PlaylistPickerDialog extends androidx.fragment.app.DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	
	/**
	 * Read from the "audioIds" argument and passed to the host unchanged.
	 */
	ArrayList<String> audioIds = new ArrayList<>();
	/**
	 * collectSelectedIds clears and refills this list, while onActivityResult appends the new
	 * playlist's id to it.
	 */
	ArrayList<Long> selectedIds = new ArrayList<>();
	public PowerampLibraryHelper playlistContract = new PowerampLibraryHelper();
	// The listener we are to notify when playlists are chosen
	private PlaylistDialogListener dialogListener;
	private CursorPlaylistAdapter adapter;
	private CursorPlaylistAdapter.CursorRowListener rowListener;
	private LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	/**
	 * Tag for the new-playlist name dialog; any fragment already holding this tag is removed
	 * before a new one is shown.
	 */
	private String messageTag = "NewDiag";
	/**
	 * Comes from the "show_check" argument and is passed to each adapter that onLoadFinished
	 * builds.
	 */
	private boolean showCheck = false;
	private View rootView;
	
	/**
	 * Runs once per registration. The listener stays attached while getActivity() is null and removes itself
	 * on the first layout after that.
	 */
	public void scrollToTopOnLayout() {
		recyclerView.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (getActivity() == null) {
							return;
						} else {
							recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							layoutManager.requestLayout();
						}
					}
				});
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// A non-Activity context leaves dialogListener null. A host activity that does not
		// implement PlaylistDialogListener makes attaching throw a ClassCastException that names
		// the activity.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				this.dialogListener = (PlaylistDialogListener) activity;
			} catch (final ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement dialogDonelistener");
			}
		}
	}
	
	/**
	 * Passes the texts under the "Title" and "Message" keys to a SimpleMessageDialog, shown
	 * through the parent fragment manager with the tag messageBox.
	 */
	public void showMessageDialog(String dialogTitleText, String messageText) {
		Bundle messageData = new Bundle();
		messageData.putString("Title", dialogTitleText);
		messageData.putString("Message", messageText);
		
		// The MessageBox
		androidx.fragment.app.FragmentManager fmMessage = getParentFragmentManager();
		SimpleMessageDialog msgDialog = new SimpleMessageDialog();
		msgDialog.setArguments(messageData);
		msgDialog.show(fmMessage, "messageBox");
		
	}
	
	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
		
		// create an adapter to providing the data to the list.
		adapter = new CursorPlaylistAdapter(getContext(), rowListener);
		// A new adapter is built on every load, so any earlier checked flags are lost.
		adapter.setShowCheckBoxes(showCheck);
		adapter.changeCursor(cursor);
		recyclerView.getItemAnimator().setChangeDuration(500);
		
		// scroll to top after adapter does a diff
		scrollToTopOnLayout();
		
		recyclerView.setAdapter(adapter);
		adapter.notifyDataChanged();
		// Runs after changeCursor so the item count reflects the cursor; with 5 playlists the
		// checked list becomes five false flags.
		adapter.setItemCount(adapter.getItemCount());
		
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	) {
		// Inflate the layout.
		rootView = inflater.inflate(R.layout.playlists_dialog, container, false);
		return rootView;
		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Dismisses any "detailDiag" fragment and drops the host reference that was taken in onAttach.
		Fragment msgDialog = getParentFragmentManager().findFragmentByTag("detailDiag");
		if (msgDialog != null && msgDialog.isAdded()) {
			((androidx.fragment.app.DialogFragment) msgDialog).dismiss();
		}
		dialogListener = null;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The title is set both on the dialog window and on the layout's own title view.
		getDialog().setTitle(getContext().getString(R.string.add_to_poweramp_playlist));
		TextView title = view.findViewById(R.id.title);
		title.setText(getContext().getString(R.string.add_to_poweramp_playlist));
		final Button newPlaylistButton = (Button) view.findViewById(R.id.new_playlist_dialog);
		final Button doneButton = (Button) view.findViewById(R.id.done_dialog);
		recyclerView = (RecyclerView) view.findViewById(R.id.playlist_recycleView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setHasFixedSize(true);
		// new instance of the layout manager for the recyclerviews
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.getItemAnimator().setChangeDuration(500);
		
		// Starts loader 0, which onCreateLoader builds; the cursor arrives in onLoadFinished.
		getLoaderManager().initLoader(0, null, PlaylistPickerDialog.this);
		
		// scroll to top after adapter does a diff
		scrollToTopOnLayout();
		
		try {
			// If the arguments are missing or reading them throws, the exception is logged below
			// and neither the row listener nor any button handler is installed.
			audioIds = getArguments().getStringArrayList("audioIds");
			showCheck = getArguments().getBoolean("show_check");
			
			rowListener = new CursorPlaylistAdapter.CursorRowListener() {
				@Override
				public void onRowClick(int position) {
					
					// The adapter toggled this row just before the call, so the row is collected
					// along with any rows already checked, and the selection goes to the host at
					// once.
					collectSelectedIds();
					String playlistType = getContext().getString(R.string.poweramp);
					dialogListener.onPlaylistCreated(selectedIds, audioIds, playlistType);
					dismiss();
					
				}
				
				@Override
				public void onCheckChanged(int position) {
					
					// Any checked row swaps the new-playlist button for the done button, and
					// unchecking the last one swaps them back; a count of 1 shows done, a count of
					// 0 shows new-playlist.
					if (adapter.countChecked() != 0) {
						newPlaylistButton.setVisibility(View.GONE);
						doneButton.setVisibility(View.VISIBLE);
					} else {
						newPlaylistButton.setVisibility(View.VISIBLE);
						doneButton.setVisibility(View.GONE);
					}
				}
			};
			
			newPlaylistButton.setOnClickListener(new View.OnClickListener() {
				                                      @Override
				                                      public void onClick(View view) {
					                                      // Replaces any dialog with the same tag and adds the
					                                      // transaction to the back stack. Request code 200 is
					                                      // the one onActivityResult checks.
					                                      Fragment newFragment = getParentFragmentManager().findFragmentByTag(messageTag);
					                                      FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
					                                      if (newFragment != null) {
						                                      fragmentTransaction.remove(newFragment);
					                                      }
					
					                                      fragmentTransaction.addToBackStack(null);
					                                      NewPlaylistNameDialog newFrag = new NewPlaylistNameDialog();
					                                      newFrag.setTargetFragment(PlaylistPickerDialog.this, 200);
					                                      newFrag.show(fragmentTransaction, messageTag);
				                                      }
			                                      }
			);
			
			// done is clicked with multiple playlists selected
			doneButton.setOnClickListener(new View.OnClickListener() {
				                                @Override
				                                public void onClick(View view) {
					                                collectSelectedIds();
					                                String playlistType = getContext().getString(R.string.poweramp);
					                                dialogListener.onPlaylistCreated(selectedIds, audioIds, playlistType);
					                                dismiss();  // hide the fragment
				                                }
			                                }
			);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		switch (i) {
			case 0:
				
				//Always load Playlists
				Uri uri = playlistContract.playlistsUri;
				
				// Leaves out names that contain .m3u, and names that start with smb followed by at
				// least one more character, since in LIKE the underscore matches any single
				// character.
				String where = playlistContract.playlistNameAlias + " NOT LIKE 'smb_%'" + " AND " +
						playlistContract.playlistNameAlias + " NOT LIKE '%.m3u%'";
				String[] projection = new String[]{
						playlistContract.playlistsIdSelect,
						playlistContract.playlistNameSelect,
						playlistContract.playlistFileCountSelect,
				};
				
				// If building the loader throws, the exception is logged and null is returned; any
				// loader id other than 0 also yields null.
				try {
					return new CursorLoader(
							getActivity(),
							uri,
							projection,
							where,
							null,// Selection args 
							playlistContract.playlistNameAlias + " ASC"
					);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			
			default:
				return null;
		}
	}
	
	/**
	 * Uses the adapter built in onLoadFinished, which must exist by the time the loader resets.
	 */
	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> cursorLoader) {
		// if the loader has been reset, clear cursor from adapter.
		adapter.changeCursor(null);
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	
	/**
	 * Result from NewPlaylistNameDialog
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 200) { // Caller is this dialog
			// A reply without the NewPlaylist extra, or with no extras at all, leaves newName null
			// and shows the invalid-name message.
			Bundle reply = data.getExtras();
			String newName = null;
			try {
				newName = reply.getString("NewPlaylist");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (newName == null) {
				// show user a message the name is invalid
				showMessageDialog(getContext().getString(R.string.attention),
						getString(R.string.invalid));
			} else {
				
				
				// An id of 0 from the helper means that no playlist has this name.
				long playlistId = playlistContract.getPlaylistIdByName(getActivity(), newName);
				
				if (playlistId == 0) {
					// After creating the playlist the id is looked up again; if it is still 0
					// nothing is sent to the host, but the picker is dismissed either way.
					playlistContract.createPlaylist(getActivity(), newName);
					
					playlistId = playlistContract.getPlaylistIdByName(getActivity(), newName);
					if (playlistId != 0) {
						selectedIds.add(playlistId);
						String playlistType = getContext().getString(R.string.poweramp);
						dialogListener.onPlaylistCreated(selectedIds, audioIds, playlistType);
					}
					dismiss();
				} else {
					// A name that is already in use shows a message and leaves the picker open.
					showMessageDialog(
							getContext().getString(R.string.attention),
							getContext().getString(R.string.playlist_exists));
				}
			}
		}
	}
	
	/**
	 * Get an array of playlist ids for selected positions
	 */
	public void collectSelectedIds() {
		
		// Walks the cursor and the checked list in step from row 0, so both must have the same
		// order and length; flags [false, true, true] collect the ids of the second and third
		// rows.
		ArrayList<Boolean> checkedList = adapter.getCheckedStates();
		selectedIds.clear();
		Cursor c = (Cursor) adapter.getCursor();
		c.moveToFirst();
		int x = 0;
		while (!c.isAfterLast()) {
			if (checkedList.get(x)) {
				long id = c.getLong(c.getColumnIndexOrThrow(playlistContract.idColumn));
				selectedIds.add(id);
			}
			x++;
			c.moveToNext();
		}
	}
	
	// This is just a single method to be implemented by our host
	public interface PlaylistDialogListener {
		/**
		 * Implemented by the host activity; playlistType is the R.string.poweramp text.
		 */
		void onPlaylistCreated(ArrayList<Long> selectedIds, ArrayList<String> audioIds, String playlistType);
	}
	
}
