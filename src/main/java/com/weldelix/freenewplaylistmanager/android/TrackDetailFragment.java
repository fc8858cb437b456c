/*
 * Shows the details of one audio track, whose id arrives as the "TrackId" string argument, and
 * lets the user play it. Once the view exists, onViewCreated reads the colour preferences, binds
 * the text and image views, stores the id in trackId2 and calls loadTrackDetails. loadTrackDetails
 * fills the views from two sources: tags read from the file through MediaMetadataRetriever, and
 * columns of the track's media store row. The play button passes the same id to playSong, which
 * builds the arguments for a PlaySongDialog. The home menu item closes the hosting activity.
 */
package com.weldelix.freenewplaylistmanager.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.weldelix.freenewplaylistmanager.PlaySongDialog;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.libraries.BitmapScaler;
import com.weldelix.freenewplaylistmanager.methods.AlbumQueries;
import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;

/**
 * A fragment representing a single Track detail screen.
 */
public class TrackDetailFragment extends Fragment {
    /**
     * Helper for every media store lookup by track id; both playSong and loadTrackDetails go
     * through it.
     */
    MediaStoreQueries trackData = new MediaStoreQueries();
    private final TimeUtils formatUtils = new TimeUtils();
    private BitmapScaler bitmapScaler = new BitmapScaler();
    private AlbumQueries albumArtLoader = new AlbumQueries();
    private ImageView albumArtView = null;
    private ImageView playButton = null;
    private TextView artistText = null;
    private TextView albumText = null;
    private TextView trackText = null;
    private TextView genreText = null;
    private TextView composerText = null;
    private TextView yearText = null;
    private TextView dateModifiedText = null;
    private TextView dateAddedText = null;
    private TextView sizeText = null;
    private TextView durationText = null;
    private TextView locationText = null;
    private TextView bitrateText = null;
    private TextView mimeTypeText = null;
    /**
     * Set in onViewCreated from preferences; the colour fields below are read only when it is
     * true, so otherwise they stay 0.
     */
    private boolean customColours;
    /**
     * Track id string taken from the fragment arguments in onViewCreated and read later by the
     * play button, so playSong does nothing before the view has been created.
     */
    String trackId2;
    int rippleResId;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Colour ints parsed from string preferences; loadTrackDetails applies large_text to every
     * detail field and background_request to the main layout.
     */
    int large_text, medium_text, small_text, background_request;
    /**
     * Kept so loadTrackDetails can find the main layout after inflation.
     */
    View rootView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TrackDetailFragment() {
    }

    /**
     * Looks up path, album name, album id and title for trackId2 and shows them in a
     * PlaySongDialog under the tag "playSong", with the keys Title, SongPath, Song_id (long),
     * Album_id (string) and Album.
     */
    private void playSong() {
        if (trackId2 != null) {
            long song_id = 0;
            try {
                // For example "123" gives 123L; a non-numeric id leaves song_id at 0, while the
                // string lookups below still use the raw id.
                song_id = Long.parseLong(trackId2);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            //Retrieve the selected track details
            String filePath = trackData.getFilePath(getActivity(), trackId2);
            // The album name is passed to the dialog under the "Album" key.
            String tracking_name = trackData.getAlbumNameById(getActivity(), trackId2);
            long track_album_id = trackData.getAlbumIdById(getActivity(), trackId2);
            String album_id;
            try {
                // The dialog receives the album id as text, so 57L becomes "57"; the fallback "0"
                // is used only if this conversion throws.
                album_id = String.valueOf(track_album_id);
            } catch (Exception e) {
                album_id = "0";
                e.printStackTrace();
            }
            String songTitle = trackData.getSongTitleById(getActivity(), trackId2);
            Bundle newbundle1 = new Bundle();
            // Requires the fragment to be attached, since getActivity supplies the fragment
            // manager.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            PlaySongDialog alertDialog1 = new PlaySongDialog();
            newbundle1.putString("Title", songTitle);
            newbundle1.putString("SongPath", filePath);
            newbundle1.putLong("Song_id", song_id);
            newbundle1.putString("Album_id", album_id);
            newbundle1.putString("Album", tracking_name);
            alertDialog1.setArguments(newbundle1);
            alertDialog1.show(fm, "playSong");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        rootView =
                inflater.inflate(R.layout.list_track_detail, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().finish();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        // Get custom colours if they exist
        preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        // getIdentifier returns 0 when no drawable named ripple_view exists.
        rippleResId = context.getResources().getIdentifier("ripple_view", "drawable", context.getPackageName());
        customColours = preferences.getBoolean(context.getString(R.string.background_new_selected), false);

        if (customColours) {
            // Colours are stored as decimal strings and parsed here; a missing key falls back to
            // the default colour strings from resources.
            background_request = Integer.parseInt(preferences.getString(context.getString(R.string.new_background_selected), context.getString(R.string.background_colour_default)));
            large_text = Integer.parseInt(preferences.getString(context.getString(R.string.TextViewLarge), context.getString(R.string.text_colour_default)));
            medium_text = Integer.parseInt(preferences.getString(context.getString(R.string.TextViewMedium), context.getString(R.string.text_colour_default)));
            small_text = Integer.parseInt(preferences.getString(context.getString(R.string.TextViewSmall), context.getString(R.string.text_colour_default)));
        }

        // The views must be bound before loadTrackDetails runs, because it writes to each of them.
        artistText = view.findViewById(R.id.textartistdata);
        albumText = view.findViewById(R.id.textalbumdata);
        trackText = view.findViewById(R.id.texttrackdata);
        composerText = view.findViewById(R.id.textcomposerdata);
        yearText = view.findViewById(R.id.textyeardata);
        dateModifiedText = view.findViewById(R.id.textselecteddata);
        dateAddedText = view.findViewById(R.id.textaddeddata);
        sizeText = view.findViewById(R.id.textsizedata);
        durationText = view.findViewById(R.id.textdurationdata);
        locationText = view.findViewById(R.id.textlocationdata);
        bitrateText = view.findViewById(R.id.textbitratedata);
        mimeTypeText = view.findViewById(R.id.textmimetypedata);
        genreText = view.findViewById(R.id.textgenredata);
        albumArtView = view.findViewById(R.id.image);
        playButton = view.findViewById(R.id.play_song);

        // The hosting code must supply a "TrackId" string argument; its value drives both the
        // media store queries and playback.
        trackId2 = getArguments().getString("TrackId");

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSong();
            }
        });

        loadTrackDetails(trackId2);
        // Needed so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true);
    }

    /**
     * Fills the views for the given track id in three steps: file tags, then the media store row,
     * then custom colours. A failure within a step is printed and leaves the affected fields at
     * their layout defaults instead of stopping the screen.
     */
    public void loadTrackDetails(String trackId2) {
        String location = null;
        String bitrate = null;
        String mimetype = null;
        String artist = null;
        String album = null;
        String title = null;
        String composer = null;
        String year = null;
        String genre = null;

        try {
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            String albumPath = trackData.getFilePathById(getActivity(), trackId2);

            // Any runtime failure while reading the file leaves every tag value null, including
            // location, so the path is shown only when the file could be opened.
            try {
                metaRetriver.setDataSource(albumPath);
                bitrate = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                mimetype = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                artist = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

                album = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                title = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                composer = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);

                year = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                genre = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                location = albumPath;
            } catch (RuntimeException e) {
            } finally {
                // Released in finally so the retriever is freed whether or not tag reading
                // succeeded.
                metaRetriver.release();
            }

            Cursor cursor = null;
            try {
                cursor = trackData.queryTrackById(getActivity(), trackId2);
                if (cursor != null) {
                    // Only the first row is used; with no rows, nothing after the retriever step
                    // is shown apart from the colours.
                    if (cursor.moveToFirst()) {
                        int durationColumn = cursor.getColumnIndex(Audio.Media.DURATION);
                        int composerColumn = cursor.getColumnIndex(Audio.Media.COMPOSER);
                        int sizeColumn = cursor.getColumnIndex(Audio.Media.SIZE);
                        int dateModifiedColumn = cursor.getColumnIndex(Audio.Media.DATE_MODIFIED);
                        int dateColumn = cursor.getColumnIndex(Audio.Media.DATE_ADDED);

                        // Base content URI for album art, passed to the loader together with the
                        // album id found from the file path.
                        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                        String albumId = albumArtLoader.findAlbumIdByDataPath(getActivity(), albumPath);
                        // Long.parseLong throws if albumId is null or non-numeric. The error is
                        // then printed, no art is shown, and the text fields below are still filled.
                        Bitmap bitmap = null;
                        try {
                            bitmap = albumArtLoader.loadAlbumArt(getActivity(), Long.parseLong(albumId), sArtworkUri);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            try {
                                // Scaled to the image_width and image_height dimensions, which
                                // getDimension returns in pixels and the casts truncate; if
                                // scaling fails, the previous image stays in place.
                                Bitmap resizedBitmap = BitmapScaler.scaleBitmap(bitmap, (int) getContext().getResources().getDimension(R.dimen.image_width), (int) getContext().getResources().getDimension(R.dimen.image_height));
                                albumArtView.setImageBitmap(resizedBitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Missing artist, album, title and genre tags show the no_tag_details
                        // text; composer and year keep the layout default when absent.
                        if (artist == null) {
                            artist = getString(R.string.no_tag_details);
                        }
                        artistText.setText(artist);

                        if (album == null) {
                            album = getString(R.string.no_tag_details);
                        }
                        albumText.setText(album);

                        if (title == null) {
                            title = getString(R.string.no_tag_details);
                        }
                        trackText.setText(title);

                        if (genre == null) {
                            genre = getString(R.string.no_tag_details);
                        }
                        genreText.setText(genre);

                        if (composer != null) {
                            composerText.setText(composer);
                        }
                        if (year != null) {
                            yearText.setText(year);
                        }

                        // The raw byte count is shown first and replaced further down by the size
                        // in KiB when it parses as an int.
                        String size = cursor.getString(sizeColumn);
                        if (size != null) {
                            sizeText.setText(size);
                        }

                        String date = cursor.getString(dateModifiedColumn);
                        if (date != null) {
                            // Long.parseLong is not guarded here, so a non-numeric value jumps to
                            // the outer catch and skips every field after this one.
                            long longDate = Long.parseLong(date);
                            String displayDate = formatUtils.formatDate(longDate);
                            // A formatted date of 01/01/1970 is blanked, since setText(null) shows
                            // an empty field.
                            if (displayDate.equals("01/01/1970")) {
                                displayDate = null;
                            }
                            dateModifiedText.setText(displayDate);
                        }
                        String dateAdded = cursor.getString(dateColumn);
                        if (dateAdded != null) {
                            try {
                                long longAdded = Long.parseLong(dateAdded);
                                String displayAdded = formatUtils.formatDate(longAdded);
                                dateAddedText.setText(displayAdded);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        String duration = cursor.getString(durationColumn);
                        if (duration != null) {
                            try {
                                // The media store duration is in milliseconds, so "215000" is
                                // passed to formatDuration as 215000L.
                                String displayDuration = formatUtils.formatDuration(Long.valueOf(duration));
                                durationText.setText(displayDuration);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (size != null) {
                            try {
                                // Integer division truncates, so 5000000 bytes gives 4882; a value
                                // above Integer.MAX_VALUE fails to parse, and the raw byte count
                                // set earlier stays.
                                int intSize = Integer.parseInt(size) / 1024;
                                sizeText.setText(Integer.toString(intSize));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bitrate != null) {
                            bitrateText.setText(bitrate);
                        }
                        if (mimetype != null) {
                            mimeTypeText.setText(mimetype);
                        }
                        if (location != null) {
                            locationText.setText(location);
                        }
                    }
                }
            } catch (
                    Exception e) {
                // Any failure in the cursor step is printed here, and the colour step below still
                // runs.
                e.printStackTrace();
            }

            //Now change colours as per preferences
            if (customColours) {
                // Every detail field uses the large text colour, and the background goes on the
                // main layout found through rootView.
                try {
                    composerText.setTextColor(large_text);
                    artistText.setTextColor(large_text);
                    albumText.setTextColor(large_text);
                    trackText.setTextColor(large_text);
                    genreText.setTextColor(large_text);
                    yearText.setTextColor(large_text);
                    dateModifiedText.setTextColor(large_text);
                    dateAddedText.setTextColor(large_text);
                    durationText.setTextColor(large_text);
                    sizeText.setTextColor(large_text);
                    bitrateText.setTextColor(large_text);
                    mimeTypeText.setTextColor(large_text);
                    locationText.setTextColor(large_text);
                    RelativeLayout linearLayout = rootView.findViewById(R.id.mainlayout);
                    if (linearLayout != null) {
                        linearLayout.setBackgroundColor(background_request);
                    }

                } catch (
                        NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Closed only after the colour step; this is skipped if a Throwable escapes, which is
            // rethrown through sneakyThrow.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable localThrowable) {
            // Rethrow unchanged; release() may declare a checked exception
            throw sneakyThrow(localThrowable);
        }
    }

    /**
     * The unchecked cast to the generic type lets the compiler infer an unchecked exception at the
     * call site, so any Throwable passes through without wrapping or a throws clause; the
     * RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
