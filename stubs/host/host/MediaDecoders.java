/*
 * Stand-in for the device's media framework as the app's players and detail screens meet it: MediaPlayer
 * opens any audio file that is on the device (its length read from the file), and MediaMetadataRetriever gives
 * a file's tags, type and bitrate as read from the file when the media store scanned it last.
 */
package host;

import android.media.MediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

public final class MediaDecoders {

    private MediaDecoders() {
    }

    /** MediaPlayer.setDataSource(path) of a file on the device prepares it with the file's length. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = file(source);
            if (file == null || !file.isFile()) return null;
            long length = 0;
            try {
                AudioHeader header = AudioFileIO.read(file).getAudioHeader();
                if (header != null) length = Math.round(header.getPreciseTrackLength() * 1000);
            } catch (Exception e) {
                // not readable as audio: a player of no length
            }
            return new ShadowMediaPlayer.MediaInfo((int) Math.max(length, 1), 0);
        });
    }

    /** Registers what MediaMetadataRetriever gives for this file (called by the media store's scan of it). */
    public static void describe(File file) {
        String path = file.getAbsolutePath();
        try {
            AudioFile audio = AudioFileIO.read(file);
            AudioHeader header = audio.getAudioHeader();
            if (header != null) {
                put(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(Math.round(header.getPreciseTrackLength() * 1000)));
                put(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(header.getBitRateAsNumber() * 1000));
            }
            put(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mimeType(file.getName()));
            Tag tag = audio.getTag();
            put(path, MediaMetadataRetriever.METADATA_KEY_TITLE, field(tag, FieldKey.TITLE));
            put(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, field(tag, FieldKey.ARTIST));
            put(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, field(tag, FieldKey.ALBUM));
            put(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, field(tag, FieldKey.ALBUM_ARTIST));
            put(path, MediaMetadataRetriever.METADATA_KEY_COMPOSER, field(tag, FieldKey.COMPOSER));
            put(path, MediaMetadataRetriever.METADATA_KEY_GENRE, field(tag, FieldKey.GENRE));
            put(path, MediaMetadataRetriever.METADATA_KEY_YEAR, field(tag, FieldKey.YEAR));
            put(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, field(tag, FieldKey.TRACK));
        } catch (Exception e) {
            // unreadable: the retriever gives nothing for it
        }
    }

    /** A tag's value, or null when the tag or field is missing (the retriever then gives null too). */
    private static String field(Tag tag, FieldKey key) {
        if (tag == null) return null;
        try {
            String value = tag.getFirst(key);
            return value == null || value.isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    private static void put(String path, int key, String value) {
        // a value left from an earlier scan stays unless replaced, so a cleared field is registered as null
        ShadowMediaMetadataRetriever.addMetadata(path, key, value);
    }

    private static String mimeType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a") || n.endsWith(".mp4")) return "audio/mp4";
        if (n.endsWith(".flac")) return "audio/flac";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/x-wav";
        return "audio/*";
    }

    /** The file a player's data source names (a path or a file: URI), or null. */
    private static File file(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String s = (String) f.get(source);
            if (s == null) return null;
            if (s.startsWith("file://")) s = s.substring("file://".length());
            return new File(s);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
