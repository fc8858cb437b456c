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
import androidx.fragment.app.x;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.q.a.a_2;
import b.q.b.b_2;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;

import java.util.ArrayList;

/**
 * Lists playlists from PowerampLibraryHelper with checkboxes. It reports the chosen playlist ids,
 * together with the audioIds taken from the arguments, to the host through PlaylistDialogListener.
 */
public class PlaylistPickerDialog extends androidx.fragment.app.d_2 implements a_2.a_3<Cursor>, AdapterView.OnItemClickListener {
	
	ArrayList<String> audioIds = new ArrayList<>();
	ArrayList<Long> selectedIds = new ArrayList<>();
	public PowerampLibraryHelper playlistContract = new PowerampLibraryHelper();
	// The listener we are to notify when playlists are chosen
	private PlaylistDialogListener dialogListener;
	private CursorPlaylistAdapter adapter;
	private CursorPlaylistAdapter.CursorRowListener rowListener;
	private LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private String messageTag = "NewDiag";
	private boolean showCheck = false;
	private View rootView;
	
	/**
	 * Runs once per registration. The listener stays attached while q() is null and removes itself
	 * on the first layout after that.
	 */
	public void scrollToTopOnLayout() {
		recyclerView.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (q() == null) {
							return;
						} else {
							recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							layoutManager.u1();
						}
					}
				});
	}
	
	@Override
	public void B0(Context context) {
		super.B0(context);
		
		// The host activity must implement PlaylistDialogListener, or attaching throws
		// ClassCastException. A context that is not an Activity leaves dialogListener null.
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
	 * Shows a SimpleMessageDialog with "Title" and "Message" arguments under the tag "messageBox".
	 */
	public void showMessageDialog(String dialogTitleText, String messageText) {
		Bundle messageData = new Bundle();
		messageData.putString("Title", dialogTitleText);
		messageData.putString("Message", messageText);
		
		// The MessageBox
		androidx.fragment.app.n fmMessage = P();
		SimpleMessageDialog msgDialog = new SimpleMessageDialog();
		msgDialog.N1(messageData);
		msgDialog.t2(fmMessage, "messageBox");
		
	}
	
	/**
	 * Every load result builds a new adapter, so all checked flags start cleared again.
	 * setItemCount runs after changeCursor so that it is sized from the new cursor's count.
	 */
	@Override
	public void d(b.q.b.c_2<Cursor> loader, Cursor cursor) {
		
		// create an adapter to providing the data to the list.
		adapter = new CursorPlaylistAdapter(x(), rowListener);
		adapter.setShowCheckBoxes(showCheck);
		adapter.changeCursor(cursor);
		recyclerView.getItemAnimator().w(500);
		
		// scroll to top after adapter does a diff
		scrollToTopOnLayout();
		
		recyclerView.setAdapter(adapter);
		adapter.n();
		adapter.setItemCount(adapter.j());
		
	}
	
	@Override
	public View I0 (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	) {
		// Inflate the layout.
		rootView = inflater.inflate(R.layout.playlists_dialog, container, false);
		return rootView;
		
	}
	
	@Override
	public void M0() {
		super.M0();
		
		// Dismisses any "detailDiag" fragment and drops the host reference that was taken in B0.
		Fragment msgDialog = P().i0("detailDiag");
		if (msgDialog != null && msgDialog.w0()) {
			((androidx.fragment.app.d_2) msgDialog).h2();
		}
		dialogListener = null;
	}
	
	@Override
	public void d1(View view, Bundle savedInstanceState) {
		super.d1(view, savedInstanceState);
		j2().setTitle(x().getString(R.string.add_to_poweramp_playlist));
		TextView title = view.findViewById(R.id.title);
		title.setText(x().getString(R.string.add_to_poweramp_playlist));
		final Button newPlaylistButton = (Button) view.findViewById(R.id.new_playlist_dialog);
		final Button doneButton = (Button) view.findViewById(R.id.done_dialog);
		recyclerView = (RecyclerView) view.findViewById(R.id.playlist_recycleView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setHasFixedSize(true);
		// new instance of the layout manager for the recyclerviews
		layoutManager = new LinearLayoutManager(q());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.getItemAnimator().w(500);
		
		// Starts loader 0, which g builds; the cursor arrives in d.
		L().c(0, null, PlaylistPickerDialog.this);
		
		// scroll to top after adapter does a diff
		scrollToTopOnLayout();
		
		try {
			// Reads the argument keys "audioIds" and "show_check". If anything in this block
			// throws, it is logged and none of the listeners below are set.
			audioIds = v().getStringArrayList("audioIds");
			showCheck = v().getBoolean("show_check");
			
			rowListener = new CursorPlaylistAdapter.CursorRowListener() {
				@Override
				public void onRowClick(int position) {
					
					// The adapter has already toggled the clicked row. A row click therefore
					// commits every checked row at once and closes the dialog.
					collectSelectedIds();
					String playlistType = x().getString(R.string.poweramp);
					dialogListener.onPlaylistCreated(selectedIds, audioIds, playlistType);
					h2();
					
				}
				
				@Override
				public void onCheckChanged(int position) {
					
					// Done is shown only while at least one row is checked; otherwise New Playlist
					// is shown.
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
					                                      // the one z0 checks.
					                                      Fragment newFragment = P().i0(messageTag);
					                                      x fragmentTransaction = P().m();
					                                      if (newFragment != null) {
						                                      fragmentTransaction.p(newFragment);
					                                      }
					
					                                      fragmentTransaction.g(null);
					                                      NewPlaylistNameDialog newFrag = new NewPlaylistNameDialog();
					                                      newFrag.X1(PlaylistPickerDialog.this, 200);
					                                      newFrag.s2(fragmentTransaction, messageTag);
				                                      }
			                                      }
			);
			
			// done is clicked with multiple playlists selected
			doneButton.setOnClickListener(new View.OnClickListener() {
				                                @Override
				                                public void onClick(View view) {
					                                collectSelectedIds();
					                                String playlistType = x().getString(R.string.poweramp);
					                                dialogListener.onPlaylistCreated(selectedIds, audioIds, playlistType);
					                                h2();  // hide the fragment
				                                }
			                                }
			);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public b.q.b.c_2<Cursor> g(int i, Bundle bundle) {
		switch (i) {
			case 0:
				
				//Always load Playlists
				Uri uri = playlistContract.playlistsUri;
				
				// In LIKE, '_' matches any single character. So names like "smb" followed by one
				// more character and then anything are excluded, as are names containing ".m3u".
				String where = playlistContract.playlistNameAlias + " NOT LIKE 'smb_%'" + " AND " +
						playlistContract.playlistNameAlias + " NOT LIKE '%.m3u%'";
				String[] projection = new String[]{
						playlistContract.playlistsIdSelect,
						playlistContract.playlistNameSelect,
						playlistContract.playlistFileCountSelect,
				};
				
				try {
					// Rows are sorted by name, ascending. If building the loader throws, the
					// exception is logged and null is returned.
					return new b_2(
							q(),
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
			
			// Only loader id 0 is defined.
			default:
				return null;
		}
	}
	
	@Override
	public void i(b.q.b.c_2<Cursor> cursorLoader) {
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
	public void z0(int requestCode, int resultCode, Intent data) {
		if (requestCode == 200) { // Caller is this dialog
			// If there are no extras, reply.getString throws inside the try. newName then stays
			// null and the invalid-name message is shown.
			Bundle reply = data.getExtras();
			String newName = null;
			try {
				newName = reply.getString("NewPlaylist");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (newName == null) {
				// show user a message the name is invalid
				showMessageDialog(x().getString(R.string.attention),
						b0(R.string.invalid));
			} else {
				
				
				long playlistId = playlistContract.getPlaylistIdByName(q(), newName);
				
				// An id of 0 means no playlist has this name. The playlist is created, then looked
				// up again to get its id. The dialog closes even if that second lookup still gives
				// 0, and in that case the host is not notified.
				if (playlistId == 0) {
					playlistContract.createPlaylist(q(), newName);
					
					playlistId = playlistContract.getPlaylistIdByName(q(), newName);
					if (playlistId != 0) {
						selectedIds.add(playlistId);
						String playlistType = x().getString(R.string.poweramp);
						dialogListener.onPlaylistCreated(selectedIds, audioIds, playlistType);
					}
					h2();
				} else {
					showMessageDialog(
							x().getString(R.string.attention),
							x().getString(R.string.playlist_exists));
				}
			}
		}
	}
	
	/**
	 * Get an array of playlist ids for selected positions
	 */
	public void collectSelectedIds() {
		
		// Walks the cursor and checkedList in step, so cursor row x matches flag x. checkedList
		// needs at least as many entries as the cursor has rows. The cursor is left after its last
		// row.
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
		void onPlaylistCreated(ArrayList<Long> selectedIds, ArrayList<String> audioIds, String playlistType);
	}
	
}
