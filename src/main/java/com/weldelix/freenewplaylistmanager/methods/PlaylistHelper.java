/*
 * Turns the user's filter rows and sort choice into SQL pieces for either the Poweramp library or
 * Android MediaStore, and saves and reloads those rows as small text files. A filter row travels
 * in SongData: title is the criterion, artist the operator label, year the value and album the
 * AND/OR joiner. buildWhereClause turns the rows into a selection with '?' markers, and
 * collectFilterArgs or collectSimpleFilterArgs fills the shared filterArgs list with uppercased
 * arguments in the same row order. columnFor, getProjection, sortColumn and getPlaylistNames
 * choose Poweramp only when a supported version is installed and the stored preference names it.
 * writePlaylist writes rows plus optional sortby: and linked_playlist: lines, and readPlaylists
 * parses them back.
 */
package com.weldelix.freenewplaylistmanager.methods;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.SongData;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampVersionChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

@SuppressWarnings("deprecation")
public class PlaylistHelper extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Resolves the query folder that deletePlaylist and listPlaylistFiles work in.
     */
    private final static get_Default_Path defaultPaths = new get_Default_Path();
    private final StorageUtils documentAccess = new StorageUtils();
    /**
     * Reused by listPlaylistFiles, which clears, refills and returns this same list, so a result
     * obtained earlier changes when the method runs again.
     */
    private ArrayList<String> playlistNames = new ArrayList<>();
    private final PowerampLibraryHelper powerampColumns = new PowerampLibraryHelper();
    private PlaylistManager mediaQueries = new PlaylistManager();
    /**
     * Selection arguments appended by addFilterCondition and addSimpleFilter. The collect methods
     * clear it first, so calling an add method directly appends to whatever the last collect left.
     */
    private final ArrayList<String> filterArgs = new ArrayList<>();
    private final MediaStoreQueries genreQueries = new MediaStoreQueries();
    private final PowerampVersionChecker powerampDetector = new PowerampVersionChecker();
    /**
     * Genre _ID values found by the genre branch of addFilterCondition; the list grows by one for
     * each matching genre row.
     */
    private final ArrayList<String> genreIds = new ArrayList<>();
    /**
     * Appended after each SQL operator in buildWhereClause as the bind marker for that row.
     */
    private String placeholder = "?";
    private String genreIdMatch = "=?";
    /**
     * OR chain of genre ID tests, started on the first genre ID found; after two matches it reads
     * genre_id =? OR genre_id =?.
     */
    private String genreSelection = null;

    /**
     * Every library choice reads set_playlist_pref_key from this private preferences file, with
     * the android label as the default.
     */
    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /**
     * Each row's operator label is looked up by position in operators_strings, and that index (not
     * the label) drives the value handling in addFilterCondition. A label missing from the array
     * gets index 0, the equals case.
     */
    public String[] collectFilterArgs(Context context, ArrayList<SongData> songList) {
        String[] operators = context.getResources().getStringArray(R.array.operators_strings);

        filterArgs.clear();

        for (int i = 0; i < songList.size(); i++) {
            SongData songData = songList.get(i);
            String filter = songData.getTitle();
            String filterOperator = songData.getArtist();
            String filterValue = songData.getYear();
            String filterLogical = songData.getAlbum();
            int operatorInt = 0;

            for (int j = 0; j < operators.length; j++) {
                if (operators[j].equals(filterOperator)) {
                    operatorInt = j;
                    // Setting j to the array length stops the search at the first match.
                    j = operators.length;
                }
            }

            // Rows with a null criterion add nothing here, just as buildWhereClause skips them.
            addFilterCondition(context, filter, filterOperator, filterValue, operatorInt, filterLogical);
        }

        return filterArgs.toArray(new String[filterArgs.size()]); // return array containing selection arguments
    }

    /**
     * Same row scan as collectFilterArgs, but each value only gets LIKE wildcards and uppercasing.
     * There is no minutes-to-milliseconds conversion for Duration and no genre lookup, so each row
     * adds one argument whether or not its criterion is null.
     */
    public String[] collectSimpleFilterArgs(Context context, ArrayList<SongData> songList) {
        String[] operators = context.getResources().getStringArray(R.array.operators_strings);
        filterArgs.clear();

        for (int i = 0; i < songList.size(); i++) {
            SongData songData = songList.get(i);
            String filter = songData.getTitle();
            String filterOperator = songData.getArtist();
            String filterValue = songData.getYear();
            String filterLogical = songData.getAlbum();
            int operatorInt = 0;

            for (int j = 0; j < operators.length; j++) {
                if (operators[j].equals(filterOperator)) {
                    operatorInt = j;
                    j = operators.length;
                }
            }

            addSimpleFilter(context, filter, filterOperator, filterValue, operatorInt, filterLogical);
        }

        return filterArgs.toArray(new String[filterArgs.size()]); // return array containing selection arguments
    }

    /**
     * Builds the selection from rows with a non-null criterion. The first such row gives column,
     * operator and '?', and each later one is prefixed by its own joiner from logicalSql, so the
     * first row's joiner is never used. For rows Artist/equals, then Year/>= with joiner OR, the
     * result is upper(artist) = ? OR year >= ? (with extra spaces). An empty list, or one with
     * only null criteria, returns null.
     */
    public String buildWhereClause(Context context, ArrayList<SongData> songList) {
        String selection = null;
        for (int i = 0; i < songList.size(); i++) {
            SongData songData = songList.get(i);
            String filter = songData.getTitle();
            String filterOperator = songData.getArtist();
            String filterLogical = songData.getAlbum();

            // Rows without a criterion are skipped entirely, including their joiner.
            if (filter != null) {

                // store column name in variable column, replace name when necessary
                String column = columnFor(context, filter);

                // SQL operator for the chosen filter operator, e.g. " = "
                String whereClause = operatorSql(context, filterOperator);

                // if only one argument is entered in the first row...
                if ((selection == null) && ((column != null) || (whereClause != null))) {
                    // ...start selection string...
                    selection = column + "  " + whereClause + placeholder;
                }
                // if further arguments are added...
                else if ((column != null) || (whereClause != null)) {
                    // ...add logical operator and append...
                    selection = selection + " " + logicalSql(filterLogical) + " " + column + "   " + whereClause + placeholder;
                }
            }
        }
        return selection; // return String containing selection arguments
    }

    /**
     * Only OR, ignoring case and surrounding spaces, gives OR; null, empty or any other text gives
     * AND.
     */
    private String logicalSql(String filterLogical) {
        if (filterLogical != null && filterLogical.trim().equalsIgnoreCase("OR")) {
            return "OR";
        }
        return "AND";
    }

    /**
     * Compares the label with each operator resource string in turn. Contains, begins with and
     * ends with all give LIKE, and does not contain gives NOT LIKE, because the % wildcards that
     * tell them apart are added to the argument by addFilterCondition or addSimpleFilter. An
     * unknown label returns null.
     */
    public String operatorSql(Context context, String filterOperator) {
        String whereClause = null;
        if (filterOperator.equals(context.getString(R.string.equals))) {
            whereClause = " = ";
        }

        if (filterOperator.equals(context.getString(R.string.unequal))) {
            whereClause = " != ";
        }

        if (filterOperator.equals(context.getString(R.string.largerorequal))) {
            whereClause = " >= ";
        }

        if (filterOperator.equals(context.getString(R.string.lessorequal))) {
            whereClause = " <= ";
        }

        if (filterOperator.equals(context.getString(R.string.contains))) {
            whereClause = " LIKE ";
        }

        if (filterOperator.equals(context.getString(R.string.doesnotcontain))) {
            whereClause = " NOT LIKE ";
        }

        if (filterOperator.equals(context.getString(R.string.beginswith))) {
            whereClause = " LIKE ";
        }

        if (filterOperator.equals(context.getString(R.string.endswith))) {
            whereClause = " LIKE ";
        }
        return whereClause;
    }

    /**
     * Maps a criterion label to a column expression. Text columns are wrapped in upper() because
     * the filter methods uppercase every argument, which makes text matches case-insensitive.
     * Numeric columns such as track, year and duration are compared as stored. An unmatched label
     * returns null.
     */
    public String columnFor(Context context, String filter) {
        String column;
        SharedPreferences sharedPref = getPreferences(context);
        String mediaLibrary = sharedPref.getString(context.getString(R.string.set_playlist_pref_key), context.getString(R.string.android));
        // if poweramp is not installed or if android media library is set in preferences
        if (!powerampDetector.isSupportedPowerampVersion(context) || !mediaLibrary.equals(context.getString(R.string.poweramp))) {
            column = null;
            if (filter.equals(context.getString(R.string.Artist))) {
                column = "upper(artist)";
            }
            if (filter.equals(context.getString(R.string.Album_Artist))) {
                column = "upper(album_artist)";
            }
            if (filter.equals(context.getString(R.string.Album))) {
                column = "upper(album)";
            }
            if (filter.equals(context.getString(R.string.Composer))) {
                column = "upper(composer)";
            }
            if (filter.equals(context.getString(R.string.Track_Number))) {
                column = MediaStore.Audio.Media.TRACK;
            }
            if (filter.equals(context.getString(R.string.Track_Title))) {
                column = "upper(title)";
            }
            if (filter.equals(context.getString(R.string.Year))) {
                column = MediaStore.Audio.Media.YEAR;
            }
            // MediaStore stores duration in milliseconds, which is why addFilterCondition converts
            // the minutes the user enters.
            if (filter.equals(context.getString(R.string.Duration))) {
                column = MediaStore.Audio.Media.DURATION;
            }
            if (filter.equals(context.getString(R.string.Genre))) {
                column = "upper(genre)";
            }
            if (filter.equals(context.getString(R.string.Bitrate))) {
                column = "bitrate";
            }
        }
        else {
            if (filter == null) {
                return null;
            }
            column = null;
            if (filter.equals(context.getString(R.string.Artist))) {
                column = "upper(" + powerampColumns.artistNameColumn + ")";
            }
            if (filter.equals(context.getString(R.string.Album_Artist))) {
                column = "upper(" + powerampColumns.albumArtistNameColumn + ")";
            }
            if (filter.equals(context.getString(R.string.Album))) {
                column = "upper(" + powerampColumns.albumNameColumn + ")";
            }
            if (filter.equals(context.getString(R.string.Composer))) {
                column = "upper(" + powerampColumns.composerNameColumn + ")";
            }
            if (filter.equals(context.getString(R.string.Track_Number))) {
                column = powerampColumns.fileTrackNumberColumn;
            }
            if (filter.equals(context.getString(R.string.Track_Title))) {
                column = "upper(" + powerampColumns.fileTitleTagColumn + ")";
            }
            if (filter.equals(context.getString(R.string.Year))) {
                column = powerampColumns.fileYearColumn;
            }
            if (filter.equals(context.getString(R.string.Duration))) {
                column = powerampColumns.fileDurationColumn;
            }
            if (filter.equals(context.getString(R.string.Genre))) {
                column = "upper(" + powerampColumns.genreNameColumn + ")";
            }
            // Rating and times played exist only in this branch; under MediaStore these labels
            // yield null.
            if (filter.equals(context.getString(R.string.Rating))) {
                column = powerampColumns.fileRatingColumn;
            }
            if (filter.equals(context.getString(R.string.times_played))) {
                column = powerampColumns.filePlayedTimesColumn;
            }
            // The lowercase duration label maps to the same column as Duration, so either label
            // works.
            if (filter.equals(context.getString(R.string.duration))) {
                column = powerampColumns.fileDurationColumn;
            }
            if (filter.equals(context.getString(R.string.Bitrate))) {
                column = powerampColumns.fileBitRateColumn;
            }
        }
        return column;
    }

    /**
     * The file is resolved through StorageUtils as a DocumentFile in the query folder. If it
     * cannot be found or does not exist, nothing happens.
     */
    public void deletePlaylist(Context context, String filename) {
        String deleteFile = defaultPaths.getDefaultPath(context, "query").toString() + "/" + filename;
        androidx.documentfile.provider.DocumentFile documentFile = documentAccess.findDocumentFile(new File(deleteFile), context);

        if (documentFile != null) {
            if (documentFile.exists()) {
                documentFile.delete();
            }
        }
    }

    public String[] getProjection(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        String mediaLibrary = sharedPref.getString(context.getString(R.string.set_playlist_pref_key), context.getString(R.string.android));
        String[] projection;
        // use the Poweramp library if it is installed and selected in preferences
        if (powerampDetector.isSupportedPowerampVersion(context) && mediaLibrary.equals(context.getString(R.string.poweramp))) {

            // Poweramp gets a fixed 19-entry projection of IDs, names, bitrate, play statistics,
            // duration, file names, track number and year.
            projection = new String[19];
            projection[0] = powerampColumns.fileIdColumn;
            projection[1] = powerampColumns.fileAlbumIdColumn;
            projection[2] = powerampColumns.albumNameColumn;
            projection[3] = powerampColumns.fileArtistIdColumn;
            projection[4] = powerampColumns.artistNameColumn;
            projection[5] = powerampColumns.fileAlbumArtistIdColumn;
            projection[6] = powerampColumns.fileBitRateColumn;
            projection[7] = powerampColumns.genreIdColumn;
            projection[8] = powerampColumns.genreNameColumn;
            projection[9] = powerampColumns.filePlayedAtPlain;
            projection[10] = powerampColumns.fileUpdatedAtSelect;
            projection[11] = powerampColumns.filePlayedAtColumn;
            projection[12] = powerampColumns.filePlayedTimesColumn;
            projection[13] = powerampColumns.fileDurationColumn;
            projection[14] = powerampColumns.fileNameColumn;
            projection[15] = powerampColumns.fileNameWithoutNumberColumn;
            projection[16] = powerampColumns.fileComposerIdColumn;
            projection[17] = powerampColumns.fileTrackNumberColumn;
            projection[18] = powerampColumns.fileYearColumn;

        } else {
            // Limit the returned data from the database query to only these columns.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // Releases after Q also request BITRATE and GENRE, which MediaStore.Audio.Media
                // offers from API 30; older releases get the five basic columns.
                projection = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.BITRATE,
                        MediaStore.Audio.Media.COMPOSER,
                        MediaStore.Audio.Media.GENRE,
                        MediaStore.Audio.Media.TITLE
                };
            } else {
                projection = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.COMPOSER,
                        MediaStore.Audio.Media.TITLE
                };
            }
        }
        return projection;
    }

    /**
     * Returns the duration field of the first item that has one, or null. readPlaylists fills that
     * field only from a sortby: line, so for its output this yields the saved sort value.
     */
    public String findLinkedPlaylist(ArrayList<SongData> arrayList) {
        String linkedPlaylist = null;
        for (int i = 0; i < arrayList.size(); i++) {
            SongData songData = arrayList.get(i);
            String duration = songData.getDuration();
            if (duration != null) {
                linkedPlaylist = duration;
                break;
            }
        }
        return linkedPlaylist;
    }

    /**
     * Turns a sort label into a column name for the chosen library. An empty label returns null,
     * and the no_sort label becomes an empty string. A label with no mapping, such as Genre or
     * Rating under MediaStore, is returned unchanged; under Poweramp, Artist returns
     * artistNameColumn.
     */
    public String sortColumn(Context context, String sortBy) {
        if (sortBy.equals("")) {
            return null;
        }
        SharedPreferences sharedPref = getPreferences(context);
        String mediaLibrary = sharedPref.getString(context.getString(R.string.set_playlist_pref_key), context.getString(R.string.android));

        // use the Poweramp library if it is installed and selected in preferences
        if (powerampDetector.isSupportedPowerampVersion(context) && mediaLibrary.equals(context.getString(R.string.poweramp))) {

            if (sortBy.equals(context.getString(R.string.no_sort))) {
                // After this the later comparisons see an empty string, which matches none of the
                // labels, so "" is returned.
                sortBy = "";
            }
            if (sortBy.equals(context.getString(R.string.Artist))) {
                sortBy = powerampColumns.artistNameColumn;
            }
            if (sortBy.equals(context.getString(R.string.Album))) {
                sortBy = powerampColumns.albumNameColumn;
            }
            if (sortBy.equals(context.getString(R.string.Album_Artist))) {
                sortBy = powerampColumns.albumArtistNameColumn;
            }

            if (sortBy.equals(context.getString(R.string.Genre))) {
                sortBy = powerampColumns.genreNameColumn;
            }
            if (sortBy.equals(context.getString(R.string.Composer))) {
                sortBy = powerampColumns.composerNameColumn;
            }
            if (sortBy.equals(context.getString(R.string.Year))) {
                sortBy = powerampColumns.fileYearColumn;
            }
            if (sortBy.equals(context.getString(R.string.Duration))) {
                sortBy = powerampColumns.fileDurationColumn;
            }
            if (sortBy.equals(context.getString(R.string.Rating))) {
                sortBy = powerampColumns.fileRatingColumn;
            }
            if (sortBy.equals(context.getString(R.string.Track_Number))) {
                sortBy = powerampColumns.fileTrackNumberColumn;
            }
            if (sortBy.equals(context.getString(R.string.Track_Title))) {
                sortBy = powerampColumns.fileTitleTagColumn;
            }
        } else { // use Android MediaStore library

            if (sortBy.equals(context.getString(R.string.no_sort))) {
                sortBy = "";
            }
            if (sortBy.equals(context.getString(R.string.Artist))) {
                sortBy = MediaStore.Audio.Media.ARTIST;
            }
            if (sortBy.equals(context.getString(R.string.Album_Artist))) {
                sortBy = MediaStore.Audio.Media.ALBUM_ARTIST;
            }
            if (sortBy.equals(context.getString(R.string.Album))) {
                sortBy = MediaStore.Audio.Media.ALBUM;
            }
            if (sortBy.equals(context.getString(R.string.Composer))) {
                sortBy = MediaStore.Audio.Media.COMPOSER;
            }
            if (sortBy.equals(context.getString(R.string.Duration))) {
                sortBy = MediaStore.Audio.Media.DURATION;
            }
            if (sortBy.equals(context.getString(R.string.Track_Number))) {
                sortBy = MediaStore.Audio.Media.TRACK;
            }
            if (sortBy.equals(context.getString(R.string.Track_Title))) {
                sortBy = MediaStore.Audio.Media.TITLE;
            }
            if (sortBy.equals(context.getString(R.string.Year))) {
                sortBy = MediaStore.Audio.Media.YEAR;
            }
        }
        return sortBy;
    }

    /**
     * Keeps the folder's file names that start with queryType and end in '.' plus the lowercased
     * default locale, which is the pattern writePlaylist uses; locale en_US gives the suffix
     * .en_us. The names are sorted case-insensitively, and an unresolvable folder gives an empty
     * list.
     */
    public ArrayList<String> listPlaylistFiles(Context context, String queryType) {
        String locale = Locale.getDefault().toString().toLowerCase();
        playlistNames.clear();
        File folder = defaultPaths.getDefaultPath(context, "query");
        androidx.documentfile.provider.DocumentFile documentFile = documentAccess.findDocumentFile(folder, context);
        if (documentFile != null) {
            androidx.documentfile.provider.DocumentFile[] documentFiles = documentFile.listFiles();
            if (documentFiles != null) {
                for (int i = 0; i < documentFiles.length; i++) {
                    String name = documentFiles[i].getName();
                    //  check filename extension and whether the name starts with the query type
                    if ((name.endsWith("." + locale)) && (name.startsWith(queryType))) {
                        // With no '/', lastIndexOf returns -1, so the substring starts at 0 and
                        // keeps the whole name.
                        playlistNames.add(name.substring(name.lastIndexOf("/") + 1, name.length()));
                    }
                }
            }
            //  used comparator to sort the strings without regard to case (by default it is case-sensitive)
            Comparator<String> comparator = new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareToIgnoreCase(t1);
                }
            };
            //  sort the playlist names
            Collections.sort(playlistNames, comparator);
        }
        return playlistNames;
    }

    /**
     * A local list shadows the playlistNames field, so each call returns a new list. If the cursor
     * has at least one row, the unassigned label comes first, followed by each accepted name. A
     * null or empty cursor gives an empty list without the unassigned entry.
     */
    public ArrayList<String> getPlaylistNames(Context context) {
        ArrayList<String> playlistNames = new ArrayList<String>();
        SharedPreferences sharedPref = getPreferences(context);
        String mediaLibrary = sharedPref.getString(context.getString(R.string.set_playlist_pref_key), context.getString(R.string.android));

        if (powerampDetector.isSupportedPowerampVersion(context) && mediaLibrary.equals(context.getString(R.string.poweramp))) {
            Cursor cursor = powerampColumns.queryPlaylists(context);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    playlistNames.add(context.getString(R.string.unassigned));
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String value = cursor.getString(cursor.getColumnIndex(powerampColumns.playlistNameAlias));
                        // omit playlists that end with .m3u/.m3u8 and playlists starting with smb_
                        if ((value != null) && !value.endsWith(".m3u") && !value.endsWith(".m3u8") && !value.startsWith("smb_")) {
                            playlistNames.add(value);
                        }
                        cursor.moveToNext();
                    }
                }
                // Closed once the cursor is non-null, whether or not it had rows.
                cursor.close();
            }
        } else {
            Cursor cursor = mediaQueries.queryPlaylists(context);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    playlistNames.add(context.getString(R.string.unassigned));
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Same filtering as the Poweramp branch, read from MediaStore's playlist
                        // NAME column.
                        String value = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                        if ((value != null) && !value.endsWith(".m3u") && !value.endsWith(".m3u8") && !value.startsWith("smb_")) {
                            playlistNames.add(value);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return playlistNames;
    }

    /**
     * Turns one filter row into a selection argument appended to filterArgs, or, for the genre
     * column, into genre ID lookups instead of an argument. A null criterion adds nothing.
     */
    public void addFilterCondition(Context context, String filterCriterion, String filterOperator, String filterValue, int operatorPosition, String logicalOperatorValue) {
        String filter = filterCriterion;
        String value;
        // exception for spinner to enter only duration in minutes
        if (filter != null) {
            if (filter.equals(context.getString(R.string.Duration))) {
                try {
                    // The spinner value is minutes and the column holds milliseconds, so "3"
                    // becomes 180000. Text that is not a whole number becomes "0".
                    int durationMinutes = Integer.parseInt(filterValue);
                    value = String.valueOf(60000 * durationMinutes);
                } catch (NumberFormatException e) {
                    value = "0";
                    e.printStackTrace();
                }
            } else {
                value = filterValue;
            }

            // Positions 0 to 3 set the SQL operator, and positions 4 to 7 wrap the value in %
            // wildcards for LIKE. With position 6, rock becomes rock% and then ROCK% after
            // uppercasing. Any other position leaves both unchanged.
            switch (operatorPosition) {
                case 0:
                    // equal to
                    filterOperator = " = ";
                    break;
                case 1:
                    // unequal to
                    filterOperator = " != ";
                    break;
                case 2:
                    // larger or equal
                    filterOperator = " >= ";
                    break;
                case 3:
                    // less than or equal
                    filterOperator = " <= ";
                    break;
                case 4:
                    // contains argument
                    value = "%" + value + "%";
                    break;
                case 5:
                    // does not contain argument
                    value = "%" + value + "%";
                    break;
                case 6:
                    // begins with argument
                    value = value + "%";
                    break;
                case 7:
                    // ends with argument
                    value = "%" + value;
                    break;
            }

            // exception for genre filter to look up IDs for genre names
            if (filter.equals(MediaStore.Audio.AudioColumns.GENRE)) {
                // query genres with matching names
                String selection = "upper(" + MediaStore.Audio.Genres.NAME + ") " + filterOperator + placeholder;
                // Genres are matched on upper(name) with the current operator. Each returned
                // non-null _ID is stored in genreIds and adds one genre ID test to genreSelection.
                Cursor cursor = genreQueries.queryPlaylistsByName(context, selection, value);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int i;
                        String genreId;
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor
                            // has no _ID column.
                            i = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                            genreId = cursor.getString(i);
                            if (genreId != null) {
                                genreIds.add(genreId);
                                // match on the genre ID column
                                filter = MediaStore.Audio.Media.GENRE_ID;
                                if (genreSelection == null) {
                                    genreSelection = filter + " " + genreIdMatch;
                                } else {
                                    genreSelection = genreSelection + " OR " + filter + " " + genreIdMatch;
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            } else {
                // Uppercased so it compares against the upper()-wrapped text columns from
                // columnFor.
                filterArgs.add(value.toUpperCase());
            }
        }
    }

    /**
     * Applies only the wildcard step and ignores filterCriterion, so positions 0 to 3 pass the
     * value through unchanged. Position 7 with abc gives %ABC.
     */
    public void addSimpleFilter(Context context, String filterCriterion, String filterOperator, String filterValue, int operatorPosition, String logicalOperatorValue) {

        String value = filterValue;

        switch (operatorPosition) {
            case 4:
                // contains argument
                value = "%" + filterValue + "%";
                break;
            case 5:
                // does not contain argument
                value = "%" + filterValue + "%";
                break;
            case 6:
                // begins with argument
                value = filterValue + "%";
                break;
            case 7:
                // ends with argument
                value = "%" + filterValue;
                break;
        }
        filterArgs.add(value.toUpperCase());
    }

    /**
     * Reads a saved filter file into SongData. Each album|title|artist|year| line becomes a row,
     * mapping back to joiner, criterion, operator label and value. A sortby: line becomes an item
     * holding only the sort value in duration, and a linked_playlist: line one holding only the
     * name in genre. A missing folder or file gives an empty list, and an IOException stops
     * reading with the items read so far.
     */
    public ArrayList<SongData> readPlaylists(Context context, File folder, File file) {

        ArrayList<SongData> playList = new ArrayList<>();

        androidx.documentfile.provider.DocumentFile df = documentAccess.findDocumentFile(folder, context);

        if (df != null) {
            // findFile matches a display name, so the File is passed by its toString(), which for
            // a bare name such as q.Rock.en_us is just that name.
            androidx.documentfile.provider.DocumentFile dfFile = df.findFile(file.toString());
            if (dfFile != null) {
                InputStream inputStream = null;

                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    inputStream = contentResolver.openInputStream(dfFile.getUri());
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) {

                        SongData songData = new SongData();

                        // Branch order matters: any non-sortby line containing '|' is parsed as a
                        // row first, so a linked_playlist: line is recognized only when it has no
                        // '|'.
                        if (!line.startsWith("sortby:") && line.contains("|")) {
                            // Splitting keeps empty fields, so each of the four fields reaches its
                            // own setter.
                            String[] tokens = line.split("\\|", -1);
                            // The trailing '|' written by writePlaylist yields a fifth, empty
                            // token, so written rows give 5 tokens. Lines with fewer than 4 are
                            // skipped.
                            if (tokens.length >= 4) {

                                songData.setAlbum(tokens[0]);
                                songData.setTitle(tokens[1]);
                                songData.setArtist(tokens[2]);
                                songData.setYear(tokens[3]);

                                playList.add(songData);

                            }

                        } else if (line.startsWith("sortby:")) {
                            String value = line.replace("sortby:", "").trim();
                            // A trailing comma is dropped, so sortby:Artist, gives Artist.
                            if (value.endsWith(",")) {
                                value = value.substring(0, value.lastIndexOf(","));
                            }
                            songData.setDuration(value);
                            playList.add(songData);
                        } else if (line.startsWith("linked_playlist:")) {
                            // Each token overwrites genre, so the last one wins:
                            // linked_playlist:Road splits into linked_playlist and Road and stores
                            // Road.
                            StringTokenizer tokens = new StringTokenizer(line, ":");
                            while (tokens.hasMoreTokens()) {
                                songData.setGenre(tokens.nextToken());
                            }
                            playList.add(songData);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the stream whether reading finished or threw.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return playList;
    }

    /**
     * Like readPlaylists but returns only the rows. Lines with '|' and at least four fields become
     * SongData rows, and every other line, including sortby: and linked_playlist: lines without
     * '|', is dropped.
     */
    public ArrayList<SongData> readPlaylistEntries(Context context, File folder, File file) {
        ArrayList<SongData> playList = new ArrayList<>();

        androidx.documentfile.provider.DocumentFile df = documentAccess.findDocumentFile(folder, context);

        if (df != null) {
            androidx.documentfile.provider.DocumentFile dfFile = df.findFile(file.toString());
            if (dfFile != null) {
                InputStream inputStream = null;

                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    inputStream = contentResolver.openInputStream(dfFile.getUri());
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        SongData songData = new SongData();
                        if (line.startsWith("sortby:") && (line.startsWith("linked_playlist:"))) {
                            continue;
                        } else if (line.contains("|")) {
                            String[] tokens = line.split("\\|", -1);
                            if (tokens.length >= 4) {

                                songData.setAlbum(tokens[0]);
                                songData.setTitle(tokens[1]);
                                songData.setArtist(tokens[2]);
                                songData.setYear(tokens[3]);
                                playList.add(songData);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return playList;
    }

    /**
     * Writes songList as a filter file in playlistFolder, replacing any file of the same name. It
     * returns a status message: the permission text, error_create_file plus the name, or written
     * plus the name. An empty playlistName skips everything and returns null.
     */
    public String writePlaylist(Context context, String playlistName, File playlistFolder, List<SongData> songList, String sortOption, String linkedPlaylist, String queryType) throws IOException {
        String locale = Locale.getDefault().toString().toLowerCase();
        String nameToUse;
        if (playlistName.length() == 0) {
            nameToUse = null;
        } else {
            // A name already ending in the locale suffix is kept as given. With locale en_us and
            // queryType q, Rock becomes q.Rock.en_us, while q.Rock.en_us stays as it is.
            if (!playlistName.endsWith("." + locale)) {
                StringBuilder sb = new StringBuilder();
                sb.append(queryType).append(".").append(playlistName).append(".").append(locale);  // prefix query type to output filename
                nameToUse = sb.toString();
            } else {
                nameToUse = playlistName;
            }

            OutputStream os = null;
            OutputStreamWriter osw = null;

            String error = null;

            try {
                androidx.documentfile.provider.DocumentFile playlistFile;
                androidx.documentfile.provider.DocumentFile documentFile = documentAccess.findDocumentFile(playlistFolder, context);

                if (documentFile != null) {
                    // check whether internal write permissions have been given
                    if (documentFile.exists()) {

                        // Any old file is deleted first so that the new one can be created under
                        // the same name.
                        androidx.documentfile.provider.DocumentFile oldfile = documentFile.findFile(nameToUse);
                        if (oldfile != null) {
                            oldfile.delete();
                        }
                        // The MIME type is text/ plus the locale string, for example text/en_us.
                        playlistFile = documentFile.createFile("text/" + locale, nameToUse);
                        // get an output stream and a writer to write to the playlist
                        ContentResolver resolver = context.getContentResolver();
                        os = resolver.openOutputStream(playlistFile.getUri());
                        osw = new OutputStreamWriter(os);
                    } else {
                        // permission error message
                        error = playlistFolder.getPath() + context.getString(R.string.setpermissions_internal);
                    }
                } else {
                    error = playlistFolder.getPath() + context.getString(R.string.setpermissions_internal);// permission error message
                }
            } catch (Exception e) {
                // An exception here leaves error and osw null. The later osw.append or osw.close
                // then throws NullPointerException, which is caught below and reported as
                // error_create_file.
                e.printStackTrace();
            }

            // no error message has been set
            if (error == null) {
                // add info to the playlist based on size of songList array
                for (int i = 0; i < songList.size(); i++) {
                    // read entries from songList array
                    SongData songData = songList.get(i);
                    String title;
                    String artist;
                    String album = songData.getAlbum();
                    String year;
                    // Rows missing the value, operator or criterion are skipped; album, the
                    // joiner, is not checked.
                    if (songData.getYear() != null && songData.getArtist() != null && songData.getTitle() != null) {
                            title = songData.getTitle();
                            artist = songData.getArtist();
                            year = songData.getYear();

                        // Written as album|title|artist|year| with a trailing separator, the
                        // layout readPlaylists splits back into four fields.
                        String line = album + "|" + title + "|" + artist + "|" + year + "|" + "\n";  // add new line char

                        // write line to playlist file
                        if (osw != null) {
                            osw.append(line);
                        }
                    }
                }
                try {
                    // write sorting order
                    if ((sortOption != null) && (sortOption.length() > 0)) {
                        // Written only for a non-empty sortOption; readPlaylists puts it back in
                        // the duration field.
                        osw.append("sortby:" + sortOption + "\n"); // add line "sortby:"

                    }
                    // write linked playlist
                    if ((linkedPlaylist != null) && (!linkedPlaylist.equals(context.getString(R.string.unassigned)))) {
                        // The unassigned label means no linked playlist, so that case writes no
                        // line.
                        osw.append("linked_playlist:" + linkedPlaylist + "\n"); // add line "linked_playlist:"
                    }
                    // Closing the writer flushes its buffered text before the underlying stream is
                    // closed.
                    osw.close();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    error = context.getString(R.string.error_create_file) + " " + nameToUse;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    error = context.getString(R.string.error_create_file) + " " + nameToUse;
                }
            }
            // The success message is used only when no earlier step set an error.
            if (error == null) {
                error = context.getString(R.string.written) + " " + nameToUse;
            }
            return error;
        }
        // Reached only when playlistName is empty, so the value is null.
        return nameToUse;
    }
}
