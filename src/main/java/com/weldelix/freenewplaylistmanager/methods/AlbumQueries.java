/*
 * Looks up albums and their tracks in the Android MediaStore through a ContentResolver taken from
 * the caller's Context. Some methods return the first matching album id or name as a String and
 * close their cursor themselves. Others return an open Cursor (or null) that the caller must read
 * and close. A few take a cursor produced here and read from its current or a random row. URIs
 * come from the MediaUris field, except loadAlbumArt, which takes its base URI as a parameter.
 */
package com.weldelix.freenewplaylistmanager.methods;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;

import java.util.ArrayList;
import java.util.Random;

public class AlbumQueries {
    private final SelectionPreferenceActivity preferenceActivity = new SelectionPreferenceActivity();
    private final MediaUris uriProvider = new MediaUris();

    /**
     * Walks the cursor from queryAlbums and collects each row's _id; a null cursor or one with no
     * rows yields an empty list. The cursor is closed before returning in both cases.
     */
    public ArrayList<Long> getAlbumIds(Context context) {
        Cursor albumsCursor = queryAlbums(context);
        ArrayList<Long> albumIds = new ArrayList<>();
        if (albumsCursor != null && albumsCursor.moveToFirst()) {
            albumsCursor.moveToFirst();
            while (!albumsCursor.isAfterLast()) {
                Long id = albumsCursor.getLong(albumsCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                if (id != null) {
                    albumIds.add(id);
                }
                albumsCursor.moveToNext();
            }
        }
        if (albumsCursor != null) {
            albumsCursor.close();
        }
        return albumIds;
    }

    /**
     * Returns an open cursor over every row of the external audio table with no filter or sort
     * order; the caller must close it.
     */
    public Cursor queryAudioMedia(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor audioCursor;
        String[] projection =
                {"album_artist",
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media._ID
                };
        audioCursor = contentResolver.query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        return audioCursor;
    }

    /**
     * Matches the album title exactly and returns the ALBUM_ID of the first matching row. A null
     * name or no match returns null, and the cursor is closed on both the match and no-match
     * paths.
     */
    public String findAlbumIdByName(Context context, String albumName) {
        if (albumName != null) {
            ContentResolver resolver = context.getContentResolver();
            String[] columns = new String[]{(MediaStore.Audio.Media._ID), (MediaStore.Audio.Media.ALBUM_ID)};
            String isAlbum = MediaStore.Audio.Media.ALBUM + " =? ";
            String[] selectionArgs = new String[]{albumName};
            Cursor albumCursor = resolver.query(uriProvider.audioMediaUri(), columns, isAlbum, selectionArgs, null);
            if ((albumCursor != null) && (albumCursor.moveToFirst())) {
                albumCursor.moveToFirst();
                String albumId = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                albumCursor.close();
                return albumId;
            } else {
                if (albumCursor != null) {
                    albumCursor.close();
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The pattern wraps the path in % wildcards, so any row whose DATA contains it matches. For
     * example, "/Music/Rock" matches both "/sdcard/Music/Rock/a.mp3" and
     * "/Music/Rockabilly/b.mp3". Only the first row's ALBUM_ID is returned, or null if nothing
     * matches.
     */
    public String findAlbumIdByPath(Context context, String folderPath) {
        ContentResolver resolver = context.getContentResolver();
        String albumId = null;
        String[] columns = new String[]{(MediaStore.Audio.Media._ID), (MediaStore.Audio.Media.ALBUM_ID)};
        String isFolder = MediaStore.Audio.Media.DATA + " LIKE ?";
        // A % or _ inside folderPath is not escaped, so SQL LIKE treats it as a wildcard too.
        String[] selectionArgs = new String[]{"%" + folderPath + "%"};
        Cursor audioCursor = resolver.query(uriProvider.audioMediaUri(), columns, isFolder, selectionArgs, null);
        if ((audioCursor != null) && (audioCursor.moveToFirst())) {
            albumId = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        }
        if (audioCursor != null) {
            audioCursor.close();
        }
        return albumId;
    }

    /**
     * Uses the same substring LIKE match as findAlbumIdByPath and returns the first row's
     * ALBUM_ID, or null when nothing matches.
     */
    public String findAlbumIdByDataPath(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        String albumId = null;
        String[] columns = new String[]{(MediaStore.Audio.Media._ID), (MediaStore.Audio.Media.ALBUM_ID)};
        String isFolder = MediaStore.Audio.Media.DATA + " LIKE ?";
        String[] selectionArgs = new String[]{"%" + path + "%"};
        Cursor audioCursor = resolver.query(uriProvider.audioMediaUri(), columns, isFolder, selectionArgs, null);
        if ((audioCursor != null) && (audioCursor.moveToFirst())) {
            albumId = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        }
        if (audioCursor != null) {
            audioCursor.close();
        }
        return albumId;
    }

    /**
     * Finds rows carrying this ALBUM_ID and reads the ALBUM title from the first one. A null id or
     * no matching row gives null.
     */
    public String getAlbumNameById(Context context, String albumId) {
        if (albumId != null) {
            ContentResolver resolver = context.getContentResolver();
            String[] columns = new String[]{(MediaStore.Audio.Media._ID), (MediaStore.Audio.Media.ALBUM_ID), (MediaStore.Audio.AlbumColumns.ALBUM)};
            String isAlbum = MediaStore.Audio.Media.ALBUM_ID + " =? ";
            String[] selectionArgs = new String[]{albumId};
            Cursor albumCursor = resolver.query(uriProvider.audioMediaUri(), columns, isAlbum, selectionArgs, null);
            if ((albumCursor != null) && (albumCursor.moveToFirst())) {
                String albumName = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
                albumCursor.close();
                return albumName;
            } else {
                if (albumCursor != null) {
                    albumCursor.close();
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns track _IDs of one album ordered by the TRACK column, or null when albumId is null.
     * The caller owns the cursor and must close it.
     */
    public Cursor queryTrackIdsByAlbumId(Context context, String albumId) {
        ContentResolver resolver = context.getContentResolver();

        Cursor tracksCursor = null;
        if (albumId != null) {
            String[] columns = new String[]{(MediaStore.Audio.Media._ID)};
            String isAlbum = MediaStore.Audio.Media.ALBUM_ID + "  = ?";
            String[] fileNameSelectionArgs = new String[]{albumId};
            tracksCursor = resolver.query(uriProvider.audioMediaUri(), columns, isAlbum, fileNameSelectionArgs, MediaStore.Audio.Media.TRACK);
        }
        return tracksCursor;
    }

    // Decodes the image behind albumArtUri/albumId; returns null if it cannot be opened.
    public Bitmap loadAlbumArt(Context context, long albumId, Uri albumArtUri) {
        Bitmap albumArtBitmap = null;
        try {
            // The id is appended as the last path segment, so album id 42 gives the base URI
            // followed by "/42".
            Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
            ParcelFileDescriptor fileDescriptor =
                    context.getContentResolver().openFileDescriptor(uri, "r");
            if (fileDescriptor != null) {
                albumArtBitmap = BitmapFactory.decodeFileDescriptor(
                        fileDescriptor.getFileDescriptor());
                // Closing happens only after decoding has finished. A failure anywhere in the
                // block is swallowed, leaving the bitmap null.
                fileDescriptor.close();
            }
        } catch (Exception ignored) {
        }
        return albumArtBitmap;
    }

    /**
     * The returned cursor is sorted by album title ascending and must be closed by the caller.
     * getAlbumIds relies on its _id column.
     */
    public Cursor queryAlbums(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] columns = new String[]{(MediaStore.Audio.Albums._ID),
                (MediaStore.Audio.Albums.ALBUM),
                (MediaStore.Audio.Albums.NUMBER_OF_SONGS),
                (MediaStore.Audio.Albums.FIRST_YEAR),
                (MediaStore.Audio.Albums.ARTIST),
        };

        return contentResolver.query(uriProvider.albumsUri(), columns, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
    }

    /**
     * Returns one row per matching audio entry, with no DISTINCT, so the same ALBUM_ID can repeat
     * when an artist has several tracks on one album. A null artistId returns null without
     * querying.
     */
    public Cursor queryAlbumsByArtistId(Context context, String artistId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor albumsByArtist;
        String[] columns = new String[]{(MediaStore.Audio.Media._ID),
                (MediaStore.Audio.Media.ALBUM_ID),
                (MediaStore.Audio.Media.ARTIST_ID),
        };

        String isArtist = MediaStore.Audio.Media.ARTIST_ID + " =?";
        String[] selectionArgs = new String[]{artistId};
        if (artistId != null) {
            albumsByArtist = contentResolver.query(uriProvider.audioMediaUri(), columns, isArtist, selectionArgs, null);
        } else {
            albumsByArtist = null;
        }
        return albumsByArtist;
    }

    /**
     * Queries without selection or sort order, so rows arrive in the provider's default order.
     * DATE_MODIFIED is in the projection for whoever reads the cursor.
     */
    public Cursor queryRecentlyModifiedAlbums(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] columns = new String[]{(MediaStore.Audio.Media._ID),
                (MediaStore.Audio.Media.ALBUM),
                (MediaStore.Audio.Media.ALBUM_ID),
                (MediaStore.Audio.Media.ARTIST),
                (MediaStore.Audio.Media.DATE_MODIFIED)
        };
        return contentResolver.query(uriProvider.audioMediaUri(), columns, null, null, null);
    }

    // Picks the album id of a random row of the cursor; empty string for an empty cursor.
    public String getRandomAlbumId(Cursor albumsCursor) {
        String albumId = "";
        // getCount is used instead of moving the cursor, so the position is only changed once a
        // row is chosen.
        int numberOfAlbums = albumsCursor.getCount();
        if (numberOfAlbums != 0) {
            Random random = new Random();
            // nextInt(n) yields 0 to n-1, always a valid row: with 5 rows the position is 0 to 4.
            // The cursor is left on that row and is not closed here.
            albumsCursor.moveToPosition(random.nextInt(numberOfAlbums));
            // The cursor must contain an ALBUM_ID column, as those from
            // queryRecentlyModifiedAlbums and queryAlbumsByArtistId do.
            albumId = albumsCursor.getString(albumsCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        }

        return albumId;
    }

    /**
     * Returns full track details for one album, ordered by TRACK. It returns null when id is null,
     * and also when the query throws, after the stack trace is printed.
     */
    public Cursor queryTracksOfAlbum(Context context, String id){

        ContentResolver resolver = context.getContentResolver();
        Cursor mCursor = null;
        if (id != null) {
            String[] mProjection = new String[]{MediaStore.Audio.AudioColumns._ID,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.YEAR,
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.TRACK,
                    MediaStore.Audio.AudioColumns.COMPOSER,
                    MediaStore.Audio.AudioColumns.TITLE

            };

            String mSelectionClause = MediaStore.Audio.AudioColumns.ALBUM_ID + "  = ?";
            String[] mSelectionArgs = new String[]{id};

            Uri mUri = uriProvider.audioMediaUri();

            try {
                mCursor = resolver.query(mUri, mProjection, mSelectionClause, mSelectionArgs, MediaStore.Audio.Media.TRACK);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mCursor;
    }

    /**
     * Reads the current row only, so the caller must have positioned the cursor. A missing column
     * throws IllegalArgumentException from getColumnIndexOrThrow.
     */
    public String getAlbumIdFromCursor(Cursor cursor){
        String albumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        // A null value and an empty string both map to "", so callers need only an isEmpty check.
        if ((albumId != null) && !(albumId.length() <= 0)) {
            return albumId;
        }
        else {
            return "";
        }
    }
}
