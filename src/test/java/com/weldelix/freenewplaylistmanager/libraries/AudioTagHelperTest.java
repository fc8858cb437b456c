/*
 * Runs the same full round trip as the M4A tag test, but through AudioTagHelper on a FLAC fixture
 * copied into a temporary folder. Every field is written with its setter and read back from the
 * file with its getter. The cover is read back through loadArtwork and must decode to a bitmap.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioTagHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AudioTagHelper tags = new AudioTagHelper();

    @Test
    public void writesAndReadsBackEveryFieldOfAFlac() throws Exception {
        // The copy keeps the fixture untouched and gives each test its own file.
        File flac = TagFixtures.copy(tmp, "tone.flac");
        tags.setTitle(flac, "Neon Rain");
        // Non-ASCII characters check that the FLAC text fields keep Unicode.
        tags.setArtist(flac, "Zoë Ωmega");
        tags.setAlbum(flac, "Night Circuits");
        tags.setYear(flac, "2011");
        tags.setGenre(flac, "Synthwave");
        tags.setComment(flac, "Mastered twice");
        tags.setComposer(flac, "Ann Lee;Bo Kay");
        tags.setBpm(flac, "128");
        tags.setAlbumArtist(flac, "Various");
        // Rating 160 is used here, unlike 80 for M4A, and it must come back exactly.
        tags.setRating(flac, 160);

        assertEquals("Neon Rain", tags.getTitle(flac));
        assertEquals("Zoë Ωmega", tags.getArtist(flac));
        assertEquals("Night Circuits", tags.getAlbum(flac));
        assertEquals("2011", tags.getYear(flac));
        assertEquals("Synthwave", tags.getGenre(flac));
        assertEquals("Mastered twice", tags.getComment(flac));
        assertEquals("Ann Lee;Bo Kay", tags.getComposer(flac));
        assertEquals("128", tags.getBpm(flac));
        assertEquals("Various", tags.getAlbumArtist(flac));
        assertEquals(160, tags.getRating(flac));
    }

    @Test
    public void embedsACover() throws Exception {
        File flac = TagFixtures.copy(tmp, "tone.flac");
        tags.setArtwork(flac, TagFixtures.cover());

        Bitmap cover = tags.loadArtwork(flac);
        assertNotNull(cover);
        // A width of 4 shows the embedded picture decoded, not just that some data was present.
        assertEquals(4, cover.getWidth());
    }
}
