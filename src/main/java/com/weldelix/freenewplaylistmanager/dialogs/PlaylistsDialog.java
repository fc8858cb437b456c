/*
 * Lists the device's Android playlists from MediaStore so the user can choose where to add a set
 * of audio ids, or create a new playlist for them. A CursorQueryViewModel runs the query set up in
 * onViewCreated, and each non-empty cursor is bound to a fresh PlaylistAdapter. A row tap or Done
 * gathers the checked playlist ids and reports them, with the audioIds argument, to the host
 * activity's DialogDoneListener. The New button opens NewPlaylistDialog, and a name it returns
 * that is not already taken becomes a new playlist, which is reported the same way.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryFactory;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryViewModel;

import java.util.ArrayList;

public class PlaylistsDialog extends androidx.fragment.app.DialogFragment
{

	/**
	 * Implemented by the host activity. It receives the chosen playlist ids, the audio ids from
	 * the arguments and the localized android source label.
	 */
	public interface DialogDoneListener {
		void onPlaylistCreated(ArrayList<Long> selectedIds, ArrayList<String> audioIds, String source);
	};

	private PlaylistAdapter playlistAdapter;
	private PlaylistAdapter.PlaylistRowListener selectionListener;
	private DialogDoneListener listener;
	private String[] projection;
	private String selection;
	private String[] selectionArgs;
	private String sortOrder;
	private Dialog dialog;
	private Uri contentUri;
	private RecyclerView playlistRecycler;
	private PlaylistManager playlistStore = new PlaylistManager();
	private LinearLayoutManager layoutManager;
	private View rootView;

	SelectionPreferenceActivity preferenceActivity = new SelectionPreferenceActivity();
	
	ArrayList<String> audioIds = new ArrayList<>();
	ArrayList<Long> selectedIds = new ArrayList<>();
	private String newDialogTag = "NewDiag";
	private boolean showCheck = false;
	private Long queryId = 99L;

	private final MediaUris mediaUris = new MediaUris();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only an Activity context is cast. A host that does not implement DialogDoneListener
		// fails here with a ClassCastException that carries a clearer message.
		if (context instanceof Activity){
			Activity activity = (Activity) context;
			try {
			    listener = (DialogDoneListener) activity;
			} catch (ClassCastException e) {
			    throw new ClassCastException(activity.toString()
			            + " must implement dialogDonelistener");
			}
		}
	}

	/**
	 * Rebuilds selectedIds from scratch by walking the adapter's cursor in step with its
	 * checked-state list, so cursor row i pairs with entry i. The list must hold at least one
	 * entry per row. For example, states [false, true, false] over rows with ids 7, 9 and 12 leave
	 * selectedIds as [9].
	 */
	public void collectSelectedIds() {
		ArrayList<Boolean> checkedItems = playlistAdapter.getCheckedStates();
		Cursor cursor;
		selectedIds.clear();
		cursor = (Cursor)playlistAdapter.getCursor();
		cursor.moveToFirst();
		int position = 0;
		while (!cursor.isAfterLast()) {
			if (checkedItems.get(position)) {
				long rowId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
				selectedIds.add(rowId);
			}
			position += 1;
			cursor.moveToNext();
		}
	}
	
	public void waitForLayout() {
		final ViewTreeObserver viewTreeObserver =  playlistRecycler.getViewTreeObserver();
		
		// One-shot: the listener removes itself on the first layout where getActivity() is non-null. Earlier
		// layouts leave it registered.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				 if(getActivity() != null) {
					playlistRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					layoutManager.requestLayout();
				}

			}
		});
	}
	
	public void showMessage(String title, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("Title", title);
		bundle.putString("Message", message);
		androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
		SimpleMessageDialog messageDialog = new SimpleMessageDialog();
		messageDialog.setArguments(bundle);
		messageDialog.show(fm, "messageBox"); 
	}

	/**
	 * Called for each new cursor. The checkbox mode is set before the cursor is handed over, a
	 * fresh layout listener is registered, and the adapter is attached to the RecyclerView only
	 * after it holds the cursor.
	 */
	public void bindCursor(Cursor cursor){
		playlistAdapter.setShowCheckBoxes(showCheck);
		playlistAdapter.changeCursor(cursor);
		playlistRecycler.getItemAnimator().setChangeDuration(500L);
		waitForLayout();
		playlistRecycler.setAdapter(playlistAdapter);
		playlistAdapter.notifyDataChanged();
		playlistAdapter.setItemCount(playlistAdapter.getItemCount());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.playlists_dialog, container, false);
		return rootView;
	}
	
	/**
	 * Closes a dialog tagged detailDiag in the parent fragment manager if one is added, and drops
	 * the listener taken in onAttach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		androidx.fragment.app.Fragment currentFragment = getParentFragmentManager().findFragmentByTag("detailDiag");
		if (currentFragment != null)
			if (currentFragment.isAdded())
				((androidx.fragment.app.DialogFragment) currentFragment).dismiss();
		listener= null;
	}
	
	@Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {		
		super.onViewCreated(view, savedInstanceState);
		dialog = getDialog();
        dialog.setTitle(getContext().getString(R.string.add_to_android_playlist));
		
		projection = new String[]{
				MediaStore.Audio.Playlists.NAME,
				MediaStore.Audio.Playlists._ID
		};

		sortOrder = MediaStore.Audio.Playlists.NAME;

        // Hides playlists whose name contains .m3u or starts with smb. In LIKE the underscore
        // matches any single character, so the second pattern excludes any name of four or more
        // characters that begins with smb.
        selection = "name NOT LIKE '%.m3u%' AND name NOT LIKE 'smb_%'";
        sortOrder = MediaStore.Audio.Playlists.NAME;
        selectionArgs = null;

		contentUri = mediaUris.playlistsUri();

		TextView dialogTitle = (TextView) view.findViewById(R.id.title);
		dialogTitle.setText(getContext().getString(R.string.add_to_android_playlist));
	
		final Button newPlaylistButton = (Button) view.findViewById(R.id.new_playlist_dialog);
		final  Button doneButton = (Button) view.findViewById(R.id.done_dialog);
		
		playlistRecycler = (RecyclerView) view.findViewById(R.id.playlist_recycleView);
		playlistRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity());
		playlistRecycler.setLayoutManager(layoutManager);
		playlistRecycler.getItemAnimator().setChangeDuration(500L);
		
		// Tapping any row submits the checked set gathered by collectSelectedIds and closes the
		// dialog.
		selectionListener = new PlaylistAdapter.PlaylistRowListener() {
			
			@Override
			public void onRowClick(int position) {
				collectSelectedIds();
				String source =  getContext().getString(R.string.android);
				listener.onPlaylistCreated(selectedIds, audioIds, source);

  				dismiss();
			}

			// Swaps the buttons so that New shows only while nothing is checked and Done shows
			// only while at least one playlist is checked.
			@Override
			public void onCheckChanged(int position) {
				if (playlistAdapter.countChecked() != 0) {
					newPlaylistButton.setVisibility(View.GONE);
					doneButton.setVisibility(View.VISIBLE);
				}
				else {
					newPlaylistButton.setVisibility(View.VISIBLE);
					doneButton.setVisibility(View.GONE);					
				}
			}
		};
		
		waitForLayout();
		
		// If the arguments are missing, the exception is caught and logged, and neither button
		// gets a click listener.
		try {  
		    audioIds = getArguments().getStringArrayList("audioIds");
			showCheck = getArguments().getBoolean("show_check");
			
			newPlaylistButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes any NewPlaylistDialog still under the same tag. Request code 200 is
					// the value that onActivityResult below checks for.
					androidx.fragment.app.Fragment currentFragment = getParentFragmentManager().findFragmentByTag(newDialogTag);
					androidx.fragment.app.FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                    if(currentFragment != null) {
                        ft.remove(currentFragment);
                    }
                    ft.addToBackStack(null);
                    NewPlaylistDialog newPlaylistDialog = new NewPlaylistDialog();
                    newPlaylistDialog.setTargetFragment(PlaylistsDialog
                            .this, 200);
                    newPlaylistDialog.show(ft, newDialogTag);
				}
			});
			
			doneButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					collectSelectedIds();
					String source =  getContext().getString(R.string.android);
				
					listener.onPlaylistCreated(selectedIds, audioIds, source);		

  					dismiss();
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
    }

    /**
     * Runs after onViewCreated, which fills in contentUri, projection, selection and sortOrder, so
     * the factory and updateQuery read values that are already set. Observing with the view
     * lifecycle owner stops updates once the dialog's view is destroyed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    // observe the playlist query results and start the query
	    final CursorQueryViewModel viewModel =
			    ViewModelProviders.of(this, new CursorQueryFactory(getActivity().getApplication(), queryId, contentUri, projection, selection, selectionArgs, sortOrder)).get(CursorQueryViewModel.class);
	    viewModel.getCursorLiveData().observe(getViewLifecycleOwner(), cursorObserver);
	    viewModel.updateQuery(queryId, contentUri, projection, selection,  selectionArgs, sortOrder);

	    super.onActivityCreated(savedInstanceState);
    }

	/**
	 * A null or empty cursor is ignored, which leaves the previous list on screen. Each cursor
	 * with rows gets a new adapter wired to selectionListener.
	 */
	private Observer<Cursor> cursorObserver = new Observer<Cursor>() {
		@Override
		public void onChanged(Cursor cursor) {
			if (cursor != null && cursor.moveToFirst()) {
				playlistAdapter = new PlaylistAdapter(getContext(), cursor, selectionListener);
				bindCursor(cursor);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handles the name sent back by NewPlaylistDialog under the NewPlaylist key. A missing
		// name shows an invalid-name message. A name that lookupPlaylistId already resolves to a
		// non-zero id shows a playlist-exists message and keeps this dialog open.
		if(requestCode == 200) {
			Bundle bundle = data.getExtras();
			String playlistName;
			try {
				playlistName = bundle.getString("NewPlaylist");
			} catch (Exception e) {
				playlistName = null;
				e.printStackTrace();
			}
			if (playlistName == null) {
				showMessage(getContext().getString(R.string.attention), getString(R.string.invalid));
			} else {
				long existingPlaylistId = playlistStore.lookupPlaylistId(getActivity(), playlistName);
				// Zero means no playlist has that name. After the playlist is created its id is
				// looked up again, and only a non-zero id is added and reported. The dialog closes
				// whether or not that second lookup succeeds.
				if (existingPlaylistId == 0) {
					playlistStore.createPlaylist( getActivity(), playlistName);
					existingPlaylistId = playlistStore.lookupPlaylistId(getActivity(), playlistName);
					if (existingPlaylistId != 0) {
						String source = getContext().getString(R.string.android);
						// Appended to whatever collectSelectedIds last gathered, because this path
						// does not clear the list.
						selectedIds.add(existingPlaylistId);
						listener.onPlaylistCreated(selectedIds, audioIds, source);
					}
					dismiss();
				} else {
					showMessage(getContext().getString(R.string.attention), getContext().getString(R.string.playlist_exists));
				}
			}
		}
	}
}
