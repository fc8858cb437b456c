/*
 * Test helpers that load fixture audio files and a cover image from the classpath folder /tags.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.rules.TemporaryFolder;

/** Copies of the small audio files in src/test/resources/tags (mono, 8 kHz, 1 s; made with ffmpeg and sox). */
final class TagFixtures {
    private TagFixtures() {
    }

    /**
     * Copies the resource into the temporary folder's root, replacing any earlier copy with that
     * name; a missing resource yields a null stream, and Files.copy then throws.
     */
    static File copy(TemporaryFolder tmp, String name) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (InputStream in = TagFixtures.class.getResourceAsStream("/tags/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * Reads the whole cover image into memory; tests pass these bytes straight to the tag editor.
     */
    static byte[] cover() throws IOException {
        try (InputStream in = TagFixtures.class.getResourceAsStream("/tags/cover.png")) {
            return in.readAllBytes();
        }
    }
}
