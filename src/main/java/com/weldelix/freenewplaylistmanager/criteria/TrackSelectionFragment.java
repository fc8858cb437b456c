/*
 * Shows a list of tracks handed in through the fragment arguments, lets the user tick them, and
 * sends the ticked ones to a playlist picker or a tag editor. onCreate loads the preferences and
 * onCreateView inflates rootView. onViewCreated then wires the query label, the layout buttons and
 * the select-all box, and onActivityCreated reads the "array_list" ids and builds the adapter with
 * every row ticked. audioIds lines up one to one with the adapter's positions, so collectSelected
 * copies ticked ids into selectedAudioIds by position before any dialog opens. Switching between
 * list and grid swaps the layout manager and re-runs a one-shot layout listener that recomputes
 * columns and spacing.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.dialogs.Id3TagEditorFragment;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.libraries.ItemSpacingDecoration;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.indexfastscrollrecycler.IndexFastScrollRecyclerView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Random;

public class TrackSelectionFragment extends Fragment
{
    /**
     * Used only to read and store the tracks layout mode through getTracksLayout and
     * setTracksLayout.
     */
    SelectionPreferenceActivity selectionPreferences = new SelectionPreferenceActivity();
    /**
     * Supplies the playlist format lookup for the add-to-playlist menu and the album art URI for
     * the backdrop.
     */
    PlaylistManager mediaHelper = new PlaylistManager();
    private MediaStoreQueries fileHelper = new MediaStoreQueries();
    // The rows are Poweramp file ids; the backdrop and the tag editor read the media store, by its ids
    private final PowerampLibraryHelper powerampHelper = new PowerampLibraryHelper();
    private Context context;
    private SharedPreferences preferences;
    private View rootView;
    private IndexFastScrollRecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private PlaylistTrackAdapter adapter;
    private ProgressBar progressBar;
    private ImageButton gridButton;
    private ImageButton listButton;

    private EditText queryEdit;
    /**
     * "grid" selects the grid manager; every other value is handled as a list. It must be set
     * before updateLayoutManager or setupLayoutListener runs, because both call equals on it.
     */
    private String layoutMode;
    /**
     * Span count from the last layout pass; the list layout always sets 1.
     */
    private int columnCount = 1;

    private boolean hasLoadedAdapter = false;
    /**
     * Replaced in onActivityCreated by the "array_list" argument. Index i here is adapter position
     * i, which collectSelected and loadBackdrop rely on.
     */
    ArrayList<String> audioIds = new ArrayList<>();
    /**
     * Reused buffer: collectSelected clears and refills it on each call, and the dialogs receive
     * this list.
     */
    private ArrayList<String> selectedAudioIds = new ArrayList<>();

    private CheckBox selectAllCheckBox;

    /**
     * The decoration currently added to the list, kept so the next layout pass can remove it
     * before adding a new one and spacing does not stack.
     */
    private ItemSpacingDecoration itemDecoration;

    private PlaylistTrackAdapter.OnTrackActionListener adapterListener;


    /**
     * Needs getView() to be non-null, so it only works once the view exists. Duration 0 is
     * Snackbar.LENGTH_LONG.
     */
    private void showSnackbar(String string)
    {
        Snackbar.make(getView(), string, 0).show();
    }


    /**
     * Scales by the screen density, e.g. 15 dp at density 2.0 gives 30 px, rounded to the nearest
     * int.
     */
    private int dpToPx(int dp)
    {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }


    /**
     * The editor receives only the ticked tracks. The selection is
     * cleared and select-all unticked before it opens.
     */
    private void showMp3Dialog()
    {
        // Must run before the selection is reset below, or selectedAudioIds would come out empty.
        collectSelected();
        adapter.resetSelection(adapter.getItemCount());
        adapter.notifyDataSetChanged();
        selectAllCheckBox.setChecked(false);
        Bundle bundle = new Bundle();
        // The ticked ids go through powerampHelper.resolveTrackIdsFromPaths before they reach the
        // editor.
        bundle.putStringArrayList("audioIds", powerampHelper.resolveTrackIdsFromPaths(getContext(), selectedAudioIds));
        Id3TagEditorFragment diag = new Id3TagEditorFragment();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag("mp3Diag");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // A dialog already shown under the "mp3Diag" tag is removed in its own committed
        // transaction, so the new one does not sit on top of it.
        if (prev != null)
        {
            ft.remove(prev);
            ft.addToBackStack(null);
            ft.commit();
        }

        diag.setArguments(bundle);
        diag.show(fragmentManager, "mp3Diag");
    }


    /**
     * A null uri does nothing and leaves the current image in place. If loading fails, Glide puts
     * the space drawable into the same view; either way the image is center-cropped.
     */
    private void loadImage(ImageView imageView, Uri uri)
    {
        if (uri != null)
        {
            Glide.with(this)
                    .load(uri.toString())
                    .error(Glide.with(imageView)
                            .load(R.drawable.space))
                    .apply(RequestOptions.centerCropTransform())
                    .into(imageView);

        }
    }


    /**
     * Picks one of the tracks at random and shows its album art and album name. With no tracks,
     * albumId stays 0 and the name text is not changed. The index is drawn from the size of
     * audioIds but read from the resolved list, so the two are expected to have the same length.
     */
    private void loadBackdrop()
    {
        final ImageView imageView = rootView.findViewById(R.id.backdrop);
        TextView albumName = rootView.findViewById(R.id.AlbumName);
        albumName.setSelected(true);
        Random ran = new Random();
        int size;
        long albumId = 0;
        if (audioIds != null)
        {
            size = audioIds.size();
        } else
        {
            size = 0;
        }
        if (size > 0)
        {
            int index = ran.nextInt(size);
            String file = powerampHelper.resolveTrackIdsFromPaths(context, audioIds).get(index);
            albumId = fileHelper.getAlbumIdById(context, file);

            String albumN = fileHelper.getAlbumNameById(getContext(), file);
            albumName.setText(albumN);
        }

        Uri imageUri;
        imageUri = mediaHelper.getAlbumArtUri(getContext(), Long.toString(albumId));
        if (imageUri == null)
        {
            // A resource URI for the app's space drawable, so loadImage still gets a non-null uri
            // and shows the placeholder.
            String actualResourceUri = "android.resource://com.weldelix.freenewplaylistmanager/drawable/space";
            imageUri = Uri.parse(actualResourceUri);
        }
        loadImage(imageView, imageUri);

    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity)
        {
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = getContext();
        // The preferences must be loaded here because onOptionsItemSelected and applyBackground
        // read this field later.
        preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items that other menu owners added, so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.create_criteria_tracks_playlist, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {

        // Every later findViewById goes through rootView, so onViewCreated and onActivityCreated
        // depend on this assignment.
        rootView = inflater.inflate(R.layout.recycler_for_fragment_coord, container, false);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                // Returning false leaves the Up button to the hosting activity.
                return false;

            case R.id.add_to_playlist:
                // The ticks are gathered first and then cleared in the adapter and the select-all
                // box, so the list comes back unticked once a dialog opens.
                if (hasSelection())
                {
                    collectSelected();
                    adapter.resetSelection(adapter.getItemCount());
                    adapter.notifyDataSetChanged();
                    selectAllCheckBox.setChecked(false);

                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("audioIds", selectedAudioIds);
                    bundle.putBoolean("show_check", true);
                    // Falls back to the m3u format when no playlist format has been stored.
                    String pref = preferences.getString(getString(R.string.set_playlist_pref_key), getString(R.string.m3u));
                    String mode = mediaHelper.getPlaylistFormat(context, pref);

                    // The format picks the dialog: poweramp opens PlaylistPickerDialog, android
                    // opens PlaylistsDialog and m3u opens PlaylistPickerDialog2. For any other
                    // value no dialog opens, but the ticks have still been cleared.
                    if (mode.equals(getString(R.string.poweramp)))
                    {
                        PlaylistPickerDialog playlistPicker = new PlaylistPickerDialog();
                        FragmentManager fragmentManager = getParentFragmentManager();
                        fragmentManager.beginTransaction().commit();
                        playlistPicker.setArguments(bundle);
                        playlistPicker.show(fragmentManager, "detailDiag");
                    }

                    if (mode.equals(getString(R.string.android)))
                    {
                        bundle.putStringArrayList("audioIds", selectedAudioIds);
                        PlaylistsDialog playlistDiag = new PlaylistsDialog();
                        FragmentManager fragmentManager = getParentFragmentManager();
                        fragmentManager.beginTransaction().commit();
                        playlistDiag.setArguments(bundle);
                        playlistDiag.show(fragmentManager, "detailDiag");
                    }

                    if (mode.equals(getString(R.string.m3u)))
                    {
                        PlaylistPickerDialog2 playlistPicker = new PlaylistPickerDialog2();
                        FragmentManager fragmentManager = getParentFragmentManager();
                        fragmentManager.beginTransaction().commit();
                        playlistPicker.setArguments(bundle);
                        playlistPicker.show(fragmentManager, "detailDiag");
                    }

                } else
                {
                    showSnackbar(getContext().getString(R.string.nothing_ticked));
                }
                return true;

            case R.id.editmp3:
                if (hasSelection())
                {
                    showMp3Dialog();
                } else
                {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                return true;

            default:
                // Any other menu item unticks select-all; that clears the adapter's ticks only if
                // the box was ticked, because CompoundButton fires its listener only on a real
                // change.
                selectAllCheckBox.setChecked(false);
                break;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outData)
    {
        super.onSaveInstanceState(outData);


    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);


        // The stored layout mode must be read before updateLayoutManager below uses it.
        layoutMode = selectionPreferences.getTracksLayout(getActivity());
        recyclerView = (IndexFastScrollRecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.stopScroll();

        // The query field only shows a read-only summary here
        queryEdit = rootView.findViewById(R.id.query_string);
        queryEdit.setVisibility(View.VISIBLE);
        queryEdit.setFocusable(false);
        queryEdit.setEnabled(false);
        queryEdit.setCursorVisible(false);
        // A background colour of 0 is fully transparent.
        queryEdit.setBackgroundColor(0);


        // The progress bar and toplayout are looked up in the hosting activity, not in rootView,
        // so the activity's layout has to contain both.
        progressBar = getActivity().findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        RelativeLayout topLayout = getActivity().findViewById(R.id.toplayout);
        topLayout.setVisibility(View.GONE);


        // The listener is built before the adapter exists; onActivityCreated creates the adapter
        // before any row can be long-clicked. Single clicks are ignored and a long click toggles
        // the tick at that position.
        adapterListener = new PlaylistTrackAdapter.OnTrackActionListener()
        {
            @Override
            public void onItemClick(String playlist)
            {
            }

            @Override
            public void onItemLongClick(int position)
            {
                adapter.toggleSelection(position);
            }
        };

        recyclerView.setHasFixedSize(true);
        updateLayoutManager();
        recyclerView.getItemAnimator().setChangeDuration(500L);
        // Runs once the list is measured and sets the grid span count and spacing, which need the
        // measured width.
        setupLayoutListener();

        // The index bar is hidden; the settings that follow take effect only if it is shown later.
        recyclerView.setIndexBarVisibility(false);
        recyclerView.setIndexBarTransparentValue((float) 0.2);
        recyclerView.setIndexbarMargin(2);
        recyclerView.setIndexbarWidth(80);
        recyclerView.setPreviewTextColor("blue");
        recyclerView.setIndexBarTextColor("blue");

        selectAllCheckBox = rootView.findViewById(R.id.maincheckBox);
        // Ticking the box selects every row and unticking clears them all. The refresh is posted
        // to the list so it runs after this callback returns. onActivityCreated ticks every row
        // without ticking this box, so the box starts unticked.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The adapter is still null until onActivityCreated, and toggles made before then
                // are ignored.
                if (adapter != null)
                {
                    adapter.selectAll(isChecked);
                    recyclerView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        listButton = rootView.findViewById(R.id.menu_list);
        // Stores the list mode, unticks select-all, installs a new LinearLayoutManager and
        // registers a fresh layout listener so that columns and spacing are recomputed for one
        // column.
        listButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                layoutMode = "list";
                selectionPreferences.setTracksLayout(getActivity(), layoutMode);
                selectAllCheckBox.setChecked(false);
                updateLayoutManager();

                recyclerView.getItemAnimator().setChangeDuration(500);
                setupLayoutListener();

                if (hasLoadedAdapter)
                {
                    recyclerView.setAdapter(adapter);
                }
                if (adapter != null)
                {
                    adapter.setLayoutMode(layoutMode);
                }
            }
        });

        gridButton = rootView.findViewById(R.id.menu_grid);
        // The grid counterpart of the list button: the new GridLayoutManager starts with one span
        // until the layout listener sets the real column count.
        gridButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                layoutMode = "grid";

                selectionPreferences.setTracksLayout(getActivity(), layoutMode);
                selectAllCheckBox.setChecked(false);
                updateLayoutManager();
                recyclerView.getItemAnimator().setChangeDuration(500);
                setupLayoutListener();

                if (hasLoadedAdapter)
                {
                    recyclerView.setAdapter(adapter);
                }
                if (adapter != null)
                {
                    adapter.setLayoutMode(layoutMode);
                }

            }
        });
        // Without this call onCreateOptionsMenu is never invoked for the fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

    }


    /**
     * Copies the ids of ticked rows into selectedAudioIds in row order, e.g. audioIds [a, b, c]
     * with rows 0 and 2 ticked gives [a, c]. The do-while always runs its first pass; callers
     * invoke this only after hasSelection returned true, so row 0 exists.
     */
    public void collectSelected()
    {
        selectedAudioIds.clear();
        int size = audioIds.size();
        int i = 0;
        do
        {
            if (adapter.isSelected(i))
            {
                String mediaStoreId = audioIds.get(i);
                selectedAudioIds.add(mediaStoreId);

            }
        } while (++i < size);
    }

    /**
     * True when at least one tick is set in the adapter's selection list; false while there is no
     * adapter.
     */
    public boolean hasSelection()
    {
        if (adapter != null)
        {
            return adapter.getSelectedItems().contains(true);
        }
        return false;
    }


    /**
     * The listener removes itself on its first callback when the fragment has an activity;
     * otherwise it returns and stays registered for the next layout pass.
     */
    public void setupLayoutListener()
    {
        // Recompute the column count and spacing once the list has been measured
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (getActivity() != null)
                {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else
                {
                    return;
                }

                int width;
                // The previous decoration is removed so that spacing is not applied twice after a
                // layout switch.
                if (recyclerView.getItemDecorationCount() != 0)
                {
                    recyclerView.invalidateItemDecorations();
                    recyclerView.removeItemDecoration(itemDecoration);
                }

                width = recyclerView.getMeasuredWidth();
                float itemWidth = 0;
                try
                {
                    // If the dimension is missing, itemWidth stays 0 and the column count becomes
                    // width / 15.
                    itemWidth = TrackSelectionFragment.this.getContext().getResources().getDimension(R.dimen.album_cover_double_width_small);
                } catch (Resources.NotFoundException e)
                {
                    e.printStackTrace();
                }

                if (layoutMode.equals("grid"))
                {
                    try
                    {
                        // Float division then floor, e.g. width 1080 px and itemWidth 240 px give
                        // 1080 / 255 = 4.23, so 4 columns. The 15 is raw pixels, not dp. A zero
                        // width gives 0, which is raised to 1.
                        columnCount = (int) Math.floor(width / (itemWidth + 15));
                        if (columnCount <= 0)
                        {
                            columnCount = 1;
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        columnCount = 1;
                    }

                    gridLayoutManager.setSpanCount(columnCount);
                    gridLayoutManager.requestLayout();
                } else
                {
                    columnCount = 1;
                    linearLayoutManager.requestLayout();
                    recyclerView.stopScroll();
                }
                // Spacing is 15 dp converted to pixels, sized for the column count just computed.
                itemDecoration = new ItemSpacingDecoration(columnCount, dpToPx(15), true);
                recyclerView.addItemDecoration(itemDecoration);
            }
        });
    }

    /**
     * Creates a new manager on each call. The grid starts with one span until setupLayoutListener
     * sets the real count, so this must run before that listener fires.
     */
    public void updateLayoutManager()
    {
        if (layoutMode.equals("grid"))
        {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else
        {
            linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        String button = "";
        Bundle args = getArguments();
        if (args != null)
        {
            // A Bundle that lacks "array_list" yields null here, and the size() call below needs a
            // non-null list.
            audioIds = args.getStringArrayList("array_list");
            button = args.getString("button");
            loadBackdrop();
        }

        // For example, button "Rock" with 12 ids gives "Rock : 12 " followed by the Tracks string.
        // Without arguments the label is empty and the count is 0.
        String button_name = (button + " : " + audioIds.size() + " " + getString(R.string.Tracks));
        queryEdit.setText(button_name);
        adapter = new PlaylistTrackAdapter(getActivity(), audioIds, adapterListener);
        recyclerView.setAdapter(adapter);
        adapter.setLayoutMode(layoutMode);
        // Select all tracks by default
        adapter.resetSelection(adapter.getItemCount());
        adapter.selectAll(true);

        SharedPreferences preferences = getContext().getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);

        // This check defaults to true, but applyBackground reads the same key again with a default
        // of false.
        final boolean isnewBackground = preferences.getBoolean(getString(R.string.background_new_selected), true);
        if (isnewBackground)
        {
            applyBackground();
        }

    }


    // Set the background.
    public void applyBackground()
    {
        // With the new-background flag set, the stored colour string is parsed as a long and cast
        // to int as an ARGB value. For example, "4294901760" (0xFFFF0000) becomes -65536, opaque
        // red. A parse failure leaves 0, which is transparent. Otherwise the "shadow_left"
        // drawable is looked up by name; getIdentifier returns 0 when it is absent, and
        // setBackgroundResource(0) removes the background.
        final CoordinatorLayout mLayout = rootView.findViewById(R.id.mainlayout);

        if (preferences.getBoolean(context.getString(R.string.background_new_selected), false))
        {
            long l = 0;
            String lSt = preferences.getString(context.getString(R.string.new_background_selected), context.getString(R.string.background_colour_default));
            try
            {
                l = Long.parseLong(lSt);
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            int background = (int) l;
            if (mLayout != null)
            {
                mLayout.setBackgroundColor(background);
            }
        } else
        {
            int resId = getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (mLayout != null)
            {
                mLayout.setBackgroundResource(resId);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

}
