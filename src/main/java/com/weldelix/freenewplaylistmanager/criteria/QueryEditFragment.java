/*
 * Lets the user build a list of audio filter criteria, show them in a list, save, load and delete
 * them as query files, and run them against the MediaStore audio collection to make a playlist.
 * Each criterion comes from the column, operator and AND/OR spinners plus the free-text field, and
 * is stored as a SongData entry in criteria, which is the same list the RecyclerView adapter
 * shows. Chosen sort columns build up in sortText as "upper(col), " entries, and buildQueryCursor
 * trims them into the ORDER BY. Create leads through buildQueryCursor, runQuery and
 * readMatchingIds, which fill matchingIds and pass them to the host activity through
 * PlaylistRequestListener; the background path first asks for a playlist name. Loading a saved
 * query goes through SingleChoiceDialog, which returns the chosen index to onActivityResult.
 */
package com.weldelix.freenewplaylistmanager.criteria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SongData;
import com.weldelix.freenewplaylistmanager.dialogs.SingleChoiceDialog;
import com.weldelix.freenewplaylistmanager.methods.MediaUris;
import com.weldelix.freenewplaylistmanager.methods.PlaylistHelper;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/** This Fragment builds, saves, loads and deletes selection criteria and runs them to create playlists. */
public class QueryEditFragment extends Fragment implements AdapterView.OnItemClickListener
{
  /**
   * Provides the audio content Uri that every query in this fragment runs against (see
   * defaultUri).
   */
  private final MediaUris mediaUris = new MediaUris();

  private Context context;
  /**
   * Folder that saved query files are written to; set in onViewCreated from get_Default_Path with
   * the "query" key.
   */
  private File queryFolder;
  private static final get_Default_Path defaultPathHelper = new get_Default_Path();

  private ProgressBar progressBar;

  /**
   * Projection taken from PlaylistHelper in onCreate and passed unchanged to every resolver query.
   */
  private String[] columnNames;
  /**
   * Rebuilt from sortText by buildQueryCursor on each run, so values set elsewhere do not last.
   */
  private String orderByClause;

  private Uri defaultUri;

  private RecyclerView criteriaList;
  private QueryEditAdapter criteriaAdapter;
  private QueryEditAdapter.QueryEditListener removeListener;
  private GridLayoutManager layoutManager;

  /**
   * One SongData per criterion, in the order added; the adapter is given this same list, so
   * in-place changes show after notifyDataSetChanged.
   */
  private ArrayList<SongData> criteria;
  /**
   * Entries read back from a loaded query file; the last one supplies the genre used to preselect
   * the playlist spinner.
   */
  private ArrayList<SongData> lastCriteria;

  private Spinner playlistSpinner;
  private Spinner sortSpinner;
  private Spinner criteriaSpinner;
  private Spinner operatorSpinner;
  private Spinner andOrSpinner;

  private TextView sortText;
  private TextView playlistLabel;

  private ArrayAdapter<String> sortAdapter;

  private EditText freeText;
  private EditText queryNameField;

  /**
   * Runs the resolver query and proposes a free playlist name for the background path.
   */
  private PlaylistManager queryBuilder = new PlaylistManager();
  /**
   * Host activity, cast in onAttach and cleared in onDetach; runQuery reports matching ids to it.
   */
  private PlaylistRequestListener listener;
  private PlaylistHelper playlistHelper = new PlaylistHelper();

  private SongData currentCriteria = new SongData();

  /**
   * Names shown in the file chooser; the index the chooser returns is looked up in this list, so
   * it must hold the same entries until onActivityResult reads it.
   */
  private ArrayList<String> fileList = new ArrayList<>();
  ArrayAdapter<String> playlistAdapter = null;
  /**
   * Request code given to the chooser so that onActivityResult can tell its result apart.
   */
  private int fileRequestCode = 1111;

  private View rootView;

  /**
   * Set from the name dialog on the background path and passed to the listener with the ids.
   */
  private String playlistName;
  private String[] selectionArgs = null;
  private String selectionClause = null;

  /**
   * Extras key under which the chooser returns the index of the chosen file.
   */
  private static String selectedKey = "Selected";

  private SharedPreferences preferences;

  /**
   * Media ids found by the last run; Create clears it and readMatchingIds appends to it.
   */
  private ArrayList<String> matchingIds = new ArrayList<>();
  private final ArrayList<String> checkedIds = new ArrayList<>();
  private Long lastIdValue = 99L;

  /**
   * Value of the background checkbox in the Create dialog, forwarded to the listener.
   */
  private boolean runInBackground = false;


  /**
   * The host activity must implement this: it receives the matching ids, the playlist name and the
   * background flag.
   */
  public interface PlaylistRequestListener {
    void onPlaylistRequested(ArrayList criteria, String playlistName, boolean runInBackground);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The activity is kept as context and cast to FragmentActivity for the projection lookup.
    context = getActivity();

    columnNames = playlistHelper.getProjection((FragmentActivity) context);
    orderByClause = null;
    selectionArgs = null;

    defaultUri = mediaUris.audioMediaUri();

    // Preferences file named by a string resource; read for colours and the default playlist name.
    preferences = getContext().getSharedPreferences(
            getContext().getString(R.string.preferences), Context.MODE_PRIVATE);

  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.queryedit, container, false);

    return rootView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // Clears the activity title while the editor is shown.
    getActivity().setTitle("");

    // The progress bar is looked up in the activity layout, not in this fragment's view.
    progressBar = getActivity().findViewById(R.id.progressBar);
    progressBar.setVisibility(View.INVISIBLE);

    criteriaList = view.findViewById(R.id.recycler_view);

    // Both lists are recreated whenever the view is created, so criteria do not survive a view
    // rebuild.
    criteria = new ArrayList<SongData>();
    lastCriteria = new ArrayList<SongData>();

    freeText = view.findViewById(R.id.freetext);

    queryNameField = view.findViewById(R.id.queryname);

    queryFolder = defaultPathHelper.getDefaultPath(context, "query");

    playlistLabel = view.findViewById(R.id.playlist_label);
    playlistSpinner = view.findViewById(R.id.playlist_name);

    // If the playlist spinner fails to fill, the trace is printed and the rest of the setup still
    // runs.
    try
    {
      selectionClause = null;
      selectionArgs = null;
      refreshPlaylistSpinner();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // versions above Android Q use a separate criteria list

    String[] criteriaNames;

    // Only releases newer than Q use the criteria_spinner_Q array; Q itself and older use
    // criteria_spinner.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
    {
      criteriaNames = getResources().getStringArray(R.array.criteria_spinner_Q);
    }
    else
    {
      criteriaNames = getResources().getStringArray(R.array.criteria_spinner);
    }

    ArrayAdapter<String> criteriaSpinnerAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, criteriaNames);

    criteriaSpinner = view.findViewById(R.id.criteria);
    try
    {
      criteriaSpinner.setAdapter(criteriaSpinnerAdapter);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }


    ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item,
            getResources().getStringArray(R.array.operators_strings));

    operatorSpinner = view.findViewById(R.id.operator);
    try
    {
      operatorSpinner.setAdapter(operatorAdapter);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    sortAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item,
            getResources().getStringArray(R.array.sort_spinner));

    sortSpinner = view.findViewById(R.id.sort);
    try
    {
      sortSpinner.setAdapter(sortAdapter);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    ArrayAdapter<String> andOrAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item,
            getResources().getStringArray(R.array.andor));

    andOrSpinner = view.findViewById(R.id.landor);
    try
    {
      andOrSpinner.setAdapter(andOrAdapter);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    criteriaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Duration, track number and year switch the field to a numeric keyboard with a matching
        // prompt; everything else uses text input. selectAll lets typing replace the prompt, and
        // the Add button rejects a prompt left unchanged.
        if (criteriaSpinner.getSelectedItem().toString().equals(context.getString(R.string.Duration)))
        {
          freeText.setText(context.getString(R.string.duration_search_string));
          freeText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if (criteriaSpinner.getSelectedItem().toString().equals(context.getString(R.string.Track_Number)) ||
                criteriaSpinner.getSelectedItem().toString().equals(context.getString(R.string.Year)))
        {
          freeText.setText(context.getString(R.string.trackno_search_string));
          freeText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else
        {
          freeText.setInputType(InputType.TYPE_CLASS_TEXT);
          freeText.setText(context.getString(R.string.enter_search_string));

        }

        freeText.selectAll();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {

      }
    });

    sortText = view.findViewById(R.id.sort_text);

    sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Maps the chosen sort label to a column and appends "upper(col), " unless the text
        // already contains that column. For example, choosing columns a then b gives "upper(a),
        // upper(b), ". Choosing no_sort clears all entries.
        String sortCol = playlistHelper.sortColumn(context, sortSpinner.getSelectedItem().toString());

        if (sortSpinner.getSelectedItem().toString().equals(context.getString(R.string.no_sort)))
          sortText.setText("");
        else
        {
          if (!(sortText.getText().toString().contains(sortCol)))
          {
            sortText.append("upper(" + sortCol + "), ");
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {

      }

    });

    ImageButton listFilesButton = view.findViewById(R.id.listfiles);

    // display list of saved query files to load
    listFilesButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Only files from listPlaylistFiles with the android prefix are offered; when there are
        // none, a message is shown instead of the dialog.
        fileList = playlistHelper.listPlaylistFiles(context, context.getString(R.string.android));

        if (fileList.size() > 0)
        {
          FragmentManager fm = getActivity().getSupportFragmentManager();

          SingleChoiceDialog scd = new SingleChoiceDialog();
          Bundle sendBundle = new Bundle();
          sendBundle.putStringArrayList("items", fileList);
          // The chooser opens with the first file preselected, and its result comes back to
          // onActivityResult through the target fragment and fileRequestCode.
          sendBundle.putInt("selected", 0);
          sendBundle.putString("ip", null);
          scd.setArguments(sendBundle);

          scd.setTargetFragment(QueryEditFragment.this, fileRequestCode);
          scd.show(fm, "showsql");
        }
        else
        {
          showMessage(context.getString(R.string.nothing_found));
        }
      }
    });

    // add a criterion from the free text input

    ImageButton addButton = view.findViewById(R.id.add);

    addButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Rejects an empty field and each of the three prompt strings, so a prompt is never stored
        // as a match value.
        if (freeText.getText().toString().length() == 0 ||
              freeText.getText().toString().equals(context.getString(R.string.enter_search_string)) ||
              freeText.getText().toString().equals(context.getString(R.string.duration_search_string)) ||
              freeText.getText().toString().equals(context.getString(R.string.trackno_search_string)))
        {
          showMessage(getString(R.string.invalid));
          freeText.requestFocus();
        }
        else
        {
          addCriteria();
          freeText.setText("");
        }

      }
    });

    // cancel (exit from QueryEdit Fragment)

    Button cancelButton = view.findViewById(R.id.cancel);

    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Cancel removes this fragment and rebuilds the activity's options menu.
        getParentFragmentManager().beginTransaction().remove(QueryEditFragment.this).commit();
        getActivity().invalidateOptionsMenu();
      }
    });

    // create - dialog

    Button createButton = view.findViewById(R.id.create);

    createButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Each create request starts with no matching ids and no stored selection clause.
        matchingIds.clear();
        selectionClause = null;

        // A confirm dialog whose checkbox picks the path: background asks for a name first, while
        // foreground runs the query at once.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.create_playlist));

        final CheckBox background_check = dialog.findViewById(R.id.background_processing);
        background_check.setVisibility(View.VISIBLE);
        TextView commentText = dialog.findViewById(R.id.commentText);
        commentText.setText(getString(R.string.continue_processing));
        Button del = dialog.findViewById(R.id.okbutton);

        del.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // With no criteria only a message is shown; the dialog is dismissed on both branches.
            if (criteria.size() >0)
            {
              runInBackground = background_check.isChecked();
              if (runInBackground)
              {
                // The saved name preference, or the template when unset, becomes the base name
                // that showPlaylistNameDialog makes unique.
                String defaultPlaylistName = preferences.getString(getString(R.string.qPlaylist_name),
                        getString(R.string.new_playlist_name_qtemplate));
                showPlaylistNameDialog(defaultPlaylistName);
              }
              else
              {
                // The foreground run is synchronous inside this click handler, with the progress
                // bar shown around it.
                progressBar.setVisibility(View.VISIBLE);
                Cursor queryCursor = buildQueryCursor();
                runQuery(queryCursor);
                progressBar.setVisibility(View.INVISIBLE);
              }
            }
            else
            {
              showMessage(context.getString(R.string.add_rule));
            }
            dialog.dismiss();
          }
        });

        Button cancel = dialog.findViewById(R.id.cancelbutton);
        cancel.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            dialog.dismiss();
          }
        });

        dialog.show();


      }
    });

    // clear template

    Button clearButton = view.findViewById(R.id.clear);
    clearButton.setOnClickListener(
            new View.OnClickListener()
            {
              @Override
              public void onClick(View view)
              {
                clearQuery();
              }
            });


                // save query

    Button saveButton = view.findViewById(R.id.save);

    saveButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {

        String qName = queryNameField.getText().toString();
        String sort = sortText.getText().toString();

        // Stays null when the playlist spinner has no selection, and is then written as null.
        String genreName = null;

        if (playlistSpinner.getSelectedItem() != null)
          genreName = playlistSpinner.getSelectedItem().toString();

        // Saving needs both a query name and at least one criterion. Write failures are logged
        // and reported to the user.
        if (qName.length() > 0)
          try
          {
            if (criteria.size() > 0)
            {
              String dialogName;

              // writePlaylist gets the sort text as it stands, trailing ", " included, and returns
              // the message to show.
              dialogName = playlistHelper.writePlaylist(context, qName, queryFolder, criteria, sort,
                    genreName, getString(R.string.android));

              showMessage(dialogName);

            }
            else
            {
              showMessage(context.getString(R.string.add_rule));
            }

          } catch (IOException e)
          {
            e.printStackTrace();
            showMessage(e.toString());
          }
        else
        {
          showMessage(context.getString(R.string.sqlfilename));
          queryNameField.requestFocus();
        }

      }
    });


    // delete query

    Button deleteButton = view.findViewById(R.id.btn_delete);

    deleteButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Deletion happens only after confirmation, and only when a query name is entered.
        confirmDeleteQuery();
      } // end onClick

    });

    // setup RecyclerView
    criteriaList.setAdapter(criteriaAdapter);
    // A one-column grid gives a plain vertical list of criteria.
    layoutManager = new GridLayoutManager(getActivity(), 1);
    criteriaList.setLayoutManager(layoutManager);
    criteriaList.setHasFixedSize(true);
    criteriaList.requestLayout();

    // Removes the criterion at the tapped position and resets the stored where clause so it is
    // rebuilt on the next run.
    removeListener = new QueryEditAdapter.QueryEditListener()
    {
      @Override
      public void onDeleteClick(int position)
      {
        criteria.remove(position);
        selectionClause = null;
        criteriaAdapter.notifyDataSetChanged();
      }
    };

    // Colours are stored as decimal strings; Integer.parseInt throws NumberFormatException if a
    // stored value is not an integer.
    if (preferences.getBoolean(getString(R.string.background_new_selected), true))
    {
      String new_sel_s = context.getString(R.string.new_background_selected);
      String new_bg_sel = context.getString(R.string.background_colour_default);
      String text = context.getString(R.string.TextViewMedium);
      String default_text = context.getString(R.string.text_colour_default);

      int new_sel = Integer.parseInt(preferences.getString(new_sel_s, new_bg_sel));

      queryNameField.setBackgroundColor(new_sel);
      queryNameField.setTextColor(Integer.parseInt(
              preferences.getString(text, default_text)));

      sortText.setBackgroundColor(new_sel);
      sortText.setTextColor(Integer.parseInt(
              preferences.getString(text, default_text)));

      freeText.setBackgroundColor(new_sel);
      freeText.setTextColor(Integer.parseInt(
              preferences.getString(text, default_text)));

      criteriaList.setBackgroundColor(new_sel);

    }  // end if background_selected

  }


  /**
   * Rebuilds the adapter from getPlaylistNames; onActivityResult uses playlistAdapter to find the
   * saved genre's position.
   */
  private void refreshPlaylistSpinner()
  {
    ArrayList<String> playlists = playlistHelper.getPlaylistNames(context);

    // With no playlists the spinner and its label are hidden, but an empty adapter is still set.
    // They show again once playlists exist (Clear refreshes the list).
    if (playlists.size() == 0)
    {
      playlistSpinner.setVisibility(View.INVISIBLE);
      playlistLabel.setVisibility(View.INVISIBLE);
    } else
    {
      playlistSpinner.setVisibility(View.VISIBLE);
      playlistLabel.setVisibility(View.VISIBLE);
    }
    playlistAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, playlists);
    playlistSpinner.setAdapter(playlistAdapter);

  }


  /**
   * Casting to PlaylistRequestListener throws ClassCastException if the activity does not
   * implement it.
   */
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    if (context instanceof Activity)
    {
      Activity activity = (Activity) context;
      listener = (PlaylistRequestListener) activity;
    }

  }


  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Drops the listener and dismisses any dialog fragment tagged "queryeditDiag" that is still
   * added.
   */
  @Override
  public void onDetach() {
    listener = null;
    super.onDetach();
    Fragment fr = getParentFragmentManager().findFragmentByTag("queryeditDiag");
    if (fr != null && fr.isAdded()) {
      ((DialogFragment)fr).dismiss();
    }
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long idl)
  {

  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Empties criteria in place so the adapter still holds the live list, then resets the name,
   * playlist spinner, stored clause and sort text.
   */
  public void clearQuery()
  {
    criteria.clear();

    queryNameField.setText("");
    refreshPlaylistSpinner();

    selectionClause = null;
    sortText.setText("");

    if (criteriaAdapter != null)
      criteriaAdapter.notifyDataSetChanged();

  }  // end clear


  // hide keyboard
  public void hideKeyboard(View view)
  {
    // Hides the soft keyboard using the window token of the given view.
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * The first criterion has no connector (null); each later one takes the current AND/OR choice.
   */
  public void addCriteria()
  {
    // the free text is bound as a selection argument, so it is kept as typed
    String matchString = freeText.getText().toString();

    // The connector spinner is shown once criteria exist, because the second criterion onward uses
    // it.
    andOrSpinner.setVisibility(View.VISIBLE);

    String tag = criteriaSpinner.getSelectedItem().toString();
    String operator = operatorSpinner.getSelectedItem().toString();

    String boolean_type = null;

    if (criteria.size()  != 0)
      boolean_type = andOrSpinner.getSelectedItem().toString();

    // A fresh SongData is made for each criterion so that list entries never share one object.
    currentCriteria = new SongData();

    if (tag != null && operator != null && matchString != null)
    {
      // SongData fields hold one criterion: album holds the AND/OR connector, title holds the
      // column tag, artist holds the operator and year holds the match text. Readers of
      // these entries must use the same mapping.
      currentCriteria.setAlbum(boolean_type);
      currentCriteria.setTitle(tag);
      currentCriteria.setArtist(operator);
      currentCriteria.setYear(matchString);

      criteria.add(currentCriteria);
    }

    // set up adapter for RecyclerView

    criteriaAdapter = new QueryEditAdapter(context, criteria, removeListener);
    criteriaList.setAdapter(criteriaAdapter);
    criteriaList.requestLayout();

  }


  /**
   * The sort text is trimmed at its last comma, so "upper(a), upper(b), " becomes "upper(a),
   * upper(b)". Text with no comma makes substring throw; that is caught and the text is used
   * untrimmed. Empty text is used as is.
   */
  public Cursor buildQueryCursor()
  {

    orderByClause = sortText.getText().toString();

    if (!orderByClause.equals(""))
    {
      try
      {
        orderByClause = orderByClause.substring(0,orderByClause.lastIndexOf(","));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // Arguments and where clause are both built from the same criteria list in the same call
    // sequence.
    selectionArgs = playlistHelper.collectFilterArgs(context, criteria);
    selectionClause = playlistHelper.buildWhereClause(context, criteria);

    Cursor queryCursor = queryBuilder.queryResolver(context, columnNames, selectionClause,
            selectionArgs, orderByClause, defaultUri);

    return queryCursor;

  }

  /**
   * Walks every row from the first, skips null ids, appends the rest to matchingIds and closes the
   * cursor.
   */
  public void readMatchingIds(Cursor cursor)
  {

    cursor.moveToFirst();

    String idVal;

    // Ids are appended to matchingIds, which Create clears before each run.
    while (!cursor.isAfterLast())
    {
      idVal = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

      if (idVal != null)
      {
        matchingIds.add(idVal);
      }

      cursor.moveToNext();
    }

    cursor.close();
  }



  // run query and add to playlist
  public void runQuery(Cursor queryCursor)
  {
      hideKeyboard(getView());

      if (queryCursor != null && !queryCursor.isClosed())
      {
        int recordCount = queryCursor.getCount();

        if (queryCursor.moveToFirst() )
        {
          readMatchingIds(queryCursor);
        }
        else
        {
          queryCursor.close();
        }

        if (matchingIds.size() > 0)
        {
          // The listener receives the matchingIds list object itself along with the current
          // playlistName and background flag.
          listener.onPlaylistRequested(matchingIds, playlistName, runInBackground);
        }
        else
        {
          showMessage(context.getString(R.string.no_match_selection_criteria));
        }
      }
    }

  /**
   * Proposes a free variant of the default name. OK with an empty name only closes the dialog;
   * otherwise the query is built and run.
   */
  public void showPlaylistNameDialog(String defaultPlaylistName)
  {
    final Dialog dialog = new Dialog(getActivity());
    dialog.setContentView(R.layout.cancel_ok_input_dialog);
    dialog.setTitle(getString(R.string.generate_new_playlist));
    TextView commentText = dialog.findViewById(R.id.commentText);
    commentText.setText(getString(R.string.new_playlist_name));

    final EditText nameField = dialog.findViewById(R.id.editText);

    // findFreePlaylistName turns the default into a name proposed to the user, preselected so that
    // typing replaces it.
    String uniqueName =  queryBuilder.findFreePlaylistName(getActivity(), defaultPlaylistName);

    nameField.setText(uniqueName);
    nameField.selectAll();
    Button okbutton = dialog.findViewById(R.id.okbutton);

    okbutton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        playlistName = nameField.getText().toString();
        dialog.dismiss();

        if (playlistName.length() == 0)
          return;

        Cursor queryCursor = buildQueryCursor();
        runQuery(queryCursor);
      }
    });

    Button cancel = dialog.findViewById(R.id.cancelbutton);
    cancel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        dialog.dismiss();
      }
    });

    dialog.show();

  }



  // confirm delete based on template file name
  private void confirmDeleteQuery()
  {
    if (queryNameField.getText().length() > 0)
    {
      final Dialog dialog = new Dialog(getActivity());
      dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
      dialog.setTitle(getString(R.string.file_delete));
      TextView commentText = dialog.findViewById(R.id.commentText);
      commentText.setText(getString(R.string.sure));
      Button del = dialog.findViewById(R.id.okbutton);

      del.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          // The file is deleted by the name in the field, completed as Save completes it
          // ("mix" is saved as android.mix.<locale>), and then the whole form is reset.
          String qName = queryNameField.getText().toString();
          String locale = "." + Locale.getDefault().toString().toLowerCase();
          playlistHelper.deletePlaylist(context, qName.endsWith(locale) ? qName : getString(R.string.android) + "." + qName + locale);
          clearQuery();
          dialog.dismiss();
        }
      });

      Button cancel = dialog.findViewById(R.id.cancelbutton);
      cancel.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Cancel in this dialog also closes the whole editor, like the form's Cancel button.
          getParentFragmentManager().beginTransaction().remove(QueryEditFragment.this).commit();
          getActivity().invalidateOptionsMenu();
          dialog.dismiss();
        }
      });

      dialog.show();

    }
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only chooser results are handled; the chosen index is read from the extras under
    // selectedKey.
    if (requestCode == fileRequestCode)
    {
      int checked = data.getExtras().getInt(selectedKey);
      String qName = fileList.get(checked);
      queryNameField.setText(qName);
      // The file list is cleared once the name is taken, and the next List press fills it again.
      fileList.clear();

      // Recomputes the same query folder into a local that shadows the field.
      File queryFolder = defaultPathHelper.getDefaultPath(context, "query");

      File loadFile = new File(qName);

      criteria.clear();
      // readPlaylistEntries returns a new list, so a new adapter is bound to it below.
      criteria = playlistHelper.readPlaylistEntries(context, queryFolder, loadFile);

      lastCriteria = playlistHelper.readPlaylists(context, queryFolder, loadFile);

      andOrSpinner.setVisibility(View.VISIBLE);

      criteriaAdapter = new QueryEditAdapter(context, criteria, removeListener);
      criteriaList.setAdapter(criteriaAdapter);

      // Requires at least one entry in lastCriteria, because the last one supplies the genre.
      SongData lastCriteriaData = lastCriteria.get(lastCriteria.size() - 1);
      // The saved sort comes back without the ", " that ends each entry; it is put back so
      // buildQueryCursor's trim at the last comma keeps every column.
      String savedSort = playlistHelper.findLinkedPlaylist(lastCriteria);
      sortText.setText(savedSort == null ? "" : savedSort + ", ");
      // orderByClause is set here too, but buildQueryCursor rebuilds it from sortText before each
      // query.
      orderByClause = sortText.getText().toString();

      String genre = lastCriteriaData.getGenre();

      if (playlistAdapter != null)
      {
        // Preselects the saved genre in the playlist spinner by looking up its position in the
        // current adapter.
        int position = playlistAdapter.getPosition(genre);
        playlistSpinner.setSelection(position);
      }

      criteriaList.requestLayout();

    }
  }

  /**
   * Shows a long Snackbar anchored to this fragment's view, so it needs the view to exist.
   */
  private void showMessage(String msg)
  {
    Snackbar snackBar = Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG);
    snackBar.show();
  }

}  // end Queryedit class
