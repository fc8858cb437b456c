/*
 * Manages MediaStore audio playlists through a ContentResolver and writes playlists out as m3u,
 * m3u8 or csv files in the folder that pathHelper.getDefaultPath(context, "m3u") names and
 * storageUtils.findDocumentFile opens. Name lookups report "not found" as id 0, and
 * findFreePlaylistName and deletePlaylistByName build on that. The export methods read the same
 * shared preferences (Utf8, m3usetting, ossetting, m3u_relative_setting), which pick the
 * extension, hand paths to remapMusicPath and swap path separators. Most methods return null, 0 or
 * an empty list when context is null, and they print resolver exceptions rather than rethrow them.
 * showToast and the permission request in addPlaylistMember go through this Activity's own
 * runOnUiThread and startIntentSenderForResult.
 */
package com.weldelix.freenewplaylistmanager.methods;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampVersionChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlaylistManager extends AppCompatActivity {

    /**
     * Static, so every instance shares it; it resolves the folders keyed "m3u", "music" and
     * "sdcard_music" that the export and path-remapping code depend on.
     */
    private static final get_Default_Path pathHelper = new get_Default_Path();

    /**
     * Supplies the playlist, member and audio content URIs for most queries here;
     * getPlaylistMemberCount and getAlbumArtUri build their URIs directly instead.
     */
    private final MediaUris mediaUris = new MediaUris();
    private final StorageUtils storageUtils = new StorageUtils();
    private final AlbumQueries playlistHelper = new AlbumQueries();
    /**
     * Used for getRating, queryFilesWhere and the column aliases; exportPlaylistCsv and
     * exportPlaylistById create their own local PowerampLibraryHelper of the same name, which
     * hides this field inside those methods.
     */
    private final PowerampLibraryHelper playlistQuery = new PowerampLibraryHelper();

    /**
     * Its isSupportedPowerampVersion result decides whether rating lines are written in
     * exportPlaylistM3u and writeM3uFile, and whether getPlaylistFormat keeps the requested
     * format.
     */
    private final PowerampVersionChecker powerampSupport = new PowerampVersionChecker();



    /**
     * Keeps the digits of src in their original order and drops everything else, so "Mix 12a"
     * gives "12". Null and empty input both give "", which lets callers test the length without a
     * null check.
     */
    public static String extractDigits(String src) {
        if (src != null && !src.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (char c : src.toCharArray()) {
                if (Character.isDigit(c)) {
                    builder.append(c);
                }
            }
            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * The complement of extractDigits: "Mix 12a" gives "Mix a", with the space kept.
     * nextAvailablePlaylistName trims the result to get the base name.
     */
    public static String stripDigits(String src) {
        if (src != null && !src.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (char c : src.toCharArray()) {
                if (!Character.isDigit(c)) {
                    builder.append(c);
                }
            }
            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * Returns the _ID of the first playlist row whose name equals _name exactly. It returns 0 when
     * context or _name is null, when no row matches, or when the id text does not parse. With
     * duplicate names, the first row in provider order wins.
     */
    public long getPlaylistIdByName(Context context, String _name) {
        long id = 0;
        if (context != null) {
            if (_name != null) {
                Uri uri = mediaUris.playlistsUri();

                String[] selectionArgs = { _name };
                String[] projection = { MediaStore.Audio.Playlists._ID };
                Cursor c = context.getContentResolver().query(uri, projection, "name =? ", selectionArgs, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        int idCol = c.getColumnIndex(MediaStore.Audio.Playlists._ID);
                        try {
                            // The id is read as text and parsed; a NumberFormatException is
                            // printed and leaves id at 0, the same value as "not found".
                            id = Long.parseLong(c.getString(idCol));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                    }

                    c.close();


                }


            }
        }

        return id;
    }

    /**
     * Looks up the playlist row by _id and returns its name with any ".m3u8" and ".m3u" text
     * removed, or null when context is null or no row matches. A null _id becomes the text "null"
     * in the selection, so it matches nothing.
     */
    public String getPlaylistName(Context context, Long _id) {
        String playlistname = null;

        if (context != null) {

            Uri uri = mediaUris.playlistsUri();
            ContentResolver resolver = context.getContentResolver();


            String[] selectionArgs = { String.valueOf(_id)};
            String[] projection = {BaseColumns._ID, MediaStore.Audio.PlaylistsColumns.NAME };
            Cursor cursor = resolver.query(uri, projection, "_id =? ", selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()){
                playlistname =  cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                cursor.close();
            }
            if (playlistname != null) {
                // ".m3u8" has to go first: stripping ".m3u" first would turn "Road.m3u8" into
                // "Road8" instead of "Road".
                playlistname = playlistname.replace(".m3u8", "").replace(".m3u", "");
            }


        }

        return playlistname;
    }

    /**
     * Counts member rows on the "external" volume's members URI for playlistId. It returns 0 for a
     * null context, a null cursor or an empty playlist, and it closes the cursor only on the
     * non-empty path where the count is read.
     */
    public int getPlaylistMemberCount(Context context, long playlistId) {

        if (context != null) {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            ContentResolver contentResolver = context.getContentResolver();

            Cursor c = contentResolver.query(uri,null, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    int count = c.getCount();
                    c.close();
                    return count;
                }
            }
        }

        return 0;
    }

    /**
     * Returns an open cursor over playlistID's members, which the caller must close, or null when
     * context is null or the query throws. No sort order is given, so rows come in the provider's
     * default order. In this table _ID is the member row id and AUDIO_ID is the track id, and
     * callers use them differently: renumberPlaylistOrder updates by the first, and
     * getPlaylistIdsContainingTrack matches on the second.
     */
    public Cursor queryPlaylistMembers(Context context, Long playlistID) {
        if (context != null) {
            Uri uri = mediaUris.playlistMembersUri(playlistID);
            ContentResolver contentResolver = context.getContentResolver();

            String[] playlistMemberProjection = { MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Playlists.Members.AUDIO_ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                    MediaStore.Audio.AudioColumns.COMPOSER};

            try {
                return contentResolver.query(uri, playlistMemberProjection, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        return null;
    }

    /**
     * Resolves the playlist format string, and may also rewrite the stored preference. Context
     * must be non-null because it is dereferenced at once. Example on API 30 with format null:
     * android is stored, read back as android, then replaced by m3u and stored again, so the call
     * returns m3u.
     */
    public String getPlaylistFormat(Context context, String format) {

        boolean isSupportedPowerampVersion = powerampSupport.isSupportedPowerampVersion(context);

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preferences), MODE_PRIVATE);


        if (format == null) {
            sharedPref.edit().putString(context.getString(R.string.set_playlist_pref_key), context.getString(R.string.android)).apply(); // set android format by default.
            // apply() updates the in-memory preferences before it returns, so this read already
            // sees the android value just put.
            format = sharedPref.getString(context.getString(R.string.set_playlist_pref_key), context.getString(R.string.m3u));
        } else if (format.equals(context.getString(R.string.poweramp))) {
            if (!isSupportedPowerampVersion) {
                // This read uses the android string as the key, not set_playlist_pref_key, and
                // falls back to m3u when nothing is stored under it.
                format = sharedPref.getString(context.getString(R.string.android), context.getString(R.string.m3u));
            }
        }

        // From API 29 on, the android format is never returned: it is converted to m3u, and the
        // preference is overwritten so later calls see m3u too.
        if (Build.VERSION.SDK_INT >= 29) {
            if (format.equals(context.getString(R.string.android))) {
                format = context.getString(R.string.m3u);
                sharedPref.edit().putString(context.getString(R.string.set_playlist_pref_key), context.getString(R.string.m3u)).apply();
            }
        }



        return format;
    }

    /**
     * Thin wrapper over ContentResolver.query. It returns null when context is null or the query
     * throws, and otherwise an open cursor that the caller closes.
     */
    public Cursor queryResolver(Context context, String[] projection, String selectionClause, String[]
            selectionArgs, String sortOrder, Uri uri) {
        Cursor cursor = null;
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();

            try {
                cursor = contentResolver.query(uri, projection, selectionClause, selectionArgs, sortOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cursor;
    }

    /**
     * Lists playlist ids and names in ascending name order. In SQLite LIKE, '%' matches any run
     * and '_' matches one character, so 'smb_%' drops any name starting with "smb" followed by at
     * least one more character. Names ending in ".m3u8" are not excluded here, unlike in
     * logPlaylistCounts.
     */
    public Cursor queryPlaylists(Context context) {
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = mediaUris.playlistsUri();

            String[] projection = { MediaStore.Audio.Playlists._ID, MediaStore.Audio.PlaylistsColumns.NAME};
            String selectionClause =  MediaStore.Audio.PlaylistsColumns.NAME + " NOT LIKE '%.m3u' AND " +
                    MediaStore.Audio.PlaylistsColumns.NAME + " NOT LIKE 'smb_%'" ;
            String sortOrder = MediaStore.Audio.PlaylistsColumns.NAME + " ASC";


            try {
                return contentResolver.query(uri, projection, selectionClause, null, sortOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    /**
     * Suggests the next numbered playlist name from the .m3u and .m3u8 files in pathName. Example:
     * "Mix 1.m3u" and "Mix 2.m3u8" give the list [Mix 1, Mix 2]; the last entry yields base "Mix"
     * and number 2, so the result is "Mix 3".
     */
    public String nextAvailablePlaylistName(Context context, String pathName) {

        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.preferences), MODE_PRIVATE);
        // This is the result when the folder can't be resolved, has no listable entries, or holds
        // no matching file: the stored manual name, or the template, followed by " 1".
        String nextname = sp.getString(context.getString(R.string.manual_playlist_name), context.getString(R.string.manual_playlist_name_template)) + " 1";

        File path = new File(pathName);

        ArrayList tempPlaylists = new ArrayList();

        androidx.documentfile.provider.DocumentFile m3uDoc = storageUtils.findDocumentFile(path, context);

        if (m3uDoc != null) {
            androidx.documentfile.provider.DocumentFile[] docs = m3uDoc.listFiles();
            if (docs != null) {
                for (int i = 0; i < docs.length; i++) {
                    androidx.documentfile.provider.DocumentFile file = docs[i];
                    // getName() is called inside the try, so an entry whose name can't be read
                    // throws here and is skipped by the catch, leaving the rest of the listing in
                    // play.
                    try {
                        file.getName();
                        if (file.isDirectory()) {
                            file.canRead();
                        } else {
                            if (!file.getName().startsWith("smb_")
                                    && (file.getName().endsWith(".m3u") || file.getName().endsWith(".m3u8"))) {
                                // Cuts at the first '.', so "a.b.m3u" is recorded as "a". Names
                                // starting with "smb_" are left out, matching the names
                                // toSmbPlaylistName produces.
                                tempPlaylists.add(file.getName().substring(0, file.getName().indexOf(".")));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }




                }
                if (tempPlaylists.size() > 0) {
                    // The sort is case-insensitive and character by character, not numeric: "Mix
                    // 10" sorts before "Mix 9". So the last entry is "Mix 9", the loop first tries
                    // "Mix 10", finds it taken, and returns "Mix 11".
                    Collections.sort(tempPlaylists, new Comparator<String>() {
                        @Override
                        public int compare(String t1, String t2) {
                            return t1.compareToIgnoreCase(t2);
                        }
                    });


                    // Digits are pulled from the whole name, wherever they sit: "Set 1 B 2" gives
                    // "12" and the base "Set  B" (double space kept after trim), so the suggestion
                    // starts at "Set  B 13". More than ten digits make parseInt throw
                    // NumberFormatException.
                    String ns = extractDigits((String) tempPlaylists.get(tempPlaylists.size() - 1));
                    String baseName = stripDigits((String) tempPlaylists.get(tempPlaylists.size() - 1)).trim();
                    int newNumber = 1;
                    if (ns != null && ns.length() > 0) {
                        newNumber = Integer.parseInt(ns);
                    }

                    // The number is raised before each test, so the result is always at least one
                    // above the number in the last sorted name. The loop ends because the list is
                    // finite.
                    while (true) {
                        newNumber++;
                        nextname = baseName + " " + newNumber;
                        if (!tempPlaylists.contains(nextname)) {
                            break;
                        }
                    }

                }



            }

        }

        return nextname;
    }

    /**
     * Tries "playlistName 1", "playlistName 2" and so on, and returns the first name
     * lookupPlaylistId reports as 0, so a number is always appended even when the bare name is
     * free. Example: with "Mix 1" and "Mix 2" taken, it returns "Mix 3". An exception during
     * lookup also ends the search with the current name. It returns null for a null context.
     */
    public String findFreePlaylistName(Context context, String playlistName) {
        boolean haveName = false;

        String name = null;

        if (context != null) {
            int i = 0;
            do {
                i++;

                name = playlistName + " " + i;

                try {
                    long id = 0;

                    id = lookupPlaylistId(context, name);

                    if (id == 0) {
                        haveName = true;
                    }
                } catch (Exception e) {
                    haveName = true;
                }


            } while (!haveName);
        }


        return name;
    }

    /**
     * Deletes by member row _id, not by track id; the int is written straight into the selection
     * text. A failed delete is printed and not reported.
     */
    public void removePlaylistMember(Context context, long playlistID, int id) {

        if (context != null) {

            ContentResolver resolver = context.getContentResolver();
            Uri uri = mediaUris.playlistMembersUri(Long.valueOf(playlistID));

            try {
                resolver.delete(uri, "_id" + " = " + id, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets NAME on the playlist row with the given _id. It returns the exception message on
     * failure and null otherwise, including when no row matched, because the update count is not
     * checked. Uniqueness of the new name is not checked here.
     */
    public String renamePlaylist(Context context, String playlistName, long id) {
        String errorMessage = null;

        if (context != null) {

            Uri uri = mediaUris.playlistsUri();
            ContentResolver resolver = context.getContentResolver();
            String selectClause = "_id =? ";
            ContentValues contentValues = new ContentValues();
            String[] whereArgs = null;
            try {
                String strId = Long.toString(id);
                whereArgs = new String[]{strId};
            } catch (Exception e) {
                e.printStackTrace();
            }

            contentValues.put(MediaStore.Audio.PlaylistsColumns.NAME, playlistName);


            try {

                resolver.update(uri, contentValues, selectClause, whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }


        }


        return errorMessage;
    }

    /**
     * Rewrites PLAY_ORDER to 0, 1, 2 and so on, in the order queryPlaylistMembers returns rows
     * (the provider's default, since no sort is given). Example: three members get 0, 1 and 2.
     * Each row is updated by its member _ID, so a track that appears twice keeps both entries.
     */
    public void renumberPlaylistOrder(Context context, long playlistId) {

        if (context != null) {

            Cursor cursor = queryPlaylistMembers(context, playlistId);

            Uri uri = mediaUris.playlistMembersUri(playlistId);
            ContentResolver resolver = context.getContentResolver();

            String selectClause = MediaStore.Audio.Playlists.Members._ID + " =? ";
            // One ContentValues is reused for every row; each put replaces the previous PLAY_ORDER
            // value, so no other column is ever sent.
            ContentValues contentValues = new ContentValues();

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int counter = 0;
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String[] selectArgs = { cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members._ID))};
                        contentValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, counter);
                        try {

                                resolver.update(uri, contentValues, selectClause, selectArgs);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        counter++;

                        cursor.moveToNext();
                    }

                    cursor.close();

                }
            }
        }

    }

    /**
     * Replaces each listed punctuation character with "_" and leaves spaces, letters and digits
     * alone. '.' is included, so "Rock & Roll.m3u" becomes "Rock _ Roll_m3u". Callers therefore
     * add the extension after sanitizing. A null fName throws at the first replace.
     */
    public String sanitizeFileName(String fName) {

        String name = fName;

        name = name.replace("\\", "_");
        name = name.replace("|", "_");
        name = name.replace("<", "_");
        name = name.replace(">", "_");
        name = name.replace(",", "_");
        name = name.replace(".", "_");
        name = name.replace(":", "_");
        name = name.replace(";", "_");
        name = name.replace("'", "_");
        name = name.replace("?", "_");
        name = name.replace("/", "_");
        name = name.replace("@", "_");
        name = name.replace("#", "_");
        name = name.replace("~", "_");
        name = name.replace("!", "_");
        name = name.replace("\"", "_");
        name = name.replace("\u00a3", "_");
        name = name.replace("$", "_");
        name = name.replace("%", "_");
        name = name.replace("^", "_");
        name = name.replace("&", "_");
        name = name.replace("(", "_");
        name = name.replace(")", "_");
        name = name.replace("+", "_");
        name = name.replace("=", "_");

        return name;
    }

    /**
     * Sets PLAY_ORDER on one member row; id is the member row _id as text, not the track id.
     * Failures are printed only.
     */
    public void updatePlayOrder(Context context, long playlistId, String id, int playOrder) {

        if (context != null) {

            ContentResolver resolver = context.getContentResolver();

            ContentValues values = new ContentValues();

            Uri uri = mediaUris.playlistMembersUri(playlistId);

            String[] whereArgs = new String[]{id};

            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(playOrder));

            try {
                resolver.update(uri, values, "_id=?", whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the _ID text of each track on album _albumId, sorted by artist, then album, then
     * track number. It returns an empty list for a null context or when no tracks match.
     */
    public ArrayList<String> getAlbumTrackIds(Context context,  String _albumId) {
        ArrayList<String> tracks = new ArrayList<>();

        if (context != null) {


            Uri uri = mediaUris.audioMediaUri();
            ContentResolver contentResolver = context.getContentResolver();

            String selection = MediaStore.Audio.Media.ALBUM_ID + " =?";
            String[] selectionArgs = new String[] {_albumId};
            // Casting TRACK to INTEGER makes track "10" sort after "2"; as text, "10" would come
            // first.
            String sortOrder = MediaStore.Audio.Media.ARTIST + " ASC, " + MediaStore.Audio.Media.ALBUM + " ASC " + ", CAST(" + MediaStore.Audio.Media.TRACK + " AS INTEGER) ASC";
            Cursor cursor = contentResolver.query(uri, new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK}, selection, selectionArgs, sortOrder);
            if (cursor != null) cursor.getCount();
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    tracks.add(cursor.getString(idIndex));


                    cursor.moveToNext();
                }

            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return tracks;
    }

    /**
     * Inserts a track into a playlist at the given order. If the insert throws SecurityException,
     * it probes the members URI for "rw" access to turn the denial into an actionable exception.
     * When the probe succeeds, the original exception is only printed and the insert is not
     * retried.
     */
    public void addPlaylistMember(Context context, String audioID, long playlistId, int order) throws IntentSender.SendIntentException {

        if (context != null) {

            ContentResolver resolver = context.getContentResolver();

            Uri uri = mediaUris.playlistMembersUri(playlistId);

            if (Build.VERSION.SDK_INT > 29) {
                resolver.getPersistedUriPermissions();
            }

            ContentValues values = new ContentValues();



            values.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
            // PLAY_ORDER goes in as text here, while insertPlaylistMember and updatePlayOrder put
            // an Integer.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, String.valueOf(order));
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioID);



            try {
                resolver.insert(uri, values);
            } catch (SecurityException e) {

                try {
                    ParcelFileDescriptor probe = resolver.openFileDescriptor(uri, "rw");
                    if (probe != null) {
                        try {
                            probe.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                } catch (RecoverableSecurityException | FileNotFoundException ex) {

                    // On API 29 and above, a RecoverableSecurityException starts the system's
                    // grant dialog for this Activity with request code 3456. Any other case is
                    // rethrown unchecked, so it reaches the caller instead of being printed.
                    if (Build.VERSION.SDK_INT >=29) {

                        if (ex instanceof RecoverableSecurityException) {
                            // ask the user to grant access
                            IntentSender intentSender = ((RecoverableSecurityException)ex).getUserAction().getActionIntent().getIntentSender();

                            if (intentSender != null) {
                                startIntentSenderForResult(intentSender, 3456, null, 0, 0, 0, null);
                            }
                        } else {
                            throw new RuntimeException(ex.getMessage(), ex);
                        }


                    }
                    else
                        throw new RuntimeException(ex.getMessage(), ex);


                }

                e.printStackTrace();
            }

        }
    }

    /**
     * Appends EXTINF and path lines for trackIDs to the named file in the m3u folder. It returns
     * the setpermissions message when that folder cannot be resolved, the create-file message when
     * the named file cannot be opened, and null otherwise. trackIDs
     * must hold at least one id: the do-while reads index 0 before testing the size, so an empty
     * list throws IndexOutOfBoundsException.
     */
    public String exportPlaylistM3u(Context context, ArrayList<String> trackIDs, String playlistName) throws Exception {

        if (context == null) return null;
        if (playlistName == null) return null;

        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.preferences), MODE_PRIVATE);

        String errorMessage = null;

        // The folder is resolved through the document tree, not as a plain File; a null result
        // means the folder cannot be reached, and the method returns the setpermissions message.
        File M3UDir = pathHelper.getDefaultPath(context, "m3u");
        androidx.documentfile.provider.DocumentFile m3uDoc = null;
        m3uDoc = storageUtils.findDocumentFile(M3UDir, context);



        if (m3uDoc == null ) {
            errorMessage = context.getString(R.string.setpermissions_defaults);

        }



        else {

            ContentResolver contentResolver = context.getContentResolver();

            // On exactly API 29 the DATA column is left out of the projection, and each track path
            // is rebuilt from its document URI further down. Every other level reads DATA
            // directly.
            String[] projection = Build.VERSION.SDK_INT == 29
                    ? new String[] {MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.Media.ALBUM,
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.ARTIST,
                                    MediaStore.Audio.Media.DURATION}
                    : new String[] {MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.Media.ALBUM,
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.ARTIST,
                                    MediaStore.Audio.Media.DURATION,
                                    MediaStore.Audio.Media.DATA};

            OutputStream outputStream = null;
            OutputStreamWriter writer = null;

            try {
                androidx.documentfile.provider.DocumentFile fileForWriting = m3uDoc.findFile(playlistName);

                if (fileForWriting != null) {
                    // Mode "wa" appends to the existing file instead of truncating it. If the file
                    // is missing, outputStream stays null and the OutputStreamWriter constructor
                    // throws; the catch absorbs that and leaves writer null, which yields the
                    // create-file message below.
                    outputStream = context.getContentResolver().openOutputStream(fileForWriting.getUri(), "wa");
                }


                // An encoder from newEncoder() reports errors instead of substituting characters,
                // so text that cannot be encoded as UTF-8, such as a lone surrogate in a tag,
                // makes append throw out of this method.
                writer = new OutputStreamWriter(outputStream,
                        Charset.forName("UTF-8").newEncoder());


            } catch (Exception e) {
                e.printStackTrace();
            }

            if (writer == null) {
                return context.getString(R.string.error_create_file);
            }



            int trackIndexer = 0;

            int trackCount = trackIDs.size();

            Cursor playlistCursor = null;

            // m3usetting sends paths to remapMusicPath with m3uStartingPath (default "./");
            // ossetting turns every '/' in a path into '\'.
            boolean m3usetting = sp.getBoolean(context.getString(R.string.m3usetting), false);
            boolean ossetting = sp.getBoolean(context.getString(R.string.ossetting), false);
            String m3uStartingPath = sp.getString(context.getString(R.string.m3u_relative_setting), "./");

            int albumNameIndex = 0, trackTitleIndex = 0, trackArtistIndex = 0, durationIndex = 0;
            int dataIndex = 0;

            do {
                Uri uri = mediaUris.audioUri(trackIDs.get(trackIndexer));

                playlistCursor = contentResolver.query(uri, projection, null, null, null);

                if (playlistCursor != null) {
                    if (playlistCursor.moveToFirst()) {
                        playlistCursor.moveToFirst();

                        // Column indexes are looked up once, on the first track, and reused: each
                        // query uses the same projection, so the positions are the same for every
                        // row.
                        if (trackIndexer==0) {
                            albumNameIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                            trackTitleIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                            trackArtistIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                            durationIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                            if (Build.VERSION.SDK_INT != 29) {
                                dataIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                            }
                        }

                        String trackPath = null;

                        if (Build.VERSION.SDK_INT == 29) {
                            try {
                                Uri docUri = MediaStore.getDocumentUri(context, uri);
                                trackPath = docUri.getPath();

                                // Rewrites a document URI path into a file-style path. Example:
                                // "/tree/X:Music/document/X:Music/a.mp3" has the prefix
                                // "/tree/X:Music/document/" replaced by "/storage/", and then the
                                // ':' is turned into '/', giving "/storage/X/Music/a.mp3".
                                String oldPath = trackPath.substring(0,trackPath.indexOf("/document/") + 10);
                                String replacementBaseName = "/storage/";
                                // For the primary volume, the prefix is extended through the last
                                // "/primary:", so
                                // "/tree/primary:Music/document/primary:Music/a.mp3" becomes the
                                // internal storage path plus "/Music/a.mp3".
                                if (oldPath.startsWith("/tree/primary:")) {
                                    oldPath = trackPath.substring(0,trackPath.lastIndexOf("/primary:") + 9);
                                    replacementBaseName = StorageUtils.getInternalStoragePath() + "/";
                                }

                                trackPath = trackPath.replace(oldPath, replacementBaseName);


                                trackPath = trackPath.replace(":", "/");



                            } catch (Exception e) {
                                // A track whose path can't be built is left out of the file. In a
                                // do-while, continue jumps to the condition, so the index must be
                                // advanced here or the same track would be retried forever.
                                trackIndexer++;
                                continue;
                            }


                        } else {
                            trackPath = playlistCursor.getString(dataIndex);

                            if (m3usetting) {
                                trackPath = remapMusicPath(context, trackPath, m3uStartingPath);
                            }
                        }

                        // Example line: "#EXTINF:215000,Artist - Album - Title", where the
                        // duration is the raw DURATION column text. The cursor is closed right
                        // after, because the remaining steps need only trackPath.
                        writer.append("#EXTINF:" + playlistCursor.getString(durationIndex) + "," + playlistCursor.getString(trackArtistIndex) + " - " + playlistCursor.getString(albumNameIndex) + " - " + playlistCursor.getString(trackTitleIndex) + "\r\n");
                        playlistCursor.close();
                        if (ossetting) {
                            trackPath = trackPath.replace("/", "\\");
                        }

                            boolean isSupportedPowerampVersion = powerampSupport.isSupportedPowerampVersion(context);

                            // The rating line is written between EXTINF and the path, only when a
                            // supported version is detected, and the rating is looked up by the
                            // final path, after remapping and separator swapping.
                            if (isSupportedPowerampVersion) {
                                int rating = playlistQuery.getRating(context, trackPath);
                                String ratingString = "#EXT-X-RATING:" + rating;
                                writer.append(ratingString + "\r\n");
                            }



                        writer.append(trackPath + "\r\n");


                    }

                }

                trackIndexer++;
            } while (trackIndexer <= trackCount - 1);

            writer.close();
            outputStream.close();

        }

        return errorMessage;
    }

    /**
     * Inserts one member row into the caller-supplied uri, which unlike addPlaylistMember is not
     * derived from playlistId. It returns the exception message on failure and null on success or
     * for a null context.
     */
    public String insertPlaylistMember(Context context, String audioID, long playlistId, int order, Uri uri) {
        String errorMessage = null;


        if (context == null ) {
            return null;
        }

        else {



                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();

                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(order));
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioID);
                values.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, Long.valueOf(playlistId));


                try {
                    resolver.insert(uri, values);
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }

        return errorMessage;
    }

    /**
     * Turns a display name into the prefixed file form: "My Mix" becomes "smb_My_Mix.m3u". The
     * wrapping is skipped when the name already starts with "smb_" or already ends with ".m3u", so
     * "a.m3u" only has its spaces replaced. queryPlaylists, logPlaylistCounts and
     * nextAvailablePlaylistName filter these names out.
     */
    public String toSmbPlaylistName(String name) {
        String temp = name;

        temp = temp.replace(" ", "_");

        if (!temp.startsWith("smb_") && !temp.endsWith(".m3u")) {
            temp = "smb_" + temp + ".m3u";
        }

        return temp;
    }

    /**
     * Swaps the music folder part of trackPath for m3uStartingPath. Example: if the music folder
     * is /sdcard/Music and the start path is "..", then "/sdcard/Music/Rock/a.mp3" becomes
     * "../Rock/a.mp3". If the path contains neither the music folder nor the card music folder, it
     * is returned unchanged.
     */
    public String remapMusicPath(Context context, String trackPath, String m3uStartingPath) {
        String stringPath = pathHelper.getDefaultPath(context, "music").toString();
        String sdcardPath = null;
        // Without any storage volume there is no card path, and getDefaultPath throws.
        try {
            sdcardPath = pathHelper.getDefaultPath(context, "sdcard_music").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A music folder of "/" is never used as a prefix, since every absolute path contains it
        // and replace would rewrite every slash.
        if (!stringPath.equals("/")) {
            int location = trackPath.indexOf(stringPath);

            if (location == -1 && sdcardPath != null) {
                stringPath = sdcardPath;
                location = trackPath.indexOf(sdcardPath);
            }
            if (location != -1) {
                // String.replace rewrites every occurrence, not only a leading one; indexOf only
                // confirms the folder appears somewhere in the path.
                trackPath = trackPath.replace(stringPath, m3uStartingPath);
            }
        }

        return trackPath;
    }

    /**
     * Counts the track lines in a playlist file in the m3u folder. Lines starting with '#' or with
     * U+FEFF then '#' are skipped; blank lines are counted. Any read failure leaves the count reached so
     * far, and a missing folder or file gives 0.
     */
    public int countM3uEntries(Context context, String playlistName) {
        int count = 0;

        if (context != null) {

            androidx.documentfile.provider.DocumentFile m3uDoc = null; // m3u directory
            m3uDoc = storageUtils.findDocumentFile(pathHelper.getDefaultPath(context, "m3u"), context);
            if (m3uDoc != null) {
                // findFile matches the exact display name, so playlistName must include its
                // extension, for example "Mix.m3u".
                androidx.documentfile.provider.DocumentFile playlistFile = m3uDoc.findFile(playlistName);

                if (playlistFile != null) {
                    try {
                        InputStream is = context.getContentResolver().openInputStream(playlistFile.getUri());

                        // Lines are decoded as UTF-8, so a file that starts with the three marker
                        // bytes written by the export methods yields U+FEFF before the first '#',
                        // which is why that prefix is tested too.
                        BufferedReader in
                                = new BufferedReader(new InputStreamReader(is, "UTF-8"));


                        String thisLine = in.readLine();

                        while (thisLine != null) {
                            if (!thisLine.startsWith("\uFEFF#") && !thisLine.startsWith("#")) count++;
                            thisLine = in.readLine();
                        }

                        in.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }

            }


        }
        return count;
    }

    /**
     * Writes a csv file into the m3u folder. Only when playlistname equals the poweramp_name
     * string is the track cursor opened and the file named after the sanitized playlist name;
     * otherwise the file name stays "tempname.csv". Results and errors are shown as toasts through
     * showToast, not returned.
     */
    public void exportPlaylistCsv(Context context, Long playlistId, String playlistname) throws Exception {

        File M3UDir = pathHelper.getDefaultPath(context, "m3u");
        androidx.documentfile.provider.DocumentFile m3uDoc = null;
        m3uDoc = storageUtils.findDocumentFile(M3UDir, context);

        if (m3uDoc == null ) {
            // The message string is fetched but not used, so when the folder can't be resolved the
            // method returns without writing anything or showing a toast.
            context.getString(R.string.setpermissions_defaults);

        }
        else {

            if (context != null) {

                String newPlaylistName = "tempname";
                Cursor playlistCursor = null;
                int titleIndex = 0;

                int albumNameIndex = 0, artistIndex = 0, durationIndex = 0, yearIndex = 0, ratingIndex = 0, playedIndex = 0, pathIindex = 0;

                boolean isPoweramp = playlistname.equals(context.getResources().getString(R.string.poweramp_name));

                if (isPoweramp) {
                    PowerampLibraryHelper playlistQuery = new PowerampLibraryHelper();
                    playlistCursor = playlistQuery.queryPlaylistTracks(context, playlistId, null);
                    albumNameIndex = playlistCursor.getColumnIndex(playlistQuery.albumNameAlias);
                    playlistCursor.getColumnIndex(playlistQuery.fileNameWithoutNumberAlias);
                    artistIndex = playlistCursor.getColumnIndex(playlistQuery.artistNameAlias);
                    durationIndex = playlistCursor.getColumnIndex(playlistQuery.fileDurationAlias);
                    yearIndex = playlistCursor.getColumnIndex(playlistQuery.fileYearAlias);
                    ratingIndex = playlistCursor.getColumnIndex(playlistQuery.fileRatingAlias);
                    playedIndex = playlistCursor.getColumnIndex(playlistQuery.filePlayedTimesAlias);
                    titleIndex = playlistCursor.getColumnIndex(playlistQuery.fileTitleTagAlias);
                    pathIindex = playlistCursor.getColumnIndex(playlistQuery.folderPathAlias);
                    String name = playlistQuery.getPlaylistName(context, Long.toString(playlistId));
                    // Sanitizing turns '.' and other punctuation into '_' before ".csv" is added,
                    // so "Road Trip!" gives "Road Trip_.csv".
                    newPlaylistName = sanitizeFileName(name);

                }

                String fileName = newPlaylistName + ".csv";

                OutputStream outputStream = null;
                try {
                    // An existing file with the same name is deleted first, so each export starts
                    // from an empty file instead of appending.
                    androidx.documentfile.provider.DocumentFile doc = m3uDoc.findFile(fileName);
                    if (doc != null) {
                        doc.delete();
                    }
                    androidx.documentfile.provider.DocumentFile newdoc = m3uDoc.createFile("text/", fileName);

                    outputStream = context.getContentResolver().openOutputStream(newdoc.getUri());
                } catch (Exception e) {
                    String error = e.getMessage();
                    showToast(error, context);
                }


                if (outputStream != null) {

                    OutputStreamWriter writer = new OutputStreamWriter(outputStream);
                    String header = "track,artist,album,duration,rating,times played,year,path";
                    writer.append(header + "\r\n");



                    playlistCursor.moveToFirst();

                    while (!playlistCursor.isAfterLast()) {
                        String trackName = playlistCursor.getString(titleIndex);
                        // Commas in title, artist and album become '*' so they can't split
                        // columns: "Hello, World" is written as "Hello* World". Duration, rating,
                        // play count, year and path are written as they are.
                        trackName = trackName.replace(",", "*");

                        String artist = playlistCursor.getString(artistIndex);
                        artist = artist.replace(",", "*");

                        String alb = playlistCursor.getString(albumNameIndex);
                        alb = alb.replace(",", "*");

                        String dur = playlistCursor.getString(durationIndex);
                        String rating =  playlistCursor.getString(ratingIndex);
                        String played =  playlistCursor.getString(playedIndex);
                        String yr =  playlistCursor.getString(yearIndex);

                        // The path column joins the folder path with the title after the comma
                        // swap, not with the file name.
                        String path = playlistCursor.getString(pathIindex) + trackName;


                        String newWrite = trackName + "," + artist + "," + alb + "," + dur + "," + rating + "," + played + "," + yr + "," + path;

                        writer.append(newWrite + "\r\n");






                        playlistCursor.moveToNext();
                    }

                    try {
                        playlistCursor.close();
                        writer.close();
                        outputStream.close();

                        showToast(context.getString(R.string.written) + " " + fileName, context);


                    } catch (Exception e) {
                        String error = e.getMessage();
                        showToast(error, context);
                    }
                }
                else {
                    showToast(context.getString(R.string.error_create_file), context);
                }
            }

        }
    }

    /**
     * Writes a fresh m3u or m3u8 file from MediaStore audio ids, replacing any file of the same
     * name. It returns the setpermissions message when the folder can't be resolved, the
     * create-file message when the new file can't be written, the give_access message if a path
     * can't be built on API 29, and null on success.
     */
    public String writeM3uFile(Context context, ArrayList<String> trackIDs, String playlistName) throws Exception {

        if (context == null) return null;



        if (playlistName == null) {
            // A null name becomes "playlist", so this method, unlike exportPlaylistM3u, always
            // produces a file.
            playlistName = "playlist";
        }


        String errorMessage = null;

        File M3UDir = pathHelper.getDefaultPath(context, "m3u");
        androidx.documentfile.provider.DocumentFile m3uDoc = null;
        m3uDoc = storageUtils.findDocumentFile(M3UDir, context);

        if (m3uDoc == null ) {
            errorMessage = context.getString(R.string.setpermissions_defaults);

        }

        else {
            OutputStreamWriter writer = null;
            OutputStream outputStream = null;

            int trackIndexer = 0;

            ContentResolver contentResolver = context.getContentResolver();


            int albumNameIndex = 0, trackTitleIndex = 0, trackArtistIndex = 0, durationIndex = 0;
            int dataIndex = 0;

                    String[] playlistMemberProjection = {MediaStore.Audio.Media._ID,
                                                         MediaStore.Audio.Media.ALBUM,
                                                         MediaStore.Audio.Media.TITLE,
                                                         MediaStore.Audio.Media.ARTIST,
                                                         MediaStore.Audio.Media.DURATION,
                                                         MediaStore.Audio.Media.DATA};


            // On exactly API 29 the DATA column is dropped from the projection, and paths come
            // from document URIs in the loop below.
            if (Build.VERSION.SDK_INT == 29) {

                playlistMemberProjection = new String[] {
                                                            MediaStore.Audio.Media._ID,
                                                            MediaStore.Audio.Media.ALBUM,
                                                            MediaStore.Audio.Media.TITLE,
                                                            MediaStore.Audio.Media.ARTIST,
                                                            MediaStore.Audio.Media.DURATION

                };


            }

            SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.preferences), MODE_PRIVATE);
            String key = context.getString(R.string.Utf8);
            boolean useAalto = sp.getBoolean(key, false);
            String extension = ".m3u";

            // The Utf8 preference selects ".m3u8" and the leading marker bytes. A name that
            // already contains ".m3u" anywhere is kept as it is, so "Mix.m3u8" keeps its name even
            // when the preference is off, and "Mix" becomes "Mix.m3u8" when it is on.
            if (useAalto) {
                if (!playlistName.contains(".m3u")) {
                    playlistName = playlistName + ".m3u8";
                }
                extension = ".m3u8";
            } else {
                if (!playlistName.contains(".m3u")) {
                    playlistName = playlistName + ".m3u";
                }

            }


                androidx.documentfile.provider.DocumentFile fileForWriting = m3uDoc.findFile(playlistName);

                // Deleting and recreating the file truncates it; unlike exportPlaylistM3u's append
                // mode, nothing from an earlier export survives.
                if (fileForWriting != null) {
                    fileForWriting.delete();
                    fileForWriting = m3uDoc.createFile("text/" + extension, playlistName);

                }
                else {
                    fileForWriting = m3uDoc.createFile("text/" + extension, playlistName);


                }






                // Nothing is written unless the new file exists and is writable; otherwise the
                // else branch at the end returns the create-file message.
                if (fileForWriting.exists() && fileForWriting.canWrite()) {
                    outputStream = context.getContentResolver().openOutputStream(fileForWriting.getUri());

                    writer = new OutputStreamWriter(outputStream,
                                                                   Charset.forName("UTF-8").newEncoder());


            // The three bytes go straight to outputStream before anything passes through the
            // writer, so they are the first bytes of the file.
            if (useAalto) {
                byte[] bom = new byte[3];
                bom[0] = (byte) 0xEF;
                bom[1] = (byte) 0xBB;
                bom[2] = (byte) 0xBF;
                outputStream.write(bom[0]);
                outputStream.write(bom[1]);
                outputStream.write(bom[2]);
            }


            int tracks = trackIDs.size();

            Cursor playlistCursor = null;

            boolean m3usetting = sp.getBoolean(context.getString(R.string.m3usetting), false);
            boolean ossetting = sp.getBoolean(context.getString(R.string.ossetting), false);
            String m3uStartingPath = sp.getString(context.getString(R.string.m3u_relative_setting), "./");
            do {
                Uri uri = mediaUris.audioUri(trackIDs.get(trackIndexer));

                playlistCursor = contentResolver.query(uri, playlistMemberProjection, null, null, null);

                if (playlistCursor != null && playlistCursor.moveToFirst()) {


                    playlistCursor.moveToFirst();

                    // The "#EXTM3U - name" header is written inside this first-index branch, so it
                    // appears only when the first id yields a row; the header line carries the
                    // name with its extension.
                    if (trackIndexer == 0) {

                        albumNameIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                        trackTitleIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        trackArtistIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        durationIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        if (Build.VERSION.SDK_INT != 29) {
                            dataIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        }
                        writer.append("#EXTM3U - " + playlistName + "\r\n");

                    }

                    String trackPath = null;

                    if (Build.VERSION.SDK_INT == 29) {
                        try {
                            Uri docUri = MediaStore.getDocumentUri(context, uri);
                            trackPath = docUri.getPath();

                            String oldPath = trackPath.substring(0,trackPath.indexOf("/document/") + 10);
                            String replacementBaseName = "/storage/";
                            if (oldPath.startsWith("/tree/primary:")) {
                                oldPath = trackPath.substring(0,trackPath.lastIndexOf("/primary:") + 9);
                                replacementBaseName = StorageUtils.getInternalStoragePath() + "/";
                            }

                            // With m3usetting, the document prefix is replaced by m3uStartingPath
                            // plus "/" and the rest is kept as is. Otherwise the same prefix
                            // rewrite as in exportPlaylistM3u applies, and every ':' becomes '/'.
                            if (m3usetting) {
                                trackPath = trackPath.replace(oldPath, m3uStartingPath + "/");
                            } else {
                                trackPath = trackPath.replace(oldPath, replacementBaseName);
                                trackPath = trackPath.replace(":", "/");
                            }






                        } catch (Exception e) {
                            // Any failure here ends the whole export with the give_access message
                            // after closing both streams; the lines already written stay in the
                            // file.
                            e.printStackTrace();
                            errorMessage = context.getString(R.string.give_access);
                            playlistCursor.close();
                            writer.close();
                            outputStream.close();
                            return errorMessage;
                        }


                    } else {
                        trackPath = playlistCursor.getString(dataIndex);

                        if (m3usetting) {
                            trackPath = remapMusicPath(context, trackPath, m3uStartingPath);
                        }
                    }

                    writer.append("#EXTINF:" + playlistCursor.getString(durationIndex) + "," + playlistCursor.getString(trackArtistIndex) + " - " + playlistCursor.getString(albumNameIndex) + " - " + playlistCursor.getString(trackTitleIndex) + "\r\n");
                    playlistCursor.close();
                    if (ossetting) {
                        trackPath = trackPath.replace("/", "\\");
                    }

                    // The version check runs once per track; when it passes, the rating line goes
                    // between the EXTINF line and the path, keyed by the final path.
                    boolean isSupportedPowerampVersion = powerampSupport.isSupportedPowerampVersion(context);
                    if (isSupportedPowerampVersion) {
                        int rating = playlistQuery.getRating(context, trackPath);
                        String ratingString = "#EXT-X-RATING:" + rating;
                        writer.append(ratingString + "\r\n");
                    }


                    writer.append(trackPath + "\r\n");


                }

                // Advances to the next id; the loop runs once per id, and an empty list fails at
                // the first get.
                trackIndexer++;
            } while (trackIndexer <= tracks - 1);


            writer.close();
            outputStream.close();

                }
                else {
                    errorMessage = context.getString(R.string.error_create_file);
                }

        }


        return errorMessage;

    }

    /**
     * Exports a library playlist, looked up by id through playlistQuery, to a fresh m3u or m3u8
     * file. The playlistName argument is overwritten by the sanitized library name, so "Road
     * Trip!" becomes "Road Trip_.m3u". On success it returns the written message plus that name,
     * so a non-null result does not by itself mean failure.
     */
    public String exportPlaylistById(Context context, long id, String playlistName) throws Exception {



        String errorMessage = null;

        File M3UDir = pathHelper.getDefaultPath(context, "m3u");
        androidx.documentfile.provider.DocumentFile m3uDoc = null;
        m3uDoc = storageUtils.findDocumentFile(M3UDir, context);

        if (m3uDoc == null ) {
            errorMessage = context.getString(R.string.setpermissions_defaults);

        }

        else {

            int albumNameIndex = 0, audioIndex = 0,  trackArtistIndex = 0, durationIndex = 0, pathIindex = 0;

            PowerampLibraryHelper playlistQuery = new PowerampLibraryHelper();
            Cursor playlistCursor = playlistQuery.queryPlaylistTracks(context, (long) id, null);

            // Column positions are taken once from the first row; every row comes from the same
            // cursor, so they hold for the whole loop.
            if (playlistCursor != null && playlistCursor.moveToFirst()) {
                albumNameIndex = playlistCursor.getColumnIndex(playlistQuery.albumNameAlias);
                audioIndex = playlistCursor.getColumnIndex(playlistQuery.fileNameAlias);
                trackArtistIndex = playlistCursor.getColumnIndex(playlistQuery.artistNameAlias);
                durationIndex = playlistCursor.getColumnIndex(playlistQuery.fileDurationAlias);
                pathIindex = playlistCursor.getColumnIndex(playlistQuery.folderPathAlias);
            }

            String newPlaylistName = playlistQuery.getPlaylistName(context, Long.toString(id));

            if (newPlaylistName != null) newPlaylistName = sanitizeFileName(newPlaylistName);

            SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.preferences), MODE_PRIVATE);
            String key = context.getString(R.string.Utf8);
            boolean useAalto = sp.getBoolean(key, false);
            String extension = ".m3u";

            if (useAalto) {
                playlistName = newPlaylistName + ".m3u8";
                extension = ".m3u8";
            } else {
                playlistName = newPlaylistName + ".m3u";
            }



            // A same-named file is deleted before creating, so the export replaces the old file
            // instead of adding a numbered copy.
            androidx.documentfile.provider.DocumentFile existingFile = m3uDoc.findFile(playlistName);
            if (existingFile != null) {
                existingFile.delete();
            }

            androidx.documentfile.provider.DocumentFile m3uFile = m3uDoc.createFile("text/" + extension, playlistName);

            OutputStream outputStream = context.getContentResolver().openOutputStream(m3uFile.getUri());


            if (outputStream != null) {
                OutputStreamWriter writer = new OutputStreamWriter(outputStream, Charset.forName("UTF-8").newEncoder());
                if (useAalto) {
                    byte[] bom = new byte[3];
                    bom[0] = (byte) 0xEF;
                    bom[1] = (byte) 0xBB;
                    bom[2] = (byte) 0xBF;
                    outputStream.write(bom[0]);
                    outputStream.write(bom[1]);
                    outputStream.write(bom[2]);
                }

                writer.append("#EXTM3U - " + newPlaylistName + "\r\n");

                boolean m3usetting = sp.getBoolean(context.getString(R.string.m3usetting), false);
                boolean ossetting = sp.getBoolean(context.getString(R.string.ossetting), false);
                String m3uStartingPath = sp.getString(context.getString(R.string.m3u_relative_setting), "./");


                playlistCursor.moveToFirst();

                while (!playlistCursor.isAfterLast()) {

                    // The EXTINF title field here is the file name column, not a title tag.
                    writer.append("#EXTINF:" + playlistCursor.getString(durationIndex) + "," + playlistCursor.getString(trackArtistIndex) + " - " + playlistCursor.getString(albumNameIndex) + " - " + playlistCursor.getString(audioIndex) + "\r\n");

                    // Paths are the Poweramp folder path plus the file name.
                    String trackPath = playlistCursor.getString(pathIindex) + playlistCursor.getString(audioIndex);

                    if (m3usetting) {
                        trackPath = remapMusicPath(context, trackPath, m3uStartingPath);
                    }

                    if (ossetting) {
                        trackPath = trackPath.replace("/", "\\");
                    }

                    // Unlike exportPlaylistM3u and writeM3uFile, the rating line is written for
                    // every track with no version check, keyed by the path after remapping and
                    // separator swapping.
                    int rating = playlistQuery.getRating(context, trackPath);
                    String poweramRatingString = "#EXT-X-RATING:" + rating;
                    writer.append(poweramRatingString + "\r\n");


                    writer.append(trackPath + "\r\n");


                    playlistCursor.moveToNext();
                }

                playlistCursor.close();
                writer.close();
                outputStream.close();
                errorMessage = context.getString(R.string.written) + " " + newPlaylistName;
            }
            else {
                errorMessage = context.getString(R.string.error_create_file);
            }

        }

        return errorMessage;
    }

    /**
     * Exports library files, chosen by their playlistQuery file ids, to a fresh m3u or m3u8 file,
     * querying one id at a time. The file name is built from the raw playlistName; the sanitized
     * form is used only in the header and the returned message. So "Rock & Roll" is written to
     * "Rock & Roll.m3u" with the header "#EXTM3U - Rock _ Roll". A null name gives the file
     * "null.m3u".
     */
    public String exportTracksToM3u(Context context, ArrayList<String> trackIDs, String playlistName) throws IOException {



        pathHelper.getDefaultPath(context, "music").toString();



        String errorMessage = null;

        File M3UDir = pathHelper.getDefaultPath(context, "m3u");
        androidx.documentfile.provider.DocumentFile m3uDoc = null;
        m3uDoc = storageUtils.findDocumentFile(M3UDir, context);

        int pathIindex = 0, songNameIndex = 0, albumIndex = 0, artistIndex = 0, durationIndex = 0;

        if (m3uDoc == null ) {
            errorMessage = context.getString(R.string.setpermissions_defaults);

        }

        else {
            SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.preferences), MODE_PRIVATE);
            String key = context.getString(R.string.Utf8);
            boolean useAalto = sp.getBoolean(key, false);
            String extension = ".m3u";
            String fileName = playlistName;

            if (useAalto) {
                fileName = playlistName + ".m3u8";
                extension = ".m3u8";
            } else {
                fileName = playlistName + ".m3u";
            }

            if (playlistName != null) playlistName = sanitizeFileName(playlistName);

            androidx.documentfile.provider.DocumentFile existingFile = m3uDoc.findFile(fileName);
            if (existingFile != null) {
                existingFile.delete();
            }

            androidx.documentfile.provider.DocumentFile m3uFile = m3uDoc.createFile("text/" + extension, fileName);

            OutputStream outputStream = context.getContentResolver().openOutputStream(m3uFile.getUri());


            if (outputStream != null) {
                OutputStreamWriter writer = new OutputStreamWriter(outputStream,
                        Charset.forName("UTF-8").newEncoder());
                // The marker bytes go straight to the stream ahead of the header, so they start
                // the file.
                if (useAalto) {
                    byte[] bom = new byte[3];
                    bom[0] = (byte) 0xEF;
                    bom[1] = (byte) 0xBB;
                    bom[2] = (byte) 0xBF;
                    outputStream.write(bom[0]);
                    outputStream.write(bom[1]);
                    outputStream.write(bom[2]);
                }

                writer.append("#EXTM3U - " + playlistName + "\r\n");

                Cursor playlistCursor = null;

                boolean m3usetting = sp.getBoolean(context.getString(R.string.m3usetting), false);
                boolean ossetting = sp.getBoolean(context.getString(R.string.ossetting), false);
                String m3uStartingPath = sp.getString(context.getString(R.string.m3u_relative_setting), "./");


                trackIDs.size();

                for (int i = 0; i < trackIDs.size(); i++) {
                    String id1 = trackIDs.get(i);
                    System.out.println(id1);

                    // The id is inserted into the selection as a bare literal, so each entry of
                    // trackIDs must be the numeric file id text.
                    String selection = playlistQuery.fileIdColumn + " = " + id1 ;

                    playlistCursor = playlistQuery.queryFilesWhere(context, selection, null);

                    // Ids with no matching row add nothing to the file; indexes are looked up
                    // again for each row, since each id has its own cursor.
                    if (playlistCursor != null && playlistCursor.moveToFirst()) {
                        albumIndex = playlistCursor.getColumnIndex(playlistQuery.albumNameAlias);
                        songNameIndex = playlistCursor.getColumnIndex(playlistQuery.fileNameAlias);
                        artistIndex = playlistCursor.getColumnIndex(playlistQuery.artistNameAlias);
                        durationIndex = playlistCursor.getColumnIndex(playlistQuery.fileDurationAlias);
                        pathIindex = playlistCursor.getColumnIndex(playlistQuery.folderPathAlias);


                        writer.append("#EXTINF:" + playlistCursor.getString(durationIndex) + "," + playlistCursor.getString(artistIndex) + " - " + playlistCursor.getString(albumIndex) + " - " + playlistCursor.getString(songNameIndex) + "\r\n");

                        String mName = playlistCursor.getString(pathIindex) + playlistCursor.getString(songNameIndex);

                        if (m3usetting) {
                            mName = remapMusicPath(context, mName, m3uStartingPath);
                        }

                        if (ossetting) {
                            mName = mName.replace("/", "\\");
                        }

                        int rating = playlistQuery.getRating(context, mName);
                        String poweramRatingString = "#EXT-X-RATING:" + rating;
                        writer.append(poweramRatingString + "\r\n");

                        writer.append(mName + "\r\n");

                    }
                    playlistCursor.close();
                }


                writer.close();
                outputStream.close();

                errorMessage = context.getString(R.string.written) + " " + playlistName;
            }
            else {
                errorMessage = context.getString(R.string.error_create_file);
            }

        }

        return errorMessage;

    }

    /**
     * Inserts one playlist row with the given name. No existing name is checked, so calling it
     * twice with the same name creates two playlists; errors are printed only.
     */
    public void createPlaylist(Context context, String playListName) {


        if ((playListName != null) && (context != null)) {
            Uri playListUri = mediaUris.playlistsUri();
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.PlaylistsColumns.NAME, playListName);
            try {
                resolver.insert(playListUri, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Deletes only the first playlist lookupPlaylistId finds for the name. An id of 0 means none
     * was found, or context or the name was null, and then nothing is deleted.
     * deletePlaylistsByName removes every match.
     */
    public void deletePlaylistByName(Context context, String playListName) {

        long playlistId =  lookupPlaylistId(context, playListName);

        if ( (playlistId != 0) && (context != null)) {
            Uri playListUri = mediaUris.playlistsUri();
            ContentResolver resolver = context.getContentResolver();
            String[] selectionArgs = new String[]{String.valueOf(playlistId)};
            try {
                resolver.delete(playListUri, "_id" + "=?",
                        selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the playlist row with this _id; a missing id deletes nothing and raises no error.
     */
    public void deletePlaylistById(Context context, long playListId) {

        if (context != null ) {
            Uri playListUri = mediaUris.playlistsUri();
            ContentResolver resolver = context.getContentResolver();
            String[] selectionArgs = new String[]{String.valueOf(playListId)};
            try {
                resolver.delete(playListUri, "_id" + "=?",
                        selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every playlist whose name equals playListName, one at a time through
     * deletePlaylistById. Members._ID and Playlists._ID are the same "_id" column name, so the
     * value read is the playlist id.
     */
    public void deletePlaylistsByName(Context context, String playListName) {
        if ( (playListName != null) &&  (context != null)) {
            Uri playListUri = mediaUris.playlistsUri();
            String[] projection = {MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.PlaylistsColumns.NAME};
            Cursor cursor = context.getContentResolver().query(playListUri, projection, MediaStore.Audio.PlaylistsColumns.NAME + "=?", new String[]{playListName}, null);
            if (cursor != null && cursor.moveToFirst()) {

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    deletePlaylistById(context, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members._ID)));
                    cursor.moveToNext();
                }

                cursor.close();
            }


        }
    }

    /**
     * Posts the toast through this Activity's runOnUiThread, so callers on worker threads can use
     * it, and the Toast itself is built from the passed context.
     */
    public void showToast(String message, Context context) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });



    }

    /**
     * Returns, as text, the id of each playlist that queryPlaylists lists and that contains
     * trackId. A playlist holding the track twice is added twice. Each playlist's members are
     * scanned in turn, so the cost grows with the total member count.
     */
    public ArrayList getPlaylistIdsContainingTrack(Context context, long trackId) {

        mediaUris.playlistsUri();

        ArrayList<String> playlistIds = new ArrayList<String>();

        if (context != null) {

            long playlistID = 0;
            Cursor playlistCursor = queryPlaylists(context);

            int idIndex = 0;

            if (playlistCursor != null && playlistCursor.moveToFirst()) {

                playlistCursor.moveToFirst();

                while (!playlistCursor.isAfterLast()) {

                    idIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);

                    playlistID = playlistCursor.getLong(idIndex);

                    Cursor playlistMembersCursor = queryPlaylistMembers(context,
                            playlistID);

                    int audioIdIndex = 0;


                    if (playlistMembersCursor != null) {
                        // For an empty member cursor, moveToFirst fails but isAfterLast is true,
                        // so the inner loop simply doesn't run.
                        playlistMembersCursor.moveToFirst();

                        while (!playlistMembersCursor.isAfterLast()) {

                            audioIdIndex = playlistMembersCursor
                                    .getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);

                            long id = playlistMembersCursor.getLong(audioIdIndex);

                            if (id == trackId) {
                                String pid = Long.toString(playlistID);
                                playlistIds.add(pid);
                            }
                            playlistMembersCursor.moveToNext();
                        }
                        playlistMembersCursor.close();
                    }


                    playlistCursor.moveToNext();
                }
                playlistCursor.close();
            }
        }


        return playlistIds;


    }

    public Uri getAlbumArtUri(Context context, String album_id) {

        Uri thumbUri = null;

        if (album_id == null) return null;

        if (album_id.equals("0")) {
            album_id = null;
        }


        if ( (context != null) && (album_id != null))

            thumbUri = Uri.withAppendedPath(Uri.parse("content://media/external/audio/albumart"), album_id);

        else {
            try {
                BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.app_icon);
                thumbUri = mediaUris.resourceUri(context, R.drawable.app_icon);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }




        }
        return thumbUri;
    }

    /**
     * Writes one line per playlist to the log under the tag "Playlist", for example "Playlist Name
     * = Mix Count: 12". The filter '%.m3u%' drops names containing ".m3u" anywhere, including
     * ".m3u8".
     */
    public void logPlaylistCounts(Context context) {
        if (context != null) {
            Uri uri = mediaUris.playlistsUri();

            String[] projection = {MediaStore.Audio.Playlists.Members.DATA,
                                   MediaStore.Audio.PlaylistsColumns.NAME,
                                   MediaStore.Audio.Playlists._ID};

            String selection = MediaStore.Audio.PlaylistsColumns.NAME + " NOT LIKE '%.m3u%' AND " +
                    MediaStore.Audio.PlaylistsColumns.NAME + " NOT LIKE 'smb_%'" ;

            String order = MediaStore.Audio.PlaylistsColumns.NAME;

            ContentResolver contentResolver = context.getContentResolver();

            Cursor cursor =  contentResolver.query(uri, projection, selection, null, order);

            if (cursor != null && cursor.moveToFirst()) {
                cursor.getCount();
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));

                    // The id is looked up again by name instead of read from this row, so
                    // playlists that share a name all log the count of the first match.
                    long id = getPlaylistIdByName(context, name);

                    int members = getPlaylistMemberCount(context, id);



                        String listName = "Playlist Name = " + name + " Count: " + members;
                        Log.i("Playlist", listName);




                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }


        }

    }

    /**
     * Returns the _ID of the first playlist whose name equals playlistName, or 0 when either
     * argument is null, no row matches or the query throws. findFreePlaylistName and
     * deletePlaylistByName rely on this 0.
     */
    public long lookupPlaylistId(Context context, String playlistName) {

        long playlistId = 0;

        if ( (playlistName != null) && (context != null) ) {

            Uri uri = mediaUris.playlistsUri();

            String[] selectionArgs = { playlistName };

            String[] projection = { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };

            ContentResolver resolver = context.getContentResolver();

            try {
                Cursor c = resolver.query(uri, projection, "name =? ", selectionArgs, null);

                if (c != null && c.moveToFirst()) {
                    playlistId = c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID));
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }




        return playlistId;
    }

    /**
     * Returns the member row _id, as text, for the first entry of trackId in the playlist, or null
     * when context is null or the track is absent. The result is the id that removePlaylistMember
     * and updatePlayOrder take.
     */
    public String getMemberIdForTrack(Context context, String trackId, long playlistId) {

        if (context != null) {
            Uri uri = mediaUris.playlistMembersUri(playlistId);

            Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Playlists.Members._ID}, "audio_id =?", new String[]{trackId}, null);

            if (c != null && c.moveToFirst()) {
                String id = c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.Members._ID));
                c.close();
                return id;
            }
            if (c != null) {
                c.close();
            }
        }

        return null;

    }


}
