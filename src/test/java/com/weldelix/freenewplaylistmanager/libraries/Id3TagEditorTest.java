/*
 * Tests the ID3 tag editor by writing fields into a fresh copy of a fixture MP3, reading them back
 * through the editor, and then checking the saved frames independently with jaudiotagger. Every
 * test first copies the fixture into a JUnit temporary folder, so writes never reach the test
 * resources and no test sees another's edits. The tests cover a full round trip, replacement of
 * POPM frames, numeric genre lookup, refusal to edit a tag that is not ID3v2.3, and embedding a
 * cover image.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldelix.freenewplaylistmanager.R;

import java.io.File;
import java.nio.file.Files;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Id3TagEditorTest {
    /**
     * JUnit creates and deletes this folder around each test, so each test's copy of the fixture
     * starts out untouched.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 builds a new test instance for each test method, so every test also gets its own
     * editor.
     */
    private final Id3TagEditor tags = new Id3TagEditor();
    /**
     * The setters take a context, and getGenre needs one to reach the genre string array in the
     * app resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writesAndReadsBackEveryFieldOfAnMp3() throws Exception {
        File mp3 = TagFixtures.copy(tmp, "tone.mp3");
        // As the tag editor calls them: the wrapper names don't match the frames they write.
        assertNull(tags.setAlbum(context, mp3, "Morning Tide"));           // title; null: no error
        tags.setArtist(context, mp3, "Zoë Ωmega");
        tags.setTitle(context, mp3, "Harbor Lights");                      // album
        tags.setYear(context, mp3, "2004");
        tags.setComment(context, mp3, "Sea Shanty");                       // genre
        tags.setComposer(context, mp3, "Recorded live");                   // comment
        tags.setGenres(context, mp3, new String[] {"Ann Lee", "Bo Kay"});  // composers
        tags.setTrackTotal(context, mp3, "96");                            // BPM
        tags.setTextFrame(context, mp3, "Various");                        // album artist
        tags.setLyrics(context, mp3, "no@email", 196, 7);                  // POPM rating and play count

        // Each getter is paired with the setter that writes the same frame, as the comments above
        // list, so getComposer reads back what setAlbum wrote.
        assertEquals("Morning Tide", tags.getComposer(mp3));
        assertEquals("Zoë Ωmega", tags.getArtist(mp3));
        assertEquals("Harbor Lights", tags.getTitle(mp3));
        assertEquals("2004", tags.getYear(mp3));
        assertEquals("Sea Shanty", tags.getGenre(context, mp3));
        assertEquals("Recorded live", tags.getAlbum(mp3));
        // The two values written as a list come back as one string joined with ", ".
        assertEquals("Ann Lee, Bo Kay", tags.getTextList(mp3));
        assertEquals("96", tags.getDiscNumber(mp3));
        assertEquals("Various", tags.getComment(mp3));
        // getRating returns a boxed value; the cast unboxes it, so the numeric overload of
        // assertEquals is used.
        assertEquals(196, (int) tags.getRating(mp3));
        assertEquals(7, tags.getPlayCount(mp3));

        // The file holds standard ID3v2.3 frames that other software reads.
        MP3File written = (MP3File) AudioFileIO.read(mp3);
        // The tag is read back with jaudiotagger instead of the editor, so the frame checks below
        // do not depend on the editor's own readers.
        AbstractID3v2Tag id3 = written.getID3v2Tag();
        // A major version of 3 shows that the editor saved an ID3v2.3 tag.
        assertEquals(3, id3.getMajorVersion());
        assertEquals("Morning Tide", id3.getFirst(FieldKey.TITLE));
        assertEquals("Harbor Lights", id3.getFirst(FieldKey.ALBUM));
        assertEquals("Various", id3.getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals("96", id3.getFirst(FieldKey.BPM));
        assertEquals("Recorded live", id3.getFirst(FieldKey.COMMENT));
    }

    @Test
    public void ratingReplacesThePopularimetersOfOtherPlayers() throws Exception {
        File mp3 = TagFixtures.copy(tmp, "tone.mp3");
        // A POPM frame under another e-mail is written first, so the file holds a rating from a
        // different player.
        tags.setLyrics(context, mp3, "other@player", 64, 3);
        tags.setLyrics(context, mp3, "no@email", 255, 9);

        assertEquals(255, (int) tags.getRating(mp3));
        assertEquals(9, tags.getPlayCount(mp3));
        // Exactly one POPM frame is left, so the second write replaced the first one rather than
        // adding a second.
        assertEquals(1, ((MP3File) AudioFileIO.read(mp3)).getID3v2Tag().getFields("POPM").size());
    }

    @Test
    public void numericGenresAreLookedUpInTheGenreList() throws Exception {
        File mp3 = TagFixtures.copy(tmp, "tone.mp3");
        // The expected names come from the same resource array that the editor looks up.
        String[] genres = context.getResources().getStringArray(R.array.genre_list);

        // "(17)" is the numeric genre form in parentheses, and it should resolve to entry 17 of
        // the array.
        tags.setComment(context, mp3, "(17)");
        assertEquals(genres[17], tags.getGenre(context, mp3));

        // The index equal to the array length is one past the last entry; the text comes back
        // unchanged instead of failing, e.g. "(N)" stays "(N)" when the array holds N entries.
        tags.setComment(context, mp3, "(" + genres.length + ")");
        assertEquals("(" + genres.length + ")", tags.getGenre(context, mp3));
    }

    @Test
    public void aTagOfAnotherVersionIsLeftAsItIs() throws Exception {
        File mp3 = TagFixtures.copy(tmp, "tone.mp3");
        MP3File v24 = (MP3File) AudioFileIO.read(mp3);
        // The existing tag is converted to ID3v2.4 and saved, so the file no longer holds a
        // version-3 tag.
        v24.setID3v2Tag(new ID3v24Tag(v24.getID3v2Tag()));
        v24.save();
        // This snapshot lets the test prove below that a refused edit writes no bytes at all.
        byte[] before = Files.readAllBytes(mp3.toPath());

        // Instead of writing, the setter returns an error string that names the version it found.
        assertEquals("Not Version ID3V2_3. Found V4", tags.setArtist(context, mp3, "Someone"));
        assertEquals("Not Version ID3V2_3. Found V4", tags.setLyrics(context, mp3, "no@email", 100, 1));
        // The file is byte-for-byte identical, so neither refused call saved anything.
        assertArrayEquals(before, Files.readAllBytes(mp3.toPath()));
        // The getter still reads the version-4 tag, returning the value the fixture already held
        // in the frame that getComposer reads.
        assertEquals("Fixture", tags.getComposer(mp3));
    }

    @Test
    public void embedsACover() throws Exception {
        File mp3 = TagFixtures.copy(tmp, "tone.mp3");
        // The cover bytes are the PNG fixture, loaded in full.
        tags.setArtwork(context, mp3, TagFixtures.cover());

        Bitmap cover = tags.getArtwork(mp3);
        assertNotNull(cover);
        // A width of 4 matches the fixture image, so the embedded picture decodes back to the same
        // size.
        assertEquals(4, cover.getWidth());
    }
}
