/*
 * Round-trips tags through AudioFileTags on a copy of an M4A fixture in a temporary folder. Each
 * setter writes to the file, and each getter reads the file again. A value therefore only passes
 * if it survives the file format, including non-ASCII text and a numeric rating.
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
public class AudioFileTagsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A single instance serves every test; each test works on its own copy of the fixture.
     */
    private final AudioFileTags tags = new AudioFileTags();

    @Test
    public void writesAndReadsBackEveryFieldOfAnM4a() throws Exception {
        // The test works on a copy, so the bundled fixture is never modified and the two tests
        // cannot affect each other.
        File m4a = TagFixtures.copy(tmp, "tone.m4a");
        tags.setTitle(m4a, "Dust and Rails");
        // The diaeresis and the Greek letter check that text survives as Unicode instead of being
        // narrowed to one byte per character.
        tags.setArtist(m4a, "Zoë Ωmega");
        tags.setAlbum(m4a, "Copper Road");
        tags.setYear(m4a, "1999");
        tags.setGenre(m4a, "Country");
        tags.setComment(m4a, "Second take");
        // The semicolon-joined composers must come back as one string, not split.
        tags.setComposer(m4a, "Ann Lee;Bo Kay");
        tags.setBpm(m4a, "120");
        tags.setAlbumArtist(m4a, "Various");
        tags.setRating(m4a, 80);

        assertEquals("Dust and Rails", tags.getTitle(m4a));
        assertEquals("Zoë Ωmega", tags.getArtist(m4a));
        assertEquals("Copper Road", tags.getAlbum(m4a));
        assertEquals("1999", tags.getYear(m4a));
        assertEquals("Country", tags.getGenre(m4a));
        assertEquals("Second take", tags.getComment(m4a));
        assertEquals("Ann Lee;Bo Kay", tags.getComposer(m4a));
        assertEquals("120", tags.getBpm(m4a));
        assertEquals("Various", tags.getAlbumArtist(m4a));
        // Rating 80 has to come back unchanged, not rescaled by the format.
        assertEquals(80, (int) tags.getRating(m4a));
    }

    @Test
    public void embedsACover() throws Exception {
        File m4a = TagFixtures.copy(tmp, "tone.m4a");
        tags.setArtwork(m4a, TagFixtures.cover());

        Bitmap cover = tags.getArtwork(m4a);
        assertNotNull(cover);
        // Checking the width shows the picture actually decoded back into a bitmap.
        assertEquals(4, cover.getWidth());
    }
}
