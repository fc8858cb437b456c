/*
 * Stand-in for Poweramp's library provider (authority com.maxmpz.audioplayer.data), part of the Poweramp
 * app (com.maxmpz.audioplayer), which can't be had here. SQLite with the tables and columns the app's SQL
 * names: folder_files, folders, artists, albums, album_artists, composers, genres (+ genre_entries), years,
 * playlists, playlist_entries and queue. Each URI stands for a FROM clause (a join) over which the caller's
 * projection ("table.col as alias"), selection and sort run as given; inserts, updates and deletes go to the
 * URI's table (updates and deletes pick their rows through the same join).
 * The library is filled by reload(): a scan of the device's Music/ folder with tags read by jaudiotagger.
 * A rescan keeps the ids, ratings and play counts of files still there and drops the rows of files gone.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerampProvider extends ContentProvider {

    static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".flac", ".ogg", ".opus", ".wav", ".aac", ".wma"};

    /** Joins that give a folder_files row its folder, artist, album, album artist, composer and genre. */
    private static final String FILE_JOINS =
            " LEFT JOIN folders ON folders._id = folder_files.folder_id"
            + " LEFT JOIN artists ON artists._id = folder_files.artist_id"
            + " LEFT JOIN albums ON albums._id = folder_files.album_id"
            + " LEFT JOIN album_artists ON album_artists._id = folder_files.album_artist_id"
            + " LEFT JOIN composers ON composers._id = folder_files.composer_id"
            + " LEFT JOIN genre_entries ON genre_entries.folder_file_id = folder_files._id"
            + " LEFT JOIN genres ON genres._id = genre_entries.genre_id";
    private static final String FILES = "folder_files" + FILE_JOINS;
    private static final String ENTRIES = "playlist_entries"
            + " JOIN playlists ON playlists._id = playlist_entries.playlist_id"
            + " JOIN folder_files ON folder_files._id = playlist_entries.folder_file_id" + FILE_JOINS;
    private static final String QUEUE = "queue"
            + " LEFT JOIN folder_files ON folder_files._id = queue.folder_file_id" + FILE_JOINS;

    private static final List<String> TABLES = Arrays.asList(
            "folders", "artists", "albums", "album_artists", "composers", "genres", "years", "playlists");

    private SQLiteOpenHelper helper;

    /** What a URI stands for: the FROM clause, the table written to, a fixed condition and the default sort. */
    private static final class Route {
        final String from;
        final String table;
        final String where;
        final String sort;

        Route(String from, String table, String where, String sort) {
            this.from = from;
            this.table = table;
            this.where = where;
            this.sort = sort;
        }
    }

    private static Route route(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() == 1 && s.get(0).equals("files")) return new Route(FILES, "folder_files", null, null);
        if (s.size() == 1 && s.get(0).equals("queue")) return new Route(QUEUE, "queue", null, "queue.sort");
        if (s.size() == 1 && TABLES.contains(s.get(0))) return new Route(s.get(0), s.get(0), null, null);
        if (s.size() == 2 && s.get(0).equals("playlists") && s.get(1).equals("files")) {
            return new Route(ENTRIES, "playlist_entries", null, "playlist_entries.sort");
        }
        if (s.size() == 2 && s.get(1).equals("files") && TABLES.contains(s.get(0))) {
            return new Route(FILES, "folder_files", null, null);
        }
        if (s.size() == 3 && s.get(0).equals("playlists") && s.get(2).equals("files")) {
            long playlistId = Long.parseLong(s.get(1));
            return new Route(ENTRIES, "playlist_entries", "playlist_entries.playlist_id = " + playlistId, "playlist_entries.sort");
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public boolean onCreate() {
        // The null name makes SQLiteOpenHelper open an in-memory database, so this stub's library
        // is not kept on disk as Poweramp's own is: it lasts only as long as this provider object,
        // and reload() must refill it each time.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                String now = "INTEGER DEFAULT (strftime('%s','now'))";
                db.execSQL("CREATE TABLE folders (" + id + "name TEXT, path TEXT UNIQUE)");
                db.execSQL("CREATE TABLE artists (" + id + "artist TEXT UNIQUE, num_files INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE album_artists (" + id + "album_artist TEXT UNIQUE, num_files INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE albums (" + id + "album TEXT, album_artist_id INTEGER, num_files INTEGER DEFAULT 0,"
                        + " UNIQUE (album, album_artist_id))");
                db.execSQL("CREATE TABLE composers (" + id + "composer TEXT UNIQUE, num_files INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE genres (" + id + "genre TEXT UNIQUE, num_files INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE genre_entries (" + id + "genre_id INTEGER, folder_file_id INTEGER)");
                db.execSQL("CREATE TABLE years (" + id + "year INTEGER UNIQUE, num_files INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE folder_files (" + id + "folder_id INTEGER, name TEXT, name_without_number TEXT,"
                        + " title_tag TEXT, track_number INTEGER, duration INTEGER, year INTEGER, bit_rate INTEGER,"
                        + " artist_id INTEGER, album_id INTEGER, album_artist_id INTEGER, composer_id INTEGER, genre TEXT,"
                        + " rating INTEGER DEFAULT 0, played_times INTEGER DEFAULT 0, played_at INTEGER DEFAULT 0,"
                        + " created_at " + now + ", updated_at " + now + ", UNIQUE (folder_id, name))");
                // Poweramp numbers its files apart from the media store: from 101, so an id of one never names a file of the other
                db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('folder_files', 100)");
                db.execSQL("CREATE TABLE playlists (" + id + "playlist TEXT, num_files INTEGER DEFAULT 0,"
                        + " created_at " + now + ", updated_at " + now + ")");
                db.execSQL("CREATE TABLE playlist_entries (" + id + "playlist_id INTEGER, folder_file_id INTEGER, sort INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE queue (" + id + "folder_file_id INTEGER, sort INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Route route = route(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(route.from);
        if (route.where != null) builder.appendWhere(route.where);
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : route.sort);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return new CrossProcessCursor(cursor);
    }

    /**
     * Poweramp's rows reach the app from another process, read through AbstractCursor: getColumnIndex takes the
     * first column of that name (after any "table." prefix), where SQLiteCursor's in-process lookup takes the last
     * (a projection such as "folder_files._id, ..., genres._id" has two "_id" columns).
     */
    static final class CrossProcessCursor extends CursorWrapper {
        CrossProcessCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public int getColumnIndex(String columnName) {
            String name = columnName.substring(columnName.lastIndexOf('.') + 1);
            String[] names = getColumnNames();
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(name)) return i;
            }
            return -1;
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            int index = getColumnIndex(columnName);
            if (index < 0) throw new IllegalArgumentException("column '" + columnName + "' does not exist");
            return index;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Route route = route(uri);
        ContentValues row = new ContentValues(values);
        List<String> s = uri.getPathSegments();
        if (route.where != null && !row.containsKey("playlist_id")) row.put("playlist_id", Long.parseLong(s.get(1)));
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insertOrThrow(route.table, null, row);
        tidy(db);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Route route = route(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.update(route.table, values, rowsOf(route, selection), selectionArgs);
        tidy(db);
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Route route = route(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.delete(route.table, rowsOf(route, selection), selectionArgs);
        tidy(db);
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The rows of the route's table that the selection picks over the route's join (null: all). */
    private static String rowsOf(Route route, String selection) {
        String where = route.where;
        if (selection != null && !selection.trim().isEmpty()) {
            where = where == null ? "(" + selection + ")" : where + " AND (" + selection + ")";
        }
        if (where == null) return null;
        return route.table + "._id IN (SELECT " + route.table + "._id FROM " + route.from + " WHERE " + where + ")";
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** Drops entries that point at a missing playlist or file and recounts the playlists. */
    private static void tidy(SQLiteDatabase db) {
        db.execSQL("DELETE FROM playlist_entries WHERE playlist_id NOT IN (SELECT _id FROM playlists)"
                + " OR folder_file_id NOT IN (SELECT _id FROM folder_files)");
        db.execSQL("DELETE FROM queue WHERE folder_file_id NOT IN (SELECT _id FROM folder_files)");
        db.execSQL("DELETE FROM genre_entries WHERE folder_file_id NOT IN (SELECT _id FROM folder_files)");
        db.execSQL("UPDATE playlists SET num_files = (SELECT COUNT(*) FROM playlist_entries"
                + " WHERE playlist_entries.playlist_id = playlists._id)");
    }

    /** Rescans musicFolder: adds new files, updates the tags of known ones, drops the rows of files gone. */
    public void reload(File musicFolder) {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            Set<Long> gone = new HashSet<>();
            try (Cursor c = db.rawQuery("SELECT _id FROM folder_files", null)) {
                while (c.moveToNext()) gone.add(c.getLong(0));
            }
            scan(db, musicFolder, gone);
            for (long id : gone) db.delete("folder_files", "_id = ?", new String[]{Long.toString(id)});
            tidy(db);
            count(db, "artists", "SELECT COUNT(*) FROM folder_files WHERE artist_id = artists._id");
            count(db, "albums", "SELECT COUNT(*) FROM folder_files WHERE album_id = albums._id");
            count(db, "album_artists", "SELECT COUNT(*) FROM folder_files WHERE album_artist_id = album_artists._id");
            count(db, "composers", "SELECT COUNT(*) FROM folder_files WHERE composer_id = composers._id");
            count(db, "genres", "SELECT COUNT(*) FROM genre_entries WHERE genre_id = genres._id");
            db.execSQL("DELETE FROM folders WHERE _id NOT IN (SELECT folder_id FROM folder_files)");
            db.execSQL("DELETE FROM years");
            db.execSQL("INSERT INTO years (year, num_files) SELECT year, COUNT(*) FROM folder_files"
                    + " WHERE year > 0 GROUP BY year");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(com.maxmpz.poweramp.player.PowerampAPI.ROOT_URI, null);
    }

    private static void count(SQLiteDatabase db, String table, String countSql) {
        db.execSQL("UPDATE " + table + " SET num_files = (" + countSql + ")");
        db.execSQL("DELETE FROM " + table + " WHERE num_files = 0");
    }

    private static void scan(SQLiteDatabase db, File dir, Set<Long> gone) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(db, file, gone);
            } else if (isAudio(file.getName())) {
                gone.remove(addFile(db, file));
            }
        }
    }

    static boolean isAudio(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : AUDIO_EXTENSIONS) {
            if (lower.endsWith(extension)) return true;
        }
        return false;
    }

    /** Writes the file's row (new or known) and its genre entry; returns its folder_files._id. */
    private static long addFile(SQLiteDatabase db, File file) {
        Tag tag = null;
        AudioHeader header = null;
        try {
            AudioFile audio = AudioFileIO.read(file);
            tag = audio.getTag();
            header = audio.getAudioHeader();
        } catch (Exception | LinkageError e) {
            // an unreadable file is still listed, by its name
        }
        String name = file.getName();
        String artist = or(field(tag, FieldKey.ARTIST), "Unknown artist");
        String albumArtist = or(field(tag, FieldKey.ALBUM_ARTIST), artist);
        long albumArtistId = idOf(db, "album_artists", "album_artist", albumArtist, null, null);
        String genre = field(tag, FieldKey.GENRE);

        ContentValues row = new ContentValues();
        row.put("folder_id", idOf(db, "folders", "path", file.getParentFile().getAbsolutePath() + "/",
                "name", file.getParentFile().getName()));
        row.put("name", name);
        row.put("name_without_number", name.replaceFirst("^\\d+[\\s.\\-_]*", ""));
        row.put("title_tag", or(field(tag, FieldKey.TITLE), name.replaceFirst("\\.[^.]*$", "")));
        row.put("track_number", number(field(tag, FieldKey.TRACK)));
        row.put("year", number(field(tag, FieldKey.YEAR)));
        if (header != null) {
            row.put("duration", Math.round(header.getPreciseTrackLength() * 1000));
            row.put("bit_rate", header.getBitRateAsNumber());
        }
        row.put("artist_id", idOf(db, "artists", "artist", artist, null, null));
        row.put("album_artist_id", albumArtistId);
        row.put("album_id", idOf(db, "albums", "album", or(field(tag, FieldKey.ALBUM), "Unknown album"),
                "album_artist_id", Long.toString(albumArtistId)));
        String composer = field(tag, FieldKey.COMPOSER);
        if (composer != null) row.put("composer_id", idOf(db, "composers", "composer", composer, null, null));
        else row.putNull("composer_id");
        row.put("genre", genre);
        row.put("updated_at", file.lastModified() / 1000);

        long id;
        String[] key = {row.getAsString("folder_id"), name};
        try (Cursor c = db.query("folder_files", new String[]{"_id"}, "folder_id = ? AND name = ?", key, null, null, null)) {
            id = c.moveToFirst() ? c.getLong(0) : -1;
        }
        if (id >= 0) {
            db.update("folder_files", row, "_id = ?", new String[]{Long.toString(id)});
        } else {
            row.put("created_at", file.lastModified() / 1000);
            id = db.insertOrThrow("folder_files", null, row);
        }
        db.delete("genre_entries", "folder_file_id = ?", new String[]{Long.toString(id)});
        if (genre != null) {
            ContentValues entry = new ContentValues();
            entry.put("genre_id", idOf(db, "genres", "genre", genre, null, null));
            entry.put("folder_file_id", id);
            db.insertOrThrow("genre_entries", null, entry);
        }
        return id;
    }

    /** The _id of the row with column = value (and column2 = value2), made if missing. */
    private static long idOf(SQLiteDatabase db, String table, String column, String value, String column2, String value2) {
        String where = column + " = ?" + (column2 != null ? " AND " + column2 + " = ?" : "");
        String[] args = column2 != null ? new String[]{value, value2} : new String[]{value};
        try (Cursor c = db.query(table, new String[]{"_id"}, where, args, null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues row = new ContentValues();
        row.put(column, value);
        if (column2 != null) row.put(column2, value2);
        return db.insertOrThrow(table, null, row);
    }

    private static String field(Tag tag, FieldKey key) {
        if (tag == null) return null;
        try {
            String value = tag.getFirst(key);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static String or(String value, String otherwise) {
        return value != null ? value : otherwise;
    }

    /** The leading digits of a tag such as "3/12" or "1999-05-01", or null. */
    private static Integer number(String value) {
        if (value == null) return null;
        String digits = value.replaceFirst("^(\\d+).*$", "$1");
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
