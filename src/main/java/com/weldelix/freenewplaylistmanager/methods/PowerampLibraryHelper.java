/*
 * Reads and changes the music library of the com.maxmpz.audioplayer.data content provider:
 * playlists, playlist entries, the play queue, and each file's rating and play counts. It also
 * exports and imports ratings as text files and writes ratings into audio file tags. The public
 * strings come in three forms, table.column, "table.column as alias" and the bare alias. They are
 * joined into projections, selections and sort orders, and returned cursors are read back by
 * alias. Files are matched by bare file name, so the path-taking methods keep only the part after
 * the last '/'. Playlist order lives in each entry's sort value, which addPlaylistEntry and
 * updateEntrySort set and renumberPlaylistEntries compacts.
 */
package com.weldelix.freenewplaylistmanager.methods;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.TimeUtils;
import com.weldelix.freenewplaylistmanager.libraries.AudioFileTags;
import com.weldelix.freenewplaylistmanager.libraries.AudioTagHelper;
import com.weldelix.freenewplaylistmanager.libraries.Id3TagEditor;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Random;

/**
 * Holds no mutable state of its own beyond the helper instances and the column strings, so each
 * instance builds its own helpers and all methods take the Context they need as a parameter.
 */
public class PowerampLibraryHelper {

    private final StorageUtils documentFiles = new StorageUtils();
    /**
     * Formats System.currentTimeMillis() values into the timestamps that importRatings writes at
     * the start of each log line.
     */
    private TimeUtils timeFormatter = new TimeUtils();
    private final SelectionPreferenceActivity preferenceActivity = new SelectionPreferenceActivity();
    /**
     * Used by resolveTrackIdsFromNames, exportTrackFile and getTrackRowId for lookups outside the
     * player's provider.
     */
    private final MediaStoreQueries mediaLookup = new MediaStoreQueries();
    /**
     * The three tag writers are chosen in exportTrackFile by the numeric file type that
     * mediaLookup returns for the given type string.
     */
    private final Id3TagEditor fileTagWriter = new Id3TagEditor();
    private final AudioFileTags audioTagWriter = new AudioFileTags();
    private final AudioTagHelper genericFileTagWriter = new AudioTagHelper();

    /**
     * Naming scheme for the strings below: a "Column" value is the qualified table.column used in
     * WHERE and ORDER BY, a "Select" value adds "as alias" for projections, and an "Alias" value
     * is the name to pass to getColumnIndex on the returned cursor. Changing the alias inside a
     * Select string means changing its Alias partner too, or lookups by alias return -1.
     */
    public String playlistsIdSelect = "playlists._id as _id";
    public String playlistIdColumn = "playlists._id";
    /**
     * Bare "_id" is read back by getTrackRowId and getPlaylistIdByName, the latter matching the
     * alias produced by playlistsIdSelect.
     */
    public String idColumn = "_id";
    public String playlistIdRef = "playlists._id";
    public String playlistNameColumn = "playlists.playlist";
    public String playlistNameSelect = "playlists.playlist as playlistsname";
    public String playlistNameAlias = "playlistsname";
    /**
     * Unqualified on purpose: it is used as a ContentValues key in renamePlaylist and
     * createPlaylist, where a dotted table prefix would not be a column name.
     */
    public String playlistNameKey = "playlist";
    public String playlistFileCountSelect = "playlists.num_files as playlist_num_files";
    public String playlistFileCountAlias = "playlist_num_files";
    public String entrySortSelect = "playlist_entries.sort as playlistentriessort";
    public String entrySortAlias = "playlistentriessort";
    public String entrySortColumn = "playlist_entries.sort";
    public String entryIdColumn = "playlist_entries._id";
    public String entryPlaylistIdColumn = "playlist_entries.playlist_id";
    /**
     * getEntryId projects this select and reads the entry id back through entryIdAlias.
     */
    public String entryIdSelect = "playlist_entries._id as entry_id";
    public String entryIdAlias = "entry_id";
    public String entryPlaylistIdRef = "playlist_entries.playlist_id";
    public String entryFileIdSelect = "playlist_entries.folder_file_id as folder_file_id";
    public String entryFileIdColumn = "playlist_entries.folder_file_id";
    public String entryFileIdAlias = "folder_file_id";
    public String folderPathSelect = "folders.path as pamppath";
    public String folderPathAlias = "pamppath";
    public String fileIdColumn = "folder_files._id";

    public String fileTrackNumberColumn = "folder_files.track_number";
    public String fnameSelect = "folder_files.name as fname";
    public String fnameAlias = "fname";

    public String fileTitleTagColumn = "folder_files.title_tag";
    public String fileDurationColumn = "folder_files.duration";
    public String fileYearColumn = "folder_files.year";
    public String fileRatingColumn = "folder_files.rating";
    public String fileComposerIdColumn = "folder_files.composer_id";
    public String fileArtistIdColumn = "folder_files.artist_id";
    public String fileAlbumIdColumn = "folder_files.album_id";
    public String fileAlbumArtistIdColumn = "folder_files.album_artist_id";
    public String filePlayedTimesColumn = "folder_files.played_times";
    public String fileCreatedAtColumn = "folder_files.created_at";
    public String filePlayedAtColumn = "folder_files.played_at";
    public String fileBitRateColumn = "folder_files.bit_rate";
    public String artistIdColumn = "artists._id";
    public String artistIdSelect = "artists._id as artist_id";
    public String artistIdAlias = "artist_id";
    public String artistNameColumn = "artists.artist";
    public String albumNameColumn = "albums.album";
    public String folderPathShortSelect = "folders.path as fpath";
    public String folderPathShortAlias = "fpath";
    public String fileIdSelect = "folder_files._id as pampid";
    public String fileIdAlias = "pampid";
    public String fileTrackNumberSelect = "folder_files.track_number as track_number";
    public String fileTrackNumberAlias = "track_number";
    public String fileNameSelect = "folder_files.name as pampname";
    public String fileNameAlias = "pampname";

    // folder_files.name_without_number
    public String fileNameWithoutNumberColumn = "folder_files.name_without_number";
    public String fileNameWithoutNumberSelect = "folder_files.name_without_number as pampnamewithoutnumber";
    public String fileNameWithoutNumberAlias = "pampnamewithoutnumber";

    public String fileTitleTagSelect = "folder_files.title_tag as pamptitletag";
    public String fileTitleTagAlias = "pamptitletag";

    // folder_files.name
    public String fileNameColumn = "folder_files.name";

    // folder_files.duration
    public String fileDurationSelect = "folder_files.duration as pampduration";
    public String fileDurationAlias = "pampduration";

    // folder_files.year
    public String fileYearPlain = "folder_files.year";
    public String fileYearSelect = "folder_files.year as pampyear";
    public String fileYearAlias = "pampyear";

    // folder_files.rating
    public String fileRatingSelect = "folder_files.rating as pamprating";
    public String fileRatingAlias = "pamprating";

    // folder_files.composer_id
    public String fileComposerIdSelect = "folder_files.composer_id as pampcomposer_id";
    public String fileComposerIdAlias = "pampcomposer_id";

    // folder_files.genre
    public String fileGenreSelect = "folder_files.genre as pampgenre";
    public String fileGenreAlias = "pampgenre";

    // folder_files.played_times
    public String filePlayedTimesSelect = "folder_files.played_times as times_played";
    public String filePlayedTimesAlias = "times_played";

    // folder_files.played_at
    public String filePlayedAtPlain = "folder_files.played_at";
    public String filePlayedAtSelect = "folder_files.played_at as played_at";
    public String filePlayedAtAlias = "played_at";

    // folder_files.created_at
    public String fileCreatedAtSelect = "folder_files.created_at as created_at";
    public String fileCreatedAtAlias = "created_at";

    // folder_files.updated_at
    public String fileUpdatedAtSelect = "folder_files.updated_at as updated_at";
    public String fileUpdatedAtAlias = "updated_at";

    // folder_files.artist_id
    public String fileArtistIdSelect = "folder_files.artist_id as folder_file_artist_id";
    public String fileArtistIdAlias = "folder_file_artist_id";

    // folder_files.album_id
    public String fileAlbumIdSelect = "folder_files.album_id as folder_file_album_id";
    public String fileAlbumIdAlias = "folder_file_album_id";

    // artists.artist
    public String artistNameSelect = "artists.artist as pampartist";
    public String artistNameAlias = "pampartist";

    // albums._id
    public String albumIdSelect = "albums._id as pampalbumid";
    public String albumIdColumn = "albums._id";
    public String albumIdAlias = "pampalbumid";

    // albums.album
    public String albumNameSelect = "albums.album as pampalbum";
    public String albumNameAlias = "pampalbum";

    // artist_albums._id
    public String artistAlbumIdSelect = "artist_albums._id as artistalbumid";
    public String artistAlbumIdAlias = "artistalbumid";

    // album_artists table
    public String albumArtistIdColumn = "album_artists._id";
    public String albumArtistIdSelect = "album_artists._id as album_artists_id";
    public String albumArtistIdAlias = "album_artists_id";
    public String albumArtistNameColumn = "album_artists.album_artist";
    public String albumArtistNameSelect = "album_artists.album_artist as album_artist";
    public String albumArtistNameAlias = "album_artist";

    // composers table
    public String composerIdColumn = "composers._id";
    public String composerIdSelect = "composers._id as composer_id";
    public String composerIdAlias = "composer_id";
    public String composerNameSelect = "composers.composer as composer";
    public String composerNameColumn = "composers.composer";
    public String composerNameAlias = "composer";

    // years table
    public String yearIdSelect = "years._id as years_id";
    public String yearIdAlias = "years_id";
    public String yearColumn = "years.year";
    public String yearSelect = "years.year as year";
    public String yearAlias = "year";
    public String yearFileCountSelect = "years.num_files as years_num_files";
    public String yearFileCountAlias = "years_num_files";

    // genres table
    public String genreIdSelect = "genres._id as genre_id";
    public String genreIdColumn = "genres._id";
    public String genreIdAlias = "genre_id";
    public String genreNameSelect = "genres.genre as genre";
    public String genreNameColumn = "genres.genre";
    public String genreNameAlias = "genre";
    public String genreFileCountSelect = "genres.num_files as genres_num_files";
    public String genreFileCountAlias = "genres_num_files";

    // artists.num_files
    public String artistFileCountSelect = "artists.num_files as artists_num_files";
    public String artistFileCountAlias = "artists_num_files";

    // album_artists.num_files
    public String albumArtistFileCountSelect = "album_artists.num_files as album_artists_num_files";
    public String albumArtistFileCountAlias = "album_artists_num_files";

    // albums.num_files
    public String albumFileCountSelect = "albums.num_files as albums_album_num_files";
    public String albumFileCountAlias = "albums_album_num_files";

    // composers.num_files
    public String composerFileCountColumn = "composers.num_files";
    public String composerFileCountSelect = "composers.num_files as composers_composer__num_files";
    public String composerFileCountAlias = "composers_composer__num_files";

    // eq_presets table
    public String presetIdSelect = "eq_presets._id as preset_id";
    public String presetIdAlias = "preset_id";
    public String presetNoSelect = "eq_presets.preset as preset_no";
    public String presetNoAlias = "preset_no";
    public String presetDataSelect = "eq_presets._data as preset_data";
    public String presetDataAlias = "preset_data";
    public String presetNameSelect = "eq_presets.name as preset_name";
    public String presetNameAlias = "preset_name";
    public String presetBindSpeakerSelect = "eq_presets.bind_to_speaker as preset_bind_to_speaker";
    public String presetBindSpeakerAlias = "preset_bind_to_speaker";
    public String presetBindWiredSelect = "eq_presets.bind_to_wired as preset_bind_to_wired";
    public String presetBindWiredAlias = "preset_bind_to_wired";
    public String presetBindBtSelect = "eq_presets.bind_to_bt as preset_bind_to_bt";
    public String presetBindBtAlias = "preset_bind_to_bt";
    public String presetBindUsbSelect = "eq_presets.bind_to_usb as preset_bind_to_usb";
    public String presetBindUsbAlias = "preset_bind_to_usb";
    public String presetBindOtherSelect = "eq_presets.bind_to_other as preset_bind_to_other";
    public String presetBindOtherAlias = "preset_bind_to_other";

    // Content URIs for Poweramp's ContentProvider
    public final Uri filesUri = Uri.parse("content://com.maxmpz.audioplayer.data/files");
    public final Uri folderFilesUri = Uri.parse("content://com.maxmpz.audioplayer.data/folders/files");
    public final Uri genresFilesUri = Uri.parse("content://com.maxmpz.audioplayer.data/genres/files");
    public final Uri playlistFilesUri = Uri.parse("content://com.maxmpz.audioplayer.data/playlists/files");
    public final Uri playlistsUri = Uri.parse("content://com.maxmpz.audioplayer.data/playlists");
    public final Uri eqPresetsUri = Uri.parse("content://com.maxmpz.audioplayer.data/eq_presets");
    public final Uri albumsUri = Uri.parse("content://com.maxmpz.audioplayer.data/albums");
    public final Uri albumArtistsFilesUri = Uri.parse("content://com.maxmpz.audioplayer.data/album_artists/files");
    public final Uri composersFilesUri = Uri.parse("content://com.maxmpz.audioplayer.data/composers/files");
    public final Uri artistsUri = Uri.parse("content://com.maxmpz.audioplayer.data/artists");
    public final Uri yearsUri = Uri.parse("content://com.maxmpz.audioplayer.data/years");

    // Default projection for playlist file queries
    public String[] playlistFilesProjection = {
        playlistsIdSelect,
        entryIdSelect,
        playlistNameSelect,
        fileIdSelect,
        fileNameWithoutNumberSelect,
        artistNameSelect,
        fileDurationSelect,
        albumNameSelect,
        fileNameSelect,
        folderPathSelect,
        filePlayedTimesSelect,
        fileYearSelect,
        fileRatingSelect,
        fileTitleTagSelect,
        entryIdColumn,
        entrySortSelect,
        fileNameSelect,
        fileTrackNumberSelect, albumArtistNameSelect, fileGenreSelect, fileComposerIdSelect
    };

    /**
     * Strips an optional table prefix (e.g. "queue.sort" to "sort") so that column names used as ContentValues keys do not contain the dot separator.
     */
    public static String stripTablePrefix(String column) {
        // Only the first dot counts. "queue.sort" gives dot 5 and substring(6) "sort", "a.b.c"
        // gives "b.c", and a name without a dot (indexOf -1) comes back unchanged.
        int dot = column.indexOf('.');
        return (dot >= 0 && dot + 1 <= column.length()) ? column.substring(dot + 1) : column;
    }

    /**
     * Each element is cast to String and used as a folder_files._id for getFileNameWithoutNumber.
     * The name found there is passed to getTrackRowId. The output has one entry per input, in
     * input order, with "0" for any element whose lookup finds no row. A non-String element throws
     * ClassCastException.
     */
    public ArrayList<String> resolveTrackIdsFromPaths(Context context, ArrayList paths) {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            String fileName = getFileNameWithoutNumber(context, (String) paths.get(i));
            ids.add(Long.toString(getTrackRowId(context, fileName)));
        }
        return ids;
    }

    /**
     * Each element's toString() goes to mediaLookup.getDisplayNameById, and the result is matched
     * against folder_files.name by getTrackIdByFileName. The list holds null for names with no
     * matching file, one entry per input in the same order.
     */
    public ArrayList<String> resolveTrackIdsFromNames(Context context, ArrayList names) {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            String displayName = mediaLookup.getDisplayNameById(context, names.get(i).toString());
            ids.add(getTrackIdByFileName(context, displayName));
        }
        return ids;
    }

    /**
     * Returns the raw cursor, which the caller must close. A null context or any exception from
     * the resolver gives null, so callers must null-check before moving the cursor.
     */
    public Cursor safeQuery(Context context, String[] columns, String where, String[] whereArgs, String sortOrder, Uri uri) {
        if (context == null) return null;
        try {
            return context.getContentResolver().query(uri, columns, where, whereArgs, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same behaviour as safeQuery with the URI moved to the first parameter.
     */
    public Cursor safeQueryUriFirst(Context context, Uri uri, String[] columns, String where, String[] whereArgs, String sortOrder) {
        if (context == null) return null;
        ContentResolver resolver = context.getContentResolver();
        try {
            return resolver.query(uri, columns, where, whereArgs, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Projects only folder_files._id without an alias and passes no selection arguments, so any
     * values must already be inlined in where. A null cursor makes getCount throw, and the catch
     * turns that into a null return.
     */
    public Cursor queryFileIds(Context context, Uri uri, String where, String sortOrder) {
        if (context == null) return null;
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {fileIdColumn};
        try {
            Cursor cursor = resolver.query(uri, projection, where, null, sortOrder);
            cursor.getCount();
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 for a null context or resolver, a null cursor, an empty result, or any exception.
     * Otherwise it returns the row count, closing the cursor on each path that gets one.
     */
    public int countRows(Context context, String[] columns, String where, String[] whereArgs, Uri uri) {
        if (context == null) return 0;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return 0;
        try {
            Cursor cursor = resolver.query(uri, columns, where, whereArgs, null);
            if (cursor == null) return 0;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return 0;
            }
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Shared lookup for importRatings, exportTrackFile, setFileRating, getTimesPlayed and
     * getRating, which all pass a "folder_files.name =?" clause with the bare file name. Rows come
     * back ordered by folder_files._id, and both catch blocks print the exception and return null.
     */
    public Cursor queryFilesByWhere(Context context, String whereClause, String[] whereArgs) {
        if (context == null) return null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = {fileIdSelect, fileNameSelect, artistNameSelect,
                    fileNameColumn, fileNameWithoutNumberSelect, fileTitleTagSelect,
                    fileTrackNumberSelect, albumNameSelect, fileYearSelect,
                    fileRatingSelect, filePlayedTimesSelect, filePlayedAtSelect,
                    fileCreatedAtSelect, fileDurationSelect};
            try {
                return resolver.query(filesUri, projection, whereClause, whereArgs, fileIdColumn);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Reads the exported ratings file and writes rating, times played and last played back to Poweramp,
    // logging the progress into the import error file
    public String importRatings(Context context, File pendingDirectory) throws IOException {
        String ratingsImportState = null;
        // A missing directory skips everything, with no log and no message, and the method returns
        // null.
        if (pendingDirectory.exists()) {
            DocumentFile documentTempFolder = documentFiles.findDocumentFile(pendingDirectory, context);
            DocumentFile errorfile = null;
            DocumentFile ratingsFile = null;
            OutputStream fileOutputStream = null;
            OutputStreamWriter printStream = null;

            // When the folder cannot be resolved, ratingsFile and printStream stay null, so
            // control reaches the not-found branch below and returns its message without writing a
            // log.
            if (documentTempFolder != null) {
                DocumentFile errorfileexist = documentTempFolder.findFile(context.getString(R.string.poweramp_ratings_import_error));
                ratingsFile = documentTempFolder.findFile(context.getString(R.string.poweramp_ratings_export));

                // The existing log is detected through a java.io.File path but deleted through the
                // DocumentFile found above, so the previous log is removed before a fresh one is
                // created under the same name.
                File documentPlaylistFolder = new File(pendingDirectory.toString() + "/" + context.getString(R.string.poweramp_ratings_import_error));
                if (documentPlaylistFolder.exists()) {
                    errorfileexist.delete();
                }
                errorfile = documentTempFolder.createFile("*/txt", context.getString(R.string.poweramp_ratings_import_error));
                if (errorfile == null) {
                    ratingsImportState = context.getString(R.string.error_create_file);
                    return ratingsImportState;
                }
                // If the output stream cannot be opened, printStream stays null, and the check
                // below then treats the import as not possible.
                try {
                    fileOutputStream = context.getContentResolver().openOutputStream(errorfile.getUri());
                    printStream = new OutputStreamWriter(fileOutputStream);
                } catch (FileNotFoundException e) {
                    e.getMessage();
                    e.printStackTrace();
                }
            }

            // The import needs both the input file and a writable log. Without either, it returns
            // the not-found message and appends it to the log only when the log exists.
            if (ratingsFile == null || !ratingsFile.exists() || printStream == null) {
                ratingsImportState = context.getString(R.string.importfile_not_found) + "\n";
                if (printStream != null) {
                    try {
                        long timeTargetUpdated = System.currentTimeMillis();
                        String date = timeFormatter.formatDate(timeTargetUpdated);
                        printStream.append(ratingsImportState);
                        printStream.append(date + " process complete\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return ratingsImportState;
            }
            // Updates go to the provider's files table under ROOT_URI, matched by the same name
            // clause used for the lookup.
            Uri uri = com.maxmpz.poweramp.player.PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("files").build();
            ContentResolver contentResolver = context.getContentResolver();
            // A single ContentValues is reused for every line; each line overwrites the same three
            // keys before its update.
            ContentValues values = new ContentValues();
            // The file is read as UTF-8. A FileNotFoundException here is an IOException and leaves
            // the method through its throws clause.
            InputStream is = context.getContentResolver().openInputStream(ratingsFile.getUri());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String mLine = null;
            String startDate = "";
            try {
                long timeRightNow = System.currentTimeMillis();
                startDate = timeFormatter.formatDate(timeRightNow);
                printStream.append(startDate + " process started\n");
            } catch (IOException e) {
                e.printStackTrace();
            }

            String dbrating;
            String filename;
            String lastPlayed;
            String dbTimesPlayed;
            int lineCounter = 1;
            try {
                while ((mLine = reader.readLine()) != null) {
                    // first line of file is a header
                    if (lineCounter > 1) {
                        // Each data line has quoted fields separated by "##", as exportRatings
                        // writes them, and only the first four are used. For
                        // "\"a.mp3\"##\"5\"##\"3\"##\"17\"", the name is a.mp3, the rating "5",
                        // times played "3" and played_at "17". split drops trailing empty fields,
                        // so a shorter line such as "\"a.mp3\"##\"5\"" falls into the catches
                        // below and gets "0" for times played and "" for last played.
                        String[] columnString = mLine.split("##");
                        try {
                            filename = columnString[0].replace("\"", "");
                        } catch (Exception e) {
                            printStream.append(startDate + " error reading track " + e.getMessage() + "\n");
                            e.printStackTrace();
                            filename = "errorinfile";
                        }
                        try {
                            dbrating = columnString[1].replace("\"", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            printStream.append(startDate + " error reading rating " + e.getMessage() + "\n");
                            dbrating = "0";
                        }
                        try {
                            dbTimesPlayed = columnString[2].replace("\"", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            printStream.append(startDate + " error reading times_played " + e.getMessage() + "\n");
                            dbTimesPlayed = "0";
                        }
                        try {
                            lastPlayed = columnString[3].replace("\"", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            printStream.append(startDate + " error reading last_played " + e.getMessage() + "\n");
                            lastPlayed = "";
                        }

                        // The same clause and argument serve both the lookup and the update, so
                        // every row whose bare name equals the file name in the line is affected.
                        String whereClause = fileNameColumn + " =? ";
                        String[] whereArgs = new String[]{filename};

                        if (filename != null) {
                            Cursor cursor = queryFilesByWhere(context, whereClause, whereArgs);
                            // The loop issues one update per matching row, and each update's WHERE
                            // matches all rows with that name, so n matches mean n identical
                            // updates.
                            if (cursor != null && cursor.moveToFirst()) {
                                cursor.moveToFirst();
                                while (!cursor.isAfterLast()) {
                                    // update number of times played too
                                    values.put("rating", dbrating);
                                    values.put("played_times", dbTimesPlayed);
                                    values.put("played_at", lastPlayed);
                                    contentResolver.update(uri, values, whereClause, whereArgs);
                                    cursor.moveToNext();
                                }
                                try {
                                    long timeTargetUpdated = System.currentTimeMillis();
                                    startDate = timeFormatter.formatDate(timeTargetUpdated);
                                    // A success line is logged only for names that matched. Lines
                                    // whose file is not in the library leave no trace in the log.
                                    printStream.append(startDate + " - " + context.getString(R.string.updated_success) + " " + filename + " - " + context.getString(R.string.rating) + ": " + dbrating + " - " + context.getString(R.string.times_played) + ": " + dbTimesPlayed + "\n");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                cursor.close();
                            } else if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    lineCounter++;
                }
            } catch (IOException e) {
                // A read failure stops the loop at that line, and rows updated before it stay
                // updated. The failure is logged and returned, and the closing block below still
                // runs.
                ratingsImportState = context.getString(R.string.importfile_error) + "\n" + e.toString();
                try {
                    long timeTargetUpdated = System.currentTimeMillis();
                    startDate = timeFormatter.formatDate(timeTargetUpdated);
                    printStream.append(ratingsImportState);
                    printStream.append(startDate + " process finished with error\n");
                } catch (IOException er) {
                    er.printStackTrace();
                }
            }
            // Runs after both the normal and the failed read, so a failed import's log ends with
            // "process finished with error" followed by "process finished".
            try {
                long timeTargetUpdated = System.currentTimeMillis();
                String startTime = timeFormatter.formatDate(timeTargetUpdated);
                printStream.append(startTime + " process finished\n");
                printStream.close();
                fileOutputStream.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ratingsImportState;
    }

    // Appends an increasing number to the name until no playlist with that name exists
    public String generateUniquePlaylistName(Context context, String playlistName) {
        String newPlaylistName = context != null ? playlistName : null;
        if (context != null) {
            int fileCounter = 0;
            boolean playlistNameExists = false;
            do {
                fileCounter = fileCounter + 1;
                newPlaylistName = playlistName + " " + fileCounter;
                try {
                    Long dbId = Long.valueOf(getPlaylistIdByName(context, newPlaylistName)).longValue();
                    playlistNameExists = dbId != 0;
                } catch (Exception e) {
                    playlistNameExists = false;
                }
            } while (playlistNameExists);
        }
        return newPlaylistName;
    }


    /**
     * Matches library rows by the bare file name of trackPath and, once per matching row, writes
     * the converted rating into the file at trackPath. It returns the last writer's result or
     * exception text, or null when nothing matched or the context is null.
     */
    public String exportTrackFile(Context context, String trackPath, int rating, int timesPlayed, String fileType) {
        String ratingWriteError = null;
        if (context != null) {
            String sourceFileName = trackPath.substring(trackPath.lastIndexOf("/") + 1, trackPath.length());
            String whereClause = fileNameColumn + " =?";
            String[] whereArgs = new String[]{sourceFileName};
            Cursor cursor = queryFilesByWhere(context, whereClause, whereArgs);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                cursor.moveToFirst();
                // The original star value is kept because rating is reassigned to its stored form
                // inside the loop. For example, 4 stars is written as 196 on every pass.
                final int starRating = rating;
                while (!cursor.isAfterLast()) {
                    File file = new File(trackPath);
                    // The numeric type picks the writer: 1 goes to fileTagWriter with a resource
                    // string and the times-played count, 2 to audioTagWriter, 3 to
                    // genericFileTagWriter. Any other value writes nothing and leaves the result
                    // unchanged.
                    int fileTypeInt = mediaLookup.getFileTypeById(context, fileType);

                    try {
                        int dbTimesPlayed = getTimesPlayed(context, trackPath);
                        switch (fileTypeInt) {
                            case 1:
                                rating = ratingToStoredValue(starRating);
                                String emailAddress = context.getString(R.string.dummy_email);
                                ratingWriteError = fileTagWriter.setLyrics(context, file, emailAddress, rating, dbTimesPlayed);
                                break;
                            case 2:
                                rating = ratingToStoredValue(starRating);
                                ratingWriteError = audioTagWriter.setRating(file, rating);
                                break;
                            case 3:
                                rating = ratingToStoredValue(starRating);
                                ratingWriteError = genericFileTagWriter.setRating(file, rating);
                                break;
                        }
                    } catch (Exception e) {
                        ratingWriteError = e.toString();
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            cursor.close();
            }
        }
        return ratingWriteError;
    }

    /**
     * Sets the "playlist" name column on the row whose playlists._id equals playlistId. A null
     * context or a failing update leaves the playlist unchanged without reporting it.
     */
    public void renamePlaylist(Context context, String newPlaylistName, long playlistId) {
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues playlistUpdate = new ContentValues();
            String whereClause = playlistIdColumn + " =? ";
            String[] whereArgs = new String[]{null};
            try {
                whereArgs = new String[]{Long.toString(playlistId)};
            } catch (Exception e) {
                e.printStackTrace();
            }
            playlistUpdate.put(playlistNameKey, newPlaylistName);
            try {
                contentResolver.update(playlistsUri, playlistUpdate, whereClause, whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks all entries of {@code playlistId} in sort order and rewrites each entry's sort value to a contiguous zero-based sequence (0, 1, 2, ...)
     * matching each entry by its playlist_entries._id.
     * Does nothing if {@code context} is null or the playlist is empty.
     */
    public void renumberPlaylistEntries(Context context, long playlistId) {
        if (context == null) return;
        // Entries are read and updated through this playlist's own playlists/<id>/files URI, with
        // the playlist id also repeated in the WHERE clause.
        Uri entriesUri = com.maxmpz.poweramp.player.PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("playlists").appendEncodedPath(Long.toString(playlistId)).appendEncodedPath("files").build();
        String[] projection = {entryIdColumn, entryPlaylistIdColumn, entryFileIdColumn};
        String whereClause = entryPlaylistIdColumn + " =?";
        String[] whereArgs = new String[]{Long.toString(playlistId)};
        try {
            // Ordering by the current sort column preserves the existing track order. Entries with
            // equal sort values keep whatever relative order the query returns.
            Cursor cursor = context.getContentResolver().query(entriesUri, projection, whereClause, whereArgs, entrySortColumn);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                int renumSortCount = 0;
                while (!cursor.isAfterLast()) {
                    long entryId = cursor.getLong(cursor.getColumnIndex(entryIdColumn));
                    ContentValues sortUpdate = new ContentValues();
                    // Sort values 3, 7, 20 become 0, 1, 2. Each update matches a single entry by
                    // its playlist_entries._id.
                    sortUpdate.put("sort", renumSortCount);
                    context.getContentResolver().update(entriesUri, sortUpdate, entryIdColumn + " =?", new String[]{Long.toString(entryId)});
                    renumSortCount = renumSortCount + 1;
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the Poweramp {@code ACTION_RELOAD_DATA} broadcast for the {@code "queue"} table to the Poweramp package,
     * with the caller's package name in the {@code "pak"} extra.
     */
    public void sendReloadBroadcast(Context context) {
        // Unlike most methods here, this one has no null check, so context must be non-null or the
        // getPackageName call fails.
        final String ACTION_RELOAD_DATA = "com.maxmpz.audioplayer.ACTION_RELOAD_DATA";
        final String PAMP_PACKAGE = "com.maxmpz.audioplayer";
        final Intent i = new Intent(ACTION_RELOAD_DATA);
        // Restricting the intent to the player's package delivers the broadcast only to that app.
        i.setPackage(PAMP_PACKAGE);
        i.putExtra("pak", context.getPackageName());
        i.putExtra("table", "queue");
        context.sendBroadcast(i);
    }

    /**
     * The entryId argument is compared with playlist_entries.folder_file_id, not with the entry's
     * own _id, so the caller passes the file's id. If the same file appears twice in the playlist,
     * both entries receive the new sort value.
     */
    public void updateEntrySort(Context context, long entryId, long playlistId, int sort) {
        if (context != null) {
            String playlistIdString = String.valueOf(playlistId);
            String entryIdString = String.valueOf(entryId);
            Uri entriesUri = com.maxmpz.poweramp.player.PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("playlists").appendEncodedPath(playlistIdString).appendEncodedPath("files").build();
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues sortUpdate = new ContentValues();
            sortUpdate.put("sort", sort);
            String whereClause = entryFileIdColumn + " =? AND " + entryPlaylistIdRef + "=?";
            String[] whereArgs = new String[]{entryIdString, playlistIdString};
            try {
                contentResolver.update(entriesUri, sortUpdate, whereClause, whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stores the raw rating argument without ratingToStoredValue conversion, on every row whose
     * bare name matches path. It returns null on success or for a null context, otherwise the
     * exception text. A null cursor from the lookup also ends up as an exception in the return
     * value.
     */
    public String setFileRating(Context context, String path, int rating) {
        String ratingWriteError = null;
        if (context != null) {
            String selection = fileNameColumn + " =?";

            String[] selectionArgs = null;
            String filePathNew = path.substring(path.lastIndexOf("/") + 1, path.length());
            selectionArgs = new String[]{filePathNew};
            Uri uri = com.maxmpz.poweramp.player.PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("files").build();
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues ratingUpdate = new ContentValues();
            try {
                Cursor cursor = queryFilesByWhere(context, selection, selectionArgs);
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    // One update per matching row, each with the same name clause, so all
                    // same-named rows are rewritten each time.
                    while (!cursor.isAfterLast()) {
                        ratingUpdate.put("rating", rating);
                        contentResolver.update(uri, ratingUpdate, selection, selectionArgs);
                        cursor.moveToNext();
                    }
                cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ratingWriteError = e.toString();
            }
        }
        return ratingWriteError;
    }

    /**
     * Inserts a single file row into {@code playlist_entries}, linking the file to the given playlist with the specified sort order.
     *
     * @param context    Application context used to obtain the ContentResolver.
     * @param fileId     The {@code folder_files._id} of the track to add.
     * @param playlistId The {@code playlists._id} to which the track is added.
     * @param sort       Position within the playlist.
     *                   No-op if {@code context} is null.
     */
    public void addPlaylistEntry(Context context, String fileId, long playlistId, int sort) {
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = com.maxmpz.poweramp.player.PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("playlists").appendEncodedPath(Long.toString(playlistId)).appendEncodedPath("files").build();
            ContentValues values = new ContentValues();
            values.put("sort", sort);
            values.put("folder_file_id", fileId);
            values.put("playlist_id", playlistId);
            try {
                // No check for an existing entry is made, so adding the same file twice creates
                // two entries, and the sort value is stored as given.
                contentResolver.insert(uri, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the file to the end of the play queue. The queue is read for its highest sort value
     * and the new row goes one above it, so a maximum of 7 puts the file at 8. When the cursor
     * yields no row, nextSort stays 0 and becomes 1. The MAX query is outside the try block, so
     * its exceptions reach the caller.
     */
    public void addToQueue(Context context, long fileId1) {
        if (context != null) {
            Uri uri = com.maxmpz.poweramp.player.PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("queue").build();
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            // next sort value is one above the current maximum in the queue
            int nextSort = 0;
            Cursor cur = contentResolver.query(uri, new String[]{"MAX(queue.sort)"}, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) nextSort = cur.getInt(0);
                cur.close();
            }
            nextSort++;
            // Strip table prefix: ContentValues keys are used as raw column names in INSERT.
            values.put(stripTablePrefix("queue.folder_file_id"), fileId1);
            values.put(stripTablePrefix("queue.sort"), nextSort);
            try {
                contentResolver.insert(uri, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a playlist with only its name set and does not look for an existing playlist of that
     * name. generateUniquePlaylistName can supply a free name first.
     */
    public void createPlaylist(Context context, String playlistName) {
        if (context != null && playlistName != null) {
            Uri uri = com.maxmpz.poweramp.player.PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("playlists").build();
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put(playlistNameKey, playlistName);
            try {
                contentResolver.insert(uri, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The argument is compared with playlists.playlist, the name column, so a playlist name must
     * be passed. Every playlist carrying that name is deleted.
     */
    public void deletePlaylist(Context context, String playlistId) {
        if (context != null) {
            try {
                ContentResolver resolver = context.getContentResolver();
                String expression = playlistNameColumn + " =?";
                String[] conditions = {playlistId};
                resolver.delete(playlistsUri, expression, conditions);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes one entry by its playlist_entries._id, for example the id returned by getEntryId.
     * The remaining entries keep their sort values, and renumberPlaylistEntries can close the gap.
     */
    public void removePlaylistEntry(Context context, long playlistId, String entryId) {
        if (context != null) {
            Uri uri = com.maxmpz.poweramp.player.PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("playlists").appendEncodedPath(Long.toString(playlistId)).appendEncodedPath("files").build();
            ContentResolver contentResolver = context.getContentResolver();
            String whereClause = entryIdColumn + " =?";
            String[] whereArgs = new String[]{entryId};
            try {
                contentResolver.delete(uri, whereClause, whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one line per cursor row in the format importRatings reads: each field quoted and
     * joined by "##". Rows carry file name, rating, times played, last played, album and artist;
     * the header line uses '|' but is skipped on import anyway. The cursor must carry the
     * pampname, pamprating, times_played, played_at, pampalbum and pampartist aliases, as
     * queryAllFiles provides, and this method closes it after a full export. Null values are
     * written as the text "null" by string concatenation.
     */
    public String exportRatings(Context context, Cursor cursor, DocumentFile file) throws IOException {
        OutputStream fileOutputStream = null;
        // Opening the target can throw, and that exception leaves through the throws clause before
        // anything is written.
        fileOutputStream = context.getContentResolver().openOutputStream(file.getUri());
        String ratingwriteerror = null;
        int fileNameColumnIndex;
        int fileRatingColumnIndex;
        int playedTimesColumnIndex;
        int playedAtColumnIndex;
        int albumTitleColumnIndex;
        int artistNameColumnIndex;
        String times_played;
        String last_played;
        if (fileOutputStream != null) {
            OutputStreamWriter printStream = new OutputStreamWriter(fileOutputStream);
            if (cursor != null) {
                try {
                    // An empty cursor closes the writer at once and returns null, leaving an empty
                    // file with no header.
                    if (!cursor.moveToFirst()) {
                        printStream.close();
                        return ratingwriteerror;
                    }
                    fileNameColumnIndex = cursor.getColumnIndex(fileNameAlias);
                    fileRatingColumnIndex = cursor.getColumnIndex(fileRatingAlias);
                    playedTimesColumnIndex = cursor.getColumnIndex(filePlayedTimesAlias);
                    playedAtColumnIndex = cursor.getColumnIndex(filePlayedAtAlias);
                    printStream.append("Track|Rating|Times Played|Last Played|albumTitle|artist|\n");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        albumTitleColumnIndex = cursor.getColumnIndex(albumNameAlias);
                        artistNameColumnIndex = cursor.getColumnIndex(artistNameAlias);
                        String albumTitle = cursor.getString(albumTitleColumnIndex);
                        String artist = cursor.getString(artistNameColumnIndex);
                        times_played = cursor.getString(playedTimesColumnIndex);
                        last_played = cursor.getString(playedAtColumnIndex);
                        // A row for a.mp3 with rating 3, 2 plays, played_at 17, album X and artist
                        // Y becomes "\"a.mp3\"##\"3\"##\"2\"##\"17\"##\"X\"##\"Y\"".
                        printStream.append("\"" + cursor.getString(fileNameColumnIndex) + "\"##\"" + cursor.getString(fileRatingColumnIndex) + "\"##\"" + times_played + "\"##\"" + last_played + "\"##\"" + albumTitle + "\"##\"" + artist + "\"\n");
                        cursor.moveToNext();
                    }
                    try {
                        cursor.close();
                        printStream.close();
                        fileOutputStream.close();
                    } catch (Exception e) {
                        ratingwriteerror = e.getMessage();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ratingwriteerror = e.getMessage();
                }
            } else {
                printStream.close();
            }

        }
        return ratingwriteerror;
    }

    /**
     * Returns the tracks whose albums._id equals the argument, with file id, album name, album id,
     * artist and track number, for the caller to close. Any exception, including one from a null
     * context, gives null.
     */
    public Cursor queryAlbumTracks(Context context, String albumIdString) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = filesUri;
            String[] projection = {fileIdSelect, albumNameSelect, albumIdSelect, artistNameSelect, fileTrackNumberSelect};
            String[] selectionArgs = new String[]{albumIdString};
            String selection = albumIdColumn + "=?";
            // Casting the track number to INTEGER sorts numerically, so track "10" follows "2"
            // instead of coming before it as a text comparison would.
            String orderBy = " CAST(" + fileTrackNumberAlias + " AS INTEGER) ASC";
            Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, orderBy);
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns every file with its rating, play statistics, album, artist, folder, year and
     * duration in provider order. This projection covers all the aliases that exportRatings reads.
     */
    public Cursor queryAllFiles(Context context) {
        if (context != null) {
            try {
                ContentResolver contentResolver = context.getContentResolver();
                String[] projection = {fileIdSelect, fileNameSelect, fileRatingSelect,
                        filePlayedTimesSelect, filePlayedAtSelect, fileAlbumIdSelect,
                        albumIdSelect, albumNameSelect, fileComposerIdSelect,
                        fileArtistIdSelect, artistNameSelect, folderPathSelect,
                        fileYearSelect, fileDurationSelect};
                Cursor cursor = contentResolver.query(filesUri, projection, null, null, null);
                cursor.getCount();
                return cursor;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the "_id" of the first row mediaLookup finds for the given path, or 0 when no row
     * matches or the context is null.
     */
    public long getTrackRowId(Context context, String path) {
        long rowId = 0;
        if (context != null) {
            Cursor cursor = mediaLookup.searchSongsByPath(context, path);
            if (cursor != null && cursor.moveToFirst()) {
                rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return rowId;
    }

    /**
     * Returns the named column of the first row as an int, or 0 when nothing is found. There is no
     * null-context check or try block, so a null context and resolver exceptions reach the caller.
     */
    public int queryIntColumn(Context context, String[] columns, String where, String[] whereArgs, Uri uri, String columnName) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(uri, columns, where, whereArgs, null);
        int value = 0;
        if (cursor != null && cursor.moveToFirst()) {
            if (value == 0) {
                value = cursor.getInt(cursor.getColumnIndex(columnName));
            }

        }
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    /**
     * Each check overwrites the previous one, so when an extension ends with more than one of the
     * configured suffixes, the last matching check wins. With no match, the result is 0. The
     * returned number is parsed from a string resource, so a non-numeric resource value would
     * throw NumberFormatException.
     */
    public int parseExtensionType(Context context, String extension) {
        String storedType = "0";
        if (extension.endsWith(context.getString(R.string.mp3_extension)))
        {
            storedType = context.getString(R.string.mp3_extension_value);
        }
        if (extension.endsWith(context.getString(R.string.mp4_extension)))
        {
            storedType = context.getString(R.string.mp4_extension_value);
        }
        if (extension.endsWith(context.getString(R.string.flac_extension)))
        {
            storedType = context.getString(R.string.flac_extension_value);
        }
        return Integer.parseInt(storedType);
    }

    /**
     * Returns the times_played value of the first row whose bare name matches path, or 0 when none
     * matches. The cursor is closed only when it had rows.
     */
    public int getTimesPlayed(Context context, String path) {
        int playedTimes = 0;
        if (context != null) {
            String sourceFileName = path.substring(path.lastIndexOf("/") + 1, path.length());
            String whereClause = fileNameColumn + " =?";
            String[] whereArgs = new String[]{sourceFileName};
            Cursor cursor = queryFilesByWhere(context, whereClause, whereArgs);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                playedTimes = cursor.getInt(cursor.getColumnIndex(filePlayedTimesAlias));
                cursor.close();
            }
        }
        return playedTimes;
    }

    /**
     * Lists playlists by name, ascending. In LIKE, '_' matches any single character, so the first
     * pattern hides every name starting with "smb" plus any one character. The second hides any
     * name containing ".m3u", which also covers ".m3u8". There is no null-context check.
     */
    public Cursor queryPlaylists(Context context) {
        String[] projection = {playlistsIdSelect, playlistNameSelect};
        String sortOrder = playlistNameAlias + " ASC";
        String selection = playlistNameAlias + " NOT LIKE 'smb_%' AND " +
                playlistNameAlias + " NOT LIKE '%.m3u%'";
        return context.getContentResolver().query(playlistsUri, projection, selection, null, sortOrder);
    }

    /**
     * The two ids are long values written straight into the WHERE clause, so no quoting is needed.
     * Returns the first matching entry's id as a string, or null when the file is not in the
     * playlist.
     */
    public String getEntryId(Context context, long playlistId, long fileId) {
        String entryId = null;
        if (context != null) {
            Uri uri = com.maxmpz.poweramp.player.PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("playlists").appendEncodedPath(Long.toString(playlistId)).appendEncodedPath("files").build();
            String[] projection = {entryIdSelect};
            String whereClause = entryPlaylistIdColumn + " = " + Long.toString(playlistId) + " AND " + entryFileIdColumn + " = " + Long.toString(fileId);
            try {
                Cursor cursor = context.getContentResolver().query(uri, projection, whereClause, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    entryId = cursor.getString(cursor.getColumnIndex(entryIdAlias));
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entryId;
    }

    /**
     * Exact-name lookup that returns the first match's id, or 0 for no match, a null context or an
     * exception. generateUniquePlaylistName relies on 0 meaning the name is free.
     */
    public long getPlaylistIdByName(Context context, String playlistName) {
        long playlistId = 0;
        if (context != null) {
            String[] projection = {playlistsIdSelect, playlistNameColumn};
            String selection = playlistNameColumn + " =?";
            String[] selectionArgs = new String[]{playlistName};
            try {
                Cursor cursor = context.getContentResolver().query(playlistsUri, projection, selection, selectionArgs, null);
                cursor.getCount();
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return playlistId;
    }

    /**
     * Looks up the name by playlists._id and removes playlist-file extensions from the result.
     * Returns null for a null context or when no playlist has that id.
     */
    public String getPlaylistName(Context context, String playlistId) {
        String playlistName = null;
        if (context != null) {
            String[] projection = {playlistsIdSelect, playlistNameSelect};
            String[] selectionArgs = new String[]{playlistId};
            String selection = playlistIdRef + " =?";
            Uri uri = playlistsUri;
            try {
                Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    playlistName = cursor.getString(cursor.getColumnIndex(playlistNameAlias));
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (playlistName != null) {
                // ".m3u8" is removed before ".m3u", because the reverse order would turn "x.m3u8"
                // into "x8". replace removes every occurrence, not only a trailing one.
                playlistName = playlistName.replace(".m3u8", "");
                playlistName = playlistName.replace(".m3u", "");
            }
        }
        return playlistName;
    }

    /**
     * Returns the number of tracks in a Poweramp playlist by querying the playlist files URI and counting the result set.
     * Returns 0 if the context is null or the playlist is empty or unreadable.
     *
     * @param context    Application context used to obtain the ContentResolver.
     * @param playlistId The numeric Poweramp playlist ID.
     * @return Total number of track entries in the playlist.
     */
    public int countPlaylistTracks(Context context, long playlistId) {
        int count = 0;
        if (context != null) {
            String[] projection = {playlistsIdSelect};
            String[] selectionArgs = new String[]{Long.toString(playlistId)};
            String selection = playlistIdRef + " =?";
            Uri uri = playlistFilesUri;
            try {
                Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    count = cursor.getCount();
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Queries the playlist files URI for all tracks belonging to the given playlist in the order specified by {@code sortOrder}.
     */
    public Cursor queryPlaylistTracks(Context context, long playlistId, String sortOrder) {
        if (context != null) {
            try {
                String id = String.valueOf(playlistId);
                String[] whereArgs = new String[]{id};
                String selection = playlistIdRef + " =?";
                return context.getContentResolver().query(playlistFilesUri, playlistFilesProjection, selection, whereArgs, sortOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the raw stored rating of the first row whose bare name matches path, with no
     * conversion through storedValueToRating. Gives 0 for a null path, a null context or no match.
     */
    public int getRating(Context context, String path) {
        int rating = 0;
        if (context != null && path != null) {
            String sourceFileName = path.substring(path.lastIndexOf("/") + 1, path.length());
            String whereClause = fileNameColumn + " =?";
            String[] whereArgs = new String[]{sourceFileName};
            Cursor cursor = queryFilesByWhere(context, whereClause, whereArgs);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                rating = cursor.getInt(cursor.getColumnIndex(fileRatingAlias));
                cursor.close();
            }
        }
        return rating;
    }

    /**
     * The name is placed into the SQL as a literal, with each single quote doubled, so "Don't.mp3"
     * becomes 'Don''t.mp3'. filename must be non-null, because replace runs outside the try block.
     * Returns the first match's id as a string, or null.
     */
    public String getTrackIdByFileName(Context context, String filename) {
        String trackId = null;
        if (context != null) {
            String[] projection = {fileIdSelect, fileNameSelect};
            String filenameClean = filename.replace("'","''");
            String selection = fileNameColumn + " = '" + filenameClean + "'";
            Uri uri = filesUri;
            try {
                Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null);
                cursor.getCount();
                if (cursor.moveToFirst()) {
                    trackId = cursor.getString(cursor.getColumnIndex(fileIdAlias));
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return trackId;
    }

    /**
     * Despite the parameter name this is a file id. Returns name_without_number for the row whose
     * folder_files._id equals it, or null when none matches.
     */
    public String getFileNameWithoutNumber(Context context, String fileId) {
        String filename = null;
        if (context != null) {
            String[] projection = {fileIdSelect, fileNameSelect, fileNameWithoutNumberColumn};
            String selection = fileIdColumn + " =?";
            String[] selectionArgs = new String[]{fileId};
            Uri uri = filesUri;
            try {
                Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                cursor.getCount();
                if (cursor.moveToFirst()) {
                    filename = cursor.getString(cursor.getColumnIndex(fileNameWithoutNumberColumn));
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return filename;
    }

    /**
     * where and order are raw SQL from the caller, with no selection arguments, so any values must
     * already be inlined and quoted. The caller closes the returned cursor.
     */
    public Cursor queryFilesWhere(Context context, String where, String order) {
        if (context != null) {
            String[] projection = {fileIdSelect, fileNameSelect, albumNameSelect, artistNameSelect,
                    fileRatingSelect, fileDurationSelect, folderPathSelect, filePlayedTimesSelect};
            try {
                return context.getContentResolver().query(filesUri, projection, where, null, order);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Picks a uniformly random row position from 0 to count-1 and reads its pampalbumid alias.
     * This moves the caller's cursor to that position. An empty cursor or a failed read returns
     * "".
     */
    public String getRandomAlbumId(Cursor cursor1) {
        String albumId = "";
        int index = cursor1.getCount();
        if (index == 0) {
            return albumId;
        }
        Random rand = new Random();
        int range = index;
        int randomNumber = rand.nextInt(range);
        cursor1.moveToPosition(randomNumber);
        try {
            albumId = cursor1.getString(cursor1.getColumnIndex(albumIdAlias));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albumId;
    }

    /**
     * Same approach as getRandomAlbumId but reads the pampid alias, for example from
     * queryFilesWhere or queryAllFiles. It also moves the caller's cursor, and returns "" for an
     * empty cursor or a failed read.
     */
    public String getRandomFileId(Cursor cursor4) {
        String fileId = "";
        int index = cursor4.getCount();
        if (index == 0) {
            return fileId;
        }
        try {
            Random rand = new Random();
            int range = index;
            int randomNumber = rand.nextInt(range);
            cursor4.moveToPosition(randomNumber);
            fileId = cursor4.getString(cursor4.getColumnIndex(fileIdAlias));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileId;
    }

    // Maps a 0-5 star rating to the 0-255 value written into the file tag
    public int ratingToStoredValue(int rating) {
        if (rating == 0) {
            return 0;
        }
        if (rating == 1) {
            return 1;
        }
        if (rating == 2) {
            return 64;
        }
        if (rating == 3) {
            return 128;
        }
        if (rating == 4) {
            return 196;
        }
        if (rating == 5) {
            return 255;
        }
        return 0;
    }

    // Maps a 0-255 tag value back to a 0-5 star rating; values 0-5 are returned unchanged
    public int storedValueToRating(int rating) {
        if (rating >= 0 && rating < 6) {
            return rating;
        }
        if (rating > 5 && rating < 64) {
            return 1;
        }
        if (rating >= 64 && rating < 128) {
            return 2;
        }
        if (rating >= 128 && rating < 196) {
            return 3;
        }
        if (rating >= 196 && rating < 250) {
            return 4;
        }
        if (rating >= 250) {
            return 5;
        }
        return 0;
    }


}
