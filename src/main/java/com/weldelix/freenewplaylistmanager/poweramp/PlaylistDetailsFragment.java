/*
 * Shows the entries of one playlist from a music library's content provider and lets the user
 * reorder, tick, remove, move, tag-edit, delete from storage, queue or play them. onCreate builds
 * the query from the "playlist_Id" argument, and onViewCreated wires the views with an empty
 * adapter. onActivityCreated then starts a CursorQueryViewModel whose LiveData feeds
 * cursorObserver, and each cursor gets a fresh adapter through setupAdapter. setupAdapter fills
 * selectedIds with file ids in row order, and drags reorder that list through onItemMoved. When
 * selection mode is on at onPause, LoadTracksTask rewrites the playlist in that order on a
 * background thread. The hosting activity must implement Callbacks and is told through
 * onPlaylistReady after every cursor is set up.
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.PlaySongDialog;
import com.weldelix.freenewplaylistmanager.dialogs.Id3TagEditorFragment;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.libraries.FilePathResolver;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.libraries.ItemTouchCallback;
import com.weldelix.freenewplaylistmanager.libraries.ViewHolderBinder;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryFactory;
import com.weldelix.freenewplaylistmanager.viewmodels.CursorQueryViewModel;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The fragment implements ViewHolderBinder with an empty bindViewHolder. Drag starts go through
 * the separate dragStartListener instead, which hands the holder to the current itemTouchHelper.
 */
public class PlaylistDetailsFragment extends Fragment implements ViewHolderBinder {

	Context context;
	private SharedPreferences prefs;
	private static String LOG_TAG = "PwrampPlistDetailsFrag";
	/**
	 * Stays null when there is no "playlist_Id" argument or the name lookup throws. It is the
	 * preference key for the header image, and onActivityResult skips saving a picked image while
	 * it is null.
	 */
	private String playlistName = null;

	private IndexFastScrollRecyclerView recyclerView;
	private LinearLayoutManager linearLayoutManager;
	private GridLayoutManager gridLayoutManager;
	/**
	 * Recomputed by the layout listener from the measured width in grid mode, and reset to 1 in
	 * list mode.
	 */
	private int spanCount = 1;
	private PlaylistDetailsAdapter adapter;

	private SelectionPreferenceActivity preferenceHelper = new SelectionPreferenceActivity();
	private View rootView;
	private CheckBox selectAllCheckBox;
	private EditText searchField;
	/**
	 * Loaded once in onCreate from getAlbumIds. refreshHeader passes one random element to
	 * getAlbumNameById and getAlbumArtUri when no header image is stored.
	 */
	private ArrayList<Long> trackIds;

	private ImageButton listViewButton;
	private ImageButton gridViewButton;
	private ImageButton searchIcon;
	private ImageButton closeIcon;
	/**
	 * Holds "grid" or "list", read from and saved to preferences. setupLayoutManager treats any
	 * value other than "grid" as list mode.
	 */
	private String viewMode;
	private TextView albumNameView;
	private ImageView backdropView;

	private Uri contentUri;
	private String[] columns;
	private String selection;
	private String sortOrder;
	private String[] sortColumns;

	/**
	 * Is 0 when no argument is given, and is also reset to 0 if the name lookup after getLong
	 * throws. The selection string is built from it in onCreate.
	 */
	private long playlistId;

	/**
	 * Mirrors the adapter's selection mode through onSelectionModeChanged. onPause reads it to
	 * decide whether the reordered selectedIds must be written back.
	 */
	private boolean dragging;

	private Long longClickedId;
	private Callbacks callbacks;
	private LoadTracksTask loadTask;
	private ItemSpacingDecoration itemDecoration;
	private ItemTouchHelper itemTouchHelper;


	/**
	 * The adapter row that was last long-pressed or had its menu opened. The play and queue
	 * context actions read their row from this position.
	 */
	private int selectedPosition;

	private final PowerampVersionChecker powerampHelper = new PowerampVersionChecker();
	/**
	 * File ids of the current cursor in display order, rebuilt by refreshSelectedIds and permuted
	 * by onItemMoved. LoadTracksTask writes this order back to the playlist.
	 */
	private ArrayList<String> selectedIds = new ArrayList<>();
	// the media-store ids of the ticked rows (collectCheckedIds); selectedIds keeps the Poweramp ids in list order for the drags
	private ArrayList<String> checkedIds = new ArrayList<>();

	private MediaStoreQueries sdCardHelper = new MediaStoreQueries();
	private PlaylistManager mediaStoreHelper = new PlaylistManager();
	private AlbumQueries trackHelper = new AlbumQueries();
	private PowerampLibraryHelper databaseHelper = new PowerampLibraryHelper();

	private ViewHolderBinder dragStartListener;
	private PlaylistDetailsAdapter.PlaylistDetailsListener trackActionListener;
	private CursorQueryViewModel viewModel;
	/**
	 * Passed only to CursorQueryFactory when the ViewModel is created.
	 */
	private Long defaultId = 99L;
	/**
	 * The cursor the adapter currently holds, set in setupAdapter and scanned by the search
	 * watcher.
	 */
	private Cursor cursor;
	private List<String> searchTexts;

	/**
	 * The menu is shown because onCreate calls setHasOptionsMenu(true).
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.poweramp_menu_checked_tracks, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Move, delete-from-storage and tag editing first check hasCheckedItems and show the
	 * nothing_ticked snackbar otherwise. Remove and add-to-playlist are handed straight to their
	 * methods.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.poweramp_move_tracks:
				if (hasCheckedItems()) {
					// The current playlist's id is passed, so ticked rows are moved to the front
					// of this same playlist.
					moveCheckedTracks(playlistId);
				} else {
					showSnackbar(getString(R.string.nothing_ticked));
				}
				return true;

			case R.id.poweramp_delete_tracks:
				removeCheckedTracks();
				return true;
			case R.id.poweramp_addtoplaylist:
				addCheckedToPlaylist();
				return true;
			case R.id.poweramp_delete_tracks_from_sdcard:
				if (hasCheckedItems()) {
					showDeleteFromSdcardDialog();
				} else {
					showSnackbar(getString(R.string.nothing_ticked));
				}
				return true;
			case R.id.poweramp_editmp3:
				if (hasCheckedItems()) {
					// collectCheckedIds must run before the dialog opens, since it reads the tick
					// flags and then clears them.
					collectCheckedIds();
					showEditMp3Dialog(checkedIds);
					selectAllCheckBox.setChecked(false);
				} else {
					showSnackbar(getString(R.string.nothing_ticked));
				}
				return true;
			case android.R.id.home:
				// The fragment is removed first and then the host activity is finished.
				getParentFragmentManager().beginTransaction().remove(this).commit();
				getActivity().finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Converts the ticked rows to ids with collectCheckedIds and then resolveTrackIdsFromNames,
	 * and hands them to PlaylistPickerDialog under "audioIds" together with "show_check". When the
	 * adapter has no rows, nothing happens.
	 */
	private void addCheckedToPlaylist() {
		if (hasCheckedItems()) {
			if (adapter.getItemCount() > 0) {
				collectCheckedIds();
				selectAllCheckBox.setChecked(false);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("audioIds", databaseHelper.resolveTrackIdsFromNames(getContext(), checkedIds));
				bundle.putBoolean("show_check", true);
				PlaylistPickerDialog dialog1 = new PlaylistPickerDialog();
				final FragmentManager fm = getParentFragmentManager();
				fm.beginTransaction().commit();
				dialog1.setArguments(bundle);
				dialog1.show(fm, "detailDiag");
			}
		} else {
			showSnackbar(getString(R.string.nothing_ticked));
		}
	}

	/**
	 * Builds a confirm dialog from the cancel_ok_simple layout. OK deletes each ticked track's
	 * file from storage and then its media-store row. Cancel only unticks everything.
	 */
	private void showDeleteFromSdcardDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.cancel_ok_simple);

		dialog.setTitle(getString(R.string.delete_tracks_from_sdcard));

		TextView background = (TextView) dialog.findViewById(R.id.commentText);
		final TextView title_text = (TextView) dialog.findViewById(R.id.title);

		title_text.setText(getString(R.string.delete_tracks_from_sdcard));


		background.setText(getString(R.string.sure));

		Button button = (Button) dialog.findViewById(R.id.okbutton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fills checkedIds with media-store row ids resolved from each ticked row's file
				// name, and clears the adapter ticks as a side effect.
				collectCheckedIds();

				for (int i = 0; i <= checkedIds.size() - 1; i++) {
					String id = checkedIds.get(i);
					// A null path shows its own deletefailed message box, so three unresolvable
					// ids produce three boxes.
					String result = sdCardHelper.getFilePath(getActivity(), id);
					if (result != null) {
						File file = new File(result);
						if (file.exists()) {
							try {
								sdCardHelper.deleteMediaFile(getActivity(), file);
								// The media row is deleted only when the file no longer exists
								// after deleteMediaFile. A file still present is reported as not
								// deletable.
								if (file.exists()) {
									showMessageBox(getString(R.string.warning), getString(R.string.unable_to_delete_tracks_from_sdcard) + "\n\r" + file.toString());
								} else {
									try {
										// The id was produced by Long.toString. A value outside
										// the int range makes Integer.valueOf throw, which is
										// caught and printed, and the row stays.
										sdCardHelper.deleteSongById(getContext(), Integer.valueOf(id));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							showMessageBox(getString(R.string.warning), file.toString() + "\n\r" + getString(R.string.not_found));
						}
					} else {
						showMessageBox(getString(R.string.warning), "\n\r" + getString(R.string.deletefailed));
					}
				}
				dialog.dismiss();
				selectAllCheckBox.setChecked(false);

				// Posted to the recycler's message queue, so the selection reset runs on the UI
				// thread after this click handler has returned.
				recyclerView.post(new Runnable() {
					@Override
					public void run() {

						adapter.resetSelections(adapter.getItemCount());
						adapter.resetSecondarySelections(adapter.getItemCount());

					}
				});
			}
		});
		Button button_cancel = (Button) dialog.findViewById(R.id.cancelbutton);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAllCheckBox.setChecked(false);
				adapter.setAllSelected(false);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Converts density-independent pixels to rounded pixels. For example, 15 dp on a 2.0 density
	 * screen gives 30 px.
	 */
	private int dpToPixels(int dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources()
				.getDisplayMetrics()));
	}

	/**
	 * A null uri leaves the view unchanged. If loading fails, the space drawable is shown instead,
	 * and successful images are center-cropped.
	 */
	private void loadBackdrop(ImageView albumArtView, Uri imageUri) {
		if (imageUri != null) {
			Glide.with(this).load(imageUri.toString())
					.error(Glide.with(albumArtView).load(R.drawable.space))
					.apply(RequestOptions.centerCropTransform())
					.into(albumArtView);
		}
	}

	/**
	 * A stored image for playlistName takes priority and shows the playlist name as the caption.
	 * Without one, and with album ids available, a random id supplies both the caption and the
	 * art.
	 */
	private void refreshHeader() {
		Uri albumArtUri = null;

		albumNameView.setSelected(true); //triggers the scrolling of long PathNames

		String image = preferenceHelper.getPreference(getContext(), playlistName);
		if (trackIds.size() > 0 && image == null) {
			Random rand = new Random();
			// nextInt returns 0 to size-1. With 5 ids, any index from 0 to 4 can be chosen.
			int n = rand.nextInt(trackIds.size());
			long id = trackIds.get(n);
			String albumName = trackHelper.getAlbumNameById(getContext(), Long.toString(id));
			albumNameView.setText(albumName);
			albumArtUri = mediaStoreHelper.getAlbumArtUri(getContext(), Long.toString(id));
		} else {
			// If there is no stored image and trackIds is empty, this parses null. Any exception
			// here is printed and albumArtUri stays null, so the fallback below is used.
			try {
				albumArtUri = Uri.parse(image);
				albumNameView.setText(playlistName);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		// The fallback is an android.resource uri naming the space drawable in the app package.
		if (albumArtUri == null) {
			albumArtUri = Uri.parse("android.resource://" + "com.weldelix.freenewplaylistmanager" + "/drawable/space");
			loadBackdrop(backdropView, albumArtUri);
		} else {
			loadBackdrop(backdropView, albumArtUri);
		}

	}

	/**
	 * Shows SimpleMessageDialog with "Title" and "Message" arguments on the activity's support
	 * fragment manager, under the tag "messageBox".
	 */
	private void showMessageBox(String title, String message) {

		Bundle bundle = new Bundle();
		bundle.putString("Title", title);
		bundle.putString("Message", message);

		FragmentManager fm = getActivity().getSupportFragmentManager();

		SimpleMessageDialog dialog = new SimpleMessageDialog();

		dialog.setArguments(bundle);
		dialog.show(fm, "messageBox");

	}



	/**
	 * Called for every cursor the observer receives. The cursor is swapped in, the layout manager and touch
	 * helper are rebuilt for the current adapter, and the selection lists are sized to the new row
	 * count.
	 */
	private void setupAdapter(Cursor cursor){
		adapter.changeCursor(cursor);
		// Keeps the adapter's cursor in the field that the search watcher scans.
		this.cursor = (Cursor) adapter.getCursor();
		adapter.setFilter(viewMode);
		setupLayoutManager();

		// Detaches the previous helper before creating a new one, so the old callback, which is
		// bound to the old adapter, stops receiving touches on the same recycler.
		if (itemTouchHelper != null) {
			itemTouchHelper.attachToRecyclerView(null);
		}
		ItemTouchCallback callback = new ItemTouchCallback(adapter);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		// Watch for layouts as they happen to add a nice spacing decoration for our cards
		setupLayoutListener();



		// Setting the adapter again makes the recycler bind the rows with the new layout manager.
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Sizes both selection lists to the row count. collectCheckedIds reads one flag per row,
		// and remove and move act only when the two counts match.
		int count = adapter.getItemCount();
		adapter.resetSelections(count);
		adapter.resetSecondarySelections(count);
		refreshSelectedIds();

		if (callbacks != null) {callbacks.onPlaylistReady();}
	}

	/**
	 * Negative ids are ignored. Otherwise the path, album name, album id and title are looked up
	 * in the media store for this id and passed to PlaySongDialog.
	 */
	private void playSong(long id) {
		if (id >= 0) {
			String songFilePath;
			String albumName;
			String albumId;
			String title;

			songFilePath = sdCardHelper.getFilePath(getActivity(), String.valueOf(id));
			albumName = sdCardHelper.getAlbumNameById(getActivity(), String.valueOf(id));
			albumId = String.valueOf(sdCardHelper.getAlbumIdById(getActivity(), String.valueOf(id)).longValue());
			title = sdCardHelper.getSongTitleById(getActivity(), String.valueOf(id));

			Bundle bundle = new Bundle();
			String TAG = "playSong";

			FragmentManager fm = getActivity().getSupportFragmentManager();

			PlaySongDialog playSongDialog = new PlaySongDialog();

			bundle.putString("Title", title);
			bundle.putString("SongPath", songFilePath);
			bundle.putLong("Song_id", id);
			bundle.putString("Album_id", albumId);
			bundle.putString("Album", albumName);
			playSongDialog.setArguments(bundle);
			playSongDialog.show(fm, TAG);
		}
	}

	/**
	 * Clearing the text fires the watcher with an empty string, which neither scans nor matches a
	 * newline.
	 */
	private void clearSearch() {
		searchField.setEnabled(false);
		searchField.clearFocus();
		searchField.setVisibility(View.INVISIBLE);
		searchField.setText("");
		searchField.setShowSoftInputOnFocus(false);
	}

	/**
	 * Needs the fragment's view to exist, because Snackbar.make is anchored to getView.
	 */
	private void showSnackbar(String text) {
		Snackbar snackbar = Snackbar.make(getView(), text, Snackbar.LENGTH_LONG);
		snackbar.show();
	}

	/**
	 * If the host is an Activity that does not implement Callbacks, attaching fails with a
	 * ClassCastException that names the activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				callbacks = (Callbacks) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement callbacks");
			}
		}
	}

	/**
	 * Acts only while getUserVisibleHint is true. Only add-to-playlist returns true directly, and
	 * every other case falls through to the superclass result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (getUserVisibleHint()) {
			switch (menuItem.getItemId()) {
				case R.id.android_editmp3:
					collectCheckedIds();
					showEditMp3Dialog(checkedIds);
					adapter.setAllSelected(false);
					break;
				case R.id.android_delete_tracks:
					removeCheckedTracks();
					break;
				case R.id.poweramp_addtoplaylist:
					addCheckedToPlaylist();
					return true;

				// Reads the file name of the row at selectedPosition and resolves it to a
				// media-store row id through getTrackRowId. That id then goes through playSong's
				// negative check.
				case R.id.playsong:
					final Cursor cursor = (Cursor) adapter.getCursor();
					if (cursor != null) {
						if (cursor.moveToPosition(selectedPosition)) {
							long audioTrackFileId;
							String audioTrackFileName;
							audioTrackFileName = cursor.getString(cursor.getColumnIndex(databaseHelper.fileNameAlias));
							if (audioTrackFileName != null) {
								audioTrackFileId = databaseHelper.getTrackRowId(getContext(), audioTrackFileName);
								playSong(audioTrackFileId);
							}
							adapter.setAllSelected(false);
						}
					}
					break;
				// Without a supported version check, only the poweramp_error snackbar appears.
				// Otherwise the row's file id is queued, a reload broadcast is sent, and the row's
				// selection is toggled back.
				case R.id.addtoqueueonce:
					if (powerampHelper.isSupportedPowerampVersion(getContext())) {
						final Cursor pwrmpCursor = (Cursor) adapter.getCursor();
						if (pwrmpCursor != null) {
							if (pwrmpCursor.moveToPosition(selectedPosition)) {
								long fileIdSelect = pwrmpCursor.getLong(pwrmpCursor.getColumnIndex(databaseHelper.fileIdAlias));
								databaseHelper.addToQueue(getContext(), fileIdSelect);
								databaseHelper.sendReloadBroadcast(getContext());
							}
						}
						adapter.toggleSelection(selectedPosition);
					} else {
						showSnackbar(getString(R.string.poweramp_error));
					}
					break;
			}
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Every emission builds a new adapter with the same listeners, so ticks and secondary
	 * selections from the previous adapter are dropped.
	 */
	private Observer<Cursor> cursorObserver = new Observer<Cursor>() {
		@Override
		public void onChanged(Cursor cursor) {
			// CursorQuery posts null for no rows: the list then shows empty.
			adapter = new PlaylistDetailsAdapter(getContext(), cursor, trackActionListener, dragStartListener, null);
			setupAdapter(cursor);
		}
	};

	/**
	 * Builds the fixed column list, the sort order and a selection of the form "<ref> =<id>". For
	 * example, playlist 12 gives playlistIdRef followed by " =12".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getContext();
		prefs = this.context.getSharedPreferences(this.context.getString(R.string.preferences), Context.MODE_PRIVATE);

		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("playlist_Id")) {
				try {
					playlistId = bundle.getLong("playlist_Id");
					playlistName = databaseHelper.getPlaylistName(getContext(), Long.toString(playlistId));

				} catch (Exception e) {
					playlistId = 0;
					e.printStackTrace();
				}
			}
		}
		trackIds = trackHelper.getAlbumIds(getContext());
		this.columns = new String[]{databaseHelper.playlistsIdSelect, databaseHelper.albumIdSelect, databaseHelper.fileIdSelect,
				databaseHelper.fileTrackNumberSelect, databaseHelper.fileNameSelect, databaseHelper.fileNameWithoutNumberSelect,
				databaseHelper.albumNameSelect, databaseHelper.fileYearSelect, databaseHelper.artistNameSelect,
				databaseHelper.fileRatingSelect, databaseHelper.filePlayedTimesSelect, databaseHelper.filePlayedAtSelect,
				databaseHelper.fileDurationSelect, databaseHelper.folderPathSelect, databaseHelper.entryPlaylistIdRef,
				databaseHelper.entrySortSelect, databaseHelper.entryIdSelect, databaseHelper.entryFileIdSelect, databaseHelper.fileUpdatedAtSelect};
		this.sortOrder = databaseHelper.entrySortColumn;
		this.selection = databaseHelper.playlistIdRef + " =" + this.playlistId;
		this.contentUri = databaseHelper.playlistFilesUri;
		setHasOptionsMenu(true);

	}

	/**
	 * The inflated view is kept in rootView, which onViewCreated, applyBackground and other
	 * methods search for child views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return rootView = inflater.inflate(R.layout.recycler_for_fragment_coord, container, false);

	}

	/**
	 * callbacks is cleared both here and in onDetach, so setupAdapter skips onPlaylistReady once
	 * the fragment is gone.
	 */
	@Override
	public void onDestroy() {
		callbacks = null;
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		callbacks = null;
		super.onDetach();
	}

	/**
	 * Rebuilds selectedIds from the adapter cursor in row order and skips file ids of 0 or less.
	 * With such rows, the list is shorter than the row count. A null or empty cursor leaves it
	 * empty.
	 */
	public void refreshSelectedIds() {
		selectedIds.clear();
		Cursor tempCursor;
		long audioTrackFileId;
		String audioTrackFileName;
		tempCursor = (Cursor) adapter.getCursor();
		if (tempCursor != null) {
			if(tempCursor.moveToFirst()) {
			tempCursor.moveToFirst();
				while (!tempCursor.isAfterLast()) {
					audioTrackFileId = tempCursor.getLong(tempCursor.getColumnIndex(databaseHelper.fileIdAlias));
					audioTrackFileName = tempCursor.getString(tempCursor.getColumnIndex(databaseHelper.fileNameAlias));
					if (audioTrackFileId > 0) {
					selectedIds.add(Long.toString(audioTrackFileId));
				}

				tempCursor.moveToNext();
					}
					}
		}
	}

	/**
	 * Expects a non-null adapter cursor and one tick flag per row. It walks both together, and for
	 * each ticked row resolves the file name to a media-store id. It clears every tick at the end,
	 * so a second call in a row returns an empty list.
	 */
	public void collectCheckedIds() {
		long audioTrackId;
		String audioTrackFileName;
		ArrayList<Boolean> positionArray = adapter.getSelections();
		checkedIds.clear();
		int destinationPosition = 0;
		Cursor tempCursor;
		tempCursor = (Cursor) adapter.getCursor();
		tempCursor.moveToFirst();
		while (!tempCursor.isAfterLast()) {
			if (positionArray.get(destinationPosition)) {
				audioTrackFileName = tempCursor.getString(tempCursor.getColumnIndex(databaseHelper.fileNameAlias));
				audioTrackId = databaseHelper.getTrackRowId(getContext(), audioTrackFileName);
				checkedIds.add(Long.toString(audioTrackId));
			}
			destinationPosition++;
			tempCursor.moveToNext();
		}

		adapter.setAllSelected(false);
	}

	/**
	 * Returns true when at least one tick flag is set. It returns false before any adapter exists.
	 */
	public boolean hasCheckedItems() {
		if (adapter != null) {
			ArrayList<Boolean> checked = adapter.getSelections();
			if (checked.contains(true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Leaving the screen while selection mode is on starts LoadTracksTask, which saves the dragged
	 * order held in selectedIds.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (dragging ) {

			loadTask = new LoadTracksTask();
			loadTask.execute();
		}
	}

	/**
	 * Runs only when the cursor exists and its row count equals the number of tick flags, and
	 * otherwise does nothing. It walks from the last row to the first and removes each ticked row
	 * by entry id. With 5 rows and rows 1 and 3 ticked, entry 3 is removed, then entry 1. It then
	 * requeries, and the observer rebuilds the adapter.
	 */
	public void removeCheckedTracks() {
		String entryId;

		ArrayList<Boolean> positionArray = adapter.getSelections();
		Cursor cursor = (Cursor) adapter.getCursor();
		if (cursor != null && cursor.getCount() == positionArray.size()) {
			int destinationPosition = cursor.getCount() - 1;
			cursor.moveToLast();
			while (!cursor.isBeforeFirst()) {
				if (positionArray.get(destinationPosition)) { //If position has a check remove it from the playlist
					cursor.moveToPosition(destinationPosition);
					entryId = cursor.getString(cursor.getColumnIndex(databaseHelper.entryIdAlias));
					databaseHelper.removePlaylistEntry(getActivity(), playlistId, entryId);
				}
				destinationPosition--;
				cursor.moveToPrevious();
			}
			adapter.setAllSelected(false);
			viewModel.updateQuery(playlistId, contentUri, columns, selection, sortColumns, sortOrder);


			showSnackbar(getString(R.string.tracks_removed));
		}
	}

	public void showEditMp3Dialog(ArrayList stringArrayList) {

		Bundle bundle = new Bundle();
		bundle.putStringArrayList("audioIds", stringArrayList);
		Id3TagEditorFragment dialogMp3 = new Id3TagEditorFragment();

		FragmentManager fmRemove = getParentFragmentManager();
		// Any existing "mp3Diag" fragment is removed in a back-stacked transaction first, so only
		// one tag editor is shown at a time.
		Fragment prev = fmRemove.findFragmentByTag("mp3Diag");
		FragmentTransaction ftRemove = fmRemove.beginTransaction();
		if (prev != null) {
			ftRemove.remove(prev);
			ftRemove.addToBackStack(null);
			ftRemove.commit();

		}
		dialogMp3.setArguments(bundle);

		dialogMp3.show(fmRemove, "mp3Diag");
		selectAllCheckBox.setChecked(false);
		adapter.setAllSelected(false);
	}

	/**
	 * Registers a listener that removes itself on the first layout pass. It replaces the spacing
	 * decoration and, in grid mode, sets the span count to floor(width / (album width + 15)). For
	 * example, 1080 px with a 200 px album width gives floor(1080 / 215) = 5. A width of 0 before
	 * measuring, which gives 0 spans, is raised to 1.
	 */
	public void setupLayoutListener() {
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				// If the fragment is no longer attached, the handler returns before unregistering
				// or changing anything.
				if (getActivity() == null) return;
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// The old decoration is removed before the new one is added, so spacing is not
				// applied twice.
				if (recyclerView.getItemDecorationCount() != 0) {
					recyclerView.invalidateItemDecorations();
					recyclerView.removeItemDecoration(itemDecoration);
				}

				int totalSpace;
				float albumSize = 0;



				totalSpace = recyclerView.getMeasuredWidth();
				try {
					albumSize = getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
				if (viewMode.equals("grid")) {

					try {
						spanCount = (int) Math.floor(totalSpace / (albumSize + 15));
						if(spanCount <= 0) {
							spanCount = 1;
						}
					} catch (Exception e) {
						spanCount = 1;
					}
					gridLayoutManager.setSpanCount(spanCount);
					gridLayoutManager.requestLayout();

				} else {
					spanCount = 1;
					linearLayoutManager.requestLayout();
					recyclerView.stopScroll();
				}
				// The spacing of 15 dp, converted to pixels, matches the span count just chosen.
				itemDecoration = new ItemSpacingDecoration(spanCount, dpToPixels(15), true);
				recyclerView.addItemDecoration(itemDecoration);

			}
		});
	}

	@Override public void onResume() {
		super.onResume();

	}

	/**
	 * A new manager is created on every call, and the grid starts with one span until the layout
	 * listener sets the real count. The search scroll uses whichever manager field matches
	 * viewMode.
	 */
	public void setupLayoutManager() {
		if (viewMode.equals("grid")) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            recyclerView.setLayoutManager(gridLayoutManager);
		} else {
			linearLayoutManager = new LinearLayoutManager(getActivity());
			recyclerView.setLayoutManager(linearLayoutManager);
		}
	}

	@Override public void onStart() {
		super.onStart();

	}

	@Override public void onStop() {
		super.onStop();

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// When the window has no detailContainer, the dummy view is hidden.
		if (rootView.getRootView().findViewById(R.id.detailContainer) == null) {
			rootView.findViewById(R.id.dummy).setVisibility(View.GONE);
		}

		backdropView = (ImageView)rootView.findViewById(R.id.backdrop);
		albumNameView = (TextView) rootView.findViewById(R.id.AlbumName);
		viewMode = preferenceHelper.getPowerampPlaylistDetailsLayout(getActivity());
		recyclerView = (IndexFastScrollRecyclerView) view.findViewById(R.id.recycler_view);
		recyclerView.setIndexBarVisibility(false);
		recyclerView.stopScroll();
		recyclerView.setHasFixedSize(true);

		// Both listeners must exist before the adapter is constructed below and before the
		// observer builds its adapters.
		trackActionListener = new PlaylistDetailsAdapter.PlaylistDetailsListener() {

			@Override
			public void onItemLongClick(int position) {
				// The long-press toggles the row's tick and records the row for the context menu
				// actions.
				adapter.toggleSelection(position);
				selectedPosition = position;
			}

			@Override
			public void onMenuClick(int position) {
				selectedPosition = position;
				// Opens the recycler's context menu. The chosen item then acts on
				// selectedPosition.
				recyclerView.showContextMenu();

			}

			@Override
			public void onSelectionModeChanged(boolean selectionMode) {
				dragging = selectionMode;
			}

			@Override
			public void onPlaylistClick(long songId) {
				longClickedId = songId;
				if (songId >= 0) {
					playSong(songId);
				}

			}

			// Moves the id one step at a time, so selectedIds follows the displayed order. For
			// example, dragging from 1 to 4 in [a,b,c,d,e] swaps (1,2), (2,3) and (3,4), giving
			// [a,c,d,e,b].
			@Override
			public void onItemMoved(int sourcePosition, int destinationPosition) {
				if (sourcePosition < destinationPosition) {
					for (int i = sourcePosition; i < destinationPosition; i++) {
						Collections.swap(selectedIds, i, i + 1);
					}
				} else {
					for (int i = sourcePosition; i > destinationPosition; i--) {
						Collections.swap(selectedIds, i, i - 1);
						Log.i(LOG_TAG, "else audio_array =" + selectedIds.toString());
					}
				}
			}
		};

		dragStartListener = new ViewHolderBinder() {
			@Override
			public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
				// Uses the helper created by the latest setupAdapter, because the field is
				// replaced on each cursor.
				itemTouchHelper.startDrag(viewHolder);
			}
		};

		setupLayoutManager();
		recyclerView.getItemAnimator().setChangeDuration(500);



		// Watch for layouts as they happen to add a nice spacing decoration for our cards
		setupLayoutListener();

		// An empty adapter, so the checkbox and the menu handlers have an adapter before the first
		// cursor arrives.
		adapter = new PlaylistDetailsAdapter(getContext(), null, trackActionListener, dragStartListener, null);

		selectAllCheckBox = (CheckBox) view.findViewById(R.id.maincheckBox);
		selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (adapter != null) {
					adapter.setAllSelected(isChecked);
				}
			}
		});

		listViewButton = (ImageButton) view.findViewById(R.id.menu_list);
		listViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the mode, installs a new layout manager and reruns the one-shot layout
				// listener. It then sets the adapter again so the rows rebind in the new mode.
				viewMode = "list";
				clearSearch();
				selectAllCheckBox.setChecked(false);
				preferenceHelper.setPowerampPlaylistDetailsLayout(getActivity(), viewMode);
				setupLayoutManager();
				setupLayoutListener();
				if (adapter != null) {
					adapter.setFilter(viewMode);
					recyclerView.setAdapter(adapter);
				}
			}
		});


		gridViewButton = (ImageButton) view.findViewById(R.id.menu_grid);
		gridViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewMode = "grid";
				clearSearch();
				selectAllCheckBox.setChecked(false);
				preferenceHelper.setPowerampPlaylistDetailsLayout(getActivity(), viewMode);
				setupLayoutManager();
				setupLayoutListener();
				if (adapter != null) {
					adapter.setFilter(viewMode);
					recyclerView.setAdapter(adapter);
				}
			}
		});

		searchField = (EditText) rootView.findViewById(R.id.query_string);
		searchIcon = (ImageButton) rootView.findViewById(R.id.search_icon);
		closeIcon = (ImageButton) rootView.findViewById(R.id.close_icon);

		// The search icon starts hidden, and only the close icon's handler makes it visible again.
		searchIcon.setVisibility(View.INVISIBLE);
		searchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				searchField.setEnabled(true);

				searchIcon.setVisibility(View.INVISIBLE);

				closeIcon.setVisibility(View.VISIBLE);
				searchField.setVisibility(View.VISIBLE);

				searchField.setBackgroundColor(Color.WHITE);
				searchField.setShowSoftInputOnFocus(true);
				searchField.requestFocus();
			}
		});

		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				clearSearch();
				closeIcon.setVisibility(View.INVISIBLE);

				searchIcon.setVisibility(View.VISIBLE);
			}
		});

		// Scans only when the text has at least 3 characters, using the lowercased term. The first
		// row j whose entry in searchTexts contains the term is scrolled to and highlighted. Row 0
		// is never scrolled to or highlighted because of the j > 0 checks. Nothing is scanned
		// while searchTexts is null.
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String searchTerm = searchField.getText().toString();
				searchTerm = searchTerm.toLowerCase();
				//if there is a search term
				if (s.length() > 2) {
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							if (searchTexts != null) {
								cursor.moveToFirst();
								int j = 0;
								while (!cursor.isAfterLast()) {
									if (searchTexts.get(j).contains(searchTerm)) {
										adapter.resetSecondarySelections(adapter.getItemCount());
										if (viewMode.equals("list")) {
											if (linearLayoutManager != null && j > 0) {
												linearLayoutManager.smoothScrollToPosition(recyclerView, null, j);
												adapter.setSecondarySelected(j);
											}
										} else if (viewMode.equals("grid")) {
											if (gridLayoutManager != null && j > 0) {
												gridLayoutManager.smoothScrollToPosition(recyclerView, null, j);
												adapter.setSecondarySelected(j);
											}
										}
										// Jumps to the last row, so the following moveToNext
										// passes the end and the loop stops after the first match.
										cursor.moveToLast();
									}
									j++;
									cursor.moveToNext();
								}
							}
						}
					}

				}

				// A trailing newline, as typed from the keyboard's enter key, closes the search
				// field.
				if (s.length() > 0) {
					CharSequence lastChar = s.subSequence(s.length() - 1, s.length());
					String lastCharText = lastChar.toString();
					if (lastCharText.equalsIgnoreCase("\n")) {
						clearSearch();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});


		// Opens a content picker for images. The result comes back to onActivityResult under the
		// same request code.
		backdropView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, 40);
			}
		});
		// Removing the stored image makes refreshHeader fall back to random album art again.
		backdropView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				preferenceHelper.removePreference(getContext(), playlistName);
				refreshHeader();


				return true;
			}
		});

		refreshHeader();
		setHasOptionsMenu(true);
		registerForContextMenu(recyclerView);

		// The ad is requested only when the banner exists in this layout and is not GONE.
		AdView mAdView = getView().findViewById(R.id.advert_view);
		if (mAdView != null) {
			if (mAdView.getVisibility() != View.GONE) {

				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			}
		}
	}

	/**
	 * Walks rows from last to first and gives the checked rows sort values -1, -2 and so on. With
	 * rows 1, 4 and 6 checked out of 8, row 6 gets -1, row 4 gets -2 and row 1 gets -3, so they lead
	 * in their order; the playlist is then renumbered from 0. The sort is written for playlistId.
	 */
	public void moveCheckedTracks(Long playlistIdDest) {
		ArrayList<Boolean> positionArray = adapter.getSelections();
		Cursor cursor = (Cursor) adapter.getCursor();
		long audioTrackFileIdSelect;
		if (cursor != null) {
			// When the row count and the number of tick flags differ, nothing is changed and no
			// requery happens.
			if (cursor.getCount() == positionArray.size()) {
				int destinationPosition = cursor.getCount() - 1;
				cursor.moveToLast();
				int newSort = -1;
				while (!cursor.isBeforeFirst()) {
					if (positionArray.get(destinationPosition)) {
						cursor.moveToPosition(destinationPosition);
						audioTrackFileIdSelect = cursor.getLong(cursor.getColumnIndex(databaseHelper.fileIdAlias));
						// The entry is identified by its file id and the current playlist's id.
						databaseHelper.updateEntrySort(getActivity(), audioTrackFileIdSelect, playlistId, newSort);
						newSort--;

					}
					destinationPosition--;
					cursor.moveToPrevious();
				}
				// Renumbering follows the negative sort values, so the ticked rows come first in
				// the playlist.
				databaseHelper.renumberPlaylistEntries(getActivity(), playlistId);
				adapter.setAllSelected(false);
				viewModel.updateQuery(playlistId, contentUri, columns, selection, sortColumns, sortOrder);
			}
		}
	}

	/**
	 * When the background flag is set, the stored colour string is parsed as a long and cast to
	 * int. For example, "4294901760" becomes -65536, which is opaque red. A parse failure leaves
	 * 0, which is a fully transparent colour. Otherwise the shadow_left drawable is looked up by
	 * name and set on the main layout.
	 */
	public void applyBackground() {
		//SELECTABLE BACKGROUNDS
		CoordinatorLayout detailContainer = null;
		// detailContainer exists only in layouts that have a detail pane.
		if (getActivity().findViewById(R.id.detailContainer) != null) {
			detailContainer = (CoordinatorLayout) getActivity().findViewById(R.id.detailContainer);
		}
		CoordinatorLayout mainContainer = (CoordinatorLayout) rootView.findViewById(R.id.mainlayout);
		IndexFastScrollRecyclerView recycler = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);

		if (prefs.getBoolean(this.context.getString(R.string.background_new_selected), false)) {
			String thisColour = prefs.getString(this.context.getString(R.string.new_background_selected), this.context.getString(R.string.background_colour_default));
			long thisColourLong = 0;
			try {
				thisColourLong = Long.parseLong(thisColour);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			int newColorInt = (int) thisColourLong;
			if (mainContainer != null) {
				if (detailContainer != null) {
					detailContainer.setBackgroundColor(newColorInt);
				}
				mainContainer.setBackgroundColor(newColorInt);
				recycler.setBackgroundColor(newColorInt);
			}
		} else {
			int resId = getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
			if (mainContainer != null) {
				mainContainer.setBackgroundResource(resId);
			}
		}
	}

	/**
	 * Implemented by the host activity and called at the end of every setupAdapter.
	 */
	public interface Callbacks {
		void onPlaylistReady();
	}

	/**
	 * Inflated from the activity's inflater, and shown when the recycler's context menu opens.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.poweramp_playlist_details_context_menu, menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The factory gets the query parts that onCreate built, so the ViewModel and its cursor
		// survive recreation of this fragment's view.
		viewModel = ViewModelProviders.of(this, new CursorQueryFactory(getActivity().getApplication(), defaultId, contentUri, columns, selection, sortColumns, sortOrder)).get(CursorQueryViewModel.class);
		// Observing with the view's lifecycle stops delivery once the view is destroyed, while the
		// ViewModel keeps the cursor.
		viewModel.getCursorLiveData().observe(getViewLifecycleOwner(), cursorObserver);

		// This first query starts the load that reaches cursorObserver.
		viewModel.updateQuery(playlistId, contentUri, columns, selection, sortColumns, sortOrder);

		//SELECTABLE BACKGROUNDS
		boolean isBackgroundSet;
		// Reads the key from the main preferences file, defaulting to true.
		// applyBackground then checks the main preferences file.
		isBackgroundSet = getContext().getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE).getBoolean(getString(R.string.background_new_selected), true);
		if (isBackgroundSet) {
			applyBackground();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The picked uri is resolved to a file path and stored as the image preference for this
		// playlist. refreshHeader then parses that path as a Uri.
		if (requestCode == 40 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			String path = FilePathResolver.getPath(getContext(), uri);
			if (playlistName != null) {
				preferenceHelper.savePreference(getContext(), path, playlistName);
			}
			refreshHeader();
		}
	}


	/**
	 * Not called by the adapter, because the adapters are given dragStartListener instead.
	 */
	@Override
	public void bindViewHolder(RecyclerView.ViewHolder holder) {

	}

	/*
 * AsyncTask that performs querying of the database and re-assembles the tracklist, in the
 * order the user has specified.
 */
	public class LoadResult {

		public Context context;
		public String title;
		public String album;
	}

	/**
	 * Runs on a background thread and reads selectedIds and playlistId from the fragment. The
	 * first loop removes the entry for each id, and the second re-adds the ids in list order with
	 * sort index i. For example, [7,3,9] is removed, then added back as 7 at 0, 3 at 1 and 9 at 2.
	 */
	private class LoadTracksTask extends AsyncTask<Object,Void,LoadResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected LoadResult doInBackground(Object... params) {
			String entryId = null;
			long audioId;



			LoadResult result = new LoadResult();
			result.context = context;

			result.title = null;
			result.album = null;
			int positions = selectedIds.size();
			for (int i = 0; i < positions; i++) {
				audioId = 0;
				try {
					// An id that does not parse is looked up as 0.
					audioId = Long.parseLong(selectedIds.get(i));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					entryId = databaseHelper.getEntryId(context, playlistId, audioId);
				} catch (Exception e) {
					e.printStackTrace();
					entryId = null;
				}
				if (entryId != null) {
					databaseHelper.removePlaylistEntry(context, playlistId, entryId);
				}
			}

			for (int i = 0; i < positions; i++) {
				String id = selectedIds.get(i);
				if (id != null) {
					databaseHelper.addPlaylistEntry(result.context, id, playlistId, i);

				}

			}
			return result;

		}

		@Override
		protected void onPostExecute(LoadResult result) {
			super.onPostExecute(result);
		}
	}
}
