/*
 * Shows the tags of one or more audio files in a dialog and edits them. The tracks are named by
 * the MediaStore ids passed in the "audioIds" argument. loadCurrentTags turns the id at the
 * 1-based currentIndex into a File and asks fileTypeDetector for a type code (1, 2 or 3). That
 * code picks the loader, which fills the boxes and records each shown value in originalTags; it
 * runs on onResume and whenever the arrow buttons move the index. On OK, either the fields whose
 * text differs from originalTags are written to the current file at once, or the ticked fields go
 * into pendingEdits and an AsyncTask writes them to every track of the album or of the whole
 * selection. loadAllowed, set by findFileById or by the permission prompt, decides whether tags
 * load at all.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.SimpleMessageDialog;
import com.weldelix.freenewplaylistmanager.libraries.AudioFileTags;
import com.weldelix.freenewplaylistmanager.libraries.AudioTagHelper;
import com.weldelix.freenewplaylistmanager.libraries.Id3TagEditor;
import com.weldelix.freenewplaylistmanager.libraries.LibraryHolder;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;
import com.weldelix.freenewplaylistmanager.methods.PowerampLibraryHelper;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampVersionChecker;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.blinkenlights.jid3.ID3Exception;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

public class Id3TagEditorFragment extends androidx.fragment.app.DialogFragment {



    private Button okButton, cancelButton;
    /**
     * The arrow buttons change currentIndex by one and counterText shows it.
     */
    ImageButton goLeftButton, goRightButton;
    TextView counterText;
    /**
     * currentIndex is 1-based because getCurrentPath reads audioIds at currentIndex - 1. minIndex
     * is fixed at 1 in onViewCreated. totalCount is the size of audioIds, or 1 when the argument
     * list is absent.
     */
    int currentIndex, minIndex, totalCount;
    /**
     * Looks up a track row by id, maps an id to the type code that picks a tag handler, and gives
     * AlbumUpdateTask the album id of the current track.
     */
    private final MediaStoreQueries fileTypeDetector = new MediaStoreQueries();
    /**
     * Lists the track ids that share an album id; only AlbumUpdateTask uses it.
     */
    private final AlbumQueries mediaStoreHelper = new AlbumQueries();
    /**
     * When its findDocumentFile gives null, findFileById shows the permission prompt instead of
     * allowing the load.
     */
    private final StorageUtils fileResolver = new StorageUtils();
    /**
     * MediaStore ids of the tracks being edited. onViewCreated replaces this list with the
     * "audioIds" argument, which may be null. SelectionUpdateTask writes to each id in it.
     */
    ArrayList<String> audioIds = new ArrayList<>();
    ImageView albumCover;
    EditText artistText, titleText, albumText, yearText, trackNoText, genreText, commentText, ratingText, composerText, bpmText, albumArtistText, sourceFileText, pampRatingText;
    TextView pampRatingLabel;
    CheckBox albumArtCheck, albumTextCheck, artistCheck, yearCheck, genreCheck, commentCheck, composerCheck, updateAlbumCheck, updateSelectionCheck, albumArtistCheck, getBpmCheck, pampRatingCheck;

    /**
     * The two task fields are kept so that the cancel button can check whether a batch write is
     * still RUNNING.
     */
    private AlbumUpdateTask albumUpdateTask;
    private SelectionUpdateTask selectionUpdateTask;
    /**
     * Shared by both tasks. onPreExecute creates it, and onDestroyView and onDismiss cancel it if
     * one exists.
     */
    private ProgressDialog progressDialog;
    /**
     * Converts a 0-5 rating to and from the value stored in files, and also queries and updates a
     * rating record looked up by file name.
     */
    private PowerampLibraryHelper ratingHelper = new PowerampLibraryHelper();
    private final SelectionPreferenceActivity selectionPreferences = new SelectionPreferenceActivity();
    private final PowerampVersionChecker powerampHelper = new PowerampVersionChecker();

    /**
     * In every switch of this class, type code 1 goes to this handler, 2 to mp4TagHandler and 3 to
     * flacTagHandler; any other code writes or reads nothing.
     */
    private final Id3TagEditor jid3TagHandler = new Id3TagEditor();
    private final AudioFileTags mp4TagHandler = new AudioFileTags();
    private final LibraryHolder otherTagHandler = new LibraryHolder();
    private final AudioTagHelper flacTagHandler = new AudioTagHelper();
    /**
     * Values shown when the current file was loaded, under the keys "artist", "track", "album",
     * "year", "trackno", "genre", "comment", "rating", "pamprating", "composer", "bpm" and
     * "albumartist". writeTagsToFile writes a field only when its key is present and the box text
     * differs from the stored value.
     */
    HashMap<String, String> originalTags = new HashMap<>();
    /**
     * Fields chosen by the check boxes for a batch write. A present key means write that value to
     * every file, and "albumart" maps to the marker "clicked". Each task's onPostExecute clears
     * the map.
     */
    HashMap<String, String> pendingEdits = new HashMap<>();

    /**
     * Passed as "ACTION_CODE" to SdCardPermissionDialog; nothing in this class changes it from 0.
     */
    private int actionCode = 0; //which action

    /**
     * loadCurrentTags fills the boxes only while this is true. findFileById sets it when storage
     * access exists, accepting the permission prompt sets it, and declining the prompt clears it.
     */
    private boolean loadAllowed = false;

    /**
     * Anchor view for every Snackbar, so showSnackbar works only after onCreateView has run.
     */
    View rootView;

    /**
     * The file behind the current id. loadCurrentTags and both tasks set it, and OK does nothing
     * while it is null.
     */
    File currentFile = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            Activity activity=(Activity) context;
        }

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu whose home and help items onOptionsItemSelected handles; setHasOptionsMenu
        // in onCreateView makes this method run.
        inflater.inflate(R.menu.id3v32menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Empties every text box before the arrows move to another track. A loader only sets text for
     * non-null values, so without this a field the new file lacks would keep the previous track's
     * text. The cover image and the check boxes are left as they are.
     */
    public void clearEditFields() {

        sourceFileText.setText("");
        albumText.setText("");
        artistText.setText("");
        titleText.setText("");
        yearText.setText("");
        trackNoText.setText("");
        genreText.setText("");
        commentText.setText("");
        ratingText.setText("");
        pampRatingText.setText("");
        composerText.setText("");
        bpmText.setText("");
        albumArtistText.setText("");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.showmp3tags, container);

        getDialog().setTitle(getString(R.string.edit_mp3));
        okButton = rootView.findViewById(R.id.okbutton);
        cancelButton = rootView.findViewById(R.id.cancelbutton);

        // With either update box ticked, the ticked fields are copied into pendingEdits and a
        // background task writes them. Otherwise only the changed fields of the current file are
        // written, synchronously on the UI thread.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // currentFile stays null until loadCurrentTags or a task has resolved a track, so
                // pressing OK before that has no effect.
                if (currentFile != null) {


                    if (updateAlbumCheck.isChecked() || updateSelectionCheck.isChecked()) {

                        // Only a marker is stored here; the artwork bytes are read from the
                        // current file inside the task and then copied to every target file.
                        if (albumArtCheck.isChecked()) {
                            pendingEdits.put("albumart", "clicked");
                        }

                        if (albumTextCheck.isChecked()) {
                            pendingEdits.put("album", albumText.getText().toString());
                        }

                        if (artistCheck.isChecked()) {
                            pendingEdits.put("artist", artistText.getText().toString());
                        }

                        if (yearCheck.isChecked()) {
                            pendingEdits.put("year", yearText.getText().toString());
                        }

                        if (genreCheck.isChecked()) {
                            pendingEdits.put("genre", genreText.getText().toString());
                        }

                        if (commentCheck.isChecked()) {
                            pendingEdits.put("comment", commentText.getText().toString());
                        }

                        if (composerCheck.isChecked()) {
                            pendingEdits.put("composer", composerText.getText().toString());
                        }

                        if (albumArtistCheck.isChecked()) {
                            pendingEdits.put("albumartist", albumArtistText.getText().toString());
                        }

                        // Boxed as the task parameter; doInBackground reads it as writeAlbumArt[0]
                        // to decide whether to encode the current cover.
                        Boolean artCheck = false;
                        if (albumArtCheck.isChecked()) {
                            artCheck = true;
                        }
                        // The album mode wins if both boxes were ticked, but the two check-box
                        // listeners in onViewCreated already allow at most one at a time.
                        if (updateAlbumCheck.isChecked()) {
                            albumUpdateTask = new AlbumUpdateTask();
                            albumUpdateTask.execute(artCheck);
                        } else {
                            selectionUpdateTask = new SelectionUpdateTask();
                            selectionUpdateTask.execute(artCheck);

                        }

                    } else {

                        int audioType = 0;
                        // getCurrentPath returns the id at the current index, not a file path. The
                        // type code it yields picks the handler inside writeTagsToFile.
                        audioType = fileTypeDetector.getFileTypeById(getActivity(), getCurrentPath());
                        // findFileById runs again here, so if storage access is missing the
                        // permission prompt appears before the write is attempted.
                        writeTagsToFile(findFileById(getCurrentPath()), audioType);
                        // Per-field failures have already appeared as message boxes by the time
                        // this snackbar is shown.
                        showSnackbar(getString(R.string.mp3TagupdateFinished));

                    }

                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Closing is refused only while a task is RUNNING; a task in the PENDING or
                // FINISHED state does not block the dismiss.
                if (albumUpdateTask != null && albumUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {

                    showSnackbar(getString(R.string.mp3TagupdatenotFinished));

                } else if (selectionUpdateTask != null && selectionUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {

                    showSnackbar(getString(R.string.mp3TagupdatenotFinished));

                } else {
                    getDialog().dismiss();
                }
            }
        });

        // Required so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Each box is compared with its value in originalTags, and the type's setter runs only for
     * fields that differ, so untouched fields are not rewritten. A key absent from originalTags
     * skips that field, as happens with "pamprating" when powerampHelper reports no supported
     * version. Setters return an error string or null. A returned string or a thrown exception
     * shows a message box, and the later fields are still tried. The map is cleared at the end.
     */
    public void writeTagsToFile(File file, int audioType) {

        String errorString = null;
        String value1 = albumText.getText().toString();
        String value2 = originalTags.get("album");
        // value1 comes from toString and is never null; the check that matters is value2, which is
        // null when the key was never loaded.
        if (value2 != null && value1 != null && !value2.equals(value1)) {
            try {
                switch (audioType) {
                    case 1:
                        errorString = jid3TagHandler.setTitle(getContext(), file, value1);
                        break;

                    case 2:
                        errorString = mp4TagHandler.setAlbum(file, value1);
                        break;

                    case 3:
                        errorString = flacTagHandler.setAlbum(file, value1);
                        break;

                    default:
                        break;
                }
                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }
            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }
        }

        value2 = originalTags.get("artist");
        value1 = artistText.getText().toString();
        if (value2 != null && value1 != null && !value2.equals(value1)) {
            try {
                switch (audioType) {
                    case 1:
                        errorString = jid3TagHandler.setArtist(getContext(), file, value1);
                        break;

                    case 2:
                        errorString = mp4TagHandler.setArtist(file, value1);
                        break;

                    case 3:
                        errorString = flacTagHandler.setArtist(file, value1);
                        break;

                    default:
                        break;
                }
                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }
            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }
        }

        value1 = titleText.getText().toString();
        value2 = originalTags.get("track");
        if (value2 != null && value1 != null && !value2.equals(value1)) {
            try {
                switch (audioType) {
                    case 1:
                        errorString = jid3TagHandler.setAlbum(getContext(), file, value1);
                        break;

                    case 2:
                        errorString = mp4TagHandler.setTitle(file, value1);
                        break;

                    case 3:
                        errorString = flacTagHandler.setTitle(file, value1);
                        break;

                    default:
                        break;
                }
                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }
            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }
        }

        value1 = yearText.getText().toString();
        value2 = originalTags.get("year");
        if (value2 != null && value1 != null && !value2.equals(value1)) {
            try {
                switch (audioType) {
                    case 1:
                        errorString = jid3TagHandler.setYear(getContext(), file, value1);
                        break;

                    case 2:
                        errorString = mp4TagHandler.setYear(file, value1);
                        break;

                    case 3:
                        errorString = flacTagHandler.setYear(file, value1);
                        break;

                    default:
                        break;
                }
                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }
            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }
        }

        value1 = trackNoText.getText().toString();
        value2 = originalTags.get("trackno");
        if (value2 != null && value1 != null && !value2.equals(value1)) {
            try {
                switch (audioType) {
                    case 1:
                        errorString = jid3TagHandler.setTrackNumber(getContext(), file, value1);
                        break;

                    case 2:
                        errorString = mp4TagHandler.setTrack(file, value1);
                        break;

                    case 3:
                        errorString = flacTagHandler.setTrack(file, value1);
                        break;

                    default:
                        break;
                }
                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }
            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }
        }

        value1 = genreText.getText().toString();
        value2 = originalTags.get("genre");
        if (value2 != null && value1 != null && !value2.equals(value1)) {
            try {
                switch (audioType) {
                    case 1:
                        errorString = jid3TagHandler.setComment(getContext(), file, value1);
                        break;

                    case 2:
                        errorString = mp4TagHandler.setGenre(file, value1);
                        break;

                    case 3:
                        errorString = flacTagHandler.setGenre(file, value1);
                        break;

                    default:
                        break;
                }
                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }
            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }
        }

        value1 = commentText.getText().toString();
        value2 = originalTags.get("comment");


        if (value2 != null && value1 != null && !value2.equals(value1)) {
            try {
                switch (audioType) {
                    case 1:
                        errorString = jid3TagHandler.setComposer(getContext(), file, value1);
                        break;

                    case 2:
                        errorString = mp4TagHandler.setComment(file, value1);
                        break;

                    case 3:
                        errorString = flacTagHandler.setComment(file, value1);
                        break;

                    default:
                        break;
                }
                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }
            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }
        }

        value1 = ratingText.getText().toString();
        value2 = originalTags.get("rating");
        if (value2 != null && value1 != null && !value2.equals(value1)) {
            // Text that is not a number leaves rating at 0. Values above 5 are capped, so "7"
            // becomes 5, while a negative number such as "-2" passes through unchanged.
            int rating = 0;
            try {
                rating = Integer.parseInt(value1);
            } catch (NumberFormatException err) {
                err.printStackTrace();
            }

            if (rating >= 0) {
                if (rating > 5) {
                    rating = 5;
                }
            }

            try {

                switch (audioType) {
                    case 1:
                        // Type 1 first reads the play count from the file, then passes it to the
                        // setter together with the converted rating and the dummy_email string.
                        int nrplays = 0;
                        nrplays = jid3TagHandler.getPlayCount(file);
                        int mediamonkeyrating = ratingHelper.ratingToStoredValue(rating);
                        errorString = jid3TagHandler.setLyrics(getContext(), file, getString(R.string.dummy_email), mediamonkeyrating, nrplays);
                        break;

                    case 2:
                        // For every type the 0-5 value goes through ratingToStoredValue, the
                        // reverse of the storedValueToRating call the loaders use to fill the
                        // rating box.
                        int rating100 = ratingHelper.ratingToStoredValue(rating);
                        errorString = mp4TagHandler.setRating(file, rating100);
                        break;

                    case 3:
                        int rating200 = ratingHelper.ratingToStoredValue(rating);
                        errorString = flacTagHandler.setRating(file, rating200);
                        break;

                    default:
                        break;
                }
                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }
            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }
        }


        // This rating is not written into the audio file. ratingHelper.setFileRating updates the
        // record matched by the bare file name, after the same parse and cap as the rating above.
        value1 = pampRatingText.getText().toString();
        value2 = originalTags.get("pamprating");
        if (value2 != null && value1 != null && !value2.equals(value1)) {
            int rating = 0;
            try {
                rating = Integer.parseInt(value1);
            } catch (NumberFormatException err) {
                err.printStackTrace();
            }

            if (rating >= 0) {
                if (rating > 5) {
                    rating = 5;
                }
            }

            try {

                // sourceFileText holds a name with a leading slash, as set by onViewCreated and
                // the arrows. lastIndexOf("/") + 1 drops the slash, so "/song.mp3" becomes
                // "song.mp3"; text with no slash gives -1 + 1 = 0 and is kept whole.
                String source = sourceFileText.getText().toString();
                if (source != null && source.length() > 0) {
                    int startInd = source.lastIndexOf("/");
                    source = source.substring(startInd + 1, source.length());
                    errorString = ratingHelper.setFileRating(getActivity(), source, rating);
                }

                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }
            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }

        }

        value2 = originalTags.get("composer");
        value1 = composerText.getText().toString();
        if (value2 != null && value1 != null && !value2.equals(value1)) {

            // Commas become semicolons and the text is split on them. For example, "A, B;C"
            // becomes "A; B;C" and splits into "A", " B" and "C", keeping the spaces. Type 1
            // receives the array, while types 2 and 3 receive the joined semicolon string.
            value1 = value1.replace(",", ";");
            String[] values = value1.split(";");

            try {
                switch (audioType) {
                    case 1:
                        errorString = jid3TagHandler.setGenres(getContext(), file, values);
                        break;

                    case 2:
                        errorString = mp4TagHandler.setComposer(file, value1);
                        break;

                    case 3:
                        errorString = flacTagHandler.setComposer(file, value1);
                        break;

                    default:
                        break;
                }
                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }


            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }
        }

        value2 = originalTags.get("bpm");
        value1 = bpmText.getText().toString();
        if (value2 != null && value1 != null && !value2.equals(value1)) {

            try {
                switch (audioType) {
                    case 1:
                        errorString = jid3TagHandler.setTrackTotal(getContext(), file, value1);
                        break;

                    case 2:
                        errorString = mp4TagHandler.setBpm(file, value1);
                        break;

                    case 3:
                        errorString = flacTagHandler.setBpm(file, value1);
                        break;

                    default:
                        break;
                }

                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }

            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }
        }

        value2 = originalTags.get("albumartist");
        value1 = albumArtistText.getText().toString();
        if (value2 != null && value1 != null && !value2.equals(value1)) {
            try {
                switch (audioType) {
                    case 1:
						// This inner catch is needed because OutOfMemoryError is an Error, not an
						// Exception, so the outer catch would not stop it. Its text becomes the
						// error string and is shown below.
						try {
							errorString = jid3TagHandler.setTextFrame(getContext(), file, value1);

						} catch (OutOfMemoryError | ID3Exception error) {
							error.printStackTrace();
                            errorString = error.toString();
						}
                        break;

                    case 2:
                        errorString = mp4TagHandler.setAlbumArtist(file, value1);
                        break;

                    case 3:
                        errorString = flacTagHandler.setAlbumArtist(file, value1);
                        break;

                    default:
                        break;
                }
                if (errorString != null) {
                    showMessageBox(getString(R.string.attention), errorString);
                }


            } catch (Exception error) {
                showMessageBox(getString(R.string.attention), error.getMessage());
                error.printStackTrace();
            }
        }
        // Every field check needs its original value, so after this a second OK without a reload
        // writes nothing through this method.
        originalTags.clear();
    }

    /**
     * Fills the cover and the boxes from a type 3 file and stores each shown value in originalTags
     * as the baseline for writeTagsToFile. For most fields, a read exception's text replaces the
     * value, so the text appears in the box and becomes the baseline; year and trackno fall back
     * to "" instead. A null read leaves the box untouched and stores "".
     */
    public void loadFlacTags(File flacFile) {

        Bitmap bitmap = null;
        try {
            bitmap = flacTagHandler.loadArtwork(flacFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null bitmap, whether the file has no cover or reading it threw, shows the drawable
        // looked up by name at run time.
        if (bitmap != null) {
            albumCover.setImageBitmap(bitmap);
        } else {
            //set default album art cover
            int defaultBitmapId = getActivity().getResources().
                    getIdentifier("noalbumart", "drawable", getActivity().getPackageName());
            Bitmap defaultBitmap = BitmapFactory.
                    decodeResource(getResources(), defaultBitmapId);

            Drawable placeholder = new BitmapDrawable(getActivity().getResources(),
                    defaultBitmap);
            albumCover.setImageDrawable(placeholder);

        }

        String artist = "";
        String value2 = "";


        try {
            value2 = flacTagHandler.getArtist(flacFile);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            value2 = e.toString();
            e.printStackTrace();
        }


        if (value2 != null) {
            artist = value2;
            artistText.setText(artist);
        }

        // The key is stored even when the read gave null, so writeTagsToFile can still compare the
        // box with "" and write any text the user types.
        originalTags.put("artist", artist);

        String track = "";
        try {
            value2 = flacTagHandler.getTitle(flacFile);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            value2 = e.toString();
            e.printStackTrace();
        }


        if (value2 != null) {
            track = value2;
            titleText.setText(track);
        }
        originalTags.put("track", track);

        String album = "";
        try {
            value2 = flacTagHandler.getAlbum(flacFile);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            value2 = e.toString();
            e.printStackTrace();
        }

        if (value2 != null) {
            album = value2;
            albumText.setText(album);
        }

        originalTags.put("album", album);

        String year = "";
        try {
            value2 = flacTagHandler.getYear(flacFile);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            // Unlike most fields, a failed year read stores "" and leaves the box empty rather
            // than showing the exception text.
            value2 = null;
            e.printStackTrace();
        }

        if (value2 != null) {
            year = value2;
            yearText.setText(year);
        }
        originalTags.put("year", year);

        String trackno = "";
        try {
            value2 = flacTagHandler.getTrack(flacFile);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            value2 = null;
            e.printStackTrace();
        }

        if (value2 != null) {
            trackno = value2;
            trackNoText.setText(trackno);
        }
        originalTags.put("trackno", trackno);

        String genre = "";
        try {
            value2 = flacTagHandler.getGenre(flacFile);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            value2 = e.toString();
            e.printStackTrace();
        }

        if (value2 != null) {
            genre = value2;
            genreText.setText(genre);
        }
        originalTags.put("genre", genre);

        String comment = "";
        try {
            value2 = flacTagHandler.getComment(flacFile);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            value2 = e.toString();
            e.printStackTrace();
        }


        if (value2 != null) {
            comment = value2;
            commentText.setText(comment);
        }
        originalTags.put("comment", comment);

        String rating = "";
        try {
            // The stored rating is converted back to the 0-5 scale for display; writeTagsToFile
            // converts the other way with ratingToStoredValue.
            int nrRating = flacTagHandler.getRating(flacFile);
            int mediamonkeyRating = ratingHelper.storedValueToRating(nrRating);
            rating = Integer.toString(mediamonkeyRating);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            rating = e.toString();
            e.printStackTrace();
        }
        if (rating != null) {
            ratingText.setText(rating);
        }
        originalTags.put("rating", rating);

        // The pamprating box is filled, and given an originalTags entry, only when powerampHelper
        // reports a supported version; otherwise writeTagsToFile never writes that field.
        if (powerampHelper.isSupportedPowerampVersion(getActivity())) {
            String dummy = "";
            String currentRatingString = null;

            try {
                String selection;
                // Query the track whose file name is shown in the source field
                selection = ratingHelper.fileNameColumn + " =?";

                String source = sourceFileText.getText().toString();
                if (source != null && source.length() > 0) {
                    // Same slash stripping as in writeTagsToFile, so the query matches the bare
                    // file name.
                    int startInd = source.lastIndexOf("/");
                    source = source.substring(startInd + 1, source.length());

                    String[] selectionArgs = {source};

                    // Only the first matching row is read, through the column named by
                    // fileRatingAlias, and the cursor is then closed.
                    Cursor cursor = ratingHelper.queryFilesByWhere(getActivity(), selection, selectionArgs);
                    if (cursor != null && cursor.moveToFirst()) {
                        currentRatingString = cursor.getString(cursor.getColumnIndex(ratingHelper.fileRatingAlias));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

            // With no matching row, dummy stays "" and is still recorded, so a value typed later
            // differs from it and gets written.
            if (currentRatingString != null) {
                dummy = currentRatingString;
                pampRatingText.setText(dummy);
            }
            originalTags.put("pamprating", dummy);
        }

        String composer = "";
        try {
            value2 = flacTagHandler.getComposer(flacFile);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
            value2 = e.toString();
        }


        if (value2 != null) {
            composer = value2;
            composerText.setText(composer);
        }
        originalTags.put("composer", composer);


        String bpm = "";
        try {
            value2 = flacTagHandler.getBpm(flacFile);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
            value2 = e.toString();
        }


        if (value2 != null) {
            bpm = value2;
            bpmText.setText(bpm);
        }
        originalTags.put("bpm", bpm);

        String albumartist = "";
        try {
            value2 = flacTagHandler.getAlbumArtist(flacFile);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
            value2 = e.toString();
        }

        if (value2 != null) {
            albumartist = value2;
            albumArtistText.setText(albumartist);
        }
        originalTags.put("albumartist", albumartist);
    }



    @Override
    public void onDestroyView() {
        // A progress dialog left by a running task is cancelled here so it does not stay on screen
        // after the fragment's views are gone.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Type 1 counterpart of loadFlacTags, reading through jid3TagHandler, with the same rules for
     * null reads, exception text and originalTags entries. Each value is stored under the key of
     * the box it fills, which is the key writeTagsToFile compares against.
     */
    public void loadId3Tags(File mp3File) {
        String value2 = "";

        jid3TagHandler.getVersion(mp3File);

        Bitmap bitmap = null;
        try {
            bitmap = jid3TagHandler.getArtwork(mp3File);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (bitmap != null) {
            albumCover.setImageBitmap(bitmap);
        } else {
            //set default album art cover
            int defaultBitmapId = getActivity().getResources().
                    getIdentifier("noalbumart", "drawable", getActivity().getPackageName());
            Bitmap defaultBitmap = BitmapFactory.
                    decodeResource(getResources(), defaultBitmapId);

            Drawable placeholder = new BitmapDrawable(getActivity().getResources(),
                    defaultBitmap);
            albumCover.setImageDrawable(placeholder);

        }

        String artist = "";

        // OutOfMemoryError is caught together with ID3Exception, so an oversized tag puts the
        // error text in the box instead of ending the load.
        try {
            value2 = jid3TagHandler.getArtist(mp3File);
        } catch (OutOfMemoryError | ID3Exception error) {
            value2 = error.toString();
            error.printStackTrace();
        }

        if (value2 != null) {
            artist = value2;
            artistText.setText(artist);
        }
        originalTags.put("artist", artist);

        String track = "";
        try {
            value2 = jid3TagHandler.getComposer(mp3File);
        } catch (OutOfMemoryError | ID3Exception error) {
            value2 = error.toString();
            error.printStackTrace();
        }

        if (value2 != null) {
            track = value2;
            titleText.setText(track);
        }
        originalTags.put("track", track);

        String album = "";
        try {
            value2 = jid3TagHandler.getTitle(mp3File);
        } catch (OutOfMemoryError | ID3Exception error) {
            value2 = error.toString();
            error.printStackTrace();
        }

        if (value2 != null) {
            album = value2;
            albumText.setText(album);
        }
        originalTags.put("album", album);

        String year = "";
        try {
            value2 = jid3TagHandler.getYear(mp3File);
        } catch (OutOfMemoryError | ID3Exception e) {
            value2 = null;
            e.printStackTrace();
        }

        if (value2 != null) {
            year = value2;
            yearText.setText(year);
        }
        originalTags.put("year", year);

        String trackno = "";
        try {
            value2 = jid3TagHandler.getTrackNumber(mp3File);
        } catch (OutOfMemoryError | ID3Exception e) {
            value2 = null;
            e.printStackTrace();
        }

        if (value2 != null) {
            trackno = value2;
            trackNoText.setText(trackno);
        }
        originalTags.put("trackno", trackno);

        String genre = "";
        try {
            value2 = jid3TagHandler.getGenre(getContext(), mp3File);
        } catch (OutOfMemoryError | ID3Exception error) {
            value2 = error.toString();
            error.printStackTrace();
        }

        if (value2 != null) {
            genre = value2;
            genreText.setText(genre);
        }
        originalTags.put("genre", genre);

        String comment = "";
        try {
            value2 = jid3TagHandler.getAlbum(mp3File);
        } catch (OutOfMemoryError | ID3Exception error) {
            value2 = error.toString();
            error.printStackTrace();
        }

        if (value2 != null) {
            comment = value2;
            commentText.setText(comment);
        }
        originalTags.put("comment", comment);

        String rating = "";
        try {
            int nrRating = jid3TagHandler.getRating(mp3File);
            int mediamonkeyRating = ratingHelper.storedValueToRating(nrRating);
            rating = Integer.toString(mediamonkeyRating);
        } catch (ID3Exception | OutOfMemoryError | EOFException e) {
            rating = e.toString();
            e.printStackTrace();
        }


        if (rating != null) {
            ratingText.setText(rating);
        }
        originalTags.put("rating", rating);

        // Same name lookup as in loadFlacTags: the record whose file-name column equals the bare
        // source name gives the pamprating value.
        if (powerampHelper.isSupportedPowerampVersion(getActivity())) {
            String dummy = "";
            String currentRatingString = null;

            try {
                String selection;
                // Query ratings associated with the source file currently under consideration
                selection = ratingHelper.fileNameColumn + " =?";

                String source = sourceFileText.getText().toString();
                if (source != null && source.length() > 0) {
                    int startInd = source.lastIndexOf("/");
                    source = source.substring(startInd + 1, source.length());

                    String[] selectionArgs = {source};
                    Cursor cursor = ratingHelper.queryFilesByWhere(getActivity(), selection, selectionArgs);
                    if (cursor != null && cursor.moveToFirst()) {
                        currentRatingString = cursor.getString(cursor.getColumnIndex(ratingHelper.fileRatingAlias));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

            if (currentRatingString != null) {
                dummy = currentRatingString;
                pampRatingText.setText(dummy);
            }
            originalTags.put("pamprating", dummy);
        }

        String composer = "";
        try {
            value2 = jid3TagHandler.getTextList(mp3File);
        } catch (ID3Exception | OutOfMemoryError error) {
            value2 = error.toString();
            error.printStackTrace();
        }

        if (value2 != null) {
            composer = value2;
            composerText.setText(composer);
        }
        originalTags.put("composer", composer);

        String bpm = "";
        try {
            value2 = jid3TagHandler.getDiscNumber(mp3File);
        } catch (OutOfMemoryError | ID3Exception error) {
            value2 = error.toString();
            error.printStackTrace();
        }

        if (value2 != null) {
            bpm = value2;
            bpmText.setText(bpm);
        }
        originalTags.put("bpm", bpm);

        String albumartist = "";
        try {
            value2 = jid3TagHandler.getComment(mp3File);
        } catch (OutOfMemoryError | ID3Exception error) {
            value2 = error.toString();
            error.printStackTrace();
        }

        if (value2 != null) {
            albumartist = value2;
            albumArtistText.setText(albumartist);
        }
        originalTags.put("albumartist", albumartist);
    }


    /**
     * Type 2 counterpart of loadFlacTags, reading through mp4TagHandler. Artist to rating follow
     * the same rules. For composer, bpm and albumartist, any Exception leaves the box empty and
     * stores "" instead of the exception text.
     */
    public void loadMp4Tags(File mp4File) {

        Bitmap bitmap = null;
        try {
            bitmap = mp4TagHandler.getArtwork(mp4File);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap != null) {
            albumCover.setImageBitmap(bitmap);
        } else {
            //set default album art cover
            int defaultBitmapId = getActivity().getResources().
                    getIdentifier("noalbumart", "drawable", getActivity().getPackageName());
            Bitmap defaultBitmap = BitmapFactory.
                    decodeResource(getResources(), defaultBitmapId);

            Drawable placeholder = new BitmapDrawable(getActivity().getResources(),
                    defaultBitmap);
            albumCover.setImageDrawable(placeholder);

        }

        String artist = "";
        String value2 = "";

        try {
            value2 = mp4TagHandler.getArtist(mp4File);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
            value2 = e.toString();
        }

        if (value2 != null) {
            artist = value2;
            artistText.setText(artist);
        }

        originalTags.put("artist", artist);

        String track = "";
        try {
            value2 = mp4TagHandler.getTitle(mp4File);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
            value2 = e.toString();
        }

        if (value2 != null) {
            track = value2;
            titleText.setText(track);
        }
        originalTags.put("track", track);

        String album = "";
        try {
            value2 = mp4TagHandler.getAlbum(mp4File);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
            value2 = e.toString();
        }

        if (value2 != null) {
            album = value2;
            albumText.setText(album);
        }

        originalTags.put("album", album);

        String year = "";
        try {
            value2 = mp4TagHandler.getYear(mp4File);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
            value2 = null;
        }

        if (value2 != null) {
            year = value2;
            yearText.setText(year);
        }
        originalTags.put("year", year);

        String trackno = "";
        try {
            value2 = mp4TagHandler.getTrack(mp4File);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
            value2 = null;
        }

        if (value2 != null) {
            trackno = value2;
            trackNoText.setText(trackno);
        }
        originalTags.put("trackno", trackno);

        String genre = "";
        try {
            value2 = mp4TagHandler.getGenre(mp4File);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
            value2 = e.toString();
        }

        if (value2 != null) {
            genre = value2;
            genreText.setText(genre);
        }
        originalTags.put("genre", genre);

        String comment = "";
        try {
            value2 = mp4TagHandler.getComment(mp4File);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
            value2 = e.toString();
        }

        if (value2 != null) {
            comment = value2;
            commentText.setText(comment);
        }
        originalTags.put("comment", comment);

        String rating = "";
        try {
            int nrRating = mp4TagHandler.getRating(mp4File);
            int mediamonkeyRating = ratingHelper.storedValueToRating(nrRating);
            rating = Integer.toString(mediamonkeyRating);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
            rating = e.toString();
        }
        if (rating != null) {
            ratingText.setText(rating);
        }

        originalTags.put("rating", rating);

        if (powerampHelper.isSupportedPowerampVersion(getActivity())) {
            String dummy = "";
            String currentRatingString = null;

            try {
                String selection;
                // Query the track whose file name is shown in the source field
                selection = ratingHelper.fileNameColumn + " =?";

                String source = sourceFileText.getText().toString();
                // Only null is checked here, so an empty source box still runs the query, with an
                // empty name.
                if (source != null) {
                    int startInd = source.lastIndexOf("/");
                    source = source.substring(startInd + 1, source.length());

                    String[] selectionArgs = {source};

                    Cursor cursor = ratingHelper.queryFilesByWhere(getActivity(), selection, selectionArgs);
                    if (cursor != null && cursor.moveToFirst()) {
                        currentRatingString = cursor.getString(cursor.getColumnIndex(ratingHelper.fileRatingAlias));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }

            if (currentRatingString != null) {
                dummy = currentRatingString;
                pampRatingText.setText(dummy);
            }
            originalTags.put("pamprating", dummy);
        }

        String composer = "";
        try {
            value2 = mp4TagHandler.getComposer(mp4File);
        } catch (Exception err) {
            err.printStackTrace();
            value2 = null;
        }


        if (value2 != null) {
            composer = value2;
            composerText.setText(composer);
        }

        originalTags.put("composer", composer);

        String bpm = "";
        try {
            value2 = mp4TagHandler.getBpm(mp4File);
        } catch (Exception err) {
            err.printStackTrace();
            value2 = null;
        }


        if (value2 != null) {
            bpm = value2;
            bpmText.setText(bpm);
        }

        originalTags.put("bpm", bpm);

        String albumArtist = "";
        try {
            value2 = mp4TagHandler.getAlbumArtist(mp4File);
        } catch (Exception err) {
            err.printStackTrace();
            value2 = null;
        }

        if (value2 != null) {
            albumArtist = value2;
            albumArtistText.setText(albumArtist);
        }

        originalTags.put("albumartist", albumArtist);
    }

    /**
     * Resolves the id at currentIndex to currentFile and, if loadAllowed, fills the boxes for its
     * type. findFileById sets loadAllowed as a side effect, so it has to run before the check.
     * When it shows the permission prompt instead, loadAllowed keeps its earlier value (false on
     * first use), and loading waits for a later call such as the next onResume.
     */
    public void loadCurrentTags() {


        try {
            currentFile = findFileById(getCurrentPath());

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (loadAllowed) {

            int audioType = 0;
            audioType = fileTypeDetector.getFileTypeById(getActivity(), getCurrentPath());

            switch (audioType) {
                case 1:
                    loadId3Tags(currentFile);
                    break;

                case 2:
                    loadMp4Tags(currentFile);
                    break;

                case 3:
                    loadFlacTags(currentFile);
                    break;

                default:
                    // A type code other than 1-3 loads nothing and leaves the boxes and
                    // originalTags as they were.
                    showSnackbar(" unknown filetype ");
                    break;
            }
        }


    }


    /**
     * Returns the MediaStore id, not a path, at the 1-based currentIndex; currentIndex 3 reads
     * audioIds.get(2). If the list is null or the index is out of range, the exception is caught
     * and "0" is returned.
     */
    public String getCurrentPath() {
        String path = "0";

        try {
            path = audioIds.get(currentIndex - 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }




    public String readBpm(File audioFile) throws IOException {
        audioFile.getName();

        return null;
    }

    /**
     * Queries the track row by id and builds a File from its DATA column. It then checks storage
     * access through fileResolver: with access it sets loadAllowed, and without access it opens
     * the permission prompt. Returns null when the query gives no row or throws; the finally block
     * closes the cursor in every case.
     */
    public File findFileById(String audioId) {
        Cursor cursor = null;

        File audioFile = null;
        try {
            cursor = fileTypeDetector.queryTrackById(getActivity(), audioId);


            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    cursor.moveToFirst();
                    int pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    String filepath = cursor.getString(pathColumn);
                    cursor.close();


                    // The File is built from the stored path without checking that the file
                    // exists; the arrow handlers check exists() themselves.
                    audioFile = new File(filepath);
                    // Without write access to the file's storage, ask the user for permission first
                    if (fileResolver.findDocumentFile(audioFile, getContext()) == null) {
                        showPermissionDialog(audioFile);
                    } else {
                        loadAllowed = true;
                    }


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return audioFile;
    }

    /**
     * Same row lookup as findFileById, but it returns only the DATA path string and never touches
     * loadAllowed or the permission prompt. Returns null when there is no row or the query throws.
     */
    public String getFilePath(String audioId) {
        String path = null;
        Cursor cursor = null;

        try {
            cursor = fileTypeDetector.queryTrackById(getActivity(), audioId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {


                int pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                path = cursor.getString(pathColumn);
                cursor.close();
            }
        }

        return path;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the whole host activity, not only this dialog. Help opens the URL from the
        // id3v32_url string. Both paths still return the superclass result.
        switch (item.getItemId()) {

            case android.R.id.home:
                getActivity().finish();
                break;

            case R.id.help:

                // If no installed app handles ACTION_VIEW for the URL, startActivity throws
                // ActivityNotFoundException.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.id3v32_url)));
                startActivity(i);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * OK opens the storage permission dialog through showActionDialog, and Cancel clears
     * loadAllowed through onPermissionDenied.
     */
    void showPermissionDialog(File mediaFile) {

        final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext()).create();
        alertDialog.setIcon(R.drawable.deletered);
        alertDialog.setTitle(getString(R.string.attention));
        alertDialog.setMessage(getString(R.string.grant_permission));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                (dialog, which) -> showActionDialog(dialog, which)
        );
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                (dialog, which) -> onPermissionDenied(alertDialog, dialog, which)
        );

        alertDialog.show();

    }

    /**
     * SdCardPermissionDialog gets actionCode under "ACTION_CODE". loadAllowed becomes true as soon
     * as the user accepts this prompt, so the next loadCurrentTags call fills the boxes.
     */
    private void showActionDialog(DialogInterface dialog, int which) {
        androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
        SdCardPermissionDialog permissionDialog = new SdCardPermissionDialog();
        Bundle args = new Bundle();
        args.putInt("ACTION_CODE", actionCode);
        // set Fragmentclass Arguments
        permissionDialog.setArguments(args);
        permissionDialog.show(fm, "ACTION_CODE");
        dialog.dismiss();
        loadAllowed = true;
    }

    private void onPermissionDenied(androidx.appcompat.app.AlertDialog alertDialog, DialogInterface dialog, int which) {
        // Clearing the flag keeps loadCurrentTags from filling the boxes until access is confirmed
        // by a later findFileById or by accepting the prompt.
        loadAllowed = false;
        alertDialog.dismiss();
    }


    /**
     * SimpleMessageDialog reads the "Title" and "Message" arguments. Each call adds a new dialog
     * under the tag "messageBox", so several failing fields in one write open several boxes.
     */
    void showMessageBox(String title, String message) {

        Bundle bundle = new Bundle();
        bundle.putString("Title", title);
        bundle.putString("Message", message);

        androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
        SimpleMessageDialog messageBox = new SimpleMessageDialog();
        // set fragment Arguments
        messageBox.setArguments(bundle);
        messageBox.show(fm, "messageBox");

    }

    /**
     * Returns a rounded ratio of the shorter side to its requested size. For a 1200x800 image and
     * 300x300, width > height gives round(800/300) = round(2.67) = 3, and the decoder rounds that
     * down to the power of two 2. An image of 300x300 or smaller stays at 1, and 400x400 gives
     * round(1.33) = 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Only when a side exceeds its request is any reduction worked out; otherwise the image
        // decodes at full size.
        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }



    /**
     * Decodes a picked image in two passes over the same URI. The first pass, with
     * inJustDecodeBounds, only fills outWidth and outHeight. That pass consumes the stream, so the
     * stream is reopened before the second pass decodes at the chosen sample size. Returns null if
     * the URI cannot be opened or the decode fails.
     */
    private Bitmap decodeSampledBitmap(Uri selectedImage,
                                         int reqWidth, int reqHeight) {

        Bitmap bm = null;
        // First decode with inJustDecodeBounds=true to check dimensions
        InputStream imageStream = null;
        try {
            imageStream = getActivity().getContentResolver().openInputStream(selectedImage);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        try {


            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The bounds pass has read the stream, so it is closed and opened again; the finally
            // block closes the second stream.
            imageStream.close();
            imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
            bm = BitmapFactory.decodeStream(imageStream, null, options);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }

    /**
     * saveSource is the audio file path from getFilePath, although the local variable is named
     * imageFile. The picked image is decoded at about 300x300, re-encoded as PNG and written as
     * artwork into that audio file by type. A media scan is requested afterwards when no error
     * came back.
     */
    public void saveAlbumArt(Uri selectedImage, String saveSource) {


        Bitmap bitmap = null;
        String errorString = null;

        // A failed decode returns quietly, with no message box and no scan broadcast.
        bitmap = decodeSampledBitmap(selectedImage, 300, 300);
        if (bitmap == null) {
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] data = stream.toByteArray();

        File imageFile = new File(saveSource); //this is the filename
        try {
            // If the audio file is missing, nothing is written and errorString stays null, so the
            // scan broadcast below still goes out.
            if (imageFile.exists()) {
                String audioId = getCurrentPath();

                int mediaType = fileTypeDetector.getFileTypeById(getActivity(), audioId);
                switch (mediaType) {

                    case 1:
                        //MP3 file
                        errorString = jid3TagHandler.setArtwork(getContext(), imageFile, data);
                        break;

                    case 2:
                        //mp4/AAC file
                        errorString = mp4TagHandler.setArtwork(imageFile, data);
                        break;

                    case 3:
                        errorString = flacTagHandler.setArtwork(imageFile, data);
                        break;

                    default:
                        break;

                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            errorString = e1.getMessage();
        }
        if (errorString != null) {
            showMessageBox(getString(R.string.warning), errorString);
        } else {
            // let the media scanner pick up the change
            getActivity().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));

        }
    }


    /**
     * Request code 30 matches the startActivityForResult call in the album cover click handler. The
     * picked image is applied to the file currently shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {

            // image picked for the album cover
            case 30:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = imageReturnedIntent.getData();

                    // The path is looked up from the current id when the picker returns, so the
                    // art goes to the track shown at that moment.
                    String path = getFilePath(getCurrentPath());
                    if (path != null) {
                        saveAlbumArt(selectedImage, path);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Tags are reloaded from the file each time onResume runs, which discards unsaved text in the boxes.
     */
    @Override
    public void onResume() {
        loadCurrentTags();
        super.onResume();
    }

    /**
     * Batch counterpart of writeTagsToFile. It writes every key present in pendingEdits to one
     * file without comparing against originalTags, and failures only print a stack trace. Artwork
     * is written only when "albumart" was set and data is non-null. Title, track number, rating
     * and bpm are never written in a batch.
     */
    public void writeAllTags(File file, byte[] data, int audioType) {

        // The == reference check matches because the OK handler stores the same "clicked" literal,
        // and Java interns string literals.
        if (pendingEdits.get("albumart") == "clicked") {
            if (data != null) {
                try {
                    switch (audioType) {

                        case 1:
                            //MP3 file
                            jid3TagHandler.setArtwork(getContext(), file, data);
                            break;

                        case 2:
                            //mp4/AAC file
                            mp4TagHandler.setArtwork(file, data);
                            break;

                        case 3:
                            flacTagHandler.setArtwork(file, data);
                            break;

                        default:
                            break;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // Each key is checked separately, so only the boxes whose check box was ticked at OK time
        // reach the files.
        if (pendingEdits.get("album") != null) {
            try {
                switch (audioType) {
                    case 1:
                        jid3TagHandler.setTitle(getContext(), file, pendingEdits.get("album"));
                        break;

                    case 2:
                        //mp4/AAC file
                        mp4TagHandler.setAlbum(file, pendingEdits.get("album"));
                        break;

                    case 3:
                        flacTagHandler.setAlbum(file, pendingEdits.get("album"));
                        break;

                    default:
                        break;
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        if (pendingEdits.get("artist") != null) {
            try {

                switch (audioType) {

                    case 1:
                        jid3TagHandler.setArtist(getContext(), file, pendingEdits.get("artist"));
                        break;

                    case 2:
                        mp4TagHandler.setArtist(file, pendingEdits.get("artist"));
                        break;

                    case 3:
                        flacTagHandler.setArtist(file, pendingEdits.get("artist"));
                        break;

                    default:
                        break;
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        if (pendingEdits.get("year") != null) {
            try {

                switch (audioType) {
                    case 1:
                        jid3TagHandler.setYear(getContext(), file, pendingEdits.get("year"));
                        break;

                    case 2:
                        //mp4/AAC file
                        mp4TagHandler.setYear(file, pendingEdits.get("year"));
                        break;

                    case 3:
                        flacTagHandler.setYear(file, pendingEdits.get("year"));
                        break;

                    default:
                        break;
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        if (pendingEdits.get("genre") != null) {
            try {
                switch (audioType) {

                    case 1:
                        jid3TagHandler.setComment(getContext(), file, pendingEdits.get("genre"));
                        break;

                    case 2:
                        //mp4/AAC file
                        mp4TagHandler.setGenre(file, pendingEdits.get("genre"));
                        break;

                    case 3:
                        flacTagHandler.setGenre(file, pendingEdits.get("genre"));
                        break;

                    default:
                        break;
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        if (pendingEdits.get("comment") != null) {
            try {
                switch (audioType) {

                    case 1:
                        jid3TagHandler.setComposer(getContext(), file, pendingEdits.get("comment"));
                        break;

                    case 2:
                        //mp4/AAC file
                        mp4TagHandler.setComment(file, pendingEdits.get("comment"));
                        break;

                    case 3:
                        flacTagHandler.setComment(file, pendingEdits.get("comment"));
                        break;

                    default:
                        break;
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        if (pendingEdits.get("composer") != null) {
            try {
                String value1 = pendingEdits.get("composer");
                // Same comma-to-semicolon split as in writeTagsToFile; type 1 gets the parts and
                // the other types the joined string.
                value1 = value1.replace(",", ";");
                String[] values = value1.split(";");
                switch (audioType) {

                    case 1:
                        jid3TagHandler.setGenres(getContext(), file, values);
                        break;

                    case 2:
                        //mp4/AAC file
                        mp4TagHandler.setComposer(file, value1);
                        break;

                    case 3:
                        flacTagHandler.setComposer(file, value1);
                        break;

                    default:
                        break;

                }
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        if (pendingEdits.get("albumartist") != null) {
            try {
                switch (audioType) {

                    case 1:
                        jid3TagHandler.setTextFrame(getContext(), file, pendingEdits.get("albumartist"));
                        break;

                    case 2:
                        //mp4/AAC file
                        mp4TagHandler.setAlbumArtist(file, pendingEdits.get("albumartist"));
                        break;

                    case 3:
                        flacTagHandler.setAlbumArtist(file, pendingEdits.get("albumartist"));
                        break;

                    default:
                        break;
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }



    /**
     * Applies pendingEdits to every track with the current track's album id. doInBackground runs
     * on a worker thread, while onPreExecute and onPostExecute run on the UI thread around it.
     */
    private class AlbumUpdateTask extends AsyncTask<Boolean, Void, Void> {

        protected Void doInBackground(Boolean... writeAlbumArt) {

            byte data[] = null;
            String currentId = getCurrentPath();
            currentFile = findFileById(currentId);

            int audioType = 0;
            long albumKey;

            //First find the album_id of the current track
            String albumId;
            // The numeric album id is turned into a string for mediaStoreHelper's id query.
            albumKey = fileTypeDetector.getAlbumIdById(getActivity(), currentId);
            albumId = String.valueOf(albumKey);
            Cursor cursor = mediaStoreHelper.queryTrackIdsByAlbumId(getActivity(), "" + albumId);


            // When art was requested, the current file's cover is read and PNG-encoded once, and
            // the same bytes go to every track. Any failure, including the NullPointerException
            // from a null bitmap for an unknown type, leaves data null, so writeAllTags skips the
            // art.
            if (writeAlbumArt[0]) {
                try {
                    audioType = fileTypeDetector.getFileTypeById(getActivity(), currentId);
                    final Bitmap bitmap;
                    switch (audioType) {

                        case 1:
                            //MP3 file
                            bitmap = jid3TagHandler.getArtwork(currentFile);
                            break;

                        case 2:
                            //mp4/AAC file
                            bitmap = mp4TagHandler.getArtwork(currentFile);
                            break;

                        case 3:
                            bitmap = flacTagHandler.loadArtwork(currentFile);
                            break;

                        default:
                            bitmap = null;
                            break;

                    }

                    Resources res = getActivity().getResources();
                    int width = res.getDimensionPixelSize(R.dimen.album_cover_width_small);
                    int height = res.getDimensionPixelSize(R.dimen.album_cover_height_small);
                    Bitmap.createScaledBitmap(bitmap, width, height, false);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    data = stream.toByteArray();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }


            // Each row's _ID is resolved and typed separately, so an album that mixes file types
            // still gets each file's own handler. Ids with no file row are skipped.
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {

                        String audioId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        File audioFile = findFileById(audioId);
                        if (audioFile != null) {
                            int mediaType = fileTypeDetector.getFileTypeById(getActivity(), audioId);
                            writeAllTags(audioFile, data, mediaType);
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            // The dialog is closed, the snackbar shown and the sensor orientation restored only if
            // the dialog is still showing.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                    showSnackbar(getString(R.string.mp3TagupdateFinished));
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }

            // Cleared in every case so the next OK starts from an empty set of batch fields.
            pendingEdits.clear();

            super.onPostExecute(v);
        }

        @Override
        protected void onPreExecute() {
            // Unticking both boxes means the next OK writes only the current file unless a box is
            // ticked again.
            updateSelectionCheck.setChecked(false);
            updateAlbumCheck.setChecked(false);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getActivity().getString(R.string.mp3Tagupdate) + "\n "
                    + getActivity().getString(R.string.wait));

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();
            // Locks the orientation while the write runs; onPostExecute hands control back to the
            // sensor.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

            super.onPreExecute();
        }
    }

    /**
     * Same flow as AlbumUpdateTask, but the targets are every id in audioIds instead of the tracks
     * of one album.
     */
    private class SelectionUpdateTask extends AsyncTask<Boolean, Void, Void> {

        protected Void doInBackground(Boolean... writeAlbumArt) {

            byte data[] = null;
            String currentId = getCurrentPath();
            currentFile = findFileById(currentId);

            if (writeAlbumArt[0]) {
                try {
                    Resources res = getActivity().getResources();
                    int audioType = fileTypeDetector.getFileTypeById(getActivity(), currentId);

                    final Bitmap bitmap;
                    switch (audioType) {

                        case 1:
                            //MP3 file
                            bitmap = jid3TagHandler.getArtwork(currentFile);
                            break;

                        case 2:
                            //mp4/AAC file
                            bitmap = mp4TagHandler.getArtwork(currentFile);
                            break;

                        case 3:
                            bitmap = flacTagHandler.loadArtwork(currentFile);
                            break;

                        default:
                            bitmap = null;
                            break;

                    }

                    int width = res.getDimensionPixelSize(R.dimen.album_cover_width_small);
                    int height = res.getDimensionPixelSize(R.dimen.album_cover_height_small);
                    Bitmap.createScaledBitmap(bitmap, width, height, false);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    data = stream.toByteArray();


                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // Each id is resolved and typed on its own, so a selection of mixed types is written
            // with each file's handler; ids without a file row are skipped.
            for (String value : audioIds) {
                File audioFile = findFileById(value);
                if (audioFile != null) {
                    int mediaType = fileTypeDetector.getFileTypeById(getActivity(), value);
                    writeAllTags(audioFile, data, mediaType);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                    showSnackbar(getString(R.string.mp3TagupdateFinished));
                }
            }
            pendingEdits.clear();
            //Let the sensor decide the screen orientation again
            try {
                // Unlike the album task, the orientation reset always runs, inside a try because
                // getActivity() is null once the fragment is detached.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } catch (Exception err) {
                err.printStackTrace();


            }
            super.onPostExecute(v);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getActivity().getString(R.string.mp3Tagupdate) + "\n "
                    + getActivity().getString(R.string.wait));

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();

            //Set update To selections check to false/unchecked
            updateSelectionCheck.setChecked(false);
            updateAlbumCheck.setChecked(false);

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

            super.onPreExecute();
        }
    }

    /**
     * Binds the views, wires the listeners and reads the "audioIds" argument. Tags are not loaded
     * here but in onResume, which runs after this.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        sourceFileText = view.findViewById(R.id.sourcefiletext);
        albumCover = view.findViewById(R.id.albumcover);
        artistText = view.findViewById(R.id.artist);
        titleText = view.findViewById(R.id.tracktitle);
        albumText = view.findViewById(R.id.album);
        yearText = view.findViewById(R.id.year);
        trackNoText = view.findViewById(R.id.trackno);
        genreText = view.findViewById(R.id.genre);
        commentText = view.findViewById(R.id.comment);
        ratingText = view.findViewById(R.id.rating);
        composerText = view.findViewById(R.id.composer);
        bpmText = view.findViewById(R.id.bpm);
        pampRatingText = view.findViewById(R.id.pamprating);
        albumArtCheck = view.findViewById(R.id.albumartcheckBox);
        albumTextCheck = view.findViewById(R.id.albumtextcheckBox);
        artistCheck = view.findViewById(R.id.artistcheckBox);
        yearCheck = view.findViewById(R.id.yearcheckbox);
        genreCheck = view.findViewById(R.id.genrecheckbox);
        commentCheck = view.findViewById(R.id.commentcheckbox);
        composerCheck = view.findViewById(R.id.composercheckbox);
        albumArtistCheck = view.findViewById(R.id.albumartistcheckbox);
        updateAlbumCheck = view.findViewById(R.id.updatealbumcheckbox);
        updateSelectionCheck = view.findViewById(R.id.updateselectioncheckbox);
        pampRatingCheck = view.findViewById(R.id.pampratingcheckbox);
        getBpmCheck = view.findViewById(R.id.getbpm);
        albumArtistText = view.findViewById(R.id.albumartist);
        goLeftButton = view.findViewById(R.id.goleft);
        goRightButton = view.findViewById(R.id.goright);
        counterText = view.findViewById(R.id.countertext);
        pampRatingLabel = view.findViewById(R.id.pampratingtext);

        // When a supported version is reported, the rating box and its label become visible and
        // the rating check box is hidden.
        if (powerampHelper.isSupportedPowerampVersion(getActivity())) {
            pampRatingText.setVisibility(View.VISIBLE);
            pampRatingLabel.setVisibility(View.VISIBLE);
            pampRatingCheck.setVisibility(View.INVISIBLE);
        }

        // Every opening starts at the first id; minIndex is set to the same value below.
        currentIndex = 1;


        albumCover.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // 30 is the request code onActivityResult checks for.
                startActivityForResult(intent, 30);
            }
        });



        getBpmCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only the ticking click acts; if readBpm returns non-null, the bpm box is
                // replaced with that value.
                if (getBpmCheck.isChecked()) {
                    try {
                        File audioFile = findFileById(getCurrentPath());
                        String bpm = readBpm(audioFile);
                        if (bpm != null) {
                            bpmText.setText(bpm);
                        }

                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        });

        updateAlbumCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Ticking one update box unticks the other, so at most one batch mode is active;
                // unticking leaves the other box alone.
                if (updateAlbumCheck.isChecked()) {
                    updateSelectionCheck.setChecked(false);
                }
            }
        });

        updateSelectionCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (updateSelectionCheck.isChecked()) {
                    updateAlbumCheck.setChecked(false);
                }
            }
        });

        goLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // At the first track a toast says so and nothing else happens.
                if (currentIndex == minIndex) {
                    Toast.makeText(getActivity(), getString(R.string.atstart), Toast.LENGTH_SHORT).show();
                }
                // Otherwise the boxes are cleared, the index moves back, and the new track's name
                // and tags are loaded if its file exists. The counter is updated even when the
                // file is missing.
                if (currentIndex > minIndex) {
                    clearEditFields();
                    currentIndex--;
                    // This local shadows the currentFile field; the field itself is updated by
                    // loadCurrentTags.
                    File currentFile = null;
                    try {
                        currentFile = findFileById(getCurrentPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (currentFile != null) {
                        if (currentFile.exists()) {
                            String source = getFilePath(getCurrentPath());
                            if (source != null) {
                                int startInd = source.lastIndexOf("/");
                                // substring from lastIndexOf keeps the slash, so "/music/a.mp3"
                                // shows as "/a.mp3"; the pamprating code later strips it with + 1.
                                source = source.substring(startInd, source.length());
                                sourceFileText.setText(source);
                            }
                            loadCurrentTags();
                        }
                    }

                    counterText.setText(currentIndex + " " + getString(R.string.of) + " " + totalCount);


                }
            }
        });

        goRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Mirror of the left button: a toast at totalCount, otherwise clear, step forward,
                // reload and update the counter.
                if (currentIndex == totalCount) {
                    Toast.makeText(getActivity(), getString(R.string.atend), Toast.LENGTH_SHORT).show();
                }

                if (currentIndex < totalCount) {
                    clearEditFields();
                    currentIndex++;
                    File currentFile = null;
                    try {
                        currentFile = findFileById(getCurrentPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (currentFile != null) {
                        if (currentFile.exists()) {
                            String source = getFilePath(getCurrentPath());
                            //now get the value from path

                            if (source != null) {
                                int startInd = source.lastIndexOf("/");
                                source = source.substring(startInd, source.length());
                                sourceFileText.setText(source);

                            }
                            loadCurrentTags();
                        }
                    }
                    counterText.setText(currentIndex + " " + getString(R.string.of) + " " + totalCount);
                }
            }
        });


        // The fragment expects arguments holding an "audioIds" string list. A missing list leaves
        // totalCount at 1, and getCurrentPath then returns "0".
        audioIds = getArguments().getStringArrayList("audioIds");

        if (audioIds != null) {
            totalCount = audioIds.size();
        } else {
            totalCount = 1;
        }
        minIndex = 1;


        // With only one track, the arrows and the counter are hidden; one id gives totalCount 1,
        // which equals minIndex.
        if (minIndex == totalCount) {
            goLeftButton.setVisibility(View.GONE);
            goRightButton.setVisibility(View.GONE);
            counterText.setVisibility(View.INVISIBLE);
        }

        getCurrentPath();

        // Shows the first track's name with its leading slash; an empty or missing path leaves the
        // box blank.
        String source = getFilePath(getCurrentPath());
        if (source != null) {
            if (source.length() > 0) {
                int startInd = source.lastIndexOf("/");
                source = source.substring(startInd, source.length());
                sourceFileText.setText(source);
            }
        }

        // The counter reads currentIndex, the "of" string and totalCount, for example "1", "of",
        // "5".
        counterText.setText(currentIndex + " " + getString(R.string.of) + " " + totalCount);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closes any progress dialog when the dialog goes away, for example when the cancel button
        // dismisses it.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        super.onDismiss(dialog);
    }

    void showSnackbar(String message) {
        // rootView must already exist, so this works only after onCreateView has run.
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
    }
}
