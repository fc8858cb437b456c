/*
 * Wraps ContentResolver queries against the device media store for audio tracks, playlists and
 * genres, and adds file-extension checks and deletion helpers. Most single-value lookups share one
 * pattern. They build a projection and an `_id = ?` selection, query, read the first row if there
 * is one, close the cursor and return the value. They give null (or 0) when the context is null,
 * the query throws or no row matches. Methods that return a Cursor leave it open for the caller to
 * close; getFileTypeById is the one internal caller of such a method and closes that cursor
 * itself. No state is shared between calls except the constant column names and the uris helper.
 */
package com.weldelix.freenewplaylistmanager.methods;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;

import java.io.File;
import java.util.Random;

/**
 * Although declared as an activity, every method here works from the Context and Cursor arguments
 * it is given, so an instance made with the public no-argument constructor is enough to call them.
 */
public class MediaStoreQueries extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Raw column names used in projections, selections and column-index lookups; a read only finds
     * a column that the same method put in its projection.
     */
    private final String bucketDisplayNameColumn = "bucket_display_name";
    private final String composerColumn = "composer";
    private final String dataColumn = "_data";
    private final String dateAddedColumn  = "date_added";
    private final String durationColumn = "duration";
    private final String idColumn = "_id";
    private final String trackColumn = "track";
    private final String titleColumn = "title";
    private final String albumColumn = "album";
    private final String artistColumn = "artist";
    private final String artistIdColumn = "artist_id";
    private final String yearColumn = "year";
    private final String genreColumn = "genre";
    private final String genreIdColumn = "genre_id";

    /**
     * Supplies the content URIs for audio media, playlists, playlist members, genres and genre
     * members used below; only queryGenreMembers(Context, String, String[]) and getGenreNameById
     * build their URI elsewhere.
     */
    private final MediaUris uris = new MediaUris();

    public MediaStoreQueries() {
    }

    /**
     * Returns the _data value of the audio row with this _id, or null when the context or id is
     * null, the query throws or no row matches.
     */
    public String getFilePathById(Context context, String id) {
        if (context == null) {
            return null;
        }

        String newFilePath = null;
        if (id != null) {

            ContentResolver contentResolver = context.getContentResolver();

            String[] projection = {idColumn, dataColumn};

            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uris.audioMediaUri(), projection, "_id = ?", new String[] {id}, null);
            }
            catch (Exception e ) {
                e.printStackTrace();
            }

            // Both a null cursor and an empty result end here; close sits in its own try so that
            // the null case is caught rather than escaping, and either way the method returns
            // null.
            if (cursor == null || !cursor.moveToFirst()) {
                try {
                    cursor.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            cursor.moveToFirst();
            // getColumnIndexOrThrow throws if _data were dropped from the projection, whereas
            // getColumnIndex would return -1.
            int dataIndex = cursor.getColumnIndexOrThrow(dataColumn);
            newFilePath = cursor.getString(dataIndex);
            cursor.close();
        }

        return newFilePath;
    }

    /**
     * Finds an audio _id from the file name alone: the text after the last slash is matched
     * anywhere inside _data, and the first matching row's _id is returned.
     */
    public String getIdByFileName(Context context, String filePath) {

        if (filePath == null) {
            return null;
        }

        // An empty path returns here before any query; without this the pattern would be just %%
        // and match every row.
        if (context == null || filePath.length() <= 0) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();

        String id = null;

        // Example: /storage/music/song.mp3 gives song.mp3; a path with no slash makes lastIndexOf
        // return -1, so the whole string is used.
        String songName = filePath.substring(filePath.lastIndexOf("/", filePath.length()) + 1);

        String[] projection = {idColumn};

        String selection = dataColumn + " LIKE ?";
        // The name is wrapped in % signs, so any _data containing it matches, including mysong.mp3
        // for song.mp3, and any _ or % in the name also acts as a LIKE wildcard; when several rows
        // match, whichever the provider returns first wins.
        String[] selectionArgs = {"%" + songName + "%"};

        Cursor selectionCursor = null;
        try {
            selectionCursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (selectionCursor != null && selectionCursor.getCount()>0  && selectionCursor.moveToFirst()) {
            int idIndex = selectionCursor.getColumnIndexOrThrow(idColumn);
            id = selectionCursor.getString(idIndex);
        }

        if (selectionCursor != null) {
            selectionCursor.close();
        }

        return id;
    }

    /**
     * Returns an open cursor over the audio row with this _id, or null for null input or a thrown
     * query; the caller owns and must close it. Its projection includes _data, which
     * getFileTypeById reads.
     */
    public Cursor queryTrackById(Context context, String id) {
        if (id == null || context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = null;

        // Several entries are literals rather than the fields; they name the same columns, plus
        // album_id, _size and date_modified, which have no field.
        String[] projection = {idColumn, "album", "album_id", "artist", "_data", yearColumn,
                composerColumn, "duration", "title", "_size", "date_modified", "date_added",
                trackColumn};

        String[] selectionArgs = new String[] {id};

        Uri uri = uris.audioMediaUri();

        try {
            cursor = contentResolver.query(uri, projection, "_id  = ?", selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Returns the title of the audio row with this _id, or null when the context is null, the
     * query throws or no row matches; getTitleById performs the identical lookup.
     */
    @Nullable
    public String getSongTitleById(Context context, String id) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String songTitle = null;

        String[] projection = { idColumn, titleColumn };

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            // title is in the projection, so getColumnIndex finds it and never returns -1 here.
            songTitle = cursor.getString(cursor.getColumnIndex(titleColumn));
        }

        if (cursor != null) {
            cursor.close();
        }

        return songTitle;

    }

    /**
     * Reads _id from the cursor's current row, so the caller must have positioned the cursor
     * first; the value is read with getInt and widened to long, and getColumnIndexOrThrow throws
     * if _id is not among the cursor's columns.
     */
    public long getIdFromCursor(Cursor cursor) {
        int index = cursor.getColumnIndexOrThrow(idColumn);
        return cursor.getInt(index);
    }

    /**
     * Reads title from the current row; the cursor must be positioned and must include title, or
     * getColumnIndexOrThrow throws.
     */
    public String getTitleFromCursor(Cursor cursor) {
        int titleIndex = cursor.getColumnIndexOrThrow(titleColumn);
        return cursor.getString(titleIndex);
    }

    /**
     * Same query as getSongTitleById: the title for an _id, or null when nothing is found or the
     * context is null.
     */
    public String getTitleById(Context context, String id) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String songTitle = null;

        String[] projection = { idColumn, titleColumn };

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            songTitle = cursor.getString(cursor.getColumnIndex(titleColumn));
        }
        if (cursor != null) {
            cursor.close();
        }
        return songTitle;
    }

    /**
     * Returns the track column for the _id through getString, so a numeric value arrives as its
     * text form; null when no row matches, the query throws or the context is null.
     */
    @Nullable
    public String getTrackNumberById(Context context, String id) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String songTrackNumber = null;

        String[] projection = { idColumn, trackColumn };

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            songTrackNumber = cursor.getString(cursor.getColumnIndex(trackColumn));
        }

        if (cursor != null) {
            cursor.close();
        }

        return songTrackNumber;
    }

    /**
     * Returns the year column for the _id as text through getString; null when no row matches, the
     * query throws or the context is null.
     */
    @Nullable
    public String getYearById(Context context, String id) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String songYear = null;

        String[] projection = {idColumn, yearColumn};

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            songYear = cursor.getString(cursor.getColumnIndex(yearColumn));
        }

        if (cursor != null) {
            cursor.close();
        }

        return songYear;
    }

    /**
     * One of three _data lookups by _id, alongside getFilePathById and getFilePathFromId; it omits
     * the explicit null-id return of getFilePathById and passes id straight into the selection
     * arguments.
     */
    public String getFilePath(Context context, String id) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String filePath = null;

        String[] projection = {idColumn, dataColumn};

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            filePath = cursor.getString(cursor.getColumnIndex(dataColumn));
        }
        if (cursor != null) {
            cursor.close();
        }
        return filePath;
    }

    /**
     * Counts a playlist's member rows by querying its members URI for _id alone and taking
     * getCount; returns 0 for a null context, a thrown query or an empty playlist.
     */
    public int getPlaylistSongCount(Context context, long playlistId) {

        if (context == null) {
            return 0;
        }
        ContentResolver contentResolver = context.getContentResolver();
        int count = 0;

        Uri playlistUri = uris.playlistMembersUri(playlistId);
        Cursor playlistCursor = null;

        String[] projection =  {idColumn};

        try {
            playlistCursor = contentResolver.query(playlistUri, projection, null, null, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        // When moveToFirst fails the playlist is empty and count keeps its starting 0.
        if (playlistCursor!=null && playlistCursor.moveToFirst()) {
            count = playlistCursor.getCount();
        }

        if (playlistCursor != null) {
            playlistCursor.close();
        }

        return count;
    }

    /**
     * Counts the member rows of one genre. Returns 0 for a null context, a failed query or an
     * empty genre.
     */
    public int getGenreMemberCount(Context context, long genreId) {

        if (context == null) {
            return 0;
        }
        ContentResolver contentResolver = context.getContentResolver();
        int count = 0;

        Uri genreUri = uris.genreMembersUri(genreId);
        Cursor genreCursor = null;

        String[] projection =  {idColumn};

        try {
            genreCursor = contentResolver.query(genreUri, projection, null, null, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (genreCursor!=null && genreCursor.moveToFirst()) {
            count = genreCursor.getCount();
        }

        if (genreCursor != null) {
            genreCursor.close();
        }

        return count;
    }

    /**
     * Returns an open, caller-owned cursor over a playlist's members with the track metadata
     * columns and _data, or null only for a null context. Unlike most queries here, resolver
     * exceptions are not caught and reach the caller.
     */
    public Cursor queryPlaylistSongs(Context context, long playListId) {

        Cursor songCursor = null;

        if (context != null) {

            ContentResolver contentResolver = context.getContentResolver();

            Uri playlistUri = uris.playlistMembersUri(playListId);

            String[] columns = { idColumn, trackColumn, artistColumn,
                    titleColumn, albumColumn, durationColumn, yearColumn, "album_id", composerColumn,
                    dataColumn };

            // No selection and no sort order are given, so every member row comes back in whatever
            // order the provider returns.
            songCursor = contentResolver.query(playlistUri, columns, null, null, null);
        }

        return songCursor;
    }

    /**
     * The member rows of one genre, with the same columns as queryPlaylistSongs. Query exceptions
     * are not caught. Returns null only for a null context.
     */
    public Cursor queryGenreMembers(Context context, long genreId) {

        Cursor songCursor = null;

        if (context != null) {

            ContentResolver contentResolver = context.getContentResolver();

            Uri genreUri = uris.genreMembersUri(genreId);

            // The column list matches queryPlaylistSongs, so code that reads one of these cursors
            // can read the other.
            String[] columns = { idColumn, trackColumn, artistColumn,
                    titleColumn, albumColumn, durationColumn, yearColumn, "album_id", composerColumn,
                    dataColumn };

            songCursor = contentResolver.query(genreUri, columns, null, null, null);
        }

        return songCursor;
    }

    /**
     * Runs a raw selection over all audio rows with no bound arguments, so values must be written
     * inline and the selection must contain no ? placeholder. It returns artist_id and date_added
     * but not _data; querySongsWithData adds that. The cursor is caller-owned, and the method
     * returns null for a null context or a thrown query.
     */
    public Cursor querySongs(Context context, String selection) {

        if (context != null) {

            ContentResolver contentResolver = context.getContentResolver();

            String[] columns = {idColumn, trackColumn, artistColumn, artistIdColumn,
                    titleColumn, albumColumn, durationColumn, yearColumn, composerColumn,
                    dateAddedColumn};

            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uris.audioMediaUri(), columns, selection, null, null);
            } catch (Exception e ) {
                e.printStackTrace();
            }
            return cursor;
        }

        return null;
    }

    /**
     * Returns playlist _id and name rows for a raw selection with no bound arguments; the caller
     * closes the cursor, and the method returns null for a null context or a thrown query.
     */
    public Cursor queryPlaylists(Context context, String selection) {
        if (context != null) {

            ContentResolver contentResolver = context.getContentResolver();

            Uri playlistUri = uris.playlistsUri();

            String[] projection =  {idColumn, MediaStore.Audio.Playlists.NAME};

            try {
                Cursor cursor = contentResolver.query(playlistUri, projection, selection, null, null);
                return cursor;
            } catch (Exception e ) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns genre _id and name rows for a raw SQL selection, or null on a null context or a
     * failed query.
     */
    public Cursor queryGenres(Context context, String selection) {
        if (context != null) {

            ContentResolver contentResolver = context.getContentResolver();

            Uri genreUri = uris.genresUri();

            String[] projection =  {idColumn, MediaStore.Audio.Genres.NAME};

            try {
                Cursor cursor = contentResolver.query(genreUri, projection, selection, null, null);
                return cursor;
            } catch (Exception e ) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Deletes the file through the DocumentFile that StorageUtils finds for it, acting only when
     * that reports the file exists. Any exception from the lookup or the delete is printed and
     * swallowed, and the boolean from delete is discarded, so the method gives no signal of
     * success.
     */
    public void deleteMediaFile(Context context, File file) {
        if (context == null) {
            return;
        }
        try {
            StorageUtils storageUtils = new StorageUtils();
            androidx.documentfile.provider.DocumentFile documentFile = storageUtils.findDocumentFile(file, context);

            if (documentFile.exists()) {
                documentFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive extension test against a fixed list; null gives false. Example: Track.MP3
     * lowercases to track.mp3 and matches, while track.mp3.bak does not, since only the end of the
     * name is tested.
     */
    public boolean isAudioFile(String fileName) {
        boolean isAudioFileValue = false;
        if (fileName != null) {
            fileName = fileName.toLowerCase();
            // set isAudioFileValue to true if any one of the formats matches
            if (fileName.endsWith(".aa3")
                    || fileName.endsWith(".aac")
                    || fileName.endsWith(".flac")
                    || fileName.endsWith(".mp3")
                    || fileName.endsWith(".mp4")
                    || fileName.endsWith(".mpa")
                    || fileName.endsWith(".m4a")
                    || fileName.endsWith(".opus")
                    || fileName.endsWith(".ogg")
                    || fileName.endsWith(".pcm")
            )
            {
                isAudioFileValue = true;
            }
        }
        return isAudioFileValue;
    }

    /**
     * Same test as isAudioFile with a wider list: it also accepts .aiff, .ape and .dfs, so any
     * name isAudioFile accepts is accepted here too.
     */
    public boolean isSupportedAudioFile(String fileName) {
        boolean isAudioFileValue = false;
        if (fileName != null) {
            fileName = fileName.toLowerCase();
            // set isAudioFileValue to true if any one of the formats matches
            if (fileName.endsWith(".aa3")
                    || fileName.endsWith(".aac")
                    || fileName.endsWith(".aiff")
                    || fileName.endsWith(".ape")
                    || fileName.endsWith(".dfs")
                    || fileName.endsWith(".flac")
                    || fileName.endsWith(".mp3")
                    || fileName.endsWith(".mp4")
                    || fileName.endsWith(".mpa")
                    || fileName.endsWith(".m4a")
                    || fileName.endsWith(".opus")
                    || fileName.endsWith(".ogg")
                    || fileName.endsWith(".pcm")
            )
            {
                isAudioFileValue = true;
            }
        }
        return isAudioFileValue;
    }

    /**
     * Deletes the audio row whose _id equals id. Because id is an int concatenated into the
     * selection, only digits and a possible minus sign reach the SQL. Failures are printed and
     * swallowed, and the deleted-row count is discarded.
     */
    public void deleteSongById(Context context, int id) {
        if (context == null) {
            return;
        }
        Uri uri = uris.audioMediaUri();
        ContentResolver contentResolver = context.getContentResolver();

        try {
            contentResolver.delete(uri,
                    idColumn + " = " + id,
                    null);
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Queries genre membership across all genres at a fixed external-volume URI and returns
     * audio_id and genre_id pairs filtered by the caller's selection and arguments. The context
     * must be non-null, exceptions reach the caller and the caller closes the cursor.
     */
    public Cursor queryGenreMembers(Context context, String selection, String[] selectionArgs) {
        return context.getContentResolver()
                .query(Uri.parse("content://media/external/audio/genres/all/members"),
                        new String[]{ "audio_id", "genre_id"}, selection, selectionArgs, null);

    }

    /**
     * Returns album_artist for the _id by position: it sits at index 1 in the projection, after
     * album_id, so reordering the projection changes which column is read.
     */
    public String getAlbumArtistById(Context context, String id) {

        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();

        String[] projection = {"album_id", "album_artist"};

        String[] selectionArgs = new String[] {id};

        Cursor cursor = null;
        String artist = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, "_id=?",
                    selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            artist = cursor.getString(1);
        }

        if (cursor != null) {
            cursor.close();
        }

        return artist;
    }

    /**
     * Returns album_id for the _id as a Long, with 0 meaning not found: a null context, a thrown
     * query, no row, or a null or non-numeric value all give 0.
     */
    public Long getAlbumIdById(Context context, String id) {
        if (context == null) {
            return 0L;
        }
        ContentResolver contentResolver = context.getContentResolver();
        long albumId = 0;

        String[] projection = {idColumn, "album_id"};

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            try {
                // The value is read as text and parsed; Long.parseLong throws
                // NumberFormatException for null as well as for non-numeric text, and the catch
                // leaves albumId at 0.
                albumId = Long.parseLong(cursor.getString(cursor.getColumnIndex("album_id")));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return albumId;

    }

    /**
     * Returns the album column for the _id, or null when the context is null, the query throws or
     * no row matches.
     */
    public String getAlbumNameById(Context context, String id) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String albumTitle = null;

        String[] projection = {idColumn, albumColumn};

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            albumTitle = cursor.getString(cursor.getColumnIndex(albumColumn));
        }

        if (cursor != null) {
            cursor.close();
        }

        return albumTitle;

    }

    /**
     * Returns an open cursor over every audio row with no selection, which the caller closes.
     * Exceptions reach the caller, and null comes back only for a null context.
     */
    public Cursor queryAllSongs(Context context) {
        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();

        String[] projection;

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        // genre and genre_id are requested only when SDK_INT is above Q; at Q and below the cursor
        // lacks them, so readers must look those columns up with getColumnIndex and handle -1.
        if(currentapiVersion > android.os.Build.VERSION_CODES.Q){
            projection = new String[]{idColumn, trackColumn, artistColumn,
                    titleColumn, albumColumn, durationColumn, dataColumn, yearColumn,
                    composerColumn, genreColumn, genreIdColumn};
        }
        else {
            projection = new String[]{idColumn, trackColumn, artistColumn,
                    titleColumn, albumColumn, durationColumn, dataColumn, yearColumn,
                    composerColumn};
        }

        String selection = null;

        return contentResolver.query(uris.audioMediaUri(),
                projection, selection, null, null);

    }

    /**
     * Returns the artist column for the _id, or null when the context is null, the query throws or
     * no row matches.
     */
    public String getArtistById(Context context, String id) {

        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String artist = null;
        Cursor cursor = null;

        String[] projection = {idColumn, artistColumn};

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            artist = cursor.getString(cursor.getColumnIndex(artistColumn));
        }

        if (cursor != null) {
            cursor.close();
        }

        return artist;
    }

    /**
     * Works like getIdByFileName but first turns backslashes into slashes so that such paths also
     * split on their last separator. Example: C:\music\x.mp3 becomes C:/music/x.mp3, and x.mp3 is
     * then matched anywhere inside _data.
     */
    @Nullable
    public String getIdByPath(Context context, String path) {

        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();

        String song_id = null;

        path = path.replace("\\", "/");

        String[] projection = {idColumn};

        String selection;

        // get song_name, enclose in percentage signs ; add SQL LIKE command
        String songName = path.substring(path.lastIndexOf("/") + 1, path.length());

        selection = dataColumn + " LIKE ?";
        String[] selectionArgs = {"%" + songName + "%"};

        Cursor selectionCursor = null;
        try {
            selectionCursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (selectionCursor != null && selectionCursor.moveToFirst()) {
            song_id = selectionCursor.getString(selectionCursor.getColumnIndex(idColumn));
        }

        if (selectionCursor != null) {
            selectionCursor.close();
        }

        return song_id;
    }

    /**
     * Returns the composer column for the _id, or null when the context is null, the query throws
     * or no row matches.
     */
    @Nullable
    public String getComposerById(Context context, String id) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String songComposer = null;

        String[] projection = {idColumn, composerColumn};

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }


        if (cursor != null && cursor.moveToFirst()) {
            songComposer = cursor.getString(cursor.getColumnIndex(composerColumn));
        }

        if (cursor != null) {
            cursor.close();
        }

        return songComposer;
    }

    /**
     * Uses the same columns as querySongs plus _data, and takes a selection with bound arguments.
     * The context is used before any check, so it must be non-null. Returns null when the query
     * throws; the caller closes the cursor.
     */
    public Cursor querySongsWithData(Context context, String selection, String[] selectionArgs) {

        ContentResolver contentResolver = context.getContentResolver();

        String[] columns = {idColumn, trackColumn , artistColumn, artistIdColumn,
                titleColumn, albumColumn, durationColumn, yearColumn,
                composerColumn, dateAddedColumn, dataColumn};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), columns, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Counts audio rows matching the selection by fetching only _id and taking getCount; a null
     * context, a thrown query or a null cursor gives 0. An empty cursor's getCount is already 0,
     * so no moveToFirst test is needed.
     */
    public int countSongs(Context context, String selection, String[] selectionArgs) {
        if (context == null) {
            return 0;
        }

        ContentResolver contentResolver = context.getContentResolver();
        int count = 0;

        String[] projection =  {idColumn};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null) {
            count = cursor.getCount();
        }

        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * Counts the tracks of one artist. Returns 0 for a null context or when the query throws.
     */
    public int getArtistSongCount(Context context, long artistId) {
        // Example: artistId 42 becomes the selection artist_id = ? with the single argument "42".
        return countSongs(context, artistIdColumn + " = ?", new String[] {String.valueOf(artistId)});
    }

    /**
     * Same query as getFilePath: the _data value for the _id, or null when the context is null,
     * the query throws or no row matches.
     */
    @Nullable
    public String getFilePathFromId(Context context, String id) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String songFilePath = null;

        String[] projection = {idColumn, dataColumn};

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }


        if (cursor != null && cursor.moveToFirst()) {
            songFilePath = cursor.getString(cursor.getColumnIndex(dataColumn));
        }

        if (cursor != null) {
            cursor.close();
        }

        return songFilePath;
    }

    /**
     * Returns the display-name column for the _id. An exception while reading the column is caught
     * and leaves the result null, as do a missing row, a thrown query and a null context.
     */
    public String getDisplayNameById(Context context, String id) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String songDisplayName = null;

        String[] projection = {idColumn, MediaStore.Audio.Media.DISPLAY_NAME};

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }


        if (cursor != null && cursor.moveToFirst()) {
            try {
                songDisplayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (cursor != null) {
            cursor.close();
        }

        return songDisplayName;
    }

    /**
     * Returns the duration column for the _id as text, not as a number; null when the context is
     * null, the query throws or no row matches.
     */
    public String getDurationById(Context context, String id) {

        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();

        String durationValue = null;

        String[] projection = {idColumn, durationColumn};

        String selection = idColumn + " = ?";
        String[] selectionArgs = {id};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uris.audioMediaUri(), projection, selection, selectionArgs, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            durationValue = cursor.getString(cursor.getColumnIndex(durationColumn));
        }

        if (cursor != null) {
            cursor.close();
        }

        return durationValue;
    }

    /**
     * Maps a track's file extension to an integer code held in string resources. It reads _data
     * through queryTrackById, lowercases it, and tests the mp3, mp4 and flac extension resources
     * in that order, so a later match replaces an earlier one. A null context, no row or no match
     * all give 0.
     */
    public int getFileTypeById(Context context, String id) {

        if (context == null) {
            return 0;
        }

        // fileType starts as "0" so the final parseInt yields 0 when nothing matched; each value
        // taken from the _value resources must also be an integer string, or parseInt throws.
        String fileType = "0";
        int fileTypeFinal = Integer.parseInt("0");
        Cursor filePathMediaSearchCursor = null;

        try {
            filePathMediaSearchCursor = queryTrackById(context, id);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (filePathMediaSearchCursor != null && filePathMediaSearchCursor.moveToFirst()) {

            filePathMediaSearchCursor.moveToFirst();

            String filePath = filePathMediaSearchCursor.getString(filePathMediaSearchCursor.getColumnIndex(dataColumn));

            // The cursor is closed as soon as the path is read; the isClosed test below then skips
            // it, while still closing a cursor that had no row.
            filePathMediaSearchCursor.close();

            // Lowercasing lets the extension tests match upper-case names such as SONG.FLAC.
            filePath = filePath.toLowerCase();

            if (filePath.endsWith(context.getString(R.string.mp3_extension))) {
                fileType = context.getString(R.string.mp3_extension_value);
            }

            if (filePath.endsWith(context.getString(R.string.mp4_extension))) {
                fileType = context.getString(R.string.mp4_extension_value);
            }

            if (filePath.endsWith(context.getString(R.string.flac_extension))) {
                fileType = context.getString(R.string.flac_extension_value);
            }

        }
        if (filePathMediaSearchCursor != null && !filePathMediaSearchCursor.isClosed()) {
            filePathMediaSearchCursor.close();
        }
        fileTypeFinal = Integer.parseInt(fileType);

        return fileTypeFinal;
    }

    /**
     * Returns the _id of the first playlist matching the caller's selection, with name bound as
     * the only argument, so the selection must hold exactly one ?. Example: the selection name = ?
     * with name Road finds a playlist named Road. Returns null when nothing matches, the context
     * is null or the query throws.
     */
    public String getPlaylistId(Context context, String selection, String name) {
        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();

        Uri playlistUri = uris.playlistsUri();

        String id = null;

        String[] selectionArgs = { name };

        String[] projection =  {idColumn, MediaStore.Audio.Playlists.NAME };

        Cursor cursor  = null;
        try {
            cursor = contentResolver.query(playlistUri, projection, selection, selectionArgs, null);
        }
        catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex(idColumn));
            }
            cursor.close();
        }

        return id;
    }

    /**
     * Like getPlaylistId but returns the whole caller-owned cursor, and it lowercases name before
     * binding it; returns null for a null context or a thrown query.
     */
    public Cursor queryPlaylistsByName(Context context, String selection, String name) {
        if (context != null) {

            ContentResolver contentResolver = context.getContentResolver();

            Uri playlistUri = uris.playlistsUri();

            String[] selectionArgs = { name.toLowerCase() };

            String[] projection =  {idColumn, MediaStore.Audio.Playlists.NAME };

            try {
                Cursor cursor = contentResolver.query(playlistUri, projection, selection, selectionArgs, null);
                return cursor;
            } catch (Exception e ) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns every playlist's _id and name sorted by name ascending. The context must be
     * non-null, exceptions reach the caller and the caller closes the cursor.
     */
    public Cursor queryAllPlaylists(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        Uri playlistUri = uris.playlistsUri();

        String[] projection =  {idColumn, MediaStore.Audio.Playlists.NAME };

        String sortOrder = MediaStore.Audio.Playlists.NAME + " ASC";

        return contentResolver.query(playlistUri, projection, null, null, sortOrder);
    }

    /**
     * Parses the argument as an int and passes it to getContentUriForAudioId, which yields the
     * genres of the audio item with that id; the first genre row's name is returned. A null or
     * non-numeric argument makes Integer.parseInt throw before the try block, so that exception
     * reaches the caller.
     */
    public String getGenreNameById(Context context, String genreId) {
        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();

        Uri genreUri = MediaStore.Audio.Genres.getContentUriForAudioId("external",
                Integer.parseInt(genreId));

        String genreName = null;
        String[] projection = {idColumn, "name" };

        Cursor cursor = null;

        try {
            cursor = contentResolver.query(genreUri, projection, null, null, null);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
            genreName = cursor.getString(cursor.getColumnIndex("name"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return genreName;
    }

    /**
     * Returns a caller-owned cursor of _id, _data, album and album_id for audio rows whose _data
     * contains the given text anywhere. Returns null only for a null context, and query exceptions
     * reach the caller.
     */
    public Cursor searchSongsByPath(Context context, String pathUserInputUpperCaseNoPercentageSignsString) {

        Cursor songCursor = null;

        if (context != null) {

            ContentResolver contentResolver = context.getContentResolver();

            String[] projection =  {idColumn, dataColumn, albumColumn, "album_id"};

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            String selection = dataColumn + " LIKE ?";

            // Example: music/rock becomes the pattern %music/rock%; only the outer % signs are
            // added, so any % or _ inside the text still acts as a LIKE wildcard.
            String[] selectionArgs = { "%" + pathUserInputUpperCaseNoPercentageSignsString + "%" };

            Uri selectionUri = uris.audioMediaUri();
            songCursor = contentResolver.query(selectionUri, projection, selection, selectionArgs, null);
        }

        return songCursor;
    }

    /**
     * Picks one row uniformly at random and returns its _id as text, leaving the cursor on that
     * row. An empty cursor returns an empty string rather than null. Example: with 5 rows,
     * nextInt(5) gives 0 to 4, each a valid position.
     */
    public String getRandomId(Cursor cursor) {
        String randomId;
        int numberOfSongs = cursor.getCount();

        if (numberOfSongs==0) {
            return "";
        }

        Random rand = new Random();
        int n = rand.nextInt(numberOfSongs);
        cursor.moveToPosition(n);
        randomId = cursor.getString(cursor.getColumnIndex(idColumn));

        return randomId;
    }
}
