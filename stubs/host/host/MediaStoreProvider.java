/*
 * Stand-in for Android's media store (the MediaProvider behind authority "media"): the audio part of it, as the
 * app reads and writes it. One SQLite database holds the audio files found by a media scan of the device's Music
 * folder (tags read with jaudiotagger), the playlists and their members; albums, artists, genres and genre
 * members are views derived from the audio rows, with the columns Android derives (ids, counts, years).
 * URIs served, for the volume "external" or "external_primary" (one store for both):
 *   audio/media[/ID[/genres]], audio/albums[/ID], audio/artists[/ID], audio/genres[/ID[/members]],
 *   audio/genres/all/members, audio/playlists[/ID[/members[/ID]]], audio/albumart/ID (openFile: embedded picture);
 *   images/thumbnails answers with no rows (the device holds no pictures), as Glide asks it for album art.
 * Selections and sort orders go straight into the SQL, as on Android. Deleting an audio row leaves the file.
 */
package host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.GenreTypes;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    /** The audio columns, in table order (Audio.Media: MediaColumns + AudioColumns as of Android 11). */
    private static final String[] AUDIO_COLUMNS = {
            "_id", "_data", "_display_name", "_size", "mime_type", "title", "title_key", "date_added",
            "date_modified", "date_taken", "duration", "artist", "artist_id", "artist_key", "album", "album_id",
            "album_key", "album_artist", "composer", "track", "cd_track_number", "disc_number", "year", "genre",
            "genre_id", "genre_key", "bitrate", "is_music", "is_podcast", "is_ringtone", "is_alarm",
            "is_notification", "is_audiobook", "is_pending", "is_trashed", "is_favorite", "bookmark",
            "volume_name", "relative_path", "bucket_id", "bucket_display_name", "owner_package_name"};

    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "aif", "aiff", "ape", "dsf", "mpa",
            "mka", "amr", "mid", "midi"));

    private static final int AUDIO = 1, AUDIO_ID = 2, AUDIO_ID_GENRES = 3, ALBUMS = 4, ALBUMS_ID = 5,
            ARTISTS = 6, ARTISTS_ID = 7, GENRES = 8, GENRES_ID = 9, GENRES_ID_MEMBERS = 10, GENRES_ALL_MEMBERS = 11,
            PLAYLISTS = 12, PLAYLISTS_ID = 13, PLAYLISTS_ID_MEMBERS = 14, PLAYLISTS_ID_MEMBERS_ID = 15,
            ALBUMART_ID = 16, IMAGE_THUMBNAILS = 17;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#/genres", AUDIO_ID_GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums/#", ALBUMS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#", ARTISTS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/all/members", GENRES_ALL_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#", GENRES_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRES_ID_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLISTS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", PLAYLISTS_ID_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members/#", PLAYLISTS_ID_MEMBERS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart/#", ALBUMART_ID);
        MATCHER.addURI(AUTHORITY, "*/images/thumbnails", IMAGE_THUMBNAILS);
    }

    private static MediaStoreProvider installed;

    /** jaudiotagger reports every block it reads at INFO; a scan wants only its warnings (held: loggers are weak). */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    private SQLiteOpenHelper helper;
    private File musicDir;
    /** Each scanned file's modification time and size when it was scanned ("time:size"). */
    private final Map<String, String> scanned = new HashMap<>();

    /** Scans Environment.getExternalStorageDirectory()/Music and registers the provider under "media". */
    public static MediaStoreProvider install(Application app) {
        return install(app, new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC));
    }

    /** Registers the provider under "media" and fills it by a scan of musicDir (recursively). */
    public static MediaStoreProvider install(Application app, File musicDir) {
        TAGGER_LOG.setLevel(Level.WARNING);
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = MediaStoreProvider.class.getName();
        info.packageName = app.getPackageName();
        info.exported = true;
        MediaStoreProvider provider = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
        provider.musicDir = musicDir;
        installed = provider;
        provider.scan();
        return provider;
    }

    /** The provider the last install registered. */
    public static MediaStoreProvider get() {
        return installed;
    }

    /** Scans the music folder again, as the device's media scanner would after files changed. */
    public static void rescan() {
        installed.scan();
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media-external.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createSchema(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static void createSchema(SQLiteDatabase db) {
        StringBuilder audio = new StringBuilder("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : AUDIO_COLUMNS) {
            if (column.equals("_id")) continue;
            audio.append(", ").append(column).append(isTextColumn(column) ? " TEXT" : " INTEGER");
        }
        db.execSQL(audio.append(")").toString());
        // Stable ids for the derived artists, albums and genres, keyed as Android keys them.
        db.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE)");
        db.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genre_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TRIGGER audio_cleanup DELETE ON audio BEGIN"
                + " DELETE FROM playlist_map WHERE audio_id = old._id; END");
        db.execSQL("CREATE TRIGGER playlists_cleanup DELETE ON playlists BEGIN"
                + " DELETE FROM playlist_map WHERE playlist_id = old._id; END");

        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, MAX(album) AS album,"
                + " MAX(album_key) AS album_key, COALESCE(MAX(album_artist), MAX(artist)) AS artist,"
                + " MIN(artist_id) AS artist_id, MAX(artist_key) AS artist_key, COUNT(*) AS numsongs,"
                + " COUNT(*) AS numsongs_by_artist, MIN(year) AS minyear, MAX(year) AS maxyear,"
                + " NULL AS album_art FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, MAX(artist) AS artist,"
                + " MAX(artist_key) AS artist_key, COUNT(DISTINCT album_id) AS number_of_albums,"
                + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, MAX(genre) AS name, MAX(genre_key) AS genre_key"
                + " FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id");
        db.execSQL("CREATE VIEW audio_genres AS SELECT genre_id AS _id, genre AS name, genre_key, _id AS audio_id"
                + " FROM audio WHERE genre_id IS NOT NULL");
        // Genre members are audio rows: _id and audio_id both the audio id.
        db.execSQL("CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio WHERE genre_id IS NOT NULL");
        // Playlist members: _id is the member's own id, audio_id the track's; the track's columns beside them.
        StringBuilder members = new StringBuilder("CREATE VIEW playlist_members AS SELECT map._id AS _id,"
                + " map.playlist_id AS playlist_id, map.audio_id AS audio_id, map.play_order AS play_order");
        for (String column : AUDIO_COLUMNS) {
            if (!column.equals("_id")) members.append(", audio.").append(column).append(" AS ").append(column);
        }
        db.execSQL(members.append(" FROM playlist_map map JOIN audio ON audio._id = map.audio_id").toString());
    }

    private static boolean isTextColumn(String column) {
        return Arrays.asList("_data", "_display_name", "mime_type", "title", "title_key", "artist", "artist_key",
                "album", "album_key", "album_artist", "composer", "genre", "genre_key", "volume_name",
                "relative_path", "bucket_display_name", "owner_package_name").contains(column);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Queries

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        rescanChanged();
        String table;
        String where = null;
        String defaultOrder = null;
        List<String> segments = uri.getPathSegments();
        switch (match(uri)) {
            case AUDIO:
                table = "audio";
                defaultOrder = "title_key";
                break;
            case AUDIO_ID:
                table = "audio";
                where = "_id = " + Long.parseLong(segments.get(3));
                break;
            case AUDIO_ID_GENRES:
                table = "audio_genres";
                where = "audio_id = " + Long.parseLong(segments.get(3));
                break;
            case ALBUMS:
                table = "albums";
                defaultOrder = "album_key";
                break;
            case ALBUMS_ID:
                table = "albums";
                where = "_id = " + Long.parseLong(segments.get(3));
                break;
            case ARTISTS:
                table = "artists";
                defaultOrder = "artist_key";
                break;
            case ARTISTS_ID:
                table = "artists";
                where = "_id = " + Long.parseLong(segments.get(3));
                break;
            case GENRES:
                table = "genres";
                defaultOrder = "name";
                break;
            case GENRES_ID:
                table = "genres";
                where = "_id = " + Long.parseLong(segments.get(3));
                break;
            case GENRES_ID_MEMBERS:
                table = "genre_members";
                where = "genre_id = " + Long.parseLong(segments.get(3));
                defaultOrder = "title_key";
                break;
            case GENRES_ALL_MEMBERS:
                table = "genre_members";
                break;
            case PLAYLISTS:
                table = "playlists";
                defaultOrder = "name";
                break;
            case PLAYLISTS_ID:
                table = "playlists";
                where = "_id = " + Long.parseLong(segments.get(3));
                break;
            case PLAYLISTS_ID_MEMBERS:
                table = "playlist_members";
                where = "playlist_id = " + Long.parseLong(segments.get(3));
                defaultOrder = "play_order";
                break;
            case PLAYLISTS_ID_MEMBERS_ID:
                table = "playlist_members";
                where = "playlist_id = " + Long.parseLong(segments.get(3)) + " AND _id = "
                        + Long.parseLong(segments.get(5));
                break;
            case IMAGE_THUMBNAILS:
                return new MatrixCursor(projection != null ? projection : new String[]{"_id", "_data"});
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null || projection.length == 0 ? "*" : String.join(", ", projection));
        sql.append(" FROM ").append(table);
        String condition = and(where, selection);
        if (condition != null) sql.append(" WHERE ").append(condition);
        String order = sortOrder != null && !sortOrder.trim().isEmpty() ? sortOrder : defaultOrder;
        if (order != null) sql.append(" ORDER BY ").append(order);
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql.toString(), selectionArgs);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        // the app reads the media store's rows from another process: a column is found by name as there
        return new PowerampProvider.CrossProcessCursor(cursor);
    }

    private static String and(String where, String selection) {
        boolean hasSelection = selection != null && !selection.trim().isEmpty();
        if (where == null) return hasSelection ? selection : null;
        return hasSelection ? where + " AND (" + selection + ")" : where;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URL " + uri);
        return code;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Changes

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis() / 1000;
        Uri result;
        switch (match(uri)) {
            case PLAYLISTS: {
                ContentValues row = new ContentValues(values);
                if (!row.containsKey("date_added")) row.put("date_added", now);
                if (!row.containsKey("date_modified")) row.put("date_modified", now);
                result = ContentUris.withAppendedId(uri, db.insertOrThrow("playlists", null, row));
                break;
            }
            case PLAYLISTS_ID_MEMBERS: {
                long playlistId = Long.parseLong(uri.getPathSegments().get(3));
                ContentValues row = new ContentValues();
                row.put("playlist_id", playlistId);
                row.put("audio_id", values.getAsLong("audio_id"));
                Integer playOrder = values.getAsInteger("play_order");
                if (playOrder == null) playOrder = nextPlayOrder(db, playlistId);
                row.put("play_order", playOrder);
                result = ContentUris.withAppendedId(uri, db.insertOrThrow("playlist_map", null, row));
                touchPlaylist(db, playlistId, now);
                break;
            }
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        notifyChange(uri);
        return result;
    }

    private static int nextPlayOrder(SQLiteDatabase db, long playlistId) {
        try (Cursor c = db.rawQuery("SELECT COALESCE(MAX(play_order), 0) + 1 FROM playlist_map WHERE playlist_id = ?",
                new String[]{String.valueOf(playlistId)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static void touchPlaylist(SQLiteDatabase db, long playlistId, long now) {
        ContentValues touched = new ContentValues();
        touched.put("date_modified", now);
        db.update("playlists", touched, "_id = " + playlistId, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis() / 1000;
        int count;
        switch (match(uri)) {
            case PLAYLISTS: {
                ContentValues row = new ContentValues(values);
                if (!row.containsKey("date_modified")) row.put("date_modified", now);
                count = db.update("playlists", row, selection, selectionArgs);
                break;
            }
            case PLAYLISTS_ID_MEMBERS: {
                ContentValues row = new ContentValues(values);
                row.remove("playlist_id");
                count = db.update("playlist_map", row, memberWhere(uri, selection), selectionArgs);
                if (count > 0) touchPlaylist(db, Long.parseLong(uri.getPathSegments().get(3)), now);
                break;
            }
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (match(uri)) {
            case AUDIO:
                // Only the row goes (and its playlist memberships); the file stays: the app deletes files itself.
                count = db.delete("audio", selection, selectionArgs);
                break;
            case PLAYLISTS:
                count = db.delete("playlists", selection, selectionArgs);
                break;
            case PLAYLISTS_ID_MEMBERS:
                count = db.delete("playlist_map", memberWhere(uri, selection), selectionArgs);
                if (count > 0) touchPlaylist(db, Long.parseLong(uri.getPathSegments().get(3)),
                        System.currentTimeMillis() / 1000);
                break;
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    /** The members of the URI's playlist that the selection picks, over any member column (track ones too). */
    private static String memberWhere(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        String where = "playlist_id = " + Long.parseLong(segments.get(3));
        return "_id IN (SELECT _id FROM playlist_members WHERE " + and(where, selection) + ")";
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case AUDIO:
            case GENRES_ID_MEMBERS:
            case GENRES_ALL_MEMBERS:
            case PLAYLISTS_ID_MEMBERS:
                return "vnd.android.cursor.dir/audio";
            case AUDIO_ID:
            case PLAYLISTS_ID_MEMBERS_ID:
                return "vnd.android.cursor.item/audio";
            case ALBUMS:
                return "vnd.android.cursor.dir/albums";
            case ALBUMS_ID:
                return "vnd.android.cursor.item/album";
            case ARTISTS:
                return "vnd.android.cursor.dir/artists";
            case ARTISTS_ID:
                return "vnd.android.cursor.item/artist";
            case GENRES:
            case AUDIO_ID_GENRES:
                return "vnd.android.cursor.dir/genre";
            case GENRES_ID:
                return "vnd.android.cursor.item/genre";
            case PLAYLISTS:
                return "vnd.android.cursor.dir/playlist";
            case PLAYLISTS_ID:
                return "vnd.android.cursor.item/playlist";
            case ALBUMART_ID:
                return "image/*";
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Files: an audio row opens its file, album art the album's first embedded picture.

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        switch (match(uri)) {
            case AUDIO_ID: {
                String path = firstString("SELECT _data FROM audio WHERE _id = ?", uri.getLastPathSegment());
                if (path == null) throw new FileNotFoundException("No entry for " + uri);
                return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
            }
            case ALBUMART_ID: {
                File art = albumArt(Long.parseLong(uri.getLastPathSegment()));
                if (art == null) throw new FileNotFoundException("No album art for " + uri);
                return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            default:
                throw new FileNotFoundException("No files supported by provider at " + uri);
        }
    }

    private String firstString(String sql, String arg) {
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The first picture embedded in one of the album's files, copied to the cache; null if none has one. */
    private File albumArt(long albumId) {
        List<String> paths = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT _data FROM audio WHERE album_id = ? ORDER BY track, _id", new String[]{String.valueOf(albumId)})) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        for (String path : paths) {
            try {
                Tag tag = AudioFileIO.read(new File(path)).getTag();
                Artwork artwork = tag == null ? null : tag.getFirstArtwork();
                if (artwork == null || artwork.getBinaryData() == null) continue;
                File dir = new File(getContext().getCacheDir(), "albumart");
                dir.mkdirs();
                File art = new File(dir, String.valueOf(albumId));
                try (FileOutputStream out = new FileOutputStream(art)) {
                    out.write(artwork.getBinaryData());
                }
                return art;
            } catch (Exception e) {
                // An unreadable file has no picture to give.
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------------------
    // The media scan

    /**
     * Scans the music folder: every audio file gets (or keeps) a row with its tags; rows whose file is gone are
     * dropped. Ids of files already known, and their date_added, stay.
     */
    public synchronized void scan() {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<File> files = new ArrayList<>();
        collect(musicDir, files);
        db.beginTransaction();
        try {
            Set<String> seen = new HashSet<>();
            for (File file : files) {
                seen.add(file.getAbsolutePath());
                scanFile(db, file);
            }
            try (Cursor c = db.rawQuery("SELECT _id, _data FROM audio", null)) {
                while (c.moveToNext()) {
                    String path = c.getString(1);
                    if (path != null && !seen.contains(path) && !new File(path).exists()) {
                        db.delete("audio", "_id = ?", new String[]{c.getString(0)});
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/external"), null);
    }

    /** Reads one file's tags again (as MediaScannerConnection.scanFile would) and returns its audio id. */
    public long scanFile(File file) {
        long id = scanFile(helper.getWritableDatabase(), file);
        notifyChange(Uri.parse("content://" + AUTHORITY + "/external/audio/media"));
        return id;
    }

    /**
     * As Android's media provider does when an app has written or deleted a file: reads again the known files
     * changed since, and drops the rows of those gone.
     */
    private synchronized void rescanChanged() {
        for (Map.Entry<String, String> known : new ArrayList<>(scanned.entrySet())) {
            File file = new File(known.getKey());
            if (!file.exists()) {
                scanned.remove(known.getKey());
                helper.getWritableDatabase().delete("audio", "_data = ?", new String[]{known.getKey()});
                notifyChange(Uri.parse("content://" + AUTHORITY + "/external/audio/media"));
            } else if (!known.getValue().equals(file.lastModified() + ":" + file.length())) {
                scanFile(file);
            }
        }
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (AUDIO_EXTENSIONS.contains(extension(child.getName()))) {
                files.add(child);
            }
        }
    }

    private long scanFile(SQLiteDatabase db, File file) {
        String path = file.getAbsolutePath();
        scanned.put(path, file.lastModified() + ":" + file.length());
        String name = file.getName();
        String folder = file.getParentFile() == null ? "" : file.getParentFile().getName();
        ContentValues row = new ContentValues();
        row.put("_data", path);
        row.put("_display_name", name);
        row.put("_size", file.length());
        row.put("mime_type", mimeType(extension(name)));
        row.put("date_modified", file.lastModified() / 1000);
        row.put("is_music", 1);
        for (String flag : new String[]{"is_podcast", "is_ringtone", "is_alarm", "is_notification",
                "is_audiobook", "is_pending", "is_trashed", "is_favorite"}) {
            row.put(flag, 0);
        }
        row.put("volume_name", "external_primary");
        row.put("relative_path", relativePath(file));
        row.put("bucket_display_name", folder);
        row.put("bucket_id", file.getParent() == null ? 0 : file.getParent().toLowerCase(Locale.ROOT).hashCode());

        String title = null, artist = null, album = null, albumArtist = null, composer = null, genre = null;
        Integer year = null, track = null, disc = null;
        long duration = 0, bitrate = 0;
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            AudioHeader header = audioFile.getAudioHeader();
            if (header != null) {
                duration = Math.round(header.getPreciseTrackLength() * 1000);
                bitrate = header.getBitRateAsNumber() * 1000;
            }
            Tag tag = audioFile.getTag();
            if (tag != null) {
                title = field(tag, FieldKey.TITLE);
                artist = field(tag, FieldKey.ARTIST);
                album = field(tag, FieldKey.ALBUM);
                albumArtist = field(tag, FieldKey.ALBUM_ARTIST);
                composer = field(tag, FieldKey.COMPOSER);
                genre = genreName(field(tag, FieldKey.GENRE));
                year = leadingNumber(field(tag, FieldKey.YEAR));
                track = leadingNumber(field(tag, FieldKey.TRACK));
                disc = leadingNumber(field(tag, FieldKey.DISC_NO));
            }
        } catch (Exception e) {
            // Unreadable tags: the file is still listed, with what its name and folder tell.
        }
        if (title == null) title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        if (artist == null) artist = "<unknown>";
        if (album == null) album = folder;

        row.put("title", title);
        row.put("title_key", key(title));
        row.put("artist", artist);
        row.put("artist_key", key(artist));
        row.put("artist_id", idFor(db, "artist_ids", key(artist)));
        row.put("album", album);
        row.put("album_key", key(album));
        // As on Android: an album is its title with its album artist, or without one, with its folder.
        String albumKey = key(album) + "\u0001" + (albumArtist != null ? key(albumArtist) : file.getParent());
        row.put("album_id", idFor(db, "album_ids", albumKey));
        row.put("album_artist", albumArtist);
        row.put("composer", composer);
        row.put("genre", genre);
        row.put("genre_key", genre == null ? null : key(genre));
        if (genre == null) row.putNull("genre_id");
        else row.put("genre_id", idFor(db, "genre_ids", key(genre)));
        row.put("year", year);
        row.put("cd_track_number", track == null ? null : String.valueOf(track));
        row.put("disc_number", disc == null ? null : String.valueOf(disc));
        // Android's track: disc number * 1000 + track number.
        if (track == null) row.putNull("track");
        else row.put("track", (disc == null ? 0 : disc * 1000) + track);
        row.put("duration", duration);
        row.put("bitrate", bitrate);
        MediaDecoders.describe(file);

        try (Cursor c = db.rawQuery("SELECT _id FROM audio WHERE _data = ?", new String[]{path})) {
            if (c.moveToFirst()) {
                long id = c.getLong(0);
                db.update("audio", row, "_id = " + id, null);
                return id;
            }
        }
        row.put("date_added", System.currentTimeMillis() / 1000);
        return db.insertOrThrow("audio", null, row);
    }

    private static String field(Tag tag, FieldKey key) {
        try {
            String value = tag.getFirst(key);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static final Pattern GENRE_NUMBER = Pattern.compile("^\\(?(\\d+)\\)?$");

    /** ID3 genres may be stored as numbers ("17", "(17)"): the scanner gives the name. */
    private static String genreName(String genre) {
        if (genre == null) return null;
        Matcher m = GENRE_NUMBER.matcher(genre);
        if (m.matches()) {
            String named = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(m.group(1)));
            if (named != null) return named;
        }
        return genre;
    }

    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(\\d+)");

    private static Integer leadingNumber(String value) {
        if (value == null) return null;
        Matcher m = LEADING_NUMBER.matcher(value);
        if (!m.find()) return null;
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long idFor(SQLiteDatabase db, String table, String key) {
        try (Cursor c = db.rawQuery("SELECT _id FROM " + table + " WHERE key = ?", new String[]{key})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues row = new ContentValues();
        row.put("key", key);
        return db.insertOrThrow(table, null, row);
    }

    private static String key(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String mimeType(String extension) {
        switch (extension) {
            case "mp3":
            case "mpa":
                return "audio/mpeg";
            case "m4a":
            case "aac":
                return "audio/mp4";
            case "flac":
                return "audio/flac";
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "opus":
                return "audio/opus";
            case "wav":
                return "audio/x-wav";
            case "wma":
                return "audio/x-ms-wma";
            case "aif":
            case "aiff":
                return "audio/x-aiff";
            default:
                return "audio/" + extension;
        }
    }

    /** The folder below the external storage root, with a trailing slash, e.g. "Music/Album/". */
    private static String relativePath(File file) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        String parent = file.getParentFile() == null ? "" : file.getParentFile().getAbsolutePath() + File.separator;
        return parent.startsWith(root) ? parent.substring(root.length()) : parent;
    }

    @Override
    public void shutdown() {
        helper.close();
    }
}
